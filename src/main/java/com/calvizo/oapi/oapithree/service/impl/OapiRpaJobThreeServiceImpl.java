/*
 * Builds, lists, stops, re-runs and deletes RPA job records for the open API, combining schedule,
 * process, process-version, org and user lookups into new RpaJob entities. Each of the three
 * creation paths (create from a schedule, retry from an ended job, saveSchedulerJob from a process
 * and robot) first resolves the process's supported series. When jobPendingConfig.getApi() is
 * true, each also refuses a duplicate pending job. It then fills a PENDING job with a random UUID
 * job number and a millisecond job order, and stores and queues it with the version's change data
 * and series, either directly or through rpaJobService.addJob. Stopping only records a status in
 * jobStatusCache, while deleting removes the row and then the queued entry. The two list methods
 * cap the page size at 100 and depend on PageHelper.startPage running right before the mapper
 * query.
 */
package com.calvizo.oapi.oapithree.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.github.pagehelper.PageHelper;
import com.github.pagehelper.PageInfo;
import com.calvizo.common.ResultStatus;
import com.calvizo.common.base.query.PageResult;
import com.calvizo.common.base.sys.license.LicenseCache;
import com.calvizo.common.exception.ISearchException;
import com.calvizo.common.interceptor.security.ApiOAuthSecurityHandler;
import com.calvizo.common.util.DateUtils;
import com.calvizo.common.util.SpringUtils;
import com.calvizo.config.AbilityConfig;
import com.calvizo.config.JobPendingConfig;
import com.calvizo.config.i18n.I18nKeyEnums;
import com.calvizo.oapi.oapione.mapper.OapiProcessesMapper;
import com.calvizo.oapi.oapione.model.OapiProcesses;
import com.calvizo.oapi.oapione.model.OapiRobot;
import com.calvizo.oapi.oapione.model.OapiRpaJob;
import com.calvizo.oapi.oapione.model.OapiRpaProcessSchedule;
import com.calvizo.oapi.oapione.model.vo.OapiOpenJobVo;
import com.calvizo.oapi.oapione.model.vo.OapiPage;
import com.calvizo.oapi.oapione.model.vo.OapiRpaProcessScheduleVo;
import com.calvizo.oapi.oapithree.mapper.OapiProcessScheduleThreeMapper;
import com.calvizo.oapi.oapithree.mapper.OapiRpaJobThreeMapper;
import com.calvizo.oapi.oapithree.model.OapiJobListV3Vo;
import com.calvizo.oapi.oapithree.service.OapiRpaJobThreeService;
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
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class OapiRpaJobThreeServiceImpl extends ServiceImpl<OapiRpaJobThreeMapper, OapiRpaJob> implements OapiRpaJobThreeService {


    /**
     * Reads schedules by id and resolves a schedule's owner names through
     * getSchOwnerOrgCodeUserName when a job is built from a schedule.
     */
    @Autowired
    private OapiProcessScheduleThreeMapper oapiProcessScheduleMapper;
    @Autowired
    private OapiProcessesMapper oapiProcessesMapper;
    @Autowired
    private JobQueueProducer jobQueueProducer;
    @Autowired
    private OrgDefMapper orgDefMapper;
    @Autowired
    private RpaJobService rpaJobService;
    /**
     * Used for inserts and id lookups of the full RpaJob entity, while baseMapper works with the
     * OapiRpaJob model for counts, pages and deletes.
     */
    @Autowired
    private RpaJobMapper rpaJobMapper;
    @Autowired
    private ProcessesVersService processesVersService;
    @Autowired
    private UserMapper userMapper;
    @Autowired
    private LicenseCache licenseCache;
    /**
     * Looks up Processes rows by code; these supply the job type, studio version and client
     * series, and also the applicant rows used in saveSchedulerJob.
     */
    @Resource
    private ProcessesMapper processMapper;
    /**
     * Stop and cancel requests are recorded here as status entries rather than by updating the job
     * row.
     */
    @Autowired
    private JobStatusCache jobStatusCache;
    /**
     * Consulted only by stoppingJob, to see whether a pending job number is present in the robot
     * pending-job cache; if it is, the job cannot be cancelled here.
     */
    @Autowired
    private RobotPendingJobCache robotPendingJobCache;
    /**
     * When getApi() is true, every job-creating method refuses to add a job if a matching pending
     * job exists; saveSchedulerJob also refuses when a matching job is running.
     */
    @Autowired
    private JobPendingConfig jobPendingConfig;

    /**
     * Returns one page of job rows as column maps, with timestamps turned into strings and a
     * produce_type_desc added. The requested size is capped at 100: a size of 250 gives pages of
     * 100, while 20 stays 20. PageHelper.startPage only affects the next query run on the thread,
     * so nothing may be queried between it and baseMapper.getPageData.
     */
    @Override
    public PageResult<Map<String, Object>> getPageData(OapiJobListV3Vo oapiJobListVo) {
        // 设置分页参数
        int maxSize = 100;
        if(oapiJobListVo.getSize() > maxSize){
            PageHelper.startPage(oapiJobListVo.getPage(), 100);
        }else{
            PageHelper.startPage(oapiJobListVo.getPage(), oapiJobListVo.getSize());
        }
        //使用pageHelper执行查询
        List<Map<String, Object>> list = baseMapper.getPageData(oapiJobListVo);
        //获取分页结果
        for (Map<String, Object> map : list) {
            // The message key is the HEAD_VO_STATUS prefix followed by the produce_type value, so
            // each source type needs its own message entry.
            if (StringUtils.isNotBlank(map.get("produce_type").toString())) {
                map.put("produce_type_desc", SpringUtils.getMessage(I18nKeyEnums.HEAD_VO_STATUS.getKey() + map.get("produce_type").toString()));
            }
            //把时间戳改成时间格式
            map.put("start_time", transtoTime(map.get("start_time")));
            // Each listed time column is overwritten with its string form; a null column stays
            // null through transtoTime.
            map.put("job_time", transtoTime(map.get("job_time")));
            map.put("publish_time", transtoTime(map.get("publish_time")));
            map.put("end_time", transtoTime(map.get("end_time")));
            map.put("create_time", transtoTime(map.get("create_time")));
            map.put("robot_start_time", transtoTime(map.get("robot_start_time")));
            map.put("schedule_time", transtoTime(map.get("schedule_time")));
            map.put("robot_end_time", transtoTime(map.get("robot_end_time")));
            map.put("modify_time", transtoTime(map.get("modify_time")));
        }
        // PageInfo has to wrap the exact list the mapper returned, because the page total is
        // carried by that list.
        PageInfo<Map<String, Object>> pageInfo = new PageInfo<Map<String, Object>>(list);
        return new PageResult<Map<String, Object>>(list,pageInfo.getTotal());
    }

    /**
     * Formats a column value with DateUtils.timeStampToStr. Null gives null, and any non-null
     * value must be a java.sql.Timestamp or the cast fails.
     */
    private String transtoTime(Object time){
        String scheduleTime = null;
        if(time != null){
            scheduleTime = DateUtils.timeStampToStr((Timestamp) time);
        }
        return  scheduleTime;
    }
    /**
     * 停止作业
     *
     * @param jobId
     */
    @Override
    public String stoppingJob(Long jobId) {
        // Loads the job by id; a missing job throws JOB_NOT_EXITS before any status check.
        QueryWrapper<OapiRpaJob> queryWrapper = new QueryWrapper<>();
        queryWrapper.eq("id", jobId);
        queryWrapper.last("LIMIT 1");
        OapiRpaJob job = baseMapper.selectOne(queryWrapper);
        if (null == job) {
            throw new ISearchException(ResultStatus.JOB_NOT_EXITS);
        }
        // Only PENDING and RUNNING pass this point. Any other status, e.g. SUCCESS, throws a
        // localized message built from the key suffix, with the status value filled in.
        String status = job.getStatus();
        // 运行中,等待中
        if (!RpaJobStatus.PENDING.getCode().equals(status) && !RpaJobStatus.RUNNING.getCode().equals(status)) {
            throw new ISearchException(SpringUtils.getMessage(I18nKeyEnums.HEAD_VO_STATUS.getKey() + "status_and_cannot_be_stopped_or_cancelled", status));
        }
        // 待运行直接取消
        if (RpaJobStatus.PENDING.getCode().equals(status)) {
            // A pending job is cancelled only when checkHasJob finds no entry for its job number.
            // If an entry exists, control skips both returns and reaches the final
            // TASK_ALREAY_ADD_QUEUE exception.
            boolean isExist = robotPendingJobCache.checkHasJob(job.getJobNo(), null);
            if(!isExist){
                // CANCELLED is recorded in jobStatusCache, tagged with this class name, instead of
                // being written to the row here; the returned code tells the caller the outcome.
                jobStatusCache.chacheStatus(job.getId(), job.getJobNo(), RpaJobStatus.CANCELLED.getCode(), this.getClass().getName());
                return RpaJobStatus.CANCELLED.getCode();
            }
        }
        // 运行中的 缓存停止停止标记
        else if (RpaJobStatus.RUNNING.getCode().equals(status)) {
            // A running job is not ended here: only a STOPPING mark is cached, and STOPPING is
            // returned.
            jobStatusCache.chacheStatus(job.getId(), job.getJobNo(), RpaJobStatus.STOPPING.getCode(), this.getClass().getName());
            return RpaJobStatus.STOPPING.getCode();
        }
        // Reached only by a pending job whose number is already in the robot pending-job cache.
        throw new ISearchException(ResultStatus.TASK_ALREAY_ADD_QUEUE);
    }

    /**
     * 创建作业信息
     *
     * @param schId
     */
    @Override
    public void create(ApiOAuthSecurityHandler.TokenAuthenticateVo tokenAuthenticate, Long schId) {
        //计划信息
        OapiRpaProcessSchedule schedule = oapiProcessScheduleMapper.selectById(schId);
        // A missing schedule id throws here, before any other lookup runs.
        if (null == schedule) {
            throw new ISearchException(ResultStatus.PROCSCH_INFO_ALREADY_EXISTS);
        }

        // The process is found by the schedule's process code. It supplies the studio version for
        // the series check, plus the name, org, owner and developer copied into the job.
        QueryWrapper<OapiProcesses> wrapper = new QueryWrapper<>();
        wrapper.eq("PROC_CODE", schedule.getProcCode());
        wrapper.last("LIMIT 1");
        //流程信息
        OapiProcesses processes = oapiProcessesMapper.selectOne(wrapper);
        if (null == processes) {
            throw new ISearchException(ResultStatus.EXT_PROCESS_NOT_FIND);
        }
        // parseSeriesWithSupport maps the process studio version to a series; a blank result
        // aborts, so no job is built for an unsupported version.
        String series = AbilityConfig.parseSeriesWithSupport(processes.getStudioVer());
        if (StringUtils.isBlank(series)) {
            throw new ISearchException(ResultStatus.PROC_SERIES_SUPPORT_ERR);
        }
        // With the API pending check on, a new job is refused while a PENDING one exists for the
        // same schedule, process code and version; running jobs do not block here.
        if (jobPendingConfig.getApi()) {
            //判断是否已存在待运行的job
            QueryWrapper<OapiRpaJob> queryWrapperVer = new QueryWrapper<>();
            queryWrapperVer.eq("SCHEDULE_ID", schId);
            queryWrapperVer.eq("PROC_CODE", schedule.getProcCode());
            queryWrapperVer.eq("PROC_VER", schedule.getProcVer());
            queryWrapperVer.eq("STATUS", RpaJobStatus.PENDING.getCode());
            Long count = baseMapper.selectCount(queryWrapperVer);
            if (count > 0) {
                throw new ISearchException(ResultStatus.PROC_ISEXIST_PENDDING_RUNNING);
            }
        }
        //获取流程版本信息
        QueryWrapper<ProcessesVers> verWrapper = new QueryWrapper<ProcessesVers>();
        verWrapper.eq("PROC_CODE", schedule.getProcCode());
        verWrapper.eq("PROC_VER", schedule.getProcVer());
        verWrapper.last("Limit 1");
        // getOne with false returns one match without throwing on several. When no version row
        // matches, proChange stays null and is still passed to the queue.
        ProcessesVers processesVers = processesVersService.getOne(verWrapper, false);

        String proChange = null;
        if(null != processesVers){
            proChange = processesVers.getProChange();
        }
        // 创建job信息
        RpaJob rpaJob = this.addJob(schedule, processes);
        if(rpaJob != null && rpaJob.getCompliant() == null){
            rpaJob.setCompliant(schedule.getCompliant());
        }
        // 操作系统
        if(rpaJob != null && rpaJob.getOperatingSystem() == null){
            rpaJob.setOperatingSystem(schedule.getOperatingSystem());
        }
        // 检查平台授权平台是否有效
        if (licenseCache.platIsActive()) {
            rpaJobMapper.insert(rpaJob);
            jobQueueProducer.addJob(rpaJob, proChange, series);
        }else{
            log.warn("生成任务失败,license无效");
            throw new ISearchException(ResultStatus.FAILED_TO_GENERATE_TASK_AND_INVALID_LICENSE);
        }
    }

    // 添加job信息
    private RpaJob addJob(OapiRpaProcessSchedule rpaProcessSchedule, OapiProcesses processes) {
        // 根据RPA流程计划ID查询拥有者和部门信息
        OapiRpaProcessScheduleVo processScheduleVo = new OapiRpaProcessScheduleVo();
        // Resolves the schedule's owner so that the owner names can become the job's applicants
        // further down.
        processScheduleVo.setSchId(rpaProcessSchedule.getId());
        OapiRpaProcessSchedule schOwnerOrgCodeUserName = oapiProcessScheduleMapper.getSchOwnerOrgCodeUserName(processScheduleVo);
        // 根据RPA流程编码查询流程信息
        QueryWrapper<Processes> query = new QueryWrapper<Processes>();
        query.eq("PROC_CODE", processes.getProcCode());
        query.last("LIMIT 1");
        // The Processes row supplies only the job type (its owner user); the OapiProcesses
        // argument supplies most of the other process fields.
        Processes proc = processMapper.selectOne(query);
        RpaJob job = new RpaJob();
        job.setSchType("manager");
        job.setScheduleId(rpaProcessSchedule.getId());
        job.setSchName(rpaProcessSchedule.getSchName());
        // Each job gets a fresh random UUID as its job number and the current epoch milliseconds
        // as its job order.
        job.setJobNo(UUID.randomUUID().toString());
        job.setJobOrder(System.currentTimeMillis());
        job.setJobType(proc.getOwberUser());
        job.setExecRobotsNo(rpaProcessSchedule.getExecRobotsNo());
        job.setExecRobotsNames(rpaProcessSchedule.getExecRobotsNames());
        job.setExecRobotsAlias(rpaProcessSchedule.getExecRobotsAlias());
        job.setProcCode(rpaProcessSchedule.getProcCode());
        job.setProcName(processes.getProcName());
        // 查询RPA流程版本的工作状态
        ProcessesVers processesVers = queryProcVer(rpaProcessSchedule.getProcCode(), rpaProcessSchedule.getProcVer());
        if (null == processesVers) {
            throw new ISearchException(ResultStatus.EXT_PROCESS_NOT_FIND);
        }
        String workStatusDesc = getWorkStatusDesc(processesVers.getWorkStatus());
        job.setWorkStatus(processesVers.getWorkStatus());
        job.setWorkStatusDesc(workStatusDesc);
        job.setProcFile(processesVers.getProcFile());
        // PROC_VER keeps the schedule's value as written, even when it is the latest marker, while
        // procFile and work status come from the resolved version.
        job.setProcVer(rpaProcessSchedule.getProcVer());
        job.setPublishTime(processes.getPublishTime());
        job.setOrgCode(processes.getOrgCode());
        // With an org code, the current org name is looked up and left unset when no org row
        // matches; a blank org code sets an empty name.
        if (StringUtils.isNotBlank(processes.getOrgCode())) {
            QueryWrapper<OrgDef> queryOrgDef = new QueryWrapper<OrgDef>();
            queryOrgDef.eq("org_code", processes.getOrgCode());
            queryOrgDef.last("LIMIT 1");
            OrgDef orgDef = orgDefMapper.selectOne(queryOrgDef);
            if (orgDef != null) {
                job.setCurOrgName(orgDef.getCurName());
            }
        } else {
            job.setCurOrgName("");
        }
        job.setOwberUser(processes.getOwberUser());
        job.setOwberUserId(processes.getOwberUserId());
        // Schedule, job, create and modify times each call DateUtils.getTimestamp separately, so
        // they can differ by a few milliseconds.
        job.setScheduleTime(DateUtils.getTimestamp());
        job.setJobTime(DateUtils.getTimestamp());
        job.setStatus(RpaJobStatus.PENDING.getCode());
        job.setPendingTimeout(rpaProcessSchedule.getPendingTimeout());
        job.setRunningTimeout(rpaProcessSchedule.getRunningTimeout());
        job.setProcHandDoMin(rpaProcessSchedule.getHandDoMin());
        job.setAutoStopTime(rpaProcessSchedule.getAutoStopTime());
        job.setFailTryTimes(rpaProcessSchedule.getFailTryTimes());
        job.setRunTimes(1);
        job.setParameter(rpaProcessSchedule.getSchParam());
        // Jobs built from a schedule get priority -1, while retried jobs and saveSchedulerJob jobs
        // use 0.
        job.setPriority(-1);
        job.setDescription(processes.getProcDesc());
        job.setCreateTime(DateUtils.getTimestamp());
        job.setModifyTime(DateUtils.getTimestamp());
        // 申请人取计划拥有者，再查询用户表的申请人信息
        job.setApplyUsers(schOwnerOrgCodeUserName.getSchOwnerName());
        String applyUsers = job.getApplyUsers();
        if (StringUtils.isNotBlank(applyUsers)) {
            StringBuffer descBuilder = new StringBuffer();
            String[] split = applyUsers.split(",");
            for (int i = 0; i < split.length; i++) {
                QueryWrapper<User> queryUser = new QueryWrapper<User>();
                // The user lookup drops the first and last character of the entry, e.g. an entry
                // "[ann]" is searched as "ann".
                queryUser.eq("user_name", split[i].substring(1, split[i].length() - 1));
                queryUser.last("LIMIT 1");
                User user = userMapper.selectOne(queryUser);
                if (user != null) {
                    // Prefers the user alias and falls back to the user name; if both are empty,
                    // nothing is appended.
                    String userName = StringUtils.isEmpty(user.getUserAlias()) ? user.getUserName() : user.getUserAlias();
                    if (StringUtils.isNotEmpty(userName)){
                        descBuilder.append(userName);
                        descBuilder.append(",");
                    }
                }else{
                    // 用户不存在则查询组织表的申请人信息
                    QueryWrapper<OrgDef> queryOrgDef = new QueryWrapper<OrgDef>();
                    // The org fallback matches org_code against the whole entry, without removing
                    // the outer characters as the user lookup does.
                    queryOrgDef.eq("org_code", split[i]);
                    queryOrgDef.last("LIMIT 1");
                    OrgDef orgDefByCode = orgDefMapper.selectOne(queryOrgDef);
                    if (orgDefByCode != null) {
                        String curName = orgDefByCode.getCurName();
                        if (StringUtils.isNotEmpty(curName)){
                            descBuilder.append(curName);
                            descBuilder.append(",");
                        }
                    }
                }
            }
            // Every appended name ends with a comma, so the last character is cut: "Ann,Sales,"
            // becomes "Ann,Sales". When nothing resolved, the description is an empty string.
            if (StringUtils.isNotEmpty(descBuilder)){
                // 截取字符串，不要最后一个逗号
                job.setApplyUsersDesc(descBuilder.substring(0, descBuilder.length() - 1));
            }else{
                job.setApplyUsersDesc("");
            }
        } else {
            job.setApplyUsersDesc("");
        }
        // 设置任务来源
        job.setProduceType("manual_run");
        // 设置流程开发者用户编号
        job.setDeveloperUser(processes.getDeveloperUser());
        //设置流程studio版本
        job.setStudioVer(processes.getStudioVer());
        // Studio version and client series are copied from the process as it is at build time.
        job.setClientSeries(processes.getClientSeries());
        return job;
    }

    /**
     * 查询RPA流程版本的工作状态
     *
     * @param procCode 流程编号
     * @param procVer  流程版本
     * @return RPA流程版本
     */
    private ProcessesVers queryProcVer(String procCode, String procVer) {
        ProcessesVers processesVers = null;
        QueryWrapper<ProcessesVers> queryWrapperVers = new QueryWrapper<ProcessesVers>();
        queryWrapperVers.eq("PROC_CODE", procCode);
        // The latest marker resolves to a released version: all RELEASE rows for the code are
        // listed, sorted with ProcVerComparator, and the first after sorting is used. With none, a
        // warning is logged and null is returned.
        boolean flag = LatestVersion.LASTER.getCode().equals(procVer);
        if (flag) {
            queryWrapperVers.eq("WORK_STATUS", ProcessesStatus.RELEASE.getCode());
            List<ProcessesVers> listVers = processesVersService.list(queryWrapperVers);
            if (CollectionUtils.isNotEmpty(listVers)) {
                Collections.sort(listVers, new ProcVerComparator());
                processesVers = listVers.get(0);
            } else {
                log.warn("没有最新的流程版本");
            }
        } else {
            // Any other value must match PROC_VER exactly; when nothing matches, null is returned.
            queryWrapperVers.eq("PROC_VER", procVer);
            queryWrapperVers.last("Limit 1");
            processesVers = processesVersService.getOne(queryWrapperVers);
        }
        return processesVers;
    }

    /**
     * 得到流程状态描述
     *
     * @param workStatus 流程状态
     * @return 流程状态描述
     */
    private String getWorkStatusDesc(String workStatus) {
        // Codes other than EDIT, PRE_RELEASE, RELEASE and DELETED give an empty description.
        // workStatus must be non-null, because equals is called on it.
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
     * 重跑任务
     *
     * @param jobId
     */
    @Override
    public void retry(Long jobId) {
        QueryWrapper<RpaJob> queryWrapper = new QueryWrapper<>();
        queryWrapper.eq("id", jobId);
        queryWrapper.last("LIMIT 1");
        // Reads the job through rpaJobMapper as a full RpaJob, so that realRedo can copy all of
        // its fields.
        RpaJob job = rpaJobMapper.selectOne(queryWrapper);
        if (null == job) {
            throw new ISearchException(ResultStatus.JOB_NOT_EXITS);
        }
        String status = job.getStatus();
        // 只有已结束（成功，失败，中断，超时，取消）的任务可以重跑
        if (!RpaJobStatus.SUCCESS.getCode().equals(status) && !RpaJobStatus.FAILED.getCode().equals(status) && !RpaJobStatus.STOPPED.getCode().equals(status) && !RpaJobStatus.PEND_OUTTIME.getCode().equals(status) && !RpaJobStatus.CANCELLED.getCode().equals(status) && !RpaJobStatus.RUN_OUTTIME.getCode().equals(status)) {
            // A status outside the six ended states throws a localized message that carries the
            // status.
            throw new ISearchException(SpringUtils.getMessage(I18nKeyEnums.HEAD_VO_STATUS.getKey() + "cannot_execute_status", status));
        }
        // realRedo checks the status again against OapiRpaJob.getRedoStatusList, so a job is
        // re-run only if its status is in both sets.
        this.realRedo(job);
    }

    // 执行重跑
    private void realRedo(RpaJob rpaJob) {
        String status = rpaJob.getStatus();
        if (!OapiRpaJob.getRedoStatusList().contains(status)) {
            throw new ISearchException(ResultStatus.CANNOT_BE_REEXECUTED);
        }
        QueryWrapper<Processes> query = new QueryWrapper<Processes>();
        query.eq("proc_code", rpaJob.getProcCode());
        query.last("LIMIT 1");
        // The process is reloaded so the new job takes the process's current studio version,
        // client series and owner, not the old job's values.
        Processes proc = processMapper.selectOne(query);
        if (null == proc) {
            throw new ISearchException(ResultStatus.EXT_PROCESS_NOT_FIND);
        }
        String series = AbilityConfig.parseSeriesWithSupport(proc.getStudioVer());
        if (StringUtils.isBlank(series)) {
            throw new ISearchException(ResultStatus.PROC_SERIES_SUPPORT_ERR);
        }
        // Same pending check as in create, except that a job without a schedule id drops that
        // condition. In that case any pending job for the same process code and version blocks the
        // re-run.
        if (jobPendingConfig.getApi()) {
            //判断是否已存在待运行的job
            QueryWrapper<OapiRpaJob> queryWrapperVer = new QueryWrapper<>();
            if(rpaJob.getScheduleId() != null){
                queryWrapperVer.eq("SCHEDULE_ID", rpaJob.getScheduleId());
            }
            queryWrapperVer.eq("PROC_CODE", rpaJob.getProcCode());
            queryWrapperVer.eq("PROC_VER", rpaJob.getProcVer());
            queryWrapperVer.eq("STATUS", RpaJobStatus.PENDING.getCode());
            Long count = baseMapper.selectCount(queryWrapperVer);
            if (count > 0) {
                throw new ISearchException(ResultStatus.PROC_ISEXIST_PENDDING_RUNNING);
            }
        }
        // 以原job信息生成新job
        RpaJob rpaRedoJob = new RpaJob();
        rpaRedoJob.setIdentityDesc(rpaJob.getIdentityDesc());
        rpaRedoJob.setWorkStatus(rpaJob.getWorkStatus());
        rpaRedoJob.setWorkStatusDesc(rpaJob.getWorkStatusDesc());

        rpaRedoJob.setScheduleId(rpaJob.getScheduleId());
        rpaRedoJob.setSchName(rpaJob.getSchName());
        rpaRedoJob.setSchType("manager");
        rpaRedoJob.setJobNo(UUID.randomUUID().toString());
        rpaRedoJob.setJobOrder(System.currentTimeMillis());
        rpaRedoJob.setJobType(proc.getOwberUser());
        rpaRedoJob.setProduceType("manual_run");
        rpaRedoJob.setCurrRobotNo(null);
        rpaRedoJob.setCurrRobotName(null);
        // 重跑执行机器人以原job为准
        rpaRedoJob.setExecRobotsNo(rpaJob.getExecRobotsNo());
        rpaRedoJob.setExecRobotsNames(rpaJob.getExecRobotsNames());
        rpaRedoJob.setExecRobotsAlias(rpaJob.getExecRobotsAlias());
        rpaRedoJob.setProcCode(rpaJob.getProcCode());
        rpaRedoJob.setProcName(rpaJob.getProcName());
        rpaRedoJob.setProcFile(rpaJob.getProcFile());
        rpaRedoJob.setProcVer(rpaJob.getProcVer());
        rpaRedoJob.setPublishTime(rpaJob.getPublishTime());
        rpaRedoJob.setOrgCode(rpaJob.getOrgCode());
        // Unlike addJob, a blank or unmatched org code leaves the current org name null rather
        // than empty.
        if (StringUtils.isNotBlank(rpaJob.getOrgCode())) {
            QueryWrapper<OrgDef> queryOrgDef = new QueryWrapper<OrgDef>();
            queryOrgDef.eq("org_code", rpaJob.getOrgCode());
            queryOrgDef.last("limit 1");
            OrgDef orgDef = orgDefMapper.selectOne(queryOrgDef);
            if (ObjectUtils.isNotEmpty(orgDef)){
                // 重跑当前部门名称以组织表为准
                rpaRedoJob.setCurOrgName(orgDef.getCurName());
            }else{
                rpaRedoJob.setCurOrgName(null);
            }
        } else {
            rpaRedoJob.setCurOrgName(null);
        }
        rpaRedoJob.setOwberUserId(rpaJob.getOwberUserId());
        rpaRedoJob.setOwberUser(rpaJob.getOwberUser());
        rpaRedoJob.setDeveloperUser(rpaJob.getDeveloperUser());
        rpaRedoJob.setScheduleTime(DateUtils.getTimestamp());
        rpaRedoJob.setJobTime(DateUtils.getTimestamp());
        rpaRedoJob.setStatus(RpaJobStatus.PENDING.getCode());
        // 重跑配置由job确定
        rpaRedoJob.setPendingTimeout(rpaJob.getPendingTimeout());
        rpaRedoJob.setRunningTimeout(rpaJob.getRunningTimeout());
        rpaRedoJob.setProcHandDoMin(rpaJob.getProcHandDoMin());
        rpaRedoJob.setAutoStopTime(rpaJob.getAutoStopTime());
        rpaRedoJob.setFailTryTimes(0);
        rpaRedoJob.setRunTimes(1);
        rpaRedoJob.setParameter(rpaJob.getParameter());
        rpaRedoJob.setPriority(0);
        rpaRedoJob.setDescription(null);
        rpaRedoJob.setApplyUsers(rpaJob.getApplyUsers());
        rpaRedoJob.setApplyUsersDesc(rpaJob.getApplyUsersDesc());
        rpaRedoJob.setStartTime(null);
        rpaRedoJob.setEndTime(null);
        rpaRedoJob.setExceptionName(null);
        rpaRedoJob.setExceptionContent(null);
        // Create and modify times come from DateUtils.full() parsed by Timestamp.valueOf, so that
        // string must be in yyyy-mm-dd hh:mm:ss[.f...] form.
        rpaRedoJob.setCreateTime(Timestamp.valueOf(DateUtils.full()));
        rpaRedoJob.setModifyTime(Timestamp.valueOf(DateUtils.full()));
        rpaRedoJob.setStudioVer(proc.getStudioVer());
        rpaRedoJob.setClientSeries(proc.getClientSeries());
        rpaRedoJob.setCompliant(rpaJob.getCompliant());
        rpaRedoJob.setOperatingSystem(rpaJob.getOperatingSystem());
        //获取流程版本信息
        String proChange = null;
        QueryWrapper<ProcessesVers> verWrapper = new QueryWrapper<ProcessesVers>();
        verWrapper.eq("PROC_CODE", rpaJob.getProcCode());
        verWrapper.eq("PROC_VER", rpaJob.getProcVer());
        verWrapper.last("Limit 1");
        // The change data is looked up by the old job's version; a missing version only leaves
        // proChange null.
        ProcessesVers processesVers = processesVersService.getOne(verWrapper, false);
        if (null != processesVers) {
            proChange = processesVers.getProChange();
        }
        // The insert runs before queueing and inside the transaction, so if addJob throws a
        // runtime exception the insert is rolled back.
        rpaJobMapper.insert(rpaRedoJob);
        jobQueueProducer.addJob(rpaRedoJob, proChange, series);
    }

    /**
     * 删除作业
     *
     * @param jobNo
     */
    @Override
    public void deleteJob(String jobNo) {
        //检索job信息
        QueryWrapper<OapiRpaJob> queryWrapper = new QueryWrapper<>();
        // Jobs are found by job number here, not by id as in stoppingJob and retry.
        queryWrapper.eq("job_no", jobNo);
        queryWrapper.last("limit 1");
        OapiRpaJob oapiRpaJob = baseMapper.selectOne(queryWrapper);
        if (null == oapiRpaJob) {
            throw new ISearchException(ResultStatus.JOB_NOT_EXITS);
        }
        String status = oapiRpaJob.getStatus();
        // 处于不可删除状态的作业不能删除
        if (OapiRpaJob.getDelStatusList().contains(status)) {
            throw new ISearchException(ResultStatus.CANNOT_BE_DELETED);
        }
        // A missing process leaves studioVer null, and the resulting series is passed to removeJob
        // whether or not it is blank.
        QueryWrapper<Processes> query = new QueryWrapper<Processes>();
        query.eq("proc_code", oapiRpaJob.getProcCode());
        Processes proc = processMapper.selectOne(query);
        String studioVer = null;
        if(ObjectUtils.isNotEmpty(proc)){
            studioVer = proc.getStudioVer();
        }
        String series = AbilityConfig.parseSeriesWithSupport(studioVer);
        //直接从job表中删除
        baseMapper.deleteById(oapiRpaJob.getId());
        jobQueueProducer.removeJob(jobNo, series, oapiRpaJob.getOperatingSystem());
    }

    /**
     * 获取开放记录信息
     *
     * @param oapiPage
     * @return
     */
    @Override
    public PageResult<OapiOpenJobVo> openRecordJob(OapiPage oapiPage) {
        // 设置分页参数
        int maxSize = 100;
        // Same cap as in getPageData: a size over 100 becomes 100, and startPage must come
        // directly before the mapper query.
        if(oapiPage.getSize() > maxSize){
            PageHelper.startPage(oapiPage.getPage(), 100);
        }else{
            PageHelper.startPage(oapiPage.getPage(), oapiPage.getSize());
        }
        List<OapiOpenJobVo> list = baseMapper.openRecordJob(oapiPage);
        PageInfo<OapiOpenJobVo> pageInfo = new PageInfo<OapiOpenJobVo>(list);
        return new PageResult<OapiOpenJobVo>(list,pageInfo.getTotal());
    }

    /**
     * Builds a PENDING job for one process version on one robot, submits it through
     * rpaJobService.addJob and returns the id found on the job afterwards. The series check and
     * the duplicate check both run before the entity is built.
     */
    @Override
    public Long saveSchedulerJob(ProcessesVers vers, OapiProcesses oapiProcesses, OapiRobot oapiRobot, ApiOAuthSecurityHandler.TokenAuthenticateVo tokenAuthenticate, String procPars) {
        String series = AbilityConfig.parseSeriesWithSupport(oapiProcesses.getStudioVer());
        if (StringUtils.isBlank(series)) {
            throw new ISearchException(ResultStatus.PROC_SERIES_SUPPORT_ERR);
        }
        String procCode = oapiProcesses.getProcCode();
        // One timestamp is shared by job, create, modify and schedule time, so all four are equal.
        Timestamp now = new Timestamp(Calendar.getInstance().getTimeInMillis());

        // Applicants come from the first row only, read from its applyUser and applyDesc keys;
        // with no rows they stay unset. String.valueOf turns a missing key into the text "null".
        List<Map<String, Object>> applyUser = processMapper.getOrgCodeUserName(procCode);
        if (jobPendingConfig.getApi()) {

            //判断是否已存在待运行或运行中的job
            QueryWrapper<OapiRpaJob> queryWrapperVer = new QueryWrapper<>();
            // The and() lambda groups the status test, giving proc_code = ? AND proc_ver = ? AND
            // (STATUS = pending OR STATUS = running). So a running job also blocks here, unlike in
            // create and retry.
            queryWrapperVer.eq("proc_code", procCode).eq("proc_ver", oapiProcesses.getProcVer()).and(wrapper -> {
                wrapper.eq("STATUS", RpaJobStatus.PENDING.getCode()).or().eq("STATUS", RpaJobStatus.RUNNING.getCode());
            });
            Long count = baseMapper.selectCount(queryWrapperVer);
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
        // For non-enterprise series, the robot number is rebuilt from the agent OS, user name and
        // agent number by CdaAgent.buildRealAgentNo; enterprise series keep the agent number as it
        // is.
        if(!ClientVerUtils.isEnterpriseRpa(series)){
            agentNo = CdaAgent.buildRealAgentNo(oapiRobot.getAgentOs(), oapiRobot.getUserName(), oapiRobot.getAgentNo());
        }
        // Robot number, name and alias are each wrapped in dashes, e.g. agent A01 is stored as
        // -A01-.
        job.setExecRobotsNo("-"+agentNo+"-");
        job.setExecRobotsNames("-"+oapiRobot.getAgentName()+"-");
        job.setExecRobotsAlias("-"+oapiRobot.getAgentAlias()+"-");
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
            QueryWrapper<OrgDef> queryOrgDef = new QueryWrapper<OrgDef>();
            queryOrgDef.eq("org_code", oapiProcesses.getOrgCode());
            // An org code with no matching row leaves the current org name unset.
            OrgDef orgDef = orgDefMapper.selectOne(queryOrgDef);
            if (orgDef != null) {
                job.setCurOrgName(orgDef.getCurName());
            }
        } else {
            job.setCurOrgName("");
        }
        job.setStatus(RpaJobStatus.PENDING.getCode());
        job.setPendingTimeout(oapiProcesses.getPendingTimeout());
        job.setRunningTimeout(oapiProcesses.getRunningTimeout());
        job.setProcHandDoMin(0);
        job.setAutoStopTime(oapiProcesses.getAutoStopTime());
        // Fail retries end at 0, replacing the 10 set earlier.
        job.setFailTryTimes(0);
        job.setRunTimes(1);
        job.setPriority(0);
        job.setDescription(vers.getProcDesc());
        job.setCreateTime(now);
        job.setModifyTime(now);
        job.setOwberUser(vers.getOwberUser());
        job.setOwberUserId(vers.getOwberUserId());
        job.setScheduleTime(now);
        job.setStudioVer(oapiProcesses.getStudioVer());
        job.setClientSeries(oapiProcesses.getClientSeries());
        // A non-blank parameter string is stored Base64-encoded from its UTF-8 bytes, e.g. a=1
        // becomes YT0x. Blank input leaves the parameter unset, and so does the encoding
        // exception, which is only logged.
        if (StringUtils.isNotBlank(procPars)) {
            Base64.Encoder encoder = Base64.getEncoder();
            try {
                procPars = encoder.encodeToString(String.valueOf(procPars).getBytes("utf-8"));
                job.setParameter(procPars);
            } catch (UnsupportedEncodingException e) {
                log.warn(e.getMessage());
            }
        }
        job.setSchType("manager");
        //获取流程版本信息
        String proChange = null;
        QueryWrapper<ProcessesVers> verWrapper = new QueryWrapper<ProcessesVers>();
        verWrapper.eq("PROC_CODE", procCode);
        verWrapper.eq("PROC_VER", oapiProcesses.getProcVer());
        verWrapper.last("limit 1");
        ProcessesVers processesVers = processesVersService.getOne(verWrapper, false);
        if (null != processesVers) {
            proChange = processesVers.getProChange();
        }
        // rpaJobService.addJob receives the change data, the series and the process's compliant
        // and operating-system values. The returned id is read from the job after that call, so it
        // is whatever that call left on the entity.
        rpaJobService.addJob(job, proChange, series, oapiProcesses.getCompliant(), oapiProcesses.getOperatingSystem());
        return job.getId();
    }
}
