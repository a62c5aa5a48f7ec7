/*
 * Stand-in for the sign-in gateway that sits in front of the console (not the real gateway).
 *
 * POST /signin  userName, password (plain), tenantId (optional, default "default"), as form or query parameters.
 *   Checks the user in t_user the way the program stores passwords (MD5 hex of the password, or of userName+password
 *   when -Dsignin.encryption=true, as encryption.encryption in the program), or, for a user whose USER_SOURCE is "ad",
 *   by an LDAP bind of userName@DOMAIN against the t_cda_ad_cnf server. It refuses locked users (STATUS <> 0).
 *   Replies {"code":0,"msg":"success","result":{"accesstoken":..., "user":...}}: the two headers a console call carries.
 *   "user" is the Base64 of the UserDetailsVo JSON (user, role, department, identities with their menu trees, main
 *   pages and granted buttons); the token is kept in Redis as signin:token:<token> = that value (TTL signin.ttl seconds),
 *   where the program's OAuthSecurityHandler looks it up.
 * POST /signout accesstoken   removes the token.    GET /health   "ok".
 *
 * Settings (-D): signin.port 8190, signin.db.url jdbc:mariadb://127.0.0.1:3306/calvizo_rpa, signin.db.user root,
 * signin.db.password "", signin.redis.host 127.0.0.1, signin.redis.port 6379, signin.ttl 43200, signin.encryption false.
 * Run: java -cp <mariadb-java-client.jar> stubs/signin/SignIn.java      Binds 127.0.0.1 only.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.naming.Context;
import javax.naming.directory.InitialDirContext;

public class SignIn {

    static final String DB_URL = System.getProperty("signin.db.url", "jdbc:mariadb://127.0.0.1:3306/calvizo_rpa");
    static final String DB_USER = System.getProperty("signin.db.user", "root");
    static final String DB_PASSWORD = System.getProperty("signin.db.password", "");
    static final String REDIS_HOST = System.getProperty("signin.redis.host", "127.0.0.1");
    static final int REDIS_PORT = Integer.getInteger("signin.redis.port", 6379);
    static final int TTL = Integer.getInteger("signin.ttl", 43200);
    static final boolean ENCRYPTION = Boolean.getBoolean("signin.encryption");
    static final long MANAGERS = 1L;

    public static void main(String[] args) throws Exception {
        int port = Integer.getInteger("signin.port", 8190);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/health", ex -> reply(ex, 200, "ok"));
        server.createContext("/signin", SignIn::signIn);
        server.createContext("/signout", ex -> {
            try {
                String token = params(ex).get("accesstoken");
                if (token != null) {
                    redis("DEL", "signin:token:" + token);
                }
                reply(ex, 200, "{\"code\":0,\"msg\":\"success\"}");
            } catch (Exception e) {
                reply(ex, 500, "{\"code\":-1,\"msg\":\"redis\"}");
            }
        });
        server.start();
        System.out.println("sign-in stand-in on 127.0.0.1:" + port);
    }

    static void signIn(HttpExchange ex) {
        try {
            Map<String, String> p = params(ex);
            String userName = p.get("userName");
            String password = p.get("password");
            String tenant = p.getOrDefault("tenantId", "default");
            try (Connection c = DriverManager.getConnection(DB_URL, DB_USER, DB_PASSWORD)) {
                Map<String, Object> u = one(c, "SELECT * FROM t_user WHERE USER_NAME = ? AND TENANT_ID = ?", userName, tenant);
                if (u == null || password == null || !passwordMatches(c, u, password, tenant)) {
                    reply(ex, 401, "{\"code\":10554,\"msg\":\"Wrong user name or password\"}");
                    return;
                }
                if (((Number) u.get("STATUS")).intValue() != 0) {
                    reply(ex, 403, "{\"code\":10526,\"msg\":\"User locked\"}");
                    return;
                }
                update(c, "UPDATE t_user SET LAST_LOGIN_TIME = NOW(), LOGIN_FAILURE_TIMES = 0, LOGIN_SOURCE = 'web' WHERE ID = ?", u.get("ID"));
                String user = Base64.getEncoder().encodeToString(json(details(c, u, tenant)).getBytes(StandardCharsets.UTF_8));
                String token = UUID.randomUUID().toString().replace("-", "");
                redis("SET", "signin:token:" + token, user, "EX", String.valueOf(TTL));
                Map<String, Object> result = new LinkedHashMap<>();
                result.put("accesstoken", token);
                result.put("user", user);
                Map<String, Object> body = new LinkedHashMap<>();
                body.put("code", 0);
                body.put("msg", "success");
                body.put("result", result);
                reply(ex, 200, json(body));
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply(ex, 500, "{\"code\":-1,\"msg\":" + json(String.valueOf(e.getMessage())) + "}");
        }
    }

    static boolean passwordMatches(Connection c, Map<String, Object> u, String password, String tenant) throws Exception {
        String userName = (String) u.get("USER_NAME");
        if ("ad".equalsIgnoreCase((String) u.get("USER_SOURCE"))) {
            Map<String, Object> ad = one(c, "SELECT * FROM t_cda_ad_cnf WHERE TENANT_ID = ? LIMIT 1", tenant);
            if (ad == null) {
                return false;
            }
            Hashtable<String, String> env = new Hashtable<>();
            env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
            env.put(Context.PROVIDER_URL, "ldap://" + ad.get("AD_ADDRESS") + ":" + ad.get("PORT"));
            env.put(Context.SECURITY_AUTHENTICATION, "simple");
            env.put(Context.SECURITY_PRINCIPAL, userName + "@" + ad.get("DOMAIN"));
            env.put(Context.SECURITY_CREDENTIALS, password);
            try {
                new InitialDirContext(env).close();
                return true;
            } catch (Exception e) {
                return false;
            }
        }
        String hash = md5(ENCRYPTION ? userName + password : password);
        return hash.equalsIgnoreCase((String) u.get("USER_PASSWORD"));
    }

    /** The UserDetailsVo JSON fields the program reads. */
    static Map<String, Object> details(Connection c, Map<String, Object> u, String tenant) throws Exception {
        Map<String, Object> d = new LinkedHashMap<>();
        for (String col : new String[]{"ID", "USER_NAME", "USER_ALIAS", "ROLE_ID", "ORG_CODE", "STATUS", "USER_SOURCE",
                "LOGIN_SOURCE", "IS_NEED_MODIFY_PWD", "EMAIL", "PHONE"}) {
            d.put(camel(col), u.get(col));
        }
        d.put("loginSource", "web");
        Object roleId = u.get("ROLE_ID");
        Map<String, Object> role = one(c, "SELECT ID, ROLE_NAME, DESCRIPTION FROM t_role WHERE ID = ? AND TENANT_ID = ?", roleId, tenant);
        if (role != null) {
            d.put("roleName", role.get("ROLE_NAME"));
            d.put("role", camelMap(role));
        }
        Map<String, Object> org = one(c, "SELECT * FROM t_org_def WHERE ORG_CODE = ? AND TENANT_ID = ? LIMIT 1", u.get("ORG_CODE"), tenant);
        if (org != null) {
            org.remove("TENANT_ID");
            d.put("orgName", org.get("CUR_NAME"));
            d.put("orgDef", camelMap(org));
        }
        // departments whose data the user may also see; admin: every top department
        List<Object> authOrgCodes = new ArrayList<>();
        List<Map<String, Object>> authOrgs = "admin".equals(u.get("USER_NAME"))
                ? rows(c, "SELECT ORG_CODE FROM t_org_def WHERE PARENT_ORG_ID = 0 AND TENANT_ID = ?", tenant)
                : rows(c, "SELECT o.ORG_CODE FROM t_user_org_data_ref r JOIN t_org_def o ON o.ID = r.ORG_ID WHERE r.TENANT_ID = ? AND r.USER_ID = ?", tenant, u.get("ID"));
        for (Map<String, Object> row : authOrgs) {
            authOrgCodes.add(row.get("ORG_CODE"));
        }
        d.put("authOrgCodes", authOrgCodes);

        // granted menus of the role, as trees under each granted identity
        Map<Long, Integer> granted = new java.util.TreeMap<>();
        for (Map<String, Object> r : rows(c, "SELECT MENU_ID, IS_MAIN_PAGE FROM t_role_menu_ref WHERE ROLE_ID = ? AND TENANT_ID = ?", roleId, tenant)) {
            granted.put(((Number) r.get("MENU_ID")).longValue(), r.get("IS_MAIN_PAGE") == null ? 0 : ((Number) r.get("IS_MAIN_PAGE")).intValue());
        }
        List<Map<String, Object>> all = rows(c, "SELECT * FROM t_menu ORDER BY SHOW_ORDER, ID");
        Map<Long, List<Map<String, Object>>> children = new HashMap<>();
        Map<Long, Map<String, Object>> byId = new HashMap<>();
        for (Map<String, Object> m : all) {
            byId.put(id(m), m);
            children.computeIfAbsent(((Number) m.get("PARENT_MENU_ID")).longValue(), k -> new ArrayList<>()).add(m);
        }
        List<Object> idenList = new ArrayList<>();
        Map<String, Object> idenMenuMap = new LinkedHashMap<>();
        Map<String, Object> idenMainMenuMap = new LinkedHashMap<>();
        Map<String, Object> defIden = null;
        for (Map<String, Object> iden : children.getOrDefault(0L, List.of())) {
            long idenId = id(iden);
            if (!granted.containsKey(idenId) || ("admin".equals(u.get("USER_NAME")) && idenId != MANAGERS)) {
                continue;
            }
            Map<String, Object> idenJson = menu(iden);
            idenList.add(idenJson);
            if (defIden == null || granted.get(idenId) == 1 && granted.get(jid(defIden)) != 1) {
                defIden = idenJson;
            }
            List<Map<String, Object>> leaves = new ArrayList<>();
            idenMenuMap.put(String.valueOf(idenId), tree(idenId, children, granted, leaves));
            Map<String, Object> main = leaves.isEmpty() ? null : leaves.get(0);
            for (Map<String, Object> leaf : leaves) {
                if (granted.get(jid(leaf)) == 1) {
                    main = leaf;
                    break;
                }
            }
            if (main != null) {
                idenMainMenuMap.put(String.valueOf(idenId), main);
            }
        }
        Map<String, List<Object>> buttons = new LinkedHashMap<>();
        for (Long menuId : granted.keySet()) {
            Map<String, Object> m = byId.get(menuId);
            if (m != null && ((Number) m.get("MENU_TYPE")).intValue() == 1) {
                buttons.computeIfAbsent(String.valueOf(m.get("PARENT_MENU_ID")), k -> new ArrayList<>()).add(m.get("MENU_KEY"));
            }
        }
        d.put("idenMenuList", idenList);
        d.put("defIdenMenu", defIden);
        d.put("idenMenuMap", idenMenuMap);
        d.put("idenMainMenuMap", idenMainMenuMap);
        d.put("menuButtonMap", buttons);
        return d;
    }

    /** Granted pages under parentId (buttons left out), collecting the leaves in order. */
    static List<Object> tree(long parentId, Map<Long, List<Map<String, Object>>> children, Map<Long, Integer> granted,
                             List<Map<String, Object>> leaves) {
        List<Object> list = new ArrayList<>();
        for (Map<String, Object> m : children.getOrDefault(parentId, List.of())) {
            if (!granted.containsKey(id(m)) || ((Number) m.get("MENU_TYPE")).intValue() == 1) {
                continue;
            }
            Map<String, Object> json = menu(m);
            List<Object> sub = tree(id(m), children, granted, leaves);
            json.put("childMenu", sub);
            if (sub.isEmpty()) {
                leaves.add(json);
            }
            list.add(json);
        }
        return list;
    }

    static Map<String, Object> menu(Map<String, Object> m) {
        Map<String, Object> json = camelMap(m);
        json.remove("createTime");
        json.remove("modifyTime");
        json.put("hidden", ((Number) m.get("HIDDEN")).intValue() != 0);
        return json;
    }

    static long id(Map<String, Object> row) {
        return ((Number) row.get("ID")).longValue();
    }

    static long jid(Map<String, Object> json) {
        return ((Number) json.get("id")).longValue();
    }

    // ---- JDBC ----

    static List<Map<String, Object>> rows(Connection c, String sql, Object... args) throws Exception {
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) {
                ps.setObject(i + 1, args[i]);
            }
            List<Map<String, Object>> list = new ArrayList<>();
            try (ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData md = rs.getMetaData();
                while (rs.next()) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    for (int i = 1; i <= md.getColumnCount(); i++) {
                        Object v = rs.getObject(i);
                        row.put(md.getColumnLabel(i).toUpperCase(), v instanceof Boolean ? (((Boolean) v) ? 1 : 0) : v);
                    }
                    list.add(row);
                }
            }
            return list;
        }
    }

    static Map<String, Object> one(Connection c, String sql, Object... args) throws Exception {
        List<Map<String, Object>> list = rows(c, sql, args);
        return list.isEmpty() ? null : list.get(0);
    }

    static void update(Connection c, String sql, Object... args) throws Exception {
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) {
                ps.setObject(i + 1, args[i]);
            }
            ps.executeUpdate();
        }
    }

    // ---- Redis (RESP) ----

    static String redis(String... command) throws Exception {
        try (Socket s = new Socket(REDIS_HOST, REDIS_PORT)) {
            StringBuilder sb = new StringBuilder("*").append(command.length).append("\r\n");
            for (String part : command) {
                sb.append('$').append(part.getBytes(StandardCharsets.UTF_8).length).append("\r\n").append(part).append("\r\n");
            }
            s.getOutputStream().write(sb.toString().getBytes(StandardCharsets.UTF_8));
            s.getOutputStream().flush();
            InputStream in = s.getInputStream();
            StringBuilder line = new StringBuilder();
            for (int b = in.read(); b != -1 && b != '\n'; b = in.read()) {
                line.append((char) b);
            }
            if (line.length() > 0 && line.charAt(0) == '-') {
                throw new IllegalStateException("redis: " + line);
            }
            return line.toString().trim();
        }
    }

    // ---- HTTP and JSON ----

    static Map<String, String> params(HttpExchange ex) throws java.io.IOException {
        String query = ex.getRequestURI().getRawQuery();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> p = new HashMap<>();
        for (String part : ((query == null ? "" : query) + "&" + body).split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0) {
                p.put(URLDecoder.decode(part.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return p;
    }

    static void reply(HttpExchange ex, int status, String body) {
        try (OutputStream out = ex.getResponseBody()) {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", body.startsWith("{") ? "application/json;charset=UTF-8" : "text/plain");
            ex.sendResponseHeaders(status, bytes.length);
            out.write(bytes);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static String md5(String text) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    static String camel(String column) {
        StringBuilder sb = new StringBuilder();
        boolean up = false;
        for (char ch : column.toLowerCase().toCharArray()) {
            if (ch == '_') {
                up = true;
            } else {
                sb.append(up ? Character.toUpperCase(ch) : ch);
                up = false;
            }
        }
        return sb.toString();
    }

    static Map<String, Object> camelMap(Map<String, Object> row) {
        Map<String, Object> m = new LinkedHashMap<>();
        row.forEach((k, v) -> m.put(camel(k), v));
        return m;
    }

    static String json(Object v) {
        if (v == null) {
            return "null";
        }
        if (v instanceof Number || v instanceof Boolean) {
            return v.toString();
        }
        if (v instanceof java.util.Date) {
            return String.valueOf(((java.util.Date) v).getTime());
        }
        if (v instanceof java.time.LocalDateTime) {
            return String.valueOf(java.sql.Timestamp.valueOf((java.time.LocalDateTime) v).getTime());
        }
        if (v instanceof Map) {
            StringBuilder sb = new StringBuilder("{");
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                if (e.getValue() == null) {
                    continue;
                }
                if (sb.length() > 1) {
                    sb.append(',');
                }
                sb.append(json(String.valueOf(e.getKey()))).append(':').append(json(e.getValue()));
            }
            return sb.append('}').toString();
        }
        if (v instanceof Collection) {
            StringBuilder sb = new StringBuilder("[");
            for (Object o : (Collection<?>) v) {
                if (sb.length() > 1) {
                    sb.append(',');
                }
                sb.append(json(o));
            }
            return sb.append(']').toString();
        }
        StringBuilder sb = new StringBuilder("\"");
        for (char ch : v.toString().toCharArray()) {
            switch (ch) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    if (ch < 0x20) {
                        sb.append(String.format("\\u%04x", (int) ch));
                    } else {
                        sb.append(ch);
                    }
            }
        }
        return sb.append('"').toString();
    }
}
