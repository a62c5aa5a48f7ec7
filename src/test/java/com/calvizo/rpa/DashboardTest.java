/*
 * Checks the dashboard figures under /rpa/dashboard and the operation log under /rpa/log against
 * fixture rows rebuilt before every test. The fixture creates departments X and Y, three robots,
 * process PA and six jobs whose org codes, times, run times, pending times and exception names are
 * then set by SQL, plus a user whose department is X. list sends a GET with name/value pairs and
 * returns the result array. mine reduces an array to the test's own rows as a sorted
 * "suffix=value" string, so other rows in the shared database don't change the assertions. The
 * process, user, role and log rows are deleted after each test.
 */
package com.calvizo.rpa;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calvizo.common.ResultStatus;

import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletResponse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

/**
 * The dashboard's figures and the operation log, on two departments of the test's own: a user of department X sees
 * X's figures only, the administrator sees both.
 */
class DashboardTest extends RpaTestBase {

    /**
     * These fields are filled anew by rows before each test. rx1 is the id of x1, the robot that
     * has a running job.
     */
    private String x;
    private String y;
    private String userX;
    private long rx1;

    @BeforeEach
    void rows() {
        x = dept("X");
        y = dept("Y");
        rx1 = agent("x1", "robot", x, "running", 0);
        agent("x2", "robot", x, "offline", 0);
        agent("y1", "robot", y, "free", 0);
        jdbc.update("INSERT INTO t_rpa_process (PROC_CODE, PROC_NAME, ORG_CODE, CREATE_TIME, TENANT_ID) VALUES (?, 'PA', ?, NOW(), 'default')", key + "PA", x);
        // Six jobs: jx1 running and jx2 succeeded on x1, jx3 failed on x2, jy1 failed on y1 under
        // PB (a process code with no process row), jy2 timed out while pending with no robot, and
        // old failed on x2.
        job("jx1", "-" + key + "x1-", "running", null, key + "PA", "1");
        job("jx2", "-" + key + "x1-", "success", null, key + "PA", "1");
        job("jx3", "-" + key + "x2-", "failed", null, key + "PA", "1");
        job("jy1", "-" + key + "y1-", "failed", null, key + "PB", "1");
        job("jy2", null, "pend_outtime", null, key + "PB", "1");
        job("old", "-" + key + "x2-", "failed", null, key + "PA", "1");
        // The pattern jx% does not match "old", so that job keeps its department only through the
        // update on the next lines.
        jdbc.update("UPDATE t_rpa_job SET ORG_CODE = ?, START_TIME = NOW() - INTERVAL 1 HOUR WHERE JOB_NO LIKE ?", x, key + "jx%");
        jdbc.update("UPDATE t_rpa_job SET ORG_CODE = ? WHERE JOB_NO LIKE ?", y, key + "jy%");
        // jx2 runs for 7200 s and waits 3600 s. Y's jy1 waits 7200 s. These give the wait-time
        // values 1 and 2 below.
        jdbc.update("UPDATE t_rpa_job SET RUN_TIME_SEC = 7200, PENDING_TIME = 3600, END_TIME = NOW() WHERE JOB_NO = ?", key + "jx2");
        jdbc.update("UPDATE t_rpa_job SET RUN_TIME_SEC = 60, EXCEPTION_NAME = 'E1', END_TIME = NOW() WHERE JOB_NO = ?", key + "jx3");
        jdbc.update("UPDATE t_rpa_job SET PENDING_TIME = 7200, EXCEPTION_NAME = 'E1' WHERE JOB_NO = ?", key + "jy1");
        // Moving "old" back 30 days leaves it out of X's figures, so X counts three jobs, not
        // four.
        jdbc.update("UPDATE t_rpa_job SET ORG_CODE = ?, JOB_TIME = NOW() - INTERVAL 30 DAY WHERE JOB_NO = ?", x, key + "old");
        // In "-" + key + "x2-", position 1 is the dash and the key fills positions 2 to
        // LENGTH(key)+1. Two characters from LENGTH(key)+2 give "x2", so the name becomes "alias
        // x2". Jobs without a robot get a null name.
        jdbc.update("UPDATE t_rpa_job SET CURR_ROBOT_NAME = CONCAT('alias ', SUBSTRING(CURR_ROBOT_NO, LENGTH(?) + 2, 2)) WHERE JOB_NO LIKE ?", key, key + "%");
        userX = key + "u";
        user(userX, role(key + "role"));
        jdbc.update("UPDATE t_user SET ORG_CODE = ? WHERE USER_NAME = ?", x, userX);
    }

    @AfterEach
    void dropOwn() {
        jdbc.update("DELETE FROM t_rpa_process WHERE PROC_CODE = ?", key + "PA");
        jdbc.update("DELETE FROM t_user WHERE USER_NAME = ?", userX);
        jdbc.update("DELETE FROM t_role WHERE ROLE_NAME = ?", key + "role");
        jdbc.update("DELETE FROM t_operate_log WHERE OPERATE_NAME = ? OR STATUS_DESC LIKE ?", userX, "%" + key + "%");
    }

    /**
     * params come in name/value pairs. Each reply must have the OK code before its array is
     * returned.
     */
    private JSONArray list(String user, String url, String... params) throws Exception {
        var request = get("/rpa/dashboard/" + url);
        for (int i = 0; i < params.length; i += 2) {
            request.param(params[i], params[i + 1]);
        }
        JSONObject reply = call(user, request);
        assertOk(reply);
        return reply.getJSONArray("result");
    }

    /** The rows of the test's own departments, as "key=value" (key names a department by its last letter). */
    private String mine(JSONArray rows, String keyField, String valueField) {
        // Worked example: "-" + key + "x2-" is cut after the key to "x2-", and stripping the
        // non-alphanumerics gives "x2". Sorting makes the string independent of row order.
        return rows.stream().map(r -> (JSONObject) r).filter(r -> String.valueOf(r.get(keyField)).contains(key))
                .map(r -> r.getString(keyField).substring(r.getString(keyField).indexOf(key) + key.length()).replaceAll("[^A-Za-z0-9]", "")
                        + "=" + r.getString(valueField))
                .sorted().collect(Collectors.joining(","));
    }

    @Test
    void theFiguresOfAUserAreThoseOfItsDepartment() throws Exception {
        // For X: two robots (x1, x2), three jobs (jx1 to jx3, not old), one error job (jx3) and
        // one process (PA).
        JSONObject numbers = call(userX, get("/rpa/dashboard/numbers")).getJSONObject("result");
        assertEquals(2, numbers.getIntValue("robotCount"));
        assertEquals(0, numbers.getIntValue("expiringRobotCount"));
        assertEquals(3, numbers.getIntValue("jobCount"));
        assertEquals(1, numbers.getIntValue("errorJobCount"));
        assertEquals(1, numbers.getIntValue("procCount"));
        // X's jobs hold 7200 + 60 seconds of run time, and the reply is 2.
        assertEquals(2, call(userX, get("/rpa/dashboard/runTime")).getIntValue("result"));

        // Only x1 has a running job, so exactly one row comes back, carrying jx1 and x1's id.
        JSONArray busy = list(userX, "robot/run");
        assertEquals(1, busy.size());
        assertEquals(key + "jx1", busy.getJSONObject(0).getString("jobNo"));
        assertEquals(rx1, busy.getJSONObject(0).getLongValue("id"));
        JSONArray error = list(userX, "robot/error");
        assertEquals(1, error.size());
        // The robot name comes from CURR_ROBOT_NAME, which the fixture set to "alias x2".
        assertEquals("alias x2", error.getJSONObject(0).getString("robotName"));

        JSONObject load = list(userX, "robot/unitload").getJSONObject(0);
        assertEquals(x, load.getString("orgCode"));
        // Two robots, one of them busy, and three jobs.
        assertEquals("2/1/3", load.getString("robotCount") + "/" + load.getString("busyCount") + "/" + load.getString("jobCount"));
        // jx2's 3600 s of waiting shows as 1, and Y's 7200 s shows as 2 in the administrator test.
        assertEquals("X=1", mine(list(userX, "process/waittime"), "orgCode", "value"));
        assertEquals("", mine(list(userX, "robot/nouse"), "orgCode", "value"));
        // Run seconds per robot: 7200 from jx2 on x1 and 60 from jx3 on x2.
        assertEquals("x1=7200,x2=60", mine(list(userX, "robot/runtime"), "agentNo", "value"));
        // All three X jobs fall on one day: one success and one failure among three.
        JSONArray trend = list(userX, "task/trend");
        assertEquals(1, trend.size());
        assertEquals("3/1/1", trend.getJSONObject(0).getString("total") + "/" + trend.getJSONObject(0).getString("success")
                + "/" + trend.getJSONObject(0).getString("failed"));

        // By default only the finished success jx2 is listed. type=failed gives jx3.
        JSONArray done = list(userX, "jobs");
        assertEquals(1, done.size());
        assertEquals(key + "jx2", done.getJSONObject(0).getString("jobNo"));
        assertEquals(key + "jx3", list(userX, "jobs", "type", "failed").getJSONObject(0).getString("jobNo"));
        // jy1 also carries exception E1 but belongs to Y, so X sees a count of 1.
        assertEquals("E1=1", list(userX, "jobs/group").stream().map(r -> ((JSONObject) r).getString("name") + "=" + ((JSONObject) r).getString("value"))
                .collect(Collectors.joining(",")));
        assertEquals("x2=1", mine(list(userX, "jobs/group", "type", "robot"), "robotNo", "value"));
        assertEquals("X=1", mine(list(userX, "jobs/group", "type", "dept"), "orgCode", "value"));
        assertEquals("PA=1", mine(list(userX, "jobs/group", "type", "proc"), "procCode", "value"));
    }

    @Test
    void theAdministratorSeesEveryDepartment() throws Exception {
        // The administrator sees failures in both departments, one each.
        assertEquals("X=1,Y=1", mine(list("admin", "jobs/group", "type", "dept"), "orgCode", "value"));
        assertEquals("X=1,Y=2", mine(list("admin", "process/waittime"), "orgCode", "value"));
        assertEquals("Y=1", mine(list("admin", "robot/nouse"), "orgCode", "value"));
        assertEquals("X=3,Y=1", mine(list("admin", "robot/unitload"), "orgCode", "jobCount"));
        // PB appears in the proc grouping although no process row exists for it.
        assertEquals("PA=1,PB=1", mine(list("admin", "jobs/group", "type", "proc"), "procCode", "value"));
        // A begin date of 2020-01-01 is refused with the DASH_BOARD_DATE code instead of returning
        // figures.
        assertEquals(ResultStatus.DASH_BOARD_DATE.getCode(),
                call("admin", get("/rpa/dashboard/numbers").param("begDate", "2020-01-01")).getIntValue("code"));
    }

    @Test
    void consoleActionsAppearInTheOperationLogOfTheirDepartment() throws Exception {
        // IFNULL gives 0 on an empty log. Rows above this id are the ones this test creates.
        long lastLog = jdbc.queryForObject("SELECT IFNULL(MAX(ID), 0) FROM t_operate_log", Long.class);
        // Putting the key in the alias makes the log description searchable by key and matchable
        // by dropOwn.
        assertOk(call(userX, post("/rpa/cdaAgent/modify").param("id", String.valueOf(rx1)).param("agentType", "robot")
                .param("agentAlias", key + " by user")));
        assertOk(call("admin", post("/rpa/cdaAgent/transformOrgDef").param("ids", String.valueOf(rx1)).param("orgCode", y)));

        // The user sees only its own entry, not the administrator's move of the same robot.
        JSONObject own = call(userX, post("/rpa/log/list")).getJSONObject("result");
        assertEquals(1, own.getIntValue("total"));
        JSONObject row = own.getJSONArray("items").getJSONObject(0);
        assertEquals(userX, row.getString("operateName"));
        assertTrue(row.getString("statusDesc").contains(key + " by user"));
        assertTrue(null != row.getString("createTime"));

        // Both the user's rename and the administrator's department move match action "modify"
        // with the key.
        JSONObject all = call("admin", post("/rpa/log/list").param("condition", key).param("operateAction", "modify")
                .param("timeType", "today")).getJSONObject("result");
        assertEquals(2, all.getIntValue("total"));
        assertEquals(0, call("admin", post("/rpa/log/list").param("condition", key).param("operateAction", "delete"))
                .getJSONObject("result").getIntValue("total"));

        MockHttpServletResponse export = mvc.perform(post("/rpa/log/export").headers(signIn("admin"))
                .param("exportType", "xlsx").param("condition", key)).andReturn().getResponse();
        assertEquals(200, export.getStatus());
        assertTrue(export.getContentAsByteArray().length > 100);
        // the administrator's two actions: the department move and the export
        assertEquals(2, jdbc.queryForObject("SELECT COUNT(*) FROM t_operate_log WHERE ID > ? AND OPERATE_NAME = 'admin'"
                + " AND CREATE_TIME IS NOT NULL", Integer.class, lastLog));
        // The administrator's rows need not hold the key or the user's name, which is all dropOwn
        // matches, so they are deleted here by id.
        jdbc.update("DELETE FROM t_operate_log WHERE ID > ? AND OPERATE_NAME = 'admin'", lastLog);
    }
}
