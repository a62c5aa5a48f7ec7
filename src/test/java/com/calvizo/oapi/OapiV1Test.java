/*
 * Drives the v1 open API end to end against the running application, one test per resource group.
 * A test first checks how tokens are issued, refreshed and refused. The others create data through
 * the API, confirm it through list endpoints and direct SQL on jdbc, change it, and delete it.
 * Most steps pair an API reply with a read of the table it should have touched, so a successful
 * reply alone is not taken as proof. v1 takes many edits and deletes as query parameters with PUT
 * and DELETE, not JSON bodies.
 */
package com.calvizo.oapi;

import com.alibaba.fastjson.JSONObject;
import com.calvizo.common.ResultStatus;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockMultipartFile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

/**
 * Open API v1 (/oapi/v1/...): the token, then each group's jobs with that token, on rows the test stores.
 */
class OapiV1Test extends OapiTestBase {

    /**
     * Prefix shared by every path in this class.
     */
    private static final String V1 = "/oapi/v1";

    @Test
    void tokenIsIssuedRefreshedAndChecked() throws Exception {
        // A wrong secret gives NOT_AUTHORIZED, and the null result shows that no token is handed
        // out with the refusal.
        JSONObject wrong = perform(get(V1 + "/token").param("accessKey", ACCESS_KEY).param("secretKey", "wrong"));
        assertEquals(ResultStatus.NOT_AUTHORIZED.getCode(), wrong.getIntValue("code"));
        assertNull(wrong.get("result"));

        JSONObject first = ok(token()).getJSONObject("result");
        // The issued access token must report expiresIn of exactly 7200.
        assertEquals(7200, first.getIntValue("expiresIn"));
        ok(perform(get(V1 + "/role/list").header("accesstoken", first.getString("accessToken"))));
        // No header and an unrecognised header are told apart: the first gives TOKEN_NOT_EXITS,
        // the second ACCESSTOKEN_INVALID_LOGIN.
        assertEquals(ResultStatus.TOKEN_NOT_EXITS.getCode(), perform(get(V1 + "/role/list")).getIntValue("code"));
        assertEquals(ResultStatus.ACCESSTOKEN_INVALID_LOGIN.getCode(),
                perform(get(V1 + "/role/list").header("accesstoken", "unknown")).getIntValue("code"));

        // the refresh token gives a new pair and ends the old one; it serves once
        JSONObject second = ok(perform(get(V1 + "/token").param("refreshToken", first.getString("refreshToken")))).getJSONObject("result");
        // Refreshing must produce a different access token, not return the old one.
        assertNotEquals(first.getString("accessToken"), second.getString("accessToken"));
        ok(perform(get(V1 + "/role/list").header("accesstoken", second.getString("accessToken"))));
        // After the refresh the first access token is rejected like an unknown one.
        assertEquals(ResultStatus.ACCESSTOKEN_INVALID_LOGIN.getCode(),
                perform(get(V1 + "/role/list").header("accesstoken", first.getString("accessToken"))).getIntValue("code"));
        // Reusing the same refresh token fails with the same code, so each refresh token works
        // once.
        assertEquals(ResultStatus.ACCESSTOKEN_INVALID_LOGIN.getCode(),
                perform(get(V1 + "/token").param("refreshToken", first.getString("refreshToken"))).getIntValue("code"));
    }

    @Test
    void withoutLicenceOnlyTheLicenceImportIsOpen() throws Exception {
        // The requests below are built on mvc directly so the tenantId header can name oapinolic,
        // a tenant with no licence row, while the token and the SIGNED step are still applied.
        String accessToken = token().getJSONObject("result").getString("accessToken");
        MockMultipartFile lic = new MockMultipartFile("licFile", "a.lic", "text/plain", "any licence text".getBytes());
        // a tenant without a licence row
        JSONObject refused = JSONObject.parseObject(mvc.perform(get(V1 + "/role/list").header("tenantId", "oapinolic")
                .header("accesstoken", accessToken).with(SIGNED)).andReturn().getResponse().getContentAsString());
        // Ordinary endpoints for that tenant answer NO_LICENSE.
        assertEquals(ResultStatus.NO_LICENSE.getCode(), refused.getIntValue("code"));
        JSONObject imported = JSONObject.parseObject(mvc.perform(multipart(V1 + "/lic/import").file(lic).header("tenantId", "oapinolic")
                .header("accesstoken", accessToken).with(SIGNED)).andReturn().getResponse().getContentAsString());
        // The import is not blocked by the licence check: arbitrary text reaches licence parsing
        // and is rejected as LIC_STATUS_INVALID instead. The third argument prints the full reply
        // if the assertion fails.
        assertEquals(ResultStatus.LIC_STATUS_INVALID.getCode(), imported.getIntValue("code"), imported.toJSONString());
    }

    @Test
    void departments() throws Exception {
        // The value from letters() becomes the new department's own segment of the org code.
        String code = letters();
        String name = unique("dept");
        ok(call(json(post(V1 + "/orgDef/addOrg"), "{\"curCode\":\"" + code + "\",\"parentOrgCode\":\"-HQ-\",\"curName\":\"" + name + "\"}")));
        long id = id("t_org_def", "ORG_CODE", "-HQ-" + code + "-");
        assertTrue(ok(call(get(V1 + "/orgDef/list").param("size", "100"))).toJSONString().contains("-HQ-" + code + "-"));
        ok(call(json(put(V1 + "/orgDef/editOrgDef"), "{\"id\":" + id + ",\"curName\":\"" + name + "x\"}")));
        // The name is stored as a path through the parent's name, so renaming to namex under
        // Headquarters yields -Headquarters-namex-.
        assertEquals("-Headquarters-" + name + "x-", jdbc.queryForObject("SELECT ORG_NAME FROM t_org_def WHERE ID = ?", String.class, id));

        // a department with users is kept
        sysUser(unique("member"), "-HQ-" + code + "-");
        // While a user belongs to the department, the delete is refused with some non-zero code.
        assertNotEquals(0, call(delete(V1 + "/orgDef/delOrgDef").param("id", String.valueOf(id))).getIntValue("code"));
        // The member is removed with SQL so the second delete can succeed.
        jdbc.update("DELETE FROM t_user WHERE ORG_CODE = ? AND TENANT_ID = ?", "-HQ-" + code + "-", TENANT);
        ok(call(delete(V1 + "/orgDef/delOrgDef").param("id", String.valueOf(id))));
        assertEquals(0, jdbc.queryForObject("SELECT COUNT(*) FROM t_org_def WHERE ID = ?", Integer.class, id));
    }

    @Test
    void usersAndRoles() throws Exception {
        String name = unique("ou");
        ok(call(json(post(V1 + "/user"), "{\"userName\":\"" + name + "\",\"userPassword\":\"Passw0rd!23\",\"roleId\":" + roleId
                + ",\"orgCode\":\"-HQ-\"}")));
        long id = id("t_user", "USER_NAME", name);
        // A user created through the open API is stored with USER_SOURCE thrid, spelling as
        // stored. Below, a user made by sysUser is refused on delete with USER_IS_NOT_A_THIRD_DE.
        assertEquals("thrid", jdbc.queryForObject("SELECT USER_SOURCE FROM t_user WHERE ID = ?", String.class, id));
        // A lookup by the unique name must find exactly one user.
        assertEquals(1, ok(call(get(V1 + "/user").param("userName", name))).getJSONObject("result").getIntValue("total"));
        ok(call(json(put(V1 + "/user"), "{\"id\":" + id + ",\"userAlias\":\"Renamed\"}")));
        assertEquals("Renamed", jdbc.queryForObject("SELECT USER_ALIAS FROM t_user WHERE ID = ?", String.class, id));
        ok(call(delete(V1 + "/user").param("id", String.valueOf(id))));
        assertEquals(0, jdbc.queryForObject("SELECT COUNT(*) FROM t_user WHERE ID = ?", Integer.class, id));

        // a user made outside the open API stays
        String sys = unique("sys");
        sysUser(sys, "-HQ-");
        assertEquals(ResultStatus.USER_IS_NOT_A_THIRD_DE.getCode(),
                call(delete(V1 + "/user").param("id", String.valueOf(id("t_user", "USER_NAME", sys)))).getIntValue("code"));

        // The role listing must include the role named oapit-all.
        assertTrue(ok(call(get(V1 + "/role/list").param("size", "100"))).toJSONString().contains("oapit-all"));
    }

    @Test
    void assets() throws Exception {
        String name = unique("asset");
        // robotsNo -all- binds the asset to no single robot, so no robot needs registering first.
        ok(call(json(post(V1 + "/asset"), "{\"assetName\":\"" + name + "\",\"assetType\":\"passwd\",\"assetValue\":\"s3cret\","
                + "\"robotsNo\":\"-all-\",\"isClientEdit\":\"yes\",\"orgCode\":\"-HQ-\"}")));
        long id = id("t_rpa_asset", "ASSET_NAME", name);
        // The v1 edit identifies the asset by name and takes the new value as request parameters.
        ok(call(put(V1 + "/asset").param("assetName", name).param("assetValue", "n3w")));
        JSONObject listed = ok(call(get(V1 + "/asset/list").param("assetName", name).param("page", "1").param("size", "10")));
        assertEquals("n3w", listed.getJSONObject("result").getJSONArray("items").getJSONObject(0).getString("assetValue"));
        JSONObject vlog = ok(call(get(V1 + "/asset/vlog").param("assetId", String.valueOf(id))));
        // After one create and one edit, the value log holds 2 entries.
        assertEquals(2, vlog.getJSONObject("result").getIntValue("total"));
        // Delete is given both the id and the name of the asset.
        ok(call(delete(V1 + "/asset").param("assetId", String.valueOf(id)).param("assetName", name)));
        assertEquals(0, jdbc.queryForObject("SELECT COUNT(*) FROM t_rpa_asset WHERE ID = ?", Integer.class, id));
    }

    @Test
    void queuesAndItems() throws Exception {
        String robot = unique("R");
        // The queue below names this robot in robotsNo, so the robot is registered first.
        robot(robot, "robot");
        String queue = unique("queue");
        ok(call(json(post(V1 + "/queue"), "{\"queueName\":\"" + queue + "\",\"queueMaxItems\":10,\"robotsNo\":\"" + robot + "\",\"orgCode\":\"-HQ-\"}")));
        assertEquals(1, ok(call(get(V1 + "/queue").param("queueName", queue).param("page", "1").param("size", "10"))).getJSONObject("result").getIntValue("total"));
        ok(call(json(post(V1 + "/queue/item"), "{\"queueName\":\"" + queue + "\",\"priority\":\"high\",\"keys\":\"[{\\\"key\\\":\\\"order\\\",\\\"value\\\":\\\"A-1\\\"}]\"}")));
        JSONObject items = ok(call(get(V1 + "/queue/item").param("queueName", queue))).getJSONObject("result");
        assertEquals(1, items.getIntValue("total"));
        assertEquals("A-1", items.getJSONArray("items").getJSONObject(0).getString("order"));
        // Pop must return the one queued item, the same itemNo the listing showed.
        String itemNo = ok(call(get(V1 + "/queue/item/pop").param("queueName", queue))).getJSONObject("result").getString("itemNo");
        assertEquals(items.getJSONArray("items").getJSONObject(0).getString("itemNo"), itemNo);
        // Setting success is accepted; trying to set running afterwards is refused with
        // STATUS_ERROR.
        ok(call(json(put(V1 + "/queue/item"), "{\"queueName\":\"" + queue + "\",\"itemNo\":\"" + itemNo + "\",\"status\":\"success\"}")));
        assertEquals(ResultStatus.STATUS_ERROR.getCode(), call(json(put(V1 + "/queue/item"),
                "{\"queueName\":\"" + queue + "\",\"itemNo\":\"" + itemNo + "\",\"status\":\"running\"}")).getIntValue("code"));
        // Item delete takes a JSON body naming items in an array, unlike the parameter-based calls
        // around it.
        ok(call(json(delete(V1 + "/queue/item"), "{\"queueName\":\"" + queue + "\",\"items\":[\"" + itemNo + "\"]}")));
        // The queue is cleared before it is deleted.
        ok(call(put(V1 + "/queue/clear").param("queueName", queue)));
        ok(call(delete(V1 + "/queue").param("queueName", queue)));
        assertEquals(0, jdbc.queryForObject("SELECT COUNT(*) FROM t_rpa_queues WHERE QUEUE_NAME = ?", Integer.class, queue));
    }

    @Test
    void robotsAndStudios() throws Exception {
        String agentNo = unique("R");
        long robot = robot(agentNo, "robot");
        // The tx parameter, given the agent number, filters the robot list down to this one robot.
        JSONObject listed = ok(call(get(V1 + "/robot").param("tx", agentNo))).getJSONObject("result");
        assertEquals(1, listed.getIntValue("total"));
        // Each listed robot must carry a licDateExpiry key, whatever its value.
        assertTrue(listed.getJSONArray("items").getJSONObject(0).containsKey("licDateExpiry"));
        assertEquals(agentNo, ok(call(get(V1 + "/robot/detail").param("id", String.valueOf(robot)))).getJSONObject("result").getString("agentNo"));
        ok(call(json(put(V1 + "/robot"), "{\"id\":" + robot + ",\"robotAlias\":\"renamed\"}")));
        assertEquals("renamed", jdbc.queryForObject("SELECT AGENT_ALIAS FROM t_cda_agent WHERE ID = ?", String.class, robot));
        // The run log is read without any filter and must be empty.
        assertEquals(0, ok(call(get(V1 + "/robot/runlog"))).getJSONObject("result").getIntValue("total"));
        // Unbinding removes the agent row itself, not just a flag, as the count of 0 shows.
        ok(call(put(V1 + "/robot/unbind").param("ids", String.valueOf(robot))));
        assertEquals(0, jdbc.queryForObject("SELECT COUNT(*) FROM t_cda_agent WHERE ID = ?", Integer.class, robot));

        String studioNo = unique("S");
        // Studios are agent rows too, registered with type studio and read back from t_cda_agent.
        long studio = robot(studioNo, "studio");
        // studioAlias, given the agent number, finds exactly one studio.
        assertEquals(1, ok(call(get(V1 + "/studio").param("studioAlias", studioNo))).getJSONObject("result").getIntValue("total"));
        ok(call(put(V1 + "/studio").param("id", String.valueOf(studio)).param("studioAlias", "dev box")));
        assertEquals("dev box", jdbc.queryForObject("SELECT AGENT_ALIAS FROM t_cda_agent WHERE ID = ?", String.class, studio));
        ok(call(put(V1 + "/studio/unbind").param("ids", String.valueOf(studio))));
        assertEquals(0, jdbc.queryForObject("SELECT COUNT(*) FROM t_cda_agent WHERE ID = ?", Integer.class, studio));
    }

    @Test
    void licences() throws Exception {
        // The device-code reply must contain a serverDcode field.
        assertTrue(ok(call(get(V1 + "/lic/dcode"))).getJSONObject("result").containsKey("serverDcode"));
        // The licence listing must include the OAPIT-LIC entry.
        assertTrue(ok(call(get(V1 + "/lic/info").param("size", "100"))).toJSONString().contains("OAPIT-LIC"));
        MockMultipartFile lic = new MockMultipartFile("licFile", "a.lic", "text/plain", "any licence text".getBytes());
        // Arbitrary text is refused as LIC_STATUS_INVALID.
        assertEquals(ResultStatus.LIC_STATUS_INVALID.getCode(), call(multipart(V1 + "/lic/import").file(lic)).getIntValue("code"));
        String licSn = unique("DEL");
        // A licence row is inserted directly with STATUS 0 so there is a row to delete without
        // importing a real licence.
        jdbc.update("INSERT INTO t_license (LIC_SN, IS_INCLUDE_PLATFORM, STATUS, TENANT_ID) VALUES (?, 'no', 0, ?)", licSn, TENANT);
        ok(call(delete(V1 + "/lic/del").param("licSn", licSn)));
        assertEquals(0, jdbc.queryForObject("SELECT COUNT(*) FROM t_license WHERE LIC_SN = ?", Integer.class, licSn));
    }

    @Test
    void processesSchedulesAndJobs() throws Exception {
        String dev = unique("dev");
        sysUser(dev, "-HQ-");
        String proc = unique("proc");
        // The package goes in the procFile part, uploaded on behalf of the user created just
        // above.
        ok(call(multipart(V1 + "/process/upload").file(new MockMultipartFile("procFile", proc + ".ipkg", "application/octet-stream", ipkg(proc)))
                .param("userId", String.valueOf(id("t_user", "USER_NAME", dev)))));
        long procId = id("t_rpa_process", "PROC_CODE", proc);
        assertEquals(1, ok(call(get(V1 + "/process").param("procName", proc))).getJSONObject("result").getIntValue("total"));
        // The first upload's version is read back as 1.0.1.
        assertEquals("1.0.1", ok(call(get(V1 + "/process/version").param("procId", String.valueOf(procId))))
                .getJSONObject("result").getJSONArray("items").getJSONObject(0).getString("procVer"));
        // Uploading the same process again at 1.1 makes the process list show 1.1 as its version.
        ok(call(multipart(V1 + "/process/upload").file(new MockMultipartFile("procFile", proc + ".ipkg", "application/octet-stream", ipkg(proc, "1.1")))
                .param("userId", String.valueOf(id("t_user", "USER_NAME", dev)))));
        assertEquals("1.1", ok(call(get(V1 + "/process").param("procName", proc))).getJSONObject("result").getJSONArray("items").getJSONObject(0).getString("procVer"));
        // This package has no parameters, so the result serialises to [].
        assertEquals("[]", ok(call(post(V1 + "/process/params").param("procCode", proc))).getString("result"));

        String robot = unique("R");
        long robotId = robot(robot, "robot");
        // The schedule pins version 1.0.1 even though 1.1 is now current. The expression fires
        // daily at 02:00.
        ok(call(post(V1 + "/schedule/add").param("schName", unique("sch")).param("procCode", proc).param("scheduleExpre", "0 0 2 * * ?")
                .param("execRobotsNo", robot).param("procVer", "1.0.1").param("schJobNums", "5")));
        // queryForObject fails unless exactly one schedule row exists for this process.
        long sch = jdbc.queryForObject("SELECT ID FROM t_rpa_process_schedule WHERE PROC_CODE = ?", Long.class, proc);
        // A non-null JOB_INFO_ID shows the schedule was tied to a job record when added.
        assertNotEquals(null, jdbc.queryForObject("SELECT JOB_INFO_ID FROM t_rpa_process_schedule WHERE ID = ?", Integer.class, sch));
        assertTrue(ok(call(get(V1 + "/schedule/list").param("size", "100"))).toJSONString().contains(proc));
        // Status is switched to 1, checked in the table, then switched back to 0.
        ok(call(put(V1 + "/schedule/changeStatus").param("id", String.valueOf(sch)).param("status", "1")));
        assertEquals(1, jdbc.queryForObject("SELECT STATUS FROM t_rpa_process_schedule WHERE ID = ?", Integer.class, sch));
        ok(call(put(V1 + "/schedule/changeStatus").param("id", String.valueOf(sch)).param("status", "0")));

        // a job from the schedule, one for the process and robot, their lists, stop, retry and delete
        ok(call(post(V1 + "/job/create").param("id", String.valueOf(sch))));
        // Creating a job from the schedule must yield exactly one job row linked by SCHEDULE_ID.
        long job = jdbc.queryForObject("SELECT ID FROM t_rpa_job WHERE SCHEDULE_ID = ?", Long.class, sch);
        // A second job is saved for the process with the robot's id as performTerminal.
        ok(call(json(post(V1 + "/job/savejob"), "{\"procCode\":\"" + proc + "\",\"performTerminal\":\"" + robotId + "\"}")));
        JSONObject jobs = ok(call(get(V1 + "/job").param("id", String.valueOf(procId)))).getJSONObject("result");
        // Both jobs are listed for the process, and the first listed is still pending.
        assertEquals(2, jobs.getIntValue("total"));
        assertEquals("pending", jobs.getJSONArray("items").getJSONObject(0).getString("status"));
        assertTrue(ok(call(get(V1 + "/job/list").param("size", "100"))).toJSONString().contains(proc));
        String foreign = unique("proc");
        // A process under org -001- is inserted directly; listing its jobs is refused with
        // USER_AUTHORITY_INSUFFICIENT.
        jdbc.update("INSERT INTO t_rpa_process (PROC_CODE, PROC_NAME, ORG_CODE, TENANT_ID) VALUES (?, ?, '-001-', ?)", foreign, foreign, TENANT);
        assertEquals(ResultStatus.USER_AUTHORITY_INSUFFICIENT.getCode(),
                call(get(V1 + "/job").param("id", String.valueOf(id("t_rpa_process", "PROC_CODE", foreign)))).getIntValue("code"));
        // The job is stopped and then forced to failed with SQL, the state the retry call is given
        // here.
        ok(call(post(V1 + "/job/stop").param("id", String.valueOf(job))));
        jdbc.update("UPDATE t_rpa_job SET STATUS = 'failed' WHERE ID = ?", job);
        ok(call(post(V1 + "/job/retry").param("id", String.valueOf(job))));
        // Retry adds a new job row rather than reusing the old one: schedule job plus saved job
        // plus retry job gives 3.
        assertEquals(3, jdbc.queryForObject("SELECT COUNT(*) FROM t_rpa_job WHERE PROC_CODE = ?", Integer.class, proc));
        ok(call(delete(V1 + "/job").param("id", String.valueOf(job))));
        assertEquals(0, jdbc.queryForObject("SELECT COUNT(*) FROM t_rpa_job WHERE ID = ?", Integer.class, job));

        // Deleting the process removes its row and writes exactly one row for it to
        // t_rpa_process_del.
        ok(call(delete(V1 + "/process").param("id", String.valueOf(procId))));
        assertEquals(0, jdbc.queryForObject("SELECT COUNT(*) FROM t_rpa_process WHERE ID = ?", Integer.class, procId));
        assertEquals(1, jdbc.queryForObject("SELECT COUNT(*) FROM t_rpa_process_del WHERE PROC_CODE = ?", Integer.class, proc));
    }

    @Test
    void shareFiles() throws Exception {
        String user = unique("fu");
        sysUser(user, "-HQ-");
        String userId = String.valueOf(id("t_user", "USER_NAME", user));
        // The file goes in the uploadFile part with tag erp, owned by the user created above.
        ok(call(multipart(V1 + "/share/file").file(new MockMultipartFile("uploadFile", "report.txt", "text/plain", "hello erp".getBytes()))
                .param("userId", userId).param("fileTag", "erp")));
        JSONObject listed = ok(call(get(V1 + "/share/file").param("userId", userId))).getJSONObject("result");
        assertEquals(1, listed.getIntValue("total"));
        // The share file's id is taken from the listing for the delete at the end.
        long id = listed.getJSONArray("items").getJSONObject(0).getLongValue("id");

        // Downloads are sent on mvc directly because their body is the file content, not a JSON
        // reply to parse.
        String token = token().getJSONObject("result").getString("accessToken");
        assertEquals("hello erp", mvc.perform(get(V1 + "/share/file/download").header("tenantId", TENANT).header("accesstoken", token)
                .param("fileName", "report.txt").param("userName", user).param("userId", userId).with(SIGNED)).andReturn().getResponse().getContentAsString());
        // A batch download by tag and name returns a ZIP archive, recognised by its first two
        // bytes PK.
        byte[] zip = mvc.perform(post(V1 + "/share/file/batchDownload").header("tenantId", TENANT).header("accesstoken", token)
                .param("fileTag", "erp").param("fileName", "report").param("userId", userId).with(SIGNED)).andReturn().getResponse().getContentAsByteArray();
        assertEquals("PK", new String(zip, 0, 2, StandardCharsets.ISO_8859_1));

        // After deleting by id, the user's file list is empty again.
        ok(call(delete(V1 + "/share/file").param("id", String.valueOf(id))));
        assertEquals(0, ok(call(get(V1 + "/share/file").param("userId", userId))).getJSONObject("result").getIntValue("total"));
    }
}
