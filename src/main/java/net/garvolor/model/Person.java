/*
 * Person details; Lombok derives accessors such as getID and setDN.
 */
package net.garvolor.model;

import lombok.Data;

@Data
public class Person {
    private String ID;
    private String name;
    private String tenantID;
    private String tenantName;
    private String DN;
}
