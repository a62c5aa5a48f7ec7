/*
 * Keeps pending jobs in per-tenant Redis lists keyed by client series and operating system, plus a
 * hash per key of jobs being stopped. addJob pushes a JobQueueBean, and removeJob and
 * checkJobExist scan a list by job number. popJob gathers candidates from one or several lists,
 * filters them by compliance, scenes binding and robot range, sorts them, and claims the first one
 * it can remove. The tenant is read from TenantContextHolder on every call, so producer and
 * consumer must run under the same tenant context.
 */
package com.calvizo.rpa.message;

import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import com.calvizo.common.context.TenantContextHolder;
import com.calvizo.common.redis.RedisUtils;
import com.calvizo.config.CompliantConfig;
import com.calvizo.rpa.enums.RobotRange;
import com.calvizo.rpa.model.CdaAgent;
import com.calvizo.rpa.model.RpaJob;
import com.calvizo.rpa.utils.ClientVerUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 待执行任务队列（Redis 列表，按租户、流程系列、操作系统分开），以及正在停止的任务（Redis 哈希，jobNo -> 任务）。
 * 机器人心跳时从中挑选自己可执行的任务：优先级数字小的先执行，同优先级按创建顺序。
 */
@Component
public class JobQueueProducer {

    /**
     * Full keys look like calvizo:job:queue:<tenant>:<series>:<os>. popJob's compliant scan relies
     * on this layout to cut the series out of a key.
     */
    private static final String QUEUE_KEY = "calvizo:job:queue:";
    private static final String STOPPING_KEY = "calvizo:job:stopping:";

    private Log log = LogFactory.get(this.getClass());

    @Autowired
    private RedisUtils redisUtils;

    @Autowired
    private ScenesAgentProcProducer scenesAgentProcProducer;

    public void addJob(RpaJob job, String proChange, String series) {
        JobQueueBean bean = new JobQueueBean();
        bean.setJobId(job.getId());
        bean.setJobNo(job.getJobNo());
        bean.setJobTime(job.getJobTime());
        bean.setScheduleTime(job.getScheduleTime());
        bean.setProcCode(job.getProcCode());
        bean.setProcName(job.getProcName());
        bean.setProcVer(job.getProcVer());
        bean.setProcFile(job.getProcFile());
        bean.setParameter(job.getParameter());
        bean.setProChange(proChange);
        bean.setProcHandDoMin(job.getProcHandDoMin());
        bean.setPublishTime(job.getPublishTime());
        bean.setMallJob(job.getMallJob());
        bean.setApplyUsers(job.getApplyUsers());
        bean.setExecRobotsNo(job.getExecRobotsNo());
        bean.setOrgCode(job.getOrgCode());
        bean.setPriority(job.getPriority() == null ? 0 : job.getPriority());
        // Filling a null jobOrder with the current milliseconds makes later additions sort after
        // earlier ones of the same priority.
        bean.setJobOrder(job.getJobOrder() == null ? System.currentTimeMillis() : job.getJobOrder());
        bean.setCompliant(job.getCompliant());
        // The series and the job's operating system form the key, so a robot must pass the same
        // two values to popJob to see this job.
        redisUtils.leftPush(queueKey(series, job.getOperatingSystem()), bean);
        log.info("任务{}进入待执行队列{}", job.getJobNo(), queueKey(series, job.getOperatingSystem()));
    }

    /**
     * Matches by job number rather than by whole bean, and passes 0 as the count to removeList. A
     * null jobNo throws at the equals call.
     */
    public void removeJob(String jobNo, String series, Integer os) {
        String key = queueKey(series, os);
        for (Object o : list(key)) {
            if (jobNo.equals(((JobQueueBean) o).getJobNo())) {
                redisUtils.removeList(key, 0, o);
            }
        }
    }

    /**
     * Linear scan of the list; a missing list is treated as empty and gives false.
     */
    public boolean checkJobExist(String jobNo, String series, Integer os) {
        for (Object o : list(queueKey(series, os))) {
            if (jobNo.equals(((JobQueueBean) o).getJobNo())) {
                return true;
            }
        }
        return false;
    }

    /**
     * 取出机器人可执行的下一个任务。严格模式只取机器人同系列的任务；兼容模式取较低企业版系列中允许兼容运行的任务。
     */
    public JobQueueBean popJob(CdaAgent agent, String series, Integer compliant) {
        List<String> keys = new ArrayList<>();
        // Compliant mode skips the robot's own list and scans every series list of this tenant and
        // operating system.
        if (CompliantConfig.COMPLIANT_MODE.equals(compliant)) {
            String prefix = QUEUE_KEY + tenant() + ":";
            for (String key : redisUtils.getScan(prefix + "*:" + (agent.getOperatingSystem() == null ? 0 : agent.getOperatingSystem()))) {
                // Takes the text between the prefix and the last colon. For example,
                // calvizo:job:queue:default:3.1:0 gives 3.1.
                String jobSeries = key.substring(prefix.length(), key.lastIndexOf(':'));
                // Only strictly lower series are kept: both series must pass isEnterpriseRpa and
                // compareSeries must be negative. A 3.2 robot in this mode takes 3.1 jobs, but not
                // 3.2 or 3.3 ones.
                if (!jobSeries.equals(series) && ClientVerUtils.isEnterpriseRpa(jobSeries)
                        && ClientVerUtils.isEnterpriseRpa(series) && compareSeries(jobSeries, series) < 0) {
                    keys.add(key);
                }
            }
        } else {
            keys.add(queueKey(series, agent.getOperatingSystem()));
        }
        // A scenes robot only takes jobs whose procCode_procVer equals its bound value. With no
        // binding, scenesProc is null and no scenes filter applies.
        String scenesProc = CdaAgent.whetherScenesAgent(agent.getAgentNo())
                ? scenesAgentProcProducer.checkExistsKey(agent.getExtendAgentNo()) : null;
        List<Object[]> candidates = new ArrayList<>();
        for (String key : keys) {
            for (Object o : list(key)) {
                JobQueueBean bean = (JobQueueBean) o;
                // In compliant mode, a job must itself carry the compliant mode to run on a robot
                // of another series.
                if (CompliantConfig.COMPLIANT_MODE.equals(compliant) && !CompliantConfig.COMPLIANT_MODE.equals(bean.getCompliant())) {
                    continue;
                }
                if (scenesProc != null && !scenesProc.equals(bean.getProcCode() + "_" + bean.getProcVer())) {
                    continue;
                }
                if (canRun(agent, bean)) {
                    candidates.add(new Object[]{key, bean});
                }
            }
        }
        // Lower priority numbers come first, then lower jobOrder. The pairs (1, 500), (0, 900) and
        // (0, 100) come out as (0, 100), (0, 900), (1, 500).
        candidates.sort(Comparator.comparing((Object[] c) -> ((JobQueueBean) c[1]).getPriority())
                .thenComparing(c -> ((JobQueueBean) c[1]).getJobOrder()));
        for (Object[] c : candidates) {
            // 删除成功才算领取到，避免多个机器人领取同一任务
            Long removed = redisUtils.removeList((String) c[0], 1, c[1]);
            // If another robot removed the bean first, the count is 0 or null and the next
            // candidate is tried. A null return means nothing could be claimed.
            if (removed != null && removed > 0) {
                return (JobQueueBean) c[1];
            }
        }
        return null;
    }

    public void addJobStopping(RpaJob job, String series, Integer os) {
        // Stored under the job number, so stopping the same job again replaces the earlier entry.
        redisUtils.hashSet(stoppingKey(series, os), job.getJobNo(), job);
    }

    /** 取出并删除正在停止的任务，没有时为 null */
    public RpaJob returnJobStopping(String jobNo, String series, Integer os) {
        // A blank job number returns null without touching Redis.
        if (StringUtils.isBlank(jobNo)) {
            return null;
        }
        String key = stoppingKey(series, os);
        RpaJob job = (RpaJob) redisUtils.hashGet(key, jobNo);
        if (job != null) {
            redisUtils.hashDelete(key, jobNo);
        }
        return job;
    }

    /**
     * Blank or -all- matches every robot. -deptall- needs the robot's org code to start with the
     * job's org code, or the job to have none; org 001002 matches job org 001. Otherwise one
     * comma-separated item must equal the robot's -agentNo- or -userName-.
     */
    private boolean canRun(CdaAgent agent, JobQueueBean bean) {
        String range = bean.getExecRobotsNo();
        if (StringUtils.isBlank(range) || RobotRange.ALL.getCode().equals(range)) {
            return true;
        }
        if (RobotRange.DEPTALL.getCode().equals(range)) {
            return agent.getOrgCode() != null && (bean.getOrgCode() == null || agent.getOrgCode().startsWith(bean.getOrgCode()));
        }
        for (String no : range.split(",")) {
            if (no.equals(agent.getExtendAgentNo()) || no.equals("-" + agent.getUserName() + "-")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Strips "RPA", then compares the dot-separated numbers in turn and finally the lengths.
     * "3.10" against "3.9" is positive because 10 > 9, and "3.1" against "3.1.2" is negative
     * because the shorter one ranks lower.
     */
    private static int compareSeries(String a, String b) {
        String[] x = a.replace("RPA", "").split("\\.");
        String[] y = b.replace("RPA", "").split("\\.");
        for (int i = 0; i < Math.min(x.length, y.length); i++) {
            int c = Integer.compare(Integer.parseInt(x[i]), Integer.parseInt(y[i]));
            if (c != 0) {
                return c;
            }
        }
        return Integer.compare(x.length, y.length);
    }

    private List<Object> list(String key) {
        // A missing list becomes an empty one, so callers can loop without null checks.
        List<Object> list = redisUtils.getList(key);
        return list == null ? new ArrayList<>() : list;
    }

    private static String tenant() {
        String tenantId = TenantContextHolder.getTenantId();
        // A blank tenant maps to "default", so every key here carries a tenant segment.
        return StringUtils.isBlank(tenantId) ? "default" : tenantId;
    }

    /** a job without an operating system is one of the default system, 0 */
    private static String queueKey(String series, Integer os) {
        return QUEUE_KEY + tenant() + ":" + series + ":" + (os == null ? 0 : os);
    }

    private static String stoppingKey(String series, Integer os) {
        // Uses the same layout as queueKey under the stopping prefix, so both address the same
        // tenant, series and system.
        return STOPPING_KEY + tenant() + ":" + series + ":" + (os == null ? 0 : os);
    }
}
