/*
 * Prepares each WebSocket handshake for the recorder endpoints and sets up tenant context for it.
 * modifyHandshake echoes any requested subprotocols back to the client and stores the whole
 * request header map in the endpoint config under HEADER, where the endpoint's onOpen reads it. It
 * also passes the "tenantId" header to processTenantId. checkOrigin reads the same header from the
 * servlet request bound to the current thread through Spring's RequestContextHolder.
 */
package com.calvizo.session.recorder;

import com.calvizo.common.context.TenantContextHolder;
import com.calvizo.common.util.StringUtil;

import java.util.List;
import java.util.Map;

import javax.websocket.HandshakeResponse;
import javax.websocket.server.HandshakeRequest;
import javax.websocket.server.ServerEndpointConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

public class SessionRecordConfigurator extends ServerEndpointConfig.Configurator {

    private static final Logger log = LoggerFactory.getLogger(SessionRecordConfigurator.class);
    /**
     * Key under which modifyHandshake stores the request header map in the endpoint's user
     * properties.
     */
    public static final String HEADER = "Websocket-header";
    public static final String SESSION = "Websocket-session";

    @Override
    public void modifyHandshake(ServerEndpointConfig sec, HandshakeRequest request, HandshakeResponse response) {
        final Map<String, List<String>> headers = request.getHeaders();
        // Echoing the client's Sec-WebSocket-Protocol values lets a client that requested a
        // subprotocol accept the response; without a request header, nothing is added.
        final List<String> pros = headers.get("Sec-WebSocket-Protocol");
        if (pros != null && !pros.isEmpty())
            response.getHeaders().put("Sec-WebSocket-Protocol", pros);
        sec.getUserProperties().put(HEADER, headers);
        // Only the first "tenantId" header value is used; a missing header yields null, which
        // processTenantId treats as blank.
        String tenantId = headers.get("tenantId") == null ? null :
                headers.get("tenantId").get(0);
        processTenantId(tenantId);
    }

    @Override
    public boolean checkOrigin(String originHeaderValue) {
        // If no request is bound to the thread, this is null and the call below throws inside the
        // try, so the handshake is refused with false.
        ServletRequestAttributes servletRequestAttributes = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
        try {
            String tenantId = servletRequestAttributes.getRequest().getHeader("tenantId");
            processTenantId(tenantId);
        } catch (Exception e) {
            log.info("WebSocket-checkOrigin-error", e);
            return false;
        }
        return super.checkOrigin(originHeaderValue);
    }

    /**
     * A non-blank id replaces the current tenant. A blank id keeps whatever tenant is already set
     * and stores "" only when that is blank too. Exceptions are logged and swallowed, so the
     * handshake never fails here.
     */
    private void processTenantId(String tenantId) {
        try {
            if (StringUtil.isBlank(tenantId)) {
                tenantId = "";
            }
            log.info("获取到的租户ID为:{}", tenantId);
            if (StringUtil.isNotBlank(tenantId)) {
                TenantContextHolder.setTenantId(tenantId);
            } else if (StringUtil.isBlank(TenantContextHolder.getTenantId())) {
                TenantContextHolder.setTenantId("");
            }
        } catch (Exception e) {
            log.error("processTenantId error about SessionRecordConfigurator", e);
        }
    }
}
