/*
 * Spring Boot binds each server-config.* key to the matching field through the Lombok setters,
 * using relaxed names such as http-url for httpUrl; absent keys leave fields null.
 */
package com.calvizo.config;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * This server's addresses and limits (server-config.* in application.yml).
 */
@Data
@Component
@ConfigurationProperties(prefix = "server-config")
public class ServerConfig {

    private String httpPath;
    private String httpUrl;
    private Boolean httpsOpened;
    private String socketFile;
    private Long socketLimit;
    private String serverIp;
    private Integer userOrgAuthNum;
}
