/*
 * Mirrors process schedules onto xxl-job jobs through XxlJobService. save is the shared path: it
 * looks up the schedule's existing job by id, fills it from the schedule, adds or updates it, and
 * then starts or stops it. The public methods call save and then persist the returned job id or
 * trigger a catch-up run. The executor group id is looked up once by appname and kept in jobGroup
 * for later calls.
 */
package com.calvizo.common.xxljob;

import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.update.UpdateWrapper;
import com.calvizo.common.quartz.model.Schedule;
import com.calvizo.common.util.StringUtil;
import com.calvizo.rpa.mapper.ProcessScheduleMapper;
import com.calvizo.rpa.model.RpaProcessSchedule;
import com.calvizo.xxljobadminsdk.model.XxlJobInfo;
import com.calvizo.xxljobadminsdk.service.XxlJobService;

import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Process schedules kept as xxl-job jobs: each schedule is a job of handler "RpaCronJob" in the program's executor group,
 * with its cron and the parameter {"rpaScheduleId": id}.
 */
@Component
public class ScheduleXxljobApi {

    public static final String SCHEDULE_HANDLER = "RpaCronJob";

    private static final Log log = LogFactory.get(ScheduleXxljobApi.class);

    @Autowired
    private XxlJobService xxlJobService;

    @Autowired
    private ProcessScheduleMapper processScheduleMapper;

    @Value("${xxl.job.executor.appname}")
    private String appname;

    /**
     * volatile makes a stored group id visible to other threads; two first calls at the same time
     * may both look it up.
     */
    private volatile Integer jobGroup;

    /** adds or updates the schedule's job, started when the schedule is enabled; returns the job id */
    public Integer saveOrUpdateXxljobInfo(RpaProcessSchedule schedule) {
        // Any status other than STATUS_UNDO counts as enabled, and the job is started only if the
        // schedule also has a cron expression.
        return save(schedule, !Schedule.STATUS_UNDO.equals(schedule.getStatus()));
    }

    /** enables the schedule's job; with startReissue, a run missed while it was disabled is run now */
    public void startJobReissue(RpaProcessSchedule schedule) {
        Integer jobId = save(schedule, true);
        // The job id is written to the schedule's JOB_INFO_ID only when it differs, for example
        // when no job id was stored or the earlier job was not found and save added a new one.
        if (!jobId.equals(schedule.getJobInfoId())) {
            processScheduleMapper.update(null, new UpdateWrapper<RpaProcessSchedule>().eq("ID", schedule.getId()).set("JOB_INFO_ID", jobId));
        }
        // A catch-up run fires only when startReissue is true and the stored next run time is
        // already in the past.
        if (Boolean.TRUE.equals(schedule.getStartReissue()) && schedule.getNextExeTime() != null
                && schedule.getNextExeTime().before(new Date())) {
            triggerJob(jobId, executorParam(schedule));
        }
    }

    public void stopXxljobInfo(Integer jobInfoId) {
        if (jobInfoId != null) {
            xxlJobService.stop(jobInfoId);
        }
    }

    public void delXxljobInfo(Integer jobInfoId) {
        if (jobInfoId != null) {
            xxlJobService.remove(jobInfoId);
        }
    }

    /** the job, or null */
    public XxlJobInfo getJobInfos(int id) {
        // Fetches a page of jobs and keeps the one whose id matches; when none matches it returns
        // null, and save then creates a new job.
        return xxlJobService.pageList(0, 10000, 0, -1, null, null, null).getData().stream()
                .filter(job -> job.getId() == id).findFirst().orElse(null);
    }

    public void triggerJob(int id, String executorParam) {
        xxlJobService.trigger(id, executorParam);
    }

    private Integer save(RpaProcessSchedule schedule, boolean start) {
        XxlJobInfo job = schedule.getJobInfoId() == null ? null : getJobInfos(schedule.getJobInfoId());
        if (job == null) {
            job = new XxlJobInfo();
        }
        if (jobGroup == null) {
            jobGroup = xxlJobService.findOrAddGroup(appname);
        }
        // Without a cron expression the job gets schedule type NONE and no schedule conf, so save
        // never starts it and it runs only when triggered.
        boolean cron = StringUtil.isNotBlank(schedule.getScheduleExpre());
        job.setJobGroup(jobGroup);
        job.setJobDesc(StringUtil.isNotBlank(schedule.getSchName()) ? schedule.getSchName() : "schedule " + schedule.getId());
        job.setAuthor(StringUtil.isNotBlank(schedule.getAuthor()) ? schedule.getAuthor()
                : StringUtil.isNotBlank(schedule.getDeveloperUser()) ? schedule.getDeveloperUser() : "admin");
        job.setScheduleType(cron ? "CRON" : "NONE");
        job.setScheduleConf(cron ? schedule.getScheduleExpre() : null);
        job.setExecutorHandler(SCHEDULE_HANDLER);
        job.setExecutorParam(executorParam(schedule));
        // A positive id means the job came from the lookup and is updated in place; otherwise add
        // is called and the returned id is stored on the job.
        if (job.getId() > 0) {
            xxlJobService.update(job);
        } else {
            job.setId(xxlJobService.add(job));
        }
        // Starting needs both the enable flag and a cron. Otherwise a job whose trigger status is
        // 1 is stopped, for example when a schedule is switched to STATUS_UNDO.
        if (start && cron) {
            xxlJobService.start(job.getId());
        } else if (job.getTriggerStatus() == 1) {
            xxlJobService.stop(job.getId());
        }
        log.info("schedule {} saved as xxl-job job {}", schedule.getId(), job.getId());
        return job.getId();
    }

    private String executorParam(RpaProcessSchedule schedule) {
        JSONObject param = new JSONObject();
        param.put("rpaScheduleId", schedule.getId());
        return param.toJSONString();
    }
}
