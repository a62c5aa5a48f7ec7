package com.calvizo.session.player.core;

import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import com.alibaba.fastjson.JSON;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;

/**
 * Makes the thumbnails of a recording: replays the RFB server stream of the FBS file (protocol version, security,
 * ServerInit, then FramebufferUpdate with Raw and CopyRect rectangles, colour maps, bell and cut text) into a frame
 * buffer and every thumbnailTime seconds of recording time writes a PNG of it (at most 320 pixels wide) under
 * thumbnailImage/&lt;yyyyMMdd&gt;/&lt;HH&gt;/&lt;sno&gt;/, listed in sessionImage/&lt;yyyyMMdd&gt;/&lt;HH&gt;/&lt;sno&gt;/&lt;sno&gt;.json
 * ({sessionNo, interval, thumbnails:[{time, url:"/doc/thumbnail/..."}]}). Decoding stops at an encoding it does not know;
 * the thumbnails made until then stay.
 */
public class RfbPlayer {

    /**
     * Thumbnails keep the frame's aspect ratio; frames narrower than this are not enlarged.
     */
    private static final int THUMBNAIL_WIDTH = 320;

    private final Log log = LogFactory.get(RfbPlayer.class);

    private final String file;
    private final String sno;
    private final String sessionImage;
    private final long interval;
    private final String thumbnailImage;

    private BufferedImage frame;
    private int bytesPerPixel;
    private boolean bigEndian;
    private boolean trueColour;
    private int redMax, greenMax, blueMax, redShift, greenShift, blueShift;
    /**
     * Palette for non-true-colour pixels. Entries past index 255 are dropped.
     */
    private final int[] colourMap = new int[256];

    private BlockStream blocks;
    /**
     * Recording time in ms of the next thumbnail.
     */
    private long nextShot;
    private final List<Map<String, Object>> thumbnails = new ArrayList<>();

    public RfbPlayer(String file, String sno, String sessionImage, String thumbnailTime, String thumbnailImage) {
        this.file = file;
        this.sno = sno;
        this.sessionImage = sessionImage;
        long seconds;
        try {
            // A null or non-numeric thumbnailTime falls back to 5 s; values below 1 become 1 s,
            // e.g. "10" gives 10000 ms.
            seconds = Long.parseLong(thumbnailTime.trim());
        } catch (Exception e) {
            seconds = 5L;
        }
        this.interval = Math.max(1L, seconds) * 1000L;
        this.thumbnailImage = thumbnailImage;
    }

    public void init() {
        File fbs = new File(file);
        String[] parts = file.replace('\\', '/').split("/");
        // Sub-path from the two directories above the file plus sno, e.g. ".../d1/d2/x.fbs" with
        // sno "s" gives "d1/d2/s". Shorter paths use sno alone.
        String sub = parts.length >= 3 ? parts[parts.length - 3] + "/" + parts[parts.length - 2] + "/" + sno : sno;
        try (RandomAccessFile raf = new RandomAccessFile(fbs, "r")) {
            blocks = new BlockStream(raf);
            DataInputStream in = new DataInputStream(blocks);
            try {
                handshake(in);
                while (true) {
                    int type = in.readUnsignedByte();
                    // Thumbnails due by this block's stamp are taken before the message is
                    // applied, so each one shows the screen as it was before the message.
                    shotsUntil(blocks.time, sub);
                    message(in, type);
                }
            } catch (EOFException e) {
                // end of the recording
            } catch (UnsupportedOperationException e) {
                // An unknown message or encoding ends decoding, but the JSON is still written with
                // the thumbnails made so far.
                log.info("Thumbnails of {}: {}", sno, e.getMessage());
            }
            // A recording that got through the handshake always gets at least one thumbnail, at
            // time 0.
            if (frame != null && thumbnails.isEmpty()) {
                shot(0L, sub);
            }
            Map<String, Object> json = new LinkedHashMap<>();
            json.put("sessionNo", sno);
            json.put("interval", interval);
            json.put("thumbnails", thumbnails);
            FileUtils.writeStringToFile(new File(sessionImage + File.separator + sub, sno + ".json"), JSON.toJSONString(json), StandardCharsets.UTF_8);
        } catch (Exception e) {
            // An I/O failure before the JSON is written leaves no JSON file.
            log.warn(e, "Thumbnails of {} failed", sno);
        }
    }

    private void shotsUntil(long time, String sub) throws IOException {
        // Catches up over gaps with the same frame, e.g. interval 5000, nextShot 0, time 12000:
        // thumbnails at 0, 5000 and 10000, then nextShot is 15000.
        while (frame != null && time >= nextShot) {
            shot(nextShot, sub);
            nextShot += interval;
        }
    }

    private void shot(long time, String sub) throws IOException {
        int width = Math.min(THUMBNAIL_WIDTH, frame.getWidth());
        // Height scales with the width and is at least 1, e.g. 1920×1080 becomes 320×180.
        int height = Math.max(1, frame.getHeight() * width / frame.getWidth());
        BufferedImage small = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = small.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(frame, 0, 0, width, height, null);
        g.dispose();
        // The index is the number of thumbnails so far, so names run s_0, s_1 and so on.
        String name = sno + "_" + thumbnails.size() + ".png";
        File out = new File(thumbnailImage + File.separator + sub, name);
        out.getParentFile().mkdirs();
        ImageIO.write(small, "png", out);
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("time", time);
        item.put("url", "/doc/thumbnail/" + sub + "/" + name);
        thumbnails.add(item);
    }

    private void handshake(DataInputStream in) throws IOException {
        // ProtocolVersion is 12 bytes, e.g. "RFB 003.008\n". Characters 8 to 10 are the minor
        // version.
        byte[] version = new byte[12];
        in.readFully(version);
        String v = new String(version, StandardCharsets.US_ASCII);
        if (!v.startsWith("RFB ")) {
            throw new UnsupportedOperationException("not an RFB stream");
        }
        int minor = Integer.parseInt(v.substring(8, 11));
        if (minor < 7) {
            // Before 3.7 the server sends one 4-byte security type; 0 means the connection failed.
            int security = in.readInt();
            if (security == 0) {
                throw new UnsupportedOperationException("connection failed");
            }
        } else {
            // From 3.7 the server lists its security types. Only server bytes are recorded, so the
            // client's choice is not in the stream. 3.8 adds a 4-byte SecurityResult.
            int count = in.readUnsignedByte();
            in.skipBytes(count);
            if (minor >= 8) {
                in.readInt();
            }
        }
        // ServerInit: size, then a 16-byte pixel format, then the desktop name, which is skipped.
        int width = in.readUnsignedShort();
        int height = in.readUnsignedShort();
        // Bits per pixel to bytes, e.g. 32 becomes 4. The depth byte after it is unused.
        bytesPerPixel = in.readUnsignedByte() / 8;
        in.readUnsignedByte();
        bigEndian = in.readUnsignedByte() != 0;
        trueColour = in.readUnsignedByte() != 0;
        redMax = in.readUnsignedShort();
        greenMax = in.readUnsignedShort();
        blueMax = in.readUnsignedShort();
        redShift = in.readUnsignedByte();
        greenShift = in.readUnsignedByte();
        blueShift = in.readUnsignedByte();
        // Padding that ends the pixel format.
        in.skipBytes(3);
        in.skipBytes(in.readInt());
        // At least 1×1, so that thumbnail scaling never divides by zero.
        frame = new BufferedImage(Math.max(1, width), Math.max(1, height), BufferedImage.TYPE_INT_RGB);
        // The first thumbnail falls at the stamp of the block where ServerInit ends.
        nextShot = blocks.time;
    }

    private void message(DataInputStream in, int type) throws IOException {
        switch (type) {
            case 0:
                // FramebufferUpdate: a padding byte, then the number of rectangles.
                in.readUnsignedByte();
                int rects = in.readUnsignedShort();
                for (int i = 0; i < rects; i++) {
                    rectangle(in);
                }
                break;
            case 1:
                // SetColourMapEntries: a padding byte, the first index and the count. Each 16-bit
                // component keeps its top 8 bits, e.g. 0xFFFF becomes 0xFF.
                in.readUnsignedByte();
                int first = in.readUnsignedShort();
                int n = in.readUnsignedShort();
                for (int i = 0; i < n; i++) {
                    int r = in.readUnsignedShort() >> 8, g = in.readUnsignedShort() >> 8, b = in.readUnsignedShort() >> 8;
                    // Entries past the end are read all the same, to keep the stream in step.
                    if (first + i < colourMap.length) {
                        colourMap[first + i] = (r << 16) | (g << 8) | b;
                    }
                }
                break;
            // Bell has no payload.
            case 2:
                break;
            case 3:
                // ServerCutText: 3 padding bytes and a length-prefixed text, which is skipped.
                in.skipBytes(3);
                in.skipBytes(in.readInt());
                break;
            default:
                // The length of an unknown message cannot be known, so decoding cannot go on.
                throw new UnsupportedOperationException("unknown server message " + type);
        }
    }

    private void rectangle(DataInputStream in) throws IOException {
        int x = in.readUnsignedShort(), y = in.readUnsignedShort(), w = in.readUnsignedShort(), h = in.readUnsignedShort();
        int encoding = in.readInt();
        if (encoding == 0) {
            byte[] pixel = new byte[bytesPerPixel];
            // Raw: w×h pixels row by row. Pixels outside the frame are still read, to keep the
            // stream in step.
            for (int row = 0; row < h; row++) {
                for (int col = 0; col < w; col++) {
                    in.readFully(pixel);
                    if (x + col < frame.getWidth() && y + row < frame.getHeight()) {
                        frame.setRGB(x + col, y + row, rgb(pixel));
                    }
                }
            }
        } else if (encoding == 1) {
            int sx = in.readUnsignedShort(), sy = in.readUnsignedShort();
            Graphics2D g = frame.createGraphics();
            // CopyRect: the source is clipped to the frame and copied through a separate image, so
            // an overlapping source and target do not smear.
            BufferedImage source = frame.getSubimage(sx, sy, Math.min(w, frame.getWidth() - sx), Math.min(h, frame.getHeight() - sy));
            BufferedImage copy = new BufferedImage(source.getWidth(), source.getHeight(), BufferedImage.TYPE_INT_RGB);
            Graphics2D cg = copy.createGraphics();
            cg.drawImage(source, 0, 0, null);
            cg.dispose();
            g.drawImage(copy, x, y, null);
            g.dispose();
        } else if (encoding == -223 || encoding == -224) {
            // DesktopSize / LastRect pseudo-encodings
            if (encoding == -223) {
                // DesktopSize: the frame gets the new size and the old content stays at the top
                // left. Neither pseudo-encoding carries pixel data.
                BufferedImage resized = new BufferedImage(Math.max(1, w), Math.max(1, h), BufferedImage.TYPE_INT_RGB);
                resized.getGraphics().drawImage(frame, 0, 0, null);
                frame = resized;
            }
        } else {
            throw new UnsupportedOperationException("encoding " + encoding + " is not decoded");
        }
    }

    private int rgb(byte[] pixel) {
        long value = 0;
        for (int i = 0; i < pixel.length; i++) {
            // Assembles the pixel in the server's byte order, e.g. little-endian bytes 11 22 33 44
            // give 0x44332211.
            int b = pixel[bigEndian ? i : pixel.length - 1 - i] & 0xFF;
            value = (value << 8) | b;
        }
        if (!trueColour) {
            // Palette pixels use only the low byte as index.
            return colourMap[(int) (value & 0xFF)];
        }
        // Each component is scaled to 0–255, e.g. max 31: 31 gives 255 and 16 gives 131.
        int r = scale((value >> redShift) & redMax, redMax);
        int g = scale((value >> greenShift) & greenMax, greenMax);
        int b = scale((value >> blueShift) & blueMax, blueMax);
        return (r << 16) | (g << 8) | b;
    }

    private static int scale(long v, int max) {
        // A max of 0 gives 0 instead of dividing by zero.
        return max == 0 ? 0 : (int) (v * 255 / max);
    }

    /** The RFB stream inside the FBS blocks; time is the stamp of the block being read. */
    private static final class BlockStream extends InputStream {
        private final RandomAccessFile raf;
        private byte[] block = new byte[0];
        private int pos;
        long time;

        BlockStream(RandomAccessFile raf) throws IOException {
            this.raf = raf;
            byte[] header = new byte[FbsInputStream.HEADER.length()];
            raf.readFully(header);
            if (!FbsInputStream.HEADER.equals(new String(header, StandardCharsets.US_ASCII))) {
                throw new IOException("not an FBS 001.000 file");
            }
        }

        @Override
        public int read() throws IOException {
            // Loops past zero-length blocks. -1 at the end of the file makes DataInputStream throw
            // EOFException, which ends init. A truncated last block ends it the same way.
            while (pos >= block.length) {
                if (raf.getFilePointer() >= raf.length()) {
                    return -1;
                }
                int length = raf.readInt();
                block = new byte[length];
                raf.readFully(block);
                raf.skipBytes((4 - length % 4) % 4);
                // Updated only when a new block is loaded, so time is the stamp of the block
                // holding the byte just read.
                time = raf.readInt() & 0xFFFFFFFFL;
                pos = 0;
            }
            return block[pos++] & 0xFF;
        }
    }
}
