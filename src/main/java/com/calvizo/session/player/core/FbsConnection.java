package com.calvizo.session.player.core;

import java.io.File;
import java.io.IOException;

/**
 * Opens a recording (FBS file, "file:" address) for the player; the stream pushes its blocks to the player's websocket.
 */
public class FbsConnection {

    private final String url;

    private final PlayDataPusher pusher;

    public FbsConnection(String url, PlayDataPusher pusher) {
        this.url = url;
        this.pusher = pusher;
    }

    /**
     * Opens the file and positions the stream at the given time (ms): the blocks before it are sent at once, the later ones
     * in their recorded rhythm.
     */
    public FbsInputStream connect(long position) throws IOException {
        // Strips a leading "file:" and takes any other address as a plain path, e.g.
        // "file:/data/a.fbs" opens "/data/a.fbs".
        String path = url.startsWith("file:") ? url.substring("file:".length()) : url;
        File file = new File(path);
        // Missing files and directories fail here, before the stream checks the header.
        if (!file.isFile()) {
            throw new IOException("Session file not found: " + path);
        }
        return new FbsInputStream(file, pusher, position);
    }
}
