package com.calvizo.oapi;

import cn.hutool.crypto.SecureUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.request.RequestPostProcessor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

/**
 * Open-API calls through MockMvc and the security chain, in a tenant of their own (header tenantId): that tenant holds
 * an app-access row, a department tree root, a role with every identity, and a licence row that the test writes
 * (the licence cache is per tenant, so no other test sees it). Every call is signed (headers timestamp, signature).
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@AutoConfigureMockMvc
abstract class OapiTestBase {

    /**
     * Every fixture row and every lookup here is keyed to this tenant, so rows of other tenants
     * are neither read nor changed.
     */
    protected static final String TENANT = "oapit";
    protected static final String ACCESS_KEY = "oapit-key";
    protected static final String SECRET_KEY = "oapit-secret";

    @Autowired
    protected MockMvc mvc;
    @Autowired
    protected JdbcTemplate jdbc;

    /** the role of the tenant holding every identity (manager, developer, owner, apply) */
    protected long roleId;

    /**
     * Runs before each test but writes a fixture row only when the tenant has no matching one, so
     * a reused database keeps one of each.
     */
    @BeforeEach
    void tenantFixtures() throws Exception {

        insertOnce("t_org_def", "ORG_CODE = '-HQ-'", "INSERT INTO t_org_def (ORG_CODE, ORG_NAME, CUR_CODE, CUR_NAME, CUR_PARENT_ID, "
                + "PARENT_ORG_ID, ORG_POS, ORG_SOURCE, CREATE_TIME, TENANT_ID) VALUES ('-HQ-', '-Headquarters-', '-HQ-', 'Headquarters', '1', 0, 0, 'sys', NOW(), ?)");
        // The four menu links are added only when this call created the role; a role already
        // present keeps whatever links it has.
        if (insertOnce("t_role", "ROLE_NAME = 'oapit-all'", "INSERT INTO t_role (ROLE_NAME, CREATE_TIME, TENANT_ID) VALUES ('oapit-all', NOW(), ?)")) {
            long id = jdbc.queryForObject("SELECT ID FROM t_role WHERE ROLE_NAME = 'oapit-all' AND TENANT_ID = ?", Long.class, TENANT);
            for (int menu = 1; menu <= 4; menu++) {
                jdbc.update("INSERT INTO t_role_menu_ref (ROLE_ID, MENU_ID, IS_MAIN_PAGE, TENANT_ID) VALUES (?, ?, 0, ?)", id, menu, TENANT);
            }
        }
        // Read outside the branch so roleId is set whether the role was just made or was already
        // there.
        roleId = jdbc.queryForObject("SELECT ID FROM t_role WHERE ROLE_NAME = 'oapit-all' AND TENANT_ID = ?", Long.class, TENANT);
        insertOnce("t_app_access", "ACCESS_KEY = '" + ACCESS_KEY + "'", "INSERT INTO t_app_access (APP_NAME, ORG_CODE, ORG_NAME, ACCESS_KEY, SECRET_KEY, "
                + "CREATE_TIME, TENANT_ID) VALUES ('oapit-app', '-HQ-', 'Headquarters', '" + ACCESS_KEY + "', '" + SECRET_KEY + "', NOW(), ?)");
        // The licence dates come from the day the row is first written: start two days earlier,
        // expiry one year later.
        LocalDate today = LocalDate.now();
        insertOnce("t_license", "LIC_SN = 'OAPIT-LIC'", "INSERT INTO t_license (LIC_SN, LIC_TEXT, LIC_TIME, PLATFORM_TYPE, IS_INCLUDE_PLATFORM, "
                + "TOTAL_ROBOTS, TOTAL_STUDIOS, TOTAL_ASSISTANTS, TOTAL_SCENES, USED_ROBOTS, USED_STUDIOS, USED_ASSISTANTS, USED_SCENES, "
                + "DATE_START, DATE_EXPIRY, STATUS, CREATE_TIME, TENANT_ID) VALUES ('OAPIT-LIC', 'test', '2024-01-01 00:00:00', 'factory', 'yes', "
                + "1000, 1000, 1000, 0, 0, 0, 0, 0, '" + today.minusDays(2) + "', '" + today.plusYears(1) + "', 0, NOW(), ?)");
    }

    /**
     * Returns true only when no row of the tenant matched and this call inserted one. table and
     * where are pasted into the SQL, and TENANT is the insert's only bind parameter, so callers
     * pass fixed strings.
     */
    private boolean insertOnce(String table, String where, String insert) {
        Integer count = jdbc.queryForObject("SELECT COUNT(*) FROM " + table + " WHERE " + where + " AND TENANT_ID = ?", Integer.class, TENANT);
        return count == 0 && jdbc.update(insert, TENANT) > 0;
    }

    /** Performs the signed call in the test's tenant and returns the JSON body. */
    protected JSONObject perform(MockHttpServletRequestBuilder request) throws Exception {
        String body = mvc.perform(request.header("tenantId", TENANT).with(SIGNED)).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
        return JSON.parseObject(body);
    }

    /**
     * Signs a call as a caller of the open API does: header timestamp (ms), header signature = MD5 of the
     * name=value pairs of the request parameters, the accesstoken and the timestamp, sorted by name and joined by "&".
     */
    protected static final RequestPostProcessor SIGNED = request -> {
        // One timestamp value goes into both the signed text and the header, so the two always
        // agree.
        String timestamp = String.valueOf(System.currentTimeMillis());
        // TreeMap orders names by String.compareTo; e.g. accessKey=k and secretKey=s at timestamp
        // 123 sign "accessKey=k&secretKey=s&timestamp=123".
        TreeMap<String, String> pairs = new TreeMap<>();
        // Several values of one name are joined by commas: ids=1 and ids=2 sign as ids=1,2.
        request.getParameterMap().forEach((name, values) -> pairs.put(name, String.join(",", values)));
        // The accesstoken header has to be on the request before this processor runs; call sets it
        // before perform applies SIGNED.
        pairs.put("accesstoken", request.getHeader("accesstoken"));
        pairs.put("timestamp", timestamp);
        // Null and empty values are dropped, so a request without accesstoken, such as the token
        // request, signs only its parameters and the timestamp.
        pairs.values().removeIf(v -> v == null || v.isEmpty());
        String plain = pairs.entrySet().stream().map(e -> e.getKey() + "=" + e.getValue()).collect(Collectors.joining("&"));
        request.addHeader("timestamp", timestamp);
        request.addHeader("signature", SecureUtil.md5(plain));
        return request;
    };

    /** GET /oapi/v1/token with the tenant's app keys */
    protected JSONObject token() throws Exception {
        return perform(get("/oapi/v1/token").param("accessKey", ACCESS_KEY).param("secretKey", SECRET_KEY));
    }

    /** Performs the call with a fresh open-API token. */
    protected JSONObject call(MockHttpServletRequestBuilder request) throws Exception {
        // Each call first requests a new token, so every call makes two signed requests.
        return perform(request.header("accesstoken", token().getJSONObject("result").getString("accessToken")));
    }

    /**
     * Code 0 is success; a failure message carries the whole reply.
     */
    protected static JSONObject ok(JSONObject reply) {
        assertEquals(0, reply.getIntValue("code"), reply.toJSONString());
        return reply;
    }

    /**
     * The column name is pasted into the SQL; exactly one row must match, because queryForObject
     * throws on none or several.
     */
    protected long id(String table, String column, String value) {
        return jdbc.queryForObject("SELECT ID FROM " + table + " WHERE " + column + " = ? AND TENANT_ID = ?", Long.class, value, TENANT);
    }

    /** A user made outside the open API (source sys) with the tenant's role; returns its id. */
    protected long sysUser(String userName, String orgCode) {
        jdbc.update("INSERT INTO t_user (USER_NAME, ROLE_ID, ORG_CODE, USER_SOURCE, TENANT_ID) VALUES (?, ?, ?, 'sys', ?)", userName, roleId, orgCode, TENANT);
        return id("t_user", "USER_NAME", userName);
    }

    /** A robot (or studio) of the tenant bound to the tenant's licence; returns its id. */
    protected long robot(String agentNo, String agentType) {
        jdbc.update("INSERT INTO t_cda_agent (AGENT_NO, AGENT_DCODE, AGENT_IP, AGENT_TYPE, AGENT_ALIAS, USER_NAME, AGENT_NAME, ORG_CODE, "
                + "CUR_ORG_NAME, AGENT_VERSION, DATA_STATUS, STATUS, LIC_STATUS, COMM_TOKEN, LIC_SN, CLIENT_SERIES, OPERATING_SYSTEM, "
                + "CREATE_TIME, TENANT_ID) VALUES (?, ?, '127.0.0.1', ?, ?, 'bot', ?, '-HQ-', 'Headquarters', '2021.2.0', 'free', 0, 0, ?, "
                + "'OAPIT-LIC', 'RPA21.2', 0, NOW(), ?)", agentNo, agentNo, agentType, agentNo + "-alias", agentNo + "-pc", agentNo + "-ct", TENANT);
        return id("t_cda_agent", "AGENT_NO", agentNo);
    }

    protected static MockHttpServletRequestBuilder json(MockHttpServletRequestBuilder request, String body) {
        return request.contentType(MediaType.APPLICATION_JSON).content(body);
    }

    /**
     * Five capital letters from the base-26 digits of System.nanoTime(), used for department
     * codes. Each digit maps to one letter: '1' to 'B', 'a' to 'K', 'p' to 'Z'. The last five
     * digits change fastest.
     */
    protected static String letters() {
        StringBuilder sb = new StringBuilder();
        for (char c : Long.toString(System.nanoTime(), 26).toCharArray()) {
            sb.append((char) ('A' + Character.digit(c, 26) % 26));
        }
        return sb.substring(sb.length() - 5);
    }

    /** An .ipkg as the studio packs it: Project.json with the name, version and studio version. */
    protected static byte[] ipkg(String name) throws Exception {
        return ipkg(name, "1.0.1");
    }

    protected static byte[] ipkg(String name, String version) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the stream before toByteArray writes the central directory; bytes taken earlier
        // would not be a whole archive.
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            stored(zip, "Project.json", "{\"name\":\"" + name + "\",\"version\":\"" + version + "\",\"ProStudio\":\"2021.2.0\",\"description\":\"d\"}");
            stored(zip, "main.xaml", "<Activity/>");
        }
        return bytes.toByteArray();
    }

    /** an entry whose size stands in its local header, as the server's reader needs */
    protected static void stored(ZipOutputStream zip, String name, String text) throws Exception {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        CRC32 crc = new CRC32();
        crc.update(data);
        ZipEntry entry = new ZipEntry(name);
        // ZipOutputStream needs the size and CRC of a STORED entry before putNextEntry and throws
        // otherwise, so both are computed from the bytes first.
        entry.setMethod(ZipEntry.STORED);
        entry.setSize(data.length);
        entry.setCrc(crc.getValue());
        zip.putNextEntry(entry);
        zip.write(data);
    }

    /**
     * The prefix plus nanoTime in base 36, so names differ from call to call and from run to run;
     * e.g. a nanoTime of 1295 gives prefix + "zz".
     */
    protected static String unique(String prefix) {
        return prefix + Long.toString(System.nanoTime(), 36);
    }
}
