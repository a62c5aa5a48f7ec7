/*
 * Stand-in for the offline-recording upload server (ServerConfig.httpUrl): a plain HTTP file-upload front of the kind
 * that stores each uploaded file in its own store and then hands the file's description to the back end, as the back
 * end's /rapi/robot/sessionUpload expects (form fields file_name, file_content_type, file_path, file_md5, file_size,
 * file_tenant_name). It is not the production upload server.
 *
 * A robot POSTs multipart/form-data to /upload: every file part is written to the store (-Dstore, default
 * /tmp/calvizo-upload), then the stand-in POSTs its description to <backend>/rapi/robot/sessionUpload, where backend
 * is the query parameter "backend" of the upload URL or else -Dbackend (default http://127.0.0.1:8080); a text part
 * named file_tenant_name (or tenant) is passed on. The reply is the back end's reply to the last file.
 *
 * Start (JDK 11+, no build):  java -Dport=8196 stubs/upload-server/UploadServer.java   (binds 127.0.0.1 only)
 * Ready when: curl -s http://127.0.0.1:8196/health answers
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class UploadServer {

    private static final HttpClient CLIENT = HttpClient.newHttpClient();

    public static void main(String[] args) throws Exception {
        int port = Integer.getInteger("port", 8196);
        Path store = Paths.get(System.getProperty("store", "/tmp/calvizo-upload"));
        Files.createDirectories(store);
        String defaultBackend = System.getProperty("backend", "http://127.0.0.1:8080");
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/health", ex -> reply(ex, 200, "{\"code\":0}"));
        server.createContext("/upload", ex -> {
            try {
                if (!"POST".equals(ex.getRequestMethod())) {
                    reply(ex, 405, "{\"code\":405,\"msg\":\"POST multipart/form-data\"}");
                    return;
                }
                String backend = query(ex.getRequestURI()).getOrDefault("backend", defaultBackend);
                String type = ex.getRequestHeaders().getFirst("Content-Type");
                int b = type == null ? -1 : type.indexOf("boundary=");
                if (b < 0) {
                    reply(ex, 400, "{\"code\":400,\"msg\":\"multipart/form-data expected\"}");
                    return;
                }
                String boundary = type.substring(b + 9).replace("\"", "").split(";")[0].trim();
                List<Part> parts = parse(ex.getRequestBody().readAllBytes(), boundary);
                String tenant = "";
                for (Part p : parts) {
                    if (p.fileName == null && ("file_tenant_name".equals(p.name) || "tenant".equals(p.name))) {
                        tenant = new String(p.data, StandardCharsets.UTF_8).trim();
                    }
                }
                String last = "{\"code\":400,\"msg\":\"no file\"}";
                int status = 400;
                for (Part p : parts) {
                    if (p.fileName == null) {
                        continue;
                    }
                    Path saved = store.resolve(UUID.randomUUID().toString().replace("-", ""));
                    Files.write(saved, p.data);
                    Map<String, String> form = new LinkedHashMap<>();
                    form.put("file_name", Paths.get(p.fileName).getFileName().toString());
                    form.put("file_content_type", p.contentType == null ? "application/octet-stream" : p.contentType);
                    form.put("file_path", saved.toAbsolutePath().toString());
                    form.put("file_md5", md5(p.data));
                    form.put("file_size", String.valueOf(p.data.length));
                    form.put("file_tenant_name", tenant);
                    HttpResponse<String> r = CLIENT.send(HttpRequest.newBuilder(URI.create(backend + "/rapi/robot/sessionUpload"))
                                    .header("Content-Type", "application/x-www-form-urlencoded")
                                    .POST(HttpRequest.BodyPublishers.ofString(encode(form))).build(),
                            HttpResponse.BodyHandlers.ofString());
                    status = r.statusCode();
                    last = r.body();
                }
                reply(ex, status, last);
            } catch (Exception e) {
                reply(ex, 500, "{\"code\":500,\"msg\":\"" + String.valueOf(e.getMessage()).replace("\"", "'") + "\"}");
            }
        });
        server.start();
        System.out.println("upload server stand-in on 127.0.0.1:" + port + ", store " + store);
    }

    private static final class Part {
        String name;
        String fileName;
        String contentType;
        byte[] data;
    }

    private static List<Part> parse(byte[] body, String boundary) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        List<Part> parts = new ArrayList<>();
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            start += 2; // CRLF after the delimiter
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, delimiter, headerEnd);
            if (headerEnd < 0 || next < 0) {
                break;
            }
            Part part = new Part();
            for (String line : new String(body, start, headerEnd - start, StandardCharsets.UTF_8).split("\r\n")) {
                String lower = line.toLowerCase();
                if (lower.startsWith("content-disposition:")) {
                    part.name = attribute(line, "name");
                    part.fileName = attribute(line, "filename");
                } else if (lower.startsWith("content-type:")) {
                    part.contentType = line.substring(13).trim();
                }
            }
            int dataStart = headerEnd + 4;
            int dataEnd = next - 2; // CRLF before the delimiter
            part.data = new byte[Math.max(0, dataEnd - dataStart)];
            System.arraycopy(body, dataStart, part.data, 0, part.data.length);
            parts.add(part);
            pos = next;
        }
        return parts;
    }

    private static String attribute(String header, String key) {
        for (String item : header.split(";")) {
            String t = item.trim();
            if (t.startsWith(key + "=")) {
                return t.substring(key.length() + 1).replace("\"", "");
            }
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static Map<String, String> query(URI uri) {
        Map<String, String> map = new HashMap<>();
        String raw = uri.getRawQuery();
        if (raw != null) {
            for (String kv : raw.split("&")) {
                int eq = kv.indexOf('=');
                if (eq > 0) {
                    map.put(kv.substring(0, eq), URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return map;
    }

    private static String encode(Map<String, String> form) {
        StringBuilder sb = new StringBuilder();
        form.forEach((k, v) -> sb.append(sb.length() == 0 ? "" : "&").append(k).append('=')
                .append(URLEncoder.encode(v, StandardCharsets.UTF_8)));
        return sb.toString();
    }

    private static String md5(byte[] data) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte x : MessageDigest.getInstance("MD5").digest(data)) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    private static void reply(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }
}
