/*
 * Exercises the schedule console through MockMvc and the RpaCronJob handler, checking each
 * schedule row against the xxl-job job linked by JOB_INFO_ID and counting the pending jobs each
 * trigger adds for the test's process. Schedules are built by schedule() in the shape the console
 * sends, saved through json(), read back by stored() and fired by trigger(), which sets the
 * xxl-job context the handler takes its schedule id from. After every test, removeSchedules
 * deletes the xxl-job jobs, calendar rows, user maps and schedules of the process and clears that
 * context.
 */
package com.calvizo.rpa;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.calvizo.common.ResultStatus;
import com.calvizo.common.base.sys.license.LicenseCache;
import com.calvizo.common.context.TenantContextHolder;
import com.calvizo.common.quartz.job.RpaCronScript;
import com.calvizo.common.util.DateUtils;
import com.calvizo.common.xxljob.ScheduleXxljobApi;
import com.calvizo.config.JobPendingConfig;
import com.calvizo.rpa.model.RpaProcessSchedule;
import com.calvizo.sys.task.RpaCronJob;
import com.calvizo.xxljobadminsdk.model.XxlJobInfo;
import com.xxl.job.core.context.XxlJobContext;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

/** The schedule console (/rpa/processes/scheduler), its xxl-job jobs in the stand-in, and the RpaCronJob handler. */
class ProcessesScheduleControllerTest extends RpaJobTestBase {

    private static final String URL = "/rpa/processes/scheduler";

    @Autowired
    private ScheduleXxljobApi scheduleXxljobApi;
    @Autowired
    private RpaCronJob rpaCronJob;
    @Autowired
    private JobPendingConfig jobPendingConfig;
    @Autowired
    private LicenseCache licenseCache;

    /**
     * Rows with a null or non-positive JOB_INFO_ID are skipped when deleting xxl-job jobs; child
     * rows go before the schedule rows, and the context is reset so a later trigger does not see
     * this test's parameters.
     */
    @AfterEach
    void removeSchedules() {
        for (Map<String, Object> row : jdbc.queryForList("SELECT ID, JOB_INFO_ID FROM t_rpa_process_schedule WHERE PROC_CODE = ?", proc)) {
            if (row.get("JOB_INFO_ID") != null && ((Number) row.get("JOB_INFO_ID")).intValue() > 0) {
                scheduleXxljobApi.delXxljobInfo(((Number) row.get("JOB_INFO_ID")).intValue());
            }
            for (String table : new String[]{"t_sch_cal_script", "t_sch_cal_log"}) {
                jdbc.update("DELETE FROM " + table + " WHERE SCH_ID = ?", row.get("ID"));
            }
            jdbc.update("DELETE FROM t_rpa_sched_user_map WHERE SCHED_ID = ?", row.get("ID"));
        }
        jdbc.update("DELETE FROM t_rpa_process_schedule WHERE PROC_CODE = ?", proc);
        XxlJobContext.setXxlJobContext(null);
    }

    /**
     * Serialises any map or JSONObject with fastjson and posts it as admin; an empty path posts to
     * the base URL, which creates a schedule.
     */
    private JSONObject json(String path, Object body) throws Exception {
        return call("admin", post(URL + path).contentType(MediaType.APPLICATION_JSON).content(JSON.toJSONString(body)));
    }

    /** A daily schedule of the test's process on the department's robots, as the console sends it. */
    private JSONObject schedule(String name) {
        JSONObject s = new JSONObject();
        s.put("schName", name);
        s.put("procCode", proc);
        s.put("procVer", "1.0");
        s.put("priority", 1);
        // Each successful trigger below is expected to add two pending jobs, matching schJobNums.
        s.put("schJobNums", 2);
        s.put("execRobotsNo", "-deptall-");
        s.put("execRobotsNames", "-deptall-");
        s.put("runMode", "time");
        // Mode "3" with scheduleTime "12:00" is expected to become the cron "0 0 12 * * ?",
        // seconds first.
        s.put("scheduleMode", "3");
        s.put("scheduleTime", "12:00");
        s.put("script", 1);
        s.put("pendingTimeout", 0);
        s.put("runningTimeout", 0);
        s.put("autoStopTime", 0);
        s.put("failTryTimes", 0);
        return s;
    }

    /**
     * Names come from unique, so the query finds one row; a null JOB_INFO_ID stays null instead of
     * turning into 0 through getInt.
     */
    private RpaProcessSchedule stored(String name) {
        TenantContextHolder.setTenantId("default");
        return jdbc.queryForObject("SELECT ID, JOB_INFO_ID, STATUS, NEXT_EXE_TIME, SCHEDULE_EXPRE FROM t_rpa_process_schedule WHERE SCH_NAME = ?",
                (rs, n) -> {
                    RpaProcessSchedule s = new RpaProcessSchedule();
                    s.setId(rs.getLong(1));
                    s.setJobInfoId(rs.getObject(2) == null ? null : rs.getInt(2));
                    s.setStatus(rs.getInt(3));
                    s.setNextExeTime(rs.getTimestamp(4));
                    s.setScheduleExpre(rs.getString(5));
                    return s;
                }, name);
    }

    private int pendingJobs() {
        return jdbc.queryForObject("SELECT COUNT(1) FROM t_rpa_job WHERE PROC_CODE = ? AND STATUS = 'pending'", Integer.class, proc);
    }

    /** Runs RpaCronJob as the xxl-job trigger of the schedule's job runs it. */
    private void trigger(RpaProcessSchedule schedule) {
        TenantContextHolder.setTenantId("default");
        // The parameter is the same JSON the saved xxl-job job carries as its executor parameter,
        // {"rpaScheduleId":id}.
        XxlJobContext.setXxlJobContext(new XxlJobContext(schedule.getJobInfoId(), "{\"rpaScheduleId\":" + schedule.getId() + "}", null, 0, 1));
        rpaCronJob.execute();
    }

    @Test
    void aScheduleIsKeptInStepWithItsXxlJob() throws Exception {
        String name = unique("S");
        assertOk(json("", Map.of("schedule", schedule(name), "schedUserMap", List.of(Map.of("userId", 1)))));
        RpaProcessSchedule saved = stored(name);
        // The saved schedule's job runs RpaCronJob daily at noon, starts enabled with trigger
        // status 1, and carries the schedule id as its parameter.
        XxlJobInfo job = scheduleXxljobApi.getJobInfos(saved.getJobInfoId());
        assertEquals("RpaCronJob", job.getExecutorHandler());
        assertEquals("0 0 12 * * ?", job.getScheduleConf());
        assertEquals(1, job.getTriggerStatus());
        assertEquals("{\"rpaScheduleId\":" + saved.getId() + "}", job.getExecutorParam());
        // a name is taken once
        assertEquals(ResultStatus.PROCSCH_NAME_ALREADY_EXISTS.getCode(), json("", Map.of("schedule", schedule(name))).getIntValue("code"));

        JSONObject list = json("/list", Map.of("schName", name, "page", 1, "size", 10)).getJSONObject("result");
        assertEquals(1, list.getIntValue("total"));
        assertEquals(name, call("admin", post(URL + "/singleton").param("id", String.valueOf(saved.getId())))
                .getJSONObject("result").getString("schName"));

        // edit and setTime change the job's cron
        JSONObject edited = schedule(name);
        edited.put("id", saved.getId());
        edited.put("scheduleTime", "13:30");
        assertOk(json("/edit", Map.of("schedule", edited, "schedUserMap", List.of(Map.of("userId", 1)))));
        // 13:30 becomes "0 30 13 * * ?", minutes before hours.
        assertEquals("0 30 13 * * ?", scheduleXxljobApi.getJobInfos(saved.getJobInfoId()).getScheduleConf());
        // Mode "6" takes scheduleCommand as the cron itself, unchanged.
        JSONObject time = new JSONObject(Map.of("id", saved.getId(), "runMode", "time", "scheduleMode", "6", "scheduleCommand", "0 15 8 * * ?"));
        assertOk(json("/setTime", Map.of("schedule", time)));
        assertEquals("0 15 8 * * ?", scheduleXxljobApi.getJobInfos(saved.getJobInfoId()).getScheduleConf());

        // disabling stops the job, enabling starts it again
        assertOk(json("/status", Map.of("id", saved.getId(), "status", 1)));
        assertEquals(0, scheduleXxljobApi.getJobInfos(saved.getJobInfoId()).getTriggerStatus());
        assertOk(json("/status", Map.of("id", saved.getId(), "status", 0)));
        assertEquals(1, scheduleXxljobApi.getJobInfos(saved.getJobInfoId()).getTriggerStatus());

        // The export is read as UTF-8 text; only the presence of the schedule's name is checked,
        // with the html as the failure message.
        String html = mvc.perform(post(URL + "/export").headers(signIn("admin")).contentType(MediaType.APPLICATION_JSON)
                .content("{\"schName\":\"" + name + "\",\"exportType\":\"html\"}")).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
        assertTrue(html.contains(name), html);

        // triggered, the handler plans the schedule's jobs for its users
        trigger(saved);
        // Two pending plan jobs, matching schJobNums.
        assertEquals(2, pendingJobs());
        assertEquals("-admin-", jdbc.queryForObject("SELECT APPLY_USERS FROM t_rpa_job WHERE PROC_CODE = ? LIMIT 1", String.class, proc));
        assertEquals("plan", jdbc.queryForObject("SELECT JOB_TYPE FROM t_rpa_job WHERE PROC_CODE = ? LIMIT 1", String.class, proc));
        // /whether is expected to answer true for this schedule, process and version once the
        // trigger has made jobs.
        assertTrue(call("admin", get(URL + "/whether").param("id", String.valueOf(saved.getId())).param("procCode", proc)
                .param("procVer", "1.0")).getBooleanValue("result"));

        assertOk(json("/del", Map.of("ids", String.valueOf(saved.getId()))));
        // Deleting the schedule also deletes its xxl-job job, so the lookup returns null.
        assertNull(scheduleXxljobApi.getJobInfos(saved.getJobInfoId()));
        assertEquals(0, jdbc.queryForObject("SELECT COUNT(1) FROM t_rpa_process_schedule WHERE ID = ?", Integer.class, saved.getId()));
    }

    @Test
    void aScheduleThatIsNotTimedNeedsNoScheduleMode() throws Exception {
        String name = unique("S");
        JSONObject s = schedule(name);
        s.put("runMode", "manual");
        // A manual run mode without scheduleMode is accepted and saved with no cron expression.
        s.remove("scheduleMode");
        assertOk(json("", Map.of("schedule", s)));
        assertNull(stored(name).getScheduleExpre());
    }

    @Test
    void cronAndCalendarModesGiveTheNextRunTimes() throws Exception {
        // Mode "4" is weekly: command "1,3" becomes MON,WED and 09:05 becomes minute 5, hour 9,
        // with "?" for the day of month, giving "0 5 9 ? * MON,WED".
        JSONObject expr = call("admin", post(URL + "/cronexpr").param("scheduleMode", "4").param("scheduleCommand", "1,3")
                .param("scheduleTime", "09:05")).getJSONObject("result");
        assertEquals("0 5 9 ? * MON,WED", expr.getString("scheduleExpre"));
        assertOk(call("admin", get(URL + "/test").param("expression", "0 5 9 ? * MON,WED")));
        // /test accepts a valid cron and answers PRECESSES_CRONEXPR_ERROR for text that is not
        // one.
        assertEquals(ResultStatus.PRECESSES_CRONEXPR_ERROR.getCode(), call("admin", get(URL + "/test").param("expression", "not cron")).getIntValue("code"));

        String cron = unique("S");
        JSONObject s = schedule(cron);
        s.put("scheduleMode", "6");
        s.put("scheduleCommand", "0 0 12 * * ?");
        assertOk(json("", Map.of("schedule", s)));
        LocalDateTime noon = LocalDate.now().atTime(12, 0);
        // A daily noon cron next fires today at noon if now is earlier, else tomorrow at noon: at
        // 11:59 it gives today 12:00, at 12:01 tomorrow 12:00.
        LocalDateTime expected = LocalDateTime.now().isBefore(noon) ? noon : noon.plusDays(1);
        assertEquals(expected, stored(cron).getNextExeTime().toLocalDateTime());

        // a one-off run on a calendar must fall on one of the calendar's days
        String day = LocalDateTime.now().plusDays(2).format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));
        String calendar = unique("S");
        JSONObject c = schedule(calendar);
        c.put("scheduleMode", "0");
        c.put("scheduleCommand", day + " 10:00");
        c.put("script", RpaProcessSchedule.SCRIPT_WORK_DAY);
        c.put("calendarId", 7);
        // When calendar 7 lists only the day after the run date, the save is refused with
        // PROCSCH_DATEAFTER_TIME; listing the run date itself lets it through, with the next run
        // at 10:00 that day.
        assertEquals(ResultStatus.PROCSCH_DATEAFTER_TIME.getCode(),
                json("", Map.of("schedule", c, "schCalScriptList", List.of(LocalDate.now().plusDays(3).toString()))).getIntValue("code"));
        assertOk(json("", Map.of("schedule", c, "schCalScriptList", List.of(day))));
        assertEquals(LocalDateTime.parse(day + "T10:00"), stored(calendar).getNextExeTime().toLocalDateTime());
        // /script returns the calendar days saved for this schedule and calendar.
        assertEquals(List.of(day), call("admin", post(URL + "/script").param("schId", String.valueOf(stored(calendar).getId()))
                .param("calId", "7")).getJSONArray("result").toJavaList(String.class));
    }

    @Test
    void rpaCronJobMakesNoJobPastTheEndDateOnADayOffOrWhileOneIsPending() throws Exception {
        String name = unique("S");
        assertOk(json("", Map.of("schedule", schedule(name))));
        RpaProcessSchedule saved = stored(name);

        // past its end date: no job, and the schedule is disabled
        jdbc.update("UPDATE t_rpa_process_schedule SET END_TIME = NOW() - INTERVAL 1 MINUTE WHERE ID = ?", saved.getId());
        trigger(saved);
        assertEquals(0, pendingJobs());
        assertEquals(1, stored(name).getStatus());

        // on the calendar's day off (a workday schedule on today's exception day, or a weekend one on a real workday)
        String today = DateUtils.formatDate(new java.util.Date(), "yyyy-MM-dd");
        // Picks the script that makes today a day off: the weekend script when today is actually a
        // working day, the workday script when it is not; calendar 7 then gives no job.
        boolean workday = RpaCronScript.isActualWorkingDay(today);
        // Also clears END_TIME and sets STATUS back to 0, undoing the previous step.
        jdbc.update("UPDATE t_rpa_process_schedule SET END_TIME = NULL, STATUS = 0, SCRIPT = ?, CALENDAR_ID = 7 WHERE ID = ?",
                workday ? RpaProcessSchedule.SCRIPT_WEEKEND : RpaProcessSchedule.SCRIPT_WORK_DAY, saved.getId());
        trigger(saved);
        assertEquals(0, pendingJobs());
        // Adding today as an ADDED_DAY of the schedule on calendar 7 turns it into a run day, so
        // the next trigger plans two jobs.
        jdbc.update("INSERT INTO t_sch_cal_script (SCH_ID, CAL_ID, ADDED_DAY, TENANT_ID) VALUES (?, 7, ?, 'default')", saved.getId(), today);
        trigger(saved);
        assertEquals(2, pendingJobs());

        // jobpending.schedule: no new jobs while one of the schedule's is pending
        Boolean pendingSetting = jobPendingConfig.getSchedule();
        jobPendingConfig.setSchedule(true);
        try {
            trigger(saved);
            // With the setting on and two of the schedule's jobs still pending, the trigger adds
            // none; with it off, two more make four.
            assertEquals(2, pendingJobs());
            jobPendingConfig.setSchedule(false);
            trigger(saved);
            assertEquals(4, pendingJobs());
        } finally {
            jobPendingConfig.setSchedule(pendingSetting);
        }
    }

    @Test
    void runNowAndRunOnceNeedALicence() throws Exception {
        String name = unique("S");
        assertOk(json("", Map.of("schedule", schedule(name))));
        long id = stored(name).getId();
        JSONObject once = schedule(name);
        once.put("id", id);

        // Without an active licence, both run-now and run-once are refused with the same code and
        // no job is created.
        int refused = ResultStatus.FAILED_TO_GENERATE_TASK_AND_INVALID_LICENSE.getCode();
        assertEquals(refused, call("admin", post(URL + "/start").param("id", String.valueOf(id))).getIntValue("code"));
        assertEquals(refused, json("/saveSchOne", Map.of("schedule", once)).getIntValue("code"));
        assertEquals(0, pendingJobs());

        String licSn = unique("L");
        // The licence row is valid from yesterday for a year on the factory platform, and
        // findLicense loads it into the licence cache.
        jdbc.update("INSERT INTO t_license (LIC_SN, LIC_TEXT, PLATFORM_TYPE, IS_INCLUDE_PLATFORM, TOTAL_ROBOTS, USED_ROBOTS, DATE_START,"
                + " DATE_EXPIRY, STATUS, TENANT_ID, CREATE_TIME) VALUES (?, 'test', 'factory', 'yes', 1, 0, CURDATE() - INTERVAL 1 DAY,"
                + " CURDATE() + INTERVAL 1 YEAR, 0, 'default', NOW())", licSn);
        TenantContextHolder.setTenantId("default");
        licenseCache.findLicense(licSn);
        try {
            assertOk(call("admin", post(URL + "/start").param("id", String.valueOf(id))));
            assertOk(json("/saveSchOne", Map.of("schedule", once)));
            // The two calls together are expected to leave two pending jobs, both with PRIORITY -1
            // and JOB_TYPE admin, unlike the plan jobs a trigger makes.
            assertEquals(2, pendingJobs());
            assertEquals(2, jdbc.queryForObject("SELECT COUNT(1) FROM t_rpa_job WHERE PROC_CODE = ? AND PRIORITY = -1 AND JOB_TYPE = 'admin'",
                    Integer.class, proc));
        } finally {
            // Removes the row and its cache entry even if an assertion fails; platIsActive
            // returning false then confirms that no licence stays active for later tests.
            jdbc.update("DELETE FROM t_license WHERE LIC_SN = ?", licSn);
            TenantContextHolder.setTenantId("default");
            licenseCache.removeLicense(licSn);
        }
        assertFalse(licenseCache.platIsActive());
    }
}
