/*
 * Lets robot, department and job tests insert rows that all carry one per-instance key, so the
 * after-each step can delete them by prefix. dept, agent and job each insert a row and return its
 * code or id. queuedStatus empties every job-status queue of the cache and returns what they held,
 * and hasStatus searches that list. Deletion runs in a fixed order: client references through
 * their agent first, then housekeepers, agents, jobs and departments.
 */
package com.calvizo.rpa;

import com.calvizo.common.context.TenantContextHolder;
import com.calvizo.rpa.jobstatus.JobStatusCache;
import com.calvizo.rpa.jobstatus.model.vo.JobStatusFullInfoVo;
import com.calvizo.sauth.SauthTestBase;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Robots, departments and jobs as rows of the test's own; each test's rows carry its unique key and go afterwards.
 */
public abstract class RpaTestBase extends SauthTestBase {

    @Autowired
    protected JobStatusCache jobStatusCache;

    /**
     * Taken once per test instance. JUnit creates a new instance for each test method by default,
     * so each test gets its own key.
     */
    protected final String key = unique("t");

    @AfterEach
    void dropRows() {
        // References are deleted through a join on the agent, so this must run while the agent
        // rows it matches still exist.
        jdbc.update("DELETE r FROM t_rpa_hk_client_ref r JOIN t_cda_agent a ON a.ID = r.AGENT_ID WHERE a.AGENT_NO LIKE ?", key + "%");
        jdbc.update("DELETE FROM t_rpa_housekeeper WHERE DEVICE_CODE LIKE ?", key + "%");
        jdbc.update("DELETE FROM t_cda_agent WHERE AGENT_NO LIKE ?", key + "%");
        jdbc.update("DELETE FROM t_rpa_job WHERE JOB_NO LIKE ?", key + "%");
        // Department codes start with -HQ- followed by the key, which is the form dept builds.
        jdbc.update("DELETE FROM t_org_def WHERE ORG_CODE LIKE ?", "-HQ-" + key + "%");
        TenantContextHolder.clear();
    }

    /** A department under the root, code -HQ-key+name-; returns the code. */
    protected String dept(String name) {
        // For example, dept("A") gives "-HQ-" + key + "A-", named "-Headquarters-A-".
        String code = "-HQ-" + key + name + "-";
        jdbc.update("INSERT INTO t_org_def (ORG_CODE, ORG_NAME, CUR_CODE, CUR_NAME, CUR_PARENT_ID, PARENT_ORG_ID, CREATE_TIME, TENANT_ID)"
                + " VALUES (?, ?, ?, ?, '1', 1, NOW(), 'default')", code, "-Headquarters-" + name + "-", "-" + key + name + "-", name);
        return code;
    }

    /** A robot row (number key+no) whose last heartbeat is minutesAgo old; returns its id. */
    protected long agent(String no, String type, String orgCode, String dataStatus, int minutesAgo) {
        // AGENT_NO is key+no and the device code adds -dc. LAST_HEART_TIME is now minus
        // minutesAgo, so 10 gives a heartbeat ten minutes old.
        jdbc.update("INSERT INTO t_cda_agent (AGENT_NO, AGENT_DCODE, AGENT_TYPE, AGENT_ALIAS, AGENT_NAME, AGENT_IP, ORG_CODE, IS_MANAGER,"
                        + " AGENT_VERSION, DATA_STATUS, LIC_SN, LIC_STATUS, WIN_STATUS, UNDER_MANAGERMENT, AUTO_LOGIN, LAST_HEART_TIME,"
                        + " CREATE_TIME, TENANT_ID) VALUES (?, ?, ?, ?, 'host', '10.0.0.9', ?, 1, '7.1.0', ?, ?, 0, 'unbind', 0, 0,"
                        + " NOW() - INTERVAL ? MINUTE, NOW(), 'default')",
                key + no, key + no + "-dc", type, "alias " + no, orgCode, dataStatus, key + "LIC", minutesAgo);
        return jdbc.queryForObject("SELECT ID FROM t_cda_agent WHERE AGENT_NO = ?", Long.class, key + no);
    }

    /** A job (number key+no) on the robot "-robotNo-"; returns its id. */
    protected long job(String no, String robotNo, String status, Long scheduleId, String procCode, String procVer) {
        // The robot number goes into both the current and the execution robot columns. scheduleId
        // may be null.
        jdbc.update("INSERT INTO t_rpa_job (JOB_NO, CURR_ROBOT_NO, EXEC_ROBOTS_NO, STATUS, SCHEDULE_ID, PROC_CODE, PROC_VER, ORG_CODE,"
                + " JOB_TIME, CREATE_TIME, TENANT_ID) VALUES (?, ?, ?, ?, ?, ?, ?, '-HQ-', NOW(), NOW(), 'default')",
                key + no, robotNo, robotNo, status, scheduleId, procCode, procVer);
        return jdbc.queryForObject("SELECT ID FROM t_rpa_job WHERE JOB_NO = ?", Long.class, key + no);
    }

    protected String column(String sql, Object... args) {
        return jdbc.queryForObject(sql, String.class, args);
    }

    /** The job-status changes waiting in the status queues (taken out of them). */
    protected List<JobStatusFullInfoVo> queuedStatus() {
        List<JobStatusFullInfoVo> all = new ArrayList<>();
        TenantContextHolder.setTenantId("default");
        // Queues are indexed from 0 to threadNum-1, and each one is popped until it is empty. A
        // second call therefore returns only changes queued after the first. The tenant set here
        // is cleared by dropRows.
        for (int q = 0; q < jobStatusCache.getJobStatusConfigs().getThreadNum(); q++) {
            JobStatusFullInfoVo vo;
            while (null != (vo = jobStatusCache.popCahche(q))) {
                all.add(vo);
            }
        }
        return all;
    }

    protected static boolean hasStatus(List<JobStatusFullInfoVo> queued, long jobId, String status) {
        // Matches on both id and status. status must not be null, because equals is called on it.
        return queued.stream().anyMatch(v -> v.getId() == jobId && status.equals(v.getStatus()));
    }
}
