/*
 * Handshake hooks for the playback endpoints. They send back the client's requested subprotocols,
 * store the full handshake headers under HEADER so each endpoint's onOpen can read the x-real-ip
 * address, and set the tenant context from the HTTP request's tenantId header during the origin
 * check. The origin check fails if reading that header throws, and otherwise defers to the default
 * check.
 */
package com.calvizo.session.player;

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

public class SessionPlayConfigurator extends ServerEndpointConfig.Configurator {

    private static final Logger log = LoggerFactory.getLogger(SessionPlayConfigurator.class);

    public final static String HEADER = "Websocket-header";

	@Override
	public void modifyHandshake(ServerEndpointConfig sec, HandshakeRequest request, HandshakeResponse response) {
		Map<String, List<String>> headers = request.getHeaders();
		// Copies the offered Sec-WebSocket-Protocol values into the response, so a client that
		// offered subprotocols sees them echoed back.
		List<String> pros = headers.get("Sec-WebSocket-Protocol");
		if (pros != null && !pros.isEmpty()) {
			response.getHeaders().put("Sec-WebSocket-Protocol", pros);
		}
		// 保存请求头
		sec.getUserProperties().put(HEADER, headers);
	}

	@Override
	public boolean checkOrigin(String originHeaderValue) {
		// This is null when no servlet request is bound to the current thread. In that case the
		// header read below throws, and the origin check returns false.
		ServletRequestAttributes servletRequestAttributes = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();

		try {
			String tenantId = servletRequestAttributes.getRequest().getHeader("tenantId");
			// 设置租户上下文
			processTenantId(tenantId);
		} catch (Exception e) {
			log.info("WebSocket-checkOrigin-error SessionPlayConfigurator", e);
			// Any failure while reading the header rejects the connection outright.
			return false;
		}

		// With the tenant context set, the decision falls back to the default origin check.
		return super.checkOrigin(originHeaderValue);
	}

	/**
	 * 处理获取到的租户id
	 *
	 * @Param: tenantId
	 */
	private void processTenantId(String tenantId) {
		// For example, header "t1" sets tenant t1. A missing or blank header keeps any tenant
		// already in TenantContextHolder, and sets "" only when none is there.
		try {

			if (StringUtil.isBlank(tenantId)) {
				// 为空则设置空串
				tenantId = "";
			}
			log.info("获取到的租户ID为:{}", tenantId);
			if (StringUtil.isNotBlank(tenantId)) {
				// 从请求获取到租户id，设置上下文租户id
				TenantContextHolder.setTenantId(tenantId);
			} else if (StringUtil.isBlank(TenantContextHolder.getTenantId())) {
				// 若缓存中也不存在 则设置为空串
				TenantContextHolder.setTenantId("");
			}

		} catch (Exception e) {
			// Errors are logged and swallowed here, so they never make checkOrigin fail.
			log.info("processTenantId error about SessionPlayConfigurator", e);
		}

	}

}
