/*
 * Stand-in for the OCR server (the program's sys_config key "ocrAddress"), which is not available here.
 * It is NOT a character recogniser. POST /ocr takes the JSON the program sends ({"image": "<Base64 of the picture>", ...})
 * and answers with what it can compute from the picture itself: its size in bytes, MD5, format, width and height, and
 * an empty words_result (no text is recognised). A body without a readable picture gets error_code 1.
 *   {"log_id": <ms>, "error_code": 0, "image": {"bytes": 1234, "md5": "...", "format": "png", "width": 40, "height": 20},
 *    "words_result_num": 0, "words_result": []}
 * Settings (-D): ocr.port 8197. Run: java stubs/ocr/OcrServer.java       Binds 127.0.0.1 only. GET /health answers "ok".
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

public class OcrServer {

    static final Pattern IMAGE = Pattern.compile("\"image\"\\s*:\\s*\"([A-Za-z0-9+/=\\s]*)\"");

    public static void main(String[] args) throws Exception {
        int port = Integer.getInteger("ocr.port", 8197);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/health", ex -> reply(ex, 200, "ok"));
        server.createContext("/ocr", OcrServer::ocr);
        server.start();
        System.out.println("OCR stand-in on 127.0.0.1:" + port);
    }

    static void ocr(HttpExchange ex) throws java.io.IOException {
        String body;
        try (InputStream in = ex.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Matcher m = IMAGE.matcher(body);
        byte[] bytes = null;
        if (m.find()) {
            try {
                bytes = Base64.getMimeDecoder().decode(m.group(1));
            } catch (IllegalArgumentException e) {
                bytes = null;
            }
        }
        String format = null;
        BufferedImage image = null;
        if (bytes != null && bytes.length > 0) {
            try (ImageInputStream iis = ImageIO.createImageInputStream(new ByteArrayInputStream(bytes))) {
                Iterator<ImageReader> readers = ImageIO.getImageReaders(iis);
                if (readers.hasNext()) {
                    format = readers.next().getFormatName().toLowerCase();
                }
            }
            image = ImageIO.read(new ByteArrayInputStream(bytes));
        }
        if (image == null) {
            reply(ex, 200, "{\"log_id\":" + System.currentTimeMillis() + ",\"error_code\":1,\"error_msg\":\"no readable image\"}");
            return;
        }
        String md5;
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
                hex.append(String.format("%02x", b));
            }
            md5 = hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        // words_result_num is always 0 and words_result always empty in this stub, whatever the
        // picture holds, unlike the real OCR server, which recognises text; only the image block
        // carries values taken from the picture.
        reply(ex, 200, "{\"log_id\":" + System.currentTimeMillis() + ",\"error_code\":0,\"image\":{\"bytes\":" + bytes.length
                + ",\"md5\":\"" + md5 + "\",\"format\":\"" + format + "\",\"width\":" + image.getWidth() + ",\"height\":"
                + image.getHeight() + "},\"words_result_num\":0,\"words_result\":[]}");
    }

    static void reply(HttpExchange ex, int status, String text) throws java.io.IOException {
        byte[] out = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", text.startsWith("{") ? "application/json;charset=UTF-8" : "text/plain");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }
}
