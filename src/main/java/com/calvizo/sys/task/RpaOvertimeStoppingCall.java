/*
 * Handles one job in stopping status. When the agent check returns code "1", the job is set to
 * FAILED with end time now and run time in elapsed seconds, and an alert carrying the returned
 * reason is sent. For any other code nothing changes, since this handler has no timeout rule.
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

public class RpaOvertimeStoppingCall extends RpaOvertimeCallAbs{
    /**
     * Status changes go to the JobStatusLog logger, kept apart from the inherited log.
     */
    protected Log jobLog = LogFactory.get(JobStatusLog.class);

    @Override
    protected void doJobStatus(RpaJob oneJob, Timestamp now){
        try {
            Long jobId= oneJob.getId();
            //计算这个时刻与JobTime之间的差值，及等待时长(秒)

            Timestamp jobTime = oneJob.getJobTime();
            // The reference time falls back from startTime to jobTime to createTime.
            if (null != oneJob.getStartTime()) {
                jobTime = oneJob.getStartTime();
            }
            if(jobTime == null){
                jobTime = oneJob.getCreateTime();
            }
            String jobNo = oneJob.getJobNo();
            // Elapsed seconds use the current clock, not the now argument.
            long jobWaiteSecond = com.calvizo.common.util.DateUtils.getIntervals(DateUtils.getNow(), jobTime);

            String currNo = oneJob.getCurrRobotNo();



            //先检查代理是否在线，如果代理不在线，则直接将状态改为失败状态
            Map<String,String> agentIsOk = agentIsOk(currNo, oneJob.getCurrClientSeries());
            // Only the exact string "1" triggers the failure; a null code throws and lands in the
            // catch below.
            if (agentIsOk.get("code").equals("1")) {
                JobStatusFullInofBuilder builder = JobStatusFullInofBuilder.newBuilder(jobId, jobNo, RpaJobStatus.FAILED.getCode(), now);
                builder.endTime(now);
                builder.runTimeSec(jobWaiteSecond);
                jobLog.info(String.format("【RpaOvertimeStoppingCall】将任务【%s】改为%s", jobNo, RpaJobStatus.FAILED.getCode()));
                jobStatusCache.chacheStatus(builder.build(), this.getClass().getName());
                String alertDesc = ResultStatus.NOTICE_PROCESS.getMsg()+(oneJob.getProcCode())+
                        ResultStatus.NOTICE_VERSION.getMsg()+(oneJob.getProcVer())+
                        ResultStatus.NOTICE_ABNORMAL_TASK_FAILED.getMsg();
                alertDesc = alertDesc +"<br>"+ResultStatus.NOTICE_FAIL_REASON.getMsg()+agentIsOk.get("desc");
                sendJobResultAlert(oneJob, alertDesc);
            }

        } catch (Exception e) {
            // Exceptions are logged and swallowed, so the job keeps its current status.
            log.warn(e,"");
        }
    }

    /**
     * The STOPPING status code set here marks this handler as the one for stopping jobs.
     */
    public RpaOvertimeStoppingCall(String tenantId){
        status= RpaJobStatus.STOPPING.getCode();
        this.tenantId = tenantId;
    }


}
