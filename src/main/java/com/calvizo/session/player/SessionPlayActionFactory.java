/*
 * Maps the action name of a playback request to a handler and keeps one running PlayDataPusher per
 * pair of client address and session number. The start actions (play, monitoring and jump) first
 * stop the pusher this connection started last. Each then looks up the recording file by session
 * number, stores the new session number on the WebSocket session, registers a new pusher and
 * starts it. Pause, resume, speed and stop act only on the pusher already registered under the
 * key. That key is rebuilt from the session number held in the WebSocket session's user
 * properties, which links later control requests and cleanup to what a start action created.
 */
package com.calvizo.session.player;

import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.calvizo.common.util.CopyOnWriteMap;
import com.calvizo.common.util.SpringUtils;
import com.calvizo.rpa.session.model.CdaSession;
import com.calvizo.rpa.session.service.CdaSessionService;
import com.calvizo.session.player.core.PlayDataPusher;
import com.calvizo.session.player.dom.PlayRequest;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.websocket.Session;

class SessionPlayActionFactory {

    /**
     * User-property key under which a WebSocket session remembers the session number it last
     * started. The keys built for pause, resume, speed, stop and cleanup all read the number back
     * from here.
     */
    final static String SESSION_NO_TAG = "SessionNo";

    Log log = LogFactory.get(SessionPlayActionFactory.class);

    /**
     * Running pushers keyed by client address plus session number. An entry is added by each start
     * action and removed only by stopAndRemovePusher or by the jump action's inline copy of it.
     */
    CopyOnWriteMap<KeyPair, PlayDataPusher> handlers = new CopyOnWriteMap<>();

    /**
     * Resolved by bean name from the Spring context when this factory is constructed, so that bean
     * must already exist at that time.
     */
    CdaSessionService service = (CdaSessionService) SpringUtils.getBean("cdaSessionServiceImpl");

    Map<String, SessionAction> actions = new HashMap<>();

    /**
     * These are the only action names accepted in a request's action field. getAction returns null
     * for any other name, and the endpoints log that and ignore the request.
     */
    SessionPlayActionFactory() {
        actions.put("play", new SessionPlayAction());
        actions.put("monitoring", new SessionMonitoringAction());
        actions.put("jump", new SessionJumpAction());
        actions.put("pause", new SessionPauseAction());
        actions.put("resume", new SessionResumeAction());
        actions.put("speed", new SessionSpeedAction());
        actions.put("stop", new SessionStopAction());
    }

    SessionAction getAction(String requestAction) {
        return actions.get(requestAction);
    }

    /**
     * Returns the file of the first CdaSession whose session_no matches, or null when none does.
     * The raw "Limit 1" added through last keeps getOne from ever seeing several rows.
     */
    String getSessionFile(String sessionNo) {
        QueryWrapper<CdaSession> queryWrapper = new QueryWrapper<>();
        queryWrapper.eq("session_no", sessionNo);
        queryWrapper.last("Limit 1");
        CdaSession video = this.service.getOne(queryWrapper);
        if (video != null) {
            return video.getSessionFile();
        }
        return null;
    }

    int getPlayerSize() {
        return handlers.size();
    }

    private String getSessionNoFromSession(Session session) {
        Map<String, Object> userProperties = session.getUserProperties();
        return (String) userProperties.get(SESSION_NO_TAG);
    }

    /**
     * Called before starting a new pusher and again on close or error. It does nothing when no
     * pusher is registered under the key.
     */
    void stopAndRemovePusher(String address, Session session) {
        // The session number comes from the WebSocket session, not from a request, so it is null
        // until a start action has run on this connection.
        KeyPair key = KeyPair.as(address, getSessionNoFromSession(session));
        PlayDataPusher datapusher = handlers.get(key);
        if (datapusher != null) {
            datapusher.stop();
            handlers.remove(key);
        }
    }

    /**
     * One handler per action name. Each receives the parsed request, carrying the address set by
     * the server, together with the WebSocket session it arrived on.
     */
    interface SessionAction {
        void action(PlayRequest request, Session session);
    }

    class SessionPlayAction implements SessionAction {

        @Override
        public void action(PlayRequest request, Session session) {
            try {
                // Stops whatever this connection started last, so a new play replaces it instead
                // of running alongside it.
                stopAndRemovePusher(request.getAddress(), session);
                PlayDataPusher datapusher = new PlayDataPusher(request, getSessionFile(request.getSid()));
                // Stored before the pusher is registered, so that later control requests and
                // cleanup on this connection rebuild the same key.
                session.getUserProperties().put(SESSION_NO_TAG, request.getSid());
                datapusher.setRemote(session);
                KeyPair key = KeyPair.as(request.getAddress(), request.getSid());
                handlers.put(key, datapusher);
                datapusher.play(request.getPosition(), request.getSpeed());
            } catch (NullPointerException e) {
                log.warn("Play error: e = {}", e.getMessage());
            }
        }
    }

    class SessionMonitoringAction implements SessionAction {

        @Override
        public void action(PlayRequest request, Session session) {
            try {
                stopAndRemovePusher(request.getAddress(), session);
                PlayDataPusher datapusher = new PlayDataPusher(request, getSessionFile(request.getSid()));
                session.getUserProperties().put(SESSION_NO_TAG, request.getSid());
                datapusher.setRemote(session);
                KeyPair key = KeyPair.as(request.getAddress(), request.getSid());
                handlers.put(key, datapusher);
                // Set up the same way as play, but the pusher is started through monitoring rather
                // than play.
                datapusher.monitoring(request.getPosition(), request.getSpeed());
            } catch (Exception e) {
                log.warn("Monitoring error: e = {}", e.getMessage());
            }
        }
    }

    class SessionJumpAction implements SessionAction {

        @Override
        public void action(PlayRequest request, Session session) {
            try {
                // 跳转时需要先停止原会话
                KeyPair key = KeyPair.as(request.getAddress(), getSessionNoFromSession(session));
                PlayDataPusher datapusher = handlers.get(key);
                if (datapusher != null) {
                    datapusher.stop();
                    handlers.remove(key);
                }
                // 再开始新会话
                datapusher = new PlayDataPusher(request, getSessionFile(request.getSid()));
                session.getUserProperties().put(SESSION_NO_TAG, request.getSid());
                datapusher.setRemote(session);
                key = KeyPair.as(request.getAddress(), request.getSid());
                handlers.put(key, datapusher);
                datapusher.play(request.getPosition(), request.getSpeed());
            } catch (Exception e) {
                log.warn("Jump error: e = {}", e.getMessage());
            }
        }
    }

    class SessionPauseAction implements SessionAction {

        @Override
        public void action(PlayRequest request, Session session) {
            // Built from the stored session number, so pause, like resume and speed, ignores the
            // sid in the request and acts on the pusher this connection last started. With no
            // pusher registered it does nothing.
            KeyPair key = KeyPair.as(request.getAddress(), getSessionNoFromSession(session));
            PlayDataPusher datapusher = handlers.get(key);
            if (datapusher != null) {
                datapusher.paused();
            }
        }
    }

    class SessionResumeAction implements SessionAction {

        @Override
        public void action(PlayRequest request, Session session) {
            KeyPair key = KeyPair.as(request.getAddress(),  getSessionNoFromSession(session));
            PlayDataPusher datapusher = handlers.get(key);
            if (datapusher != null) {
                datapusher.resume();
            }
        }
    }

    class SessionSpeedAction implements SessionAction {

        @Override
        public void action(PlayRequest request, Session session) {
            KeyPair key = KeyPair.as(request.getAddress(),  getSessionNoFromSession(session));
            PlayDataPusher datapusher = handlers.get(key);
            if (datapusher != null) {
                datapusher.setSpeed(request.getSpeed());
            }
        }
    }

    class SessionStopAction implements SessionAction {

        @Override
        public void action(PlayRequest request, Session session) {
            // Ends and unregisters the pusher but leaves the stored session number on the
            // WebSocket session.
            stopAndRemovePusher(request.getAddress(), session);
        }
    }

    /**
     * Map key combining client address and session number. Two connections from the same address
     * playing the same recording build equal keys, so a later put under that key replaces the
     * earlier entry.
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
            if (! (other instanceof KeyPair))
                return false;
            if (this == other)
                return true;
            KeyPair keyPair = (KeyPair) other;
            // A compared key with a null address or null session number is equal only when it is
            // the same instance, a case the identity check above has already returned true for.
            if (keyPair.address == null || keyPair.sessionNo == null)
                return false;
            return address.equals(keyPair.address) && sessionNo.equals(keyPair.sessionNo);
        }

        @Override
        public int hashCode() {
            // Objects.hash accepts null fields, so a key with a null session number can still be
            // hashed and looked up.
            return Objects.hash(address, sessionNo);
        }
    }
}
