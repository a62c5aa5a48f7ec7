/*
 * Drives the robot console endpoints under /rpa/cdaAgent through MockMvc, signed in as "admin" or
 * as a test user, and checks both the JSON replies and the table rows behind them. Each test
 * builds its own departments, robots, jobs or processes with the base class helpers, then calls
 * endpoints in an order where later checks depend on earlier changes, such as a department move
 * before a scoped listing, or a job status change before a second delete. Rows the helpers do not
 * create are removed in finally blocks, so a failed assertion still leaves no licences, users,
 * roles, schedules or scene bindings behind.
 */
package com.calvizo.rpa;

import com.alibaba.fastjson.JSONObject;
import com.calvizo.common.ResultStatus;
import com.calvizo.common.util.SecretUtil;
import com.calvizo.rpa.jobstatus.model.vo.JobStatusFullInfoVo;
import com.calvizo.rpa.message.ScenesAgentProcProducer;
import com.calvizo.xxljobadminsdk.service.XxlJobService;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpServletResponse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

/** The console's robots (/rpa/cdaAgent) on robot rows the tests insert. */
class CdaAgentControllerTest extends RpaTestBase {

    /**
     * Read and cleared directly, so the scene binding's stored key can be checked apart from the
     * HTTP reply.
     */
    @Autowired
    private ScenesAgentProcProducer scenesAgentProcProducer;
    /**
     * Used only during cleanup, to remove the scheduler job that a schedule row may point to after
     * a binding.
     */
    @Autowired
    private XxlJobService xxlJobService;

    @Test
    void listsSelectsAndShowsRobots() throws Exception {
        // One department holds three agent types: a free robot, an offline scene robot and a free
        // studio.
        String org = dept("A");
        long robot = agent("r1", "robot", org, "free", 0);
        agent("s1", "scenes", org, "offline", 0);
        agent("st", "studio", org, "free", 0);

        // The list returns two of the three rows. The studio list below counts all three.
        JSONObject list = call("admin", post("/rpa/cdaAgent/list").param("orgCode", org));
        assertOk(list);
        assertEquals(2, list.getJSONObject("result").getIntValue("total"));

        // Of the three agents, only r1 is offered for selection.
        JSONObject select = call("admin", get("/rpa/cdaAgent/agentSelect").param("orgCode", org));
        assertEquals(1, select.getJSONObject("result").getIntValue("total"));
        assertEquals(key + "r1", select.getJSONObject("result").getJSONArray("items").getJSONObject(0).getString("agentNo"));

        // 7.1.0 is also the version that the modify test later reads back from a robot row.
        assertTrue(call("admin", get("/rpa/cdaAgent/agentVersions")).getJSONArray("result").contains("7.1.0"));

        // This endpoint takes a JSON body instead of form parameters and nests the page under
        // agentList. The department's name "A" is resolved into each row.
        JSONObject studios = call("admin", post("/rpa/cdaAgent/agentStudioList").contentType(MediaType.APPLICATION_JSON)
                .content("{\"orgCode\":\"" + org + "\"}"));
        assertOk(studios);
        JSONObject agents = studios.getJSONObject("result").getJSONObject("agentList");
        assertEquals(3, agents.getIntValue("total"));
        assertEquals("A", agents.getJSONArray("items").getJSONObject(0).getString("orgName"));

        JSONObject detail = call("admin", post("/rpa/cdaAgent/detail").param("id", String.valueOf(robot)));
        assertEquals(key + "r1", detail.getJSONObject("result").getString("agentNo"));
        assertEquals("A", detail.getJSONObject("result").getString("orgName"));
        // An unknown id gives the EXT_ROBOT_NOT_FIND code, not an empty result.
        assertEquals(ResultStatus.EXT_ROBOT_NOT_FIND.getCode(), call("admin", post("/rpa/cdaAgent/detail").param("id", "-1")).getIntValue("code"));

        // robotsNo is a comma-separated list, and the reply is keyed by agent number. The "-all-"
        // entry produces no key of its own.
        JSONObject info = call("admin", get("/rpa/cdaAgent/agentInfo").param("robotsNo", key + "r1,-all-"));
        assertEquals("alias r1", info.getJSONObject("result").getJSONObject(key + "r1").getString("agentAlias"));
        assertFalse(info.getJSONObject("result").containsKey("-all-"));
    }

    @Test
    void editsRobotsAndExportsTheLicenceList() throws Exception {
        String org = dept("B");
        long robot = agent("r1", "robot", org, "free", 0);
        long other = agent("r2", "robot", org, "free", 0);

        // The call changes only the alias. The version column still reads 7.1.0 afterwards,
        // although no version was sent.
        assertOk(call("admin", post("/rpa/cdaAgent/modify").param("id", String.valueOf(robot))
                .param("agentType", "robot").param("agentAlias", "renamed")));
        assertEquals("renamed", column("SELECT AGENT_ALIAS FROM t_cda_agent WHERE ID = ?", robot));
        assertEquals("7.1.0", column("SELECT AGENT_VERSION FROM t_cda_agent WHERE ID = ?", robot));

        // ids is comma-separated. The check reads the second id to show that every listed row gets
        // the value SecretUtil.baseEncrypt produces for the plain password.
        assertOk(call("admin", post("/rpa/cdaAgent/updatePw").param("ids", robot + "," + other).param("clientPwd", "Desk1")));
        assertEquals(SecretUtil.baseEncrypt("Desk1"), column("SELECT CLIETN_PWD FROM t_cda_agent WHERE ID = ?", other));

        // Called through mvc directly because the reply is a file, not JSON. Requiring more than
        // 100 bytes is a loose check that a workbook was written.
        MockHttpServletResponse export = mvc.perform(post("/rpa/cdaAgent/export").headers(signIn("admin"))
                .contentType(MediaType.APPLICATION_JSON).content("{\"exportType\":\"xlsx\",\"orgCode\":\"" + org + "\"}"))
                .andReturn().getResponse();
        assertEquals(200, export.getStatus());
        assertTrue(export.getHeader("Content-Disposition").startsWith("attachment"));
        assertTrue(export.getContentAsByteArray().length > 100);

        // licences with enough free seats; moving to an unknown licence is refused by the licence service
        jdbc.update("INSERT INTO t_license (LIC_SN, STATUS, TOTAL_ROBOTS, USED_ROBOTS, DATE_EXPIRY, CREATE_TIME, TENANT_ID)"
                + " VALUES (?, 0, 5, 1, CURDATE() + INTERVAL 1 YEAR, NOW(), 'default')", key + "FREE");
        // The finally block deletes the licence row even when an assertion fails.
        try {
            // With 5 total and 1 used, 4 seats are free, so a request for 4 robots lists the
            // licence.
            JSONObject lics = call("admin", post("/rpa/cdaAgent/liclist").param("selRobotNums", "4").param("selScenesNums", "0")
                    .param("selStudioNums", "0").param("selAssistsNums", "0"));
            assertTrue(lics.getJSONArray("result").stream().anyMatch(l -> (key + "FREE").equals(((JSONObject) l).getString("licSn"))));
            // A request for 5 robots exceeds the 4 free seats, so the same licence drops out.
            JSONObject tooMany = call("admin", post("/rpa/cdaAgent/liclist").param("selRobotNums", "5").param("selScenesNums", "0")
                    .param("selStudioNums", "0").param("selAssistsNums", "0"));
            assertFalse(tooMany.getJSONArray("result").stream().anyMatch(l -> (key + "FREE").equals(((JSONObject) l).getString("licSn"))));
        } finally {
            jdbc.update("DELETE FROM t_license WHERE LIC_SN = ?", key + "FREE");
        }
        // No licence row carries the NONE serial. The call fails with LIC_NOT_EXIST, and the robot
        // keeps the LIC serial given to it at creation.
        JSONObject moved = call("admin", post("/rpa/cdaAgent/transformLic").param("ids", String.valueOf(robot)).param("newLicSn", key + "NONE"));
        assertEquals(ResultStatus.LIC_NOT_EXIST.getCode(), moved.getIntValue("code"));
        assertEquals(key + "LIC", column("SELECT LIC_SN FROM t_cda_agent WHERE ID = ?", robot));
    }

    @Test
    void aDepartmentMoveChangesWhatAScopedUserSees() throws Exception {
        // The user is placed in department C and the robot in D, so the user's scoped list starts
        // empty.
        String a = dept("C");
        String b = dept("D");
        long robot = agent("r1", "robot", b, "free", 0);
        String name = key + "u";
        user(name, role(key + "role"));
        jdbc.update("UPDATE t_user SET ORG_CODE = ? WHERE USER_NAME = ?", a, name);
        try {
            assertEquals(0, call(name, post("/rpa/cdaAgent/list")).getJSONObject("result").getIntValue("total"));

            // The move updates both the org code and the stored department name on the robot row.
            assertOk(call("admin", post("/rpa/cdaAgent/transformOrgDef").param("ids", String.valueOf(robot)).param("orgCode", a)));
            assertEquals(a, column("SELECT ORG_CODE FROM t_cda_agent WHERE ID = ?", robot));
            assertEquals("C", column("SELECT CUR_ORG_NAME FROM t_cda_agent WHERE ID = ?", robot));

            // After the move, the same user request finds exactly r1.
            JSONObject seen = call(name, post("/rpa/cdaAgent/list"));
            assertEquals(1, seen.getJSONObject("result").getIntValue("total"));
            assertEquals(key + "r1", seen.getJSONObject("result").getJSONArray("items").getJSONObject(0).getString("agentNo"));
        } finally {
            jdbc.update("DELETE FROM t_user WHERE USER_NAME = ?", name);
            jdbc.update("DELETE FROM t_role WHERE ROLE_NAME = ?", key + "role");
        }
    }

    @Test
    void aRobotWithARunningJobIsNotDeleted() throws Exception {
        // The robot's own status is "running" here, yet the second delete succeeds. Only the job's
        // status decides the refusal.
        long robot = agent("r1", "robot", "-HQ-", "running", 0);
        // The job's current robot is written in the dashed form "-" + key + "r1-".
        long running = job("j1", "-" + key + "r1-", "running", null, "P", "1");
        // The same body is sent twice, so the only thing that differs between the two calls is the
        // job status.
        String body = "{\"ids\":\"" + robot + "\",\"condition\":\"gone\"}";

        // While the job is running, delete answers ROBOT_PROGRESS_DELETE and the row count stays
        // at 1.
        JSONObject refused = call("admin", post("/rpa/cdaAgent/del").contentType(MediaType.APPLICATION_JSON).content(body));
        assertEquals(ResultStatus.ROBOT_PROGRESS_DELETE.getCode(), refused.getIntValue("code"));
        assertEquals(1, jdbc.queryForObject("SELECT COUNT(*) FROM t_cda_agent WHERE ID = ?", Integer.class, robot));

        jdbc.update("UPDATE t_rpa_job SET STATUS = 'success' WHERE ID = ?", running);
        assertOk(call("admin", post("/rpa/cdaAgent/del").contentType(MediaType.APPLICATION_JSON).content(body)));
        assertEquals(0, jdbc.queryForObject("SELECT COUNT(*) FROM t_cda_agent WHERE ID = ?", Integer.class, robot));
    }

    @Test
    void bindingASceneRobotRepointsItsSchedulesAndCancelsTheirPendingJobs() throws Exception {
        agent("s1", "scenes", "-HQ-", "free", 0);
        // The scene robot's extended number is its agent number wrapped in dashes. The bind body
        // sends both forms.
        String no = "-" + key + "s1-";
        String oldProc = key + "old";
        String newProc = key + "new";
        for (String proc : new String[]{oldProc, newProc}) {
            jdbc.update("INSERT INTO t_rpa_process (PROC_CODE, PROC_NAME, ORG_CODE, DEVELOPER_USER, CREATE_TIME, TENANT_ID)"
                    + " VALUES (?, ?, '-HQ-', 'admin', NOW(), 'default')", proc, "name " + proc);
        }
        // The schedule runs the old process on this robot, and the pending job below belongs to
        // that schedule.
        jdbc.update("INSERT INTO t_rpa_process_schedule (SCH_NAME, PROC_CODE, PROC_VER, ORG_CODE, EXEC_ROBOTS_NO, DEVELOPER_USER,"
                + " CREATE_TIME, TENANT_ID) VALUES (?, ?, '1', '-HQ-', ?, 'admin', NOW(), 'default')", key + "sch", oldProc, no);
        long sch = jdbc.queryForObject("SELECT ID FROM t_rpa_process_schedule WHERE SCH_NAME = ?", Long.class, key + "sch");
        long pending = job("j1", no, "pending", sch, oldProc, "1");
        // Read once before binding; after the bind it is read again, and there the pending job
        // must appear as cancelled.
        queuedStatus();
        try {
            JSONObject bound = call("admin", post("/rpa/cdaAgent/bindProc").contentType(MediaType.APPLICATION_JSON)
                    .content("{\"robotsNo\":\"" + key + "s1\",\"extendAgentNo\":\"" + no + "\",\"agentAlias\":\"scene\",\"procCode\":\""
                            + newProc + "\",\"procVer\":\"2\"}"));
            assertOk(bound);
            // The bind writes four things: the binding row, the producer key "<proc>_<ver>", the
            // schedule repointed to the new process and version, and the schedule's pending job
            // cancelled.
            assertEquals(newProc, column("SELECT PROC_CODE FROM t_rpa_scenes_agent_proc WHERE ROBOTS_NO = ?", no));
            assertEquals(newProc + "_2", scenesAgentProcProducer.checkExistsKey(no));
            assertEquals(newProc + "/2", column("SELECT CONCAT(PROC_CODE, '/', PROC_VER) FROM t_rpa_process_schedule WHERE ID = ?", sch));
            assertTrue(hasStatus(queuedStatus(), pending, "cancelled"));

            // procName is looked up from the process table through the bound process code.
            JSONObject detail = call("admin", get("/rpa/cdaAgent/scenedetail").param("robotsNo", no));
            assertEquals("name " + newProc, detail.getJSONObject("result").getString("procName"));

            String unbind = "{\"extendAgentNo\":\"" + no + "\"}";
            // Unbinding clears the producer key and the scene detail. A second unbind answers
            // BIND_PROC_NOT_EXIST, not success.
            assertOk(call("admin", post("/rpa/cdaAgent/unbindProc").contentType(MediaType.APPLICATION_JSON).content(unbind)));
            assertNull(scenesAgentProcProducer.checkExistsKey(no));
            assertNull(call("admin", get("/rpa/cdaAgent/scenedetail").param("robotsNo", no)).get("result"));
            assertEquals(ResultStatus.BIND_PROC_NOT_EXIST.getCode(), call("admin", post("/rpa/cdaAgent/unbindProc")
                    .contentType(MediaType.APPLICATION_JSON).content(unbind)).getIntValue("code"));
        } finally {
            // The bind may have attached a scheduler job to the schedule. It is removed from the
            // scheduler before the rows are deleted, and the producer data is cleared last.
            Integer jobInfo = jdbc.queryForObject("SELECT JOB_INFO_ID FROM t_rpa_process_schedule WHERE ID = ?", Integer.class, sch);
            if (null != jobInfo) {
                xxlJobService.remove(jobInfo);
            }
            jdbc.update("DELETE FROM t_rpa_process_schedule WHERE ID = ?", sch);
            jdbc.update("DELETE FROM t_rpa_process WHERE PROC_CODE IN (?, ?)", oldProc, newProc);
            jdbc.update("DELETE FROM t_rpa_scenes_agent_proc WHERE ROBOTS_NO = ?", no);
            scenesAgentProcProducer.removeDatas(no);
        }
    }
}
