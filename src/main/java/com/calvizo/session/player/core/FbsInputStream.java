package com.calvizo.session.player.core;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.Observable;

/**
 * Reads an FBS recording (RFB session recording, format "FBS 001.000"): after the 12-byte header "FBS 001.000\n" the file
 * is a series of blocks, each a 4-byte big-endian length n, n bytes of the RFB server stream, padding to a multiple of
 * 4 bytes, and a 4-byte big-endian time stamp in ms from the start of the recording. Each {@link #read()} hands one
 * block to the player at its time (scaled by the speed); blocks before the start position go at once. While
 * monitoring, the end of a file still being written means waiting for more.
 */
public class FbsInputStream extends Observable {

    /**
     * Twelve ASCII bytes. RfbPlayer checks the start of a file against this same value.
     */
    public static final String HEADER = "FBS 001.000\n";

    /**
     * Interval between polls for new blocks while monitoring a file still being written.
     */
    private static final long MONITOR_WAIT_MS = 200L;

    /**
     * Set by the caller. When false, the end of the file ends playback.
     */
    public boolean isMonitoring = false;

    private final RandomAccessFile in;

    private final PlayDataPusher pusher;

    private final long startPosition;

    /**
     * Volatile because speed, pause and quit are changed from another thread while read() waits in
     * waitFor.
     */
    private volatile double speed = 1.0D;

    private volatile boolean paused = false;

    private volatile boolean quit = false;

    /** wall-clock time that corresponds to the recording time {@link #baseTimestamp} */
    private long baseWallClock = -1L;

    private long baseTimestamp;

    public FbsInputStream(File file, PlayDataPusher pusher, long startPosition) throws IOException {
        this.in = new RandomAccessFile(file, "r");
        this.pusher = pusher;
        // A negative start position counts as 0.
        this.startPosition = Math.max(0L, startPosition);
        byte[] header = new byte[HEADER.length()];
        in.readFully(header);
        if (!HEADER.equals(new String(header, StandardCharsets.US_ASCII))) {
            in.close();
            throw new IOException("Not an FBS 001.000 file: " + file);
        }
    }

    /**
     * Sends the next block; -1 at the end of the recording, 0 when monitoring and nothing new was written yet.
     */
    public int read() throws IOException {
        if (quit) {
            return -1;
        }
        // Kept so that a block still being written can be read again from its start once it is
        // complete.
        long blockStart = in.getFilePointer();
        byte[] data;
        long timestamp;
        try {
            int length = in.readInt();
            data = new byte[length];
            in.readFully(data);
            // Skips the padding to a 4-byte boundary, e.g. length 5 skips 3 bytes and length 8
            // skips none.
            in.skipBytes((4 - length % 4) % 4);
            // The mask reads the stamp as unsigned 32 bits.
            timestamp = in.readInt() & 0xFFFFFFFFL;
        } catch (EOFException e) {
            if (!isMonitoring) {
                return -1;
            }
            in.seek(blockStart);
            sleep(MONITOR_WAIT_MS);
            return 0;
        }
        // Blocks before the start position are pushed without waiting. The first block at or after
        // it anchors the clock.
        if (timestamp >= startPosition) {
            waitFor(timestamp);
        }
        // quit may have been set while waiting; the block is then dropped.
        if (quit) {
            return -1;
        }
        pusher.sendData(timestamp, data);
        setChanged();
        notifyObservers(timestamp);
        // A block of length 0 also returns 0.
        return data.length;
    }

    /**
     * The first call anchors recording time to wall-clock time. Later calls wait until base + (t −
     * baseTimestamp) / speed, e.g. base stamp 1000, t 3000, speed 2: due 1000 ms after the base.
     */
    private void waitFor(long timestamp) {
        if (baseWallClock < 0) {
            baseWallClock = System.currentTimeMillis();
            baseTimestamp = timestamp;
            return;
        }
        while (!quit) {
            if (paused) {
                long pausedAt = System.currentTimeMillis();
                while (paused && !quit) {
                    sleep(50L);
                }
                // Moves the base by the paused time so that playback does not jump ahead after
                // resuming.
                baseWallClock += System.currentTimeMillis() - pausedAt;
                continue;
            }
            long due = baseWallClock + (long) ((timestamp - baseTimestamp) / speed);
            long wait = due - System.currentTimeMillis();
            if (wait <= 0) {
                return;
            }
            // Sleeps in steps of at most 50 ms so that pause, a speed change or quit is seen
            // within about 50 ms.
            sleep(Math.min(wait, 50L));
        }
    }

    public void setSpeed(double speed) {
        // Zero and negative speeds are ignored.
        if (speed <= 0) {
            return;
        }
        // keep the current recording time where it is when the rhythm changes
        if (baseWallClock >= 0) {
            long now = System.currentTimeMillis();
            // Recording time that passed at the old speed, e.g. 4 s of wall-clock time at speed 2
            // adds 8000 ms.
            baseTimestamp += (long) ((now - baseWallClock) * this.speed);
            baseWallClock = now;
        }
        this.speed = speed;
    }

    public void pausePlayback() {
        paused = true;
    }

    public void resumePlayback() {
        paused = false;
    }

    public void quit() {
        // Clearing paused also lets a read waiting in a pause return.
        quit = true;
        paused = false;
    }

    public void close() throws IOException {
        in.close();
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the caller.
            Thread.currentThread().interrupt();
        }
    }
}
