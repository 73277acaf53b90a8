/*
 * Carries one access-log entry, with elapsed time and success kept as strings; Lombok's @Data
 * generates accessors, equals, hashCode and toString.
 */
package net.garvolor.model;

import java.util.Date;

import lombok.Data;

@Data
public class AccessLog {
    private String id;
    private String logLevel;
    private Date logTime;
    private String methodName;
    private String elapsedTime;
    private String success;
    private String logMessage;
    private String throwable;
    private String serverIp;
    private String userId;
    private String userName;
    private String tenantId;
    private String tenantName;
    private String dn;
}
