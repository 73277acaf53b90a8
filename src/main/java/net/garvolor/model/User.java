/*
 * Online-user details that UserOnlineManager saves, through Lombok getters, as one y9_user_online
 * row.
 */
package net.garvolor.model;

import lombok.Data;

@Data
public class User {
    private String id;
    private String loginName;
    private String guidPath;
    private String personID;
    private String tenantID;
    private String tenantLoginName;
    private String tenantName;
}
