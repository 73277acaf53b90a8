/*
 * Tenant id and name, filled by TenantManager through Lombok's setters.
 */
package net.garvolor.model;

import lombok.Data;

@Data
public class Tenant {
    private String id;
    private String name;
}
