/*
 * Drives the owner, applicant and developer portals end to end through MockMvc, as three users
 * created per test, each holding a role on one menu, with rows seeded straight into the database
 * through jdbc. fixtures() runs before each test and creates the users and one process owned by
 * the owner and developed by the developer, with a released 1.0 version and a pre-released 1.1
 * version. The tests then grant, list, collect, upload, export and check names through the
 * endpoints, and assert on both the JSON replies and the rows left behind. The last test runs the
 * file-forwarding job directly under the default tenant and then reads the share-file table.
 */
package com.calvizo.owner;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calvizo.common.ResultStatus;
import com.calvizo.common.context.TenantContextHolder;
import com.calvizo.rpa.LibraryControllerTest;
import com.calvizo.sauth.SauthTestBase;
import com.calvizo.sauth.model.Menu;
import com.calvizo.sys.task.ForwardFilesJob;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockMultipartFile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

/** The owner's, applicant's and developer's portals (/owner, /apply, /develop) and file forwarding by rules. */
class PortalsTest extends SauthTestBase {

    /**
     * Run directly by ruleForwardsOnlyMatchingFiles, so the forwarding happens inside the test.
     */
    @Autowired
    private ForwardFilesJob forwardFilesJob;

    /**
     * User names are rebuilt before every test. owner and ownerId feed process(), so every seeded
     * process belongs to the owner. The developer is referred to only by name, through
     * DEVELOPER_USER.
     */
    private String owner;
    private String applicant;
    private String developer;
    /**
     * Ids are kept because the seeded rows and the mapping request refer to users by id, not by
     * name.
     */
    private long ownerId;
    private long applicantId;
    /**
     * Code of the process seeded in fixtures. The owner's overview assertions expect it to be the
     * owner's only process at that point.
     */
    private String proc;

    /**
     * Runs before each test, so no test sees another test's users, roles or process.
     */
    @BeforeEach
    void fixtures() {
        owner = unique("own");
        applicant = unique("app");
        developer = unique("dev");
        // The owner's id goes into OWBER_USER_ID of every process row. The applicant's id is the
        // one the owner grants and the one inserted into the grant table.
        ownerId = user(owner, role(unique("ownr"), Menu.OWNERRS));
        applicantId = user(applicant, role(unique("appr"), Menu.ASPPLY_USER));
        user(developer, role(unique("devr"), Menu.DEVELOPERS));
        proc = unique("P");
        // The process row is in release, and its two version rows follow. So the owner has 1
        // process, 1 of them released, and 2 versions in all: one in release (1.0) and one in
        // pre_release (1.1).
        process(proc, "release");
        jdbc.update("INSERT INTO t_rpa_process_vers (PROC_CODE, PROC_VER, PROC_NAME, WORK_STATUS, PUBLISH_TIME, CREATE_TIME, MODIFY_TIME, TENANT_ID) "
                + "VALUES (?, '1.0', ?, 'release', NOW(), NOW(), NOW(), 'default'), (?, '1.1', ?, 'pre_release', NOW(), NOW(), NOW(), 'default')", proc, proc, proc, proc);
    }

    /**
     * Inserts a process in the HQ department with the given work status, owned by this test's
     * owner and developed by its developer. Its name is the code followed by " name", which the
     * checkProName assertions build again.
     */
    private void process(String code, String status) {
        jdbc.update("INSERT INTO t_rpa_process (PROC_CODE, PROC_NAME, ORG_CODE, CUR_ORG_NAME, DEVELOPER_USER, OWBER_USER_ID, OWBER_USER, WORK_STATUS, "
                + "PUBLISH_TIME, CREATE_TIME, MODIFY_TIME, TENANT_ID) VALUES (?, ?, '-HQ-', 'HQ', ?, ?, ?, ?, NOW(), NOW(), NOW(), 'default')",
                code, code + " name", developer, ownerId, owner, status);
    }

    /**
     * One long scenario across portals: the owner grants, then the applicant sees, collects and
     * follows a job, then the owner sees the same job, then the developer checks names.
     */
    @Test
    void ownerGrantsAndApplicantRuns() throws Exception {
        // queryForObject fails unless exactly one grant row matches the code. So the mapping
        // request must store a single row, for the applicant.
        assertOk(postJson(owner, "/owner/proc/save/mapping", "{\"procCode\":\"" + proc + "\",\"mappings\":[{\"userId\":" + applicantId + "}]}"));
        assertEquals(applicantId, jdbc.queryForObject("SELECT USER_ID FROM t_rpa_proc_user_map WHERE PROC_CODE = ?", Long.class, proc));

        // The expected numbers follow from fixtures: one process, in release, with two version
        // rows. The second process appears only later in this test, so it is not counted here.
        JSONObject overview = call(owner, get("/owner/welcome/process/overview")).getJSONObject("result");
        assertEquals(1, overview.getIntValue("sum"));
        assertEquals(1, overview.getIntValue("relSum"));
        assertEquals(2, overview.getIntValue("verSum"));
        // quickrun returns the version whose status matches the type: 1.1 for preRelease and 1.0
        // for release.
        JSONObject pre = call(owner, get("/owner/welcome/quickrun").param("type", "preRelease")).getJSONArray("result").getJSONObject(0);
        assertEquals("1.1", pre.getString("newVer"));
        assertEquals("1.0", call(owner, get("/owner/welcome/quickrun").param("type", "release")).getJSONArray("result").getJSONObject(0).getString("newVer"));

        String jobNo = unique("J");
        // A finished job of 5 seconds. APPLY_USERS holds the applicant's name wrapped in dashes,
        // and OWBER_USER holds the owner's name. The applicant's and the owner's job lists below
        // are both expected to show it.
        jdbc.update("INSERT INTO t_rpa_job (JOB_NO, PROC_CODE, PROC_NAME, PROC_VER, APPLY_USERS, OWBER_USER, STATUS, JOB_TIME, START_TIME, END_TIME, RUN_TIME_SEC, "
                + "TENANT_ID) VALUES (?, ?, ?, '1.0', ?, ?, 'success', NOW(), NOW(), NOW(), 5, 'default')", jobNo, proc, proc, "-" + applicant + "-", owner);
        // The applicant holds exactly one grant at this point, the one made by the owner above, so
        // procCount is 1.
        assertEquals(1, call(applicant, get("/apply/welcome/robotinfo")).getJSONObject("result").getIntValue("procCount"));
        JSONArray run = call(applicant, get("/apply/welcome/quickrun").param("type", "run")).getJSONArray("result");
        assertEquals(proc, run.getJSONObject(0).getString("procCode"));
        assertEquals("1.0", run.getJSONObject(0).getString("newVer"));
        // Adds the process to the applicant's collection. The collection quickrun must then return
        // it flagged with isCollection.
        assertOk(postJson(applicant, "/apply/welcome/save/collection", "{\"procCode\":\"" + proc + "\",\"operation\":\"add\"}"));
        JSONObject fav = call(applicant, get("/apply/welcome/quickrun").param("type", "collection")).getJSONArray("result").getJSONObject(0);
        assertTrue(fav.getBooleanValue("isCollection"));
        // the applicant's list filtered to collected processes pages over those alone
        String other = unique("P");
        // A second released process is granted to the applicant by a direct insert and is not
        // collected. The applicant now has two processes, so at page size 1 a total of 2 would
        // show the collection filter was ignored; the expected total is 1.
        process(other, "release");
        jdbc.update("INSERT INTO t_rpa_proc_user_map (PROC_CODE, USER_ID, TENANT_ID) VALUES (?, ?, 'default')", other, applicantId);
        JSONObject collected = call(applicant, post("/apply/proc/list").param("collection", "col").param("page", "1").param("size", "1")).getJSONObject("result");
        assertEquals(1, collected.getIntValue("total"));
        assertEquals(proc, collected.getJSONArray("items").getJSONObject(0).getString("procCode"));
        // The applicant's job list on page 1 of 5 must start with the seeded job.
        JSONObject mine = postJson(applicant, "/apply/welcome/commList", "{\"page\":1,\"size\":5}").getJSONObject("result");
        assertEquals(jobNo, mine.getJSONArray("items").getJSONObject(0).getString("jobNo"));
        assertEquals("success", call(applicant, get("/apply/welcome/job/status").param("jobNo", jobNo)).getJSONObject("result").getString("status"));
        // a finished job cannot be cancelled, an unknown one is not found
        assertEquals(ResultStatus.STATUS_IS_UPDATE.getCode(), postJson(applicant, "/apply/welcome/job/status", "{\"jobNo\":\"" + jobNo + "\",\"status\":\"cancelled\"}").getIntValue("code"));
        // "none" matches no job row, so the reply is JOB_NOT_EXITS, not the status error returned
        // for the finished job.
        assertEquals(ResultStatus.JOB_NOT_EXITS.getCode(), postJson(applicant, "/apply/welcome/job/status", "{\"jobNo\":\"none\",\"status\":\"cancelled\"}").getIntValue("code"));
        // The owner's job list finds the same job, which carries the owner's name in OWBER_USER.
        JSONObject owned = postJson(owner, "/owner/welcome/commList", "{\"page\":1,\"size\":5}").getJSONObject("result");
        assertEquals(jobNo, owned.getJSONArray("items").getJSONObject(0).getString("jobNo"));

        // the developer portal: a process name in use by another process is refused, its own name is not
        assertFalse(postJson(developer, "/develop/proc/checkProName", "{\"proName\":\"" + proc + " name\",\"proCode\":\"other\"}").getBooleanValue("result"));
        // Same name and the proCode of the process that holds it: this passes. Only proCode
        // differs from the refused call above.
        assertTrue(postJson(developer, "/develop/proc/checkProName", "{\"proName\":\"" + proc + " name\",\"proCode\":\"" + proc + "\"}").getBooleanValue("result"));
    }

    /**
     * The package carries proc's code, and fixtures made the first developer its DEVELOPER_USER.
     * So a second developer's devAdd upload is refused with AUTHORITY_NOT_FULL.
     */
    @Test
    void developerUploadOverAnotherDevelopersProcessIsRefused() throws Exception {
        String other = unique("dev2");
        user(other, role(unique("dev2r"), Menu.DEVELOPERS));
        MockMultipartFile ipkg = new MockMultipartFile("procFile", proc + ".ipkg", null, LibraryControllerTest.ipkg(proc, "2.0", "mine now"));
        assertEquals(ResultStatus.AUTHORITY_NOT_FULL.getCode(), call(other, multipart("/develop/proc").file(ipkg).param("upType", "devAdd")).getIntValue("code"));
        // A one-byte body under a .zip name gets PROC_FILE_IPKG. ProcessesTest gets the same code
        // for a .zip name holding a valid package.
        assertEquals(ResultStatus.PROC_FILE_IPKG.getCode(), call(other, multipart("/develop/proc")
                .file(new MockMultipartFile("procFile", proc + ".zip", null, new byte[]{1})).param("upType", "devAdd")).getIntValue("code"));
    }

    /**
     * Two steps: the upload replies with a stored file reference in result.procFile, and the save
     * request must carry it back. The save body has no icon field.
     */
    @Test
    void developerSavesANewProcessWithoutAnIcon() throws Exception {
        String code = unique("P");
        // A new code that no process row holds yet, uploaded as devAdd by the process's future
        // developer.
        JSONObject up = call(developer, multipart("/develop/proc").file(new MockMultipartFile("procFile", code + ".ipkg", null,
                LibraryControllerTest.ipkg(code, "1.0", "new"))).param("upType", "devAdd"));
        assertOk(postJson(developer, "/develop/proc/save", "{\"saveType\":\"devAdd\",\"procCode\":\"" + code + "\",\"procName\":\"" + code
                + "\",\"procVer\":\"1.0\",\"studioVer\":\"10.0.3\",\"workStatus\":\"edit\",\"procFile\":\"" + up.getJSONObject("result").getString("procFile") + "\"}"));
    }

    /**
     * Seeds one schedule owned by the owner. The HTML export is read as a UTF-8 body, because the
     * reply is a document, not JSON.
     */
    @Test
    void ownerExportsItsSchedules() throws Exception {
        String sch = unique("S");
        jdbc.update("INSERT INTO t_rpa_process_schedule (SCH_NAME, PROC_CODE, PROC_VER, PRIORITY, STATUS, ORG_CODE, OWBER_USER_ID, OWBER_USER, TENANT_ID) "
                + "VALUES (?, ?, '1.0', 1, 0, '-HQ-', ?, ?, 'default')", sch, proc, ownerId, owner);
        String html = mvc.perform(post("/owner/schedule/ownerSchExport").headers(signIn(owner)).contentType(MediaType.APPLICATION_JSON)
                .content("{\"exportType\":\"html\"}")).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
        // Deleted before the assertion, so the schedule row is gone even when the export check
        // fails.
        jdbc.update("DELETE FROM t_rpa_process_schedule WHERE SCH_NAME = ?", sch);
        assertTrue(html.contains(sch), html);
    }

    /**
     * A rule from proc to one receiving user must forward the file uploaded for proc, and not the
     * one uploaded for a second process.
     */
    @Test
    void ruleForwardsOnlyMatchingFiles() throws Exception {
        String other = unique("Q");
        process(other, "release");
        String receiver = unique("rcv");
        long receiverId = user(receiver, role(unique("rcvr"), Menu.DEVELOPERS));
        // Rule body: named per test, from proc, to the receiver's id, with an empty process list.
        String rule = "{\"ruleName\":\"" + unique("r") + "\",\"fromProcessCode\":\"" + proc + "\",\"users\":[" + receiverId + "],\"processes\":[]}";
        // an applicant who does not own the process is refused
        assertEquals(ResultStatus.PROC_NOT_EXIT.getCode(), postJson(applicant, "/owner/rule", rule).getIntValue("code"));
        // The owner, who owns proc, gets the same rule accepted.
        assertOk(postJson(owner, "/owner/rule", rule));
        // queryForObject needs exactly one rule row for proc. So the refused applicant request
        // stored nothing.
        long ruleId = jdbc.queryForObject("SELECT ID FROM t_rule WHERE FROM_PROCESS_CODE = ?", Long.class, proc);
        assertEquals(1, call(owner, get("/owner/rule/list")).getJSONObject("result").getIntValue("total"));

        String matching = unique("m") + ".txt";
        String unrelated = unique("u") + ".txt";
        // Both files go to the share area with upType proc. Only the first is attached to proc,
        // the rule's fromProcessCode.
        assertOk(call(owner, multipart("/rpa/sharefiles/commUpload").file(new MockMultipartFile("uploadFile", matching, null, "to forward".getBytes(StandardCharsets.UTF_8)))
                .param("upType", "proc").param("procCode", proc)));
        assertOk(call(owner, multipart("/rpa/sharefiles/commUpload").file(new MockMultipartFile("uploadFile", unrelated, null, "stays".getBytes(StandardCharsets.UTF_8)))
                .param("upType", "proc").param("procCode", other)));
        // The job runs outside any request, so the tenant is set by hand. It is cleared in finally
        // so it cannot carry over to later code on the same thread.
        TenantContextHolder.setTenantId("default");
        try {
            forwardFilesJob.execute();
        } finally {
            TenantContextHolder.clear();
        }
        // Forwarding creates a share-file row under the receiver's user id with LAST_OPER_TYPE
        // forward. queryForObject requires exactly one such row.
        assertEquals("forward", jdbc.queryForObject("SELECT LAST_OPER_TYPE FROM t_rpa_share_file WHERE CREATE_USER_ID = ? AND FILE_NAME = ?", String.class, receiverId, matching));
        // No row of the unrelated file is marked forward, under any user.
        assertEquals(0, jdbc.queryForObject("SELECT COUNT(*) FROM t_rpa_share_file WHERE FILE_NAME = ? AND LAST_OPER_TYPE = 'forward'", Integer.class, unrelated));
        // The rule's history shows one entry, whose receiveFileName is the matching file's name.
        JSONObject history = postJson(owner, "/owner/rule/file/history", "{\"ruleId\":" + ruleId + ",\"page\":1,\"size\":10}").getJSONObject("result");
        assertEquals(1, history.getIntValue("total"));
        assertEquals(matching, history.getJSONArray("items").getJSONObject(0).getString("receiveFileName"));
    }
}
