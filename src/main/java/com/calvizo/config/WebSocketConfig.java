/*
 * Supplies the exporter bean at startup, so endpoint classes declared with the standard WebSocket
 * annotation are served without further registration.
 */
package com.calvizo.config;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.socket.server.standard.ServerEndpointExporter;

/**
 * Websockt配置类
 */
@Configuration
public class WebSocketConfig {

    /**
     * 注入ServerEndpointExporter，
     * 这个bean会自动注册使用@ServerEndpoint注解声明的websocket endpoint
     * @return ServerEndpointExporter
     */
    @Bean
    public ServerEndpointExporter serverEndpoint() {
        return new ServerEndpointExporter();
    }
}
