/*
 * Checks the job rules by feeding status changes, queue entries, redo requests and offers into the
 * running services and reading t_rpa_job and t_cda_agent back. Status changes go into the status
 * cache and are read from the table only after drainStatusCache, so each test posts all its
 * changes and drains once before asserting. Scheduled handlers are called directly with the tenant
 * set, while the redo and offer worker threads are polled with short sleeps until the database
 * shows their work. Seeded agents and queue entries are removed in finally blocks under the same
 * keys they were added with.
 */
package com.calvizo.rpa;

import com.calvizo.common.context.TenantContextHolder;
import com.calvizo.config.CompliantConfig;
import com.calvizo.rapi.model.vo.JobRealRedoVo;
import com.calvizo.rapi.utils.RobotPendingJobCache;
import com.calvizo.rpa.jobstatus.utils.JobStatusFullInofBuilder;
import com.calvizo.rpa.jobstatus.utils.JobStatusCacheOffer;
import com.calvizo.rpa.message.AgentChangeOffer;
import com.calvizo.rpa.message.JobQueueBean;
import com.calvizo.rpa.message.JobStopOffer;
import com.calvizo.rpa.message.JobRedoThread;
import com.calvizo.rpa.model.CdaAgent;
import com.calvizo.rpa.model.RpaJob;
import com.calvizo.sys.task.PreRobotRunOuttimeJob;
import com.calvizo.sys.task.RpaOvertimeJob;

import java.sql.Timestamp;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/** The rules the jobs rest on: status transitions, the queue, overtime, retries and robots that never start a job. */
class JobRulesTest extends RpaJobTestBase {

    @Autowired
    private RpaOvertimeJob rpaOvertimeJob;
    @Autowired
    private PreRobotRunOuttimeJob preRobotRunOuttimeJob;
    @Autowired
    private RobotPendingJobCache robotPendingJobCache;
    @Autowired
    private JobStatusCacheOffer jobStatusCacheOffer;
    @Autowired
    private JobStopOffer jobStopOffer;
    @Autowired
    private AgentChangeOffer agentChangeOffer;

    /**
     * Posts one status change for the job to the status cache under tenant "default", with "test"
     * as the last argument; a null operType carries no operator type. The table keeps the old
     * status until drainStatusCache runs.
     */
    private void change(long id, String status, String operType) {
        TenantContextHolder.setTenantId("default");
        jobStatusCache.chacheStatus(JobStatusFullInofBuilder.newBuilder(id, jobNo(id), status).operType(operType).build(), "test");
    }

    @Test
    void statusChangesFollowTheTransitionRules() {
        long started = job("pending");
        long stopNotRunning = job("pending");
        long succeeded = job("success");
        long cancelRunning = job("running");
        long stoppedLate = job("stopped");
        long byClient = job("running");
        // Marking byClient as client-operated is what makes a plain "stopping" change, with no
        // operType, leave it running.
        jdbc.update("UPDATE t_rpa_job SET OPER_TYPE = 'client' WHERE ID = ?", byClient);

        change(started, "running", null);
        change(stopNotRunning, "stopping", null);
        change(succeeded, "failed", null);
        change(cancelRunning, "cancelled", null);
        change(stoppedLate, "run_outtime", null);
        change(byClient, "stopping", null);
        // One drain applies all six changes before any is checked.
        drainStatusCache();

        // Expected outcomes: pending may go to running but not to stopping, success is final, a
        // running job cannot be cancelled, a stopped job does not turn run_outtime, and a
        // client-operated job ignores a stop that does not come from the client.
        assertEquals("running", status(started));
        assertEquals("pending", status(stopNotRunning));
        assertEquals("success", status(succeeded));
        assertEquals("running", status(cancelRunning));
        assertEquals("stopped", status(stoppedLate));
        assertEquals("running", status(byClient));

        // A change carrying operType "client" is accepted for the client's job, while the success
        // job still ignores "stopped".
        change(byClient, "success", "client");
        change(succeeded, "stopped", null);
        drainStatusCache();
        assertEquals("success", status(byClient));
        assertEquals("success", status(succeeded));
    }

    @Test
    void theQueueKeepsSeriesAndSystemsApart() {
        TenantContextHolder.setTenantId("default");
        // The job exists only in the queue, with no t_rpa_job row behind id 1, queued for series
        // RPA22.1, system 1 and strict mode.
        RpaJob job = new RpaJob();
        job.setId(1L);
        job.setJobNo(UUID.randomUUID().toString());
        job.setProcCode(proc);
        job.setOperatingSystem(1);
        job.setCompliant(CompliantConfig.STRICT_MODE);
        jobQueueProducer.addJob(job, null, "RPA22.1");
        try {
            CdaAgent agent = new CdaAgent();
            agent.setAgentNo(unique("A"));
            agent.setOperatingSystem(0);
            // A robot on system 0 cannot take it; on system 1 but series RPA23.1 it is refused
            // too.
            assertNull(jobQueueProducer.popJob(agent, "RPA22.1", CompliantConfig.STRICT_MODE));
            agent.setOperatingSystem(1);
            assertNull(jobQueueProducer.popJob(agent, "RPA23.1", CompliantConfig.STRICT_MODE));
            // a strict job is not taken by a newer robot in compliant mode either
            assertNull(jobQueueProducer.popJob(agent, "RPA23.1", CompliantConfig.COMPLIANT_MODE));
            // Matching series, system and mode pops it once; the next pop for the same robot finds
            // nothing.
            JobQueueBean popped = jobQueueProducer.popJob(agent, "RPA22.1", CompliantConfig.STRICT_MODE);
            assertEquals(job.getJobNo(), popped.getJobNo());
            assertNull(jobQueueProducer.popJob(agent, "RPA22.1", CompliantConfig.STRICT_MODE));
        } finally {
            // Removal uses the same series and system the job was added with, so nothing stays
            // queued if an assertion fails.
            jobQueueProducer.removeJob(job.getJobNo(), "RPA22.1", 1);
        }
        // a compliant job with no system is taken by a newer robot with none in compliant mode
        job.setJobNo(UUID.randomUUID().toString());
        // The RpaJob object is reused with a fresh job number, so the first entry cannot answer
        // this pop.
        job.setOperatingSystem(null);
        job.setCompliant(CompliantConfig.COMPLIANT_MODE);
        jobQueueProducer.addJob(job, null, "RPA22.1");
        try {
            CdaAgent agent = new CdaAgent();
            agent.setAgentNo(unique("A"));
            assertEquals(job.getJobNo(), jobQueueProducer.popJob(agent, "RPA23.1", CompliantConfig.COMPLIANT_MODE).getJobNo());
        } finally {
            jobQueueProducer.removeJob(job.getJobNo(), "RPA22.1", null);
        }
    }

    @Test
    void overtimeJobsAreTimedOutStoppedOrFailed() {
        // The two pending jobs differ only in the second argument, 60 against 600; only the first
        // is expected to pass its pending limit.
        long pendingLong = job("pending", 60, 0, 0, 1);
        long pendingShort = job("pending", 600, 0, 0, 1);
        long autoStop = job("running", 0, 0, 0, 1);
        // AUTO_STOP_TIME 60 on a running job is expected to move it to stopping and put a stop
        // request into the stopping queue of SERIES with system 0.
        jdbc.update("UPDATE t_rpa_job SET AUTO_STOP_TIME = 60 WHERE ID = ?", autoStop);
        long robotGone = job("running", 0, 60, 0, 1);
        // runTooLong is seeded like robotGone, but its CURR_ROBOT_NO names an agent row that
        // exists; robotGone is expected to fail while runTooLong only turns run_outtime.
        long runTooLong = job("running", 0, 60, 0, 1);
        String agentNo = unique("R");
        jdbc.update("UPDATE t_rpa_job SET CURR_ROBOT_NO = ? WHERE ID = ?", "-" + agentNo + "-", runTooLong);
        jdbc.update("INSERT INTO t_cda_agent (AGENT_NO, AGENT_TYPE, CLIENT_SERIES, LIC_STATUS, TENANT_ID, CREATE_TIME) VALUES (?, 'robot', ?, 0, 'default', NOW())",
                agentNo, SERIES);
        try {
            TenantContextHolder.setTenantId("default");
            rpaOvertimeJob.execute();
            drainStatusCache();
        } finally {
            jdbc.update("DELETE FROM t_cda_agent WHERE AGENT_NO = ?", agentNo);
        }
        assertEquals("pend_outtime", status(pendingLong));
        assertEquals("pending", status(pendingShort));
        assertEquals("stopping", status(autoStop));
        assertEquals(jobNo(autoStop), jobQueueProducer.returnJobStopping(jobNo(autoStop), SERIES, 0).getJobNo());
        assertEquals("failed", status(robotGone));
        assertEquals("run_outtime", status(runTooLong));
        // waiting longer than a minute is counted
        assertEquals(1, jdbc.queryForObject("SELECT WAIT_TIMES FROM t_rpa_job WHERE ID = ?", Integer.class, pendingShort));
    }

    @Test
    void aFailedJobIsRedoneUpToItsRetryCount() throws Exception {
        // The failed jobs differ only in the last argument, 1 against 2; only one of them is
        // expected to be redone.
        long retried = job("failed", 0, 0, 1, 1);
        long exhausted = job("failed", 0, 0, 1, 2);
        for (long id : new long[]{exhausted, retried}) {
            // Builds the redo request from the stored row, with the system forced to 0 to match
            // the queue removal below.
            JobRealRedoVo vo = jdbc.queryForObject("SELECT * FROM t_rpa_job WHERE ID = ?", (rs, n) -> {
                JobRealRedoVo v = new JobRealRedoVo();
                v.setId(rs.getLong("ID"));
                v.setProcCode(rs.getString("PROC_CODE"));
                v.setProcVer(rs.getString("PROC_VER"));
                v.setRunTimes(rs.getInt("RUN_TIMES"));
                v.setFailTryTimes(rs.getInt("FAIL_TRY_TIMES"));
                v.setOperatingSystem(0);
                return v;
            }, id);
            TenantContextHolder.setTenantId("default");
            JobRedoThread.addData(vo);
        }
        // Polls up to 40 times at 250 ms, about 10 seconds, for a pending job of the process, then
        // waits one more second so a second, unexpected redo would also show before exactly one is
        // counted. The redone job is expected to carry RUN_TIMES 2.
        Integer redone = 0;
        for (int i = 0; i < 40 && redone == 0; i++) {
            Thread.sleep(250);
            redone = jdbc.queryForObject("SELECT COUNT(1) FROM t_rpa_job WHERE PROC_CODE = ? AND STATUS = 'pending'", Integer.class, proc);
        }
        Thread.sleep(1000);
        assertEquals(1, jdbc.queryForObject("SELECT COUNT(1) FROM t_rpa_job WHERE PROC_CODE = ? AND STATUS = 'pending'", Integer.class, proc));
        assertEquals(2, jdbc.queryForObject("SELECT RUN_TIMES FROM t_rpa_job WHERE PROC_CODE = ? AND STATUS = 'pending'", Integer.class, proc));
        String jobNo = jdbc.queryForObject("SELECT JOB_NO FROM t_rpa_job WHERE PROC_CODE = ? AND STATUS = 'pending'", String.class, proc);
        TenantContextHolder.setTenantId("default");
        // Takes the redone job out of the queue of SERIES with system 0, the system set on the
        // request.
        jobQueueProducer.removeJob(jobNo, SERIES, 0);
    }

    @Test
    void theWorkerThreadsStartARobotsJobStopItsOthersAndRecordTheRobot() throws Exception {
        String agentNo = unique("R");
        long other = job("running");
        // other is already running on this robot before taken is offered to it.
        jdbc.update("UPDATE t_rpa_job SET CURR_ROBOT_NO = ? WHERE ID = ?", "-" + agentNo + "-", other);
        long taken = job("pending");
        jdbc.update("INSERT INTO t_cda_agent (AGENT_NO, AGENT_TYPE, CLIENT_SERIES, DATA_STATUS, TENANT_ID, CREATE_TIME) VALUES (?, 'robot', ?, 'free', 'default', NOW())",
                agentNo, SERIES);
        long agentId = jdbc.queryForObject("SELECT ID FROM t_cda_agent WHERE AGENT_NO = ?", Long.class, agentNo);
        try {
            // what the heartbeat offers when a robot takes a job
            TenantContextHolder.setTenantId("default");
            Timestamp now = new Timestamp(System.currentTimeMillis());
            // Together the three offers are expected to leave taken running on this robot, other
            // failed and the agent running.
            jobStatusCacheOffer.addDatas(taken, jobNo(taken), "-" + agentNo + "-", "robot x", now, now);
            jobStopOffer.addDatas("-" + agentNo + "-", jobNo(taken));
            agentChangeOffer.addDatas(agentId, "2026-01-01 08:00:00", "running");
            // Waits up to about 10 seconds for the agent change to land, then one more second for
            // the other two threads, before draining their status changes.
            for (int i = 0; i < 40 && !"running".equals(jdbc.queryForObject("SELECT DATA_STATUS FROM t_cda_agent WHERE ID = ?", String.class, agentId)); i++) {
                Thread.sleep(250);
            }
            Thread.sleep(1000);
            drainStatusCache();
            assertEquals("running", status(taken));
            assertEquals("-" + agentNo + "-", jdbc.queryForObject("SELECT CURR_ROBOT_NO FROM t_rpa_job WHERE ID = ?", String.class, taken));
            assertEquals("failed", status(other));
            assertEquals("running", jdbc.queryForObject("SELECT DATA_STATUS FROM t_cda_agent WHERE ID = ?", String.class, agentId));
        } finally {
            jdbc.update("DELETE FROM t_cda_agent WHERE ID = ?", agentId);
        }
    }

    @Test
    void aJobARobotNeverStartedFailsAfterTenMinutes() {
        long late = job("pending");
        long recent = job("pending");
        JobQueueBean lateBean = new JobQueueBean();
        lateBean.setJobId(late);
        lateBean.setJobNo(jobNo(late));
        JobQueueBean recentBean = new JobQueueBean();
        recentBean.setJobId(recent);
        recentBean.setJobNo(jobNo(recent));
        // late is pushed 660000 ms (11 × 60 × 1000, eleven minutes) in the past and recent at the
        // current time; only late is expected to fail.
        robotPendingJobCache.pushJob("-R9-", "robot nine", jobNo(late), lateBean, new Timestamp(System.currentTimeMillis() - 11 * 60 * 1000L));
        robotPendingJobCache.pushJob("-R9-", "robot nine", jobNo(recent), recentBean, new Timestamp(System.currentTimeMillis()));
        try {
            TenantContextHolder.setTenantId("default");
            preRobotRunOuttimeJob.execute();
            drainStatusCache();
            assertEquals("failed", status(late));
            // The failed job keeps the robot it was pushed to as its CURR_ROBOT_NO.
            assertEquals("-R9-", jdbc.queryForObject("SELECT CURR_ROBOT_NO FROM t_rpa_job WHERE ID = ?", String.class, late));
            assertEquals("pending", status(recent));
        } finally {
            // Only recent is popped here, the entry the task is expected to leave in the cache.
            robotPendingJobCache.popJob("-R9-", jobNo(recent));
        }
    }
}
