/*
 * Scheduled XXL-JOB handler that sweeps the robot pending-job cache for jobs assigned to a robot
 * but never picked up. Each cache key is split to get the robot and job numbers, the cached job is
 * fetched with popJob, and its put time is compared with one timestamp taken at the start of the
 * run. Jobs cached less than ten minutes ago are handed back with pushJob; older ones, or ones
 * whose put time is missing or cannot be parsed, are written to JobStatusCache as FAILED.
 * Exceptions are caught per key, so one bad entry does not stop the sweep.
 */
package com.calvizo.sys.task;

import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import com.calvizo.common.base.BaseSchedule;
import com.calvizo.common.log.JobStatusLog;
import com.calvizo.common.redis.RedisKeyItems;
import com.calvizo.common.util.DateUtils;
import com.calvizo.rapi.utils.RobotPendingJobCache;
import com.calvizo.rpa.enums.RpaJobStatus;
import com.calvizo.rpa.jobstatus.JobStatusCache;
import com.calvizo.rpa.jobstatus.model.vo.JobStatusFullInfoVo;
import com.calvizo.rpa.jobstatus.utils.JobStatusFullInofBuilder;
import com.calvizo.rpa.message.JobQueueBean;
import com.xxl.job.core.context.XxlJobHelper;
import com.xxl.job.core.handler.annotation.XxlJob;

import java.sql.Timestamp;
import java.util.Date;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * @desc 该任务是为了处理被分配的作业一直排队，但是一直没有被拉走的作业，防止被分配作业时的异常情况，此类作业一直等待并且显示为排队状态，此任务是防止此类作业一直堆积
 */
@Component
public class PreRobotRunOuttimeJob extends BaseSchedule {
    private Log log = LogFactory.get(getClass());
    /**
     * Status changes are written through the logger named after JobStatusLog, not through this
     * class's own logger.
     */
    protected Log jobLog = LogFactory.get(JobStatusLog.class);
    // 十分钟（毫秒数）
    private final static long TEN_MIN_SEC = 10 * 60 * 1000L;
    @Autowired
    private RobotPendingJobCache robotPendingJobCache;
    @Autowired
    private JobStatusCache jobStatusCache;

    /**
     * The init and destroy attributes point XXL-JOB at the two overrides at the end of this class,
     * which only delegate to BaseSchedule.
     */
    @XxlJob(value = "PreRobotRunOuttimeJob", init = "init", destroy = "destroy")
    public void execute() {
        XxlJobHelper.log("PreRobotRunOuttimeJob start...");
        this.log.info("PreRobotRunOuttimeJob start...");
        Set<String> robotPendKeys = robotPendingJobCache.listKeys();
        // A single timestamp for the whole run, so every job is judged against the same moment; it
        // also becomes the failed job's status time and start time.
        Timestamp now = DateUtils.getTimestamp();
        for (String key : robotPendKeys) {
            try {
                // Only parts 1 and 2 of the split key are read, as robot number and job number; a
                // key with fewer than three parts is skipped.
                String[] keyArr = key.split(RedisKeyItems.KEY_SPLIT.getKey());
                if (keyArr.length < 3) {
                    continue;
                }
                // 分配的机器人编号
                String agentNo = keyArr[1];
                // 作业编号
                String jobNo = keyArr[2];
                // A null result skips the key with no status change.
                JobQueueBean cacheJob = robotPendingJobCache.popJob(agentNo, jobNo);
                if (null == cacheJob) {
                    continue;
                }
                // 缓存时间
                String cacheTimeStr = cacheJob.getRobotPendingPutTime();
                // 缓存时间转为日期
                Date cacheTime = DateUtils.parseDate(cacheTimeStr);
                // 分配的机器人
                String robotName = cacheJob.getRobotName();
                // 如果缓存的时间距离定时任务开始的时间小于了十分钟，那么就继续在队列里面等待，否则就认为此类作业，作业分配异常
                if (null != cacheTime && (now.getTime() - cacheTime.getTime() < TEN_MIN_SEC)) {
                    // Still inside the window: for example, a put time 5 minutes before the run
                    // gives 300,000 ms, which is below 600,000 ms, so the job goes back under the
                    // same robot and job numbers.
                    robotPendingJobCache.pushJob(agentNo, robotName, jobNo, cacheJob, null);
                } else {
                    // 将此作业状态改为失败
                    JobStatusFullInofBuilder builder = JobStatusFullInofBuilder.newBuilder(cacheJob.getJobId(), cacheJob.getJobNo(), RpaJobStatus.FAILED.getCode(), now);
                    // The failed status records the robot the job was assigned to, with start time
                    // set to the run timestamp.
                    builder.currRobotNo(agentNo).currRobotName(robotName).startTime(now);
                    Timestamp jobTime = cacheJob.getJobTime();
                    // Pending time is set only when the job has a job time; its value is whatever
                    // DateUtils.getIntervals returns for now and that time.
                    if (null != jobTime) {
                        long seconds = DateUtils.getIntervals(new Date(now.getTime()), new Date(jobTime.getTime()));
                        builder.pendingTime(seconds);
                    }
                    JobStatusFullInofBuilder statusFullInofBuilder = builder;
                    JobStatusFullInfoVo fullInfo = statusFullInofBuilder.build();
                    jobLog.info(String.format("【PreRobotRunOuttimeJob】将任务【%s】改为%s", jobNo, fullInfo.getStatus()));
                    // Example: a put time 12 minutes before the run gives 720,000 ms, which is not
                    // below 600,000 ms, so the job lands here; the status is cached with this
                    // class's name as its source.
                    jobStatusCache.chacheStatus(fullInfo, getClass().getName());
                }
            } catch (Exception e) {
                // The exception is logged and the loop moves on to the next key.
                XxlJobHelper.log("PreRobotRunOuttimeJob execute exception .......", e.getMessage());
                this.log.warn(e);
            }
        }
        this.log.info("PreRobotRunOuttimeJob end...");
        // Success is reported even when some keys threw.
        XxlJobHelper.handleSuccess("PreRobotRunOuttimeJob execute success .......");
    }

    @Override
    public void init() {
        super.init();
    }

    @Override
    public void destroy() {
        super.destroy();
    }
}
