/*
 * Serves the robot agent API: it validates an agent's communication token and license, answers
 * agent heartbeats with the next job to run or a job to stop, records the job results agents
 * report, builds result alerts and looks up jobs by number. A call normally starts with
 * checkCommToken, which resolves the token to a CdaAgent. That agent is then passed to
 * robotsHeartNew or robotsJobResult. robotsHeartNew refreshes the cached agent and hands control
 * to getRobotNextJobNew, which branches on the reported status. Free agents get a strict-mode job
 * search and then a compliant-mode one; running agents get a stop check. Across heartbeats the
 * pending-job cache keeps the job last handed to each agent until the agent reports that job
 * number back. The job-status and job-stop offer queues receive an entry once the agent confirms a
 * job.
 */
package com.calvizo.rapi.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.calvizo.common.ResultStatus;
import com.calvizo.common.base.service.impl.IBaseServiceImpl;
import com.calvizo.common.base.sys.license.LicenseCache;
import com.calvizo.common.exception.ISearchException;
import com.calvizo.common.redis.RedisUtils;
import com.calvizo.common.util.DateUtils;
import com.calvizo.common.util.RobotApiCache;
import com.calvizo.common.util.SpringUtils;
import com.calvizo.config.CompliantConfig;
import com.calvizo.config.FileConfig;
import com.calvizo.config.i18n.I18nKeyEnums;
import com.calvizo.rapi.model.vo.BaseRapiResultVo;
import com.calvizo.rapi.model.vo.JobRealRedoVo;
import com.calvizo.rapi.model.vo.PendingRapiResultVo;
import com.calvizo.rapi.model.vo.RunningRapiResultVo;
import com.calvizo.rapi.service.RobotSimpleService;
import com.calvizo.rapi.utils.RobotPendingJobCache;
import com.calvizo.rpa.enums.RobotDataStatus;
import com.calvizo.rpa.enums.RpaJobStatus;
import com.calvizo.rpa.jobstatus.JobStatusCache;
import com.calvizo.rpa.jobstatus.utils.JobStatusCacheOffer;
import com.calvizo.rpa.jobstatus.utils.JobStatusFullInofBuilder;
import com.calvizo.rpa.mapper.CdaAgentMapper;
import com.calvizo.rpa.mapper.RpaJobRedoMapper;
import com.calvizo.rpa.message.AgentChangeOffer;
import com.calvizo.rpa.message.JobQueueBean;
import com.calvizo.rpa.message.JobQueueProducer;
import com.calvizo.rpa.message.JobStopOffer;
import com.calvizo.rpa.model.CdaAgent;
import com.calvizo.rpa.model.RpaJob;
import com.calvizo.sauth.mapper.UserMapper;
import com.calvizo.sauth.model.User;
import com.calvizo.sys.alert.AlertQueueProducer;
import com.calvizo.sys.model.Alerts;
import com.calvizo.sys.model.License;

import java.io.File;
import java.sql.Timestamp;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * cda robot api实现层对象
 */
@Service
public class RobotSimpleServiceImpl extends IBaseServiceImpl implements RobotSimpleService {

    /**
     * Used only by checkCommToken to turn the agent's license serial into a License whose status
     * decides whether the call may go on.
     */
    @Autowired
    private LicenseCache licenseCache;
    /**
     * Maps a communication token to its CdaAgent. It is filled on a database hit in checkCommToken
     * and refreshed by robotsHeartNew when the heartbeat time or status changes.
     */
    @Autowired
    private RobotApiCache robotApiCache;
    /**
     * Supplies two values: the local ipkg directory used to measure process file sizes, and the
     * ipkg URL prefix placed in front of proc_path in replies.
     */
    @Autowired
    private FileConfig fileConfig;
    /**
     * Source of new jobs through popJob and of jobs to stop through returnJobStopping.
     */
    @Autowired
    private JobQueueProducer jobQueueProducer;
    @Autowired
    private CdaAgentMapper cdaAgentMapper;
    @Autowired
    private JobStatusCache jobStatusCache;
    /**
     * Used only by getRpaJob for lookups by job number.
     */
    @Autowired
    private RpaJobRedoMapper rpaJobRedoMapper;
    @Autowired
    private AlertQueueProducer alertQueueProducer;
    @Autowired
    private UserMapper userMapper;
    /**
     * Holds the job last handed to each agent, keyed by the agent's extend agent number. A job
     * stays there until the agent reports that job number back, and until then it is resent on
     * each free heartbeat.
     */
    @Autowired
    private RobotPendingJobCache robotPendingJobCache;
    /**
     * Receives the agent id, heartbeat time and status, but only on heartbeats where one of these
     * changed. This keeps unchanged heartbeats from queuing writes.
     */
    @Autowired
    private AgentChangeOffer agentChangeOffer;
    /**
     * Receives pairs of extend agent number and job number. A null job number is passed on when a
     * free agent gets no job.
     */
    @Autowired
    private JobStopOffer jobStopOffer;
    /**
     * Receives job id, job number, agent, job time and start time once an agent confirms it has
     * picked up a job.
     */
    @Autowired
    private JobStatusCacheOffer jobStatusCacheOffer;
    @Autowired
    private RedisUtils redisUtils;

    /**
     * The reported status always overwrites the agent object's status. The cache put and the
     * change queue happen only when the heartbeat is at least two minutes old or the status
     * differs. Example: last heart 10:00:00, now 10:01:30, same status gives an interval of 90000
     * ms, which is below 120000, so nothing is refreshed. The reply is then chosen from the new
     * status.
     */
    @Override
    public BaseRapiResultVo robotsHeartNew(CdaAgent cdaAgent, String dataStatus, String jobNo) {
        String lastHeartTime = DateUtils.full();
        // Built from the formatted string so the timestamp and the stored lastHeartTime describe
        // the same instant, to the precision of the string.
        Timestamp nowStamp = new Timestamp(DateUtils.dateToTimeStamp(lastHeartTime));
        boolean isHeartbeatUpdate = false;
        boolean isStatusUpdate = false;
        //判断心跳时间是否更新（超过2分钟）
        if (StringUtils.isBlank(cdaAgent.getLastHeartTime()) ||
                (StringUtils.isNotBlank(cdaAgent.getLastHeartTime()) && DateUtils.getInterval(cdaAgent.getLastHeartTime(), lastHeartTime) >= 2 * 60 * 1000)) {
            // A blank previous heartbeat time always counts as a change, so an agent's first
            // heartbeat is always recorded.
            isHeartbeatUpdate = true;
        }
        //判断状态是否更新
        if (!dataStatus.equalsIgnoreCase(cdaAgent.getDataStatus())) {
            // dataStatus must be non-null. The comparison ignores case, so a value that differs
            // only in letter case is not treated as a status change.
            isStatusUpdate = true;
        }

        //更新状态
        cdaAgent.setDataStatus(dataStatus);
        if (isHeartbeatUpdate || isStatusUpdate) {
            cdaAgent.setLastHeartTime(lastHeartTime);
            // Keyed by the communication token so the next checkCommToken call sees the refreshed
            // heartbeat time and status.
            robotApiCache.put(cdaAgent.getCommToken(), cdaAgent);

            //放入缓存队列中
            agentChangeOffer.addDatas(cdaAgent.getId(), cdaAgent.getLastHeartTime(), cdaAgent.getDataStatus());
        }

        // The heartbeat instant is passed on so pending-cache timestamps and pending times in the
        // reply use the same time.
        return getRobotNextJobNew(jobNo, cdaAgent, nowStamp);
    }

    /**
     * For a free agent, the strict pass runs first and the compliant pass runs only when strict
     * returned "nothing". Either way, the job number handed out, or null, goes to the job-stop
     * queue. A running agent gets a stop check. Any other status gets "nothing".
     */
    private BaseRapiResultVo getRobotNextJobNew(String jobNo, CdaAgent agent, Timestamp nowStamp) {
        BaseRapiResultVo parentHeartVo = new BaseRapiResultVo();
        if (RobotDataStatus.FREE.getCode().equals(agent.getDataStatus())) {
            parentHeartVo = doThingByStatusFree(jobNo, agent, parentHeartVo, nowStamp, CompliantConfig.STRICT_MODE);
            String stopJobNo = null;
            // Every non-"nothing" reply on the free path is built by buildReturnData, so this cast
            // to PendingRapiResultVo holds.
            if (!"nothing".equals(parentHeartVo.getAction())) {
                PendingRapiResultVo heartVo = (PendingRapiResultVo) parentHeartVo;
                stopJobNo = heartVo.getJob_no();
            } else {
                //执行兼容模式
                parentHeartVo = doThingByStatusFreeToGt(jobNo, agent, parentHeartVo, nowStamp, CompliantConfig.COMPLIANT_MODE);
                if (!"nothing".equals(parentHeartVo.getAction())) {
                    PendingRapiResultVo heartVo = (PendingRapiResultVo) parentHeartVo;
                    stopJobNo = heartVo.getJob_no();
                }
            }
            //缓存 job_stop 队列
            jobStopOffer.addDatas(agent.getExtendAgentNo(), stopJobNo);
        } else if (RobotDataStatus.RUNNING.getCode().equals(agent.getDataStatus())) {
            // The running branch never queries for new work; it only confirms a pending job and
            // looks for a stop order.
            parentHeartVo = doThingByStatusBusy(jobNo, agent, parentHeartVo);
        } else {
            parentHeartVo.setAction("nothing");
        }
        return parentHeartVo;
    }

    /**
     * First confirms the reported job: if the pending cache yields a job for this agent and job
     * number, status and stop entries are queued. It then asks the queue for a job to stop that
     * matches the job number, client series and operating system. A hit becomes a proc_stop reply;
     * otherwise the passed reply is marked "nothing".
     */
    private BaseRapiResultVo doThingByStatusBusy(String jobNo, CdaAgent agent, BaseRapiResultVo parentHeartVo) {
        BaseRapiResultVo heartVo = parentHeartVo;
        // The popped job is not re-pushed here, so a running agent's pending entry is consumed by
        // this heartbeat.
        JobQueueBean robotPendingJob = robotPendingJobCache.popJob(agent.getExtendAgentNo(), jobNo);
        if (robotPendingJob != null) {
            //缓存 job_statu队列
            jobStatusCacheOffer.addDatas(robotPendingJob.getJobId(), robotPendingJob.getJobNo(),
                    agent.getExtendAgentNo(), agent.getAgentAlias(),
                    robotPendingJob.getJobTime(), robotPendingJob.getJobStartTime());
            //缓存 job_stop 队列
            jobStopOffer.addDatas(agent.getExtendAgentNo(), robotPendingJob.getJobNo());
        }
        String ipkgPath = fileConfig.getIpkgPath();
        //忙时返回停止单
        RpaJob job = jobQueueProducer.returnJobStopping(jobNo, agent.getClientSeries(), agent.getOperatingSystem());
        // A non-null job is the order the agent gets to stop its current process.
        if (job != null) {
            RunningRapiResultVo heartVo2 = new RunningRapiResultVo();
            heartVo2.setAction("proc_stop");
            // Concatenation turns the numeric id into text; a null id would become the text
            // "null".
            heartVo2.setJob_id("" + job.getId());
            heartVo2.setJob_no(job.getJobNo());
            heartVo2.setProc_code(job.getProcCode());
            heartVo2.setProc_name(job.getProcName());
            heartVo2.setProc_ver(job.getProcVer());
            heartVo2.setProc_path(fileConfig.getIpkgUrl() + job.getProcFile());
            //读取流程大小
            String procFile = job.getProcFile();
            // The path is plain concatenation, so the separator between the directory and the file
            // name must come from one of the two values. A missing file reports size 0 instead of
            // failing the heartbeat.
            File file = new File(ipkgPath + procFile);
            Long fileSize = 0l;
            if (file.exists()) {
                fileSize = file.length();
            }
            heartVo2.setFile_size(fileSize);
            heartVo = heartVo2;
        } else {
            ((BaseRapiResultVo) heartVo).setAction("nothing");
        }
        return (BaseRapiResultVo) heartVo;
    }

    /**
     * Handles three cases. With nothing cached, a job is taken from the queue. When the cached job
     * matches the reported job number, the agent has picked it up, so it is confirmed and the next
     * job is taken. When the cached job differs, that cached job is resent. Any job taken from the
     * queue is pushed into the pending cache before the reply goes out, so a lost reply is resent
     * on the next heartbeat.
     */
    private BaseRapiResultVo doThingByStatusFree(String jobNo, CdaAgent agent, BaseRapiResultVo parentHeartVo, Timestamp nowStamp, Integer compliant) {
        BaseRapiResultVo heartVo = parentHeartVo;
        //查询缓存里是否有该机器人待领取的任务
        JobQueueBean robotPendingJob = robotPendingJobCache.popLikeJob(agent.getExtendAgentNo(), jobNo, nowStamp);
        //缓存里没有则从消息队列里获取任务
        if (null == robotPendingJob) {
            //从缓存里合适的任务
            JobQueueBean pendingJob = jobQueueProducer.popJob(agent, agent.getClientSeries(), compliant);
            //还没有任务,休息吧
            if (pendingJob == null) {
                ((BaseRapiResultVo) heartVo).setAction("nothing");
            } else {
                // Cached under the agent's number and job number with the heartbeat time, so a
                // later heartbeat can match or resend it.
                robotPendingJobCache.pushJob(agent.getExtendAgentNo(), agent.getAgentAlias(), pendingJob.getJobNo(), pendingJob, nowStamp);
                PendingRapiResultVo heartVo2 = buildReturnData(pendingJob, nowStamp);
                heartVo = heartVo2;
            }
        } else {
            //缓存的任务就是机器人上报的任务，则取下一个任务，否则重新下发缓存的任务
            if (robotPendingJob.getJobNo().equals(jobNo)) {
                //缓存 job_statu队列
                jobStatusCacheOffer.addDatas(robotPendingJob.getJobId(), robotPendingJob.getJobNo(),
                        agent.getExtendAgentNo(), agent.getAgentAlias(),
                        robotPendingJob.getJobTime(), robotPendingJob.getJobStartTime());
                //缓存 job_stop 队列
                jobStopOffer.addDatas(agent.getExtendAgentNo(), robotPendingJob.getJobNo());
                // Taken only after the confirmation entries are queued, so the confirmed job is
                // recorded even when no next job exists.
                JobQueueBean pendingJob = jobQueueProducer.popJob(agent, agent.getClientSeries(), compliant);
                //还没有任务,休息吧
                if (pendingJob == null) {
                    ((BaseRapiResultVo) heartVo).setAction("nothing");
                } else {
                    robotPendingJobCache.pushJob(agent.getExtendAgentNo(), agent.getAgentAlias(), pendingJob.getJobNo(), pendingJob, nowStamp);
                    PendingRapiResultVo heartVo2 = buildReturnData(pendingJob, nowStamp);
                    heartVo = heartVo2;
                }
            } else {
                // The resend is rebuilt with the current heartbeat time, so proc_start_time and
                // the pending time move forward on each resend.
                PendingRapiResultVo heartVo2 = buildReturnData(robotPendingJob, nowStamp);
                heartVo = heartVo2;
            }
        }
        return ((BaseRapiResultVo) heartVo);
    }

    /**
     * Follows the same three-case decision as doThingByStatusFree. getRobotNextJobNew calls it
     * with the compliant mode only after the strict pass returned "nothing".
     */
    private BaseRapiResultVo doThingByStatusFreeToGt(String jobNo, CdaAgent agent, BaseRapiResultVo parentHeartVo, Timestamp nowStamp, Integer compliant) {
        BaseRapiResultVo heartVo = parentHeartVo;
        //查询缓存里是否有该机器人待领取的任务
        JobQueueBean robotPendingJob = robotPendingJobCache.popLikeJob(agent.getExtendAgentNo(), jobNo, nowStamp);
        //缓存里没有则从消息队列里获取任务
        if (null == robotPendingJob) {
            long start = 0l;
            long endTime = 0l;
            start = System.currentTimeMillis();
            //从缓存里合适的任务
            JobQueueBean pendingJob = jobQueueProducer.popJob(agent, agent.getClientSeries(), compliant);
            endTime = System.currentTimeMillis();

            //还没有任务,休息吧
            if (pendingJob == null) {
                ((BaseRapiResultVo) heartVo).setAction("nothing");
            } else {
                robotPendingJobCache.pushJob(agent.getExtendAgentNo(), agent.getAgentAlias(), pendingJob.getJobNo(), pendingJob, nowStamp);
                PendingRapiResultVo heartVo2 = buildReturnData(pendingJob, nowStamp);
                heartVo = heartVo2;
            }
        } else {
            //缓存的任务就是机器人上报的任务，则取下一个任务，否则重新下发缓存的任务
            if (robotPendingJob.getJobNo().equals(jobNo)) {
                //缓存 job_statu队列
                jobStatusCacheOffer.addDatas(robotPendingJob.getJobId(), robotPendingJob.getJobNo(),
                        agent.getExtendAgentNo(), agent.getAgentAlias(),
                        robotPendingJob.getJobTime(), robotPendingJob.getJobStartTime());
                //缓存 job_stop 队列
                jobStopOffer.addDatas(agent.getExtendAgentNo(), robotPendingJob.getJobNo());
                // A confirmed job here gets its status and stop entries, then the queue is asked
                // again under the compliant mode.
                JobQueueBean pendingJob = jobQueueProducer.popJob(agent, agent.getClientSeries(), compliant);
                //还没有任务,休息吧
                if (pendingJob == null) {
                    ((BaseRapiResultVo) heartVo).setAction("nothing");
                } else {
                    robotPendingJobCache.pushJob(agent.getExtendAgentNo(), agent.getAgentAlias(), pendingJob.getJobNo(), pendingJob, nowStamp);
                    PendingRapiResultVo heartVo2 = buildReturnData(pendingJob, nowStamp);
                    heartVo = heartVo2;
                }
            } else {
                PendingRapiResultVo heartVo2 = buildReturnData(robotPendingJob, nowStamp);
                heartVo = heartVo2;
            }
        }
        return ((BaseRapiResultVo) heartVo);
    }

    /**
     * Builds a proc_run reply from a queued job. It fills process identity, download URL, planned
     * and start times, parameters, pending time, file size, change flag and, when present, the
     * publish time.
     */
    private PendingRapiResultVo buildReturnData(JobQueueBean pendingJob, Timestamp nowStamp) {
        String ipkgPath = fileConfig.getIpkgPath();
        String nowStr = DateUtils.timeStampToDate(nowStamp.getTime());
        // Parsed back from the same string as proc_start_time, so the pending time is measured
        // from exactly the start time the agent sees.
        Date startTime = DateUtils.parseDate(nowStr);
        //有任务
        PendingRapiResultVo heartVo2 = new PendingRapiResultVo();
        heartVo2.setAction("proc_run");
        heartVo2.setJob_id("" + pendingJob.getJobId());
        heartVo2.setJob_no(pendingJob.getJobNo());
        heartVo2.setProc_code(pendingJob.getProcCode());
        heartVo2.setProc_name(pendingJob.getProcName());
        heartVo2.setProc_ver(pendingJob.getProcVer());
        heartVo2.setProc_path(fileConfig.getIpkgUrl() + pendingJob.getProcFile());
        heartVo2.setProc_plan_time(DateUtils.formatDate(pendingJob.getScheduleTime()));
        heartVo2.setProc_start_time(nowStr);
        heartVo2.setParameter(pendingJob.getParameter());
        long pendingTime = 0L;
        Date planTime = pendingJob.getScheduleTime();
        if (planTime != null) {
            // Integer division by 1000 truncates to whole seconds. Example: schedule 09:00:00 and
            // start 09:02:30.700 give 150700 ms, which becomes 150 s. A schedule in the future
            // gives a negative value, and no schedule leaves 0.
            pendingTime = (startTime.getTime() - planTime.getTime());
            pendingTime = pendingTime / 1000;
        }
        heartVo2.setProc_pending_time(pendingTime);
        heartVo2.setProc_hand_duration_min(pendingJob.getProcHandDoMin());
        //读取流程大小
        String procFile = pendingJob.getProcFile();
        // A missing local file reports size 0 rather than failing the reply.
        File file = new File(ipkgPath + procFile);
        Long fileSize = 0l;
        if (file.exists()) {
            fileSize = file.length();
        }
        heartVo2.setProChange(pendingJob.getProChange());
        heartVo2.setFile_size(fileSize);
        // Left unset when the job has no publish time.
        if (null != pendingJob.getPublishTime()) {
            heartVo2.setPublish(DateUtils.formatDate(pendingJob.getPublishTime()));
        }
        return heartVo2;
    }

    /**
     * A simpler heartbeat path that does not use the pending cache. A running agent reporting a
     * job number gets a stop check. A free agent gets a job straight from the queue, a job-stop
     * entry is recorded, and the agent is marked running. The method's duration is logged at debug
     * level.
     */
    private BaseRapiResultVo getRobotNextJob(String jobNo, CdaAgent agent) {
        long time0 = System.currentTimeMillis();
        String ipkgPath = fileConfig.getIpkgPath();
        BaseRapiResultVo heartVo = new BaseRapiResultVo();
        if (RobotDataStatus.RUNNING.getCode().equals(agent.getDataStatus())) {
            //正在工作中
            //获取是否有需要停止的任务
            RpaJob job = checkDoingJob(jobNo, agent.getClientSeries(), agent);
            // checkDoingJob returns null for a blank job number, so an agent reporting no job
            // always gets "nothing" here.
            if (job != null) {
                //订单状态为正在暂停、取消，则直接返回暂停
                RunningRapiResultVo heartVo2 = new RunningRapiResultVo();
                heartVo2.setAction("proc_stop");
                heartVo2.setJob_id("" + job.getId());
                heartVo2.setJob_no(job.getJobNo());
                heartVo2.setProc_code(job.getProcCode());
                heartVo2.setProc_name(job.getProcName());
                heartVo2.setProc_ver(job.getProcVer());
                heartVo2.setProc_path(fileConfig.getIpkgUrl() + job.getProcFile());
                //读取流程大小
                String procFile = job.getProcFile();
                File file = new File(ipkgPath + procFile);
                Long fileSize = 0l;
                if (file.exists()) {
                    fileSize = file.length();
                }
                heartVo2.setFile_size(fileSize);
                heartVo = heartVo2;
            } else {
                ((BaseRapiResultVo) heartVo).setAction("nothing");
            }
        } else if (RobotDataStatus.FREE.getCode().equals(agent.getDataStatus())) {
            //空闲
            //获取等待中的任务
            Timestamp nowStamp = DateUtils.getTimestamp();
            String nowStr = DateUtils.timeStampToDate(nowStamp.getTime());
            Date startTime = DateUtils.parseDate(nowStr);
            // On a hit, this call has already queued the job status and set the agent's status to
            // running.
            JobQueueBean job = getNextPendingProcJob(agent, nowStamp);
            if (job != null) {
                PendingRapiResultVo heartVo2 = new PendingRapiResultVo();
                heartVo2.setAction("proc_run");
                heartVo2.setJob_id("" + job.getJobId());
                heartVo2.setJob_no(job.getJobNo());
                heartVo2.setProc_code(job.getProcCode());
                heartVo2.setProc_name(job.getProcName());
                heartVo2.setProc_ver(job.getProcVer());
                heartVo2.setProc_path(fileConfig.getIpkgUrl() + job.getProcFile());
                heartVo2.setProc_plan_time(DateUtils.formatDate(job.getScheduleTime()));
                heartVo2.setProc_start_time(nowStr);
                heartVo2.setParameter(job.getParameter());
                long pendingTime = 0L;
                Date planTime = job.getScheduleTime();
                if (planTime != null) {
                    // Same whole-second truncation as in buildReturnData; for example, 90500 ms
                    // becomes 90 s.
                    pendingTime = (startTime.getTime() - planTime.getTime());
                    pendingTime = pendingTime / 1000;
                }
                heartVo2.setProc_pending_time(pendingTime);
                heartVo2.setProc_hand_duration_min(job.getProcHandDoMin());
                //读取流程大小
                String procFile = job.getProcFile();
                File file = new File(ipkgPath + procFile);
                Long fileSize = 0l;
                if (file.exists()) {
                    fileSize = file.length();
                }
                heartVo2.setProChange(job.getProChange());
                heartVo2.setFile_size(fileSize);
                if (null != job.getPublishTime()) {
                    heartVo2.setPublish(DateUtils.formatDate(job.getPublishTime()));
                }
                heartVo = heartVo2;

                //缓存 job_stop 队列
                jobStopOffer.addDatas(agent.getExtendAgentNo(), job.getJobNo());
            } else {
                //无等待中的任务
                ((BaseRapiResultVo) heartVo).setAction("nothing");
            }
        } else {
            ((BaseRapiResultVo) heartVo).setAction("nothing");
        }
        long time3 = System.currentTimeMillis();
        log.debug("heart#getRobotNextJob方法内完整耗时#{}", (time3 - time0));
        return (BaseRapiResultVo) heartVo;
    }

    /**
     * A blank job number short-circuits to null, so no stop lookup runs for an agent that reports
     * no job.
     */
    private RpaJob checkDoingJob(String jobNo, String series, CdaAgent agent) {
        if (StringUtils.isBlank(jobNo)) {
            return null;
        }
        return jobQueueProducer.returnJobStopping(jobNo, series, agent.getOperatingSystem());
    }

    /**
     * Passes the fixed series "RPA2" and mode value 1 instead of the agent's own client series. On
     * a hit, it queues the job status with the heartbeat time as start time and sets the passed
     * agent object's status to running.
     */
    private JobQueueBean getNextPendingProcJob(CdaAgent agent, Timestamp nowStamp) {
        long time0 = System.currentTimeMillis();
        JobQueueBean job = jobQueueProducer.popJob(agent, "RPA2", 1);
        long time2 = System.currentTimeMillis();
        log.debug("heart#popJob耗时#{}", (time2 - time0));

        if (null != job) {
            //缓存 job_statu队列
            jobStatusCacheOffer.addDatas(job.getJobId(), job.getJobNo(),
                    agent.getExtendAgentNo(), agent.getAgentAlias(),
                    job.getJobTime(), nowStamp);

            // Changes only the in-memory agent object; no cache put or change-queue entry is made
            // here.
            agent.setDataStatus(RobotDataStatus.RUNNING.getCode());
        }
        long time3 = System.currentTimeMillis();
        log.debug("heart#getNextPendingProcJob方法内完整耗时#{}", (time3 - time0));
        return job;
    }

    @Override
    public CdaAgent checkCommToken(String commToken) {
        // License checking is always switched on for this overload.
        return checkCommToken(commToken, true);
    }

    /**
     * A blank or unknown token throws COMMTOKEN_INVALID. The cache is checked first, then the
     * comm_token column, and only found agents are cached, so unknown tokens reach the database
     * each time. When checkLic is true, a missing license or any of four failing statuses throws
     * its own error; any other status passes.
     */
    @Override
    public CdaAgent checkCommToken(String commToken, Boolean checkLic) {
        if (StringUtils.isBlank(commToken)) {
            throw new ISearchException(ResultStatus.COMMTOKEN_INVALID);
        }
        CdaAgent cdaAgent = robotApiCache.get(commToken);
        if (null == cdaAgent) {
            QueryWrapper<CdaAgent> queryWrapper = new QueryWrapper<>();
            queryWrapper.eq("comm_token", commToken);
            // MyBatis-Plus selectOne fails when more than one row matches, so each token is
            // expected to match at most one agent.
            cdaAgent = cdaAgentMapper.selectOne(queryWrapper);
            if (null != cdaAgent) {
                robotApiCache.put(commToken, cdaAgent);
            }
        }
        if (null == cdaAgent) {
            throw new ISearchException(ResultStatus.COMMTOKEN_INVALID);
        }
        //需要检查lic状态
        if (null != checkLic && checkLic) {
            //检查code有效性，尽可能的使用缓存
            License lic = licenseCache.findLicense(cdaAgent.getLicSn());
            if (null == lic) {
                throw new ISearchException(ResultStatus.LIC_STATUS_INVALID);
            }
            Integer status = lic.getStatus();
            if (License.LIC_STATUS_DCODE_ERR.equals(status)) {
                throw new ISearchException(ResultStatus.LIC_STATUS_DCODE_ERR);
            }
            if (License.LIC_STATUS_INVALID.equals(status)) {
                throw new ISearchException(ResultStatus.LIC_STATUS_INVALID);
            }
            if (License.LIC_STATUS_TRIAL_ERR.equals(status)) {
                throw new ISearchException(ResultStatus.LIC_STATUS_TRIAL_ERR);
            }
            if (License.LIC_STATUS_NOT_EFFECTIVE.equals(status)) {
                throw new ISearchException(ResultStatus.LIC_STATUS_NOT_EFFECTIVE);
            }
        }
        return cdaAgent;
    }

    /**
     * Works out the job's end time, start time and run time from the robot's reported times and
     * the server clock, then records the result. Example: job start 10:00 with robot end 09:59
     * makes the end the server's current time. With no job start, robot start 10:00:00 and robot
     * end 10:05:00 give end 10:05:00 and a derived start of 10:00:00.
     */
    @Override
    public void robotsJobResult(CdaAgent cdaAgent, JobRealRedoVo rpaJob, String result, String resultDesc, String procEndTime, String procStartTime, String exceName, String exceDesc) {
        Timestamp robotStartTime = null, robotEndTime = null;
        //处理RPA机器人返回空时间的情况
        Date procStartTimeD = DateUtils.parseDate(procStartTime);
        if (null != procStartTimeD) {
            robotStartTime = new Timestamp(procStartTimeD.getTime());
        }
        Date procEndTimeD = DateUtils.parseDate(procEndTime);
        if (null != procEndTimeD) {
            robotEndTime = new Timestamp(procEndTimeD.getTime());
        }
        //机器人未返回结束时间或结束时间早于开始时间时，以服务端当前时间为准
        Timestamp serviceEndTime = null;
        Timestamp now = DateUtils.getTimestamp();
        Timestamp startTime = rpaJob.getStartTime();
        // A missing robot end time, or one before the known job start, is replaced by the server's
        // current time.
        if (null == robotEndTime) {
            serviceEndTime = now;
        } else if (null != startTime
                && robotEndTime.before(startTime)) {
            serviceEndTime = now;
        } else {
            serviceEndTime = robotEndTime;
        }
        //实在没有开始只能自己算
        if (null == startTime && null != robotEndTime
                && null != robotStartTime) {
            //开始时间 = 结束时间 - (机器人结束时间 - 机器人开始时间)
            startTime = new Timestamp(serviceEndTime.getTime() - (robotEndTime.getTime() - robotStartTime.getTime()));
            rpaJob.setStartTime(startTime);
        }
        JobStatusFullInofBuilder builder = JobStatusFullInofBuilder.newBuilder(rpaJob.getId(), rpaJob.getJobNo(), result);
        // Run time is measured between the chosen end time and the start time, which may have been
        // derived above.
        long seconds = DateUtils.getIntervals(serviceEndTime, startTime);
        builder.runTimeSec(seconds);
        builder.endTime(serviceEndTime);
        builder.description(resultDesc);
        builder.exceptionName(exceName);
        builder.exceptionContent(exceDesc);
        builder.robotStartTime(robotStartTime);
        builder.robotEndTime(robotEndTime);
        builder.startTime(startTime);
        //客户端主动发起
        builder.operType("client");
        //取消的任务仍在待领取缓存中时不更新状态
        if (result.equals(RpaJobStatus.CANCELLED.getCode())) {
            boolean isExist = robotPendingJobCache.checkHasJob(rpaJob.getJobNo(), null);
            if (isExist) {
                return;
            }
        }
        // The built status is cached together with this class's name.
        jobStatusCache.chacheStatus(builder.build(), this.getClass().getName());
    }

    /**
     * A success sends an info alert; failed, stopped and run-timeout send an error alert; any
     * other status sends nothing. Jobs whose type is not "plan" get an alert with all four send
     * flags on. "plan" jobs go to the owner id with only the owner flag on. The email text names
     * the operator or the owner and appends the exception content when present.
     */
    @Override
    public void sendJobResultAlert(JobRealRedoVo rpaJob) {
        Timestamp now = DateUtils.getTimestamp();
        String status = rpaJob.getStatus();
        String exceptionName = rpaJob.getExceptionName();
        String exceptionContent = rpaJob.getExceptionContent();
        Long ownerId = rpaJob.getOwberUserId();
        // Prefix with process name and version; success messages use it too despite the variable
        // name.
        String failedDesc = ResultStatus.PROCESS.getMsg() + rpaJob.getProcName() + ResultStatus.VER.getMsg() + ":" + rpaJob.getProcVer() + "，";
        if (RpaJobStatus.SUCCESS.getCode().equals(status)) {
            failedDesc = failedDesc + ResultStatus.NOTICE_RUNS_MISSION_SUCCESS.getMsg();
            //非定时任务发送给操作人
            if (!"plan".equals(rpaJob.getJobType())) {
                Alerts alertsHandSucc = new Alerts();
                alertsHandSucc.setAlertDesc(failedDesc);
                alertsHandSucc.setAlertLevel("info");
                alertsHandSucc.setAlertModule(SpringUtils.getMessage(I18nKeyEnums.HEAD_VO_STATUS.getKey() + I18nKeyEnums.ALERT_MANUAL_RUN_SUCCESS.getKey(), new Object[0]));
                alertsHandSucc.setAlertStatus("unsent");
                alertsHandSucc.setAlertModuleKey(I18nKeyEnums.ALERT_MANUAL_RUN_SUCCESS.getKey());
                //发送给操作人
                User userOpr = userMapper.getByUserName(rpaJob.getJobType());
                alertsHandSucc.setAlertUserid(userOpr.getId());
                alertsHandSucc.setAlertTime(now);
                alertsHandSucc.setCreateTime(now);
                alertsHandSucc.setModifyTime(now);
                alertsHandSucc.setSendApply(true);
                alertsHandSucc.setSendDeveloper(true);
                alertsHandSucc.setSendManager(true);
                alertsHandSucc.setSendOwner(true); //发送给流程负责人
                String alertEmailDesc = ResultStatus.NOTICE_OPERATION_USER.getMsg() + rpaJob.getJobType() + "," + failedDesc;
                //附加失败原因
                if (StringUtils.isNotBlank(exceptionContent)) {
                    alertEmailDesc = alertEmailDesc + "<br>" + ResultStatus.NOTICE_FAIL_REASON.getMsg() + exceptionContent;
                }
                alertsHandSucc.setAlertEmailDesc(alertEmailDesc);
                alertsHandSucc.setJobNo(rpaJob.getJobNo());
                alertQueueProducer.pushAlerts(alertsHandSucc);
            } else {
                //定时任务只发送给流程负责人
                Alerts alertsRst = new Alerts();
                alertsRst.setAlertDesc(failedDesc);
                alertsRst.setAlertLevel("info");
                alertsRst.setAlertModule(SpringUtils.getMessage(I18nKeyEnums.HEAD_VO_STATUS.getKey() + I18nKeyEnums.ALERT_RUN_SUCCESS.getKey(), new Object[0]));
                alertsRst.setAlertStatus("unsent");
                alertsRst.setAlertUserid(ownerId);
                alertsRst.setAlertTime(now);
                alertsRst.setCreateTime(now);
                alertsRst.setModifyTime(now);
                alertsRst.setSendApply(false);
                alertsRst.setSendDeveloper(false);
                alertsRst.setSendManager(false);
                alertsRst.setSendOwner(true); //发送给流程负责人
                alertsRst.setAlertModuleKey(I18nKeyEnums.ALERT_RUN_SUCCESS.getKey());
                // The email text combines the owner name with the alert description.
                String alertEmailDesc = ResultStatus.PROC_OWNER.getMsg() + rpaJob.getOwberUser() + "," + alertsRst.getAlertDesc();
                //附加失败原因
                if (StringUtils.isNotBlank(exceptionContent)) {
                    alertEmailDesc = alertEmailDesc + "<br>" + ResultStatus.NOTICE_FAIL_REASON.getMsg() + exceptionContent;
                }
                alertsRst.setAlertEmailDesc(alertEmailDesc);
                alertsRst.setJobNo(rpaJob.getJobNo());
                alertQueueProducer.pushAlerts(alertsRst);
            }
        } else {
            //失败的情况三种
            if (RpaJobStatus.FAILED.getCode().equals(status)) {
                failedDesc = failedDesc + ResultStatus.NOTICE_ABNORMAL_TASK_FAILED.getMsg();
            } else if (RpaJobStatus.STOPPED.getCode().equals(status)) {
                failedDesc = failedDesc + ResultStatus.NOTICE_ABNORMAL_TASK_STOPPED.getMsg();
            } else if (RpaJobStatus.RUN_OUTTIME.getCode().equals(status)) {
                failedDesc = failedDesc + ResultStatus.NOTICE_ABNORMAL_TASK_TIME_OUT.getMsg();
            } else {
                //只预警到这里
                return;
            }
            // Added before truncation, so the exception name counts toward the 500-character
            // limit.
            if (StringUtils.isNotBlank(exceptionName)) {
                failedDesc = failedDesc + "<br>" + ResultStatus.NOTICE_EXCEPTION_NAME.getMsg() + exceptionName;
            }
            // Only the failure text is truncated; for example, a 620-character text keeps its
            // first 500. The exception content appended to the email text afterwards is not
            // truncated.
            if (failedDesc.length() > 500) {
                failedDesc = failedDesc.substring(0, 500);
            }
            if (!"plan".equals(rpaJob.getJobType())) {
                //创建预警给手工执行用户
                Alerts alertsHandFail = new Alerts();
                alertsHandFail.setAlertDesc(failedDesc);
                alertsHandFail.setAlertLevel("error");
                alertsHandFail.setAlertModule(SpringUtils.getMessage(I18nKeyEnums.HEAD_VO_STATUS.getKey() + I18nKeyEnums.ALERT_MANUAL_OPERATION_FAILED.getKey(), new Object[0]));
                alertsHandFail.setAlertStatus("unsent");
                User userOpr = userMapper.getByUserName(rpaJob.getJobType());
                alertsHandFail.setAlertUserid(userOpr.getId());
                alertsHandFail.setAlertTime(now);
                alertsHandFail.setCreateTime(now);
                alertsHandFail.setModifyTime(now);
                alertsHandFail.setSendApply(true);
                alertsHandFail.setSendDeveloper(true);
                alertsHandFail.setSendManager(true);
                alertsHandFail.setSendOwner(true); //发送给流程负责人
                alertsHandFail.setAlertModuleKey(I18nKeyEnums.ALERT_MANUAL_OPERATION_FAILED.getKey());
                String alertEmailDesc = ResultStatus.NOTICE_OPERATION_USER.getMsg() + rpaJob.getJobType() + "," + failedDesc;
                //附加失败原因
                if (StringUtils.isNotBlank(exceptionContent)) {
                    alertEmailDesc = alertEmailDesc + "<br>" + ResultStatus.NOTICE_FAIL_REASON.getMsg() + exceptionContent;
                }
                alertsHandFail.setAlertEmailDesc(alertEmailDesc);
                alertsHandFail.setJobNo(rpaJob.getJobNo());
                alertQueueProducer.pushAlerts(alertsHandFail);
            } else {
                //定时任务只发送给流程负责人
                Alerts alertsRst = new Alerts();
                alertsRst.setAlertDesc(failedDesc);
                // Error level marks failed, stopped and timed-out scheduled jobs alike; the module
                // key separates them from manual failures.
                alertsRst.setAlertLevel("error");
                alertsRst.setAlertModule(SpringUtils.getMessage(I18nKeyEnums.HEAD_VO_STATUS.getKey() + I18nKeyEnums.ALERT_RUN_FAILED.getKey(), new Object[0]));
                alertsRst.setAlertStatus("unsent");
                alertsRst.setAlertUserid(ownerId);
                alertsRst.setAlertTime(now);
                alertsRst.setCreateTime(now);
                alertsRst.setModifyTime(now);
                alertsRst.setSendApply(false);
                alertsRst.setSendDeveloper(false);
                alertsRst.setSendManager(false);
                alertsRst.setSendOwner(true); //发送给流程负责人
                alertsRst.setAlertModuleKey(I18nKeyEnums.ALERT_RUN_FAILED.getKey());
                // Built from the already truncated description, so the owner email carries at most
                // 500 characters of it before any exception content.
                String alertEmailDesc = ResultStatus.PROC_OWNER.getMsg() + rpaJob.getOwberUser() + "," + alertsRst.getAlertDesc();
                //附加失败原因
                if (StringUtils.isNotBlank(exceptionContent)) {
                    alertEmailDesc = alertEmailDesc + "<br>" + ResultStatus.NOTICE_FAIL_REASON.getMsg() + exceptionContent;
                }
                alertsRst.setAlertEmailDesc(alertEmailDesc);
                alertsRst.setJobNo(rpaJob.getJobNo());
                alertQueueProducer.pushAlerts(alertsRst);
            }
        }
    }

    @Override
    public JobRealRedoVo getRpaJob(String jobNo) {
        QueryWrapper<JobRealRedoVo> queryWrapper = new QueryWrapper<>();
        queryWrapper.eq("JOB_NO", jobNo);
        return rpaJobRedoMapper.selectOne(queryWrapper);
    }

}
