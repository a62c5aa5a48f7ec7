/*
 * Drives a full recording round trip against the running server. A robot-side socket sends a start
 * message, a trigger and raw RFB frames, each prefixed with a kind byte, then closes, and the test
 * checks that the session row moves to R and then to EJECTED. A console-side socket then asks for
 * playback with a JSON text message. It reads binary replies whose first four bytes are a
 * big-endian position and whose rest is the recorded frame, ending with a one-byte payload of 8 at
 * position 0. The thumbnail job and the snapshot endpoint run over the same recording, and a last
 * test checks that a session row left in R is closed when the recording configuration is built.
 */
package com.calvizo.session;

import com.alibaba.fastjson.JSONObject;
import com.calvizo.config.FileConfig;
import com.calvizo.config.ServerConfig;
import com.calvizo.config.SessionRecordConfig;
import com.calvizo.rpa.session.recorder.SessionRecordMessageTracker;
import com.calvizo.sauth.SauthTestBase;
import com.calvizo.snapshot.SessionJob;
import com.xxl.job.core.context.XxlJobContext;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.web.server.LocalServerPort;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

/**
 * Screen recordings through the websocket endpoints: a robot records on /recorder, the console plays on /play.
 */
class SessionRecordingTest extends SauthTestBase {

    @LocalServerPort
    private int port;
    @Autowired
    private ServerConfig serverConfig;
    @Autowired
    private FileConfig fileConfig;
    @Autowired
    private SessionJob sessionJob;

    /**
     * Session number that every helper and query below works on; a new one is made before each
     * test.
     */
    private String sno;

    @BeforeEach
    void sessionNo() {
        sno = unique("REC");
    }

    @AfterEach
    void cleanUp() {
        jdbc.update("DELETE FROM t_cda_session WHERE SESSION_NO = ?", sno);
        jdbc.update("DELETE FROM t_cda_session_trigger WHERE SESSION_NO = ?", sno);
        // The first test sets a job context for the thumbnail job; clearing it here keeps it from
        // reaching later tests on the same thread.
        XxlJobContext.setXxlJobContext(null);
    }

    /**
     * Frames one socket message: the kind byte first, then the payload unchanged, so a payload of
     * n bytes gives n + 1 bytes.
     */
    private static byte[] message(byte kind, byte[] payload) {
        byte[] m = new byte[payload.length + 1];
        m[0] = kind;
        System.arraycopy(payload, 0, m, 1, payload.length);
        return m;
    }

    /** An RFB 3.3 stream of a 4x2 true-colour desktop: the handshake, then raw updates, one per frame. */
    private static List<byte[]> rfbFrames(int count) {
        List<byte[]> frames = new ArrayList<>();
        // 44 bytes: the 12-byte version string, a 4-byte security type, the 24-byte server-init
        // (width, height, 16-byte pixel format, name length) and the 4-byte name.
        ByteBuffer init = ByteBuffer.allocate(12 + 4 + 24 + 4);
        // Security type 1 is the RFB None type, so the stream goes straight on to the server-init.
        init.put("RFB 003.003\n".getBytes(StandardCharsets.US_ASCII)).putInt(1);
        // Pixel format: 32 bits per pixel, depth 24, big-endian flag 0, true colour, maxima of
        // 255, and red, green and blue shifts of 16, 8 and 0, followed by three padding bytes.
        init.putShort((short) 4).putShort((short) 2).put(new byte[]{32, 24, 0, 1}).putShort((short) 255).putShort((short) 255)
                .putShort((short) 255).put(new byte[]{16, 8, 0, 0, 0, 0}).putInt(4).put("test".getBytes(StandardCharsets.US_ASCII));
        frames.add(init.array());
        for (int f = 0; f < count; f++) {
            // 48 bytes: the 4-byte update header, one 12-byte rectangle header and 4 x 2 pixels of
            // 4 bytes each.
            ByteBuffer update = ByteBuffer.allocate(4 + 12 + 4 * 2 * 4);
            // Message type 0 with one rectangle covering the whole 4x2 desktop at 0,0, in raw
            // encoding 0.
            update.put((byte) 0).put((byte) 0).putShort((short) 1).putShort((short) 0).putShort((short) 0)
                    .putShort((short) 4).putShort((short) 2).putInt(0);
            for (int p = 0; p < 8; p++) {
                // Little-endian with blue at shift 0 and green at shift 8, so pixel p of frame f
                // has blue f * 20 and green p. Frame 0's pixel at x 1, y 0 is thus 0x000100, the
                // value the thumbnail check looks for.
                update.put((byte) (f * 20)).put((byte) p).put((byte) 0).put((byte) 0);
            }
            frames.add(update.array());
        }
        return frames;
    }

    private WebSocket connect(String path, LinkedBlockingQueue<byte[]> received) throws Exception {
        // Every socket presents itself from the address in x-real-ip, and the connection must open
        // within 10 seconds.
        return HttpClient.newHttpClient().newWebSocketBuilder().header("x-real-ip", "127.0.0.9")
                .buildAsync(URI.create("ws://127.0.0.1:" + port + path), new WebSocket.Listener() {
                    // Binary messages may arrive in several parts; they are collected here and
                    // queued only on the last part, so each queue entry is one whole message.
                    private final ByteArrayOutputStream part = new ByteArrayOutputStream();

                    @Override
                    public CompletionStage<?> onBinary(WebSocket ws, ByteBuffer data, boolean last) {
                        byte[] bytes = new byte[data.remaining()];
                        data.get(bytes);
                        part.write(bytes, 0, bytes.length);
                        if (last) {
                            received.add(part.toByteArray());
                            part.reset();
                        }
                        // Asks for the next message, without which the client delivers no more.
                        // Returning null lets the client reuse the buffer at once, after its bytes
                        // have been copied above.
                        ws.request(1);
                        return null;
                    }
                }).get(10, TimeUnit.SECONDS);
    }

    private void record(List<byte[]> frames, long gapMs) throws Exception {
        WebSocket robot = connect("/recorder", new LinkedBlockingQueue<>());
        // The start message names the session and gives the desktop size and depth, matching the
        // 4x2, 32-bit frames.
        String start = "{\"s_no\":\"" + sno + "\",\"job_no\":\"none\",\"agent_no\":\"R1\",\"framebuffer-width\":4,\"framebuffer-height\":2,\"bits-per-pixel\":32}";
        robot.sendBinary(ByteBuffer.wrap(message(SessionRecordMessageTracker.START, start.getBytes(StandardCharsets.UTF_8))), true).get();
        // A trigger with key 7 at offset 0, which the first test then expects as one row of
        // t_cda_session_trigger.
        robot.sendBinary(ByteBuffer.wrap(message(SessionRecordMessageTracker.TRIGGER,
                ("{\"a\":\"start\",\"pk\":\"7\",\"s_no\":\"" + sno + "\",\"s_offset_time\":0}").getBytes(StandardCharsets.UTF_8))), true).get();
        for (byte[] frame : frames) {
            // Each send is awaited, then the loop sleeps gapMs, so the first entry (the handshake)
            // is at time 0 and update k lies about (k + 1) * gapMs later.
            robot.sendBinary(ByteBuffer.wrap(message(SessionRecordMessageTracker.DATA, frame)), true).get();
            Thread.sleep(gapMs);
        }
        // Gives the server time to store the frames before the row is checked while the recording
        // is still open.
        Thread.sleep(300);
        assertEquals("R", jdbc.queryForObject("SELECT STATUS FROM t_cda_session WHERE SESSION_NO = ?", String.class, sno));
        robot.sendClose(WebSocket.NORMAL_CLOSURE, "done").get();
        // Closing ends the recording; the status is polled up to 50 times at 100 ms, about 5
        // seconds, before the assertion.
        for (int i = 0; i < 50 && !"EJECTED".equals(status()); i++) {
            Thread.sleep(100);
        }
        assertEquals("EJECTED", status());
    }

    private String status() {
        return jdbc.queryForObject("SELECT STATUS FROM t_cda_session WHERE SESSION_NO = ?", String.class, sno);
    }

    private static long position(byte[] m) {
        // Reads the first four bytes big-endian as an unsigned 32-bit number, so FF FF FF FF gives
        // 4294967295 rather than -1.
        return ByteBuffer.wrap(m, 0, 4).getInt() & 0xFFFFFFFFL;
    }

    private static byte[] payload(byte[] m) {
        // Everything after the 4-byte position; a message shorter than 4 bytes would throw here.
        byte[] p = new byte[m.length - 4];
        System.arraycopy(m, 4, p, 0, p.length);
        return p;
    }

    private void play(WebSocket viewer, String action, long position, int speed) throws Exception {
        // The position travels as a string with a decimal part and the speed as a number; sid
        // selects this test's session.
        viewer.sendText("{\"target\":\"_playdata_\",\"action\":\"" + action + "\",\"sid\":\"" + sno + "\",\"position\":\"" + position
                + ".0\",\"speed\":" + speed + "}", true).get();
    }

    /**
     * Three updates 600 ms apart, at about 0.6, 1.2 and 1.8 s, make a recording long enough for a
     * thumbnail at 1 s.
     */
    @Test
    void recordingIsPlayedBackFrameForFrameAndThumbnailed() throws Exception {
        List<byte[]> frames = rfbFrames(3);
        record(frames, 600);
        Map<String, Object> row = jdbc.queryForMap("SELECT * FROM t_cda_session WHERE SESSION_NO = ?", sno);
        assertTrue(((Number) row.get("DURATION")).longValue() >= 450);
        assertEquals(1, jdbc.queryForObject("SELECT COUNT(*) FROM t_cda_session_trigger WHERE SESSION_NO = ? AND TRIGGER_PK = '7'", Integer.class, sno));

        LinkedBlockingQueue<byte[]> received = new LinkedBlockingQueue<>();
        WebSocket viewer = connect("/play", received);
        // Playback from position 0 at normal speed must return the handshake and the three updates
        // in order, each byte for byte.
        play(viewer, "play", 0, 1);
        long last = -1;
        for (byte[] frame : frames) {
            byte[] m = received.poll(10, TimeUnit.SECONDS);
            assertNotNull(m, "a frame is played");
            assertArrayEquals(frame, payload(m));
            assertTrue(position(m) >= last, "positions in order");
            last = position(m);
        }
        // After the last frame the server sends an end marker, a one-byte payload of 8 at position
        // 0.
        byte[] end = received.poll(10, TimeUnit.SECONDS);
        assertNotNull(end);
        assertEquals(0L, position(end));
        assertArrayEquals(new byte[]{8}, payload(end));

        XxlJobContext.setXxlJobContext(new XxlJobContext(1, null, null, 0, 1));
        sessionJob.init(); // as the executor starts the handler: in the default tenant
        // Thumbnails are taken every second for this run. The setting goes back to 5 before the
        // assertion, so a failing check does not leave it at 1.
        fileConfig.setThumbnailTime("1");
        sessionJob.makeThumbnail();
        sessionJob.destroy();
        // The image folders reuse the two directories above the recording file in SESSION_FILE,
        // followed by the session number.
        String[] path = ((String) row.get("SESSION_FILE")).split("/");
        File json = new File(fileConfig.getSessionImage() + "/" + path[path.length - 3] + "/" + path[path.length - 2] + "/" + sno, sno + ".json");
        // The list file may be written in the background, so it is polled for up to about 5
        // seconds.
        for (int i = 0; i < 50 && !json.isFile(); i++) {
            Thread.sleep(100);
        }
        fileConfig.setThumbnailTime("5");
        assertTrue(json.isFile(), "the thumbnail list is written");
        BufferedImage at1s = ImageIO.read(new File(fileConfig.getThumbnailImage() + "/" + path[path.length - 3] + "/" + path[path.length - 2] + "/" + sno, sno + "_1.png"));
        // The frame at 0.6 s is update 0, whose pixel at x 1, y 0 has green 1 and blue 0; update 1
        // at 1.2 s would have blue 20.
        assertEquals(0x000100, at1s.getRGB(1, 0) & 0xFFFFFF, "the thumbnail at 1 s shows the frame recorded at 0.6 s, not the one of 1.2 s");
        assertEquals(1, jdbc.queryForObject("SELECT IS_THUMBNAIL FROM t_cda_session WHERE SESSION_NO = ?", Integer.class, sno));
        JSONObject snapshot = call("admin", get("/rpa/job/snapshot").param("sessionNo", sno));
        assertTrue(snapshot.getJSONObject("result").getJSONArray("thumbnails").size() >= 1, snapshot.toJSONString());
    }

    /**
     * The handshake is at 0 and the updates at about 400, 800, 1200 and 1600 ms, so the jump to
     * 1000 falls between the second and third update.
     */
    @Test
    void jumpAndSpeedActOnThePositions() throws Exception {
        List<byte[]> frames = rfbFrames(4);
        record(frames, 400);
        LinkedBlockingQueue<byte[]> received = new LinkedBlockingQueue<>();
        WebSocket viewer = connect("/play", received);
        // a jump sends what lies before the position at once, then plays on in the recorded rhythm, here 4 times faster
        play(viewer, "jump", 1000, 4);
        List<byte[]> got = new ArrayList<>();
        long started = System.currentTimeMillis();
        // Five frames (the handshake and four updates) plus the end marker.
        for (int i = 0; i < frames.size() + 1; i++) {
            byte[] m = received.poll(10, TimeUnit.SECONDS);
            assertNotNull(m);
            got.add(m);
        }
        long took = System.currentTimeMillis() - started;
        for (int i = 0; i < frames.size(); i++) {
            assertArrayEquals(frames.get(i), payload(got.get(i)));
        }
        // Recorded time from the jump point to the last update, about 600 ms; at 4 times speed,
        // playback needs only about a quarter of it.
        long recorded = position(got.get(frames.size() - 1)) - 1000;
        assertTrue(took < recorded, "played faster than recorded: " + took + " < " + recorded);
        assertArrayEquals(new byte[]{8}, payload(got.get(frames.size())));
        // After the end marker nothing more may arrive within half a second.
        assertNull(received.poll(500, TimeUnit.MILLISECONDS));
    }

    /**
     * A recording file with only its header and a row still in R, started a minute ago on this
     * host's first Ethernet address, form a recording that was cut off before it was closed.
     */
    @Test
    void interruptedRecordingIsClosedAtStart() throws Exception {
        File fbs = new File(serverConfig.getSocketFile(), sno + ".fbs");
        fbs.getParentFile().mkdirs();
        java.nio.file.Files.write(fbs.toPath(), "FBS 001.000\n".getBytes(StandardCharsets.US_ASCII));
        jdbc.update("INSERT INTO t_cda_session (JOB_ID, SESSION_NO, SESSION_FILE, CDA_IP, TIME_START, STATUS, TENANT_ID, CREATE_TIME)"
                        + " VALUES (0, ?, ?, ?, DATE_FORMAT(NOW() - INTERVAL 1 MINUTE, '%Y-%m-%d %H:%i:%s'), 'R', 'default', NOW())",
                sno, fbs.getAbsolutePath(), com.calvizo.common.util.IPUtils.getEthIp().get(0).get("hostAddress").toString());
        // Building the configuration is expected to close such rows: status EJECTED and an end
        // time set.
        new SessionRecordConfig();
        assertEquals("EJECTED", status());
        assertNotNull(jdbc.queryForObject("SELECT TIME_END FROM t_cda_session WHERE SESSION_NO = ?", String.class, sno));
    }
}
