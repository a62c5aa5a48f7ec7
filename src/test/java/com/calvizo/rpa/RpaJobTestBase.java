/*
 * Gives each job test a process of its own. Before each test a process row and its version row are
 * inserted under a fresh code. After each test, every queue entry, share, session, log, job and
 * process row tied to that code is removed. Subclasses create jobs with job(...), read them back
 * with status and jobNo, and call drainStatusCache to write cached status changes into t_rpa_job.
 * The tenant is set to "default" before the queue and handler calls, matching the TENANT_ID of
 * every inserted row.
 */
package com.calvizo.rpa;

import com.calvizo.common.context.TenantContextHolder;
import com.calvizo.rpa.jobstatus.JobStatusCache;
import com.calvizo.rpa.message.JobQueueProducer;
import com.calvizo.sauth.SauthTestBase;
import com.calvizo.sys.task.JobStatusChangeJob;

import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * Jobs of a process of the test's own (studio 2023.1, series RPA23.1, department -HQ-), inserted with plain SQL and
 * removed afterwards with everything hanging on them.
 */
public abstract class RpaJobTestBase extends SauthTestBase {

    /**
     * Client series of the process and of every job. Queue calls take it together with operating
     * system 0.
     */
    protected static final String SERIES = "RPA23.1";

    @Autowired
    protected JobStatusCache jobStatusCache;
    @Autowired
    protected JobStatusChangeJob jobStatusChangeJob;
    @Autowired
    protected JobQueueProducer jobQueueProducer;

    /**
     * Unique process code of the current test. Every query here and in subclasses filters on it,
     * which keeps tests apart.
     */
    protected String proc;

    @BeforeEach
    void process() {
        proc = unique("P");
        jdbc.update("INSERT INTO t_rpa_process (PROC_CODE, PROC_NAME, PROC_VER, STUDIO_VER, CLIENT_SERIES, ORG_CODE, OWBER_USER_ID,"
                + " OWBER_USER, DEVELOPER_USER, WORK_STATUS, PROC_ICON, TENANT_ID, CREATE_TIME) VALUES (?, ?, '1.0', '2023.1.0', ?, '-HQ-',"
                + " 1, 'admin', 'admin', 'release', 'icon.png', 'default', NOW())", proc, proc + "-name", SERIES);
        jdbc.update("INSERT INTO t_rpa_process_vers (PROC_CODE, PROC_VER, PROC_NAME, PROC_DESC, PRO_CHANGE, WORK_STATUS, TENANT_ID, CREATE_TIME)"
                + " VALUES (?, '1.0', ?, 'desc', 'change', 'release', 'default', NOW())", proc, proc + "-name");
    }

    @AfterEach
    void removeProcess() {
        TenantContextHolder.setTenantId("default");
        // Queue entries are removed first, while the job rows that hold their numbers still exist.
        for (Map<String, Object> job : jdbc.queryForList("SELECT JOB_NO, OPERATING_SYSTEM FROM t_rpa_job WHERE PROC_CODE = ?", proc)) {
            // OPERATING_SYSTEM is read back as an Integer. job() always inserts 0.
            jobQueueProducer.removeJob((String) job.get("JOB_NO"), SERIES, (Integer) job.get("OPERATING_SYSTEM"));
        }
        // These child rows are found through the IDs of t_rpa_job, so they go before the jobs are
        // deleted.
        jdbc.update("DELETE FROM t_rpa_job_share WHERE JOB_ID IN (SELECT ID FROM t_rpa_job WHERE PROC_CODE = ?)", proc);
        jdbc.update("DELETE FROM t_cda_session WHERE JOB_ID IN (SELECT ID FROM t_rpa_job WHERE PROC_CODE = ?)", proc);
        jdbc.update("DELETE FROM t_cda_log WHERE JOB_ID IN (SELECT ID FROM t_rpa_job WHERE PROC_CODE = ?)", proc);
        for (String table : new String[]{"t_rpa_job", "t_rpa_process", "t_rpa_process_vers"}) {
            jdbc.update("DELETE FROM " + table + " WHERE PROC_CODE = ?", proc);
        }
        TenantContextHolder.clear();
    }

    /** A job of the process in the status, run by admin on robot -R1- (pending timeout, running timeout, retries given). */
    protected long job(String status, int pendingTimeout, int runningTimeout, int failTryTimes, int runTimes) {
        // status is bound four times: once for STATUS and once for each IF. A pending job gets no
        // current robot and no start time. Any other status is placed on -R1- and started two
        // hours ago. Schedule, job, create and modify times all lie two hours back.
        String jobNo = unique("J");
        jdbc.update("INSERT INTO t_rpa_job (JOB_NO, JOB_ORDER, JOB_TYPE, PRODUCE_TYPE, PROC_CODE, PROC_NAME, PROC_VER, STATUS, ORG_CODE,"
                        + " CUR_ORG_NAME, OWBER_USER_ID, OWBER_USER, DEVELOPER_USER, EXEC_ROBOTS_NO, CURR_ROBOT_NO, CURR_ROBOT_NAME,"
                        + " PENDING_TIMEOUT, RUNNING_TIMEOUT, AUTO_STOP_TIME, FAIL_TRY_TIMES, RUN_TIMES, PRIORITY, CLIENT_SERIES, CURR_CLIENT_SERIES,"
                        + " STUDIO_VER, OPERATING_SYSTEM, SCHEDULE_TIME, JOB_TIME, START_TIME, TENANT_ID, CREATE_TIME, MODIFY_TIME)"
                        + " VALUES (?, 1, 'admin', 'manual_run', ?, ?, '1.0', ?, '-HQ-', 'HQ', 1, 'admin', 'admin', '-DEPTALL-',"
                        + " IF(? = 'pending', NULL, '-R1-'), IF(? = 'pending', NULL, 'robot one'), ?, ?, 0, ?, ?, 0, ?, ?, '2023.1.0', 0,"
                        + " NOW() - INTERVAL 2 HOUR, NOW() - INTERVAL 2 HOUR, IF(? = 'pending', NULL, NOW() - INTERVAL 2 HOUR), 'default',"
                        + " NOW() - INTERVAL 2 HOUR, NOW() - INTERVAL 2 HOUR)",
                jobNo, proc, proc + "-name", status, status, status, pendingTimeout, runningTimeout, failTryTimes, runTimes,
                SERIES, SERIES, status);
        // The id is read back by the unique job number.
        return jdbc.queryForObject("SELECT ID FROM t_rpa_job WHERE JOB_NO = ?", Long.class, jobNo);
    }

    /**
     * Defaults are no pending or running timeout, no retries and one run.
     */
    protected long job(String status) {
        return job(status, 0, 0, 0, 1);
    }

    protected String status(long jobId) {
        return jdbc.queryForObject("SELECT STATUS FROM t_rpa_job WHERE ID = ?", String.class, jobId);
    }

    protected String jobNo(long jobId) {
        return jdbc.queryForObject("SELECT JOB_NO FROM t_rpa_job WHERE ID = ?", String.class, jobId);
    }

    /** Runs the JobStatusChangeJob handler as its trigger would, with a short pause between its checks. */
    protected void drainStatusCache() {
        // querySleepMinSec is lowered to 5 so the handler pauses only briefly between its checks.
        // The earlier value is restored in finally, even if execute throws, so later tests see the
        // original setting.
        Object sleep = ReflectionTestUtils.getField(jobStatusCache, "querySleepMinSec");
        ReflectionTestUtils.setField(jobStatusCache, "querySleepMinSec", 5L);
        try {
            TenantContextHolder.setTenantId("default");
            jobStatusChangeJob.execute();
        } finally {
            ReflectionTestUtils.setField(jobStatusCache, "querySleepMinSec", sleep);
        }
    }
}
