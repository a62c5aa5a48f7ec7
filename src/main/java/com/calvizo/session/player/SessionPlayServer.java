/*
 * WebSocket endpoint at /play that turns JSON playback messages into actions run by a shared
 * SessionPlayActionFactory. onOpen records the client address from the handshake headers and
 * resolves the tenant from the default_tenant key. Every later callback copies that tenant into
 * TenantContextHolder before doing any work. Close and error both stop and unregister the pusher
 * tied to this connection.
 */
package com.calvizo.session.player;

import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import com.alibaba.fastjson.JSONObject;
import com.calvizo.common.context.TenantContextHolder;
import com.calvizo.common.util.SpringUtils;
import com.calvizo.rpa.message.TenantProducer;
import com.calvizo.session.player.dom.PlayRequest;
import com.calvizo.tenant.model.TenantInfo;

import java.util.List;
import java.util.Map;

import javax.websocket.EndpointConfig;
import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.server.ServerEndpoint;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Component;

@Component
@ServerEndpoint(value = "/play", configurator = SessionPlayConfigurator.class)
public class SessionPlayServer {

    private Log log = LogFactory.get(SessionPlayServer.class);

    /**
     * Per-connection state: the container creates one endpoint instance per connection by default,
     * and this configurator does not override that, so address and tenantId belong to a single
     * client.
     */
    private String address;

    private String tenantId;

    /**
     * Static, so all /play connections share one pusher registry; the tenant endpoint keeps a
     * separate factory of its own.
     */
    private static final SessionPlayActionFactory factory = new SessionPlayActionFactory();

    private static final TenantProducer tenantProducer = SpringUtils.getBean(TenantProducer.class);

    @OnOpen
    public void onOpen(Session session, EndpointConfig config) {
        Map<String, List<String>> headers = (Map<String, List<String>>) config.getUserProperties()
                .get(SessionPlayConfigurator.HEADER);
        // Read from the headers the configurator stored during the handshake. Every client without
        // x-real-ip gets the address Unknown.
        List<String> list = headers.get("x-real-ip");
        address = CollectionUtils.isNotEmpty(list) ? list.get(0) : "Unknown";

        // 租户id只能设置到类成员变量里，
        // 因为握手后的onMessage accept等会和onOpen方法处于不同的线程，但是会有同一个websocket session
        // 所以这里无法设置到THreadLocal中
        TenantInfo tenantInfo = tenantProducer.checkExistsKey("default_tenant");
        // If there is no default_tenant entry, tenantId stays null, and every callback puts that
        // null into the context.
        if (tenantInfo != null){
            tenantId = tenantInfo.getTenantId();
        }
        TenantContextHolder.setTenantId(tenantId);

        log.info("WebsockPlayer connected from {}, header = {}", address, headers);
    }

    @OnClose
    public void onClose(Session session) {
        // Re-applies the tenant on this callback's thread before cleanup runs.
        TenantContextHolder.setTenantId(tenantId);
        factory.stopAndRemovePusher(address, session);
        log.info("WebsockPlayer disconnected from {}, current player size = {}", address, factory.getPlayerSize());
    }

    @OnMessage
    public void onMessage(String message, Session session) {
        JSONObject json = JSONObject.parseObject(message);
        // Drops any fractional part of position before the JSON is bound to PlayRequest; for
        // example, "12.75" becomes "12".
        String[] array = json.getString("position").split("\\.");
        json.put("position", array[0]);
        //往ThreadLocal设置租户id
        TenantContextHolder.setTenantId(tenantId);
        PlayRequest request = JSONObject.toJavaObject(json, PlayRequest.class);
		if (request == null) {
			log.warn("WebsockPlayer Parse message fail from {}", message);
			return;
		}

		// Only messages aimed at _playdata_ are handled; any other target is logged and dropped.
		if (!"_playdata_".equals(request.getTarget())) {
			log.warn("WebsockPlayer No defined target {}", request.getTarget());
			return;
		}

		// The address always comes from the handshake and overrides any address in the message, so
		// keys match those that close and error build.
		request.setAddress(address);
        SessionPlayActionFactory.SessionAction action = factory.getAction(request.getAction());
        if (action == null) {
        	log.warn("WebsockPlayer No defined play action {}", request.getAction());
        	return;
		}

		action.action(request, session);
    }

    @OnError
    public void onError(Session session, Throwable error) {
        TenantContextHolder.setTenantId(tenantId);
        factory.stopAndRemovePusher(address, session);
		log.info(error, "WebsockPlayer disconnected with error from {}, error: {}", address, error.getMessage());
    }

}
