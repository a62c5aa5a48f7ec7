/*
 * Binary WebSocket endpoint at /recorder that passes incoming bytes to SessionRecordMessageTracker
 * instances. onOpen takes the client address from the header map stored by
 * SessionRecordConfigurator and resolves the tenant from the "default_tenant" key. It also sets
 * buffer and idle limits and decides once whether this connection may record. onMessage routes
 * each message to a tracker keyed by address plus session number, creating the tracker on the
 * first message. onClose and onError destroy that tracker and remove it from the static pool
 * shared by every connection of this endpoint. Each callback sets tenantId into
 * TenantContextHolder again before working.
 */
package com.calvizo.session.recorder;

import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import com.calvizo.common.context.TenantContextHolder;
import com.calvizo.common.util.CopyOnWriteMap;
import com.calvizo.common.util.SpringUtils;
import com.calvizo.config.ServerConfig;
import com.calvizo.rpa.message.TenantProducer;
import com.calvizo.rpa.session.recorder.SessionRecordMessageTracker;
import com.calvizo.tenant.model.TenantInfo;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.websocket.CloseReason;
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
@ServerEndpoint(value = "/recorder", configurator = SessionRecordConfigurator.class)
public class SessionRecordServer {
    private Log log = LogFactory.get(SessionRecordServer.class);
    private static final String SESSION_NO_TAG = "SessionNo";

    /**
     * Static, so it holds trackers from all connections; isSocketLimit compares the configured
     * limit with its size.
     */
    private static final CopyOnWriteMap<KeyPair, SessionRecordMessageTracker> pools = new CopyOnWriteMap<>();
    /**
     * Both beans are fetched from Spring once, when the class initialises, and reused by every
     * connection.
     */
    private static final ServerConfig serverConfig = SpringUtils.getBean(ServerConfig.class);
    /**
     * 5 * 60 * 1000 = 300000 ms, the idle timeout after which the container closes a silent
     * connection.
     */
    private static final long maxTimeoutInMs = 5 * 60 * 1000;
    private static final TenantProducer tenantProducer = SpringUtils.getBean(TenantProducer.class);

    private String address;
    private String tenantId;

    private boolean isStartable;

    @OnOpen
    public void onOpen(Session session, EndpointConfig config) {
        // Relies on SessionRecordConfigurator.modifyHandshake having stored the request header map
        // under HEADER.
        final Map<String, List<String>> headers = (Map<String, List<String>>) config.getUserProperties().get(SessionRecordConfigurator.HEADER);
        List<String> list = headers.get("x-real-ip");
        // The first x-real-ip value is the client address. Without that header the address is
        // "Unknown", which isStartable rejects.
        address = CollectionUtils.isNotEmpty(list) ? list.get(0) : "Unknown";
        // The tenant always comes from the "default_tenant" lookup. If the lookup finds nothing,
        // tenantId stays unset and null is put into the context.
        TenantInfo tenantInfo = tenantProducer.checkExistsKey("default_tenant");
        if (tenantInfo != null) {
            tenantId = tenantInfo.getTenantId();
        }
        TenantContextHolder.setTenantId(tenantId);
        setMessageBufferSize(session);
        setMessageTimeout(session);

        log.info("WebsockRecorder connected from {}, header = {}, maxBinaryMessageBufferSize = {}", address, headers, session.getMaxBinaryMessageBufferSize());

        // Evaluated once per connection. A refused connection stays open, but onMessage drops
        // everything it sends.
        isStartable = isStartable();
        if (isStartable) {
            log.info("WebsockRecorder current recorder size = {}", pools.size());
        }

    }

    @OnClose
    public void onClose(Session session, CloseReason error) {
        TenantContextHolder.setTenantId(tenantId);
        log.info("WebsockRecorder disconnected from {}, error = {}:{}", address, error.getCloseCode(), error.getReasonPhrase());
        destroyAndRemoveHandler(session);
    }

    @OnMessage
    public void onMessage(byte[] message, Session session) {
        if (!isStartable) {
            log.warn("WebsockRecorder receive message from {}, but can not start!", address);
            return;
        }
        log.info("onmessage TenantContextHolder.getTenantId:::::" + TenantContextHolder.getTenantId());
        TenantContextHolder.setTenantId(tenantId);

        SessionRecordMessageTracker tracker = null;
        // On the first message the session has no SessionNo yet, so this key has a null session
        // number; the tracker is then created in the branch below.
        KeyPair key = KeyPair.as(this.address, getSessionNoFromSession(session));
        tracker = pools.get(key);

        if (tracker == null) {
            // The tracker handles the first message before its session number is read. That number
            // is saved on the Session so later messages and destroyAndRemoveHandler rebuild the
            // same key.
            tracker = new SessionRecordMessageTracker(this.address, serverConfig, null);
            tracker.message(message);
            session.getUserProperties().put(SESSION_NO_TAG, tracker.getSessionNo());
            key = KeyPair.as(this.address, tracker.getSessionNo());
            pools.put(key, tracker);
        } else {
            tracker.message(message);
        }


    }

    @OnError
    public void onError(Session session, Throwable error) {
        TenantContextHolder.setTenantId(tenantId);
        log.info(error, "WebsockPlayer disconnected with error from {}, error: {}", address, error.getMessage());
        destroyAndRemoveHandler(session);
    }

    /**
     * Rebuilds the key from the address and the SessionNo saved on the Session. If no message ever
     * arrived, no tracker exists and nothing is destroyed.
     */
    private void destroyAndRemoveHandler(Session session) {
        log.info("destroyAndRemoveHandler before tenantid::::" + TenantContextHolder.getTenantId());
        KeyPair key = KeyPair.as(this.address, getSessionNoFromSession(session));
        SessionRecordMessageTracker handler = pools.get(key);
        if (handler != null) {
            handler.destroy();
            pools.remove(key);
        }
        log.info("destroyAndRemoveHandler tenantid::::" + TenantContextHolder.getTenantId());
    }

    /**
     * Checks run in this order; the first failing one logs its reason and refuses the connection.
     */
    private boolean isStartable() {
        if (!isAddressValid()) {
            log.info("WebsockRecorder can not start, because address is Unknown");
            return false;
        }

        if (isSocketLimit()) {
            log.info("WebsockRecorder can not start, because max limit[{}] is reached", serverConfig.getSocketLimit());
            return false;
        }

        if (isBlacklist()) {
            log.info("WebsockRecorder can not start, because address is in the black list");
            return false;
        }

        if (!isSocketFileValid()) {
            log.info("WebsockRecorder can not start, because socket file is invalid, not exist or not a directory: {}", serverConfig.getSocketFile());
            return false;
        }

        return true;

    }

    /**
     * The configured socket file path must exist and be a directory.
     */
    private boolean isSocketFileValid() {
        File dir = new File(serverConfig.getSocketFile());
        return (dir.exists() && dir.isDirectory());
    }

    private boolean isAddressValid() {
        return !("Unknown".equals(address));
    }

    /**
     * Returns false, so this check never refuses a connection.
     */
    private boolean isBlacklist() {
        return false;
    }

    /**
     * Strict less-than: with a limit of 10 and 10 trackers pooled, 10 < 10 is false and the
     * connection is allowed. It is refused from 11 on, so up to limit + 1 trackers can exist.
     */
    private boolean isSocketLimit() {
        return serverConfig.getSocketLimit().intValue() < pools.size();
    }

    private void setMessageBufferSize(Session session) {
        // text and binary max buffer = 32k
        session.setMaxTextMessageBufferSize(32 * 1024);
        session.setMaxBinaryMessageBufferSize(32 * 1024);
    }


    private void setMessageTimeout(Session session) {
        session.setMaxIdleTimeout(maxTimeoutInMs);
    }


    private String getSessionNoFromSession(Session session) {
        Map<String, Object> userProperties = session.getUserProperties();
        return (String)userProperties.get(SESSION_NO_TAG);
    }

    /**
     * Pool key: two keys are equal when both address and sessionNo match. hashCode uses
     * Objects.hash, which accepts null fields.
     */
    private static class KeyPair {
        String address;
        String sessionNo;

        private KeyPair(String address, String sessionNo) {
            this.address = address;
            this.sessionNo = sessionNo;
        }

        public static KeyPair as(String address, String sessionNo) {
            return new KeyPair(address, sessionNo);
        }

        @Override
        public boolean equals(Object other) {
            if (other instanceof KeyPair) {
                if (this == other) {
                    return true;
                } else {
                    KeyPair keyPair = (KeyPair) other;
                    // A key holding a null field on the other side never equals anything but
                    // itself.
                    if (keyPair.address != null && keyPair.sessionNo != null) {
                        return this.address.equals(keyPair.address) && this.sessionNo.equals(keyPair.sessionNo);
                    }
                    return false;
                }
            } else {
                return false;
            }

        }

        @Override
        public int hashCode() {
            return Objects.hash(address, sessionNo);
        }
    }


}
