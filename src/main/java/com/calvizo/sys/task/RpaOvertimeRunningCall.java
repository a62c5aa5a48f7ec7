/*
 * Checks one running RPA job per call and may move it to stopping, failed or run-timeout status by
 * caching a status record built with JobStatusFullInofBuilder. The failed and run-timeout cases
 * also send an alert. Elapsed seconds are checked against the auto-stop limit first, then the
 * agent check, then the running timeout, so the first rule that matches wins and the later ones
 * are skipped. The constructor sets the inherited status to RUNNING and keeps the tenant id.
 */
package com.calvizo.sys.task;

import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import com.calvizo.common.ResultStatus;
import com.calvizo.common.log.JobStatusLog;
import com.calvizo.common.util.DateUtils;
import com.calvizo.rpa.enums.RpaJobStatus;
import com.calvizo.rpa.jobstatus.utils.JobStatusFullInofBuilder;
import com.calvizo.rpa.model.RpaJob;

import java.sql.Timestamp;
import java.util.Map;

public class RpaOvertimeRunningCall extends RpaOvertimeCallAbs{

    /**
     * Status changes go to the logger named after JobStatusLog; the inherited log field carries
     * the other messages.
     */
    protected Log jobLog = LogFactory.get(JobStatusLog.class);

    @Override
    protected void doJobStatus(RpaJob oneJob, Timestamp now){

        try {

            //如果执行中的任务指定了自动停止时间，且等待时长超过了自动停止时间，则改为停止中状态

            Long jobId = oneJob.getId();
            // The reference time is startTime when set, otherwise jobTime, otherwise createTime.
            Timestamp jobTime = oneJob.getJobTime();
            if (null != oneJob.getStartTime()) {
                jobTime = oneJob.getStartTime();
            }
            if(jobTime == null){
                jobTime = oneJob.getCreateTime();
            }
            String jobNo = oneJob.getJobNo();
            // Both limits are in minutes, and a value of 0 turns that check off.
            int autoStopTime = oneJob.getAutoStopTime();
            int runningTimeout = oneJob.getRunningTimeout();

            // Elapsed seconds are taken from a fresh DateUtils.getNow(), not from the now
            // parameter, which is only stamped on the status record.
            long jobWaiteSecond = com.calvizo.common.util.DateUtils.getIntervals(DateUtils.getNow(), jobTime);

            // Worked example: autoStopTime 5 gives a limit of 300 s, so a job 301 s past its
            // reference time goes to STOPPING, whatever the agent state.
            if(autoStopTime!=0 && jobWaiteSecond>autoStopTime*60){
                JobStatusFullInofBuilder builder = JobStatusFullInofBuilder.newBuilder(jobId, jobNo, RpaJobStatus.STOPPING.getCode(), now);
                // No endTime is set here, because the job is only stopping; pending and run time
                // both get the elapsed seconds.
                builder.pendingTime(jobWaiteSecond);
                builder.runTimeSec(jobWaiteSecond);
                jobLog.info(String.format("【RpaOvertimeRunningCall】将任务【%s】改为%s", jobNo, RpaJobStatus.STOPPING.getCode()));
                // The class name is passed along as the source of the status change.
                jobStatusCache.chacheStatus(builder.build(), this.getClass().getName());
                log.info("自动停止状态修改成功");
            }
            else{
                //先检查代理是否在线，如果代理不在线，则直接将状态改为失败状态
                Map<String,String> agentIsOk = agentIsOk(oneJob.getCurrRobotNo(), oneJob.getCurrClientSeries());
                // The result map must hold a "code" entry; "1" fails the job at once, and "desc"
                // becomes the failure reason in the alert.
                if (agentIsOk.get("code").equals("1")) {
                    JobStatusFullInofBuilder builder = JobStatusFullInofBuilder.newBuilder(jobId, jobNo, RpaJobStatus.FAILED.getCode(), now);
                    builder.endTime(now);
                    builder.runTimeSec(jobWaiteSecond);
                    jobLog.info(String.format("【RpaOvertimeRunningCall】将任务【%s】改为%s", jobNo, RpaJobStatus.FAILED.getCode()));
                    jobStatusCache.chacheStatus(builder.build(), this.getClass().getName());
                    String alertDesc = ResultStatus.NOTICE_PROCESS.getMsg() + (oneJob.getProcCode()) + ResultStatus.NOTICE_VERSION.getMsg() + (oneJob.getProcVer()) + ResultStatus.NOTICE_ABNORMAL_TASK_FAILED.getMsg();
                    // The failure reason goes after an HTML <br>, on its own line under the
                    // process and version text.
                    alertDesc = alertDesc + "<br>" + ResultStatus.NOTICE_FAIL_REASON.getMsg() + agentIsOk.get("desc");
                    sendJobResultAlert(oneJob, alertDesc);
                }
                else{
                    //如果执行中的任务指定了超时时间，且等待时长超过了超时时间
                    if(runningTimeout!=0 && jobWaiteSecond>runningTimeout*60){
                        JobStatusFullInofBuilder builder = JobStatusFullInofBuilder.newBuilder(jobId, jobNo, RpaJobStatus.RUN_OUTTIME.getCode(), now);
                        builder.endTime(now);
                        builder.runTimeSec(jobWaiteSecond);
                        jobLog.info(String.format("【RpaOvertimeRunningCall】将任务【%s】改为%s", jobNo, RpaJobStatus.RUN_OUTTIME.getCode()));
                        jobStatusCache.chacheStatus(builder.build(), this.getClass().getName());
                        log.info("正在运行超时状态修改成功");
                        String alertDesc = ResultStatus.NOTICE_PROCESS.getMsg()+(oneJob.getProcCode())+
                                ResultStatus.NOTICE_VERSION.getMsg()+(oneJob.getProcVer())+
                                ResultStatus.NOTICE_ABNORMAL_TASK_TIME_OUT.getMsg();
                        sendJobResultAlert(oneJob, alertDesc);

                    }
                }

            }

        } catch (Exception e) {
            // Any exception, including a map with no "code" entry, is logged as a warning and not
            // rethrown.
            log.warn(e,"");
        }
    }

    /**
     * The RUNNING status code set here marks this handler as the one for running jobs.
     */
    public RpaOvertimeRunningCall(String tenantId){
        status= RpaJobStatus.RUNNING.getCode();
        this.tenantId = tenantId;
    }

}
