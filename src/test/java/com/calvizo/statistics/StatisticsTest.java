/*
 * Seeds a tenant of its own with a two-level org tree, two robots and six jobs, five created today
 * and one yesterday. It then runs the daily summary handlers through AlertWebhookTest.job and
 * reads each report endpoint with the tenantId header. The Dev org code differs per run and is
 * also inserted in the default tenant. A user placed in Dev must see only Dev's figures. Cleanup
 * deletes the tenant's rows from the listed tables, plus the rows kept outside the tenant.
 */
package com.calvizo.statistics;

import com.alibaba.fastjson.JSONObject;
import com.calvizo.sauth.SauthTestBase;
import com.calvizo.statistics.task.StatisticsRobotAndJobTask;
import com.calvizo.statistics.task.StatisticsRobotPeakValueTask;

import java.time.LocalDate;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import static com.calvizo.sys.AlertWebhookTest.job;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

/**
 * The reports, on the jobs and robots of a tenant of the test's own: the handlers summarise the day, every report's
 * figures are those of the rows inserted here, and a user sees only its departments.
 */
class StatisticsTest extends SauthTestBase {

    @Autowired
    private StatisticsRobotAndJobTask statisticsRobotAndJobTask;
    @Autowired
    private StatisticsRobotPeakValueTask statisticsRobotPeakValueTask;

    /**
     * JUnit makes a new instance for each test method by default, so each test gets a new tenant
     * and a new Dev code.
     */
    private final String tenant = unique("st");
    /**
     * Dev code built under the headquarters code, such as -HQ-4821-; the number keeps runs apart
     * if rows of an earlier run remain.
     */
    private final String dev = "-HQ-" + (System.nanoTime() % 100000) + "-";
    /**
     * ISO date of the test machine, used both as the report range and as the EXEC_DATE of the
     * summaries.
     */
    private final String today = LocalDate.now().toString();
    private String devUser;

    @BeforeEach
    void rows() {
        jdbc.update("INSERT INTO t_tenant_info (TENANT_ID, TENANT_NAME, TENANT_STATUS, CREATE_TIME) VALUES (?, ?, 1, NOW())", tenant, tenant);
        for (String t : new String[]{tenant, "default"}) {
            // Dev goes into the test tenant and into default, while -HQ- exists only in the test
            // tenant; parent ids 1 and 0 give the two levels.
            jdbc.update("INSERT INTO t_org_def (ORG_CODE, ORG_NAME, CUR_CODE, CUR_NAME, PARENT_ORG_ID, TENANT_ID) VALUES (?, '-Headquarters-Dev-', ?, 'Dev', 1, ?)", dev, dev, t);
        }
        jdbc.update("INSERT INTO t_org_def (ORG_CODE, ORG_NAME, CUR_CODE, CUR_NAME, PARENT_ORG_ID, TENANT_ID) VALUES ('-HQ-', '-Headquarters-', '-HQ-', 'Headquarters', 0, ?)", tenant);
        // R1 is running in Dev and R2 is free at headquarters.
        agent("R1", dev, "running");
        agent("R2", "-HQ-", "free");
        // Today: P1 three times in Dev (100 and 200 s successes, a 50 s failure) and P2 twice at
        // headquarters (a 30 s success after 40 s pending, one still pending). One more P1 run of
        // 1000 s is dated yesterday.
        rpaJob("P1", "R1", dev, "success", 100, 0, "NOW()");
        rpaJob("P1", "R1", dev, "success", 200, 0, "NOW()");
        rpaJob("P1", "R1", dev, "failed", 50, 0, "NOW()");
        rpaJob("P2", "R2", "-HQ-", "success", 30, 40, "NOW()");
        rpaJob("P2", "R2", "-HQ-", "pending", 0, 0, "NOW()");
        rpaJob("P1", "R1", dev, "success", 1000, 0, "NOW() - INTERVAL 1 DAY");
        devUser = unique("du");
        long id = user(devUser, 0);
        // The user is put in Dev, so its reports are limited to Dev.
        jdbc.update("UPDATE t_user SET ORG_CODE = ? WHERE ID = ?", dev, id);
    }

    @AfterEach
    void cleanUp() {
        for (String table : new String[]{"t_tenant_info", "t_org_def", "t_cda_agent", "t_rpa_job", "t_job_exec_summary", "t_robot_exec_summary",
                "t_robot_peak_value", "t_cost_config"}) {
            // The table name is concatenated from the fixed list above, and only the tenant is
            // bound.
            jdbc.update("DELETE FROM " + table + " WHERE TENANT_ID = ?", tenant);
        }
        // Rows outside the test tenant: Dev in default and the user.
        jdbc.update("DELETE FROM t_org_def WHERE ORG_CODE = ? AND TENANT_ID = 'default'", dev);
        jdbc.update("DELETE FROM t_user WHERE USER_NAME = ?", devUser);
    }

    private void agent(String no, String org, String status) {
        // Agents are dated two days back, before every job of the test.
        jdbc.update("INSERT INTO t_cda_agent (AGENT_NO, AGENT_ALIAS, AGENT_TYPE, ORG_CODE, DATA_STATUS, TENANT_ID, CREATE_TIME) VALUES (?, ?, 'robot', ?, ?, ?, NOW() - INTERVAL 2 DAY)",
                no, "alias " + no, org, status, tenant);
    }

    private void rpaJob(String proc, String robot, String org, String status, int runSec, int pendSec, String created) {
        // The created value is SQL spliced into the statement rather than bound, so it can be an
        // expression such as NOW() - INTERVAL 1 DAY. It becomes START_TIME, JOB_TIME and
        // CREATE_TIME alike.
        jdbc.update("INSERT INTO t_rpa_job (JOB_NO, PROC_CODE, PROC_NAME, CURR_ROBOT_NO, ORG_CODE, STATUS, RUN_TIME_SEC, PENDING_TIME, WAIT_TIMES, "
                        + "EXCEPTION_NAME, START_TIME, JOB_TIME, TENANT_ID, CREATE_TIME) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, " + created + ", " + created + ", ?, " + created + ")",
                unique("j"), proc, "name " + proc, "-" + robot + "-", org, status, runSec, pendSec, pendSec > 0 ? 1 : 0,
                "failed".equals(status) ? "E1" : null, tenant);
    }

    private JSONObject report(String user, MockHttpServletRequestBuilder request) throws Exception {
        // Every report is asked for in the test tenant and must answer with code 0; only its
        // result part is returned.
        JSONObject reply = call(user, request.header("tenantId", tenant));
        assertEquals(0, reply.getIntValue("code"), reply.toJSONString());
        return reply.getJSONObject("result");
    }

    private JSONObject report(String user, String url) throws Exception {
        // Today as both start and end, first page of ten rows.
        return report(user, post(url).contentType(MediaType.APPLICATION_JSON)
                .content("{\"timeStart\":\"" + today + "\",\"timeEnd\":\"" + today + "\",\"page\":1,\"size\":10}"));
    }

    @Test
    void handlersSummariseTheDayAndReportsGiveItsFigures() throws Exception {
        // The assertions below find these summaries under the test tenant, although the job
        // context runs in default.
        job(statisticsRobotAndJobTask::execute);
        job(statisticsRobotPeakValueTask::execute);

        // Five jobs were created today, so TASK_COUNT must add up to 5; yesterday's run stays out.
        assertEquals(jdbc.queryForObject("SELECT COUNT(*) FROM t_rpa_job WHERE TENANT_ID = ? AND DATE(CREATE_TIME) = CURDATE()", Long.class, tenant),
                jdbc.queryForObject("SELECT SUM(TASK_COUNT) FROM t_job_exec_summary WHERE TENANT_ID = ? AND EXEC_DATE = ?", Long.class, tenant, today));
        // 350 = 100 + 200 + 50, today's three P1 runs, the failure included.
        assertEquals(350L, jdbc.queryForObject("SELECT RUN_TIME_SEC FROM t_job_exec_summary WHERE TENANT_ID = ? AND PROC_CODE = 'P1'", Long.class, tenant));
        // The full org name is the ORG_NAME of the Dev row.
        assertEquals("-Headquarters-Dev-", jdbc.queryForObject("SELECT FULL_ORG_NAME FROM t_job_exec_summary WHERE TENANT_ID = ? AND PROC_CODE = 'P1'", String.class, tenant));
        // R1 ran three jobs today.
        assertEquals(3L, jdbc.queryForObject("SELECT TASK_COUNT FROM t_robot_exec_summary WHERE TENANT_ID = ? AND AGENT_NO = 'R1'", Long.class, tenant));
        // a second run of the day replaces its summaries
        job(statisticsRobotAndJobTask::execute);
        // Two rows, P1 and P2: the earlier rows are replaced, not doubled.
        assertEquals(2, jdbc.queryForObject("SELECT COUNT(*) FROM t_job_exec_summary WHERE TENANT_ID = ?", Integer.class, tenant));

        JSONObject jobs = report("admin", "/statistics/jobexecsummary/jobStatistics");
        assertEquals(5, jobs.getLongValue("processJobExecCount"));
        // 60.00 = 3 successes out of 5 jobs, the pending one counted.
        assertEquals(0, jobs.getBigDecimal("processJobExecSuccessRate").compareTo(new java.math.BigDecimal("60.00")));
        assertEquals("name P1", jobs.getJSONObject("mostRunProcessJobVo").getJSONArray("runCountList").getJSONObject(0).getString("name"));
        assertEquals(1, jobs.getJSONArray("execFailedProcessJobList").size());
        // the user of the Dev department sees its jobs only
        assertEquals(3, report(devUser, "/statistics/jobexecsummary/jobStatistics").getLongValue("processJobExecCount"));

        JSONObject errors = report("admin", "/statistics/errorjobexecsummary/errorJobStatistics");
        // One failed job, with exception E1.
        assertEquals(1, errors.getLongValue("processJobExecErrorCount"));
        assertEquals("E1", errors.getJSONArray("errorProcessJobPieChartList").getJSONObject(0).getString("name"));
        assertEquals(1, report("admin", "/statistics/errorjobexecsummary/errorJobList").getIntValue("total"));

        JSONObject robots = report("admin", "/statistics/robotexecsummary/robotChartStatistics");
        assertEquals(2, robots.getLongValue("robotCount"));
        // Both the running and the free robot count as online.
        assertEquals(2, robots.getLongValue("onLineRobotCount"));
        assertEquals(2, report("admin", "/statistics/robotexecsummary/robotRunSituation").getIntValue("total"));
        // 1 for the Dev user: only R1.
        assertEquals(1, report(devUser, "/statistics/robotexecsummary/robotRunSituation").getIntValue("total"));

        // Labour cost 17400 and a manual time twice the robot time; the GET below reads the
        // multiple back.
        assertEquals(0, call("admin", post("/statistics/returnoninvestment/costdefinition").header("tenantId", tenant)
                .contentType(MediaType.APPLICATION_JSON).content("{\"laborCost\":17400,\"timeMultiple\":2}")).getIntValue("code"));
        assertEquals(2, report("admin", get("/statistics/returnoninvestment/costdefinition")).getIntValue("timeMultiple"));
        // The 380 s are P1's 350 and P2's 30; 0.2111 h at 100 an hour is 21.11, which the report
        // gives as 21.
        JSONObject roi = report("admin", "/statistics/returnoninvestment/list");
        assertEquals(2, roi.getJSONObject("returnOnInvestmentListVoPageResult").getIntValue("total"));
        // 380 s of robots' time, twice that by hand: 0.2111 h at 17400 per 174 h
        assertEquals(0, roi.getBigDecimal("sumCostSavings").compareTo(new java.math.BigDecimal("21")));
        byte[] xlsx = mvc.perform(get("/statistics/returnoninvestment/export").headers(signIn("admin")).header("tenantId", tenant)
                .param("timeStart", today).param("timeEnd", today)).andReturn().getResponse().getContentAsByteArray();
        // An xlsx file is a ZIP archive, so it starts with the bytes PK.
        assertTrue(xlsx.length > 1000 && xlsx[0] == 'P' && xlsx[1] == 'K');

        JSONObject waits = report("admin", get("/statistics/waitanalysissummary/waitAnalysisStatistics").param("timeStart", today).param("timeEnd", today));
        // P2 is the only process with pending time (40 s).
        assertEquals("P2", waits.getJSONArray("processWaitTimeList").getJSONObject(0).getString("code"));
        JSONObject peak = report("admin", get("/statistics/waitanalysissummary/robotPeakValue").param("timeStart", today).param("timeEnd", today));
        assertEquals(1, peak.getLongValue("maxValue"));
        assertEquals(1, report("admin", get("/statistics/waitanalysissummary/taskWaitTrend").param("timeStart", today).param("timeEnd", today)).getLongValue("maxValue"));

        JSONObject monitor = report("admin", get("/statistics/monitor/robotsTasks"));
        assertEquals(2, monitor.getJSONObject("robots").getLongValue("count"));
        // Busy 1: R1, the running robot.
        assertEquals(1, monitor.getJSONObject("robots").getLongValue("busy"));
        // The monitor is not bound to today: six jobs include yesterday's, and 1380 = 100 + 200 +
        // 50 + 30 + 0 + 1000.
        assertEquals(6, monitor.getJSONObject("tasks").getLongValue("runTotal"));
        assertEquals(1380, monitor.getJSONObject("tasks").getLongValue("runTimeTotal"));
        assertEquals(1, report(devUser, get("/statistics/monitor/robotsTasks")).getJSONObject("robots").getLongValue("count"));
        JSONObject last = report("admin", get("/statistics/monitor/lastRunTask"));
        // One job is still pending, and the first of the latest jobs is a P2 job.
        assertEquals(1, last.getJSONObject("percentage").getLongValue("pending"));
        assertEquals("name P2", last.getJSONArray("jobs").getJSONObject(0).getString("procName"));
    }

    /**
     * A robot and a failed job with no org code: the summary keeps them with a null ORG_CODE, and
     * the admin's reports include them.
     */
    @Test
    void reportsTakeSummariesWithoutDepartment() throws Exception {
        agent("R3", null, "free");
        rpaJob("P3", "R3", null, "failed", 60, 10, "NOW()");
        job(statisticsRobotAndJobTask::execute);
        assertEquals(1, jdbc.queryForObject("SELECT COUNT(*) FROM t_robot_exec_summary WHERE TENANT_ID = ? AND ORG_CODE IS NULL", Integer.class, tenant));

        // The admin's count equals the summed TASK_COUNT, which is now 6 with P3.
        assertEquals(jdbc.queryForObject("SELECT SUM(TASK_COUNT) FROM t_job_exec_summary WHERE TENANT_ID = ? AND EXEC_DATE = ?", Long.class, tenant, today),
                report("admin", "/statistics/jobexecsummary/jobStatistics").getLongValue("processJobExecCount"));
        // Two failures: P1's E1 and P3.
        assertEquals(2, report("admin", "/statistics/errorjobexecsummary/errorJobStatistics").getLongValue("processJobExecErrorCount"));
        assertEquals(3, report("admin", "/statistics/robotexecsummary/robotChartStatistics").getLongValue("robotCount"));
        assertTrue(report("admin", "/statistics/robotexecsummary/robotRunSituation").toJSONString().contains("\"R3\""));
        assertTrue(report("admin", "/statistics/returnoninvestment/list").toJSONString().contains("\"P3\""));
        // Checks only that the wait report answers with code 0 when a summary has no department.
        report("admin", get("/statistics/waitanalysissummary/waitAnalysisStatistics").param("timeStart", today).param("timeEnd", today));
        // the user of the Dev department still sees its jobs only
        assertEquals(3, report(devUser, "/statistics/jobexecsummary/jobStatistics").getLongValue("processJobExecCount"));
    }
}
