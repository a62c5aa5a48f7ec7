/*
 * Manages process versions and keeps the parent process row consistent with them. Paged queries
 * return versions with derived display fields, and getPageData also rewrites each version's
 * activity flag from the schedules. Status changes move a version between edit, pre-release and
 * release through dealStatus, procVerAudit, returnVer, modifyStatus and verModify. Each of these
 * recalculates the process's work status from its versions, cancels pending jobs through
 * JobStatusCache and removes schedules where needed, pushes alerts to AlertQueueProducer and
 * writes an RpaProcOptLog. The delete paths archive rows into the *Del tables, move the package
 * file and remove schedules, jobs and scene links.
 */
package com.calvizo.rpa.service.impl;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.io.IORuntimeException;
import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.UpdateWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.github.pagehelper.PageHelper;
import com.github.pagehelper.PageInfo;
import com.calvizo.common.ResultStatus;
import com.calvizo.common.base.query.PageResult;
import com.calvizo.common.exception.ISearchException;
import com.calvizo.common.util.DateUtils;
import com.calvizo.common.util.SpringUtils;
import com.calvizo.common.xxljob.ScheduleXxljobApi;
import com.calvizo.config.AbilityConfig;
import com.calvizo.config.FileConfig;
import com.calvizo.config.i18n.I18nKeyEnums;
import com.calvizo.owner.service.RuleService;
import com.calvizo.rapi.utils.RobotPendingJobCache;
import com.calvizo.rpa.enums.LatestVersion;
import com.calvizo.rpa.enums.LogOptType;
import com.calvizo.rpa.enums.ProcessesStatus;
import com.calvizo.rpa.enums.RpaJobStatus;
import com.calvizo.rpa.enums.TargetType;
import com.calvizo.rpa.jobstatus.JobStatusCache;
import com.calvizo.rpa.jobstatus.utils.JobStatusFullInofBuilder;
import com.calvizo.rpa.mapper.ProcUserMapMapper;
import com.calvizo.rpa.mapper.ProcessScheduleMapper;
import com.calvizo.rpa.mapper.ProcessesDelMapper;
import com.calvizo.rpa.mapper.ProcessesMapper;
import com.calvizo.rpa.mapper.ProcessesVersDelMapper;
import com.calvizo.rpa.mapper.ProcessesVersMapper;
import com.calvizo.rpa.mapper.RpaJobMapper;
import com.calvizo.rpa.mapper.RpaProcOptLogMapper;
import com.calvizo.rpa.mapper.SchCalScriptMapper;
import com.calvizo.rpa.mapper.SchedUserMapMapper;
import com.calvizo.rpa.message.JobQueueProducer;
import com.calvizo.rpa.message.ScenesAgentProcProducer;
import com.calvizo.rpa.model.ProcUserMap;
import com.calvizo.rpa.model.Processes;
import com.calvizo.rpa.model.ProcessesDel;
import com.calvizo.rpa.model.ProcessesVers;
import com.calvizo.rpa.model.ProcessesVersDel;
import com.calvizo.rpa.model.RpaJob;
import com.calvizo.rpa.model.RpaProcOptLog;
import com.calvizo.rpa.model.RpaProcessSchedule;
import com.calvizo.rpa.model.ScenesAgentProc;
import com.calvizo.rpa.model.SchCalScript;
import com.calvizo.rpa.model.SchedUserMap;
import com.calvizo.rpa.model.vo.ProcessesVersVo;
import com.calvizo.rpa.model.vo.ReturnVersVo;
import com.calvizo.rpa.service.ProcessesVersService;
import com.calvizo.rpa.service.RpaProcOptLogService;
import com.calvizo.rpa.service.ScenesAgentProcService;
import com.calvizo.sauth.mapper.OrgDefMapper;
import com.calvizo.sauth.mapper.UserMapper;
import com.calvizo.sauth.model.OrgDef;
import com.calvizo.sauth.model.User;
import com.calvizo.sauth.model.vo.UserDetailsVo;
import com.calvizo.sauth.service.UserService;
import com.calvizo.sys.alert.AlertQueueProducer;
import com.calvizo.sys.model.Alerts;

import java.io.File;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class ProcessesVersServiceImpl extends ServiceImpl<ProcessesVersMapper, ProcessesVers> implements ProcessesVersService {

    @Resource
    private ProcessesVersMapper processesVersMapper;
    @Resource
    private ProcessesMapper processesMapper;
    @Autowired
    private UserService userService;
    @Resource
    private ProcessScheduleMapper processScheduleMapper;

    @Resource
    private RpaJobMapper rpaJobMapper;

    @Resource
    private JobQueueProducer jobQueueProducer;

    @Resource
    private SchCalScriptMapper schCalScriptMapper;

    @Resource
    private ProcessesVersDelMapper processesVersDelMapper;
    @Autowired
    private ScheduleXxljobApi scheduleXxljobApi;
    @Autowired
    private SchedUserMapMapper schedUserMapMapper;

    @Autowired
    private ProcessesDelMapper processesDelMapper;

    /**
     * Supplies the package storage paths (ipkgPath, ipkgDirPath) and the public URL prefixes that
     * are added to file and icon names.
     */
    @Autowired
    protected FileConfig fileConfig;
    /**
     * Every alert built in this class goes out through pushAlerts on this producer. The class
     * never writes Alerts rows itself.
     */
    @Autowired
    AlertQueueProducer alertQueueProducer;
    @Autowired
    private UserMapper userMapper;
    @Autowired
    private OrgDefMapper orgDefMapper;
    @Autowired
    private ProcUserMapMapper procUserMapMapper;
    /**
     * Builds the transition text appended to each log's OptDesc through getOptDesc(from, to), and
     * persists logs through saveRpaProcOptLog.
     */
    @Autowired
    private RpaProcOptLogService pRpaProcOptLogService;
    /**
     * Gives the latest version-level log for list decoration and deletes logs by code and version.
     * Callers pass a null version only when the whole process is being removed.
     */
    @Autowired
    private RpaProcOptLogMapper rpaProcOptLogMapper;

    @Autowired
    private RuleService ruleService;

    /**
     * Pending jobs are cancelled by caching a CANCELLED status entry here, not by updating rpa_job
     * rows directly. The second argument passed is this class's name.
     */
    @Autowired
    private JobStatusCache jobStatusCache;

    /**
     * checkHasJob(jobNo, null) returning true marks a pending job that must not be cancelled. The
     * cancel loops skip such jobs, and verDelete refuses the whole batch when it finds one.
     */
    @Autowired
    private RobotPendingJobCache robotPendingJobCache;

    @Resource
    private ScenesAgentProcService scenesAgentProcService;

    @Autowired
    private ScenesAgentProcProducer scenesAgentProcProducer;


   /**
    * Hutool logger; used only by delFileVers to record file errors that are swallowed there.
    */
   protected final Log log = LogFactory.get(getClass());

    @Override
    public PageResult<ProcessesVers> getPageData(ProcessesVersVo processesVersVo) {
        // Before paging, every version of the requested process gets its IsActivity flag
        // recomputed from the schedules, so this read call also writes. A version is active
        // exactly when some schedule of the process points at it.
        QueryWrapper<RpaProcessSchedule> scheduleQueryWrapper = new QueryWrapper<>();
        scheduleQueryWrapper.eq("PROC_CODE",processesVersVo.getProcCode());
        List<RpaProcessSchedule> scheduleList = processScheduleMapper.selectList(scheduleQueryWrapper);
        if (!scheduleList.isEmpty()) {
            LinkedList<String> verListStr = new LinkedList<>();
            for (RpaProcessSchedule schedule : scheduleList) {
                // A schedule whose ProcVer equals the LatestVersion.LASTER code follows whatever
                // version is newest at call time. getLastVersion resolves it, so a newly added
                // version takes over the active flag on the next call.
                if  (schedule.getProcVer().equals(LatestVersion.LASTER.getCode())) {
                    String lastVersion = getLastVersion(processesVersVo.getProcCode());
                    QueryWrapper<ProcessesVers> queryWrapperVers = new QueryWrapper<>();
                    queryWrapperVers.eq("PROC_CODE",schedule.getProcCode());
                    queryWrapperVers.eq("PROC_VER",lastVersion);
                    queryWrapperVers.last("LIMIT 1");
                    ProcessesVers processesVers = processesVersMapper.selectOne(queryWrapperVers);
                    processesVers.setIsActivity(true);
                    processesVersMapper.updateById(processesVers);
                    verListStr.add(lastVersion);
                } else {
                    QueryWrapper<ProcessesVers> queryWrapperVers = new QueryWrapper<>();
                    queryWrapperVers.eq("PROC_CODE",schedule.getProcCode());
                    queryWrapperVers.eq("PROC_VER",schedule.getProcVer());
                    queryWrapperVers.last("LIMIT 1");
                    ProcessesVers processesVers = processesVersMapper.selectOne(queryWrapperVers);
                    processesVers.setIsActivity(true);
                    processesVersMapper.updateById(processesVers);
                    verListStr.add(schedule.getProcVer());
                }
            }
            // Clears the flag on every version not collected above. Example: schedules on 1.0 and
            // on the latest marker, with 1.2 the newest, leave 1.0 and 1.2 active and 1.1
            // inactive. Collecting the same version twice does no harm to the NOT IN list.
            QueryWrapper<ProcessesVers> queryWrapperVers = new QueryWrapper<>();
            queryWrapperVers.eq("PROC_CODE",processesVersVo.getProcCode());
            queryWrapperVers.notIn("PROC_VER",verListStr);
            List<ProcessesVers> VersNotActionList = processesVersMapper.selectList(queryWrapperVers);
            for (ProcessesVers vers : VersNotActionList) {
                vers.setIsActivity(false);
                processesVersMapper.updateById(vers);
            }
            verListStr.clear();
        } else {
            // With no schedules at all, every version of the process is marked inactive.
            QueryWrapper<ProcessesVers> queryWrapperVers = new QueryWrapper<>();
            queryWrapperVers.eq("PROC_CODE",processesVersVo.getProcCode());
            List<ProcessesVers> VersNotActionList = processesVersMapper.selectList(queryWrapperVers);
            for (ProcessesVers vers : VersNotActionList) {
                vers.setIsActivity(false);
                processesVersMapper.updateById(vers);
            }
        }
        // PageHelper pages only the next mapper query on this thread. The activity queries above
        // therefore run unpaged, and no other query may be placed between startPage and
        // getPageData.
        PageHelper.startPage(processesVersVo.getPage(), processesVersVo.getSize());
        List<ProcessesVers> list = processesVersMapper.getPageData(processesVersVo);
        for (ProcessesVers procver : list) {
            // Only versions still in EDIT show a last operation type. A latest version-level log
            // of REJECT or BACK is copied, any other log type clears the field, and a missing log
            // leaves the field as returned by the mapper.
            if (ProcessesStatus.EDIT.getCode().equals(procver.getWorkStatus())) {
                RpaProcOptLog optLog = rpaProcOptLogMapper.getProcOptLog(procver.getProcCode(), procver.getProcVer(), "ver");
                if (null != optLog) {
                    if (LogOptType.REJECT.getCode().equals(optLog.getOptType())) {
                        procver.setLastOptType(LogOptType.REJECT.getCode());
                    } else if (LogOptType.BACK.getCode().equals(optLog.getOptType())) {
                        procver.setLastOptType(LogOptType.BACK.getCode());
                    } else {
                        procver.setLastOptType(null);
                    }
                }
            }
            // The status change time is shown only for released versions and is blanked on the
            // returned objects for all others.
            if (!ProcessesStatus.RELEASE.getCode().equals(procver.getWorkStatus())) {
                procver.setStatusCtime(null);
            }
            QueryWrapper<Processes> queryWrapper = new QueryWrapper<>();
            queryWrapper.eq("PROC_CODE", procver.getProcCode());
            queryWrapper.last("LIMIT 1");
            // Name and client series come from the first process row with the same code. If none
            // exists, the fields keep whatever the mapper filled.
            Processes proc = processesMapper.selectOne(queryWrapper);
            if(proc != null) {
                procver.setProcName(proc.getProcName());
                procver.setClientSeries(proc.getClientSeries());
            }
            // A version counts as new while publish time plus three days is still after now.
            // Example: published Monday 10:00 gives true on Thursday at 09:00 and false at 11:00.
            // A null publish time leaves IsNew unset.
            if (procver.getPublishTime() != null) {
                Timestamp time = procver.getPublishTime();
                Date publishTime = new Date(time.getTime());
                publishTime = DateUtils.addDays(publishTime,3);
                if (DateUtils.dateAfter(publishTime,new Date())) {
                    procver.setIsNew(true);
                } else {
                    procver.setIsNew(false);
                }
            }
            // The URL prefix is added only to the returned objects and nothing is written back,
            // because no update follows in this loop.
            procver.setProcFile(fileConfig.getIpkgUrl() + procver.getProcFile());
        }
        // PageInfo reads the total row count from the page list produced under startPage, so the
        // total covers all matches and not just this page.
        PageInfo<ProcessesVers> pageInfo = new PageInfo<>(list);
        return new PageResult<ProcessesVers>(list, pageInfo.getTotal());
    }

    @Override
    public int updateState(long id,boolean flag) {
        // Sets one version's activity flag and returns the updated row count. getPageData
        // recomputes the flags of every version of a process, so a value set here lasts only until
        // the next getPageData for that process.
        ProcessesVers  processesVers = processesVersMapper.selectById(id);
        processesVers.setIsActivity(flag);
        return processesVersMapper.updateById(processesVers);
    }

    @Override
    public PageResult<ProcessesVers> getVerList(ProcessesVersVo processesVersVo) {
        // Pages versions through the mapper's getVerList. Each row is then decorated with the new
        // flag, the icon URL and its schedules.
        PageHelper.startPage(processesVersVo.getPage(), processesVersVo.getSize());
        //处理版本列表逻辑
        List<ProcessesVers> list = processesVersMapper.getVerList(processesVersVo);
        for (ProcessesVers vers : list) {
            // The owner filter comes from the request, so it is the same for every row. When it is
            // null, schedules of all owners are attached.
            Long owberUserId = processesVersVo.getOwberUserId();
            String date = DateUtils.dateToString(vers.getPublishTime());
            // The publish time is formatted to a string and measured against the current time with
            // DateUtils.until. Values below 3, in whatever unit until returns, mark the version as
            // new.
            long mun = DateUtils.until(date, DateUtils.full());
            if ((mun) < 3) {
                vers.setIsNew(true);
            } else {
                vers.setIsNew(false);
            }
            QueryWrapper<RpaProcessSchedule> queryWrapper = new QueryWrapper<>();
            queryWrapper.eq("PROC_CODE", vers.getProcCode());
            queryWrapper.eq("PROC_VER", vers.getProcVer());
            if (owberUserId != null) {
                queryWrapper.eq("OWBER_USER_ID", owberUserId);
            }
            // A blank icon name falls back to the fixed default image under the default image URL.
            // A stored name gets the regular image URL prefix.
            if (StringUtils.isNotBlank(vers.getProcIcon())) {
                vers.setProcIcon(fileConfig.getImgUrl() + vers.getProcIcon());
            } else {
                vers.setProcIcon(fileConfig.getImgUrlDefault() + "default_proc_inc.png");
            }
            // ScheduleCount receives the list of matching schedules itself, not a number.
            vers.setScheduleCount(processScheduleMapper.selectList(queryWrapper));

        }
        PageInfo<ProcessesVers> pageInfo = new PageInfo<>(list);
        return new PageResult<ProcessesVers>(list, pageInfo.getTotal());
    }

    /**
     * 流程版本分页查询
     * @param processesVersVo vo
     * @return  流程版本包括流程名称、流程图标
     */
    @Override
    public PageResult<ProcessesVers> procVerList(ProcessesVersVo processesVersVo) {
        // Same decoration as getVerList, but over the mapper's procVerList and without any owner
        // filter on the attached schedules.
        PageHelper.startPage(processesVersVo.getPage(), processesVersVo.getSize());
        //处理版本列表逻辑
        List<ProcessesVers> list = processesVersMapper.procVerList(processesVersVo);
        for (ProcessesVers vers : list) {
            String date = DateUtils.dateToString(vers.getPublishTime());
            long mun = DateUtils.until(date, DateUtils.full());
            vers.setIsNew(mun < 3);

            QueryWrapper<RpaProcessSchedule> queryWrapper = new QueryWrapper<>();
            queryWrapper.eq("PROC_CODE", vers.getProcCode());
            queryWrapper.eq("PROC_VER", vers.getProcVer());
            if (StringUtils.isNotBlank(vers.getProcIcon())) {
                vers.setProcIcon(fileConfig.getImgUrl() + vers.getProcIcon());
            } else {
                vers.setProcIcon(fileConfig.getImgUrlDefault() + "default_proc_inc.png");
            }
            vers.setScheduleCount(processScheduleMapper.selectList(queryWrapper));

        }
        PageInfo<ProcessesVers> pageInfo = new PageInfo<>(list);
        return new PageResult<ProcessesVers>(list, pageInfo.getTotal());
    }

    @Override
    public void dealStatus(UserDetailsVo userVo, ProcessesVers procVers) {
        // Applies a developer's requested move of one version, named by procVers.getWorkStatus():
        // PRE_RELEASE submits it, EDIT withdraws it, DELETED removes it. Any other value changes
        // nothing. Both rows are reloaded from the database, so only id, code, target status and
        // the optional owner are taken from the argument.
        Timestamp now = new Timestamp(System.currentTimeMillis());
        String procCode = procVers.getProcCode();
        String workStatus = procVers.getWorkStatus();

        ProcessesVers procVerInDB = processesVersMapper.selectById(procVers.getId());
        if (null == procVerInDB){
            throw new ISearchException(ResultStatus.PROC_IS_NULL);
        }
        QueryWrapper<Processes> queryProcWrapper = new QueryWrapper<Processes>();
        queryProcWrapper.eq("PROC_CODE", procCode);
        queryProcWrapper.last("LIMIT 1");
        Processes procInDB = processesMapper.selectOne(queryProcWrapper);
        // The owner override is applied to the loaded process. Only the PRE_RELEASE and EDIT
        // branches save that process, so the DELETED branch ignores it.
        if (StringUtils.isNotBlank(procVers.getOwberUser())) {
            procInDB.setOwberUser(procVers.getOwberUser());
            procInDB.setOwberUserId(procVers.getOwberUserId());
        }
        // Only a version currently in EDIT can be submitted. Anything else is refused with FAIL
        // before any change is made.
        if (ProcessesStatus.PRE_RELEASE.getCode().equals(workStatus)) {
            if (!ProcessesStatus.EDIT.getCode().equals(procVerInDB.getWorkStatus())){
                throw new ISearchException(ResultStatus.FAIL);
            }
            procVerInDB.setModifyTime(now);
            procVerInDB.setStatusCtime(now);
            procVerInDB.setWorkStatus(ProcessesStatus.PRE_RELEASE.getCode());

            // flag picks exactly one alert and log pair. If the process itself is still in EDIT,
            // it moves to PRE_RELEASE too, and both the alert and the log are addressed at process
            // level. Otherwise only a version-level alert and a TargetType.VER log are produced.
            boolean flag = true;
            if (ProcessesStatus.EDIT.getCode().equals(procInDB.getWorkStatus())) {
                procInDB.setModifyTime(now);
                procInDB.setStatusCtime(now);
                procInDB.setWorkStatus(ProcessesStatus.PRE_RELEASE.getCode());
                //发送预提交确认通知
                Alerts alerts = new Alerts();
                alerts.setAlertDesc(ResultStatus.PROC_PROCESS.getMsg() + procInDB.getProcName() + ResultStatus.PROC_MODERATED.getMsg());
                alerts.setAlertLevel("info");
                // The module text is resolved through the i18n message source from the
                // concatenated head and alert keys. The raw alert key is stored separately in
                // AlertModuleKey.
                alerts.setAlertModule(SpringUtils.getMessage(I18nKeyEnums.HEAD_VO_STATUS.getKey() + I18nKeyEnums.ALERT_PROCESS_STATUS_UPDATE.getKey()));
                alerts.setAlertStatus("unsent");
                alerts.setAlertUserid(procInDB.getOwberUserId());
                alerts.setAlertTime(now);
                alerts.setCreateTime(now);
                alerts.setModifyTime(now);
                alerts.setSendApply(false);
                alerts.setSendDeveloper(false);
                alerts.setSendManager(false);
                alerts.setSendOwner(true);
                alerts.setAlertModuleKey(I18nKeyEnums.ALERT_PROCESS_STATUS_UPDATE.getKey());
                // The email text is the owner label, the owner's name, a comma, then the alert
                // description.
                alerts.setAlertEmailDesc(ResultStatus.PROC_OWNER.getMsg() + procInDB.getOwberUser() + "," + alerts.getAlertDesc());
                alertQueueProducer.pushAlerts(alerts);
                flag = false;

                RpaProcOptLog optLog = new RpaProcOptLog();
                optLog.setOptUserId(userVo.getId());
                // The operator's name in the log prefers the alias and falls back to the user name
                // when the alias is null.
                optLog.setOptUserName(userVo.getUserAlias() == null ? userVo.getUserName() : userVo.getUserAlias());
                // Org code and org name are set together and only when the user's org code matches
                // an OrgDef row. A blank or unknown code leaves both null.
                if (StringUtils.isNotBlank(userVo.getOrgCode())) {
                    QueryWrapper<OrgDef>  query = new QueryWrapper<>();
                    query.eq("ORG_CODE", userVo.getOrgCode());
                    query.last("LIMIT 1");
                    OrgDef org = orgDefMapper.selectOne(query);
                    if (org != null) {
                        optLog.setOptOrgCode(userVo.getOrgCode());
                        optLog.setOptOrgName(org.getCurName());
                    }
                }
                optLog.setTargetType(TargetType.PROC.getCode());
                optLog.setProcName(procInDB.getProcName());
                optLog.setProcCode(procInDB.getProcCode());
                optLog.setProcVer(procVerInDB.getProcVer());
                optLog.setOptType(LogOptType.RELEASE.getCode());
                optLog.setOwberUserId(procInDB.getOwberUserId());
                optLog.setOwberUser(procInDB.getOwberUser());
                optLog.setDeveloperUser(procInDB.getDeveloperUser());
                optLog.setOrgCode(procInDB.getOrgCode());
                // OptDesc has the form name_version followed by the transition text. Example:
                // process "Invoice" at version "1.0" gives "Invoice_1.0" plus the EDIT to
                // PRE_RELEASE text.
                optLog.setOptDesc(procInDB.getProcName()+"_"+procVerInDB.getProcVer() +
                        pRpaProcOptLogService.getOptDesc(ProcessesStatus.EDIT, ProcessesStatus.PRE_RELEASE));

                pRpaProcOptLogService.saveRpaProcOptLog(optLog);
            }
            if (flag) {
                Alerts alerts = new Alerts();
                alerts.setAlertDesc(ResultStatus.PROC_PROCESS.getMsg() + procInDB.getProcName()
                        + ResultStatus.PROC_VERSION.getMsg() + procVerInDB.getProcVer()
                        + ResultStatus.PROC_MODERATED.getMsg());
                alerts.setAlertLevel("info");
                alerts.setAlertModule(SpringUtils.getMessage(I18nKeyEnums.HEAD_VO_STATUS.getKey() + I18nKeyEnums.ALERT_VERSION_STATUS_UPDATE.getKey()));
                alerts.setAlertStatus("unsent");
                alerts.setAlertUserid(procInDB.getOwberUserId());
                alerts.setAlertTime(now);
                alerts.setCreateTime(now);
                alerts.setModifyTime(now);
                alerts.setSendApply(false);
                alerts.setSendDeveloper(false);
                alerts.setSendManager(false);
                alerts.setSendOwner(true);
                alerts.setAlertModuleKey(I18nKeyEnums.ALERT_VERSION_STATUS_UPDATE.getKey());
                alerts.setAlertEmailDesc(ResultStatus.PROC_OWNER.getMsg() + procInDB.getOwberUser() + "," + alerts.getAlertDesc());
                alertQueueProducer.pushAlerts(alerts);

                RpaProcOptLog optLog = new RpaProcOptLog();
                optLog.setOptUserId(userVo.getId());
                optLog.setOptUserName(userVo.getUserAlias() == null ? userVo.getUserName() : userVo.getUserAlias());
                if (StringUtils.isNotBlank(userVo.getOrgCode())) {
                    QueryWrapper<OrgDef>  query = new QueryWrapper<>();
                    query.eq("ORG_CODE", userVo.getOrgCode());
                    query.last("LIMIT 1");
                    OrgDef org = orgDefMapper.selectOne(query);
                    if (org != null) {
                        optLog.setOptOrgCode(userVo.getOrgCode());
                        optLog.setOptOrgName(org.getCurName());
                    }
                }
                optLog.setTargetType(TargetType.VER.getCode());
                optLog.setProcName(procInDB.getProcName());
                optLog.setProcCode(procInDB.getProcCode());
                optLog.setProcVer(procVerInDB.getProcVer());
                optLog.setOptType(LogOptType.RELEASE.getCode());
                optLog.setOwberUserId(procInDB.getOwberUserId());
                optLog.setOwberUser(procInDB.getOwberUser());
                optLog.setDeveloperUser(procInDB.getDeveloperUser());
                optLog.setOrgCode(procInDB.getOrgCode());
                optLog.setOptDesc(procInDB.getProcName()+"_"+procVerInDB.getProcVer() +
                        pRpaProcOptLogService.getOptDesc(ProcessesStatus.EDIT, ProcessesStatus.PRE_RELEASE));

                pRpaProcOptLogService.saveRpaProcOptLog(optLog);
            }
            // Both rows are saved only after the alert and log work above has completed, and they
            // are saved on either path of flag.
            processesVersMapper.updateById(procVerInDB);
            processesMapper.updateById(procInDB);
        } else if (ProcessesStatus.EDIT.getCode().equals(workStatus)) {
            // Withdrawal does not check the current version status. The version is written as EDIT
            // before the count below runs, so within this transaction the count no longer sees
            // this version in its old state.
            procVerInDB.setModifyTime(now);
            procVerInDB.setStatusCtime(now);
            procVerInDB.setWorkStatus(ProcessesStatus.EDIT.getCode());

            QueryWrapper<ProcessesVers> otherVersWrapper = new QueryWrapper<ProcessesVers>();
            otherVersWrapper.eq("PROC_CODE", procCode);
            // The and() call wraps the OR in parentheses, giving PROC_CODE = ? AND (WORK_STATUS =
            // pre-release OR WORK_STATUS = release). Without it, the release condition would match
            // other processes.
            otherVersWrapper.and(wrapper -> wrapper.eq("WORK_STATUS", ProcessesStatus.PRE_RELEASE.getCode()).or()
                    .eq("WORK_STATUS", ProcessesStatus.RELEASE.getCode()));
            processesVersMapper.updateById(procVerInDB);
            // When no version of the process remains in pre-release or release, the process drops
            // back to EDIT, its ProcUserMap authorization rows are deleted and the log targets the
            // process. Otherwise only a version-level log is written.
            if (processesVersMapper.selectCount(otherVersWrapper) == 0) {
                procInDB.setModifyTime(now);
                procInDB.setStatusCtime(now);
                procInDB.setWorkStatus(ProcessesStatus.EDIT.getCode());

                QueryWrapper<ProcUserMap> queryWrapper = new QueryWrapper<ProcUserMap>();
                queryWrapper.eq("PROC_CODE", procCode);
                procUserMapMapper.delete(queryWrapper);

                RpaProcOptLog optLog = new RpaProcOptLog();
                optLog.setOptUserId(userVo.getId());
                optLog.setOptUserName(userVo.getUserAlias() == null ? userVo.getUserName() : userVo.getUserAlias());
                if (StringUtils.isNotBlank(userVo.getOrgCode())) {
                    QueryWrapper<OrgDef>  query = new QueryWrapper<OrgDef>();
                    query.eq("ORG_CODE", userVo.getOrgCode());
                    query.last("LIMIT 1");
                    OrgDef org = orgDefMapper.selectOne(query);
                    if (org != null) {
                        optLog.setOptOrgCode(userVo.getOrgCode());
                        optLog.setOptOrgName(org.getCurName());
                    }
                }
                optLog.setTargetType(TargetType.PROC.getCode());
                optLog.setProcVer(procInDB.getProcVer());
                optLog.setProcName(procInDB.getProcName());
                optLog.setProcCode(procInDB.getProcCode());
                optLog.setProcVer(procVerInDB.getProcVer());
                optLog.setOwberUser(procInDB.getOwberUser());
                optLog.setOptType(LogOptType.DEVBACK.getCode());
                optLog.setOwberUserId(procInDB.getOwberUserId());
                optLog.setDeveloperUser(procInDB.getDeveloperUser());
                optLog.setOrgCode(procInDB.getOrgCode());
                optLog.setOptDesc(procInDB.getProcName()+"_"+procVerInDB.getProcVer() +
                        pRpaProcOptLogService.getOptDesc( ProcessesStatus.PRE_RELEASE, ProcessesStatus.EDIT));

                pRpaProcOptLogService.saveRpaProcOptLog(optLog);

            } else {
                RpaProcOptLog optLog = new RpaProcOptLog();
                optLog.setOptUserId(userVo.getId());
                optLog.setOptUserName(userVo.getUserAlias() == null ? userVo.getUserName() : userVo.getUserAlias());
                if (StringUtils.isNotBlank(userVo.getOrgCode())) {
                    QueryWrapper<OrgDef>  query = new QueryWrapper<>();
                    query.eq("ORG_CODE", userVo.getOrgCode());
                    query.last("LIMIT 1");
                    OrgDef org = orgDefMapper.selectOne(query);
                    if (org != null) {
                        optLog.setOptOrgCode(userVo.getOrgCode());
                        optLog.setOptOrgName(org.getCurName());
                    }
                }
                optLog.setTargetType(TargetType.VER.getCode());
                optLog.setProcName(procInDB.getProcName());
                optLog.setProcCode(procInDB.getProcCode());
                optLog.setProcVer(procVerInDB.getProcVer());
                optLog.setOptDesc(procInDB.getProcName()+"_"+procVerInDB.getProcVer() +
                        pRpaProcOptLogService.getOptDesc( ProcessesStatus.PRE_RELEASE, ProcessesStatus.EDIT));

                 optLog.setOwberUser(procInDB.getOwberUser());
                 optLog.setOptType(LogOptType.DEVBACK.getCode());
                 optLog.setOwberUserId(procInDB.getOwberUserId());
                 optLog.setDeveloperUser(procInDB.getDeveloperUser());
                 optLog.setOrgCode(procInDB.getOrgCode());
                 pRpaProcOptLogService.saveRpaProcOptLog(optLog);
            }
            // Saved on both paths, which also stores any owner override from the request.
            processesMapper.updateById(procInDB);
        } else if (ProcessesStatus.DELETED.getCode().equals(workStatus)) {
            // Deletion is limited to versions in EDIT. Any other state raises VER_EDTI_NOT before
            // files or rows are touched.
            if (!ProcessesStatus.EDIT.getCode().equals(procVerInDB.getWorkStatus())) {
                throw new ISearchException(ResultStatus.VER_EDTI_NOT);
            }
            // The package file moves to ipkgPath/delete/ and its unpacked folder, ipkgPath/dirs/
            // plus the name without extension, is removed. Example: "demo.ipkg" leaves
            // "dirs/demo". The name must contain a dot, because lastIndexOf returns -1 otherwise
            // and substring then throws.
            String ipkgName = procVerInDB.getProcFile();
            File sourceIpkgFile = new File(fileConfig.getIpkgPath() + ipkgName);
            File delIpkgFile = new File(fileConfig.getIpkgPath() + "delete" + File.separator + ipkgName);
            File dirsFile = new File(fileConfig.getIpkgPath() + "dirs" + File.separator
                    + ipkgName.substring(0, ipkgName.lastIndexOf(".")));
            try {
                FileUtil.move(sourceIpkgFile, delIpkgFile, true);
                // A false result from FileUtil.del is treated like an I/O failure, and both raise
                // IPKG_FILE_ERROR, which rolls back the transaction.
                if (!FileUtil.del(dirsFile)) {
                    throw new ISearchException(ResultStatus.IPKG_FILE_ERROR);
                }
            } catch (IORuntimeException e) {
                throw new ISearchException(ResultStatus.IPKG_FILE_ERROR);
            }

            // The count still includes this version. A count of 1 means it is the only version, so
            // the process row is archived into ProcessesDel, deleted, and all of its logs are
            // removed. A count above 1 removes only this version's logs.
            QueryWrapper<ProcessesVers> selectVer =new QueryWrapper<>();
            selectVer.eq("PROC_CODE", procCode);
            Long verCount = processesVersMapper.selectCount(selectVer);

            // The archive copy is built from the loaded entity before the delete, and it is
            // inserted after the version row has been removed.
            ProcessesVersDel procVerDel  = ProcessesVersDel.buildFromVer(procVerInDB);
            if (verCount == 1){
                ProcessesDel procDel = ProcessesDel.buildFromVer(procInDB);
                processesMapper.deleteById(procInDB.getId());
                processesDelMapper.insert(procDel);
                rpaProcOptLogMapper.deleteByCodeAndVer(procInDB.getProcCode(), null);
            }
            if (verCount > 1) {
                rpaProcOptLogMapper.deleteByCodeAndVer(procInDB.getProcCode(), procVerInDB.getProcVer());
            }
            // Scene-agent links for this code and version go through the service's remove. Unlike
            // verDelete, this path does not notify ScenesAgentProcProducer.
            QueryWrapper<ScenesAgentProc> sceneProcQuery = new QueryWrapper<>();
            sceneProcQuery.eq("PROC_CODE", procCode);
            sceneProcQuery.eq("PROC_VER", procVerInDB.getProcVer());
            scenesAgentProcService.remove(sceneProcQuery);
            processesVersMapper.deleteById(procVerInDB.getId());
            processesVersDelMapper.insert(procVerDel);
        }

    }

    @Override
    public int procVersStatus(String procCode) {
        return processesVersMapper.procVersStatus(procCode);
    }

    /**
     * 流程版本二审
     *
    **/
    @Override
    public ResultStatus procVerAudit(String reasonDesc, UserDetailsVo user, String workStatus, String procVerId,
                                     List<ProcUserMap> procUserMapList) {
        // Second-stage review of a pre-release version: workStatus RELEASE approves it and EDIT
        // rejects it. Invalid input returns a ResultStatus instead of throwing. The checks run in
        // order: missing version, version not in pre-release, target status not allowed, parent
        // process not found. Only unknown org or user entries in the authorization list throw.
        Timestamp now = new Timestamp(Calendar.getInstance().getTimeInMillis());
        ProcessesVers ver = this.getById(Long.valueOf(procVerId));
        if(ver == null) {
            return ResultStatus.PROC_IS_NULL;
        }
        if(! ver.getWorkStatus().equals(ProcessesStatus.PRE_RELEASE.getCode())) {
            return ResultStatus.STATUS_NOT_IN_PRERELEAS;
        }
        if (!workStatus.equals(ProcessesStatus.RELEASE.getCode()) && !workStatus.equals(ProcessesStatus.EDIT.getCode())) {
            return ResultStatus.STATUS_IS_INVALID;
        }
        QueryWrapper<Processes> procQuery = new QueryWrapper<>();
        procQuery.eq("PROC_CODE",ver.getProcCode());
        procQuery.last("LIMIT 1");
        Processes proc = processesMapper.selectOne(procQuery);
        if (null == proc){
            return ResultStatus.EXT_PROCESS_NOT_FIND;
        }

        // The previous status time is the moment the version entered pre-release. It is captured
        // before being overwritten so that AuthTime can measure how long the review took.
        Timestamp publishTime = ver.getStatusCtime();
        ver.setWorkStatus(workStatus);
        ver.setStatusCtime(now);
        ver.setModifyTime(now);
        processesVersMapper.updateById(ver);

        Alerts alerts = new Alerts();
        RpaProcOptLog optLog = new RpaProcOptLog();
        // Approval is reported at version level by default. If the process itself is still in
        // PRE_RELEASE, it is released together with the version, and the alert and log switch to
        // process level.
        if (workStatus.equals(ProcessesStatus.RELEASE.getCode())) {
            //通过
            alerts.setAlertLevel("info");
            alerts.setAlertDesc(ResultStatus.PROC_PROCESS.getMsg() + proc.getProcName() +
                    ResultStatus.PROC_VERSION.getMsg() + ver.getProcVer() + ResultStatus.PROC_EXAMINATION_PASSED.getMsg());
            alerts.setAlertModule(SpringUtils.getMessage(I18nKeyEnums.HEAD_VO_STATUS.getKey() + I18nKeyEnums.ALERT_VERSION_STATUS_UPDATE.getKey()));
            alerts.setAlertModuleKey(I18nKeyEnums.ALERT_VERSION_STATUS_UPDATE.getKey());


            optLog.setTargetType(TargetType.VER.getCode());
            optLog.setProcName(proc.getProcName());
            optLog.setProcCode(proc.getProcCode());
            optLog.setProcVer(ver.getProcVer());
            optLog.setOptType(LogOptType.APPR.getCode());
            optLog.setOptDesc(proc.getProcName()+"_"+ver.getProcVer() +
                    pRpaProcOptLogService.getOptDesc(ProcessesStatus.PRE_RELEASE, ProcessesStatus.RELEASE));

            if (proc.getWorkStatus().equals(ProcessesStatus.PRE_RELEASE.getCode())){
                proc.setWorkStatus(workStatus);
                proc.setStatusCtime(now);
                proc.setModifyTime(now);
                processesMapper.updateById(proc);
                alerts.setAlertDesc(ResultStatus.PROC_PROCESS.getMsg() + proc.getProcName() + ResultStatus.PROC_EXAMINATION_PASSED.getMsg());
                alerts.setAlertModule(SpringUtils.getMessage(I18nKeyEnums.HEAD_VO_STATUS.getKey() + I18nKeyEnums.ALERT_PROCESS_STATUS_UPDATE.getKey()));
                alerts.setAlertModuleKey(I18nKeyEnums.ALERT_PROCESS_STATUS_UPDATE.getKey());
                optLog.setTargetType(TargetType.PROC.getCode());
            }
            //设置流程授权计算
            QueryWrapper<ProcUserMap> queryWrapper = new QueryWrapper<ProcUserMap>();
            queryWrapper.eq("PROC_CODE", proc.getProcCode());
            procUserMapMapper.delete(queryWrapper);
            if (null != procUserMapList && procUserMapList.size() > 0) {
                for (ProcUserMap procUserMap : procUserMapList) {
                    procUserMap.setProcCode(proc.getProcCode());
                    if (StringUtils.isNotEmpty(procUserMap.getOrgCode())) {
                        QueryWrapper<OrgDef> queryWrapperOrgDef = new QueryWrapper<OrgDef>();
                        queryWrapperOrgDef.eq("ORG_CODE", procUserMap.getOrgCode());
                        List<OrgDef> list = orgDefMapper.selectList(queryWrapperOrgDef);
                        if (list.isEmpty()) {
                            throw new ISearchException(ResultStatus.ORG_NOT_EXITS);
                        }
                    }
                    if (null != procUserMap.getUserId()) {
                        User userOne = userService.getById(procUserMap.getUserId());
                        if (null == userOne) {
                            throw new ISearchException(ResultStatus.USER_NOT_EXIT);
                        }
                    }
                    procUserMap.setCreateTime(DateUtils.getTimestamp());
                    procUserMap.setModifyTime(DateUtils.getTimestamp());
                    procUserMapMapper.insert(procUserMap);
                }
            }
        } else {
            // Rejection counts the other versions of the process in pre-release or release,
            // excluding this id. With none left, the process returns to the requested EDIT status
            // and the alert and log move to process level.
            QueryWrapper<ProcessesVers> verQuery = new QueryWrapper<>();
            verQuery.eq("PROC_CODE", ver.getProcCode());
            verQuery.in("WORK_STATUS", ProcessesStatus.PRE_RELEASE.getCode(), ProcessesStatus.RELEASE.getCode());
            verQuery.notIn("ID", procVerId);
            Long count = this.count(verQuery);
            //不通过
            alerts.setAlertLevel("warn");
            alerts.setAlertModule(SpringUtils.getMessage(I18nKeyEnums.HEAD_VO_STATUS.getKey() + I18nKeyEnums.ALERT_VERSION_STATUS_UPDATE.getKey()));
            alerts.setAlertDesc(ResultStatus.PROC_PROCESS.getMsg() + proc.getProcName() + ResultStatus.PROC_VERSION.getMsg() + ver.getProcVer() + ResultStatus.PROC_AUDIT_FAILED.getMsg());
            alerts.setAlertModuleKey(I18nKeyEnums.ALERT_VERSION_STATUS_UPDATE.getKey());

            optLog.setReasonDesc(reasonDesc);
            optLog.setTargetType(TargetType.VER.getCode());
            optLog.setProcName(proc.getProcName());
            optLog.setProcCode(proc.getProcCode());
            optLog.setProcVer(ver.getProcVer());
            optLog.setOptType(LogOptType.REJECT.getCode());
            optLog.setOptDesc(proc.getProcName()+"_"+ver.getProcVer() +
                    pRpaProcOptLogService.getOptDesc(ProcessesStatus.PRE_RELEASE, ProcessesStatus.EDIT));

            if (count == 0) {
                proc.setStatusCtime(now);
                proc.setWorkStatus(workStatus);
                proc.setModifyTime(now);
                processesMapper.updateById(proc);
                alerts.setAlertModule(SpringUtils.getMessage(I18nKeyEnums.HEAD_VO_STATUS.getKey() + I18nKeyEnums.ALERT_PROCESS_STATUS_UPDATE.getKey()));
                alerts.setAlertDesc(ResultStatus.PROC_PROCESS.getMsg() + proc.getProcName() + ResultStatus.PROC_AUDIT_FAILED.getMsg());
                alerts.setAlertModuleKey(I18nKeyEnums.ALERT_PROCESS_STATUS_UPDATE.getKey());

                optLog.setTargetType(TargetType.PROC.getCode());

            }

            // Pending jobs of the rejected version are cancelled through the status cache. Jobs
            // that the robot pending cache reports as held are skipped and stay pending.
            QueryWrapper<RpaJob> queryWrapperJob = new QueryWrapper<>();
            queryWrapperJob.eq("PROC_CODE",ver.getProcCode());
            queryWrapperJob.eq("PROC_VER",ver.getProcVer());
            queryWrapperJob.eq("STATUS", RpaJobStatus.PENDING.getCode());
            List<RpaJob> rpaJobList = rpaJobMapper.selectList(queryWrapperJob);

            for (RpaJob job : rpaJobList) {
                boolean isExist = robotPendingJobCache.checkHasJob(job.getJobNo(), null);
                if (isExist) {
                    continue;
                }
                // Each cancellation entry carries job id, job number, the CANCELLED code and now
                // as the change time, and the end time is set to now as well.
                JobStatusFullInofBuilder builder = JobStatusFullInofBuilder.newBuilder(job.getId(),job.getJobNo(),RpaJobStatus.CANCELLED.getCode(),now);
                builder.endTime(now);
                jobStatusCache.chacheStatus(builder.build(), this.getClass().getName());
            }

        }
        //发通知
        UserDetailsVo devUser = userService.findUserByUsername(proc.getDeveloperUser());
        if(null != devUser) {
            alerts.setAlertStatus("unsent");
            alerts.setAlertUserid(devUser.getId());
            alerts.setAlertTime(DateUtils.getTimestamp());
            alerts.setCreateTime(DateUtils.getTimestamp());
            alerts.setModifyTime(DateUtils.getTimestamp());
            alerts.setSendApply(false);
            alerts.setSendDeveloper(true);
            alerts.setSendManager(false);
            alerts.setSendOwner(false);
            alerts.setAlertEmailDesc(ResultStatus.PROC_DEVELOPER.getMsg() + proc.getDeveloperUser() + "," + alerts.getAlertDesc());
            alertQueueProducer.pushAlerts(alerts);

            optLog.setOptUserId(user.getId());
            optLog.setOptUserName(user.getUserAlias() == null ? user.getUserName() : user.getUserAlias());
            if (StringUtils.isNotBlank(user.getOrgCode())) {
                QueryWrapper<OrgDef>  query = new QueryWrapper<>();
                query.eq("ORG_CODE", user.getOrgCode());
                query.last("LIMIT 1");
                OrgDef org = orgDefMapper.selectOne(query);
                if (org != null) {
                    optLog.setOptOrgCode(user.getOrgCode());
                    optLog.setOptOrgName(org.getCurName());
                }
            }
            optLog.setOwberUser(proc.getOwberUser());
            optLog.setOwberUserId(proc.getOwberUserId());
            optLog.setDeveloperUser(proc.getDeveloperUser());
            optLog.setOrgCode(proc.getOrgCode());
             // AuthTime is the DateUtils interval between now and the pre-release time captured
             // earlier. Its unit is whatever getIntervals returns.
             long time =  DateUtils.getIntervals(DateUtils.getTimestamp(), publishTime);
            optLog.setAuthTime(time);
            pRpaProcOptLogService.saveRpaProcOptLog(optLog);
        }

        return ResultStatus.SUCCESS;
    }

    /**
     * 返回流程提示
     *
     * @param returnVersVo 版本
     *
     **/
    @Override
    public String procVerPrompt(ReturnVersVo returnVersVo) {

        // Builds the confirmation text shown before a version is returned. The message takes the
        // number of schedules on that code and version and the number of pending jobs that would
        // be cancelled. Example: 2 schedules and 3 pending jobs, one of them held by the robot
        // cache, give arguments 2 and 2.
        QueryWrapper<RpaProcessSchedule> queryWrapper = new QueryWrapper<>();
        queryWrapper.eq("PROC_CODE", returnVersVo.getProcCode());
        queryWrapper.eq("PROC_VER", returnVersVo.getProcVer());
        Long count = processScheduleMapper.selectCount(queryWrapper);

        QueryWrapper<RpaJob> jobQueryWrapper = new QueryWrapper<RpaJob>();
        jobQueryWrapper.eq("PROC_CODE",returnVersVo.getProcCode());
        jobQueryWrapper.eq("PROC_VER", returnVersVo.getProcVer());
        jobQueryWrapper.eq("STATUS", RpaJobStatus.PENDING.getCode());
        List<RpaJob> jobList = rpaJobMapper.selectList(jobQueryWrapper);
        int jobCount =0;
        for (RpaJob job : jobList) {
            boolean isExist = robotPendingJobCache.checkHasJob(job.getJobNo(), null);
            if (isExist) {
                continue;
            }
            jobCount++;
        }
        return SpringUtils.getMessage(I18nKeyEnums.HEAD_COMMON.getKey() + I18nKeyEnums.COMMON_PROC_VER_RETURN.getKey(), count, jobCount);
    }

    @Override
    public void returnVer(UserDetailsVo userVo,ReturnVersVo returnVersVo, ProcessesVers procVer, Processes processOne) {
        //处理版本退回逻辑

        procVer.setWorkStatus(ProcessesStatus.EDIT.getCode());
        // The caller supplies both entities, and queries use the code and version from
        // returnVersVo, so these must describe the same version. The version is saved as EDIT
        // first, so the counts further down no longer include it as released.
        Timestamp now = new Timestamp(Calendar.getInstance().getTimeInMillis());
        processOne.setStatusCtime(now);
        processOne.setModifyTime(now);
        processesVersMapper.updateById(procVer);
        //取消调度任务和清除rpa_jobs中对应的数据
            QueryWrapper<RpaProcessSchedule> queryWrapper = new QueryWrapper<>();
            queryWrapper.eq("PROC_CODE", returnVersVo.getProcCode());
            queryWrapper.eq("PROC_VER", returnVersVo.getProcVer());
            // Each schedule of the returned version is removed together with its user mappings,
            // its calculation scripts and its xxl-job entry, and then the schedule row itself.
            List<RpaProcessSchedule> scheduleList = processScheduleMapper.selectList(queryWrapper);
            for (RpaProcessSchedule schedule : scheduleList) {
                QueryWrapper<SchedUserMap> querySchedUser = new QueryWrapper<SchedUserMap>();
                querySchedUser.eq("SCHED_ID", schedule.getId());
                schedUserMapMapper.delete(querySchedUser);

                QueryWrapper<SchCalScript> querySchedule = new QueryWrapper<SchCalScript>();
                querySchedule.eq("SCH_ID", schedule.getId());
                schCalScriptMapper.delete(querySchedule);
                scheduleXxljobApi.delXxljobInfo(schedule.getJobInfoId());
                processScheduleMapper.deleteById(schedule.getId());
            }
            //手动添加的任务
            QueryWrapper<RpaJob> wrapper = new QueryWrapper<RpaJob>();
            wrapper.eq("PROC_CODE", returnVersVo.getProcCode());
            wrapper.eq("PROC_VER", returnVersVo.getProcVer());
            wrapper.eq("STATUS", RpaJobStatus.PENDING.getCode());
            List<RpaJob> jobList = rpaJobMapper.selectList(wrapper);
            for (RpaJob job : jobList) {
                // Jobs held by the robot pending cache are left alone. Every other pending job of
                // this version is cancelled through the status cache.
                boolean isExist = robotPendingJobCache.checkHasJob(job.getJobNo(), null);
                if (isExist) {
                    continue;
                }
                JobStatusFullInofBuilder builder = JobStatusFullInofBuilder.newBuilder(job.getId(),job.getJobNo(),RpaJobStatus.CANCELLED.getCode(),now);
                builder.endTime(now);
                jobStatusCache.chacheStatus(builder.build(), this.getClass().getName());
            }
            //恢复流程的WORK_STATUS
            QueryWrapper<ProcessesVers> queryWrapperVer = new QueryWrapper<>();
            queryWrapperVer.eq("PROC_CODE", returnVersVo.getProcCode());
            queryWrapperVer.eq("WORK_STATUS", ProcessesStatus.RELEASE.getCode());
            // The process status is rebuilt from the remaining versions with the order RELEASE
            // over PRE_RELEASE over EDIT. Example: one other released version keeps the process
            // released, while one pre-release version alone makes it PRE_RELEASE.
            Long verCount = processesVersMapper.selectCount(queryWrapperVer);

            QueryWrapper<ProcessesVers> queryVer = new QueryWrapper<>();
            queryVer.eq("PROC_CODE", returnVersVo.getProcCode());
            queryVer.eq("WORK_STATUS", ProcessesStatus.PRE_RELEASE.getCode());
            Long preCount = processesVersMapper.selectCount(queryVer);

        RpaProcOptLog optLog = new RpaProcOptLog();
        optLog.setTargetType(TargetType.VER.getCode());
        optLog.setReasonDesc(returnVersVo.getReasonDesc());

        // Authorization rows are kept only while some released version remains. They are deleted
        // in the other two branches, and only the EDIT branch moves the log to process level.
        if (verCount > 0) {
            processOne.setWorkStatus(ProcessesStatus.RELEASE.getCode());
            processOne.setStatusCtime(now);
            processOne.setModifyTime(now);
            processesMapper.updateById(processOne);
        } else if (preCount > 0) {
            processOne.setWorkStatus(ProcessesStatus.PRE_RELEASE.getCode());
            processOne.setStatusCtime(now);
            processOne.setModifyTime(now);
            processesMapper.updateById(processOne);

            QueryWrapper<ProcUserMap> queryMap = new QueryWrapper<>();
            queryMap.eq("PROC_CODE", returnVersVo.getProcCode());
            procUserMapMapper.delete(queryMap);
        } else {
            processOne.setWorkStatus(ProcessesStatus.EDIT.getCode());
            processOne.setStatusCtime(now);
            processOne.setModifyTime(now);
            processesMapper.updateById(processOne);

            QueryWrapper<ProcUserMap> queryMap = new QueryWrapper<>();
            queryMap.eq("PROC_CODE", returnVersVo.getProcCode());
            procUserMapMapper.delete(queryMap);

            optLog.setTargetType(TargetType.PROC.getCode());
        }
        //退回版本，除了需要通知开发人员，需要通知预授权用户
        List<Long> processesList = procUserMapMapper.selectUserIdInProcUserMap(processOne.getProcCode());
        UserDetailsVo devUserVo = userService.findUserByUsername(processOne.getDeveloperUser());
        if (null != devUserVo) {
            processesList.add(devUserVo.getId());
        }
        for (Long userId : processesList) {
            Alerts alerts = new Alerts();
            alerts.setAlertDesc(ResultStatus.PROC_PROCESS.getMsg() + processOne.getProcName() + ResultStatus.PROC_VERSION.getMsg() + procVer.getProcVer() + ResultStatus.PROC_RETURNED.getMsg());
            alerts.setAlertLevel("info");

            alerts.setAlertModule(SpringUtils.getMessage(I18nKeyEnums.HEAD_VO_STATUS.getKey() + I18nKeyEnums.ALERT_VERSION_STATUS_UPDATE.getKey()));
            alerts.setAlertStatus("unsent");
            alerts.setAlertUserid(userId);
            alerts.setAlertTime(DateUtils.getTimestamp());
            alerts.setCreateTime(DateUtils.getTimestamp());
            alerts.setModifyTime(DateUtils.getTimestamp());
            alerts.setSendApply(true);
            alerts.setSendDeveloper(true);
            alerts.setSendManager(false);
            alerts.setSendOwner(false);
            alerts.setAlertModuleKey(I18nKeyEnums.ALERT_VERSION_STATUS_UPDATE.getKey());

            // When the recipient has no user name, the email text keeps the applicant label
            // followed directly by a comma.
            User ower = userMapper.selectById(userId);
            if (ower != null && StringUtils.isNotBlank(ower.getUserName())) {
                String alertEmailDesc = ResultStatus.PROC_APPLY.getMsg() + ower.getUserName() + "," + alerts.getAlertDesc();
                alerts.setAlertEmailDesc(alertEmailDesc);
            } else {
                String alertEmailDesc = ResultStatus.PROC_APPLY.getMsg() + "," + alerts.getAlertDesc();
                alerts.setAlertEmailDesc(alertEmailDesc);
            }
            alertQueueProducer.pushAlerts(alerts);
        }
        optLog.setOptUserId(userVo.getId());
        optLog.setOptUserName(userVo.getUserAlias() == null ? userVo.getUserName() : userVo.getUserAlias());
        if (StringUtils.isNotBlank(userVo.getOrgCode())) {
            QueryWrapper<OrgDef>  query = new QueryWrapper<>();
            query.eq("ORG_CODE", userVo.getOrgCode());
            query.last("LIMIT 1");
            OrgDef org = orgDefMapper.selectOne(query);
            if (org != null) {
                optLog.setOptOrgCode(userVo.getOrgCode());
                optLog.setOptOrgName(org.getCurName());
            }
        }
        optLog.setReasonDesc(returnVersVo.getReasonDesc());
        optLog.setProcName(processOne.getProcName());
        optLog.setProcCode(processOne.getProcCode());
        optLog.setProcVer(procVer.getProcVer());
        optLog.setOptType(LogOptType.BACK.getCode());
        optLog.setOwberUserId(processOne.getOwberUserId());
        optLog.setOwberUser(processOne.getOwberUser());
        optLog.setDeveloperUser(processOne.getDeveloperUser());
        optLog.setOrgCode(processOne.getOrgCode());
        // The log text names the RELEASE to EDIT transition whatever status the version had
        // before.
        optLog.setOptDesc(processOne.getProcName()+"_"+procVer.getProcVer() +
                pRpaProcOptLogService.getOptDesc(ProcessesStatus.RELEASE, ProcessesStatus.EDIT));

        pRpaProcOptLogService.saveRpaProcOptLog(optLog);
    }

    @Override
    public void delFileVers(ProcessesVers processesVers) {
        try {
            // A null version or an empty file name makes this a no-op. Apart from that, hutool I/O
            // errors are only logged and never thrown, so verDelete continues even when the file
            // cannot be moved.
            if (null == processesVers || StringUtils.isEmpty(processesVers.getProcFile())) {
                return;
            }
            String ipkgPath = fileConfig.getIpkgPath();
            String ipkgDirPath = fileConfig.getIpkgDirPath();
            // The package moves to ipkgPath/delete/ only if it exists. The unpacked folder is
            // looked up under ipkgDirPath, a different root from the ipkgPath/dirs/ path used by
            // dealStatus.
            File deleteFile = new File(ipkgPath + "delete/" + processesVers.getProcFile());
            File file = new File(ipkgPath + processesVers.getProcFile());
            if (file.exists()) {
                FileUtil.move(file, deleteFile, true);
            }
            File dirFile = new File(ipkgDirPath + processesVers.getProcFile().substring(0,processesVers.getProcFile().lastIndexOf(".")));
            FileUtil.del(dirFile);
        } catch (IORuntimeException e) {
            log.warn(e);
        }
    }

    @Override
    public void modifyStatus(ProcessesVers procVers) {
        String  procCode = procVers.getProcCode();
        String workStatus = procVers.getWorkStatus();
        Timestamp now = new Timestamp(System.currentTimeMillis());
        ProcessesVers procOriginVers = processesVersMapper.selectById(procVers.getId());
        QueryWrapper<Processes> queryProcWrapper = new QueryWrapper<Processes>();
        queryProcWrapper.eq("PROC_CODE", procCode);
        queryProcWrapper.last("LIMIT 1");
        Processes proc = processesMapper.selectOne(queryProcWrapper);

        if ( ProcessesStatus.EDIT.getCode().equals(procOriginVers.getWorkStatus())
                && ProcessesStatus.PRE_RELEASE.getCode().equals(workStatus)) {
            if (ProcessesStatus.EDIT.getCode().equals(proc.getWorkStatus())) {
                proc.setWorkStatus(ProcessesStatus.PRE_RELEASE.getCode());
            }

        }
        if ( ProcessesStatus.EDIT.getCode().equals(procOriginVers.getWorkStatus())
                && ProcessesStatus.RELEASE.getCode().equals(workStatus)) {
            if (ProcessesStatus.EDIT.getCode().equals(proc.getWorkStatus())
                    || ProcessesStatus.PRE_RELEASE.getCode().equals(proc.getWorkStatus())) {
                proc.setWorkStatus(ProcessesStatus.RELEASE.getCode());
            }
        }

        if ( ProcessesStatus.PRE_RELEASE.getCode().equals(procOriginVers.getWorkStatus())
                && ProcessesStatus.EDIT.getCode().equals(workStatus)) {

            QueryWrapper<ProcessesVers> queryVerWrapper = new QueryWrapper<ProcessesVers>();
            // Excludes this version by id and looks for other versions in pre-release or release.
            // If there are none, the process falls back to EDIT.
            queryVerWrapper.eq("PROC_CODE", procCode)
                    .ne("id", procVers.getId())
                    .and(w -> w.eq("WORK_STATUS", "pre_release")
                    .or()
                    .eq("WORK_STATUS", "release"));
            List<ProcessesVers> procVersList = processesVersMapper.selectList(queryVerWrapper);
            if (procVersList.isEmpty()) {
                proc.setWorkStatus(ProcessesStatus.EDIT.getCode());
            }


        }

        if ( ProcessesStatus.PRE_RELEASE.getCode().equals(procOriginVers.getWorkStatus())
                && ProcessesStatus.RELEASE.getCode().equals(workStatus)) {
            if (ProcessesStatus.PRE_RELEASE.getCode().equals(proc.getWorkStatus())) {
                proc.setWorkStatus(ProcessesStatus.RELEASE.getCode());
            }

        }
        if (ProcessesStatus.RELEASE.getCode().equals(procOriginVers.getWorkStatus())
                && ProcessesStatus.PRE_RELEASE.getCode().equals(workStatus)) {
            // Leaving release for pre-release lowers the process only when no other version is
            // still released.
            QueryWrapper<ProcessesVers> queryVerBackWrapper = new QueryWrapper<ProcessesVers>();
            queryVerBackWrapper.eq("PROC_CODE", procCode)
                    .ne("id", procVers.getId())
                    .eq("WORK_STATUS", "release");
            List<ProcessesVers> procVersRelList = processesVersMapper.selectList(queryVerBackWrapper);
            if (procVersRelList.isEmpty()) {
                proc.setWorkStatus(ProcessesStatus.PRE_RELEASE.getCode());
            }
        }
        if (ProcessesStatus.RELEASE.getCode().equals(procOriginVers.getWorkStatus())
                && ProcessesStatus.EDIT.getCode().equals(workStatus)) {
            QueryWrapper<ProcessesVers> queryVerRelWrapper = new QueryWrapper<>();
            queryVerRelWrapper.eq("PROC_CODE", procCode)
                    .ne("id", procVers.getId())
                    .and(w -> w.eq("WORK_STATUS", "pre_release")
                    .or()
                    .eq("WORK_STATUS", "release"));
            List<ProcessesVers> procVerList = processesVersMapper.selectList(queryVerRelWrapper);
            if (procVerList.isEmpty()) {
                proc.setWorkStatus(ProcessesStatus.EDIT.getCode());
            }
        }

            //取消调度任务
        QueryWrapper<RpaProcessSchedule> queryWrapperSchedule = new QueryWrapper<>();
        // Whatever the transition, schedules of the version's stored ProcVer are removed with
        // their calculation scripts and xxl-job entries, and its unheld pending jobs are cancelled
        // below.
        queryWrapperSchedule.eq("PROC_CODE", procCode).eq("PROC_VER", procOriginVers.getProcVer());

        List<RpaProcessSchedule> schedules = processScheduleMapper.selectList(queryWrapperSchedule);
        if (!schedules.isEmpty()) {
            for (RpaProcessSchedule schedule : schedules) {
                QueryWrapper<SchCalScript> querySchedule = new QueryWrapper<SchCalScript>();
                querySchedule.eq("SCH_ID", schedule.getId());
                schCalScriptMapper.delete(querySchedule);
                scheduleXxljobApi.delXxljobInfo(schedule.getJobInfoId());
                processScheduleMapper.deleteById(schedule.getId());
            }
        }
            //手动添加的任务
            QueryWrapper<RpaJob> queryWrapperJob = new QueryWrapper<>();
            queryWrapperJob.eq("PROC_CODE", procCode).eq("STATUS", RpaJobStatus.PENDING.getCode());
            queryWrapperJob.eq("PROC_VER", procOriginVers.getProcVer());
            List<RpaJob> rpaJobList = rpaJobMapper.selectList(queryWrapperJob);
            for (RpaJob job : rpaJobList) {
                boolean isExist = robotPendingJobCache.checkHasJob(job.getJobNo(), null);
                if (isExist) {
                    continue;
                }
                JobStatusFullInofBuilder builder = JobStatusFullInofBuilder.newBuilder(job.getId(),job.getJobNo(),RpaJobStatus.CANCELLED.getCode(),now);
                builder.endTime(now);
                jobStatusCache.chacheStatus(builder.build(), this.getClass().getName());
            }

        // The version is saved from the request object, with a fresh modify time, after the
        // process row.
        processesMapper.updateById(proc);
        procVers.setModifyTime(now);
        processesVersMapper.updateById(procVers);

    }

    @Override
    public void verDelete(String ids) {
        // ids is a comma-separated list. Blank entries are skipped and the others trimmed and
        // parsed. Example: "5, 7,,9" becomes [5, 7, 9], and a non-numeric entry throws
        // NumberFormatException before anything is read.
        String[] verIds = ids.split(",");
        List<Long> list = new ArrayList<>();
        for (String idStr : verIds) {
            if (StringUtils.isBlank(idStr)) {
                continue;
            }
            list.add(Long.parseLong(idStr.trim()));
        }


        HashMap<Long, ProcessesVers> processesVersMap = new HashMap<> ();
        HashMap<Long, List<RpaJob>> jobListMap = new HashMap<>();
        //首先验证所有流程是否有待执行任务
        for ( int i = 0; i < list.size(); i++) {
            Long id = list.get(i);
            ProcessesVers processesVers = processesVersMapper.selectById(id);
            if (processesVers != null) {
                processesVersMap.put(id,processesVers);

                String procCode = processesVers.getProcCode();
                String procVer = processesVers.getProcVer();
                QueryWrapper<RpaJob> wrapperJob = new QueryWrapper<>();
                wrapperJob.eq("PROC_CODE", procCode);
                wrapperJob.eq("PROC_VER",procVer);
                wrapperJob.eq("STATUS", RpaJobStatus.PENDING.getCode());
                List<RpaJob> jobList = rpaJobMapper.selectList(wrapperJob);
                jobListMap.put(id,jobList);
                if (CollectionUtils.isNotEmpty(jobList)) {
                    for (RpaJob job : jobList) {
                        boolean isExist = robotPendingJobCache.checkHasJob(job.getJobNo(), null);
                        if (isExist) {
                            throw new ISearchException(ResultStatus.TASK_ALREAY_ADD_QUEUE);
                        }
                    }
                }
            }
        }

        for ( int i = 0; i < list.size(); i++) {
            Long id = list.get(i);
            ProcessesVers processesVers = processesVersMap.get(id);
            // An id that was not found in the first pass fails here. The transaction then rolls
            // back the versions already deleted earlier in this loop.
            if (processesVers == null) {
                throw new ISearchException(ResultStatus.PROC_IS_NULL);
            }

            String procCode = processesVers.getProcCode();
            // Per version: archive into ProcessesVersDel, move the package files, delete the row
            // and its logs, then drop its schedules with their scripts and xxl-job entries.
            ProcessesVersDel verDel = ProcessesVersDel.buildFromVer(processesVers);
            processesVersDelMapper.insert(verDel);
            delFileVers(processesVers);
            processesVersMapper.deleteById(id);
            rpaProcOptLogMapper.deleteByCodeAndVer(processesVers.getProcCode(), processesVers.getProcVer());
            //删除schedule
            QueryWrapper<RpaProcessSchedule> verSchQuery = new QueryWrapper<>();
            verSchQuery.eq("PROC_CODE", procCode);
            verSchQuery.eq("PROC_VER", processesVers.getProcVer());
            List<RpaProcessSchedule> verSchList = processScheduleMapper.selectList(verSchQuery);
            if (null != verSchList) {
                for (RpaProcessSchedule sch : verSchList) {
                    QueryWrapper<SchCalScript> querySchedule = new QueryWrapper<SchCalScript>();
                    querySchedule.eq("SCH_ID", sch.getId());
                    schCalScriptMapper.delete(querySchedule);
                    scheduleXxljobApi.delXxljobInfo(sch.getJobInfoId());
                    processScheduleMapper.deleteById(sch.getId());
                }
            }

            QueryWrapper<ScenesAgentProc> sceneProcQuery = new QueryWrapper<>();
            sceneProcQuery.eq("PROC_CODE", procCode);
            sceneProcQuery.eq("PROC_VER", processesVers.getProcVer());
            scenesAgentProcService.remove(sceneProcQuery);
            // Scene-agent links are removed from the database and also through
            // ScenesAgentProcProducer for this code and version.
            scenesAgentProcProducer.removeDatas(procCode,processesVers.getProcVer());

            List<RpaJob> jobList = jobListMap.get(id);
            QueryWrapper<Processes> procWrapper = new QueryWrapper<>();
            procWrapper.eq("PROC_CODE", procCode);
            procWrapper.last("LIMIT 1");
            Processes oneProc = processesMapper.selectOne(procWrapper);
            if (null == oneProc) {
                throw new ISearchException(ResultStatus.EXT_PROCESS_NOT_FIND);
            }
            // The queue series comes from the process's studio version. Each pending job is taken
            // off the job queue with that series and its operating system, and its row is deleted
            // rather than cancelled.
            String series = AbilityConfig.parseSeriesWithSupport(oneProc.getStudioVer(),false);
            if (CollectionUtils.isNotEmpty(jobList)) {
                for (RpaJob job : jobList) {
                    jobQueueProducer.removeJob(job.getJobNo(), series,job.getOperatingSystem());
                    rpaJobMapper.deleteById(job.getId());
                }
            }
            // The statuses of the versions that remain after this deletion decide what happens to
            // the process. With none left, the process is archived and removed together with its
            // rules, authorization rows, logs and every remaining schedule.
            List<String> statuss = processesVersMapper.queryProVerStatus(procCode);
            if (CollectionUtil.isEmpty(statuss)) {
                //物理删除流程
                QueryWrapper<Processes> proceWrapper = new QueryWrapper<>();
                proceWrapper.eq("PROC_CODE", procCode);
                proceWrapper.last("LIMIT 1");
                Processes processes = processesMapper.selectOne(proceWrapper);
                ProcessesDel procDel = ProcessesDel.buildFromVer(processes);
                processesDelMapper.insert(procDel);
                processesMapper.delete(proceWrapper);

                ruleService.deleteRule(null, procCode);
                QueryWrapper<ProcUserMap> mapWrapper = new QueryWrapper<>();
                mapWrapper.eq("PROC_CODE", procCode);
                procUserMapMapper.delete(mapWrapper);

                rpaProcOptLogMapper.deleteByCodeAndVer(procCode, null);

                    QueryWrapper<RpaProcessSchedule> wrapperSchedule = new QueryWrapper<>();
                    wrapperSchedule.eq("PROC_CODE", procCode);
                    List<RpaProcessSchedule> schList = processScheduleMapper.selectList(wrapperSchedule);
                    if (!schList.isEmpty()) {
                        for (RpaProcessSchedule schedule : schList) {
                            QueryWrapper<SchCalScript> querySchedule = new QueryWrapper<SchCalScript>();
                            querySchedule.eq("SCH_ID", schedule.getId());
                            schCalScriptMapper.delete(querySchedule);
                            scheduleXxljobApi.delXxljobInfo(schedule.getJobInfoId());
                            processScheduleMapper.deleteById(schedule.getId());
                        }
                    }
            } else if (!statuss.contains(ProcessesStatus.RELEASE.getCode())) {
                // With versions left but none released, the process becomes PRE_RELEASE if any
                // version is pre-release, otherwise EDIT, and its rules are deleted. A remaining
                // released version leaves the process untouched.
                if (statuss.contains(ProcessesStatus.PRE_RELEASE.getCode())) {
                    UpdateWrapper<Processes> update = new UpdateWrapper<>();
                    update.set("WORK_STATUS", ProcessesStatus.PRE_RELEASE.getCode());
                    update.eq("PROC_CODE", procCode);
                    processesMapper.update(null,update);
                } else if (statuss.contains(ProcessesStatus.EDIT.getCode())) {
                    UpdateWrapper<Processes> update = new UpdateWrapper<>();
                    update.set("WORK_STATUS", ProcessesStatus.EDIT.getCode());
                    update.eq("PROC_CODE", procCode);
                    processesMapper.update(null,update);
                }
                ruleService.deleteRule(null, procCode);

            }

        }
    }


    @Override
    public void verModify(ProcessesVers ver, ProcessesVersVo newVer) {
        // Moves an already loaded version to newVer's status and re-derives the process status.
        // The process must have an owner or OWNER_NOT_EXIST is thrown. statusDate keeps the old
        // status time for the AuthTime written by saveOptLog.
        Timestamp now = DateUtils.getTimestamp();
        Timestamp statusDate = ver.getStatusCtime();
        QueryWrapper<Processes> queryProc = new QueryWrapper<Processes>();
        queryProc.eq("PROC_CODE", ver.getProcCode());
        queryProc.last("LIMIT 1");
        Processes processOne = processesMapper.selectOne(queryProc);
        if (StringUtils.isEmpty(processOne.getOwberUser())){
            throw new ISearchException(ResultStatus.OWNER_NOT_EXIST);
        }
        String verStatus = ver.getWorkStatus();
        String verNewStatus = newVer.getWorkStatus();
        // Leaving RELEASE for EDIT or PRE_RELEASE withdraws everything that depended on the
        // release: the version's schedules with scripts, xxl-job entries and user mappings, the
        // process's authorization rows, and its unheld pending jobs.
        if (ProcessesStatus.RELEASE.getCode().equals(verStatus) && (ProcessesStatus.EDIT.getCode().equals(verNewStatus)
                || ProcessesStatus.PRE_RELEASE.getCode().equals(verNewStatus))) {

            QueryWrapper<RpaProcessSchedule> wrapperSchedule = new QueryWrapper<>();
            wrapperSchedule.eq("PROC_CODE", ver.getProcCode());
            wrapperSchedule.eq("PROC_VER", ver.getProcVer());
            List<RpaProcessSchedule> schedules = processScheduleMapper.selectList(wrapperSchedule);
            for (RpaProcessSchedule rpa : schedules) {
                QueryWrapper<SchCalScript> querySchedule = new QueryWrapper<SchCalScript>();
                querySchedule.eq("SCH_ID", rpa.getId());
                schCalScriptMapper.delete(querySchedule);
                scheduleXxljobApi.delXxljobInfo(rpa.getJobInfoId());
                QueryWrapper<SchedUserMap> querySchedUser = new QueryWrapper<SchedUserMap>();
                querySchedUser.eq("SCHED_ID", rpa.getId());
                schedUserMapMapper.delete(querySchedUser);
                processScheduleMapper.deleteById(rpa.getId());
            }
            //处理预授权用户
            QueryWrapper<ProcUserMap> queryWrapper = new QueryWrapper<ProcUserMap>();
            queryWrapper.eq("PROC_CODE", ver.getProcCode());
            procUserMapMapper.delete(queryWrapper);

            QueryWrapper<RpaJob> queryWrapperJob = new QueryWrapper<>();
            queryWrapperJob.eq("PROC_CODE", ver.getProcCode());
            queryWrapperJob.eq("PROC_VER", ver.getProcVer());
            queryWrapperJob.eq("STATUS", RpaJobStatus.PENDING.getCode());
            List<RpaJob> rpaJobList = rpaJobMapper.selectList(queryWrapperJob);
            for (RpaJob job : rpaJobList) {
                boolean isExist = robotPendingJobCache.checkHasJob(job.getJobNo(), null);
                if (isExist) {
                    continue;
                }
                JobStatusFullInofBuilder builder = JobStatusFullInofBuilder.newBuilder(job.getId(),job.getJobNo(),RpaJobStatus.CANCELLED.getCode(),now);
                builder.endTime(now);
                jobStatusCache.chacheStatus(builder.build(), this.getClass().getName());
            }
        }
        ver.setWorkStatus(verNewStatus);
        ver.setStatusCtime(now);
        ver.setModifyTime(now);
        processesVersMapper.updateById(ver);

        //修改流程状态
        QueryWrapper<ProcessesVers> queryWrapperVer = new QueryWrapper<>();
        queryWrapperVer.eq("PROC_CODE", ver.getProcCode());
        queryWrapperVer.eq("WORK_STATUS", ProcessesStatus.RELEASE.getCode());
        // The counts run after the version update, so they reflect the new status. Precedence is
        // RELEASE over PRE_RELEASE over EDIT, and the process row is written only when the derived
        // status differs.
        Long verCount = processesVersMapper.selectCount(queryWrapperVer);

        QueryWrapper<ProcessesVers> queryVer = new QueryWrapper<>();
        queryVer.eq("PROC_CODE",ver.getProcCode());
        queryVer.eq("WORK_STATUS", ProcessesStatus.PRE_RELEASE.getCode());
        Long preCount = processesVersMapper.selectCount(queryVer);

        String procOldStatus= processOne.getWorkStatus();
        String procNewStatus=null;
        //修改流程后状态要根据目前流程版本的最高状态来改变流程状态
        if (verCount > 0){
            procNewStatus = ProcessesStatus.RELEASE.getCode();
        }else if(preCount > 0) {
            procNewStatus = ProcessesStatus.PRE_RELEASE.getCode();
        }else {
            procNewStatus = ProcessesStatus.EDIT.getCode();
        }
        if (!procNewStatus.equals(procOldStatus)) {
            processOne.setWorkStatus(procNewStatus);
            processOne.setStatusCtime(now);
            processOne.setModifyTime(now);
            processesMapper.updateById(processOne);
        }
        //发通知
        sendAlert(verStatus,verNewStatus,procOldStatus,procNewStatus,processOne, ver);
        //记录操作日志
        saveOptLog(verStatus,verNewStatus,procOldStatus,procNewStatus,processOne, ver, statusDate);
    }

    @Override
    public String verPrompt(ProcessesVers processesVers) {
        // Same prompt as procVerPrompt, built from a version entity: schedule count, then the
        // count of pending jobs not held by the robot cache.
        QueryWrapper<RpaProcessSchedule> queryWrapper = new QueryWrapper<>();
        queryWrapper.eq("PROC_CODE", processesVers.getProcCode());
        queryWrapper.eq("PROC_VER", processesVers.getProcVer());
        Long count = processScheduleMapper.selectCount(queryWrapper);

        QueryWrapper<RpaJob> jobQueryWrapper = new QueryWrapper<RpaJob>();
        jobQueryWrapper.eq("PROC_CODE",processesVers.getProcCode());
        jobQueryWrapper.eq("PROC_VER",processesVers.getProcVer());
        jobQueryWrapper.eq("STATUS",RpaJobStatus.PENDING.getCode());
        List<RpaJob> rpaJobList = rpaJobMapper.selectList(jobQueryWrapper);
        int jobCount = 0;
        if (rpaJobList!=null && rpaJobList.size()>0) {
            for (RpaJob job : rpaJobList) {
                boolean isExist = robotPendingJobCache.checkHasJob(job.getJobNo(), null);
                if (isExist) {
                    continue;
                }
                jobCount++;
            }
        }
        return SpringUtils.getMessage(I18nKeyEnums.HEAD_COMMON.getKey() + I18nKeyEnums.COMMON_PROC_VER_RETURN.getKey(),count, jobCount);
    }

    private void sendAlert(String verStatus,String verNewStatus, String procOldStatus, String procNewStatus,
                           Processes processOne,  ProcessesVers vers) {
        Timestamp now = DateUtils.getTimestamp();
        String alertModel = null;
        String keyStatus = null;
        String oldStatus = null, newStatus = null;

        // When the process status did not change, the version pair decides and the alert is
        // labeled a version update. Otherwise the process pair decides and the label is a process
        // update. Example: version RELEASE to EDIT while the process goes RELEASE to PRE_RELEASE
        // gives the pair RELEASE to PRE_RELEASE, which matches no branch, so no alert is sent.
        if (procNewStatus.equals(procOldStatus)){
            alertModel = SpringUtils.getMessage(I18nKeyEnums.HEAD_VO_STATUS.getKey() + I18nKeyEnums.ALERT_VERSION_STATUS_UPDATE.getKey());
            oldStatus = verStatus;
            newStatus = verNewStatus;
            keyStatus = I18nKeyEnums.ALERT_VERSION_STATUS_UPDATE.getKey();
        } else {
            alertModel = SpringUtils.getMessage(I18nKeyEnums.HEAD_VO_STATUS.getKey() + I18nKeyEnums.ALERT_PROCESS_STATUS_UPDATE.getKey());
            oldStatus = procOldStatus;
            newStatus = procNewStatus;
            keyStatus = I18nKeyEnums.ALERT_PROCESS_STATUS_UPDATE.getKey();
        }
        // EDIT to PRE_RELEASE asks the process owner to review, and is skipped when the process
        // has no owner id.
        if ((ProcessesStatus.EDIT.getCode().equals(oldStatus))
                && ProcessesStatus.PRE_RELEASE.getCode().equals(newStatus)){
            //从编辑转预发布需要通知流程的负责人进行审核
            if ( null != processOne.getOwberUserId()) {
                Alerts alerts = new Alerts();
                alerts.setAlertDesc(ResultStatus.PROC_PROCESS.getMsg() + processOne.getProcName()
                        + ResultStatus.PROC_VERSION.getMsg() + vers.getProcVer()
                        + ResultStatus.PROC_MODERATED.getMsg());
                alerts.setAlertLevel("info");
                alerts.setAlertModule(alertModel);
                alerts.setAlertStatus("unsent");
                alerts.setAlertUserid(processOne.getOwberUserId());
                alerts.setAlertModuleKey(keyStatus);
                alerts.setAlertTime(now);
                alerts.setCreateTime(now);
                alerts.setModifyTime(now);
                alerts.setSendApply(false);
                alerts.setSendDeveloper(false);
                alerts.setSendManager(false);
                alerts.setSendOwner(true);

                //邮箱发送时的内容
                alerts.setAlertEmailDesc(ResultStatus.PROC_OWNER.getMsg() + processOne.getOwberUser() + "。" + alerts.getAlertDesc());
                alertQueueProducer.pushAlerts(alerts);
            }

        } else if (((ProcessesStatus.EDIT.getCode().equals(oldStatus) || ProcessesStatus.PRE_RELEASE.getCode().equals(oldStatus))
                && (ProcessesStatus.RELEASE.getCode().equals(newStatus)))){
            String devUserName = processOne.getDeveloperUser();
            User devUser = userMapper.getByUserName(devUserName);
            if(null != devUser) {
                Alerts alerts = new Alerts();
                alerts.setAlertDesc(ResultStatus.PROC_PROCESS.getMsg() + processOne.getProcName()
                        + ResultStatus.PROC_VERSION.getMsg() + vers.getProcVer()
                        + ResultStatus.PROC_EXAMINATION_PASSED.getMsg());
                alerts.setAlertLevel("info");
                alerts.setAlertModule(alertModel);
                alerts.setAlertStatus("unsent");
                alerts.setAlertUserid(devUser.getId());
                alerts.setAlertTime(now);
                alerts.setCreateTime(now);
                alerts.setModifyTime(now);
                alerts.setSendApply(false);
                alerts.setSendDeveloper(true);
                alerts.setSendManager(false);
                alerts.setSendOwner(false);
                alerts.setAlertModuleKey(keyStatus);
                alerts.setAlertEmailDesc(ResultStatus.PROC_DEVELOPER.getMsg() + devUser.getUserName() + "。" + alerts.getAlertDesc());
                alertQueueProducer.pushAlerts(alerts);
            }

        } else if (ProcessesStatus.PRE_RELEASE.getCode().equals(oldStatus) && ProcessesStatus.EDIT.getCode().equals(newStatus)) {

            //发送退回流程版本通知，通知流程的开发者
            String devUserName = processOne.getDeveloperUser();
            User devUser = userMapper.getByUserName(devUserName);
            if(null != devUser) {
                Alerts alerts = new Alerts();
                alerts.setAlertDesc(ResultStatus.PROC_PROCESS.getMsg() + processOne.getProcName()
                        + ResultStatus.PROC_VERSION.getMsg() + vers.getProcVer()
                        + ResultStatus.PROC_AUDIT_FAILED.getMsg());
                alerts.setAlertLevel("warn");
                alerts.setAlertModule(alertModel);
                alerts.setAlertStatus("unsent");
                alerts.setAlertUserid(devUser.getId());
                alerts.setAlertTime(now);
                alerts.setCreateTime(now);
                alerts.setModifyTime(now);
                alerts.setSendApply(false);
                alerts.setSendDeveloper(true);
                alerts.setAlertModuleKey(keyStatus);
                alerts.setSendManager(false);
                alerts.setSendOwner(false);
                alerts.setAlertEmailDesc(ResultStatus.PROC_DEVELOPER.getMsg() + devUser.getUserName() + "。" + alerts.getAlertDesc());
                alertQueueProducer.pushAlerts(alerts);
            }

        } else if (ProcessesStatus.RELEASE.getCode().equals(oldStatus) && (ProcessesStatus.EDIT.getCode().equals(newStatus))) {
            //版本退回，需要发通知，告诉预授权用户和开发者该版本已经被退回，不能再使用了
            String devUserName = processOne.getDeveloperUser();
            User devUser = userMapper.getByUserName(devUserName);
            if(null != devUser) {
                Alerts alerts = new Alerts();
                alerts.setAlertDesc(ResultStatus.PROC_PROCESS.getMsg() + processOne.getProcName()
                        + ResultStatus.PROC_VERSION.getMsg() + vers.getProcVer()
                        + ResultStatus.PROC_RETURNED.getMsg());
                alerts.setAlertLevel("warn");
                alerts.setAlertModule(alertModel);
                alerts.setAlertStatus("unsent");
                alerts.setAlertUserid(devUser.getId());
                alerts.setAlertTime(now);
                alerts.setCreateTime(now);
                alerts.setModifyTime(now);
                alerts.setSendApply(false);
                alerts.setSendDeveloper(true);
                alerts.setSendManager(false);
                alerts.setAlertModuleKey(keyStatus);
                alerts.setSendOwner(false);
                alerts.setAlertEmailDesc(ResultStatus.PROC_DEVELOPER.getMsg() + devUser.getUserName() + "。" + alerts.getAlertDesc());
                alertQueueProducer.pushAlerts(alerts);
            }
            //查找流程授权用户
            Map<Long, String> applyUserMap = new HashMap<>();
            String procCode = processOne.getProcCode();
            QueryWrapper<ProcUserMap> mapWrapper = new QueryWrapper<>();
            mapWrapper.eq("PROC_CODE", procCode);
            List<ProcUserMap> applyMap = procUserMapMapper.selectList(mapWrapper);
            for (ProcUserMap oneMap : applyMap) {
                Long oneApplyId = oneMap.getUserId();
                String orgCode = oneMap.getOrgCode();
                if (null != oneApplyId) {
                    User user = userMapper.selectById(oneApplyId);
                    applyUserMap.put(user.getId(), user.getUserName());
                } else if (StringUtils.isNotBlank(orgCode)) {
                    QueryWrapper<User> userWrapper = new QueryWrapper<>();
                    userWrapper.likeRight("ORG_CODE", orgCode);
                    List<User> applyUserList = userMapper.selectList(userWrapper);
                    for (User user : applyUserList) {
                        applyUserMap.put(user.getId(), user.getUserName());
                    }
                }

            }
            for (Map.Entry<Long, String> applyEntry : applyUserMap.entrySet()) {
                Alerts alerts = new Alerts();
                alerts.setAlertDesc( ResultStatus.PROC_PROCESS.getMsg() + processOne.getProcName()
                        + ResultStatus.PROC_RETURNED.getMsg());
                alerts.setAlertLevel("warn");
                alerts.setAlertModule(alertModel);
                alerts.setAlertStatus("unsent");
                alerts.setAlertUserid(applyEntry.getKey());
                alerts.setAlertTime(now);
                alerts.setCreateTime(now);
                alerts.setModifyTime(now);
                alerts.setAlertModuleKey(keyStatus);

                alerts.setSendApply(true);
                alerts.setSendDeveloper(false);
                alerts.setSendManager(false);
                alerts.setSendOwner(false);
                alerts.setAlertEmailDesc(ResultStatus.PROC_APPLY.getMsg() + applyEntry.getValue() + "。" + alerts.getAlertDesc());
                alertQueueProducer.pushAlerts(alerts);
            }
        }
    }

    private void saveOptLog(String verStatus, String verNewStatus, String procOldStatus, String procNewStatus,
                            Processes processOne, ProcessesVers vers, Timestamp statusTime) {
        // Nothing is logged when the version status is unchanged. The operator fields are never
        // set here, and the target type follows the same process-versus-version choice as
        // sendAlert.
        if (verStatus.equals(verNewStatus)) {
            return;
        }
        String oldStatus = null, newStatus = null;
        RpaProcOptLog optLog = new RpaProcOptLog();
        if (procNewStatus.equals(procOldStatus)){
            optLog.setTargetType(TargetType.VER.getCode());
            oldStatus = verStatus;
            newStatus = verNewStatus;
        } else {
            optLog.setTargetType(TargetType.PROC.getCode());
            oldStatus = procOldStatus;
            newStatus = procNewStatus;
        }
        // EDIT to PRE_RELEASE fills the process fields only when the owner id is set. The log is
        // saved in either case.
        if ((ProcessesStatus.EDIT.getCode().equals(oldStatus))
                && ProcessesStatus.PRE_RELEASE.getCode().equals(newStatus)){
            //从编辑转预发布
            if ( null != processOne.getOwberUserId()) {

                optLog.setDeveloperUser(processOne.getDeveloperUser());
                optLog.setOwberUser(processOne.getOwberUser());
                optLog.setOwberUserId(processOne.getOwberUserId());
                optLog.setProcCode(processOne.getProcCode());
                optLog.setOrgCode(processOne.getOrgCode());
                optLog.setProcName(processOne.getProcName());
                optLog.setProcVer(vers.getProcVer());
                optLog.setOptDesc(processOne.getProcName()+"_"+vers.getProcVer() +
                        pRpaProcOptLogService.getOptDesc(ProcessesStatus.EDIT, ProcessesStatus.PRE_RELEASE));

                optLog.setOptType(LogOptType.RELEASE.getCode());
            }
        } else if (ProcessesStatus.EDIT.getCode().equals(oldStatus) &&
                ProcessesStatus.RELEASE.getCode().equals(newStatus)){
            optLog.setDeveloperUser(processOne.getDeveloperUser());
            optLog.setOwberUser(processOne.getOwberUser());
            optLog.setOwberUserId(processOne.getOwberUserId());
            optLog.setProcCode(processOne.getProcCode());
            optLog.setProcName(processOne.getProcName());
            optLog.setProcVer(vers.getProcVer());
            optLog.setOrgCode(processOne.getOrgCode());
            // For approvals and rejections, AuthTime is the interval from the version's previous
            // status time up to now.
            long time =  DateUtils.getIntervals(DateUtils.getTimestamp(), statusTime);
            optLog.setAuthTime(time);
            optLog.setOptDesc(processOne.getProcName()+"_"+vers.getProcVer() +
                    pRpaProcOptLogService.getOptDesc(ProcessesStatus.EDIT, ProcessesStatus.RELEASE));

            optLog.setOptType(LogOptType.APPR.getCode());
        } else if (ProcessesStatus.PRE_RELEASE.getCode().equals(oldStatus) && ProcessesStatus.EDIT.getCode().equals(newStatus)) {

            optLog.setDeveloperUser(processOne.getDeveloperUser());
            optLog.setOwberUser(processOne.getOwberUser());
            optLog.setOwberUserId(processOne.getOwberUserId());
            optLog.setProcCode(processOne.getProcCode());
            optLog.setProcName(processOne.getProcName());
            optLog.setProcVer(vers.getProcVer());
            optLog.setOrgCode(processOne.getOrgCode());
            long time =  DateUtils.getIntervals(DateUtils.getTimestamp(), statusTime);
            optLog.setAuthTime(time);
            optLog.setOptDesc(processOne.getProcName()+"_"+vers.getProcVer() +
                    pRpaProcOptLogService.getOptDesc(ProcessesStatus.PRE_RELEASE, ProcessesStatus.EDIT));

            optLog.setOptType(LogOptType.REJECT.getCode());
        } else if (ProcessesStatus.PRE_RELEASE.getCode().equals(oldStatus) &&
                ProcessesStatus.RELEASE.getCode().equals(newStatus)){
            optLog.setDeveloperUser(processOne.getDeveloperUser());
            optLog.setOwberUser(processOne.getOwberUser());
            optLog.setOwberUserId(processOne.getOwberUserId());
            optLog.setProcCode(processOne.getProcCode());
            optLog.setProcName(processOne.getProcName());
            optLog.setProcVer(vers.getProcVer());
            optLog.setOrgCode(processOne.getOrgCode());
            long time =  DateUtils.getIntervals(DateUtils.getTimestamp(), statusTime);
            optLog.setAuthTime(time);
            optLog.setOptDesc(processOne.getProcName()+"_"+vers.getProcVer() +
                    pRpaProcOptLogService.getOptDesc(ProcessesStatus.PRE_RELEASE, ProcessesStatus.RELEASE));

            optLog.setOptType(LogOptType.APPR.getCode());
        } else if (ProcessesStatus.RELEASE.getCode().equals(oldStatus) && ProcessesStatus.PRE_RELEASE.getCode().equals(newStatus)) {
            //不记录数据
            return;
        } else if (ProcessesStatus.RELEASE.getCode().equals(oldStatus) &&(ProcessesStatus.EDIT.getCode().equals(newStatus))) {
            optLog.setDeveloperUser(processOne.getDeveloperUser());
            optLog.setOwberUser(processOne.getOwberUser());
            optLog.setOwberUserId(processOne.getOwberUserId());
            optLog.setProcCode(processOne.getProcCode());
            optLog.setOrgCode(processOne.getOrgCode());
            optLog.setProcName(processOne.getProcName());
            optLog.setProcVer(vers.getProcVer());
            optLog.setOptDesc(processOne.getProcName()+"_"+vers.getProcVer() +
                    pRpaProcOptLogService.getOptDesc(ProcessesStatus.RELEASE, ProcessesStatus.EDIT));

            optLog.setOptType(LogOptType.BACK.getCode());
        }
        // Reached by every pair except RELEASE to PRE_RELEASE. Pairs that match no branch save a
        // log holding only the target type.
        pRpaProcOptLogService.saveRpaProcOptLog(optLog);
    }

    @Override
    public List<String> queryProVerStatus(String procCode) {
        return processesVersMapper.queryProVerStatus(procCode);
    }

    @Override
    public String getLastVersion(String procCode) {
        // Returns the version that sorts highest by PROC_VER under the database's ordering. At
        // least one version must exist for the code, since the result is dereferenced without a
        // check.
        QueryWrapper<ProcessesVers> versQueryWrapper = new QueryWrapper<ProcessesVers>().eq("PROC_CODE",procCode).orderByDesc("PROC_VER").last("LIMIT 1");
        ProcessesVers processesVers = processesVersMapper.selectOne(versQueryWrapper);
        return processesVers.getProcVer();
    }

    @Override
    public void delProcVerDeveloperUser(String userName) {
        processesVersMapper.delProcVerDeveloperUser(userName);
    }
}
