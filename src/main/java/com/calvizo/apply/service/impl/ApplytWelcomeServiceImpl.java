/*
 * Serves a start page for running processes: quick-run lists, a user's saved ("collection")
 * processes, a summary of the user's robot, a paged history of recent jobs, requested job status
 * changes and job status polling. Each public method reads rows through MyBatis-Plus mappers or
 * the log search service and returns maps, entities or result codes. Class fields hold only
 * injected mappers, services and the job-status and pending-job caches. getJobStatusMsg is shared
 * by updateJobStatus and getJobStatus. recentOperationRecord depends on PageHelper.startPage being
 * called immediately before its mapper query.
 */
package com.calvizo.apply.service.impl;

import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import com.baomidou.mybatisplus.core.conditions.Wrapper;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.toolkit.support.SFunction;
import com.github.pagehelper.PageHelper;
import com.github.pagehelper.PageInfo;
import com.calvizo.apply.mapper.ApplyWelcomeMapper;
import com.calvizo.apply.mapper.TRpaProcApplyColMapper;
import com.calvizo.apply.model.TRpaProcApplyCol;
import com.calvizo.apply.service.ApplytWelcomeService;
import com.calvizo.common.ResultStatus;
import com.calvizo.common.ResultVo;
import com.calvizo.common.base.query.PageResult;
import com.calvizo.common.elastic.Elastic;
import com.calvizo.common.elastic.ElasticException;
import com.calvizo.common.elastic.ElasticQuery;
import com.calvizo.common.elastic.ElasticResult;
import com.calvizo.common.elastic.ElasticService;
import com.calvizo.common.enums.ShareFileLastOperType;
import com.calvizo.common.exception.ISearchException;
import com.calvizo.common.util.DateUtils;
import com.calvizo.common.util.SpringUtils;
import com.calvizo.config.FileConfig;
import com.calvizo.config.i18n.I18nKeyEnums;
import com.calvizo.rapi.utils.RobotPendingJobCache;
import com.calvizo.rpa.enums.RobotDataStatus;
import com.calvizo.rpa.enums.RpaJobStatus;
import com.calvizo.rpa.jobstatus.JobStatusCache;
import com.calvizo.rpa.mapper.CdaAgentMapper;
import com.calvizo.rpa.mapper.ProcessesMapper;
import com.calvizo.rpa.mapper.ProcessesVersMapper;
import com.calvizo.rpa.mapper.RpaJobMapper;
import com.calvizo.rpa.mapper.RpaJobShareMapper;
import com.calvizo.rpa.mapper.RpaShareFileMapper;
import com.calvizo.rpa.model.CdaAgent;
import com.calvizo.rpa.model.Processes;
import com.calvizo.rpa.model.ProcessesVers;
import com.calvizo.rpa.model.RpaJob;
import com.calvizo.rpa.model.RpaJobShare;
import com.calvizo.rpa.model.TRpaShareFile;
import com.calvizo.rpa.model.vo.RpaJobVo;
import com.calvizo.rpa.service.RpaJobService;
import com.calvizo.rpa.session.mapper.CdaSessionMapper;
import com.calvizo.rpa.session.mapper.CdaSessionTriggerMapper;
import com.calvizo.rpa.session.model.CdaSession;
import com.calvizo.rpa.session.model.CdaSessionTrigger;
import com.calvizo.rpa.session.service.CdaSessionService;
import com.calvizo.rpa.utils.ClientVerUtils;
import com.calvizo.sauth.mapper.UserMapper;
import com.calvizo.sauth.model.User;
import com.calvizo.sauth.model.vo.UserDetailsVo;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class ApplytWelcomeServiceImpl implements ApplytWelcomeService {

    /**
     * Records caught exceptions: info in updateJobStatus, warn in getJobStatusMsg and debug in the
     * two log-count helpers.
     */
    private final Log log = LogFactory.get(this.getClass());

    @Autowired
    private CdaSessionTriggerMapper cdaSessionTriggerMapper;

    @Autowired
    private ApplyWelcomeMapper applyWelcomeMapper;
    @Autowired
    private TRpaProcApplyColMapper tRpaProcApplyColMapper;
    /**
     * Used only by saveTRpaProcApplyCol; recentOperationRecord uses processesMapper, a second
     * field of the same mapper type.
     */
    @Resource
    private ProcessesMapper processMapper;
    @Resource
    private CdaAgentMapper cdaAgentMapper;
    @Resource
    private ProcessesVersMapper processesVersMapper;
    @Resource
    private RpaJobMapper rpaJobMapper;
    @Autowired
    private ElasticService elasticService;
    @Autowired
    private UserMapper userMapper;
    @Autowired
    private FileConfig fileConfig;
    @Autowired
    private ProcessesMapper processesMapper;
    @Autowired
    private RpaJobShareMapper rpaJobShareMapper;
    @Autowired
    private CdaSessionMapper cdaSessionMapper;
    @Autowired
    private RpaShareFileMapper rpaShareFileMapper;
    @Autowired
    private RpaJobService rpaJobService;
    /**
     * Counts CdaSession rows for getJobStatusMsg and getJobStatus.
     */
    @Autowired
    private CdaSessionService cadSessionService;
    /**
     * Receives the requested CANCELLED or STOPPING status from updateJobStatus; the job row itself
     * is not updated in this class.
     */
    @Autowired
    private JobStatusCache jobStatusCache;
    /**
     * Consulted before a pending job is cancelled, to see whether the job is already queued.
     */
    @Autowired
    private RobotPendingJobCache robotPendingJobCache;

    /**
     * The type picks the query; an unknown type returns null, and a null type throws
     * NullPointerException because Java switches on a String by calling its hashCode.
     */
    @Override
    public List<Map<String, Object>> getQuickRunData(String begDate, String endDate, UserDetailsVo tokenUser,
            String type) {
        switch (type) {
        case "collection":
            return applyWelcomeMapper.getCollectionData(tokenUser.getId(), tokenUser.getCurIdenMenu().getId());
        case "run":
            // The login name is wrapped in dashes before it reaches the run-data query, so "alice"
            // becomes "-alice-"; the bare user id and org code are passed alongside it.
            String userName = "-" + tokenUser.getUserName() + "-";
            String orgCode = tokenUser.getOrgCode();
            return applyWelcomeMapper.getRunData(begDate, endDate, tokenUser.getId(), userName, orgCode);
        case "release":
            return applyWelcomeMapper.getReleaseData(tokenUser.getId(), tokenUser.getOrgCode());
        // The literal string "default" is a real request type, separate from the default label
        // below; it reuses the collection and release queries.
        case "default":
            List<Map<String, Object>> defaults = new ArrayList<Map<String, Object>>();
            String[] types = { "collection", "release" };
            Set<String> procNameSet = new HashSet<String>();
            // The recursive calls use only concrete types, so they cannot loop back into this
            // case. Collection rows come first, so when a process name appears in both lists the
            // collection row is the one kept.
            for (String string : types) {
                List<Map<String, Object>> list = this.getQuickRunData(begDate, endDate, tokenUser, string);
                for (Map<String, Object> map : list) {
                    // Deduplication is by procName alone; a HashSet accepts null, so at most one
                    // row with no procName survives.
                    String procName = (String) map.get("procName");
                    if (!procNameSet.contains(procName)) {
                        defaults.add(map);
                        procNameSet.add(procName);
                    }
                }
            }
            // Caps the result at 12. Example: 8 collection rows and 10 release rows sharing 3
            // names give 15 unique rows, of which the first 12 (all 8 collection rows plus 4
            // release rows) are returned as a subList view of defaults.
            if (defaults.size() > 12) {
                return defaults.subList(0, 12);
            }
            return defaults;

        default:
            return null;

        }
    }

    /**
     * Both timestamps are set before the process lookup. The returned status is
     * EXT_PROCESS_NOT_FIND when the code matches no process, SUCCESS after an insert, and
     * HAS_COLLECTION when the row already exists.
     */
    @Override
    public ResultStatus saveTRpaProcApplyCol(TRpaProcApplyCol col) {

        Timestamp now = DateUtils.getTimestamp();
        col.setCreateTime(now);
        col.setModifyTime(now);

        QueryWrapper<Processes> procWrapper = new QueryWrapper<>();
        procWrapper.eq("PROC_CODE", col.getProcCode());
        // LIMIT 1 keeps selectOne from failing when several process rows share a code; the first
        // row returned wins.
        procWrapper.last("LIMIT 1");
        Processes process = processMapper.selectOne(procWrapper);
        if (process == null) {
            return ResultStatus.EXT_PROCESS_NOT_FIND;
        }
        // Process id and name are copied from the process table, so any values the caller put in
        // these fields are replaced.
        col.setProcId(process.getId());
        col.setProcName(process.getProcName());

        // A saved entry is identified by process code, user id and identity id together; the same
        // process may be saved once per user and identity.
        QueryWrapper<TRpaProcApplyCol> query = new QueryWrapper<>();
        query.eq("PROC_CODE", col.getProcCode());
        query.eq("USER_ID", col.getUserId());
        query.eq("IDEN_ID", col.getIdenId());

        if (tRpaProcApplyColMapper.selectCount(query).longValue() == 0L) {
            tRpaProcApplyColMapper.insert(col);
            return ResultStatus.SUCCESS;
        }

        return ResultStatus.HAS_COLLECTION;
    }

    /**
     * The returned map has three keys: "robot" (the user's own robot, or an empty map when none
     * exists), "procCount" and "robotFreeCount".
     */
    @Override
    public Map<String, Object> getRobotInfo(UserDetailsVo tokenUser) {
        Map<String, Object> robotMap = new HashMap<String, Object>();
        String robotName;
        QueryWrapper<CdaAgent> robotWrapper = new QueryWrapper<CdaAgent>();
        // The user's robot is the agent whose AGENT_NO equals the login name.
        robotWrapper.eq("AGENT_NO", tokenUser.getUserName());
        robotWrapper.in("AGENT_TYPE", new Object[] { "robot", "scenes" });// robot原机器人,scenes场景机器人
        robotWrapper.last("LIMIT 1");
        CdaAgent robot = cdaAgentMapper.selectOne(robotWrapper);
        if (robot != null) {
            robotMap.put("status", robot.getDataStatus());
            robotName = robot.getAgentAlias();
            // A blank alias, or one equal to the login name, is replaced by "agentNo@agentIp"
            // built from the agent row.
            if (StringUtils.isBlank(robotName) || tokenUser.getUserName().equals(robotName)) {
                robotName = robot.getAgentNo() + "@" + robot.getAgentIp();
            }
            robotMap.put("robotName", robotName);
        }
        int procCount = applyWelcomeMapper.getProcUseCount(tokenUser.getId(), tokenUser.getOrgCode());
        QueryWrapper<CdaAgent> robotQuery = new QueryWrapper<CdaAgent>();
        robotQuery.in("AGENT_TYPE", new Object[] { "robot", "scenes" });// robot原机器人,scenes场景机器人
        robotQuery.eq("DATA_STATUS", "free");
        robotQuery.eq("IS_MANAGER", true);
        // MyBatis-Plus like() matches the org code anywhere inside ORG_CODE, so a code that is a
        // substring of another organization's code also counts that organization's robots.
        robotQuery.like("ORG_CODE", tokenUser.getOrgCode());
        Long robotCount = cdaAgentMapper.selectCount(robotQuery);
        Map<String, Object> returnVal = new HashMap<String, Object>();
        returnVal.put("robot", robotMap);
        returnVal.put("procCount", procCount);
        returnVal.put("robotFreeCount", robotCount);
        return returnVal;
    }

    @Override
    public void delTRpaProcApplyCol(String procCode, long userId, long idenId) {
        QueryWrapper<TRpaProcApplyCol> del = new QueryWrapper<TRpaProcApplyCol>();
        del.eq("PROC_CODE", procCode);
        del.eq("USER_ID", userId);
        del.eq("IDEN_ID", idenId);
        // Deletes every row matching the three keys; when none match nothing happens and no error
        // is reported.
        this.tRpaProcApplyColMapper.delete(del);
    }

    @Override
    public boolean isCollection(String procCode, long userId, long idenId) {
        QueryWrapper<TRpaProcApplyCol> query = new QueryWrapper<>();
        query.eq("PROC_CODE", procCode);
        query.eq("USER_ID", userId);
        query.eq("IDEN_ID", idenId);
        query.last("LIMIT 1");
        // Gives the same answer as the duplicate check in saveTRpaProcApplyCol, for the same three
        // keys.
        return tRpaProcApplyColMapper.selectOne(query) != null;
    }

    @Override
    public PageResult<RpaJob> recentOperationRecord(RpaJobVo jobVo) {
        // PageHelper applies paging to the next query run on this thread only, so no other query
        // may come between this line and the mapper call. Every later step runs several extra
        // queries for each job on the page.
        PageHelper.startPage(jobVo.getPage(), jobVo.getSize());
        List<RpaJob> jobList = applyWelcomeMapper.recentOperationRecord(jobVo);
        for (RpaJob job : jobList) {
            job.setRuntime(DateUtils.countTimeDiff(job.getStartTime(), job.getEndTime()));
            // Owner and developer names are replaced by the user's alias only when a user with
            // that login name exists and has a non-blank alias.
            if (StringUtils.isNotBlank(job.getOwberUser())) {
                QueryWrapper<User> queryUser = new QueryWrapper<User>();
                queryUser.eq("user_name", job.getOwberUser());
                queryUser.last("LIMIT 1");
                User user = userMapper.selectOne(queryUser);
                // This branch is empty, so the login name stays on the job.
                if (user == null || StringUtils.isBlank(user.getUserAlias())) {

                } else {
                    job.setOwberUser(user.getUserAlias());
                }
            }
            if (StringUtils.isNotBlank(job.getDeveloperUser())) {
                QueryWrapper<User> queryUser = new QueryWrapper<User>();
                queryUser.eq("user_name", job.getDeveloperUser());
                queryUser.last("LIMIT 1");
                User user = userMapper.selectOne(queryUser);
                if (user == null || StringUtils.isBlank(user.getUserAlias())) {

                } else {
                    job.setDeveloperUser(user.getUserAlias());
                }
            }
            // 映射前端返回时间
            job.setParseBeginDate(DateUtils.getDayTime(job.getStartTime()));
            job.setParseEndDate(DateUtils.getDayTime(job.getEndTime()));
            job.setParsePlanDate(DateUtils.getDayTime(job.getScheduleTime()));

            // The pending time is stored in seconds and converted here to display text.
            job.setPendingTimeDesc(DateUtils.secondFormateTime(job.getPendingTime()));

            // 流程图标,描述修改
            QueryWrapper<Processes> wrapperProcesses = new QueryWrapper<Processes>();
            wrapperProcesses.eq("PROC_CODE", job.getProcCode());
            wrapperProcesses.last("LIMIT 1");
            Processes procList = processesMapper.selectOne(wrapperProcesses);
            if (procList != null) {
                job.setProcDesc(procList.getProcDesc());
                // The icon URL is the configured image base plus the stored icon name; when no
                // process row matches, a fixed default image under the default base is used and
                // the description is left unset.
                job.setProcIcon(this.fileConfig.getImgUrl() + procList.getProcIcon());
            } else {
                job.setProcIcon(this.fileConfig.getImgUrlDefault() + "default_proc_inc.png");
            }

            // 存在对应版本时使用该版本的描述
            QueryWrapper<ProcessesVers> procVersQuery = new QueryWrapper<>();
            procVersQuery.eq("PROC_CODE", job.getProcCode());
            procVersQuery.eq("PROC_VER", job.getProcVer());
            // A version row for the exact code and version replaces the process-level description.
            // There is no LIMIT here, so at most one row may exist per code and version, or
            // selectOne throws.
            ProcessesVers processesVers = processesVersMapper.selectOne(procVersQuery);
            if (null != processesVers) {
                job.setProcDesc(processesVers.getProcDesc());
            }
            // 文件描述
            QueryWrapper<TRpaShareFile> queryFileCount = new QueryWrapper<>();
            queryFileCount.eq("JOB_NO", job.getJobNo());
            queryFileCount.notIn("LAST_OPER_TYPE",
                    ShareFileLastOperType.ROB_DEL.getValue(), ShareFileLastOperType.WEB_DEL.getValue(),
                    ShareFileLastOperType.THIRD_DEL.getValue());
            Long fileCount = rpaShareFileMapper.selectCount(queryFileCount);
            Map<String, Object> map = new HashMap<String, Object>();
            QueryWrapper<TRpaShareFile> wrapperFileList = new QueryWrapper<>();
            wrapperFileList.eq("JOB_NO", job.getJobNo());
            wrapperFileList.notIn("LAST_OPER_TYPE",
                    ShareFileLastOperType.ROB_DEL.getValue(), ShareFileLastOperType.WEB_DEL.getValue(),
                    ShareFileLastOperType.THIRD_DEL.getValue());
            List<TRpaShareFile> shareFileList = rpaShareFileMapper.selectList(wrapperFileList);
            StringBuffer sb = new StringBuffer();
            // With two or more files fileDesc is a String: non-empty names joined by commas,
            // trailing comma removed, for example "a.xlsx,b.pdf". If every name is empty it is
            // null.
            if (fileCount > 1) {
                // 多个文件，只返回文件名列表
                if (shareFileList != null) {
                    for (TRpaShareFile shareFile : shareFileList) {
                        String fileName = shareFile.getFileName();
                        if (StringUtils.isNotEmpty(fileName)) {
                            sb.append(fileName);
                            sb.append(",");
                        }
                    }
                    if (StringUtils.isNotEmpty(sb)) {
                        job.setFileDesc(sb.substring(0, sb.length() - 1));
                    } else {
                        job.setFileDesc(null);
                    }
                } else {
                    job.setFileDesc(null);
                }
            } else {
                // 一个文件，返回文件名和下载路径
                if (shareFileList != null) {
                    // With zero or one file fileDesc is a Map holding "fileName" and "filePath",
                    // the path being the share URL base plus the stored path. With zero files, or
                    // a file missing its name or path, the map is empty rather than null.
                    for (TRpaShareFile shareFile : shareFileList) {
                        String fileName = shareFile.getFileName();
                        String fileAllPath = shareFile.getFileAllPath();
                        if (StringUtils.isNotEmpty(fileName) && StringUtils.isNotEmpty(fileAllPath)) {
                            map.put("fileName", fileName);
                            map.put("filePath", this.fileConfig.getShareFileUrl() + fileAllPath);
                        }
                    }
                    job.setFileDesc(map);
                } else {
                    job.setFileDesc(null);
                }
            }
            // 有无日志
            if (ClientVerUtils.isEnterpriseRpa(job.getClientSeries())) {
                // 企业版
                job.setLogTotal(this.queryJobLogNum(job.getJobNo()));
            } else if ("RPA9".equals(job.getClientSeries())) {
                // Enterprise clients count logs by job number. For RPA9 clients the count uses the
                // session number of the first trigger whose triggerPk is this job's id. When no
                // trigger exists, logTotal is left unset.
                CdaSessionTrigger cdaSessionTrigger = cdaSessionTriggerMapper
                        .selectOne(new LambdaQueryWrapper<CdaSessionTrigger>()
                                .eq(CdaSessionTrigger::getTriggerPk, job.getId()).last("Limit 1"));
                if (ObjectUtils.isNotEmpty(cdaSessionTrigger)) {
                    job.setLogTotal(this.queryJob9LogNum(cdaSessionTrigger.getSessionNo()));
                }
            }

            // 运行类型描述
            String jobType = job.getJobType();
            // "plan" is translated through the message bundle. Any other value is treated as a
            // login name: a matching user supplies alias and user name, otherwise the raw value is
            // shown.
            if (StringUtils.isNotEmpty(jobType)) {
                if ("plan".equals(jobType)) {
                    job.setTypeDesc(SpringUtils.getMessage(I18nKeyEnums.HEAD_VO_STATUS.getKey() + jobType));
                } else {
                    QueryWrapper<User> queryUser = new QueryWrapper<User>();
                    queryUser.eq("user_name", jobType);
                    queryUser.last("LIMIT 1");
                    User user = userMapper.selectOne(queryUser);
                    if (user != null) {
                        job.setTypeDesc(user.getUserAlias());
                        job.setTypeUser(user.getUserName());
                    } else {
                        job.setTypeDesc(jobType);
                    }
                }
            } else {
                job.setTypeDesc(null);
            }

            // 运行类型--国际化
            String produceType = job.getProduceType();
            if (StringUtils.isNotBlank(produceType)) {
                // Only "manual_run" and "task_scheduling" are translated; any other produce type
                // is returned as stored.
                if (job.getProduceType().equals("manual_run") || job.getProduceType().equals("task_scheduling")) {
                    job.setProduceType(SpringUtils.getMessage(I18nKeyEnums.HEAD_VO_STATUS.getKey() + produceType));
                }
            }

            // 是否共享
            QueryWrapper<RpaJobShare> wrapperJob = new QueryWrapper<RpaJobShare>();
            // Sharing is judged for the user in the request, not the job's owner: 1 when a share
            // row links this job to that user, else 0.
            wrapperJob.eq("job_id", job.getId());
            wrapperJob.eq("user_id", jobVo.getUserId());
            Long count = rpaJobShareMapper.selectCount(wrapperJob);
            if (count > 0) {
                job.setShare(1);
            } else {
                job.setShare(0);
            }
            // 是否有录像
            if (!RpaJobStatus.RUNNING.getCode().equals(job.getStatus())) {
                // Recordings are looked up only for jobs that are not running; a running job
                // always reports no video.
                Long cdaCount = this.cdaSessionMapper.cdaSessionCount(job.getId());
                if (cdaCount > 0) {
                    job.setWhetherVideo(true);
                } else {
                    job.setWhetherVideo(false);
                }
            } else {
                job.setWhetherVideo(false);
            }
            // 是否有实时监控
            if (RpaJobStatus.RUNNING.getCode().equals(job.getStatus())
                    || RpaJobStatus.STOPPING.getCode().equals(job.getStatus())) {
                // Live monitoring is checked only for running or stopping jobs. Enterprise clients
                // use cdaMonitorCount. RPA9 clients count sessions with status "R" for the first
                // trigger's session number. Any other client series keeps 0 and reports false.
                Long monitorCount = 0L;
                if (ClientVerUtils.isEnterpriseRpa(job.getClientSeries())) {
                    monitorCount = this.cdaSessionMapper.cdaMonitorCount(job.getId());
                } else if ("RPA9".equals(job.getClientSeries())) {
                    List<CdaSessionTrigger> cdaSessionTriggers = cdaSessionTriggerMapper
                            .selectList(new LambdaQueryWrapper<CdaSessionTrigger>()
                                    .eq(CdaSessionTrigger::getTriggerPk, job.getId()));
                    if (CollectionUtils.isNotEmpty(cdaSessionTriggers)) {
                        monitorCount = cdaSessionMapper.selectCount(
                                new LambdaQueryWrapper<CdaSession>()
                                        .eq(CdaSession::getSessionNo, cdaSessionTriggers.get(0).getSessionNo())
                                        .eq(CdaSession::getStatus, "R"));
                    }
                }

                if (monitorCount > 0) {
                    job.setRealTimeMonitor(true);
                } else {
                    job.setRealTimeMonitor(false);
                }
            } else {
                job.setRealTimeMonitor(false);
            }

        }
        // Because jobList came from a PageHelper query, PageInfo reports the total row count over
        // all pages, not just the size of this page.
        PageInfo<RpaJob> pageInfo = new PageInfo<RpaJob>(jobList);
        return new PageResult<RpaJob>(jobList, pageInfo.getTotal());

    }

    /**
     * Only two changes are accepted: CANCELLED for a PENDING job and STOPPING for a RUNNING job.
     * Either one is handed to jobStatusCache and answered with JOB_CHANGE_DELAY. A valid target in
     * the wrong current state gets STATUS_IS_UPDATE, and any other target falls through to the
     * generic error at the end.
     */
    @Override
    public ResultVo<?> updateJobStatus(String jobNo, String status) {
        RpaJob job = this.rpaJobService.findJobByNo(jobNo);
        if (null == job) {
            return ResultVo.error(ResultStatus.JOB_NOT_EXITS);
        }
        String nowStatus = job.getStatus();
        try {
            if (RpaJobStatus.CANCELLED.getCode().equals(status)) {
                if (RpaJobStatus.PENDING.getCode().equals(nowStatus)) {
                    // A pending job already present in the robot's pending-job cache cannot be
                    // cancelled; the TASK_ALREAY_ADD_QUEUE exception thrown here is rethrown by
                    // the catch below because its code is not JOB_CHANGEING_DELAY.
                    boolean isExist = robotPendingJobCache.checkHasJob(job.getJobNo(), null );
                    if (isExist) {
                        throw new ISearchException(ResultStatus.TASK_ALREAY_ADD_QUEUE);
                    } else {
                        jobStatusCache.handChacheStatus(job.getId(), jobNo, status, getClass().getName());
                        // The status message is built from the status the job had before the
                        // request, since the change has not been applied yet.
                        return ResultVo.ok(ResultStatus.JOB_CHANGE_DELAY, getJobStatusMsg(job, nowStatus));
                    }
                } else {
                    return ResultVo.error(ResultStatus.STATUS_IS_UPDATE, getJobStatusMsg(job, nowStatus));
                }
            } else if (RpaJobStatus.STOPPING.getCode().equals(status)) {
                if (RpaJobStatus.RUNNING.getCode().equals(nowStatus)) {
                    jobStatusCache.handChacheStatus(job.getId(), jobNo, status, getClass().getName());
                    return ResultVo.ok(ResultStatus.JOB_CHANGE_DELAY, getJobStatusMsg(job, nowStatus));
                } else {
                    return ResultVo.error(ResultStatus.STATUS_IS_UPDATE, getJobStatusMsg(job, nowStatus));
                }
            }
            
        } catch (ISearchException e) {
            // Only JOB_CHANGEING_DELAY becomes an error result, built from the requested status.
            // Any other ISearchException propagates and rolls back the transaction.
            log.info(e);
            if (e.getCode() == ResultStatus.JOB_CHANGEING_DELAY.getCode()) {
                return ResultVo.error(ResultStatus.JOB_CHANGEING_DELAY, getJobStatusMsg(job, status));
            }
            throw e;
        }

        // Reached when the requested status is neither CANCELLED nor STOPPING.
        return ResultVo.error();
    }

    /**
     * Builds the status map from the job row and the status passed in. startTime and endTime
     * appear only when set, and runDesc only when an end time exists. Files, session count and log
     * count are added only for the four finished statuses.
     */
    public Map<String, Object> getJobStatusMsg(RpaJob job, String status) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("status", status);
        if (job.getStartTime() != null) {
            map.put("startTime", DateUtils.formatDate(job.getStartTime()));
        }
        if (job.getEndTime() != null) {
            map.put("endTime", DateUtils.formatDate(job.getEndTime()));
            String runTimeSec = null;
            // A zero run time is written as "0秒", and any other value uses the duration formatter;
            // the start day-time and this text together form runDesc.
            if (job.getRunTimeSec().longValue() == 0l) {
                runTimeSec = "0秒";
            } else {
                runTimeSec = DateUtils.secondFormateTime(job.getRunTimeSec());
            }
            map.put("runDesc", DateUtils.getDayTime(job.getStartTime()) + "开始执行,共运行" + runTimeSec);
        }
        // 任务结束后才显示
        if (RpaJobStatus.STOPPED.getCode().equals(status) || RpaJobStatus.FAILED.getCode().equals(status)
                || RpaJobStatus.RUN_OUTTIME.getCode().equals(status) || RpaJobStatus.SUCCESS.getCode().equals(status)) {
            StringBuilder fileNames = new StringBuilder();
            QueryWrapper<TRpaShareFile> wrapperFileList = new QueryWrapper<>();
            wrapperFileList.eq("JOB_NO", job.getJobNo());
            // Unlike recentOperationRecord, this list is not filtered by LAST_OPER_TYPE, so
            // deleted files are included.
            List<TRpaShareFile> shareFileList = rpaShareFileMapper.selectList(wrapperFileList);
            for (int i = 0; i < shareFileList.size(); i++) {
                fileNames.append(shareFileList.get(i).getFileName() + ",");
            }
            // The trailing comma is removed; with no files the value is an empty string.
            map.put("fileNames", fileNames.length() > 0 ? fileNames.substring(0, fileNames.length() - 1) : "");
            // 会话数量
            QueryWrapper<CdaSession> sessionQuery = new QueryWrapper<CdaSession>();
            sessionQuery.eq("JOB_ID", job.getId());
            Long sessionCount = this.cadSessionService.count(sessionQuery);
            map.put("sessions", sessionCount);
            // 查询日志数量
            long total = 0l;
            try {
                // The page of 20 limits only the returned hits; only getTotal is read from the
                // result.
                ElasticQuery.ElasticQueryBuilder builder = ElasticQuery.ElasticQueryBuilder.newBuilder()
                        .index(Elastic.ESKeyItems.UEBA_LOG_INDEX.getTenantKey())
                        .sort("@timestamp", Elastic.Order.asc)
                        .page(new ElasticQuery.ElasticPage(1, 20));
                builder.matchPhrase(Elastic.Query.must, "jobNo", job.getJobNo());
                ElasticResult elasticResult = this.elasticService.query(builder.build());
                total = elasticResult.getTotal();
            } catch (ElasticException e) {
                // A search failure is logged at warn level and "logs" stays 0.
                log.warn(e);
            }
            map.put("logs", total);
        }

        return map;
    }

    /**
     * 获取任务轮询(兼容企业版和9.0)
     */
    @Override
    public Map<String, Object> getJobStatus(String jobNo, UserDetailsVo tokenUser) {
        // Returns null for an unknown job number. hasSession counts sessions by JOB_ID; for RPA9
        // jobs with a trigger, that count is replaced by one based on the trigger's session
        // number.
        QueryWrapper<RpaJob> queryJob = new QueryWrapper<RpaJob>();
        queryJob.eq("JOB_NO", jobNo);
        queryJob.last("LIMIT 1");
        RpaJob job = rpaJobMapper.selectOne(queryJob);
        if (job == null) {
            return null;
        }
        String status = job.getStatus();
        Map<String, Object> map = getJobStatusMsg(job, status);
        QueryWrapper<CdaSession> sessionQuery = new QueryWrapper<CdaSession>();
        sessionQuery.eq("JOB_ID", job.getId());
        Long sessionCount = this.cadSessionService.count(sessionQuery);
        /**
         * 9.0版本
         */
        if ("RPA9".equals(job.getClientSeries())) {
            CdaSessionTrigger cdaSessionTrigger = cdaSessionTriggerMapper
                    .selectOne(new LambdaQueryWrapper<CdaSessionTrigger>()
                            .eq(CdaSessionTrigger::getTriggerPk, job.getId()).last("Limit 1"));
            if (ObjectUtils.isNotEmpty(cdaSessionTrigger)) {
                sessionCount = this.cadSessionService.count(new LambdaQueryWrapper<CdaSession>()
                        .eq(CdaSession::getSessionNo, cdaSessionTrigger.getSessionNo()));
            }
        }

        map.put("hasSession", sessionCount > 0);

        // 任务超期获取判断内容
        if (RpaJobStatus.PENDING.getCode().equals(status)) {
            String now = DateUtils.getCurrentDate();
            String start = DateUtils.formatDate(job.getJobTime());
            // The interval is divided by 1000 with integer division, giving whole seconds.
            // Example: a job queued 45.7 seconds ago gives 45, which passes the 30-second check.
            long runTime = DateUtils.getInterval(start, now) / 1000;
            // 等待超过30秒时，说明相关资源不足
            if (runTime > 30) {
                Map<String, Object> robotMap = new HashMap<String, Object>();
                QueryWrapper<CdaAgent> robotWrapper = new QueryWrapper<CdaAgent>();
                robotWrapper.eq("AGENT_NO", tokenUser.getUserName());
                // Only an "assistant" agent owned by the login name is checked here, unlike
                // getRobotInfo, which looks for robot or scenes agents.
                robotWrapper.eq("AGENT_TYPE", "assistant");// robot原机器人,scenes场景机器人 assistant专业版机器人
                robotWrapper.last("limit 1");
                CdaAgent robot = cdaAgentMapper.selectOne(robotWrapper);
                // timeoutReason is overwritten by each later check that matches. A robot in any
                // status other than running, offline or unbound leaves it unset, and the
                // free-robot check below can replace any earlier reason.
                if (robot == null) {
                    map.put("timeoutReason",
                            SpringUtils.getMessage(I18nKeyEnums.HEAD_VO_WELCOME_ROBOT.getKey()
                                    + I18nKeyEnums.WELCOME_NOT_IN_STALLED.getKey()));
                }
                if (robot != null) {
                    String robotStatus = robot.getDataStatus();
                    if (robotStatus.equals(RobotDataStatus.RUNNING.getCode())) {
                        map.put("timeoutReason",
                                SpringUtils.getMessage(I18nKeyEnums.HEAD_VO_WELCOME_ROBOT.getKey()
                                        + I18nKeyEnums.WELCOME_RUNNING.getKey()));
                    }
                    if (robotStatus.equals(RobotDataStatus.OFFLINE.getCode())) {
                        map.put("timeoutReason",
                                SpringUtils.getMessage(I18nKeyEnums.HEAD_VO_WELCOME_ROBOT.getKey()
                                        + I18nKeyEnums.WELCOME_OFFLINE.getKey()));
                    }
                    if (robotStatus.equals(RobotDataStatus.UNBAND.getCode())) {
                        map.put("timeoutReason",
                                SpringUtils.getMessage(I18nKeyEnums.HEAD_VO_WELCOME_ROBOT.getKey()
                                        + I18nKeyEnums.WELCOME_UNBOUNDED.getKey()));
                    }
                }
                QueryWrapper<CdaAgent> robotQuery = new QueryWrapper<CdaAgent>();
                robotQuery.eq("AGENT_TYPE", "assistant");// robot原机器人,scenes场景机器人 assistant专业版机器人
                robotQuery.eq("DATA_STATUS", "free");// 机器人可用，空闲状态
                robotQuery.eq("IS_MANAGER", false);// 公共可用机器人
                robotQuery.like("ORG_CODE", job.getOrgCode());// 当前组织下的机器人
                Long robotCount = cdaAgentMapper.selectCount(robotQuery);
                // This reason is set only when the job targets "-all-" robots and no free public
                // assistant exists whose ORG_CODE contains the job's org code.
                if (robotCount == 0 && job.getExecRobotsNo().equals("-all-")) {// 没有空闲的公共机器人
                    map.put("timeoutReason", SpringUtils.getMessage(I18nKeyEnums.HEAD_VO_WELCOME_ROBOT.getKey()
                            + I18nKeyEnums.WELCOME_NO.getKey()));
                }
            }
        }

        return map;
    }

    @Override
    public void delTRpaProcApplyCol(Set<Long> userIds, String procCode, long idenId) {
        // A null or empty set does nothing, so no IN clause with an empty list is built; otherwise
        // the entry is deleted for every listed user at once.
        if (CollectionUtils.isNotEmpty(userIds)) {
            QueryWrapper<TRpaProcApplyCol> del = new QueryWrapper<TRpaProcApplyCol>();
            del.eq("PROC_CODE", procCode);
            del.eq("IDEN_ID", idenId);
            del.in("user_id", userIds);
            this.tRpaProcApplyColMapper.delete(del);
        }
    }

    @Override
    public TRpaShareFile recentlyUsed(Map<String, Object> pm) {
        TRpaShareFile file = applyWelcomeMapper.recentlyUsed(pm);
        if (file == null) {
            return null;
        }
        // Returns null when nothing was found; otherwise the stored relative path is replaced by
        // the share URL base plus that path.
        file.setFileAllPath(this.fileConfig.getShareFileUrl() + file.getFileAllPath());
        return file;
    }

    /**
     * Counts log entries with a matching jobNo; a search failure is logged at debug level and
     * returns 0.
     */
    private Long queryJobLogNum(String jobNo) {
        try {
            ElasticQuery.ElasticQueryBuilder builder = ElasticQuery.ElasticQueryBuilder.newBuilder()
                    .index(Elastic.ESKeyItems.UEBA_LOG_INDEX.getTenantKey())
                    .sort("@timestamp", Elastic.Order.asc)
                    .page(new ElasticQuery.ElasticPage(1, 20));
            builder.matchPhrase(Elastic.Query.must, "jobNo", jobNo);
            ElasticResult elasticResult = this.elasticService.query(builder.build());
            return elasticResult.getTotal();
        } catch (ElasticException e) {
            log.debug(e);
            return 0L;
        }
    }
    
    /**
     * Counts log entries by session_no for RPA9 jobs; there is no sort and the page holds one hit,
     * since only the total is read. A failure returns 0.
     */
    private Long queryJob9LogNum(String sessionNo) {
        try {
            ElasticQuery.ElasticQueryBuilder builder = ElasticQuery.ElasticQueryBuilder.newBuilder()
                    .index(Elastic.ESKeyItems.UEBA_LOG_INDEX.getTenantKey())
                    .page(new ElasticQuery.ElasticPage(1, 1));
            builder.matchPhrase(Elastic.Query.must, "session_no", sessionNo);
            ElasticResult elasticResult = this.elasticService.query(builder.build());
            return elasticResult.getTotal();
        } catch (ElasticException e) {
            log.debug(e);
            return 0L;
        }
    }

}
