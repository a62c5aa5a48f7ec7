/*
 * Stand-in for the licence server (the maker's licence machine that the program calls through
 * com.calvizo.feign.LicenseFeignClient). It is not the licence server: it checks, parses, keeps and issues no licence
 * and gives no device code. Every call is refused with {"code":10192,"msg":...,"result":null}.
 *
 * Start (JDK 11+, no build):  java -Dport=8185 stubs/license-server/LicenseServer.java   (binds 127.0.0.1 only)
 * Ready when: curl -s http://127.0.0.1:8185/license/getServerDcode answers (with the refusal)
 */

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class LicenseServer {

    public static void main(String[] args) throws Exception {
        int port = Integer.getInteger("port", 8185);
        byte[] refusal = "{\"code\":10192,\"msg\":\"Licence refused: this licence server stand-in accepts no licence\",\"result\":null}"
                .getBytes(StandardCharsets.UTF_8);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", ex -> {
            ex.getRequestBody().readAllBytes();
            ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
            ex.sendResponseHeaders(200, refusal.length);
            ex.getResponseBody().write(refusal);
            ex.close();
        });
        server.start();
        System.out.println("licence server stand-in on 127.0.0.1:" + port + ": refuses every call");
    }
}
