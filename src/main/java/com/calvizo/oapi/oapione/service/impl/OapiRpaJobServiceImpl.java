/*
 * Serves the open API's RPA job operations: paged job listings, stopping a job, creating a job
 * from a process schedule, retrying a finished job, deleting a job, and starting a one-off job on
 * a given robot. Each creating path first turns the process's studio version into a client series
 * with AbilityConfig. When JobPendingConfig enables the API check, it also refuses duplicates. It
 * then builds an RpaJob in PENDING status with a random UUID job number and a millisecond job
 * order, and looks up the version's proChange. Finally it stores the job and passes it to
 * JobQueueProducer; saveSchedulerJob hands both steps to RpaJobService. Stopping never writes the
 * job row; it records the new status in JobStatusCache.
 */
package com.calvizo.oapi.oapione.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.github.pagehelper.PageHelper;
import com.github.pagehelper.PageInfo;
import com.calvizo.common.ResultStatus;
import com.calvizo.common.base.query.PageResult;
import com.calvizo.common.base.service.impl.ISearchServiceImpl;
import com.calvizo.common.base.sys.license.LicenseCache;
import com.calvizo.common.exception.ISearchException;
import com.calvizo.common.interceptor.security.ApiOAuthSecurityHandler;
import com.calvizo.common.util.DateUtils;
import com.calvizo.common.util.SpringUtils;
import com.calvizo.config.AbilityConfig;
import com.calvizo.config.JobPendingConfig;
import com.calvizo.config.i18n.I18nKeyEnums;
import com.calvizo.oapi.oapione.mapper.OapiProcessScheduleMapper;
import com.calvizo.oapi.oapione.mapper.OapiProcessesMapper;
import com.calvizo.oapi.oapione.mapper.OapiRpaJobMapper;
import com.calvizo.oapi.oapione.model.OapiProcesses;
import com.calvizo.oapi.oapione.model.OapiRobot;
import com.calvizo.oapi.oapione.model.OapiRpaJob;
import com.calvizo.oapi.oapione.model.OapiRpaProcessSchedule;
import com.calvizo.oapi.oapione.model.vo.OapiJobListVo;
import com.calvizo.oapi.oapione.model.vo.OapiOpenJobVo;
import com.calvizo.oapi.oapione.model.vo.OapiPage;
import com.calvizo.oapi.oapione.model.vo.OapiRpaProcessScheduleVo;
import com.calvizo.oapi.oapione.service.OapiRpaJobService;
import com.calvizo.rapi.utils.RobotPendingJobCache;
import com.calvizo.rpa.enums.LatestVersion;
import com.calvizo.rpa.enums.ProcessesStatus;
import com.calvizo.rpa.enums.RpaJobStatus;
import com.calvizo.rpa.jobstatus.JobStatusCache;
import com.calvizo.rpa.mapper.ProcessesMapper;
import com.calvizo.rpa.mapper.RpaJobMapper;
import com.calvizo.rpa.message.JobQueueProducer;
import com.calvizo.rpa.model.CdaAgent;
import com.calvizo.rpa.model.Processes;
import com.calvizo.rpa.model.ProcessesVers;
import com.calvizo.rpa.model.RpaJob;
import com.calvizo.rpa.service.ProcessesVersService;
import com.calvizo.rpa.service.RpaJobService;
import com.calvizo.rpa.utils.ClientVerUtils;
import com.calvizo.rpa.utils.ProcVerComparator;
import com.calvizo.sauth.mapper.OrgDefMapper;
import com.calvizo.sauth.mapper.UserMapper;
import com.calvizo.sauth.model.OrgDef;
import com.calvizo.sauth.model.User;

import java.io.UnsupportedEncodingException;
import java.sql.Timestamp;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Every public method runs inside a Spring transaction because the annotation sits on the class;
 * the class extends the generic search service over OapiRpaJobMapper and OapiRpaJob.
 */
@Service
@Transactional
public class OapiRpaJobServiceImpl extends ISearchServiceImpl<OapiRpaJobMapper, OapiRpaJob> implements OapiRpaJobService {

    @Autowired
    private OapiRpaJobMapper oapiRpaJobMapper;
    @Autowired
    private OapiProcessScheduleMapper oapiProcessScheduleMapper;
    @Autowired
    private OapiProcessesMapper oapiProcessesMapper;
    @Autowired
    private JobQueueProducer jobQueueProducer;
    @Autowired
    private OrgDefMapper orgDefMapper;
    @Autowired
    private RpaJobService rpaJobService;
    @Autowired
    private RpaJobMapper rpaJobMapper;
    @Autowired
    private ProcessesVersService processesVersService;
    @Autowired
    private UserMapper userMapper;
    @Autowired
    private LicenseCache licenseCache;
    @Resource
    private ProcessesMapper processMapper;
    /**
     * Receives the status changes that stoppingJob requests, tagged with this class's name as
     * their source.
     */
    @Autowired
    private JobStatusCache jobStatusCache;
    /**
     * Holds jobs already placed in the cluster's pending queue; stoppingJob refuses to cancel a
     * pending job that is found here.
     */
    @Autowired
    private RobotPendingJobCache robotPendingJobCache;
    /**
     * Its getApi flag turns on the duplicate-pending checks in create, realRedo and
     * saveSchedulerJob.
     */
    @Autowired
    private JobPendingConfig jobPendingConfig;

    /**
     * Caps the page size at 100, so a request for 250 rows per page gets 100 while a request for
     * 30 stays 30. PageHelper.startPage applies only to the next mapper query, so the mapper call
     * must follow it directly. Each row then gets a localized produce_type_desc, and its nine
     * timestamp columns are turned into strings before PageInfo reads the total from the paged
     * list.
     */
    @Override
    public PageResult<Map<String, Object>> getPageData(OapiJobListVo oapiJobListVo) {
        final int maxSize = 100;
        if (oapiJobListVo.getSize() > maxSize) {
            PageHelper.startPage(oapiJobListVo.getPage(), maxSize);
        } else {
            PageHelper.startPage(oapiJobListVo.getPage(), oapiJobListVo.getSize());
        }
        List<Map<String, Object>> list = oapiRpaJobMapper.getPageData(oapiJobListVo);
        for (Map<String, Object> map : list) {
            // The message key is the HEAD_VO_STATUS prefix followed by the raw produce_type value;
            // blank values get no description.
            if (StringUtils.isNotBlank(map.get("produce_type").toString())) {
                map.put("produce_type_desc", SpringUtils.getMessage(I18nKeyEnums.HEAD_VO_STATUS.getKey() + map.get("produce_type").toString()));
            }
            // Each column is replaced in place; null stays null, and any other value must be a
            // java.sql.Timestamp or the cast fails.
            map.put("start_time", transtoTime(map.get("start_time")));
            map.put("job_time", transtoTime(map.get("job_time")));
            map.put("publish_time", transtoTime(map.get("publish_time")));
            map.put("end_time", transtoTime(map.get("end_time")));
            map.put("create_time", transtoTime(map.get("create_time")));
            map.put("robot_start_time", transtoTime(map.get("robot_start_time")));
            map.put("schedule_time", transtoTime(map.get("schedule_time")));
            map.put("robot_end_time", transtoTime(map.get("robot_end_time")));
            map.put("modify_time", transtoTime(map.get("modify_time")));
        }
        PageInfo<Map<String, Object>> pageInfo = new PageInfo<>(list);
        return new PageResult<>(list, pageInfo.getTotal());
    }

    /**
     * Returns null for a null value, otherwise the DateUtils string form of the Timestamp.
     */
    private String transtoTime(Object time) {
        String scheduleTime = null;
        if (time != null) {
            scheduleTime = DateUtils.timeStampToStr((Timestamp) time);
        }
        return scheduleTime;
    }

    /**
     * Only PENDING and RUNNING jobs can be stopped; any other status raises a localized message
     * that includes the current status. A pending job not yet in the cluster queue is marked
     * CANCELLED, a pending job already queued is refused, and a running job is marked STOPPING.
     */
    @Override
    public void stoppingJob(Long jobId) {
        QueryWrapper<OapiRpaJob> queryWrapper = new QueryWrapper<>();
        queryWrapper.eq("id", jobId);
        OapiRpaJob job = oapiRpaJobMapper.selectOne(queryWrapper);
        if (null == job) {
            throw new ISearchException(ResultStatus.JOB_NOT_EXITS);
        }

        // Jobs of the RPAUN client series cannot be stopped through this API.
        if ("RPAUN".equals(job.getClientSeries())) {
            throw new ISearchException(ResultStatus.JOB_STOP_NOT_SUPPORT);
        }

        String status = job.getStatus();
        if (!RpaJobStatus.PENDING.getCode().equals(status) && !RpaJobStatus.RUNNING.getCode().equals(status)) {
            throw new ISearchException(
                SpringUtils.getMessage(
                    I18nKeyEnums.HEAD_VO_STATUS.getKey() + "status_and_cannot_be_stopped_or_cancelled",
                    status
                )
            );
        }
        if (RpaJobStatus.PENDING.getCode().equals(status)) {//挂起
            // 判断任务是否在集群待执行队列中
            boolean isExist = robotPendingJobCache.checkHasJob(job.getJobNo(), null);
            if(!isExist){
                jobStatusCache.chacheStatus(job.getId(), job.getJobNo(), RpaJobStatus.CANCELLED.getCode(), getClass().getName());
            } else {
                throw new ISearchException(ResultStatus.TASK_ALREAY_ADD_QUEUE);
            }
        } else if (RpaJobStatus.RUNNING.getCode().equals(status)) {//正在运行
            jobStatusCache.chacheStatus(job.getId(), job.getJobNo(), RpaJobStatus.STOPPING.getCode(), getClass().getName());
        }
    }

    /**
     * Creates a manual job from schedule schId. The checks run in this order: the schedule exists,
     * its series is not RPAUN, a process with the schedule's code exists, and its studio version
     * maps to a supported series. When the API check is on, no PENDING job may already exist for
     * the same schedule, code and version.
     */
    @Override
    public void create(ApiOAuthSecurityHandler.TokenAuthenticateVo tokenAuthenticate, Long schId) {
        OapiRpaProcessSchedule schedule = oapiProcessScheduleMapper.selectById(schId);
        if (null == schedule) {
            throw new ISearchException(ResultStatus.PROCSCH_INFO_ALREADY_EXISTS);
        }
        if ("RPAUN".equals(schedule.getClientSeries())) {
            throw new ISearchException(ResultStatus.PROCSCH_NOT_SUPPORT_DELETE);
        }

        QueryWrapper<OapiProcesses> wrapper = new QueryWrapper<>();
        wrapper.eq("PROC_CODE", schedule.getProcCode());
        // The limit keeps MyBatis-Plus selectOne from failing when several processes share the
        // code.
        wrapper.last("limit 1");

        OapiProcesses processes = oapiProcessesMapper.selectOne(wrapper);
        if (null == processes) {
            throw new ISearchException(ResultStatus.EXT_PROCESS_NOT_FIND);
        }
        String series = AbilityConfig.parseSeriesWithSupport(processes.getStudioVer());
        if (StringUtils.isBlank(series)) {
            throw new ISearchException(ResultStatus.PROC_SERIES_SUPPORT_ERR);
        }

        if (jobPendingConfig.getApi()) {
            QueryWrapper<OapiRpaJob> queryWrapperVer = new QueryWrapper<>();
            queryWrapperVer.eq("SCHEDULE_ID", schId);
            queryWrapperVer.eq("PROC_CODE", schedule.getProcCode());
            queryWrapperVer.eq("PROC_VER", schedule.getProcVer());
            queryWrapperVer.eq("STATUS", RpaJobStatus.PENDING.getCode());
            Long count = oapiRpaJobMapper.selectCount(queryWrapperVer);
            if (count > 0) {
                throw new ISearchException(ResultStatus.PROC_ISEXIST_PENDDING_RUNNING);
            }
        }

        QueryWrapper<ProcessesVers> verWrapper = new QueryWrapper<>();
        verWrapper.eq("PROC_CODE", schedule.getProcCode());
        verWrapper.eq("PROC_VER", schedule.getProcVer());
        verWrapper.last("Limit 1");

        // Passing false makes getOne return the first match instead of failing on several rows. A
        // missing version leaves proChange null, and the job is still created.
        ProcessesVers processesVers = processesVersService.getOne(verWrapper, false);
        String proChange = null;
        if (null != processesVers) {
            proChange = processesVers.getProChange();
        }

        RpaJob rpaJob = addJob(schedule, processes);

        // Only fields that addJob left null are filled; addJob sets neither compliant nor
        // operating system, so both come from the schedule.
        if (rpaJob != null && rpaJob.getCompliant() == null) {
            // 任务未设置时取流程安排中的值
            rpaJob.setCompliant(schedule.getCompliant());
        }
        if (rpaJob != null && rpaJob.getOperatingSystem() == null) {
            // 任务未设置时取流程安排中的值
            rpaJob.setOperatingSystem(schedule.getOperatingSystem());
        }

        // Nothing is stored or queued without an active platform license. The row is inserted
        // before it is handed to the queue producer.
        if (licenseCache.platIsActive()) {
            rpaJobMapper.insert(rpaJob);
            jobQueueProducer.addJob(rpaJob, proChange, series);
        } else {
            log.warn("生成任务失败,license无效");
            throw new ISearchException(ResultStatus.FAILED_TO_GENERATE_TASK_AND_INVALID_LICENSE);
        }
    }

    /**
     * Builds an unsaved PENDING job; the caller stores it. Fields come from four sources: the
     * schedule (robots, timeouts, retries, parameters), the process passed in (name, org, owner,
     * publish time, studio version), the Processes row found by code (job type), and the version
     * resolved by queryProcVer (work status, file).
     */
    private RpaJob addJob(OapiRpaProcessSchedule rpaProcessSchedule, OapiProcesses processes) {
        //根据流程安排id获取流程归属人
        OapiRpaProcessScheduleVo processScheduleVo = new OapiRpaProcessScheduleVo();
        processScheduleVo.setSchId(rpaProcessSchedule.getId());
        // Supplies the schedule owner names that become the job's applyUsers.
        OapiRpaProcessSchedule schOwnerOrgCodeUserName = oapiProcessScheduleMapper.getSchOwnerOrgCodeUserName(processScheduleVo);

        //根据流程code获取流程
        QueryWrapper<Processes> query = new QueryWrapper<>();
        query.eq("PROC_CODE", processes.getProcCode());
        query.last("limit 1");
        // A separate Processes entity is read by code; its owner user becomes the job type.
        Processes proc = processMapper.selectOne(query);

        RpaJob job = new RpaJob();
        job.setSchType("manager");


        job.setScheduleId(rpaProcessSchedule.getId()); //流程安排
        job.setSchName(rpaProcessSchedule.getSchName());//计划名称
        job.setJobNo(UUID.randomUUID().toString());
        // Current milliseconds as job order, so jobs created later get larger values.
        job.setJobOrder(System.currentTimeMillis());
        job.setJobType(proc.getOwberUser());//任务类型
        job.setExecRobotsNo(rpaProcessSchedule.getExecRobotsNo());//执行会话
        job.setExecRobotsNames(rpaProcessSchedule.getExecRobotsNames());//执行会话名称
        job.setExecRobotsAlias(rpaProcessSchedule.getExecRobotsAlias());//执行会话别名
        job.setProcCode(rpaProcessSchedule.getProcCode());//流程编号
        job.setProcName(processes.getProcName());//流程名称

        // 获取流程版本信息
        ProcessesVers processesVers = queryProcVer(rpaProcessSchedule.getProcCode(), rpaProcessSchedule.getProcVer());
        // A missing version aborts creation, and this includes the case where the schedule asks
        // for the latest version but no released version exists.
        if (null == processesVers) {
            throw new ISearchException(ResultStatus.EXT_PROCESS_NOT_FIND);
        }
        String workStatusDesc = getWorkStatusDesc(processesVers.getWorkStatus());
        job.setWorkStatus(processesVers.getWorkStatus());//流程版本状态编码
        job.setWorkStatusDesc(workStatusDesc);//流程版本状态描述
        job.setProcFile(processesVers.getProcFile());
        // The version stays as the schedule holds it, so a schedule that asks for the latest
        // version keeps that marker here, while the file comes from the resolved version.
        job.setProcVer(rpaProcessSchedule.getProcVer());

        job.setPublishTime(processes.getPublishTime());//流程发布时间

        job.setOrgCode(processes.getOrgCode());
        // A blank org code gives an empty org name; a code with no OrgDef row leaves the name
        // unset.
        if (StringUtils.isNotBlank(processes.getOrgCode())) {
            QueryWrapper<OrgDef> queryOrgDef = new QueryWrapper<>();
            queryOrgDef.eq("org_code", processes.getOrgCode());
            queryOrgDef.last("limit 1");
            OrgDef orgDef = orgDefMapper.selectOne(queryOrgDef);
            if (orgDef != null) {
                job.setCurOrgName(orgDef.getCurName());
            }
        } else {
            job.setCurOrgName("");//流程归属组织
        }

        job.setOwberUser(processes.getOwberUser());//任务创建者
        job.setOwberUserId(processes.getOwberUserId());//任务创建者
        job.setScheduleTime(DateUtils.getTimestamp());//执行时间
        job.setJobTime(DateUtils.getTimestamp());//创建时间
        job.setStatus(RpaJobStatus.PENDING.getCode());//任务状态
        job.setPendingTimeout(rpaProcessSchedule.getPendingTimeout());//等待超时
        job.setRunningTimeout(rpaProcessSchedule.getRunningTimeout());//运行超时
        job.setProcHandDoMin(rpaProcessSchedule.getHandDoMin());//流程人为干预时间
        job.setAutoStopTime(rpaProcessSchedule.getAutoStopTime());//自动停止时间
        job.setFailTryTimes(rpaProcessSchedule.getFailTryTimes());//次数
        job.setRunTimes(1);//已执行次数
        job.setParameter(rpaProcessSchedule.getSchParam());//编排参数
        job.setPriority(-1);//优先级
        job.setDescription(processes.getProcDesc());//说明
        job.setCreateTime(DateUtils.getTimestamp());//数据创建时间
        job.setModifyTime(DateUtils.getTimestamp());//数据修改时间


        // applyUsers is a comma-separated list. Each entry is first tried as a user name with its
        // first and last characters removed, so an entry of 'xbobx' is looked up as 'bob'. If no
        // user matches, the whole unmodified entry is tried as an org code.
        job.setApplyUsers(schOwnerOrgCodeUserName.getSchOwnerName());  //申请人
        //申请人姓名
        String applyUsers = job.getApplyUsers();
        if (StringUtils.isNotBlank(applyUsers)) {
            StringBuffer stringBuffer = new StringBuffer();
            String[] split = applyUsers.split(",");
            for (int i = 0; i < split.length; i++) {
                QueryWrapper<User> queryUser = new QueryWrapper<>();
                queryUser.eq("user_name", split[i].substring(1, split[i].length() - 1));
                queryUser.last("limit 1");
                User user = userMapper.selectOne(queryUser);

                if (user != null) {
                    // The alias wins over the user name when it is present; empty names are
                    // skipped.
                    String userName = StringUtils.isEmpty(user.getUserAlias()) ? user.getUserName() : user.getUserAlias();
                    if (StringUtils.isNotEmpty(userName)) {
                        stringBuffer.append(userName);
                        stringBuffer.append(",");
                    }
                } else {
                    //应用组织
                    QueryWrapper<OrgDef> queryOrgDef = new QueryWrapper<>();
                    queryOrgDef.eq("org_code", split[i]);
                    queryOrgDef.last("limit 1");
                    OrgDef one = orgDefMapper.selectOne(queryOrgDef);

                    if (one != null) {
                        String curName = one.getCurName();
                        if (StringUtils.isNotEmpty(curName)) {
                            stringBuffer.append(curName);
                            stringBuffer.append(",");
                        }
                    }
                }
            }
            // Every appended name is followed by a comma, so the last comma is cut: 'Ann,Dev,'
            // becomes 'Ann,Dev'. If no name resolved, the description is empty.
            if (StringUtils.isNotEmpty(stringBuffer)) {
                job.setApplyUsersDesc(stringBuffer.substring(0, stringBuffer.length() - 1));
            } else {
                job.setApplyUsersDesc("");
            }
        } else {
            job.setApplyUsersDesc("");
        }

        job.setProduceType("manual_run");//产生方式
        job.setDeveloperUser(processes.getDeveloperUser());

        job.setStudioVer(processes.getStudioVer());
        job.setClientSeries(processes.getClientSeries());
        return job;
    }

    // 通过流程编号和版本号获取流程版本信息
    private ProcessesVers queryProcVer(String procCode, String procVer) {
        ProcessesVers processesVers = null;
        QueryWrapper<ProcessesVers> queryWrapperVers = new QueryWrapper<>();
        queryWrapperVers.eq("PROC_CODE", procCode);
        // For the latest marker, only RELEASE versions are read; they are sorted with
        // ProcVerComparator and the first is taken. If there is no released version, a warning is
        // logged and null is returned.
        boolean flag = LatestVersion.LASTER.getCode().equals(procVer);
        if (flag) {
            // 获取已发布的最新版本信息
            queryWrapperVers.eq("WORK_STATUS", ProcessesStatus.RELEASE.getCode());
            List<ProcessesVers> listVers = processesVersService.list(queryWrapperVers);
            if (CollectionUtils.isNotEmpty(listVers)) {
                Collections.sort(listVers, new ProcVerComparator());
                processesVers = listVers.get(0);
            } else {
                log.warn("没有最新的流程版本");
            }
        } else {
            // Any other value must match PROC_VER exactly, limited to one row.
            queryWrapperVers.eq("PROC_VER", procVer);
            queryWrapperVers.last("Limit 1");
            processesVers = processesVersService.getOne(queryWrapperVers);
        }
        return processesVers;
    }

    /**
     * Maps the four known work-status codes to their names; any other code gives an empty string.
     */
    private String getWorkStatusDesc(String workStatus) {
        String statusDesc = "";
        if (workStatus.equals(ProcessesStatus.EDIT.getCode())) {
            statusDesc = ProcessesStatus.EDIT.getName();
        } else if (workStatus.equals(ProcessesStatus.PRE_RELEASE.getCode())) {
            statusDesc = ProcessesStatus.PRE_RELEASE.getName();
        } else if (workStatus.equals(ProcessesStatus.RELEASE.getCode())) {
            statusDesc = ProcessesStatus.RELEASE.getName();
        } else if (workStatus.equals(ProcessesStatus.DELETED.getCode())) {
            statusDesc = ProcessesStatus.DELETED.getName();
        }
        return statusDesc;
    }

    /**
     * Accepts only SUCCESS, FAILED, STOPPED, PEND_OUTTIME, CANCELLED or RUN_OUTTIME jobs; other
     * statuses raise a localized message with the status. realRedo then also checks OapiRpaJob's
     * redo status list, so a status must pass both lists. RPAUN jobs are refused. The original row
     * is left as it is, and a new job is queued.
     */
    @Override
    public void retry(Long jobId) {

        QueryWrapper<RpaJob> queryWrapper = new QueryWrapper<>();
        queryWrapper.eq("id", jobId);
        RpaJob job = rpaJobMapper.selectOne(queryWrapper);
        if (null == job) {
            throw new ISearchException(ResultStatus.JOB_NOT_EXITS);
        }

        if ("RPAUN".equals(job.getClientSeries())) {
            throw new ISearchException(ResultStatus.JOB_RETRY_NOT_SUPPORT);
        }

        String status = job.getStatus();
        if (!RpaJobStatus.SUCCESS.getCode().equals(status) &&
            !RpaJobStatus.FAILED.getCode().equals(status) &&
            !RpaJobStatus.STOPPED.getCode().equals(status) &&
            !RpaJobStatus.PEND_OUTTIME.getCode().equals(status) &&
            !RpaJobStatus.CANCELLED.getCode().equals(status) &&
            !RpaJobStatus.RUN_OUTTIME.getCode().equals(status)) {
            throw new ISearchException(SpringUtils.getMessage(I18nKeyEnums.HEAD_VO_STATUS.getKey() + "cannot_execute_status", status));
        }

        // 任务重做逻辑封装方法
        realRedo(job);
    }

    /**
     * Queues a fresh copy of a finished job. It takes the studio version and client series from
     * the current process, not from the old job, and it resolves the series the same way create
     * does.
     */
    private void realRedo(RpaJob rpaJob) {
        //校验状态
        String status = rpaJob.getStatus();
        if (!OapiRpaJob.getRedoStatusList().contains(status)) {
            throw new ISearchException(ResultStatus.CANNOT_BE_REEXECUTED);

        }
        // 通过编号获取流程信息
        QueryWrapper<Processes> query = new QueryWrapper<>();
        query.eq("proc_code", rpaJob.getProcCode());
        Processes proc = processMapper.selectOne(query);
        if (null == proc) {
            throw new ISearchException(ResultStatus.EXT_PROCESS_NOT_FIND);
        }
        String series = AbilityConfig.parseSeriesWithSupport(proc.getStudioVer());
        if (StringUtils.isBlank(series)) {
            throw new ISearchException(ResultStatus.PROC_SERIES_SUPPORT_ERR);
        }

        if (jobPendingConfig.getApi()) {
            QueryWrapper<OapiRpaJob> queryWrapperVer = new QueryWrapper<>();
            // A job with no schedule is matched by process code and version only.
            if (rpaJob.getScheduleId() != null) {
                queryWrapperVer.eq("SCHEDULE_ID", rpaJob.getScheduleId());
            }
            queryWrapperVer.eq("PROC_CODE", rpaJob.getProcCode());
            queryWrapperVer.eq("PROC_VER", rpaJob.getProcVer());
            queryWrapperVer.eq("STATUS", RpaJobStatus.PENDING.getCode());
            Long count = oapiRpaJobMapper.selectCount(queryWrapperVer);
            if (count > 0) {
                throw new ISearchException(ResultStatus.PROC_ISEXIST_PENDDING_RUNNING);
            }
        }

        // 任务重做 压入 一条新任务
        RpaJob rpaRedoJob = new RpaJob();

        // Most fields are copied from the old job, but run state is reset: a new UUID and job
        // order, no current robot, cleared start, end and exception fields, zero retries, one run,
        // priority 0 and status PENDING.
        rpaRedoJob.setIdentityDesc(rpaJob.getIdentityDesc());
        rpaRedoJob.setWorkStatus(rpaJob.getWorkStatus());
        rpaRedoJob.setWorkStatusDesc(rpaJob.getWorkStatusDesc());
        rpaRedoJob.setScheduleId(rpaJob.getScheduleId());
        rpaRedoJob.setSchName(rpaJob.getSchName());
        rpaRedoJob.setSchType("manager");
        rpaRedoJob.setJobNo(UUID.randomUUID().toString());
        rpaRedoJob.setJobOrder(System.currentTimeMillis());
        rpaRedoJob.setJobType(proc.getOwberUser());//任务类型
        rpaRedoJob.setProduceType("manual_run"); //产生方式 手工重做
        rpaRedoJob.setCurrRobotNo(null);//运行会话
        rpaRedoJob.setCurrRobotName(null);
        rpaRedoJob.setExecRobotsNo(rpaJob.getExecRobotsNo());//执行会话
        rpaRedoJob.setExecRobotsNames(rpaJob.getExecRobotsNames());//执行会话名称
        rpaRedoJob.setExecRobotsAlias(rpaJob.getExecRobotsAlias());//执行会话别名
        rpaRedoJob.setProcCode(rpaJob.getProcCode());//流程编号
        rpaRedoJob.setProcName(rpaJob.getProcName());//流程名称
        rpaRedoJob.setProcFile(rpaJob.getProcFile());
        rpaRedoJob.setProcVer(rpaJob.getProcVer());
        rpaRedoJob.setPublishTime(rpaJob.getPublishTime());//流程发布时间 原来的流程时间
        rpaRedoJob.setOrgCode(rpaJob.getOrgCode());
        if (StringUtils.isNotBlank(rpaJob.getOrgCode())) {
            QueryWrapper<OrgDef> queryOrgDef = new QueryWrapper<>();
            queryOrgDef.eq("org_code", rpaJob.getOrgCode());
            OrgDef orgDef = orgDefMapper.selectOne(queryOrgDef);
            rpaRedoJob.setCurOrgName(orgDef != null ? orgDef.getCurName() : null);//流程归属组织
        } else {
            rpaRedoJob.setCurOrgName(null);
        }

        rpaRedoJob.setOwberUserId(rpaJob.getOwberUserId());//任务创建者
        rpaRedoJob.setOwberUser(rpaJob.getOwberUser());
        rpaRedoJob.setDeveloperUser(rpaJob.getDeveloperUser());

        rpaRedoJob.setScheduleTime(DateUtils.getTimestamp());//执行时间
        rpaRedoJob.setJobTime(DateUtils.getTimestamp());//创建时间
        rpaRedoJob.setStatus(RpaJobStatus.PENDING.getCode());//任务状态
        rpaRedoJob.setPendingTimeout(rpaJob.getPendingTimeout());//等待超时
        rpaRedoJob.setRunningTimeout(rpaJob.getRunningTimeout());//运行超时
        rpaRedoJob.setProcHandDoMin(rpaJob.getProcHandDoMin());//流程人为干预时间
        rpaRedoJob.setAutoStopTime(rpaJob.getAutoStopTime());//自动停止时间
        rpaRedoJob.setFailTryTimes(0);//次数
        rpaRedoJob.setRunTimes(1);//已执行次数
        rpaRedoJob.setParameter(rpaJob.getParameter());//执行参数
        rpaRedoJob.setPriority(0);
        rpaRedoJob.setDescription(null);//说明
        rpaRedoJob.setApplyUsers(rpaJob.getApplyUsers());  //申请人
        rpaRedoJob.setApplyUsersDesc(rpaJob.getApplyUsersDesc());
        rpaRedoJob.setStartTime(null);//任务开始时间
        rpaRedoJob.setEndTime(null); //任务实际结束时间
        rpaRedoJob.setExceptionName(null);
        rpaRedoJob.setExceptionContent(null);
        // Timestamp.valueOf parses DateUtils.full(), so that string must be in yyyy-mm-dd hh:mm:ss
        // form.
        rpaRedoJob.setCreateTime(Timestamp.valueOf(DateUtils.full()));
        rpaRedoJob.setModifyTime(Timestamp.valueOf(DateUtils.full()));
        rpaRedoJob.setStudioVer(proc.getStudioVer());
        rpaRedoJob.setClientSeries(proc.getClientSeries());
        rpaRedoJob.setCompliant(rpaJob.getCompliant());
        rpaRedoJob.setOperatingSystem(rpaJob.getOperatingSystem());

        // 获取proChange流程变更信息
        String proChange = null;
        // Any failure while reading the change info is logged, and the job is still queued with a
        // null proChange.
        try {
            QueryWrapper<ProcessesVers> verWrapper = new QueryWrapper<>();
            verWrapper.eq("PROC_CODE", rpaJob.getProcCode());
            verWrapper.eq("PROC_VER", rpaJob.getProcVer());
            verWrapper.last("Limit 1");

            ProcessesVers processesVers = processesVersService.getOne(verWrapper, false);
            if (null != processesVers) {
                proChange = processesVers.getProChange();
            }
        } catch (Exception e) {
            log.warn(e);
        }
        // As in create, the row is inserted first and then queued with the resolved series.
        rpaJobMapper.insert(rpaRedoJob);
        jobQueueProducer.addJob(rpaRedoJob, proChange, series);
    }

    /**
     * Removes a job found by its job number. Statuses in OapiRpaJob's delete status list block the
     * deletion. The job's process must still exist so its series can be resolved. The row is
     * deleted first, and then the job is removed from the queue by job number, series and
     * operating system.
     */
    @Override
    public void deleteJob(String jobNo) {
        QueryWrapper<OapiRpaJob> queryWrapper = new QueryWrapper<>();
        queryWrapper.eq("job_no", jobNo);
        OapiRpaJob oapiRpaJob = oapiRpaJobMapper.selectOne(queryWrapper);
        if (null == oapiRpaJob) {
            throw new ISearchException(ResultStatus.JOB_NOT_EXITS);
        }

        String status = oapiRpaJob.getStatus();
        if (OapiRpaJob.getDelStatusList().contains(status)) {
            throw new ISearchException(ResultStatus.CANNOT_BE_DELETED);
        }

        // 通过编号获取流程信息
        QueryWrapper<Processes> query = new QueryWrapper<>();
        query.eq("proc_code", oapiRpaJob.getProcCode());
        Processes proc = processMapper.selectOne(query);
        if (null == proc) {
            throw new ISearchException(ResultStatus.EXT_PROCESS_NOT_FIND);
        }
        String series = AbilityConfig.parseSeriesWithSupport(proc.getStudioVer());
        //删除表oapi_rpa_job数据
        oapiRpaJobMapper.deleteById(oapiRpaJob.getId());
        jobQueueProducer.removeJob(jobNo, series, oapiRpaJob.getOperatingSystem());
    }

    /**
     * Applies the same 100-row cap as getPageData; rows come back as OapiOpenJobVo with no further
     * processing.
     */
    @Override
    public PageResult<OapiOpenJobVo> openRecordJob(OapiPage oapiPage) {
        final int maxSize = 100;
        if (oapiPage.getSize() > maxSize) {
            PageHelper.startPage(oapiPage.getPage(), maxSize);
        } else {
            PageHelper.startPage(oapiPage.getPage(), oapiPage.getSize());
        }
        List<OapiOpenJobVo> list = oapiRpaJobMapper.openRecordJob(oapiPage);
        PageInfo<OapiOpenJobVo> pageInfo = new PageInfo<>(list);
        return new PageResult<>(list, pageInfo.getTotal());
    }

    /**
     * Starts a one-off job of the given version on one robot and returns the id found on the job
     * after rpaJobService.addJob. The duplicate check here also counts RUNNING jobs and ignores
     * the schedule, so any pending or running job for this code and version blocks it.
     */
    @Override
    public Long saveSchedulerJob(ProcessesVers vers, OapiProcesses oapiProcesses, OapiRobot oapiRobot, ApiOAuthSecurityHandler.TokenAuthenticateVo tokenAuthenticate, String procPars) {
        String series = AbilityConfig.parseSeriesWithSupport(oapiProcesses.getStudioVer());
        if (StringUtils.isBlank(series)) {
            throw new ISearchException(ResultStatus.PROC_SERIES_SUPPORT_ERR);
        }
        String procCode = oapiProcesses.getProcCode();
        Timestamp now = new Timestamp(Calendar.getInstance().getTimeInMillis());

        // 申请人及申请人描述
        List<Map<String, Object>> applyUser = processMapper.getOrgCodeUserName(procCode);

        if (jobPendingConfig.getApi()) {
            QueryWrapper<OapiRpaJob> queryWrapperVer = new QueryWrapper<>();
            queryWrapperVer.eq("proc_code", procCode)
                    .eq("proc_ver", oapiProcesses.getProcVer()).and(wrapper -> {
                wrapper.eq("STATUS", RpaJobStatus.PENDING.getCode())
                        .or()
                        .eq("STATUS", RpaJobStatus.RUNNING.getCode());
            });
            Long count = oapiRpaJobMapper.selectCount(queryWrapperVer);
            if (count > 0) {
                throw new ISearchException(ResultStatus.PROC_ISEXIST_PENDDING_RUNNING);
            }
        }

        RpaJob job = new RpaJob();
        if (!applyUser.isEmpty()) {
            job.setApplyUsers(String.valueOf(applyUser.get(0).get("applyUser")));
            job.setApplyUsersDesc(String.valueOf(applyUser.get(0).get("applyDesc")));
        }
        String workStatusDesc = getWorkStatusDesc(oapiProcesses.getWorkStatus());
        String agentNo = oapiRobot.getAgentNo();
        // Enterprise series use the robot's agent number as it is; other series get a number built
        // from the agent's OS, user name and agent number.
        if (! ClientVerUtils.isEnterpriseRpa(series)) {
            agentNo = CdaAgent.buildRealAgentNo(oapiRobot.getAgentOs(), oapiRobot.getUserName(), oapiRobot.getAgentNo());
        }
        //保存job
        job.setExecRobotsNo("-" + agentNo + "-");
        job.setExecRobotsNames("-" + oapiRobot.getAgentName() + "-");
        job.setExecRobotsAlias("-" + oapiRobot.getAgentAlias() + "-");

        job.setJobNo(UUID.randomUUID().toString());
        job.setJobOrder(System.currentTimeMillis());
        job.setProcCode(procCode);
        job.setProcFile(vers.getProcFile());
        job.setFailTryTimes(10);
        job.setProcName(vers.getProcName());
        job.setProcVer(vers.getProcVer());
        job.setWorkStatus(vers.getWorkStatus());
        job.setWorkStatusDesc(workStatusDesc);
        job.setPublishTime(vers.getPublishTime());
        job.setOrgCode(vers.getOrgCode());
        job.setDeveloperUser(vers.getDeveloperUser());
        job.setJobTime(now);
        job.setJobType(oapiProcesses.getOwberUser());
        job.setProduceType("manual_run");

        if (StringUtils.isNotBlank(oapiProcesses.getOrgCode())) {
            QueryWrapper<OrgDef> queryOrgDef = new QueryWrapper<>();
            queryOrgDef.eq("org_code", oapiProcesses.getOrgCode());
            OrgDef orgDef = orgDefMapper.selectOne(queryOrgDef);
            job.setCurOrgName(orgDef != null ? orgDef.getCurName() : null);
        } else {
            job.setCurOrgName("");
        }
        job.setStatus(RpaJobStatus.PENDING.getCode());
        job.setPendingTimeout(oapiProcesses.getPendingTimeout());
        job.setRunningTimeout(oapiProcesses.getRunningTimeout());
        job.setProcHandDoMin(0);
        job.setAutoStopTime(oapiProcesses.getAutoStopTime());
        // This replaces the 10 set earlier, so the job is saved with zero retries.
        job.setFailTryTimes(0);//次数
        job.setRunTimes(1);//已执行次数
        job.setPriority(0);//优先级
        job.setDescription(vers.getProcDesc());
        job.setCreateTime(now);
        job.setModifyTime(now);
        job.setOwberUser(vers.getOwberUser());
        job.setOwberUserId(vers.getOwberUserId());
        job.setScheduleTime(now);
        //流程版本
        job.setStudioVer(oapiProcesses.getStudioVer());
        job.setClientSeries(oapiProcesses.getClientSeries());

        // The parameter string is stored as Base64 of its UTF-8 bytes; a blank parameter leaves
        // the field unset.
        if (StringUtils.isNotBlank(procPars)) {
            java.util.Base64.Encoder encoder = java.util.Base64.getEncoder();
            try {
                procPars = encoder.encodeToString(String.valueOf(procPars).getBytes("utf-8"));
                job.setParameter(procPars);
            } catch (UnsupportedEncodingException e) {

            }
        }
        job.setSchType("manager");
        String proChange = null;
        //获取proChange流程变更信息
        try {
            // As in realRedo, any failure while reading the change info is logged and proChange
            // stays null.
            QueryWrapper<ProcessesVers> verWrapper = new QueryWrapper<>();
            verWrapper.eq("PROC_CODE", procCode);
            verWrapper.eq("PROC_VER", oapiProcesses.getProcVer());
            verWrapper.last("Limit 1");
            ProcessesVers processesVers = processesVersService.getOne(verWrapper, false);
            if (null != processesVers) {
                proChange = processesVers.getProChange();
            }
        } catch (Exception e) {
            log.warn(e);
        }

        // RpaJobService stores and queues the job, and also receives the process's compliant and
        // operating-system values.
        rpaJobService.addJob(job, proChange, series, oapiProcesses.getCompliant(), oapiProcesses.getOperatingSystem());

        return job.getId();
    }


}
