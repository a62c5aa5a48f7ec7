/*
 * MockMvc integration tests of the script endpoints, each run in a random tenant: robot() seeds
 * the tenant's rows before every test, and cleanUp() deletes its Elasticsearch indices and rows
 * afterwards. Requests pass through send or api, which attach signed() with the current commtoken
 * and time, so every call is authenticated. queue(), item() and file() build the queue and
 * share-file fixtures. The tests cover refused callers, file limits, assets with their access log,
 * queue items by priority, user and process share files, and OCR forwarding.
 */
package com.calvizo.api;

import cn.hutool.crypto.SecureUtil;
import cn.hutool.http.HttpRequest;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.calvizo.common.ResultStatus;
import com.calvizo.common.util.SecretUtil;
import com.calvizo.sauth.SauthTestBase;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.request.RequestPostProcessor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

/**
 * The script API (/api/v1, v2, v3) as a process running on a robot calls it: headers commtoken, procCode, timestamp and
 * signature, through the whole interceptor chain. Each test works in a tenant of its own (header tenantId), where it
 * inserts the robot (with a commtoken), the licence row the robot's check needs, the robot's user and the process.
 */
class ScriptApiTest extends SauthTestBase {

    /**
     * Used only by cleanUp, which deletes the tenant's indices straight over HTTP.
     */
    @Value("${elasticsearch.host}")
    private String esHost;
    @Value("${elasticsearch.port}")
    private int esPort;

    /**
     * Reset by robot() before each test; one test reassigns commtoken, and send reads the field
     * afresh on each call.
     */
    private String tenant;
    private String commtoken;
    private String agentNo;
    private String procCode;
    private long userId;

    @BeforeEach
    void robot() {
        // Eight UUID characters keep each test's tenant apart from the others; agentNo and
        // procCode derive from it, e.g. tenant api1a2b3c4d gives AGapi1a2b3c4d and Papi1a2b3c4d.
        tenant = "api" + UUID.randomUUID().toString().substring(0, 8);
        commtoken = UUID.randomUUID().toString();
        agentNo = "AG" + tenant;
        procCode = "P" + tenant;
        // A licence valid from yesterday to a year ahead with STATUS 0, which passes the check;
        // its LIC_SN is the tenant name, the same value the robot row carries.
        jdbc.update("INSERT INTO t_license (LIC_SN, LIC_TEXT, DATE_START, DATE_EXPIRY, STATUS, TENANT_ID, CREATE_TIME)"
                + " VALUES (?, 'test', ?, ?, 0, ?, NOW())", tenant, LocalDate.now().minusDays(1), LocalDate.now().plusYears(1), tenant);
        jdbc.update("INSERT INTO t_user (USER_NAME, USER_ALIAS, ORG_CODE, STATUS, TENANT_ID) VALUES ('robotuser', 'Robot user', '-HQ-', 0, ?)", tenant);
        // Read back because the process row needs the generated ID; queryForObject expects exactly
        // one row, which holds because the tenant is new.
        userId = jdbc.queryForObject("SELECT ID FROM t_user WHERE TENANT_ID = ?", Long.class, tenant);
        // The robot holds the commtoken that signed() uses and names robotuser in RPA_USER_NAME.
        jdbc.update("INSERT INTO t_cda_agent (AGENT_NO, AGENT_TYPE, AGENT_ALIAS, ORG_CODE, RPA_USER_NAME, IS_MANAGER, COMM_TOKEN,"
                + " LIC_SN, TENANT_ID) VALUES (?, 'robot', 'Robot one', '-HQ-', 'robotuser', 0, ?, ?, ?)", agentNo, commtoken, tenant, tenant);
        // Owned by userId; its PROC_CODE equals the procCode header that signed() sends.
        jdbc.update("INSERT INTO t_rpa_process (PROC_CODE, PROC_NAME, OWBER_USER_ID, OWBER_USER, ORG_CODE, CUR_ORG_NAME, TENANT_ID)"
                + " VALUES (?, 'Invoices', ?, 'robotuser', '-HQ-', 'Headquarters', ?)", procCode, userId, tenant);
    }

    @AfterEach
    void cleanUp() {
        // the tenant's Elasticsearch indices, then its rows
        HttpRequest.delete("http://" + esHost + ":" + esPort + "/" + tenant + "_*").execute().close();
        // Every table a test may write to; deleting by TENANT_ID leaves other tenants' rows in
        // place.
        for (String table : new String[]{"t_license", "t_user", "t_cda_agent", "t_rpa_process", "t_rpa_asset", "t_rpa_queues",
                "t_rpa_share_file", "t_rpa_file_opt_log", "t_rpa_file_tag"}) {
            jdbc.update("DELETE FROM " + table + " WHERE TENANT_ID = ?", tenant);
        }
    }

    /** Signs the request as a caller does: MD5 of its parameters, the commtoken and the timestamp, sorted by name. */
    private RequestPostProcessor signed(String token, long timestamp) {
        // Applied while the request is built, so it signs only the parameters present at that
        // moment; a parameter added by a later post-processor stays unsigned, which the first test
        // relies on.
        return request -> {
            // The TreeMap orders the names, and repeated parameters are joined with commas.
            // Example: a=1, b=2, token t and timestamp 5 give a=1&b=2&commtoken=t&timestamp=5
            // before hashing.
            Map<String, String> nodes = new TreeMap<>();
            request.getParameterMap().forEach((name, values) -> nodes.put(name, String.join(",", values)));
            // A null token drops both the header and its map entry, modelling a caller with no
            // token.
            if (null != token) {
                nodes.put("commtoken", token);
                request.addHeader("commtoken", token);
            }
            nodes.put("timestamp", String.valueOf(timestamp));
            StringBuilder plain = new StringBuilder();
            nodes.forEach((name, value) -> plain.append(plain.length() == 0 ? "" : "&").append(name).append('=').append(value));
            request.addHeader("timestamp", String.valueOf(timestamp));
            request.addHeader("signature", SecureUtil.md5(plain.toString()));
            // procCode and tenantId travel as headers outside the signed text.
            request.addHeader("procCode", procCode);
            request.addHeader("tenantId", tenant);
            return request;
        };
    }

    private MockHttpServletResponse send(MockHttpServletRequestBuilder request) throws Exception {
        // The timestamp is taken at send time so it stays inside the server's window; commtoken is
        // read here, so a reassigned token takes effect at once.
        return mvc.perform(request.with(signed(commtoken, System.currentTimeMillis()))).andReturn().getResponse();
    }

    private JSONObject api(MockHttpServletRequestBuilder request) throws Exception {
        // Only for JSON replies; binary downloads and ZIPs go through send instead.
        return JSON.parseObject(send(request).getContentAsString(StandardCharsets.UTF_8));
    }

    private static MockHttpServletRequestBuilder json(MockHttpServletRequestBuilder request, Object body) {
        return request.contentType(MediaType.APPLICATION_JSON).content(JSON.toJSONString(body));
    }

    private String queue() {
        String name = "q" + tenant;
        // ROBOTS_NO lists the robot as agentNo between dashes, e.g. -AGapi1a2b3c4d-;
        // QUEUE_MAX_ITEMS 100 is well above the three items the tests add.
        jdbc.update("INSERT INTO t_rpa_queues (QUEUE_NAME, QUEUE_MAX_ITEMS, FAIL_TRY_TIMES, ROBOTS_NO, ORG_CODE, TENANT_ID)"
                + " VALUES (?, 100, 0, ?, '-HQ-', ?)", name, "-" + agentNo + "-", tenant);
        return name;
    }

    private static Map<String, Object> item(String queueName, String priority, String payload) {
        // Each item carries one key, payload, whose value pop returns under result.payload; this
        // is how the tests tell the items apart.
        return Map.of("queueName", queueName, "priority", priority, "keys", new Object[]{Map.of("key", "payload", "value", payload)});
    }

    @Test
    void callersAreRefusedWithoutAValidTokenSignatureOrTimestamp() throws Exception {
        // An absent token and an unknown token must give the same code.
        MockHttpServletResponse none = mvc.perform(get("/api/v1/file/detail").with(signed(null, System.currentTimeMillis())))
                .andReturn().getResponse();
        assertEquals(401, none.getStatus());
        assertEquals(ResultStatus.COMMTOKEN_INVALID.getCode(), JSON.parseObject(none.getContentAsString()).getIntValue("code"));
        MockHttpServletResponse unknown = mvc.perform(get("/api/v1/file/detail").with(signed("no-such-token", System.currentTimeMillis())))
                .andReturn().getResponse();
        assertEquals(ResultStatus.COMMTOKEN_INVALID.getCode(), JSON.parseObject(unknown.getContentAsString()).getIntValue("code"));

        // A timestamp ten minutes old is refused as EXPIRED, so the server's window is shorter
        // than that.
        MockHttpServletResponse old = mvc.perform(get("/api/v1/file/detail")
                .with(signed(commtoken, System.currentTimeMillis() - 10 * 60 * 1000L))).andReturn().getResponse();
        assertEquals(401, old.getStatus());
        assertEquals(ResultStatus.EXPIRED.getCode(), JSON.parseObject(old.getContentAsString()).getIntValue("code"));
        // a parameter added after signing
        MockHttpServletResponse wrong = mvc.perform(get("/api/v1/file/detail").with(signed(commtoken, System.currentTimeMillis()))
                .with(r -> {
                    r.addParameter("extra", "1");
                    return r;
                })).andReturn().getResponse();
        assertEquals(401, wrong.getStatus());
        assertEquals(ResultStatus.UNAUTHORIZED.getCode(), JSON.parseObject(wrong.getContentAsString()).getIntValue("code"));

        // the robot's licence is checked as the robot API checks it
        jdbc.update("UPDATE t_license SET STATUS = 1 WHERE TENANT_ID = ?", tenant);
        // The licence serial and the robot's token become one fresh UUID, so with STATUS 1 the
        // refusal is LIC_STATUS_INVALID and not a token error.
        commtoken = UUID.randomUUID().toString();
        jdbc.update("UPDATE t_license SET LIC_SN = ? WHERE TENANT_ID = ?", commtoken, tenant);
        jdbc.update("UPDATE t_cda_agent SET COMM_TOKEN = ?, LIC_SN = ? WHERE TENANT_ID = ?", commtoken, commtoken, tenant);
        assertEquals(ResultStatus.LIC_STATUS_INVALID.getCode(), api(get("/api/v1/file/detail")).getIntValue("code"));
    }

    @Test
    void fileLimits() throws Exception {
        // v1 and v3 must report the same limits: any file type and a size in MB.
        for (String version : new String[]{"v1", "v3"}) {
            JSONObject reply = api(get("/api/" + version + "/file/detail"));
            assertOk(reply);
            assertEquals("*", reply.getJSONObject("result").getString("fileType"));
            assertTrue(reply.getJSONObject("result").getString("fileSize").endsWith("MB"), reply.toJSONString());
        }
    }

    @Test
    void assetsAreReadAndUpdatedWithEachAccessLogged() throws Exception {
        // The value is stored encrypted with SecretUtil and must come back decrypted from the API.
        jdbc.update("INSERT INTO t_rpa_asset (ASSET_NAME, ASSET_VALUE, ASSET_TYPE, ROBOTS_NO, IS_CLIENT_EDIT, ORG_CODE, TENANT_ID)"
                + " VALUES ('erpPassword', ?, 'passwd', '-all-', 'yes', '-HQ-', ?)", SecretUtil.desEncrypt("S3cret!"), tenant);
        JSONObject read = api(get("/api/v1/asset").param("assetName", "erpPassword"));
        assertOk(read);
        assertEquals("S3cret!", read.getJSONObject("result").getString("assetValue"));

        // v1 updates by PUT, checked in the stored column, and v3 by POST to /edit, checked by a
        // v3 read.
        assertOk(api(json(put("/api/v1/asset"), Map.of("assetName", "erpPassword", "assetValue", "N3w!"))));
        assertEquals("N3w!", SecretUtil.desDecrypt(jdbc.queryForObject(
                "SELECT ASSET_VALUE FROM t_rpa_asset WHERE TENANT_ID = ?", String.class, tenant)));
        assertOk(api(json(post("/api/v3/asset/edit"), Map.of("assetName", "erpPassword", "assetValue", "Third!"))));
        assertEquals("Third!", api(get("/api/v3/asset").param("assetName", "erpPassword")).getJSONObject("result").getString("assetValue"));

        // each access is in the asset's access log, as the console shows it
        long assetId = jdbc.queryForObject("SELECT ID FROM t_rpa_asset WHERE TENANT_ID = ?", Long.class, tenant);
        // Read through the console API as admin; the tenantId header selects this test's tenant.
        JSONObject log = call("admin", json(post("/rpa/asset/accesslog").header("tenantId", tenant),
                Map.of("id", assetId, "page", 1, "size", 10)));
        // Two reads and two updates give four entries, all from this robot, so the first entry
        // names agentNo.
        assertEquals(4, log.getJSONObject("result").getLongValue("total"), log.toJSONString());
        assertEquals(agentNo, log.getJSONObject("result").getJSONArray("items").getJSONObject(0).getString("robot_no"));

        jdbc.update("UPDATE t_rpa_asset SET IS_CLIENT_EDIT = 'no' WHERE TENANT_ID = ?", tenant);
        assertEquals(ResultStatus.ASSET_NOT_ALLOWED_UPDATE.getCode(),
                api(json(put("/api/v1/asset"), Map.of("assetName", "erpPassword", "assetValue", "x"))).getIntValue("code"));
    }

    @Test
    void queueItemsAreAddedListedPoppedByPriorityUpdatedAndDeleted() throws Exception {
        String queue = queue();
        // Added as low, normal, high, so popping high, normal, low below shows that priority
        // outranks insertion order.
        assertOk(api(json(post("/api/v1/queue/item"), item(queue, "low", "low"))));
        assertOk(api(json(post("/api/v3/queue/item"), item(queue, "normal", "normal"))));
        assertOk(api(json(post("/api/v1/queue/item"), item(queue, "high", "high"))));
        // An unknown priority is refused with exactly this message and is not stored, so three
        // items remain.
        assertEquals("priority must be high, normal or low", api(json(post("/api/v1/queue/item"), item(queue, "urgent", "x"))).getString("msg"));

        JSONObject list = api(get("/api/v1/queue/item").param("queueName", queue));
        assertOk(list);
        assertEquals(3, list.getJSONObject("result").getLongValue("total"));
        assertEquals(3, api(get("/api/v3/queue/item").param("queueName", queue)).getJSONObject("result").getLongValue("total"));

        JSONObject first = api(get("/api/v1/queue/item/pop").param("queueName", queue));
        assertEquals("high", first.getJSONObject("result").getString("payload"));
        assertEquals("normal", api(get("/api/v3/queue/item/pop").param("queueName", queue)).getJSONObject("result").getString("payload"));
        JSONObject last = api(get("/api/v1/queue/item/pop").param("queueName", queue));
        assertEquals("low", last.getJSONObject("result").getString("payload"));
        // An empty queue answers without a result.
        assertNull(api(get("/api/v1/queue/item/pop").param("queueName", queue)).get("result"));

        // first is the high item; once it is marked success it cannot be set back to running,
        // which gives STATUS_ERROR.
        String itemNo = first.getJSONObject("result").getString("itemNo");
        assertOk(api(json(put("/api/v1/queue/item"), Map.of("queueName", queue, "itemNo", itemNo, "status", "success"))));
        assertOk(api(json(post("/api/v3/queue/item/edit"), Map.of("queueName", queue,
                "itemNo", last.getJSONObject("result").getString("itemNo"), "status", "failed", "result", "no invoice"))));
        assertEquals(ResultStatus.STATUS_ERROR.getCode(), api(json(put("/api/v1/queue/item"),
                Map.of("queueName", queue, "itemNo", itemNo, "status", "running"))).getIntValue("code"));
        // v1 takes items as one string and v3 as an array; deleting the same item twice succeeds
        // both times.
        assertOk(api(json(delete("/api/v1/queue/item"), Map.of("queueName", queue, "items", itemNo))));
        assertOk(api(json(post("/api/v3/queue/item/del"), Map.of("queueName", queue, "items", new String[]{itemNo}))));

        // A queue name unknown in this tenant gives QUEUES_NOT_EXIST.
        assertEquals(ResultStatus.QUEUES_NOT_EXIST.getCode(), api(json(post("/api/v1/queue/item"),
                item("nosuchqueue", "low", "x"))).getIntValue("code"));
    }

    private static MockMultipartFile file(String name, String text) {
        // uploadFile is the multipart part name that the upload endpoints read.
        return new MockMultipartFile("uploadFile", name, "text/plain", text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void userShareFilesAreUploadedListedDownloadedAndDeleted() throws Exception {
        // Uploaded with tag finance, which the batch download below selects.
        assertOk(api(multipart("/api/v1/share/file").file(file("report.txt", "first report")).param("fileTag", "finance").param("isOverwrite", "yes")));
        JSONObject list = api(get("/api/v1/share/file"));
        assertOk(list);
        assertEquals(1, list.getJSONObject("result").getLongValue("total"));
        assertEquals("report.txt", list.getJSONObject("result").getJSONArray("items").getJSONObject(0).getString("fileName"));
        // The row records the robot's user from robot() as its creator.
        assertEquals(userId, jdbc.queryForObject("SELECT CREATE_USER_ID FROM t_rpa_share_file WHERE TENANT_ID = ?", Long.class, tenant));

        MockHttpServletResponse down = send(get("/api/v1/share/file/download").param("fileName", "report.txt"));
        assertEquals("first report", down.getContentAsString(StandardCharsets.UTF_8));
        // A ZIP whose first entry's name only has to end with report.txt, which allows a path in
        // front of it.
        MockHttpServletResponse zip = send(post("/api/v1/share/file/batchDownload").param("fileTag", "finance"));
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip.getContentAsByteArray()))) {
            assertTrue(in.getNextEntry().getName().endsWith("report.txt"));
            assertArrayEquals("first report".getBytes(StandardCharsets.UTF_8), in.readAllBytes());
        }

        assertOk(api(json(delete("/api/v1/share/file"), Map.of("fileName", "report.txt"))));
        assertEquals(0, api(get("/api/v1/share/file")).getJSONObject("result").getLongValue("total"));
    }

    @Test
    void aRobotSeesOnlyItsProcessShareFiles() throws Exception {
        // Files uploaded with upType proc are filed under the procCode header, as the DISTINCT
        // query shows for both the v2 and the v3 upload.
        assertOk(api(multipart("/api/v2/share/file").file(file("orders.csv", "a;b")).param("upType", "proc").param("isOverwrite", "yes")));
        assertOk(api(multipart("/api/v3/share/file").file(file("notes.txt", "n")).param("upType", "proc").param("isOverwrite", "no")));
        assertEquals(procCode, jdbc.queryForObject("SELECT DISTINCT PROC_CODE FROM t_rpa_share_file WHERE TENANT_ID = ?", String.class, tenant));
        // a file of another process of the same tenant
        jdbc.update("INSERT INTO t_rpa_share_file (FILE_NAME, FLIE_TYPE, MAKE_TYPE, PROC_CODE, IS_THIRD, FILE_ALL_PATH, TENANT_ID)"
                + " VALUES ('other.txt', 'txt', 'official', 'OTHERPROC', 0, '/x/other.txt', ?)", tenant);

        // The OTHERPROC row must stay hidden, so each version counts only this process's two
        // files.
        JSONObject v2 = api(get("/api/v2/share/file").param("upType", "proc"));
        assertOk(v2);
        assertEquals(2, v2.getJSONObject("result").getLongValue("total"), v2.toJSONString());
        assertEquals(2, api(get("/api/v3/share/file").param("upType", "proc")).getJSONObject("result").getLongValue("total"));
        assertEquals("a;b", send(get("/api/v2/share/file/download").param("upType", "proc").param("fileName", "orders.csv"))
                .getContentAsString(StandardCharsets.UTF_8));
        // Another process's file is answered as missing even though it exists in the tenant.
        assertEquals(ResultStatus.RPA_SHARE_FILE_NOEXIST.getCode(), api(get("/api/v3/share/file/download").param("upType", "proc")
                .param("fileName", "other.txt")).getIntValue("code"));
        MockHttpServletResponse zip = send(get("/api/v3/share/file/batchDownload").param("upType", "proc"));
        // Counts the ZIP's entries: exactly this process's two files, without other.txt.
        int entries = 0;
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip.getContentAsByteArray()))) {
            while (null != in.getNextEntry()) {
                entries++;
            }
        }
        assertEquals(2, entries);

        // v2 deletes with query parameters and v3 with a JSON body on /del; afterwards only
        // other.txt remains, and the listing hides it.
        assertOk(api(delete("/api/v2/share/file").param("upType", "proc").param("fileName", "orders.csv")));
        assertOk(api(json(post("/api/v3/share/file/del"), Map.of("upType", "proc", "fileName", "notes.txt"))));
        assertEquals(0, api(get("/api/v2/share/file").param("upType", "proc")).getJSONObject("result").getLongValue("total"));
    }

    @Test
    void ocrPostsThePictureToTheOcrServer() throws Exception {
        // A blank 40x20 PNG; the replies carry its width, height and md5 as the OCR server saw
        // them, so matching values show the bytes arrived unchanged.
        java.awt.image.BufferedImage picture = new java.awt.image.BufferedImage(40, 20, java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        ImageIO.write(picture, "png", png);
        for (String version : new String[]{"v1", "v3"}) {
            JSONObject reply = api(multipart("/api/" + version + "/ocr/config")
                    .file(new MockMultipartFile("uploadFile", "shot.png", "image/png", png.toByteArray())));
            assertEquals(0, reply.getIntValue("error_code"), reply.toJSONString());
            assertEquals(40, reply.getJSONObject("image").getIntValue("width"));
            assertEquals(SecureUtil.md5(new ByteArrayInputStream(png.toByteArray())), reply.getJSONObject("image").getString("md5"));
        }
        String image = java.util.Base64.getEncoder().encodeToString(png.toByteArray());
        // The /rapi route authenticates by the robot's commtoken in an accesstoken header, without
        // signed(), and takes the picture as Base64 in JSON.
        JSONObject robot = JSON.parseObject(mvc.perform(json(post("/rapi/ocr/config").header("accesstoken", commtoken),
                Map.of("image", image))).andReturn().getResponse().getContentAsString());
        assertEquals(20, robot.getJSONObject("image").getIntValue("height"), robot.toJSONString());
    }
}
