/*
 * Exercises the share-file endpoints as two users created for each test, a manager and a
 * developer. It checks JSON codes, rows in t_rpa_share_file and files on disk under the configured
 * paths. Uploads go through the multipart helper, and tests then look rows up by file name. Zipped
 * downloads use a HEAD to get a key that the following GET must present. The last tests run the
 * file-type, zip clean-up and temp-icon handlers directly and check which dated files and folders
 * each one deletes.
 */
package com.calvizo.rpa;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calvizo.common.context.TenantContextHolder;
import com.calvizo.common.util.DateUtils;
import com.calvizo.config.FileConfig;
import com.calvizo.sauth.SauthTestBase;
import com.calvizo.sauth.model.Menu;
import com.calvizo.sys.task.QueryFileTypeConfTask;
import com.calvizo.sys.task.ShareFileClearTask;
import com.calvizo.sys.task.TempIconTask;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockMultipartFile;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.head;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

/** Share files of the console (/rpa/sharefiles), the upload checks and the zip clean-up handler. */
class ShareFileControllerTest extends SauthTestBase {

    @Autowired
    private QueryFileTypeConfTask queryFileTypeConfTask;
    @Autowired
    private ShareFileClearTask shareFileClearTask;
    @Autowired
    private TempIconTask tempIconTask;
    @Autowired
    private FileConfig fileConfig;

    /**
     * Fresh user names for each test. managerId is kept for checks on rows the manager creates.
     */
    private String manager;
    private String developer;
    private long managerId;

    @BeforeEach
    void users() {
        manager = unique("sfm");
        developer = unique("sfd");
        // Each user gets a role of its own built from a menu constant, one for managers and one
        // for developers.
        managerId = user(manager, role(unique("sfmr"), Menu.MANAGERS));
        user(developer, role(unique("sfdr"), Menu.DEVELOPERS));
    }

    /**
     * params are name/value pairs taken two at a time, so an odd count throws on the last name.
     */
    private JSONObject upload(String user, String name, byte[] content, String... params) throws Exception {
        var request = multipart("/rpa/sharefiles/commUpload").file(new MockMultipartFile("uploadFile", name, "application/octet-stream", content));
        for (int i = 0; i < params.length; i += 2) {
            request.param(params[i], params[i + 1]);
        }
        return call(user, request);
    }

    /**
     * FILE_NAME must identify exactly one row, otherwise queryForObject throws. Names are built
     * with unique().
     */
    private long fileId(String name) {
        return jdbc.queryForObject("SELECT ID FROM t_rpa_share_file WHERE FILE_NAME = ?", Long.class, name);
    }

    @Test
    void uploadListTagDescribeHistoryAndDelete() throws Exception {
        String name = unique("report") + ".txt";
        // upType "user" stores the upload as one of the manager's personal files.
        assertOk(upload(manager, name, "hello".getBytes(StandardCharsets.UTF_8), "upType", "user"));
        long id = fileId(name);
        // FILE_ALL_PATH is relative to the share-file root, so the stored file is found by joining
        // the two.
        assertTrue(new File(fileConfig.getShareFilePath() + jdbc.queryForObject("SELECT FILE_ALL_PATH FROM t_rpa_share_file WHERE ID = ?", String.class, id)).isFile());

        JSONObject personal = postJson(manager, "/rpa/sharefiles/personalFiles", "{\"page\":1,\"size\":10}");
        assertEquals(name, personal.getJSONObject("result").getJSONArray("items").getJSONObject(0).getString("fileName"));
        JSONObject recent = postJson(manager, "/rpa/sharefiles/recentlyFiles", "{\"page\":1,\"size\":10}");
        // The recent list may also hold other files, so the test checks membership rather than the
        // first item.
        assertTrue(names(recent.getJSONObject("result").getJSONArray("items"), "fileName").contains(name));

        // fileTag is a comma-separated list. Setting "q1,finance" creates both tags, and queryTag
        // returns them for the signed-in user.
        assertOk(postJson(manager, "/rpa/sharefiles/modifyTag", "{\"id\":" + id + ",\"fileTag\":\"q1,finance\"}"));
        JSONArray tags = call(manager, post("/rpa/sharefiles/queryTag")).getJSONObject("result").getJSONArray("result");
        assertEquals(Set.of("q1", "finance"), names(tags, "tagName"));
        // queryTag with fileTag "fin" matches on part of the name and returns only finance.
        assertEquals("finance", call(manager, post("/rpa/sharefiles/queryTag").param("fileTag", "fin"))
                .getJSONObject("result").getJSONArray("result").getJSONObject(0).getString("tagName"));
        // Setting the tags to "q1" alone drops finance, and the manager's finance tag row is
        // deleted as well.
        assertOk(postJson(manager, "/rpa/sharefiles/modifyTag", "{\"id\":" + id + ",\"fileTag\":\"q1\"}"));
        assertEquals(0, jdbc.queryForObject("SELECT COUNT(*) FROM t_rpa_file_tag WHERE TAG_NAME = 'finance' AND CREATE_USER_ID = ?", Integer.class, managerId));

        assertOk(postJson(manager, "/rpa/sharefiles/commDesc", "{\"id\":" + id + ",\"fileDesc\":\"quarterly\"}"));
        assertEquals("quarterly", jdbc.queryForObject("SELECT FILE_DESC FROM t_rpa_share_file WHERE ID = ?", String.class, id));
        // An id that does not exist (-1) gets code 10448 instead of success.
        assertEquals(10448, postJson(manager, "/rpa/sharefiles/commDesc", "{\"id\":-1,\"fileDesc\":\"x\"}").getIntValue("code"));

        JSONObject history = postJson(manager, "/rpa/sharefiles/filehistory", "{\"id\":" + id + ",\"page\":1,\"size\":10}");
        // The history of the file holds exactly two entries at this point. The whole response is
        // the failure message.
        assertEquals(2, history.getJSONObject("result").getLongValue("total"), history.toJSONString());

        // commUser changes the creator columns, taking userId and userName as given.
        assertOk(postJson(manager, "/rpa/sharefiles/commUser", "{\"id\":" + id + ",\"userId\":7,\"userName\":\"someone\"}"));
        assertEquals("someone", jdbc.queryForObject("SELECT CREATE_USER_NAME FROM t_rpa_share_file WHERE ID = ?", String.class, id));

        // The path is read before deleting, because the row is gone afterwards.
        String path = fileConfig.getShareFilePath() + jdbc.queryForObject("SELECT FILE_ALL_PATH FROM t_rpa_share_file WHERE ID = ?", String.class, id);
        assertOk(postJson(manager, "/rpa/sharefiles/commDel", "{\"ids\":\"" + id + "\"}"));
        assertEquals(0, jdbc.queryForObject("SELECT COUNT(*) FROM t_rpa_share_file WHERE ID = ?", Integer.class, id));
        // Deleting removes both the row and the stored file.
        assertFalse(new File(path).exists());
    }

    /**
     * Collects one field across all rows into a set, so order and duplicates do not matter.
     */
    private static Set<String> names(JSONArray rows, String key) {
        Set<String> set = new HashSet<>();
        for (int i = 0; i < rows.size(); i++) {
            set.add(rows.getJSONObject(i).getString(key));
        }
        return set;
    }

    @Test
    void downloadAloneAndZippedResumably() throws Exception {
        String a = unique("a") + ".txt";
        String b = unique("b") + ".csv";
        String c = unique("c") + ".txt";
        // c is uploaded but not requested, to show that only the given ids go into the archive.
        upload(manager, a, "alpha".getBytes(StandardCharsets.UTF_8), "upType", "user");
        upload(manager, b, "x,y\n1,2\n".getBytes(StandardCharsets.UTF_8), "upType", "user");
        upload(manager, c, "other".getBytes(StandardCharsets.UTF_8), "upType", "user");
        HttpHeaders headers = signIn(manager);

        // downloadSingle sends the raw stored content.
        MockHttpServletResponse single = mvc.perform(get("/rpa/sharefiles/downloadSingle").param("shareId", String.valueOf(fileId(a))).headers(headers)).andReturn().getResponse();
        assertEquals("alpha", single.getContentAsString());

        // The HEAD with the ids prepares the zip and returns its key in the ZIPFILEUUID header.
        // The GET then sends that key and a Range from byte 0 to fetch the whole archive.
        MockHttpServletResponse first = mvc.perform(head("/rpa/sharefiles/download").param("ids", fileId(a) + "," + fileId(b)).headers(headers)).andReturn().getResponse();
        String uuid = first.getHeader("ZIPFILEUUID");
        assertNotNull(uuid);
        MockHttpServletResponse zip = mvc.perform(get("/rpa/sharefiles/download").headers(headers)
                .header("ZIPFILEUUID", uuid).header("Range", "bytes=0-")).andReturn().getResponse();
        Set<String> entries = new HashSet<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip.getContentAsByteArray()))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                // Entry names may include folders, so only the last part of each path is compared.
                entries.add(new File(e.getName()).getName());
            }
        }
        assertEquals(Set.of(a, b), entries);
        // a GET without the HEAD's key is refused: nothing is sent
        assertEquals(0, mvc.perform(get("/rpa/sharefiles/download").headers(headers).header("ZIPFILEUUID", "nope").header("Range", "bytes=0-"))
                .andReturn().getResponse().getContentAsByteArray().length);

        byte[] xlsx = mvc.perform(post("/rpa/sharefiles/export").headers(headers).contentType(MediaType.APPLICATION_JSON)
                .content("{\"exportType\":\"xlsx\",\"fileType\":\"personal\"}")).andReturn().getResponse().getContentAsByteArray();
        // The xlsx export is itself a zip archive, so its first two bytes are the zip signature
        // "PK".
        assertArrayEquals(new byte[]{'P', 'K'}, new byte[]{xlsx[0], xlsx[1]});
    }

    @Test
    void processFilesAndCopyToDeveloper() throws Exception {
        String proc = unique("P");
        // This process names the developer and the manager. The second process has a code that
        // starts with the same text but sits in another department, and the searches below must
        // not count it, so total stays 1.
        jdbc.update("INSERT INTO t_rpa_process (PROC_CODE, PROC_NAME, ORG_CODE, DEVELOPER_USER, OWBER_USER, TENANT_ID) VALUES (?, ?, '-HQ-', ?, ?, 'default')",
                proc, proc + "name", developer, manager);
        jdbc.update("INSERT INTO t_rpa_process (PROC_CODE, PROC_NAME, ORG_CODE, TENANT_ID) VALUES (?, ?, '-ELSE-', 'default')", proc + "x", proc + "other");
        String name = unique("in") + ".txt";
        // upType "proc" with procCode attaches the upload to that process instead of to the user.
        assertOk(upload(manager, name, "proc input".getBytes(StandardCharsets.UTF_8), "upType", "proc", "procCode", proc));

        JSONObject files = postJson(manager, "/rpa/sharefiles/processFiles", "{\"page\":1,\"size\":10,\"procCode\":\"" + proc + "\"}");
        assertEquals(name, files.getJSONObject("result").getJSONArray("items").getJSONObject(0).getString("fileName"));
        JSONObject page = postJson(manager, "/rpa/sharefiles/queryprocPage", "{\"type\":\"allProc\",\"condition\":\"" + proc + "\",\"page\":1,\"size\":10}");
        JSONObject row = page.getJSONObject("result").getJSONArray("items").getJSONObject(0);
        assertEquals(1, page.getJSONObject("result").getIntValue("total"), page.toJSONString());
        assertEquals(proc, row.getString("procCode"));
        // fileCount counts the one upload. share stays false until the manager collects the
        // process.
        assertEquals(1, row.getIntValue("fileCount"));
        assertFalse(row.getBooleanValue("share"));
        // A collection row for the manager marks the process as collected, and queryproc with type
        // "collection" then returns it with share true.
        jdbc.update("INSERT INTO t_rpa_proc_apply_col (PROC_CODE, USER_ID, IDEN_ID, TENANT_ID) VALUES (?, ?, 1, 'default')", proc, managerId);
        JSONArray collected = postJson(manager, "/rpa/sharefiles/queryproc", "{\"type\":\"collection\"}").getJSONArray("result");
        assertEquals(1, collected.size());
        assertTrue(collected.getJSONObject(0).getBooleanValue("share"));
        // the developer's portal shows the process they develop
        assertEquals(proc, postJson(developer, "/rpa/sharefiles/queryproc", "{\"type\":\"allProc\",\"procName\":\"" + proc + "\"}")
                .getJSONArray("result").getJSONObject(0).getString("procCode"));

        JSONArray devs = postJson(manager, "/rpa/sharefiles/devUserList", "{\"userName\":\"" + developer + "\",\"page\":1,\"size\":10}")
                .getJSONObject("result").getJSONArray("items");
        assertEquals(developer, devs.getJSONObject(0).getString("userName"));
        // copyFile takes file ids and developer names. The copy is created under the developer
        // with MAKE_TYPE "test" and shows in the developer's personal files.
        assertOk(call(manager, post("/rpa/sharefiles/copyFile").param("fileIds", String.valueOf(fileId(name))).param("devNames", developer)));
        assertEquals("test", jdbc.queryForObject("SELECT MAKE_TYPE FROM t_rpa_share_file WHERE CREATE_USER_NAME = ? AND FILE_NAME = ?", String.class, developer, name));
        JSONObject devFiles = postJson(developer, "/rpa/sharefiles/personalFiles", "{\"page\":1,\"size\":10}");
        assertEquals(name, devFiles.getJSONObject("result").getJSONArray("items").getJSONObject(0).getString("fileName"));
    }

    @Test
    void uploadChecksAndOverwriteRule() throws Exception {
        // An .exe name is refused even before the file-type task has run.
        assertEquals(10137, upload(manager, unique("tool") + ".exe", "MZ".getBytes(StandardCharsets.UTF_8), "upType", "user").getIntValue("code"));
        // A name containing '|' gets a code of its own.
        assertEquals(10131, upload(manager, "a|b.txt", "x".getBytes(StandardCharsets.UTF_8), "upType", "user").getIntValue("code"));
        // The task runs under the default tenant, and the context is cleared even if it throws.
        TenantContextHolder.setTenantId("default");
        try {
            queryFileTypeConfTask.execute();
        } finally {
            TenantContextHolder.clear();
        }
        // After that task has run, this content is refused with yet another code despite its .txt
        // name, so the check covers the bytes and not just the extension.
        byte[] exe = {'M', 'Z', (byte) 0x90, 0, 3, 0, 0, 0, 4, 0, 0, 0};
        assertEquals(10136, upload(manager, unique("notes") + ".txt", exe, "upType", "user").getIntValue("code"));

        String name = unique("dup");
        assertOk(upload(manager, name + ".txt", "one".getBytes(StandardCharsets.UTF_8), "upType", "user"));
        // With isOverwrite "no" the first file is kept and the second is stored as name(1).txt.
        assertOk(upload(manager, name + ".txt", "second".getBytes(StandardCharsets.UTF_8), "upType", "user", "isOverwrite", "no"));
        assertEquals(1, jdbc.queryForObject("SELECT COUNT(*) FROM t_rpa_share_file WHERE FILE_NAME = ?", Integer.class, name + "(1).txt"));
        // With isOverwrite "yes" the original row is replaced in place. Its size becomes 7, the
        // byte length of "third!!", and LAST_OPER_TYPE records webCover.
        assertOk(upload(manager, name + ".txt", "third!!".getBytes(StandardCharsets.UTF_8), "upType", "user", "isOverwrite", "yes"));
        assertEquals(7L, jdbc.queryForObject("SELECT FILE_SIZE FROM t_rpa_share_file WHERE FILE_NAME = ?", Long.class, name + ".txt"));
        assertEquals("webCover", jdbc.queryForObject("SELECT LAST_OPER_TYPE FROM t_rpa_share_file WHERE FILE_NAME = ?", String.class, name + ".txt"));
        // Only the original and the (1) copy exist, so overwriting added no row.
        assertEquals(2, jdbc.queryForObject("SELECT COUNT(*) FROM t_rpa_share_file WHERE FILE_NAME LIKE ?", Integer.class, name + "%"));
    }

    @Test
    void kibanaPasswordAndTempFileClearRules() throws Exception {
        // The config row is inserted or replaced, so the endpoint must return exactly this JSON as
        // its result string.
        jdbc.update("INSERT INTO sys_config (CONF_KEY, VAL_JSON) VALUES ('kibanaPasswd', '{\"user\":\"elastic\"}') ON DUPLICATE KEY UPDATE VAL_JSON = VALUES(VAL_JSON)");
        assertEquals("{\"user\":\"elastic\"}", call(manager, get("/rpa/sharefiles/queryKibanaPsw")).getString("result"));

        File dir = new File(fileConfig.getFileZipPath());
        dir.mkdirs();
        // Names start with the date N days back followed by a fixed suffix. Yesterday's file and
        // the folder from seven days back must go, while today's file and the eight-day-old one
        // stay. So the handler removes only entries dated one to seven days back, files and
        // folders alike.
        File yesterday = new File(dir, DateUtils.getNDayBeforeCurrentDate(1) + "101010123.zip");
        File weekAgo = new File(dir, DateUtils.getNDayBeforeCurrentDate(7) + "101010123");
        File today = new File(dir, DateUtils.getNDayBeforeCurrentDate(0) + "101010123.zip");
        File old = new File(dir, DateUtils.getNDayBeforeCurrentDate(8) + "101010123.zip");
        for (File f : new File[]{yesterday, today, old}) {
            Files.write(f.toPath(), new byte[]{1});
        }
        // This entry is a folder rather than a file, to show that folders are removed too.
        weekAgo.mkdirs();
        shareFileClearTask.execute();
        assertFalse(yesterday.exists());
        assertFalse(weekAgo.exists());
        assertTrue(today.exists());
        assertTrue(old.exists());

        // TempIconTask: yesterday's icon folder and the ipkg temp folders of the last 30 days go, today's stay
        String icons = fileConfig.getIconImagePath() + (fileConfig.getIconImagePath().endsWith("/") ? "" : "/") + "temp/";
        File iconYesterday = new File(icons + DateUtils.getNDayBeforeCurrentDate(1));
        File iconToday = new File(icons + DateUtils.getNDayBeforeCurrentDate(0));
        File ipkgOld = new File(fileConfig.getIpkgPath() + "temp/" + DateUtils.getNDayBeforeCurrentDate(3));
        File ipkgToday = new File(fileConfig.getIpkgPath() + "temp/" + DateUtils.getNDayBeforeCurrentDate(0));
        // Each folder gets a file inside it, so the handler has to remove folders that are not
        // empty.
        for (File d : new File[]{iconYesterday, iconToday, ipkgOld, ipkgToday}) {
            d.mkdirs();
            Files.write(new File(d, "x.png").toPath(), new byte[]{1});
        }
        tempIconTask.execute();
        assertFalse(iconYesterday.exists());
        assertFalse(ipkgOld.exists());
        assertTrue(iconToday.exists());
        assertTrue(ipkgToday.exists());
    }
}
