/*
 * Background worker that, tenant by tenant, drains a Redis list of job-stop notices and records a
 * final status for each matching job through JobStatusCache. run reads the tenant hash from Redis,
 * sets each tenant's context, and calls doStopJob once per pass for any tenant whose list is
 * non-empty. A static isRunning flag, guarded by the class lock in threadStart and threadOver,
 * lets threadStart launch only one worker at a time. When run leaves its loop, its finally clears
 * the flag and starts a replacement. A notice that fails is pushed back and retried until its
 * failure count passes MAX_FAILED_TIMES.
 */
package com.calvizo.rpa.message;

import cn.hutool.core.thread.ThreadUtil;
import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import com.calvizo.common.context.TenantContextHolder;
import com.calvizo.common.log.JobStatusLog;
import com.calvizo.common.redis.RedisKeyItems;
import com.calvizo.common.redis.RedisUtils;
import com.calvizo.common.util.DateUtils;
import com.calvizo.common.util.SpringUtils;
import com.calvizo.rpa.enums.RpaJobStatus;
import com.calvizo.rpa.jobstatus.JobStatusCache;
import com.calvizo.rpa.jobstatus.model.vo.JobStatusFullInfoVo;
import com.calvizo.rpa.jobstatus.utils.JobStatusFullInofBuilder;
import com.calvizo.rpa.mapper.RpaJobMapper;
import com.calvizo.rpa.model.RpaJob;
import com.calvizo.tenant.model.TenantInfo;

import java.sql.Timestamp;
import java.util.List;
import java.util.Map;

public class JobStopThread extends Thread{

    //任务状态日志
    protected Log jobLog = LogFactory.get(JobStatusLog.class);

    //若单个任务停止失败，则记录总次数，若超过10次则停止继续尝试停止该任务
    private static final Integer MAX_FAILED_TIMES = 10;
    //是否已经启动为唯一启动原则
    private static boolean isRunning = false;

    private static Log log = LogFactory.get(JobStopThread.class);

    /**
     * Looked up once, when the class is initialised, so the Spring context must be ready before
     * JobStopThread is first used.
     */
    private static RedisUtils redisUtils = SpringUtils.getBean(RedisUtils.class);

    private boolean isContinute = true;

    //任务状态服务
    private JobStatusCache jobStatusCache  = SpringUtils.getBean(JobStatusCache.class);

    @Override
    public void run() {
        try {
            while (isContinute) {
                // Stays true only if no tenant had pending notices in this pass; in that case the
                // thread pauses 500 ms before polling again.
                Boolean flag = true;
                Map<String, Object> keys = redisUtils.hashGet(RedisKeyItems.TENANT.getKey());
                if (keys != null && !keys.isEmpty()) {
                    for (Map.Entry<String, Object> entry : keys.entrySet()) {
                        try {
                            String tenantName = entry.getKey();
                            if ("default_tenant".equals(tenantName)) {
                                continue;
                            }
                            // The hash values are expected to be TenantInfo objects; a null value
                            // is skipped, like the default tenant entry.
                            TenantInfo tenantInfo = (TenantInfo) entry.getValue();
                            if (tenantInfo == null) {
                                continue;
                            }
                            // The tenant id is set before the key and list calls so that the Redis
                            // and mapper work below runs in this tenant's context; the finally
                            // clears it even when a step fails.
                            TenantContextHolder.setTenantId(tenantInfo.getTenantId());
                            String key = RedisKeyItems.HEARTBEAT_JOB_STOP_KEY.getKey();
                            if (redisUtils.listNum(key) > 0) {
                                // Only one notice is popped per tenant per pass, so busy tenants
                                // are served in turn rather than drained one after another.
                                this.doStopJob(key);
                                //处理过任务
                                flag = false;
                            }
                        } catch (Exception e) {
                            // A failure for any tenant ends the whole loop. The outer catch logs
                            // it and waits 500 ms, then finally starts a fresh worker.
                            throw new Exception(e.getMessage());
                        } finally {
                            TenantContextHolder.clear();
                        }

                    }
                }
                //没有执行过任务，休眠
                if (flag) {
                    Thread.sleep(500);
                }
            }
        }catch (Exception ex){
           log.warn(ex);
           ThreadUtil.sleep(500);
        }finally {
            // threadOver must run before threadStart, because threadStart starts a replacement
            // only while isRunning is false.
            threadOver();
            threadStart();
        }
    }

    /**
     * @Description 启动该线程(保证某一个时刻该线程只有一个实例在运行)
     */
    public static synchronized void threadStart(){
        // 判断是否已经运行（同步）
        if (!isRunning){
            try {
                isRunning = true;
                new JobStopThread().start();
            }catch (Exception ex){
                log.warn(ex);
                isRunning = false;
            }
        }
    }

    /**
     * @Description 标记该线程已结束
     */
    public static synchronized void threadOver(){
        isRunning = false;
    }

    /**
     * @Description 处理任务停止通知
     * @param key 任务停止通知 Redis Key
     */
    public void doStopJob(String key){
        //取出要被停止的任务（取后删除）
        JobStopBean cashBean = (JobStopBean) redisUtils.rightPop(key);
        // Notices are taken from the right end, and failed ones are pushed back on the left, so a
        // retried notice waits behind every other pending one.
        String extendAgentNo = cashBean.getExtendAgentNo();
        String jobNo = cashBean.getJobNo();
        //失败记录自增
        cashBean.addFailedTimes();
        // The count is raised before any work is done and travels with the bean when it is
        // re-queued. The first pop gives 1, and the eleventh gives 11, which exceeds 10, so that
        // notice is dropped without querying jobs.
        int failedTimes = cashBean.getFailedTimes();
        boolean isTrue = false;
        try {
            //如果失败了 超过最大失败数量 不被放入到任务队列中
            if (failedTimes > MAX_FAILED_TIMES) {
                // Marks the notice as finished so the finally block does not push it back.
                isTrue = true;
                return;
            }
            RpaJobMapper rpaJobMapper = SpringUtils.getBean(RpaJobMapper.class);
            // Loads the jobs this notice refers to, matched by extend agent number and job number.
            List<RpaJob> joblist = rpaJobMapper.selectStopList(extendAgentNo, jobNo);
            Timestamp now = DateUtils.getTimestamp();
            for (RpaJob rpaJob : joblist) {
                String newStatus = null;
                // RUNNING becomes FAILED and STOPPING becomes STOPPED; any other status leaves
                // newStatus null, and the job is still passed to the builder.
                if(RpaJobStatus.RUNNING.getCode().equals(rpaJob.getStatus())){
                    newStatus = RpaJobStatus.FAILED.getCode();
                }else if(RpaJobStatus.STOPPING.getCode().equals(rpaJob.getStatus())){
                    newStatus = RpaJobStatus.STOPPED.getCode();
                }

                JobStatusFullInofBuilder fullInfoBuilder = JobStatusFullInofBuilder.newBuilder(rpaJob.getId(),
                        rpaJob.getJobNo(), newStatus, now);
                //运行次数
                Integer runtimes = rpaJob.getRunTimes();
                // A null count is recorded as 0; otherwise it goes up by one, for example 3
                // becomes 4.
                runtimes = (runtimes==null? 0 :++runtimes);
                fullInfoBuilder.runTimes(runtimes);
                //运行时长
                Timestamp startTime = rpaJob.getStartTime();
                // Measured from the job's start time to the same now used for the status time and
                // the end time.
                long runTimeSec = DateUtils.getIntervals(now, startTime);
                fullInfoBuilder.runTimeSec(runTimeSec);

                //结束时间
                fullInfoBuilder.endTime(now);
                JobStatusFullInfoVo jobStatusFullInfoVo = fullInfoBuilder.build();
                jobLog.info(String.format("【JobStopThread】将任务【%s】改为%s", jobStatusFullInfoVo.getJobNo(),jobStatusFullInfoVo.getStatus()));
                jobStatusCache.chacheStatus(jobStatusFullInfoVo,this.getClass().getName());
            }
            // Set only after every job has been cached; an exception before this point leaves it
            // false, so the finally re-queues the notice with its raised count.
            isTrue = true;
        }catch (Exception ex){
            log.warn(ex);
        }finally {
            //如果失败了 超过最大失败数量 不被放入到任务队列中
            if (failedTimes > MAX_FAILED_TIMES || isTrue) {
                return;
            }
            //把未处理完的任务放回Redis待处理队列尾部
            redisUtils.leftPush(key, cashBean);
        }
    }

}
