/*
 * Runs each housekeeping handler bean once, the way the job executor would, against rows, files
 * and folders the test sets up itself, then checks what was removed or changed. Most tests tag
 * their data with unique() marks. They set the sys_config value or job parameter the handler
 * reads, run the handler through job() or with an XxlJobContext placed on the thread by hand, and
 * then assert through the inherited jdbc template and the count helper. Most of them undo their
 * rows and settings in a finally block.
 */
package com.calvizo.sys;

import com.calvizo.config.FileConfig;
import com.calvizo.sauth.SauthTestBase;
import com.calvizo.sys.task.AdSyncJob;
import com.calvizo.sys.task.AutoUnlockJob;
import com.calvizo.sys.task.DataLogClearTask;
import com.calvizo.sys.task.UppkgCleanJob;
import com.calvizo.sys.task.XxlJobLogClear;
import com.xxl.job.core.context.XxlJobContext;

import java.io.File;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import static com.calvizo.sys.AlertWebhookTest.job;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The housekeeping handlers, run as the executor runs them: unlocking, retention clean-up, the xxl-job log clean-up,
 * the upgrade packages' temporary files, and the AD sync through the "system" service against the LDAP stand-in.
 */
class HousekeepingTest extends SauthTestBase {

    @Autowired
    private AutoUnlockJob autoUnlockJob;
    @Autowired
    private DataLogClearTask dataLogClearTask;
    @Autowired
    private XxlJobLogClear xxlJobLogClear;
    @Autowired
    private UppkgCleanJob uppkgCleanJob;
    @Autowired
    private AdSyncJob adSyncJob;
    @Autowired
    private FileConfig fileConfig;

    /**
     * Unboxes a single-value query to int, for both COUNT(*) and one numeric column of one row. A
     * query that finds no row throws, as Spring's queryForObject does, and never returns 0.
     */
    private int count(String sql, Object... args) {
        return jdbc.queryForObject(sql, Integer.class, args);
    }

    @Test
    void aUserLockedLongerThanTheSettingIsUnlocked() {
        // Both users are locked the same way and differ only in LAST_LOGIN_TIME: two days back
        // against now. A setting of 1 then separates them, so only the old one is unlocked.
        long old = user(unique("lk"), 0);
        long recent = user(unique("lk"), 0);
        jdbc.update("UPDATE t_user SET STATUS = 1, LOGIN_FAILURE_TIMES = 5, LAST_LOGIN_TIME = NOW() - INTERVAL 2 DAY WHERE ID = ?", old);
        jdbc.update("UPDATE t_user SET STATUS = 1, LOGIN_FAILURE_TIMES = 5, LAST_LOGIN_TIME = NOW() WHERE ID = ?", recent);
        // The handler reads its threshold from sys_config, so the setting must be in place before
        // the job runs.
        jdbc.update("UPDATE sys_config SET VAL_INT = 1 WHERE CONF_KEY = 'pwdAutoUnlock'");
        try {
            job(autoUnlockJob::execute);
            // Unlocking shows as STATUS 0 together with a zeroed failure counter, while the recent
            // user keeps STATUS 1.
            assertEquals(0, count("SELECT STATUS FROM t_user WHERE ID = ?", old));
            assertEquals(0, count("SELECT LOGIN_FAILURE_TIMES FROM t_user WHERE ID = ?", old));
            assertEquals(1, count("SELECT STATUS FROM t_user WHERE ID = ?", recent));
        } finally {
            jdbc.update("DELETE FROM t_user WHERE ID IN (?, ?)", old, recent);
        }
    }

    @Test
    void dataOlderThanTheRetentionIsDeletedAndNewerKept() {
        // One mark tags the rows of all three tables, so the assertions and the clean-up find only
        // this test's rows.
        String mark = unique("ret");
        // With a retention of 3650 days, rows aged 3652 days lie past it and should go, and rows
        // aged 3648 days lie within it and should stay.
        for (int days : new int[]{3652, 3648}) {
            jdbc.update("INSERT INTO t_alerts (ALERT_USERID, ALERT_DESC, ALERT_STATUS, TENANT_ID, CREATE_TIME) VALUES (0, ?, 'read', 'default', NOW() - INTERVAL ? DAY)", mark, days);
            jdbc.update("INSERT INTO t_hook_alerts_send_log (HOOK_ID, MSG, TENANT_ID, CREATE_TIME) VALUES (0, ?, 'default', NOW() - INTERVAL ? DAY)", mark, days);
            // JOB_NO is the mark with the age appended, for example mark plus 3652 and mark plus
            // 3648, so a later query can tell which of the two survived.
            jdbc.update("INSERT INTO t_rpa_job (JOB_NO, TENANT_ID, CREATE_TIME) VALUES (?, 'default', NOW() - INTERVAL ? DAY)", mark + days, days);
        }
        // Both files are created now, so only the date in the name, 3660 versus 3640 days back,
        // can put one past the 3650-day retention and keep the other.
        File oldLog = new File(fileConfig.getSystemLogPath(), "system." + LocalDate.now().minusDays(3660) + ".log");
        File newLog = new File(fileConfig.getSystemLogPath(), "system." + LocalDate.now().minusDays(3640) + ".log");
        // mkdirs returns false when the folder already exists, hence the isDirectory fallback. The
        // assertion fails only if the folder can be neither made nor found.
        assertTrue(oldLog.getParentFile().mkdirs() || oldLog.getParentFile().isDirectory());
        jdbc.update("UPDATE sys_config SET VAL_INT = 3650 WHERE CONF_KEY = 'dataClearRetentionTime'");
        try {
            // An existing file counts as success, since createNewFile returns false for it.
            assertTrue((oldLog.exists() || oldLog.createNewFile()) && (newLog.exists() || newLog.createNewFile()));
            job(() -> dataLogClearTask.execute(null));
            assertEquals(1, count("SELECT COUNT(*) FROM t_alerts WHERE ALERT_DESC = ?", mark));
            assertEquals(1, count("SELECT COUNT(*) FROM t_hook_alerts_send_log WHERE MSG = ?", mark));
            // The prefix match covers both job numbers, so a count of 1 means one was deleted; the
            // exact match that follows shows the 3648-day one remained.
            assertEquals(1, count("SELECT COUNT(*) FROM t_rpa_job WHERE JOB_NO LIKE CONCAT(?, '%')", mark));
            assertEquals(1, count("SELECT COUNT(*) FROM t_rpa_job WHERE JOB_NO = ?", mark + 3648));
            assertFalse(oldLog.exists());
            assertTrue(newLog.exists());
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        } finally {
            jdbc.update("UPDATE sys_config SET VAL_INT = 0 WHERE CONF_KEY = 'dataClearRetentionTime'");
            jdbc.update("DELETE FROM t_alerts WHERE ALERT_DESC = ?", mark);
            jdbc.update("DELETE FROM t_hook_alerts_send_log WHERE MSG = ?", mark);
            jdbc.update("DELETE FROM t_rpa_job WHERE JOB_NO LIKE CONCAT(?, '%')", mark);
            // Only the new log is deleted here, because a passing run has already seen the old one
            // removed by the handler.
            newLog.delete();
        }
    }

    @Test
    void xxlJobLogRowsAndLogFoldersOlderThanTheParameterAreDeleted() {
        String handler = unique("h");
        // Two rows under one unique handler name, ten days and one day old, are checked against an
        // expireDay of 7, so only the ten-day row is past it.
        jdbc.update("INSERT INTO xxl_job_log (executor_handler, trigger_time) VALUES (?, NOW() - INTERVAL 10 DAY), (?, NOW() - INTERVAL 1 DAY)", handler, handler);
        // Folders under xxl-job/jobhandler are named by ISO date: the one ten days back should go
        // and today's should stay.
        File root = new File(fileConfig.getConsoleLogPath(), "xxl-job/jobhandler");
        File old = new File(root, LocalDate.now().minusDays(10).toString());
        File recent = new File(root, LocalDate.now().toString());
        assertTrue((old.mkdirs() || old.isDirectory()) && (recent.mkdirs() || recent.isDirectory()));
        // The handler is called directly, not through job(), so its context is built here: job id
        // 1, a JSON parameter carrying expireDay, and a log file path inside today's folder.
        XxlJobContext.setXxlJobContext(new XxlJobContext(1, "{\"expireDay\":\"7\"}", new File(recent, "1.log").getPath(), 0, 1));
        try {
            xxlJobLogClear.execute();
            // Success is read back from the handle code that the handler leaves in the thread's
            // context.
            assertEquals(XxlJobContext.HANDLE_CODE_SUCCESS, XxlJobContext.getXxlJobContext().getHandleCode());
            assertEquals(1, count("SELECT COUNT(*) FROM xxl_job_log WHERE executor_handler = ?", handler));
            // The surviving row is the one newer than two days, that is, the one-day-old row.
            assertEquals(1, count("SELECT COUNT(*) FROM xxl_job_log WHERE executor_handler = ? AND trigger_time > NOW() - INTERVAL 2 DAY", handler));
            assertFalse(old.exists());
            assertTrue(recent.exists());
        } finally {
            // The context is bound to the thread, so it is cleared to keep it out of later tests
            // on the same thread.
            XxlJobContext.setXxlJobContext(null);
            jdbc.update("DELETE FROM xxl_job_log WHERE executor_handler = ?", handler);
        }
    }

    @Test
    void uploadFoldersOlderThanThreeDaysAreCleaned() {
        DateTimeFormatter day = DateTimeFormatter.ofPattern("yyyyMMdd");
        // Folders are named yyyyMMdd. Five days back lies beyond the three days in the test's
        // name, and one day back lies within it.
        File old = new File(fileConfig.getUppkgTemporaryFile(), LocalDate.now().minusDays(5).format(day));
        File recent = new File(fileConfig.getUppkgTemporaryFile(), LocalDate.now().minusDays(1).format(day));
        assertTrue((old.mkdirs() || old.isDirectory()) && (recent.mkdirs() || recent.isDirectory()));
        job(uppkgCleanJob::execute);
        assertFalse(old.exists());
        assertTrue(recent.exists());
    }

    @Test
    void adSyncBringsTheDirectoryUsersInAndLocksTheGoneOnes() {
        // Deleting the default tenant's AD configuration leaves the row inserted next as the only
        // one the sync can read.
        jdbc.update("DELETE FROM t_cda_ad_cnf WHERE TENANT_ID = 'default'");
        // The manager password in this first configuration is one the directory rejects, so the
        // first run must import nobody.
        jdbc.update("INSERT INTO t_cda_ad_cnf (AD_ADDRESS, PORT, BASE_DN, MANAGE_ACCOUNT, MANAGE_PASSWORD, DOMAIN, SYNCHRONIZE, TENANT_ID, CREATE_TIME) "
                + "VALUES ('127.0.0.1', '10389', 'DC=calvizo,DC=local', 'administrator@calvizo.local', 'wrong', 'calvizo.local', 1, 'default', NOW())");
        String gone = unique("gone");
        try {
            // A context with job id 1 and no parameter is placed on the thread before both runs.
            XxlJobContext.setXxlJobContext(new XxlJobContext(1, null, null, 0, 1));
            job(adSyncJob::execute);
            // After the refused bind, no user with USER_SOURCE 'ad' appears.
            assertEquals(0, count("SELECT COUNT(*) FROM t_user WHERE USER_NAME = 'zhangsan' AND USER_SOURCE = 'ad'"));

            // With the password corrected, an 'ad' user that the directory does not hold is added
            // with STATUS 0 before the second run.
            jdbc.update("UPDATE t_cda_ad_cnf SET MANAGE_PASSWORD = 'Passw0rd!' WHERE TENANT_ID = 'default'");
            jdbc.update("INSERT INTO t_user (USER_NAME, USER_SOURCE, STATUS, TENANT_ID, CREATE_TIME) VALUES (?, 'ad', 0, 'default', NOW())", gone);
            job(adSyncJob::execute);
            // Each of the three directory users must exist as an active 'ad' user, STATUS 0, in
            // the default tenant.
            for (String name : new String[]{"zhangsan", "lisi", "wangwu"}) {
                assertEquals(0, count("SELECT STATUS FROM t_user WHERE USER_NAME = ? AND USER_SOURCE = 'ad' AND TENANT_ID = 'default'", name));
            }
            // The imported user's ORG_CODE must resolve to a t_org_def row whose ORG_NAME has the
            // dashed form shown.
            assertEquals("-RPA-Dev-", jdbc.queryForObject("SELECT o.ORG_NAME FROM t_user u JOIN t_org_def o ON o.ORG_CODE = u.ORG_CODE "
                    + "WHERE u.USER_NAME = 'zhangsan' AND u.TENANT_ID = 'default'", String.class));
            // The 'ad' user missing from the directory is kept but locked, with STATUS 1.
            assertEquals(1, count("SELECT STATUS FROM t_user WHERE USER_NAME = ?", gone));
        } finally {
            // Clean-up removes every 'ad' user and org of the default tenant, not just the ones
            // this test made.
            jdbc.update("DELETE FROM t_user WHERE USER_SOURCE = 'ad' AND TENANT_ID = 'default'");
            jdbc.update("DELETE FROM t_org_def WHERE ORG_SOURCE = 'ad' AND TENANT_ID = 'default'");
            jdbc.update("DELETE FROM t_cda_ad_cnf WHERE TENANT_ID = 'default'");
        }
    }
}
