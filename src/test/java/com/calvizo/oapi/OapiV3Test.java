/*
 * Exercises open API v3, the v2 share-file endpoints, and the cloud-mall calls against the running
 * application. v3 sends edits and deletes as POST requests with JSON bodies. Several tests check
 * where v3 differs from v1: top-level departments, licence seats bound to users, deletion of users
 * created outside the open API, and schedules that accept each robot once and only robots of the
 * process's client series. Share files are addressed by user name or by process code. Each step is
 * confirmed through the API and, where the effect lies in a table, through a SQL read on jdbc.
 */
package com.calvizo.oapi;

import com.alibaba.fastjson.JSONObject;
import com.calvizo.common.ResultStatus;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockMultipartFile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

/**
 * Open API v3 (POST bodies), the v2 share files by user or process, and the cloud-mall calls.
 */
class OapiV3Test extends OapiTestBase {

    /**
     * Prefix for the v3 paths.
     */
    private static final String V3 = "/oapi/v3";
    /**
     * v2 is used only for the share-file endpoints.
     */
    private static final String V2 = "/oapi/v2";

    private int count(String sql, Object... args) {
        return jdbc.queryForObject(sql, Integer.class, args);
    }

    @Test
    void departmentsUsersAndRoles() throws Exception {
        // a top-level department can be made in v3
        String top = letters();
        // Without a parentOrgCode the department is top-level: its code is just -code- and its
        // PARENT_ORG_ID is 0.
        ok(call(json(post(V3 + "/orgDef/addOrg"), "{\"curCode\":\"" + top + "\",\"curName\":\"" + unique("top") + "\"}")));
        long topId = id("t_org_def", "ORG_CODE", "-" + top + "-");
        assertEquals(0L, jdbc.queryForObject("SELECT PARENT_ORG_ID FROM t_org_def WHERE ID = ?", Long.class, topId));
        String name = unique("dept");
        ok(call(json(post(V3 + "/orgDef/editOrgDef"), "{\"id\":" + topId + ",\"curName\":\"" + name + "\"}")));
        // A top-level department has no parent name in front, so its stored name is -name-.
        assertEquals("-" + name + "-", jdbc.queryForObject("SELECT ORG_NAME FROM t_org_def WHERE ID = ?", String.class, topId));
        assertTrue(ok(call(get(V3 + "/orgDef/list").param("size", "100"))).toJSONString().contains(name));

        // user add binds the studio and assistant seats; delete frees them
        String user = unique("u3");
        // With studioAuth and asstAuth both true the user takes two seats, seen as two
        // t_license_user rows.
        ok(call(json(post(V3 + "/user/add"), "{\"userName\":\"" + user + "\",\"userPassword\":\"Passw0rd!23\",\"roleId\":" + roleId
                + ",\"orgCode\":\"-" + top + "-\",\"studioAuth\":true,\"asstAuth\":true}")));
        long userId = id("t_user", "USER_NAME", user);
        assertEquals(2, count("SELECT COUNT(*) FROM t_license_user WHERE USER_ID = ?", userId));
        assertEquals(1, ok(call(get(V3 + "/user").param("userName", user))).getJSONObject("result").getIntValue("total"));
        // Keeping studioAuth and dropping asstAuth leaves one seat row.
        ok(call(json(post(V3 + "/user/edit"), "{\"id\":" + userId + ",\"userAlias\":\"Renamed\",\"studioAuth\":true,\"asstAuth\":false}")));
        assertEquals("Renamed", jdbc.queryForObject("SELECT USER_ALIAS FROM t_user WHERE ID = ?", String.class, userId));
        assertEquals(1, count("SELECT COUNT(*) FROM t_license_user WHERE USER_ID = ?", userId));

        // The department still holds the user, so the delete is refused. After the user is deleted
        // its seats are freed and the department delete succeeds.
        assertNotEquals(0, call(json(post(V3 + "/orgDef/delOrgDef"), "{\"id\":" + topId + "}")).getIntValue("code"));
        ok(call(json(post(V3 + "/user/del"), "{\"id\":" + userId + "}")));
        assertEquals(0, count("SELECT COUNT(*) FROM t_license_user WHERE USER_ID = ?", userId));
        ok(call(json(post(V3 + "/orgDef/delOrgDef"), "{\"id\":" + topId + "}")));
        assertEquals(0, count("SELECT COUNT(*) FROM t_org_def WHERE ID = ?", topId));

        // v3 deletes users made outside the open API too
        String sys = unique("sys");
        sysUser(sys, "-HQ-");
        // The same deletion that v1 refuses with USER_IS_NOT_A_THIRD_DE succeeds here.
        ok(call(json(post(V3 + "/user/del"), "{\"id\":" + id("t_user", "USER_NAME", sys) + "}")));

        assertTrue(ok(call(get(V3 + "/role/list").param("size", "100"))).toJSONString().contains("oapit-all"));
    }

    @Test
    void assetsAndQueues() throws Exception {
        String robot = unique("R");
        robot(robot, "robot");
        String asset = unique("asset");
        ok(call(json(post(V3 + "/asset/add"), "{\"assetName\":\"" + asset + "\",\"assetType\":\"text\",\"assetValue\":\"one\",\"robotsNo\":\""
                + robot + "\",\"isClientEdit\":\"yes\",\"orgCode\":\"-HQ-\"}")));
        long assetId = id("t_rpa_asset", "ASSET_NAME", asset);
        // The asset row stores AGENT_ALIAS for the robot named in robotsNo, which here equals the
        // agent number followed by -alias.
        assertEquals(robot + "-alias", jdbc.queryForObject("SELECT AGENT_ALIAS FROM t_rpa_asset WHERE ID = ?", String.class, assetId));
        ok(call(json(post(V3 + "/asset/edit"), "{\"assetName\":\"" + asset + "\",\"assetValue\":\"two\"}")));
        assertEquals("two", ok(call(get(V3 + "/asset/list").param("assetName", asset).param("page", "1").param("size", "10")))
                .getJSONObject("result").getJSONArray("items").getJSONObject(0).getString("assetValue"));
        // One create and one edit give 2 value-log entries.
        assertEquals(2, ok(call(get(V3 + "/asset/vlog").param("assetId", String.valueOf(assetId)))).getJSONObject("result").getIntValue("total"));
        ok(call(json(post(V3 + "/asset/del"), "{\"assetId\":" + assetId + "}")));
        assertEquals(0, count("SELECT COUNT(*) FROM t_rpa_asset WHERE ID = ?", assetId));

        // v3 queues take every robot
        String queue = unique("queue");
        // robotsNo -all- makes the queue available to every robot.
        ok(call(json(post(V3 + "/queue/add"), "{\"queueName\":\"" + queue + "\",\"queueMaxItems\":10,\"robotsNo\":\"-all-\",\"orgCode\":\"-HQ-\"}")));
        assertEquals(1, ok(call(get(V3 + "/queue").param("queueName", queue).param("page", "1").param("size", "10"))).getJSONObject("result").getIntValue("total"));
        ok(call(json(post(V3 + "/queue/addItem"), "{\"queueName\":\"" + queue + "\",\"priority\":\"low\",\"keys\":\"[{\\\"key\\\":\\\"k\\\",\\\"value\\\":\\\"v\\\"}]\"}")));
        // The popped item is still counted by the item listing, total 1, so pop does not remove
        // it.
        String itemNo = ok(call(get(V3 + "/queue/item/pop").param("queueName", queue))).getJSONObject("result").getString("itemNo");
        assertEquals(1, ok(call(get(V3 + "/queue/item").param("queueName", queue))).getJSONObject("result").getIntValue("total"));
        // The item's status is set to failed via editItem before it is deleted.
        ok(call(json(post(V3 + "/queue/editItem"), "{\"queueName\":\"" + queue + "\",\"itemNo\":\"" + itemNo + "\",\"status\":\"failed\"}")));
        ok(call(json(post(V3 + "/queue/delItem"), "{\"queueName\":\"" + queue + "\",\"items\":[\"" + itemNo + "\"]}")));
        ok(call(json(post(V3 + "/queue/clear"), "{\"queueName\":\"" + queue + "\"}")));
        ok(call(json(post(V3 + "/queue/del"), "{\"queueName\":\"" + queue + "\"}")));
        assertEquals(0, count("SELECT COUNT(*) FROM t_rpa_queues WHERE QUEUE_NAME = ?", queue));
    }

    @Test
    void robotsStudiosAndLicences() throws Exception {
        String agentNo = unique("R");
        long robot = robot(agentNo, "robot");
        long studio = robot(unique("S"), "studio");
        assertEquals(1, ok(call(get(V3 + "/robot").param("tx", agentNo))).getJSONObject("result").getIntValue("total"));
        ok(call(get(V3 + "/robot/detail").param("id", String.valueOf(robot))));
        // Asking for robot detail with a studio's id gives EXT_ROBOT_NOT_FIND: detail resolves
        // only robot-type agents.
        assertEquals(ResultStatus.EXT_ROBOT_NOT_FIND.getCode(), call(get(V3 + "/robot/detail").param("id", String.valueOf(studio))).getIntValue("code"));
        ok(call(json(post(V3 + "/robot/edit"), "{\"id\":" + robot + ",\"robotAlias\":\"renamed\"}")));
        assertEquals("renamed", jdbc.queryForObject("SELECT AGENT_ALIAS FROM t_cda_agent WHERE ID = ?", String.class, robot));
        ok(call(get(V3 + "/robot/runlog")));
        // ids is passed as a string inside the JSON body.
        ok(call(json(post(V3 + "/robot/edit/unbind"), "{\"ids\":\"" + robot + "\"}")));

        ok(call(get(V3 + "/studio").param("id", String.valueOf(studio))));
        ok(call(json(post(V3 + "/studio/edit"), "{\"id\":" + studio + ",\"studioAlias\":\"dev box\"}")));
        assertEquals("dev box", jdbc.queryForObject("SELECT AGENT_ALIAS FROM t_cda_agent WHERE ID = ?", String.class, studio));
        ok(call(json(post(V3 + "/studio/unbind"), "{\"ids\":\"" + studio + "\"}")));
        // Both agent rows, robot and studio, must be gone after their unbind calls.
        assertEquals(0, count("SELECT COUNT(*) FROM t_cda_agent WHERE ID IN (?, ?)", robot, studio));

        assertTrue(ok(call(get(V3 + "/lic/dcode"))).getJSONObject("result").containsKey("serverDcode"));
        assertTrue(ok(call(get(V3 + "/lic/info").param("size", "100"))).toJSONString().contains("OAPIT-LIC"));
        MockMultipartFile lic = new MockMultipartFile("licFile", "a.lic", "text/plain", "any licence text".getBytes());
        assertEquals(ResultStatus.LIC_STATUS_INVALID.getCode(), call(multipart(V3 + "/lic/import").file(lic)).getIntValue("code"));
        String licSn = unique("DEL");
        jdbc.update("INSERT INTO t_license (LIC_SN, IS_INCLUDE_PLATFORM, STATUS, TENANT_ID) VALUES (?, 'no', 0, ?)", licSn, TENANT);
        ok(call(json(post(V3 + "/lic/del"), "{\"licSn\":\"" + licSn + "\"}")));
        assertEquals(0, count("SELECT COUNT(*) FROM t_license WHERE LIC_SN = ?", licSn));
    }

    @Test
    void processesSchedulesAndJobs() throws Exception {
        String dev = unique("dev");
        sysUser(dev, "-HQ-");
        String proc = unique("proc");
        ok(call(multipart(V3 + "/process/upload").file(new MockMultipartFile("procFile", proc + ".ipkg", "application/octet-stream", ipkg(proc)))
                .param("userId", String.valueOf(id("t_user", "USER_NAME", dev)))));
        long procId = id("t_rpa_process", "PROC_CODE", proc);
        assertEquals(1, ok(call(get(V3 + "/process").param("procName", proc))).getJSONObject("result").getIntValue("total"));
        assertEquals(1, ok(call(get(V3 + "/process/version").param("procId", String.valueOf(procId)))).getJSONObject("result").getIntValue("total"));
        ok(call(multipart(V3 + "/process/upload").file(new MockMultipartFile("procFile", proc + ".ipkg", "application/octet-stream", ipkg(proc, "1.1")))
                .param("userId", String.valueOf(id("t_user", "USER_NAME", dev)))));
        assertEquals("1.1", ok(call(get(V3 + "/process").param("procName", proc))).getJSONObject("result").getJSONArray("items").getJSONObject(0).getString("procVer"));
        // The process parameters are requested with a JSON body here, and this package has none,
        // so the result is [].
        assertEquals("[]", ok(call(json(post(V3 + "/process/params"), "{\"procCode\":\"" + proc + "\"}"))).getString("result"));

        // the schedule takes each robot once, and only robots of the process's client series
        String robot = unique("R");
        long robotId = robot(robot, "robot");
        String other = unique("R");
        robot(other, "robot");
        // Changing this robot's CLIENT_SERIES makes it differ from the process's series, so a
        // schedule naming it is refused below.
        jdbc.update("UPDATE t_cda_agent SET CLIENT_SERIES = 'RPA20.3' WHERE AGENT_NO = ?", other);
        // Template with two %s slots, the schedule name and the robot list; schJobNums is a JSON
        // number here.
        String schedule = "{\"schName\":\"%s\",\"procCode\":\"" + proc + "\",\"scheduleExpre\":\"0 0 3 * * ?\",\"execRobotsNo\":\"%s\",\"procVer\":\"1.0.1\",\"schJobNums\":2}";
        assertNotEquals(0, call(json(post(V3 + "/schedule/add"), String.format(schedule, unique("sch"), other))).getIntValue("code"));
        ok(call(json(post(V3 + "/schedule/add"), String.format(schedule, unique("sch"), robot + "," + robot))));
        // The refused add left no row, so exactly one schedule exists for the process, as
        // queryForObject requires.
        long sch = jdbc.queryForObject("SELECT ID FROM t_rpa_process_schedule WHERE PROC_CODE = ?", Long.class, proc);
        assertEquals("-" + robot + "-", jdbc.queryForObject("SELECT EXEC_ROBOTS_NO FROM t_rpa_process_schedule WHERE ID = ?", String.class, sch));
        assertTrue(ok(call(get(V3 + "/schedule/list").param("size", "100"))).toJSONString().contains(proc));
        ok(call(json(post(V3 + "/schedule/changeStatus"), "{\"id\":" + sch + ",\"status\":1}")));
        // The helper reads the single STATUS value, which must now be 1.
        assertEquals(1, count("SELECT STATUS FROM t_rpa_process_schedule WHERE ID = ?", sch));

        ok(call(json(post(V3 + "/job/create"), "{\"id\":" + sch + "}")));
        long job = jdbc.queryForObject("SELECT ID FROM t_rpa_job WHERE SCHEDULE_ID = ?", Long.class, sch);
        ok(call(json(post(V3 + "/job/savejob"), "{\"procCode\":\"" + proc + "\",\"performTerminal\":\"" + robotId + "\"}")));
        // The schedule job and the saved job give a total of 2 for the process.
        assertEquals(2, ok(call(get(V3 + "/job").param("id", String.valueOf(procId)))).getJSONObject("result").getIntValue("total"));
        assertTrue(ok(call(get(V3 + "/job/list").param("size", "100"))).toJSONString().contains(proc));
        // the jobs of a process outside the application's department are refused
        String foreign = unique("proc");
        // A process under org -001- lies outside the application's department; listing its jobs is
        // refused.
        jdbc.update("INSERT INTO t_rpa_process (PROC_CODE, PROC_NAME, ORG_CODE, TENANT_ID) VALUES (?, ?, '-001-', ?)", foreign, foreign, TENANT);
        assertEquals(ResultStatus.USER_AUTHORITY_INSUFFICIENT.getCode(),
                call(get(V3 + "/job").param("id", String.valueOf(id("t_rpa_process", "PROC_CODE", foreign)))).getIntValue("code"));
        ok(call(json(post(V3 + "/job/stop"), "{\"id\":" + job + "}")));
        jdbc.update("UPDATE t_rpa_job SET STATUS = 'failed' WHERE ID = ?", job);
        ok(call(json(post(V3 + "/job/retry"), "{\"id\":" + job + "}")));
        // Retry adds a third job row for the process.
        assertEquals(3, count("SELECT COUNT(*) FROM t_rpa_job WHERE PROC_CODE = ?", proc));
        ok(call(json(post(V3 + "/job/del"), "{\"id\":" + job + "}")));
        assertEquals(0, count("SELECT COUNT(*) FROM t_rpa_job WHERE ID = ?", job));

        ok(call(json(post(V3 + "/process/del"), "{\"id\":" + procId + "}")));
        assertEquals(0, count("SELECT COUNT(*) FROM t_rpa_process WHERE ID = ?", procId));
    }

    @Test
    void shareFilesByUserOrProcess() throws Exception {
        String user = unique("fu");
        sysUser(user, "-HQ-");
        String proc = unique("proc");
        // The process is inserted directly, only to serve as the owner of share files.
        jdbc.update("INSERT INTO t_rpa_process (PROC_CODE, PROC_NAME, ORG_CODE, TENANT_ID) VALUES (?, ?, '-HQ-', ?)", proc, proc, TENANT);
        String token = token().getJSONObject("result").getString("accessToken");

        // v2: a second upload of the same name is kept apart unless it overwrites
        for (String[] upload : new String[][]{{"one", "no"}, {"two", "no"}, {"three", "yes"}}) {
            ok(call(multipart(V2 + "/share/file").file(new MockMultipartFile("uploadFile", "a.txt", "text/plain", upload[0].getBytes()))
                    .param("userName", user).param("isOverwrite", upload[1])));
        }
        // A file owned by the process is not counted under the user, whose total stays 2.
        ok(call(multipart(V2 + "/share/file").file(new MockMultipartFile("uploadFile", "p.txt", "text/plain", "proc".getBytes())).param("procCode", proc)));
        JSONObject userFiles = ok(call(get(V2 + "/share/file").param("userName", user))).getJSONObject("result");
        assertEquals(2, userFiles.getIntValue("total"));
        assertTrue(userFiles.toJSONString().contains("a(1).txt"));
        assertEquals(1, ok(call(get(V2 + "/share/file").param("procCode", proc))).getJSONObject("result").getIntValue("total"));
        // With isLaster true the download returns the latest content for a.txt, three.
        assertEquals("three", mvc.perform(get(V2 + "/share/file/download").header("tenantId", TENANT).header("accesstoken", token)
                .param("userName", user).param("fileName", "a.txt").param("isLaster", "true").with(SIGNED)).andReturn().getResponse().getContentAsString());
        // A batch download by the name a returns a ZIP archive, checked by its PK signature.
        byte[] zip = mvc.perform(get(V2 + "/share/file/batchDownload").header("tenantId", TENANT).header("accesstoken", token)
                .param("userName", user).param("fileName", "a").with(SIGNED)).andReturn().getResponse().getContentAsByteArray();
        assertEquals("PK", new String(zip, 0, 2, StandardCharsets.ISO_8859_1));
        // The renamed file's id is read from the table so it can be deleted by id, leaving 1 file
        // for the user.
        long first = jdbc.queryForObject("SELECT ID FROM t_rpa_share_file WHERE FILE_NAME = 'a(1).txt' AND CREATE_USER_NAME = ?", Long.class, user);
        ok(call(delete(V2 + "/share/file").param("id", String.valueOf(first))));
        assertEquals(1, ok(call(get(V2 + "/share/file").param("userName", user))).getJSONObject("result").getIntValue("total"));

        // v3: the same files with a POST body for delete
        assertEquals(1, ok(call(get(V3 + "/share/file").param("procCode", proc))).getJSONObject("result").getIntValue("total"));
        ok(call(multipart(V3 + "/share/file").file(new MockMultipartFile("uploadFile", "q.txt", "text/plain", "q".getBytes())).param("procCode", proc)));
        assertEquals("q", mvc.perform(get(V3 + "/share/file/download").header("tenantId", TENANT).header("accesstoken", token)
                .param("procCode", proc).param("fileName", "q.txt").with(SIGNED)).andReturn().getResponse().getContentAsString());
        long q = jdbc.queryForObject("SELECT ID FROM t_rpa_share_file WHERE FILE_NAME = 'q.txt' AND PROC_CODE = ?", Long.class, proc);
        // Deleting q.txt by id leaves p.txt, total 1.
        ok(call(json(post(V3 + "/del/share/file"), "{\"id\":" + q + "}")));
        assertEquals(1, ok(call(get(V3 + "/share/file").param("procCode", proc))).getJSONObject("result").getIntValue("total"));
        // an id and a name given together delete both files
        ok(call(multipart(V3 + "/share/file").file(new MockMultipartFile("uploadFile", "r.txt", "text/plain", "r".getBytes())).param("procCode", proc)));
        long r = jdbc.queryForObject("SELECT ID FROM t_rpa_share_file WHERE FILE_NAME = 'r.txt' AND PROC_CODE = ?", Long.class, proc);
        // An id and a name given together delete both files: r.txt by id, p.txt by name, leaving
        // 0.
        ok(call(json(post(V3 + "/del/share/file"), "{\"id\":" + r + ",\"fileName\":\"p.txt\"}")));
        assertEquals(0, ok(call(get(V3 + "/share/file").param("procCode", proc))).getJSONObject("result").getIntValue("total"));
        // a file named by both its id and its name is deleted once: its job loses one file
        String jobNo = unique("job");
        // A job that counts 2 related files; s.txt is then tied to it through JOB_NO.
        jdbc.update("INSERT INTO t_rpa_job (JOB_NO, FILE_RELATION_COUNT, TENANT_ID) VALUES (?, 2, ?)", jobNo, TENANT);
        ok(call(multipart(V3 + "/share/file").file(new MockMultipartFile("uploadFile", "s.txt", "text/plain", "s".getBytes())).param("procCode", proc)));
        jdbc.update("UPDATE t_rpa_share_file SET JOB_NO = ? WHERE FILE_NAME = 's.txt' AND PROC_CODE = ?", jobNo, proc);
        long s = jdbc.queryForObject("SELECT ID FROM t_rpa_share_file WHERE FILE_NAME = 's.txt' AND PROC_CODE = ?", Long.class, proc);
        // s.txt is named both by id and by name, yet the count drops only from 2 to 1, so the file
        // is deleted once.
        ok(call(json(post(V3 + "/del/share/file"), "{\"id\":" + s + ",\"fileName\":\"s.txt\"}")));
        assertEquals(1, count("SELECT FILE_RELATION_COUNT FROM t_rpa_job WHERE JOB_NO = ?", jobNo));
    }

    @Test
    void cloudMall() throws Exception {
        // Agents under -001- are removed first so robotExist starts from false.
        jdbc.update("DELETE FROM t_cda_agent WHERE ORG_CODE = '-001-' AND TENANT_ID = ?", TENANT);
        String robot = unique("C");
        robot(robot, "robot");
        // These cloud-mall calls go through perform, like the header-less request in the v1 token
        // test, and still succeed.
        assertEquals(Boolean.FALSE, ok(perform(post(V3 + "/cloud/mall/robotExist"))).getJSONObject("result").getBoolean("isExist"));
        jdbc.update("UPDATE t_cda_agent SET ORG_CODE = '-001-' WHERE AGENT_NO = ?", robot);
        // Once the robot is moved under -001-, robotExist answers true.
        assertEquals(Boolean.TRUE, ok(perform(post(V3 + "/cloud/mall/robotExist"))).getJSONObject("result").getBoolean("isExist"));
        jdbc.update("DELETE FROM t_cda_agent WHERE AGENT_NO = ?", robot);

        String jobNo = unique("job");
        // A finished job is inserted directly; the result call must report its success status.
        jdbc.update("INSERT INTO t_rpa_job (JOB_NO, PROC_CODE, PROC_NAME, STATUS, TENANT_ID) VALUES (?, 'p', 'p', 'success', ?)", jobNo, TENANT);
        assertEquals("success", ok(perform(json(post(V3 + "/cloud/mall/result"), "{\"jobNo\":\"" + jobNo + "\"}")))
                .getJSONObject("result").getString("status"));

        // no job without a licence
        String run = "{\"procFile\":\"P1.ipkg\",\"studioVer\":\"2021.2.0\",\"procVer\":\"1.0.1\",\"procCode\":\"p\",\"procName\":\"p\","
                + "\"publishTime\":\"2026-01-01 00:00:00\",\"workStatus\":\"release\",\"proChange\":\"1\"}";
        JSONObject refused = JSONObject.parseObject(mvc.perform(json(post(V3 + "/cloud/mall/runTask"), run).header("tenantId", "oapinolic").with(SIGNED))
                .andReturn().getResponse().getContentAsString());
        assertEquals(ResultStatus.NO_LICENSE.getCode(), refused.getIntValue("code"));
        assertEquals(0, count("SELECT COUNT(*) FROM t_rpa_job WHERE TENANT_ID = 'oapinolic'"));
    }
}
