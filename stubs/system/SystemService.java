/*
 * Stand-in for the "system" service that the program calls through feign.SystemFeignClient (not the real service).
 * It does the service's work on the stores the program reads, in the database named by the address
 * (system.server.url = http://127.0.0.1:8186/db/<database>, so one stand-in serves several programs' databases):
 *
 * POST /db/<database>/system/alerts/addBatch       JSON array of notifications (sys.model.HookAlerts) -> rows of t_alerts,
 *      the list AlertController reads; ALERT_TYPE_ID is the t_alerts_type row whose ALERT_NAME is the notification's
 *      alertModuleKey (or, lacking one, its module). alertTime is read as GMT+8 (its @JsonFormat), the other times as UTC
 *      (the program's Jackson default).
 * POST /db/<database>/system/alerts/deleteByDate?date=yyyy-MM-dd   deletes the notifications created before that day.
 * POST /db/<database>/system/ad/detect             AD sync with the AD settings of t_cda_ad_cnf (the first row of the
 *      tenant): a bind of the manager account against the directory, then every user entry (objectClass=user, with a
 *      sAMAccountName) under the base DN becomes a t_user row of source "ad" in the department named by its OU path
 *      ("-OU1-OU2-", created in t_org_def with codes -AD<n>-... as AdConfigServiceImpl names them); users of source "ad"
 *      who are no longer in the directory are locked (STATUS 1). A failed bind answers the program's AD error codes.
 * GET  /health   "ok".
 * Every reply is the program's ResultVo JSON: {"code":0,"msg":"Success","result":...}.
 *
 * Settings (-D): system.port 8186, system.db.host 127.0.0.1:3306, system.db.user root, system.db.password "".
 * A request may name the tenant in the header "tenantId" (default "default").
 * Run: java -cp <mariadb-java-client.jar>:<fastjson.jar> stubs/system/SystemService.java     Binds 127.0.0.1 only.
 */
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;

public class SystemService {

    static final String DB_HOST = System.getProperty("system.db.host", "127.0.0.1:3306");
    static final String DB_USER = System.getProperty("system.db.user", "root");
    static final String DB_PASSWORD = System.getProperty("system.db.password", "");

    public static void main(String[] args) throws Exception {
        int port = Integer.getInteger("system.port", 8186);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/health", ex -> reply(ex, 200, "ok"));
        server.createContext("/db/", SystemService::handle);
        server.start();
        System.out.println("system-service stand-in on 127.0.0.1:" + port);
    }

    static void handle(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath();
            String[] parts = path.split("/", 5); // "", "db", <database>, "system", <rest>
            if (parts.length < 5 || !"system".equals(parts[3]) || !parts[2].matches("[A-Za-z0-9_]+")) {
                reply(ex, 404, result(404, "Not found", null));
                return;
            }
            String tenant = ex.getRequestHeaders().getFirst("tenantId");
            tenant = null == tenant || tenant.isEmpty() ? "default" : tenant;
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            try (Connection c = DriverManager.getConnection("jdbc:mariadb://" + DB_HOST + "/" + parts[2], DB_USER, DB_PASSWORD)) {
                switch (parts[4]) {
                    case "alerts/addBatch":
                        reply(ex, 200, result(0, "Success", addBatch(c, JSON.parseArray(body), tenant)));
                        break;
                    case "alerts/deleteByDate":
                        reply(ex, 200, result(0, "Success", deleteByDate(c, query(ex, "date"), tenant)));
                        break;
                    case "ad/detect":
                        reply(ex, 200, detect(c, tenant));
                        break;
                    default:
                        reply(ex, 404, result(404, "Not found", null));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply(ex, 500, result(500, String.valueOf(e.getMessage()), null));
        }
    }

    // ---------------------------------------------------------------- notifications

    static int addBatch(Connection c, JSONArray alerts, String tenant) throws Exception {
        int n = 0;
        String sql = "INSERT INTO t_alerts (ALERT_USERID, ALERT_MODULE, ALERT_LEVEL, ALERT_TIME, ALERT_DESC, ALERT_STATUS, SEND_MANAGER,"
                + " SEND_DEVELOPER, SEND_OWNER, SEND_APPLY, JOB_NO, ALERT_TYPE_ID, TENANT_ID, CREATE_TIME, MODIFY_TIME)"
                + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < alerts.size(); i++) {
                JSONObject a = alerts.getJSONObject(i);
                Long typeId = a.getLong("alertTypeId");
                if (null == typeId) {
                    String key = a.getString("alertModuleKey");
                    typeId = alertTypeId(c, null != key ? key : a.getString("alertModule"), tenant);
                }
                ps.setObject(1, a.getLong("alertUserid"));
                ps.setString(2, a.getString("alertModule"));
                ps.setString(3, a.getString("alertLevel"));
                ps.setTimestamp(4, time(a.get("alertTime"), "GMT+8"));
                ps.setString(5, a.getString("alertDesc"));
                ps.setString(6, a.getString("alertStatus"));
                ps.setObject(7, a.getBoolean("sendManager"));
                ps.setObject(8, a.getBoolean("sendDeveloper"));
                ps.setObject(9, a.getBoolean("sendOwner"));
                ps.setObject(10, a.getBoolean("sendApply"));
                ps.setString(11, a.getString("jobNo"));
                ps.setObject(12, typeId);
                ps.setString(13, tenant);
                Timestamp now = new Timestamp(System.currentTimeMillis());
                Timestamp created = time(a.get("createTime"), "UTC");
                Timestamp modified = time(a.get("modifyTime"), "UTC");
                ps.setTimestamp(14, null == created ? now : created);
                ps.setTimestamp(15, null == modified ? now : modified);
                n += ps.executeUpdate();
            }
        }
        return n;
    }

    static Long alertTypeId(Connection c, String name, String tenant) throws Exception {
        if (null == name) {
            return null;
        }
        try (PreparedStatement ps = c.prepareStatement("SELECT ID FROM t_alerts_type WHERE ALERT_NAME = ? AND TENANT_ID IN (?, 'default') ORDER BY TENANT_ID = ? DESC LIMIT 1")) {
            ps.setString(1, name);
            ps.setString(2, tenant);
            ps.setString(3, tenant);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getLong(1) : null;
            }
        }
    }

    static int deleteByDate(Connection c, String date, String tenant) throws Exception {
        if (null == date || !date.matches("\\d{4}-\\d{2}-\\d{2}")) {
            throw new IllegalArgumentException("date must be yyyy-MM-dd");
        }
        try (PreparedStatement ps = c.prepareStatement("DELETE FROM t_alerts WHERE CREATE_TIME < ? AND TENANT_ID = ?")) {
            ps.setString(1, date);
            ps.setString(2, tenant);
            return ps.executeUpdate();
        }
    }

    static Timestamp time(Object v, String zone) throws Exception {
        if (null == v) {
            return null;
        }
        if (v instanceof Number) {
            return new Timestamp(((Number) v).longValue());
        }
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        f.setTimeZone(TimeZone.getTimeZone(zone));
        return new Timestamp(f.parse(v.toString()).getTime());
    }

    // ---------------------------------------------------------------- AD sync

    static String detect(Connection c, String tenant) throws Exception {
        JSONObject cnf = null;
        try (PreparedStatement ps = c.prepareStatement("SELECT * FROM t_cda_ad_cnf WHERE TENANT_ID = ? ORDER BY ID LIMIT 1")) {
            ps.setString(1, tenant);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    cnf = new JSONObject();
                    for (String col : new String[]{"AD_ADDRESS", "PORT", "BASE_DN", "MANAGE_ACCOUNT", "MANAGE_PASSWORD", "DOMAIN"}) {
                        cnf.put(col, rs.getString(col));
                    }
                }
            }
        }
        if (null == cnf || null == cnf.getString("AD_ADDRESS") || null == cnf.getString("PORT")) {
            return result(10004, "Ad connect isnull", null);
        }
        Hashtable<String, String> env = new Hashtable<>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, "ldap://" + cnf.getString("AD_ADDRESS") + ":" + cnf.getString("PORT"));
        env.put(Context.SECURITY_AUTHENTICATION, "simple");
        env.put(Context.SECURITY_PRINCIPAL, cnf.getString("MANAGE_ACCOUNT"));
        env.put(Context.SECURITY_CREDENTIALS, null == cnf.getString("MANAGE_PASSWORD") ? "" : cnf.getString("MANAGE_PASSWORD"));
        env.put("com.sun.jndi.ldap.connect.timeout", "3000");
        LdapContext ctx;
        try {
            ctx = new InitialLdapContext(env, null);
        } catch (AuthenticationException e) {
            return result(10008, "Ad err login", null);
        } catch (Exception e) {
            return result(10007, "Ad err connect", null);
        }
        String base = cnf.getString("BASE_DN");
        if (null == base || base.isEmpty()) {
            String domain = cnf.getString("DOMAIN");
            base = null == domain ? "" : "DC=" + String.join(",DC=", domain.split("\\."));
        }
        int users = 0;
        Set<String> seen = new HashSet<>();
        try {
            SearchControls controls = new SearchControls();
            controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
            controls.setReturningAttributes(new String[]{"sAMAccountName", "distinguishedName", "name"});
            NamingEnumeration<SearchResult> results = ctx.search(base, "(objectClass=user)", controls);
            c.setAutoCommit(false);
            while (results.hasMore()) {
                Attributes attrs = results.next().getAttributes();
                String account = attr(attrs, "sAMAccountName");
                String dn = attr(attrs, "distinguishedName");
                if (null == account || null == dn) {
                    continue;
                }
                seen.add(account);
                String orgName = orgName(dn);
                String[] org = "-".equals(orgName) ? null : org(c, orgName, tenant);
                users += user(c, account, org, tenant);
            }
            lockMissing(c, seen, tenant);
            c.commit();
        } finally {
            ctx.close();
        }
        JSONObject r = new JSONObject();
        r.put("users", users);
        r.put("directoryUsers", seen.size());
        return result(0, "Success", r);
    }

    static String attr(Attributes attrs, String name) throws Exception {
        Attribute a = attrs.get(name);
        return null == a ? null : String.valueOf(a.get());
    }

    /** "-OU1-OU2-" from CN=x,OU=OU2,OU=OU1,DC=..., as AdConfigServiceImpl.getOrgNameByDistinguishedName builds it */
    static String orgName(String dn) {
        String[] splits = dn.split(",");
        StringBuilder b = new StringBuilder();
        for (int i = splits.length - 1; i >= 0; i--) {
            String[] kv = splits[i].split("=");
            if (kv[0].trim().equalsIgnoreCase("OU")) {
                b.append("-").append(kv[1]);
            }
        }
        return b.append("-").toString();
    }

    /** the department of that OU path (created level by level when missing): {ORG_CODE, ORG_NAME} */
    static String[] org(Connection c, String orgName, String tenant) throws Exception {
        String[] names = orgName.substring(1, orgName.length() - 1).split("-");
        long parentId = 0L;
        String parentCode = null, parentName = null, parentPath = null;
        StringBuilder path = new StringBuilder();
        String[] found = null;
        for (String name : names) {
            path.append("-").append(name);
            String full = path + "-";
            try (PreparedStatement ps = c.prepareStatement("SELECT ID, ORG_CODE, ORG_NAME, CUR_PARENT_ID FROM t_org_def WHERE ORG_NAME = ? AND ORG_SOURCE = 'ad' AND PARENT_ORG_ID = ? AND TENANT_ID = ? LIMIT 1")) {
                ps.setString(1, full);
                ps.setLong(2, parentId);
                ps.setString(3, tenant);
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        parentId = rs.getLong(1);
                        parentCode = rs.getString(2);
                        parentName = rs.getString(3);
                        parentPath = rs.getString(4);
                        found = new String[]{parentCode, parentName};
                        continue;
                    }
                }
            }
            // a new department: -AD<n>- at the top, <parent code><n>- below
            String prefix = 0L == parentId ? "-AD" : parentCode;
            int pos = 1;
            try (PreparedStatement ps = c.prepareStatement("SELECT ORG_CODE FROM t_org_def WHERE PARENT_ORG_ID = ? AND TENANT_ID = ?")) {
                ps.setLong(1, parentId);
                ps.setString(2, tenant);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        String code = rs.getString(1);
                        if (code.startsWith(prefix)) {
                            String n = code.substring(prefix.length(), code.length() - 1);
                            if (n.matches("\\d+")) {
                                pos = Math.max(pos, Integer.parseInt(n) + 1);
                            }
                        }
                    }
                }
            }
            String code = prefix + pos + "-";
            String curCode = 0L == parentId ? "-AD" + pos + "-" : "-" + pos + "-";
            long id;
            try (PreparedStatement ps = c.prepareStatement("INSERT INTO t_org_def (ORG_CODE, ORG_NAME, CUR_CODE, CUR_NAME, PARENT_ORG_ID, PARENT_ORG_CODE,"
                    + " PARENT_ORG_NAME, ORG_POS, ORG_SOURCE, DESCRIPTION, CREATE_TIME, MODIFY_TIME, TENANT_ID) VALUES (?, ?, ?, ?, ?, ?, ?, ?, 'ad', '', NOW(), NOW(), ?)",
                    Statement.RETURN_GENERATED_KEYS)) {
                ps.setString(1, code);
                ps.setString(2, full);
                ps.setString(3, curCode);
                ps.setString(4, name);
                ps.setLong(5, parentId);
                ps.setString(6, parentCode);
                ps.setString(7, parentName);
                ps.setInt(8, pos);
                ps.setString(9, tenant);
                ps.executeUpdate();
                try (ResultSet rs = ps.getGeneratedKeys()) {
                    rs.next();
                    id = rs.getLong(1);
                }
            }
            String curParentId = null == parentPath ? String.valueOf(id) : parentPath + "-" + id;
            try (PreparedStatement ps = c.prepareStatement("UPDATE t_org_def SET CUR_PARENT_ID = ? WHERE ID = ?")) {
                ps.setString(1, curParentId);
                ps.setLong(2, id);
                ps.executeUpdate();
            }
            parentId = id;
            parentCode = code;
            parentName = full;
            parentPath = curParentId;
            found = new String[]{code, full};
        }
        return found;
    }

    /** adds the directory user, or moves it to its department and unlocks it; 1 when added */
    static int user(Connection c, String account, String[] org, String tenant) throws Exception {
        Long id = null;
        boolean handLock = false;
        try (PreparedStatement ps = c.prepareStatement("SELECT ID, HAND_LOCK FROM t_user WHERE USER_NAME = ? AND TENANT_ID = ? LIMIT 1")) {
            ps.setString(1, account);
            ps.setString(2, tenant);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    id = rs.getLong(1);
                    handLock = rs.getBoolean(2);
                }
            }
        }
        if (null != id) {
            try (PreparedStatement ps = c.prepareStatement("UPDATE t_user SET ORG_CODE = COALESCE(?, ORG_CODE), AD_LOCK = 0, STATUS = ?, MODIFY_TIME = NOW()"
                    + " WHERE ID = ? AND USER_SOURCE = 'ad'")) {
                ps.setString(1, null == org ? null : org[0]);
                ps.setInt(2, handLock ? 1 : 0);
                ps.setLong(3, id);
                ps.executeUpdate();
            }
            return 0;
        }
        Long roleId = null;
        try (PreparedStatement ps = c.prepareStatement("SELECT ID FROM t_role WHERE ROLE_NAME = 'devAndApp' AND TENANT_ID = ? LIMIT 1")) {
            ps.setString(1, tenant);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    roleId = rs.getLong(1);
                }
            }
        }
        try (PreparedStatement ps = c.prepareStatement("INSERT INTO t_user (USER_NAME, USER_PASSWORD, USER_ALIAS, ROLE_ID, ORG_CODE, IS_NEED_MODIFY_PWD, STATUS,"
                + " DESCRIPTION, USER_SOURCE, LOGIN_FAILURE_TIMES, HAND_LOCK, AD_LOCK, IS_RECE_MAIL, IS_HAND_STUDIO_AUTH, IS_HAND_ASST_AUTH, CREATE_TIME, MODIFY_TIME, TENANT_ID)"
                + " VALUES (?, MD5(?), ?, ?, ?, 0, 0, '', 'ad', 0, 0, 0, 0, 0, 0, NOW(), NOW(), ?)")) {
            ps.setString(1, account);
            ps.setString(2, account + UUID.randomUUID());
            ps.setString(3, account);
            ps.setObject(4, roleId);
            ps.setString(5, null == org ? null : org[0]);
            ps.setString(6, tenant);
            ps.executeUpdate();
        }
        return 1;
    }

    static void lockMissing(Connection c, Set<String> seen, String tenant) throws Exception {
        List<Long> gone = new ArrayList<>();
        try (PreparedStatement ps = c.prepareStatement("SELECT ID, USER_NAME FROM t_user WHERE USER_SOURCE = 'ad' AND TENANT_ID = ?")) {
            ps.setString(1, tenant);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    if (!seen.contains(rs.getString(2))) {
                        gone.add(rs.getLong(1));
                    }
                }
            }
        }
        try (PreparedStatement ps = c.prepareStatement("UPDATE t_user SET AD_LOCK = 1, STATUS = 1, MODIFY_TIME = NOW() WHERE ID = ?")) {
            for (Long id : gone) {
                ps.setLong(1, id);
                ps.executeUpdate();
            }
        }
    }

    // ---------------------------------------------------------------- HTTP

    static String query(HttpExchange ex, String name) {
        String q = ex.getRequestURI().getRawQuery();
        if (null == q) {
            return null;
        }
        for (String kv : q.split("&")) {
            String[] p = kv.split("=", 2);
            if (p[0].equals(name) && p.length == 2) {
                return URLDecoder.decode(p[1], StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    static String result(int code, String msg, Object result) {
        JSONObject r = new JSONObject(true);
        r.put("code", code);
        r.put("msg", msg);
        r.put("result", result);
        return r.toJSONString();
    }

    static void reply(HttpExchange ex, int status, String body) {
        try {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
            ex.sendResponseHeaders(status, bytes.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(bytes);
            }
        } catch (Exception ignored) {
            // the caller went away
        } finally {
            ex.close();
        }
    }
}
