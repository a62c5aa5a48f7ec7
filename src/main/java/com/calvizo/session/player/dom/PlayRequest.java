package com.calvizo.session.player.dom;

import lombok.Data;

/**
 * A command of the recording player's websocket: {target:"_playdata_", action, sid, position (ms), speed}; the address is
 * the viewer's (header x-real-ip), set by the server.
 */
@Data
public class PlayRequest {

    private String target;

    private String action;

    private String sid;

    /**
     * Recording time in ms.
     */
    private long position;

    /**
     * Playback speed factor; 1 when the command leaves it out.
     */
    private int speed = 1;

    private String address;
}
