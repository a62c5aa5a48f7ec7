/*
 * Serves the robot-facing API. It lists libraries, licenses and the process versions an agent
 * should hold, answers robot heartbeats with a run, stop or nothing action, and records offline
 * session uploads. It also creates manual and redo jobs, switches an agent's identity, builds an
 * organisation tree and extracts run parameters from a process package. Heartbeats flow from
 * robotsHeart or robotsOrAssistantHeart through a next-job method that either pops a job from
 * JobQueueProducer or asks it which running job to stop, and the VO built there becomes the
 * response. The CdaAgent passed in is shared mutable state: its data status is set from the
 * report, may switch to running when a job is dispatched, and is then written to RobotApiCache and
 * queued on AgentChangeOffer. Process lists merge processes chosen by identity or organisation
 * with versions pinned by enabled schedules, de-duplicated on code and version.
 */
package com.calvizo.rapi.service.impl;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.io.IoUtil;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.calvizo.apply.mapper.TRpaProcApplyColMapper;
import com.calvizo.apply.model.TRpaProcApplyCol;
import com.calvizo.common.ResultStatus;
import com.calvizo.common.base.service.impl.IBaseServiceImpl;
import com.calvizo.common.base.sys.license.LicenseCache;
import com.calvizo.common.base.sys.license.LicenseComparator;
import com.calvizo.common.exception.ISearchException;
import com.calvizo.common.redis.RedisLock;
import com.calvizo.common.util.DateUtils;
import com.calvizo.common.util.RobotApiCache;
import com.calvizo.config.AbilityConfig;
import com.calvizo.config.CompliantConfig;
import com.calvizo.config.FileConfig;
import com.calvizo.config.ServerConfig;
import com.calvizo.rapi.model.vo.BaseRapiResultVo;
import com.calvizo.rapi.model.vo.JobRealRedoVo;
import com.calvizo.rapi.model.vo.PendingRapiResultVo;
import com.calvizo.rapi.model.vo.RunningRapiResultVo;
import com.calvizo.rapi.service.RobotApiService;
import com.calvizo.rapi.utils.ApiParamsConstant;
import com.calvizo.rpa.enums.ProcessesStatus;
import com.calvizo.rpa.enums.RobotDataStatus;
import com.calvizo.rpa.enums.RobotRange;
import com.calvizo.rpa.enums.RpaJobStatus;
import com.calvizo.rpa.jobstatus.utils.JobStatusCacheOffer;
import com.calvizo.rpa.mapper.CdaAgentMapper;
import com.calvizo.rpa.mapper.ProcUserMapMapper;
import com.calvizo.rpa.mapper.ProcessScheduleMapper;
import com.calvizo.rpa.mapper.ProcessesMapper;
import com.calvizo.rpa.mapper.ProcessesVersMapper;
import com.calvizo.rpa.mapper.RpaJobMapper;
import com.calvizo.rpa.mapper.RpaLibraryMapper;
import com.calvizo.rpa.message.AgentChangeOffer;
import com.calvizo.rpa.message.JobQueueBean;
import com.calvizo.rpa.message.JobQueueProducer;
import com.calvizo.rpa.message.JobStopOffer;
import com.calvizo.rpa.model.CdaAgent;
import com.calvizo.rpa.model.Processes;
import com.calvizo.rpa.model.ProcessesVers;
import com.calvizo.rpa.model.RpaJob;
import com.calvizo.rpa.model.RpaLibrary;
import com.calvizo.rpa.model.RpaProcessSchedule;
import com.calvizo.rpa.model.ScenesAgentProc;
import com.calvizo.rpa.model.vo.HandSaveJobVo;
import com.calvizo.rpa.model.vo.OrgVo;
import com.calvizo.rpa.model.vo.RapiRobotVo;
import com.calvizo.rpa.service.ScenesAgentProcService;
import com.calvizo.rpa.utils.ClientVerUtils;
import com.calvizo.rpa.utils.ProcVerComparator;
import com.calvizo.sauth.mapper.MenuMapper;
import com.calvizo.sauth.mapper.OrgDefMapper;
import com.calvizo.sauth.mapper.RoleMenuRefMapper;
import com.calvizo.sauth.mapper.UserMapper;
import com.calvizo.sauth.model.Menu;
import com.calvizo.sauth.model.OrgDef;
import com.calvizo.sauth.model.RoleMenuRef;
import com.calvizo.sauth.model.User;
import com.calvizo.sauth.model.vo.UserDetailsVo;
import com.calvizo.session.mapper.CdaSessionOffLineMapper;
import com.calvizo.session.model.CdaSessionOffLine;
import com.calvizo.sys.model.License;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class RobotApiServiceImpl extends IBaseServiceImpl implements RobotApiService {

    /**
     * Supplies package locations: getIpkgUrl prefixes the download paths sent to robots,
     * getIpkgPath locates package files on local disk for sizes and extraction, and getIpkgDirPath
     * is the root folder for extracted packages.
     */
    @Autowired
    private FileConfig fileConfig;
    /**
     * Keeps the CdaAgent per communication token. robotIdentity and both heartbeat methods put the
     * modified agent back, so later requests on the same token read the new identity, status and
     * heartbeat time.
     */
    @Autowired
    private RobotApiCache robotApiCache;
    /**
     * Source of license state: queryAvailRobotLic for getLicenseMessage, platIsActive for the
     * platform-wide checks, and isValid for the agent's own license serial.
     */
    @Autowired
    private LicenseCache licenseCache;
    @Autowired
    private CdaAgentMapper cdaAgentMapper;
    @Autowired
    private RpaLibraryMapper rpaLibraryMapper;
    /**
     * Job queue access: popJob hands out the next pending job for a free agent, returnJobStopping
     * tells whether the job a running agent reports must be stopped, and addJob enqueues the job
     * built by realRedo.
     */
    @Autowired
    private JobQueueProducer jobQueueProducer;
    @Autowired
    private RpaJobMapper rpaJobMapper;
    @Autowired
    private CdaSessionOffLineMapper cdaSessionOffLineMapper;
    /**
     * Supplies the HTTPS flag checked by robotsUpInfo, the HTTP URL it returns, and the HTTP base
     * path under which upCommit looks for uploaded files.
     */
    @Autowired
    private ServerConfig serverConfig;
    @Autowired
    private UserMapper userMapper;
    @Autowired
    private ProcessesMapper processesMapper;
    @Autowired
    private ProcessScheduleMapper processScheduleMapper;
    @Autowired
    private ProcessesVersMapper processesVersMapper;
    @Autowired
    private OrgDefMapper orgDefMapper;
    @Autowired
    private ProcUserMapMapper procUserMapMapper;
    /**
     * Injected by name with the same mapper type as processesMapper. run uses this field only for
     * getOrgCodeUserName, while saveJob and realRedo also read the process row through it.
     */
    @Resource
    private ProcessesMapper processMapper;
    @Resource
    private RoleMenuRefMapper roleMenuRefMapper;
    @Resource
    private TRpaProcApplyColMapper tRpaProcApplyColMapper;
    /**
     * Guards robotsUpInfo so that a session number is registered by one request at a time.
     */
    @Autowired
    private RedisLock redisLock;
    /**
     * Receives agent id, heartbeat time and status whenever a heartbeat changes them; this class
     * writes nothing to the agent table for heartbeats directly.
     */
    @Autowired
    private AgentChangeOffer agentChangeOffer;
    /**
     * Receives the extended agent number together with the job number just dispatched to that
     * agent, or null when getNextJob found none.
     */
    @Autowired
    private JobStopOffer jobStopOffer;
    @Autowired
    private MenuMapper menuMapper;
    /**
     * Records each dispatch with job id and number, the agent's extended number and alias, the job
     * time and the heartbeat timestamp.
     */
    @Autowired
    private JobStatusCacheOffer jobStatusCacheOffer;
    /**
     * Holds the binding of scene agents to a process; a binding row stores the robot number
     * wrapped in hyphens.
     */
    @Autowired
    private ScenesAgentProcService scenesAgentProcService;

    /**
     * 获取RPA依赖库列表
     */
    @Override
    public List<RpaLibrary> getRpaLibList(String libCode, String libVer, String clientSeries, Integer operatingSystem) {
        // All filtering by code, version, client series and operating system happens in the
        // mapper's query, and null arguments are passed through unchanged.
        return rpaLibraryMapper.getRpaLibList(libCode, libVer, clientSeries, operatingSystem);
    }

    /**
     * Returns one map per license holding serial, expiry, used and total robots, customer and
     * license time. The available licenses are sorted with LicenseComparator; a user holding any
     * manager identity sees all of them, anyone else only the first after sorting. With no
     * available license the result is empty and the identity check is skipped. Otherwise a user
     * without identity menus gets UNAUTHORIZED.
     */
    @Override
    public List<Map<String, Object>> getLicenseMessage(String robotNo, UserDetailsVo tokenUser) {

        List<Map<String, Object>> licList = new ArrayList<>();
        List<License> list = licenseCache.queryAvailRobotLic();
        List<License> tempList = new ArrayList<>();
        if (null != list && !list.isEmpty()) {
            // The sort decides which single license a non-manager receives, since that branch
            // takes element zero.
            Collections.sort(list, new LicenseComparator());
            boolean isManage = false;
            List<Menu> idenList = tokenUser.getIdenMenuList();
            if (null == idenList || idenList.isEmpty()) {
                throw new ISearchException(ResultStatus.UNAUTHORIZED);
            }
            // One manager identity among the user's menus is enough; the loop stops at the first
            // match.
            for (Menu idenMenu : idenList) {
                if (Menu.hasManager(idenMenu.getId())) {
                    isManage = true;
                    break;
                }
            }
            if (isManage) {
                tempList = list;
            } else {
                // Indexing is safe because this block runs only for a non-empty list.
                tempList.add(list.get(0));
            }
        }

        for (License lic : tempList) {
            Map<String, Object> map = new HashMap<>();
            map.put("licSn", lic.getLicSn());
            map.put("dateExpiry", lic.getDateExpiry());
            map.put("usedRobots", lic.getUsedRobots());
            map.put("totalRobots", lic.getTotalRobots());
            map.put("custName", lic.getCustName());
            map.put("licTime", lic.getLicTime());
            licList.add(map);
        }
        return licList;
    }

    /**
     * 获取期望流程List
     */
    @Override
    public List<Map<String, Object>> procListOld(CdaAgent cdaAgent, Map<String, Object> params) {
        // Builds, from a raw parameter map, the list of process entries an agent should hold. A
        // scene agent on client series RPA22.1 receives only its bound process. Other agents
        // receive processes chosen by organisation, by schedules in the requested run mode, or by
        // every identity of their linked user's role. Each process is reduced to one version, and
        // versions pinned by schedules are added after them. Every entry carries name, code,
        // download URL, version, publish time, size, run mode, change log, and the assistant and
        // start-up flags.
        List<Map<String, Object>> resultList = new ArrayList<>();
        // returnProcRunMode keeps the value exactly as sent, possibly null or blank, and is echoed
        // in every entry. procRunMode falls back to "all" only for choosing the query branch.
        String procRunMode = MapUtils.getString(params, ApiParamsConstant.PROC_RUN_MODE.getParamKey());
        String returnProcRunMode = procRunMode;
        if (StringUtils.isBlank(procRunMode)) {
            procRunMode = "all";
        }
        String agentNo = cdaAgent.getAgentNo();
        String agentOrgCode = cdaAgent.getOrgCode();
        String clientVer = cdaAgent.getClientSeries();
        //情景录制机器人新增流程下发，情景录制机器人固定clientSeries = "RPA22.1",情景录制场景只能有一个主流程，无计划任务属性
        if ("RPA22.1".equals(clientVer) && "scenes".equals(cdaAgent.getAgentType())) {
            QueryWrapper<ScenesAgentProc> query = new QueryWrapper<>();
            // Bindings store robot numbers wrapped in hyphens, so agent A01 is matched as "-A01-".
            // limit 1 keeps a single binding if several exist.
            query.eq("ROBOTS_NO", "-" + agentNo + "-");
            query.last("limit 1");
            ScenesAgentProc agentProc = scenesAgentProcService.getOne(query);
            if (null != agentProc) {
                String procCode = agentProc.getProcCode();
                String procVer = agentProc.getProcVer();
                Map<String, Object> verQueryParams = new HashMap<>();
                verQueryParams.put("procCode", procCode);
                verQueryParams.put("procVer", procVer);
                verQueryParams.put("workStatus", ProcessesStatus.RELEASE.getCode());
                // The version must match the bound code and version and carry the release status
                // passed as workStatus. The process row supplies the assistant and start-up flags.
                ProcessesVers procVerObj = processesVersMapper.selectByCVRelease(verQueryParams);
                QueryWrapper<Processes> procQuery = new QueryWrapper<>();
                procQuery.eq("PROC_CODE", procCode);
                procQuery.last("limit 1");
                Processes proc = processesMapper.selectOne(procQuery);
                Map<String, Object> onePorcVer = new HashMap<>();
                onePorcVer.put("proc_name", procVerObj.getProcName());
                onePorcVer.put("proc_code", procVerObj.getProcCode());
                onePorcVer.put("proc_file", fileConfig.getIpkgUrl() + procVerObj.getProcFile());
                onePorcVer.put("proc_ver", procVerObj.getProcVer());
                onePorcVer.put("publish", DateUtils.formatDate(procVerObj.getPublishTime()));
                onePorcVer.put("file_size", procVerObj.getFileSize());
                onePorcVer.put("proc_run_mode", returnProcRunMode);
                onePorcVer.put("proChange", procVerObj.getProChange());
                onePorcVer.put("is_assistant", proc.getIsAssistant());
                onePorcVer.put("is_start_up", proc.getIsStartUp());
                resultList.add(onePorcVer);
            }
        } else {
            // Only an agent whose manager flag is explicitly false is tied to a user account,
            // found by using the agent number as user name. A null flag is treated like a manager
            // and leaves user null. A non-manager agent without such an account receives an empty
            // list.
            User user = null;
            //任意关联一个账号取其agent身份
            if (Boolean.FALSE.equals(cdaAgent.getIsManager())) {
                QueryWrapper<User> userWarpper = new QueryWrapper<>();
                userWarpper.eq("USER_NAME", agentNo);
                user = userMapper.selectOne(userWarpper);
                if (null == user) {
                    return resultList;
                }
            }
            List<Processes> allProcList = new ArrayList<>();
            List<RpaProcessSchedule> allProcSchList = new ArrayList<>();
            //该用户是否为开发者
            boolean isDeveloper = false;
            // Without a linked user, selection depends on the run mode and the agent's
            // organisation. Schedules are gathered only in this branch, so the schedule loop
            // further down has entries only for agents without a linked user.
            if (null == user) {
                if ("all".equals(procRunMode)) {
                    // With no organisation, every released process of series RPA9 is offered,
                    // whatever the agent's own series is.
                    if (StringUtils.isBlank(agentOrgCode)) {
                        QueryWrapper<Processes> procWrapper = new QueryWrapper<>();
                        procWrapper.eq("CLIENT_SERIES", "RPA9");
                        procWrapper.eq("WORK_STATUS", ProcessesStatus.RELEASE.getCode());
                        List<Processes> tmpProcList = processesMapper.selectList(procWrapper);
                        allProcList.addAll(tmpProcList);
                    } else {
                        QueryWrapper<Processes> procWrapper = new QueryWrapper<>();
                        procWrapper.eq("WORK_STATUS", ProcessesStatus.RELEASE.getCode());
                        // INSTR(agentOrg, ORG_CODE) = 1 means the process organisation code is a
                        // leading part of the agent's code: an agent in 001002 matches processes
                        // of 001 and of 001002, but not of 002.
                        procWrapper.apply("INSTR({0}, ORG_CODE) = 1", agentOrgCode);
                        compliantQuery(procWrapper, clientVer, cdaAgent.getOperatingSystem());
                        List<Processes> tmpProcList = processesMapper.selectList(procWrapper);
                        allProcList.addAll(tmpProcList);
                    }
                } else {
                    // FIND_IN_SET treats EXEC_ROBOTS_NO as a comma-separated list of
                    // hyphen-wrapped numbers, so "-A01-,-A02-" matches agent A02. All three
                    // schedule queries also require the same series, run mode and enabled status.
                    QueryWrapper<RpaProcessSchedule> schWrapper = new QueryWrapper<>();
                    schWrapper.eq("CLIENT_SERIES", clientVer);
                    schWrapper.eq("RUN_MODE", procRunMode);
                    schWrapper.eq("STATUS", RpaProcessSchedule.Enable);
                    schWrapper.apply("FIND_IN_SET({0}, EXEC_ROBOTS_NO)", "-" + agentNo + "-");
                    List<RpaProcessSchedule> agentSchList = processScheduleMapper.selectList(schWrapper);
                    allProcSchList.addAll(agentSchList);

                    // Schedules aimed at all robots are added to those naming this agent. With an
                    // organisation, both all-robot and department-wide schedules are taken,
                    // limited to schedules whose organisation code is a leading part of the
                    // agent's code.
                    if (StringUtils.isBlank(agentOrgCode)) {
                        schWrapper = new QueryWrapper<>();
                        schWrapper.eq("CLIENT_SERIES", clientVer);
                        schWrapper.eq("RUN_MODE", procRunMode);
                        schWrapper.eq("STATUS", RpaProcessSchedule.Enable);
                        schWrapper.eq("EXEC_ROBOTS_NO", RobotRange.ALL.getCode());
                        List<RpaProcessSchedule> noDepSchList = processScheduleMapper.selectList(schWrapper);
                        allProcSchList.addAll(noDepSchList);
                    } else {
                        schWrapper = new QueryWrapper<>();
                        schWrapper.eq("CLIENT_SERIES", clientVer);
                        schWrapper.eq("RUN_MODE", procRunMode);
                        schWrapper.eq("STATUS", RpaProcessSchedule.Enable);
                        schWrapper.and(wrapper -> wrapper.eq("EXEC_ROBOTS_NO", RobotRange.ALL.getCode()).or()
                                .eq("EXEC_ROBOTS_NO", RobotRange.DEPTALL.getCode()));
                        schWrapper.apply("INSTR({0}, ORG_CODE) = 1", agentOrgCode);
                        List<RpaProcessSchedule> depSchList = processScheduleMapper.selectList(schWrapper);
                        allProcSchList.addAll(depSchList);
                    }
                }
            } else {
                // A linked user needs a role, whose identities decide the processes. Any run mode
                // other than "all" returns an empty list for linked users.
                Long roleId = user.getRoleId();
                if (null == roleId) {
                    return resultList;
                }
                List<Menu> idenList = menuMapper.queryIdensByRole(roleId);
                if ("all".equals(procRunMode)) {
                    // Every identity of the role contributes, so a role with developer and owner
                    // identities gets both sets; repeats are dropped later by process code.
                    // isDeveloper becomes true if any identity is a developer one, and it then
                    // widens version selection for all collected processes.
                    for (Menu iden : idenList) {
                        if (Menu.hasDeveloper(iden.getId())) {
                            isDeveloper = true;
                            QueryWrapper<Processes> procWrapper = new QueryWrapper<>();
                            compliantQuery(procWrapper, clientVer, cdaAgent.getOperatingSystem());
                            // Developer processes are selected by developer name with no
                            // work-status filter, unlike owner processes, which must be released.
                            procWrapper.eq("DEVELOPER_USER", user.getUserName());
                            List<Processes> tmpProcList = processesMapper.selectList(procWrapper);
                            allProcList.addAll(tmpProcList);
                        } else if (Menu.hasOwner(iden.getId())) {
                            QueryWrapper<Processes> procWrapper = new QueryWrapper<>();
                            compliantQuery(procWrapper, clientVer, cdaAgent.getOperatingSystem());
                            procWrapper.eq("OWBER_USER_ID", user.getId());
                            procWrapper.eq("WORK_STATUS", ProcessesStatus.RELEASE.getCode());
                            List<Processes> tmpProcList = processesMapper.selectList(procWrapper);
                            allProcList.addAll(tmpProcList);
                        } else if (Menu.hasApplyUser(iden.getId())) {
                            // The operating system falls back to 0 when the agent has none, the
                            // same default compliantQuery applies.
                            List<Processes> tmpProcList = processesMapper.selectDistProcs(user, clientVer, cdaAgent.getOperatingSystem() == null ? 0 : cdaAgent.getOperatingSystem());
                            allProcList.addAll(tmpProcList);
                        }
                    }
                } else {
                    return resultList;
                }
            }

            // Each process code is handled once, and the first occurrence wins. Developers may
            // receive the top version among released, edit and pre-release ones; everyone else
            // gets released versions only. The top version is the first after sorting with
            // ProcVerComparator, and a code without a matching version is skipped.
            List<String> procCodeList = new ArrayList<>();
            List<String> codeVerList = new ArrayList<>();
            for (Processes proc : allProcList) {
                String procCode = proc.getProcCode();
                if (procCodeList.contains(procCode)) {
                    continue;
                }
                procCodeList.add(procCode);
                QueryWrapper<ProcessesVers> queryWrapper = new QueryWrapper<>();
                queryWrapper.eq("PROC_CODE", proc.getProcCode());
                if (isDeveloper) {
                    queryWrapper.and(wrapper -> wrapper.eq("WORK_STATUS", ProcessesStatus.RELEASE.getCode()).or()
                            .eq("WORK_STATUS", ProcessesStatus.EDIT.getCode()).or()
                            .eq("WORK_STATUS", ProcessesStatus.PRE_RELEASE.getCode()));
                } else {
                    queryWrapper.eq("WORK_STATUS", ProcessesStatus.RELEASE.getCode());
                }
                List<ProcessesVers> verList = processesVersMapper.selectList(queryWrapper);
                if (null == verList || verList.isEmpty()) {
                    continue;
                }
                Collections.sort(verList, new ProcVerComparator());
                //排序后取第一个版本
                ProcessesVers procVer = verList.get(0);
                Map<String, Object> onePorcVer = new HashMap<>();
                // codeVerList records code:version pairs already sent, e.g. "P1:2.0". A schedule
                // pinning P1 version 2.0 is then skipped below, while one pinning P1 version 1.0
                // adds a second entry for P1.
                String codeVer = procCode + ":" + procVer.getProcVer();
                if (!codeVerList.contains(codeVer)) {
                    codeVerList.add(codeVer);
                }
                onePorcVer.put("proc_name", proc.getProcName());
                onePorcVer.put("proc_code", procVer.getProcCode());
                onePorcVer.put("proc_file", fileConfig.getIpkgUrl() + procVer.getProcFile());
                onePorcVer.put("proc_ver", procVer.getProcVer());
                onePorcVer.put("publish", DateUtils.formatDate(procVer.getPublishTime()));
                onePorcVer.put("file_size", procVer.getFileSize());
                onePorcVer.put("proc_run_mode", returnProcRunMode);
                onePorcVer.put("proChange", procVer.getProChange());
                onePorcVer.put("is_assistant", proc.getIsAssistant());
                onePorcVer.put("is_start_up", proc.getIsStartUp());
                resultList.add(onePorcVer);
            }

            // Caches each process row by code so that several schedules for the same process cost
            // one lookup.
            Map<String, Processes> procMap = new HashMap<>();
            for (RpaProcessSchedule sch : allProcSchList) {
                String procCode = sch.getProcCode();
                String procVer = sch.getProcVer();
                String codeVer = procCode + ":" + procVer;
                if (codeVerList.contains(codeVer)) {
                    continue;
                }
                codeVerList.add(codeVer);
                Map<String, Object> verQueryParams = new HashMap<>();
                verQueryParams.put("procCode", procCode);
                verQueryParams.put("procVer", procVer);
                verQueryParams.put("workStatus", ProcessesStatus.RELEASE.getCode());
                if (isDeveloper) {
                    verQueryParams.put("editStatus", ProcessesStatus.EDIT.getCode());
                    verQueryParams.put("preReleaseStatus", ProcessesStatus.PRE_RELEASE.getCode());
                }
                // The pinned version must meet the statuses passed in the map. A schedule whose
                // version is missing or fails that check yields no entry, but its code:version
                // pair already counts as seen.
                ProcessesVers procVerObj = processesVersMapper.selectByCVRelease(verQueryParams);
                if (null == procVerObj) {
                    continue;
                }
                Processes proc = procMap.get(procCode);
                if (null == proc) {
                    QueryWrapper<Processes> procWrapper = new QueryWrapper<>();
                    procWrapper.eq("PROC_CODE", procCode);
                    proc = processesMapper.selectOne(procWrapper);
                    procMap.put(procCode, proc);
                }
                Map<String, Object> onePorcVer = new HashMap<>();
                onePorcVer.put("proc_name", procVerObj.getProcName());
                onePorcVer.put("proc_code", procVerObj.getProcCode());
                onePorcVer.put("proc_file", fileConfig.getIpkgUrl() + procVerObj.getProcFile());
                onePorcVer.put("proc_ver", procVerObj.getProcVer());
                onePorcVer.put("publish", DateUtils.formatDate(procVerObj.getPublishTime()));
                onePorcVer.put("file_size", procVerObj.getFileSize());
                onePorcVer.put("proc_run_mode", returnProcRunMode);
                onePorcVer.put("proChange", procVerObj.getProChange());
                onePorcVer.put("is_assistant", proc.getIsAssistant());
                onePorcVer.put("is_start_up", proc.getIsStartUp());
                resultList.add(onePorcVer);
            }


        }
        return resultList;
    }

    /**
     * 获取期望流程List
     */
    @Override
    public List<Map<String, Object>> procList(CdaAgent cdaAgent, RapiRobotVo params) {
        // Builds the process list for an agent from a RapiRobotVo. It differs from procListOld in
        // four ways: every scene agent gets its bound process whatever its series, a linked user
        // is served by the agent's current identity only, a manager identity sees processes by
        // organisation prefix, and an optional start-up flag filters the identity queries. Entries
        // also carry the description and, for linked users, whether the user collected the
        // process.
        List<Map<String, Object>> resultList = new ArrayList<>();
        String procRunMode = params.getProc_run_mode();
        String returnProcRunMode = procRunMode;
        // A null start-up flag means no filter; otherwise the identity branches select only
        // processes whose IS_START_UP equals it.
        Boolean isStartUp = params.getIs_start_up();
        if (StringUtils.isBlank(procRunMode)) {
            procRunMode = "all";
        }
        String agentNo = cdaAgent.getAgentNo();
        String agentOrgCode = cdaAgent.getOrgCode();
        Long identity = cdaAgent.getIdentity();
        String clientVer = cdaAgent.getClientSeries();
        //情景录制机器人只下发其绑定的一个主流程，无计划任务属性
        if ("scenes".equals(cdaAgent.getAgentType())) {
            // Scene agents of any client series take this branch and receive at most one entry.
            // The version row is read by code and version with no status filter, and the process
            // row supplies name, description and flags.
            QueryWrapper<ScenesAgentProc> query = new QueryWrapper<>();
            query.eq("ROBOTS_NO", "-" + agentNo + "-");
            query.last("limit 1");
            ScenesAgentProc agentProc = scenesAgentProcService.getOne(query);
            if (null != agentProc) {
                String procCode = agentProc.getProcCode();
                String procVer = agentProc.getProcVer();
                //情景录制表的版本已经判断了发布状态
                QueryWrapper<ProcessesVers> procVersQuery = new QueryWrapper<>();
                procVersQuery.eq("PROC_CODE", procCode);
                procVersQuery.eq("PROC_VER", procVer);
                procVersQuery.last("limit 1");
                ProcessesVers vers = processesVersMapper.selectOne(procVersQuery);
                QueryWrapper<Processes> procQuery = new QueryWrapper<>();
                procQuery.eq("PROC_CODE", procCode);
                procQuery.last("limit 1");
                Processes proc = processesMapper.selectOne(procQuery);
                Map<String, Object> onePorcVer = new HashMap<>();
                onePorcVer.put("proc_name", proc.getProcName());
                onePorcVer.put("proc_code", proc.getProcCode());
                onePorcVer.put("proc_file", fileConfig.getIpkgUrl() + vers.getProcFile());
                onePorcVer.put("proc_ver", vers.getProcVer());
                onePorcVer.put("publish", DateUtils.formatDate(vers.getPublishTime()));
                onePorcVer.put("file_size", vers.getFileSize());
                onePorcVer.put("proc_run_mode", returnProcRunMode);
                onePorcVer.put("proChange", vers.getProChange());
                onePorcVer.put("is_assistant", proc.getIsAssistant());
                onePorcVer.put("is_start_up", proc.getIsStartUp());
                onePorcVer.put("proc_desc", proc.getProcDesc());
                resultList.add(onePorcVer);
            }
        } else {
            User user = null;
            //任意关联一个账号取其agent身份
            if (Boolean.FALSE.equals(cdaAgent.getIsManager())) {
                QueryWrapper<User> userWarpper = new QueryWrapper<>();
                userWarpper.eq("USER_NAME", agentNo);
                user = userMapper.selectOne(userWarpper);
                if (null == user) {
                    return resultList;
                }
            }
            List<Processes> allProcList = new ArrayList<>();
            List<RpaProcessSchedule> allProcSchList = new ArrayList<>();
            //该用户是否为开发者
            boolean isDeveloper = false;
            if (null == user) {
                if ("all".equals(procRunMode)) {
                    if (StringUtils.isBlank(agentOrgCode)) {
                        QueryWrapper<Processes> procWrapper = new QueryWrapper<>();
                        procWrapper.eq("CLIENT_SERIES", "RPA9");
                        procWrapper.eq("WORK_STATUS", ProcessesStatus.RELEASE.getCode());
                        List<Processes> tmpProcList = processesMapper.selectList(procWrapper);
                        allProcList.addAll(tmpProcList);
                    } else {
                        QueryWrapper<Processes> procWrapper = new QueryWrapper<>();
                        // Unlike procListOld, an organisation-scoped agent without a user is
                        // limited here to processes of exactly its own client series, without the
                        // compliant-mode widening of compliantQuery.
                        procWrapper.eq("CLIENT_SERIES", clientVer);
                        procWrapper.eq("WORK_STATUS", ProcessesStatus.RELEASE.getCode());
                        procWrapper.apply("INSTR({0}, ORG_CODE) = 1", agentOrgCode);
                        List<Processes> tmpProcList = processesMapper.selectList(procWrapper);
                        allProcList.addAll(tmpProcList);
                    }
                } else {
                    QueryWrapper<RpaProcessSchedule> schWrapper = new QueryWrapper<>();
                    schWrapper.eq("CLIENT_SERIES", clientVer);
                    schWrapper.eq("RUN_MODE", procRunMode);
                    schWrapper.eq("STATUS", RpaProcessSchedule.Enable);
                    schWrapper.apply("FIND_IN_SET({0}, EXEC_ROBOTS_NO)", "-" + agentNo + "-");
                    List<RpaProcessSchedule> agentSchList = processScheduleMapper.selectList(schWrapper);
                    allProcSchList.addAll(agentSchList);

                    if (StringUtils.isBlank(agentOrgCode)) {
                        schWrapper = new QueryWrapper<>();
                        schWrapper.eq("CLIENT_SERIES", clientVer);
                        schWrapper.eq("RUN_MODE", procRunMode);
                        schWrapper.eq("STATUS", RpaProcessSchedule.Enable);
                        schWrapper.eq("EXEC_ROBOTS_NO", RobotRange.ALL.getCode());
                        List<RpaProcessSchedule> noDepSchList = processScheduleMapper.selectList(schWrapper);
                        allProcSchList.addAll(noDepSchList);
                    } else {
                        schWrapper = new QueryWrapper<>();
                        schWrapper.eq("CLIENT_SERIES", clientVer);
                        schWrapper.eq("RUN_MODE", procRunMode);
                        schWrapper.eq("STATUS", RpaProcessSchedule.Enable);
                        schWrapper.and(wrapper -> wrapper.eq("EXEC_ROBOTS_NO", RobotRange.ALL.getCode()).or()
                                .eq("EXEC_ROBOTS_NO", RobotRange.DEPTALL.getCode()));
                        schWrapper.apply("INSTR({0}, ORG_CODE) = 1", agentOrgCode);
                        List<RpaProcessSchedule> depSchList = processScheduleMapper.selectList(schWrapper);
                        allProcSchList.addAll(depSchList);
                    }
                }
            } else {
                Long roleId = user.getRoleId();
                if (null == roleId) {

                    return resultList;
                }
                // The identity stored on the agent, which robotIdentity sets, picks one branch. A
                // null identity, or one equal to none of the four menu constants, yields no
                // processes.
                if (null == identity) {
                    return resultList;
                }
                //按机器人当前身份获取流程
                if ("all".equals(procRunMode)) {
                    if (identity.longValue() == Menu.DEVELOPERS.longValue()) {
                        isDeveloper = true;
                        QueryWrapper<Processes> procWrapper = new QueryWrapper<>();
                        compliantQuery(procWrapper, clientVer, cdaAgent.getOperatingSystem());
                        procWrapper.eq("DEVELOPER_USER", user.getUserName());
                        if (isStartUp != null) {
                            procWrapper.eq("IS_START_UP", isStartUp);
                        }
                        List<Processes> tmpProcList = processesMapper.selectList(procWrapper);
                        allProcList.addAll(tmpProcList);
                    } else if (identity.longValue() == Menu.OWNERRS.longValue()) {
                        QueryWrapper<Processes> procWrapper = new QueryWrapper<>();
                        compliantQuery(procWrapper, clientVer, cdaAgent.getOperatingSystem());
                        procWrapper.eq("OWBER_USER_ID", user.getId());
                        procWrapper.eq("WORK_STATUS", ProcessesStatus.RELEASE.getCode());
                        if (isStartUp != null) {
                            procWrapper.eq("IS_START_UP", isStartUp);
                        }
                        List<Processes> tmpProcList = processesMapper.selectList(procWrapper);
                        allProcList.addAll(tmpProcList);
                    } else if (identity.longValue() == Menu.ASPPLY_USER.longValue()) {
                        // The start-up filter reaches selectDistProcs through the User object, so
                        // it is set on the user row loaded for this request.
                        user.setStartUp(isStartUp);
                        List<Processes> tmpProcList = processesMapper.selectDistProcs(user, clientVer, cdaAgent.getOperatingSystem() == null ? 0 : cdaAgent.getOperatingSystem());
                        allProcList.addAll(tmpProcList);
                    } else if (identity.longValue() == Menu.MANAGERS.longValue()) {
                        QueryWrapper<Processes> procWrapper = new QueryWrapper<>();
                        compliantQuery(procWrapper, clientVer, cdaAgent.getOperatingSystem());
                        // likeRight produces ORG_CODE LIKE 'org%', so a user in 001 sees processes
                        // of 001 and of 001002. This is the opposite direction from the INSTR
                        // prefix test used for agents without a user.
                        procWrapper.likeRight("ORG_CODE", user.getOrgCode());
                        if (isStartUp != null) {
                            procWrapper.eq("IS_START_UP", isStartUp);
                        }
                        List<Processes> tmpProcList = processesMapper.selectList(procWrapper);
                        allProcList.addAll(tmpProcList);
                    }
                } else {
                    return resultList;
                }
            }

            List<String> procCodeList = new ArrayList<>();
            List<String> codeVerList = new ArrayList<>();
            for (Processes proc : allProcList) {
                String procCode = proc.getProcCode();
                if (procCodeList.contains(procCode)) {
                    continue;
                }
                procCodeList.add(procCode);
                QueryWrapper<ProcessesVers> queryWrapper = new QueryWrapper<>();
                queryWrapper.eq("PROC_CODE", proc.getProcCode());
                if (isDeveloper) {
                    queryWrapper.and(wrapper -> wrapper.eq("WORK_STATUS", ProcessesStatus.RELEASE.getCode()).or()
                            .eq("WORK_STATUS", ProcessesStatus.EDIT.getCode()).or()
                            .eq("WORK_STATUS", ProcessesStatus.PRE_RELEASE.getCode()));
                } else {
                    queryWrapper.eq("WORK_STATUS", ProcessesStatus.RELEASE.getCode());
                }
                List<ProcessesVers> verList = processesVersMapper.selectList(queryWrapper);
                if (null == verList || verList.isEmpty()) {
                    continue;
                }
                Collections.sort(verList, new ProcVerComparator());
                //排序后取第一个版本
                ProcessesVers procVer = verList.get(0);
                Map<String, Object> onePorcVer = new HashMap<>();
                String codeVer = procCode + ":" + procVer.getProcVer();
                if (!codeVerList.contains(codeVer)) {
                    codeVerList.add(codeVer);
                }
                onePorcVer.put("proc_name", proc.getProcName());
                onePorcVer.put("proc_code", procVer.getProcCode());
                onePorcVer.put("proc_file", fileConfig.getIpkgUrl() + procVer.getProcFile());
                onePorcVer.put("proc_ver", procVer.getProcVer());
                onePorcVer.put("publish", DateUtils.formatDate(procVer.getPublishTime()));
                onePorcVer.put("file_size", procVer.getFileSize());
                onePorcVer.put("proc_run_mode", returnProcRunMode);
                onePorcVer.put("proChange", procVer.getProChange());
                onePorcVer.put("is_assistant", proc.getIsAssistant());
                onePorcVer.put("is_start_up", proc.getIsStartUp());
                onePorcVer.put("proc_desc", proc.getProcDesc());
                // Collection flags are added only for linked users, so entries for manager agents
                // carry no is_collect key. When collection rows exist, collect_time comes from the
                // first row's creation time.
                if (user != null) {
                    QueryWrapper<TRpaProcApplyCol> queryWrapperCol = new QueryWrapper<>();
                    queryWrapperCol.eq("PROC_CODE", procVer.getProcCode());
                    queryWrapperCol.eq("USER_ID", user.getId());
                    List<TRpaProcApplyCol> colProcs = tRpaProcApplyColMapper.selectList(queryWrapperCol);
                    //当前用户是否收藏了该流程
                    if (!colProcs.isEmpty()) {
                        onePorcVer.put("is_collect", true);
                        if (colProcs.get(0) != null) {
                            onePorcVer.put("collect_time", DateUtils.formatDate(colProcs.get(0).getCreateTime()));
                        }
                    } else {
                        onePorcVer.put("is_collect", false);
                        onePorcVer.put("collect_time", null);
                    }
                }
                resultList.add(onePorcVer);
            }

            Map<String, Processes> procMap = new HashMap<>();
            for (RpaProcessSchedule sch : allProcSchList) {
                String procCode = sch.getProcCode();
                String procVer = sch.getProcVer();
                String codeVer = procCode + ":" + procVer;
                if (codeVerList.contains(codeVer)) {
                    continue;
                }
                codeVerList.add(codeVer);
                Map<String, Object> verQueryParams = new HashMap<>();
                verQueryParams.put("procCode", procCode);
                verQueryParams.put("procVer", procVer);
                verQueryParams.put("workStatus", ProcessesStatus.RELEASE.getCode());
                if (isDeveloper) {
                    verQueryParams.put("editStatus", ProcessesStatus.EDIT.getCode());
                    verQueryParams.put("preReleaseStatus", ProcessesStatus.PRE_RELEASE.getCode());
                }
                ProcessesVers procVerObj = processesVersMapper.selectByCVRelease(verQueryParams);
                if (null == procVerObj) {
                    continue;
                }
                Processes proc = procMap.get(procCode);
                if (null == proc) {
                    QueryWrapper<Processes> procWrapper = new QueryWrapper<>();
                    procWrapper.eq("PROC_CODE", procCode);
                    proc = processesMapper.selectOne(procWrapper);
                    procMap.put(procCode, proc);
                }
                Map<String, Object> onePorcVer = new HashMap<>();
                onePorcVer.put("proc_name", procVerObj.getProcName());
                onePorcVer.put("proc_code", procVerObj.getProcCode());
                onePorcVer.put("proc_file", fileConfig.getIpkgUrl() + procVerObj.getProcFile());
                onePorcVer.put("proc_ver", procVerObj.getProcVer());
                onePorcVer.put("publish", DateUtils.formatDate(procVerObj.getPublishTime()));
                onePorcVer.put("file_size", procVerObj.getFileSize());
                onePorcVer.put("proc_run_mode", returnProcRunMode);
                onePorcVer.put("proChange", procVerObj.getProChange());
                onePorcVer.put("is_assistant", proc.getIsAssistant());
                onePorcVer.put("is_start_up", proc.getIsStartUp());
                onePorcVer.put("proc_desc", proc.getProcDesc());
                resultList.add(onePorcVer);
            }
        }
        return resultList;
    }

    /**
     * 查询下一个待执行的任务
     *
     * @param cdaAgent
     * @return
     */
    private BaseRapiResultVo getNextJob(String jobNo, CdaAgent cdaAgent, Timestamp nowStamp) {
        // Used by robotsHeart. A free agent first asks the queue in strict mode and, if that
        // yields nothing, in compliant mode; the job number found, or null, is then handed to
        // jobStopOffer. A running agent is asked whether its reported job must stop. Any other
        // status gets action "nothing".
        BaseRapiResultVo parentHeartVo = new BaseRapiResultVo();
        if (RobotDataStatus.FREE.getCode().equals(cdaAgent.getDataStatus())) {
            parentHeartVo = doThingByStatusFree(cdaAgent, parentHeartVo, nowStamp, CompliantConfig.STRICT_MODE);
            String stopJobNo = null;
            // The cast holds because doThingByStatusFree replaces the VO with a
            // PendingRapiResultVo exactly when a job was popped, and otherwise only sets action
            // "nothing" on the VO it received.
            if (!"nothing".equals(parentHeartVo.getAction())) {
                PendingRapiResultVo heartVo = (PendingRapiResultVo) parentHeartVo;
                stopJobNo = heartVo.getJob_no();
            } else {
                //通过第一次获取任务无果。获取合规的任务看看。如果有就返回。
                parentHeartVo = doThingByStatusFree(cdaAgent, parentHeartVo, nowStamp, CompliantConfig.COMPLIANT_MODE);
                if (!"nothing".equals(parentHeartVo.getAction())) {
                    PendingRapiResultVo heartVo = (PendingRapiResultVo) parentHeartVo;
                    stopJobNo = heartVo.getJob_no();
                }
            }
            //原有的可能需要停止。放到list里待命。
            jobStopOffer.addDatas(cdaAgent.getExtendAgentNo(), stopJobNo);
        } else if (RobotDataStatus.RUNNING.getCode().equals(cdaAgent.getDataStatus())) {
            parentHeartVo = doThingByStatusBusy(jobNo, cdaAgent, parentHeartVo);
        } else {
            parentHeartVo.setAction("nothing");
        }
        return parentHeartVo;
    }

    /**
     * Pops the next job for the agent in the given compliance mode, using the series parsed from
     * the agent version. On success it records the dispatch, hands the job number to jobStopOffer,
     * builds the proc_run reply and marks the agent running. robotsHeart compares that status with
     * the reported one afterwards, so a free agent that receives a job is written back to the
     * cache.
     */
    private BaseRapiResultVo doThingByStatusFree(CdaAgent cdaAgent, BaseRapiResultVo parentHeartVo, Timestamp nowStamp, Integer compliant) {
        String seriesFlg = ClientVerUtils.parseClientSeries(cdaAgent.getAgentVersion());
        JobQueueBean pendingJob = jobQueueProducer.popJob(cdaAgent, seriesFlg, compliant);
        if (pendingJob == null) {
            parentHeartVo.setAction("nothing");
        } else {
            jobStatusCacheOffer.addDatas(pendingJob.getJobId(), pendingJob.getJobNo(), cdaAgent.getExtendAgentNo()
                    , cdaAgent.getAgentAlias(), pendingJob.getJobTime(), nowStamp);
            //如果获取到可执行的任务，则order——time之前的该机器人全都走停止逻辑。
            jobStopOffer.addDatas(cdaAgent.getExtendAgentNo(), pendingJob.getJobNo());
            PendingRapiResultVo heartVo = buildReturnData(pendingJob, nowStamp);
            parentHeartVo = heartVo;
            cdaAgent.setDataStatus(RobotDataStatus.RUNNING.getCode());
        }
        return parentHeartVo;
    }

    /**
     * Turns a queued job into the proc_run reply. nowStr is formatted once from the heartbeat
     * timestamp and parsed back, so proc_start_time and the start of the pending time use the same
     * value. The pending time is in whole seconds, e.g. plan 10:00:00 and start 10:02:30 give 150.
     * It is negative for a plan time in the future, and 0 for a job without a plan time.
     */
    private PendingRapiResultVo buildReturnData(JobQueueBean pendingJob, Timestamp nowStamp) {
        String ipkgPath = fileConfig.getIpkgPath();
        String nowStr = DateUtils.timeStampToDate(nowStamp.getTime());
        Date startTime = DateUtils.parseDate(nowStr);
        PendingRapiResultVo heartVo = new PendingRapiResultVo();
        heartVo.setAction("proc_run");
        heartVo.setJob_id("" + pendingJob.getJobId());
        heartVo.setJob_no(pendingJob.getJobNo());
        heartVo.setProc_code(pendingJob.getProcCode());
        heartVo.setProc_name(pendingJob.getProcName());
        heartVo.setProc_ver(pendingJob.getProcVer());
        // For mall jobs the stored file value is sent as the path unchanged; for other jobs it is
        // appended to the package URL.
        if (Boolean.TRUE.equals(pendingJob.getMallJob())) {
            heartVo.setProc_path(pendingJob.getProcFile());
        } else {
            heartVo.setProc_path(fileConfig.getIpkgUrl() + pendingJob.getProcFile());
        }
        heartVo.setProc_plan_time(DateUtils.formatDate(pendingJob.getScheduleTime()));
        heartVo.setProc_start_time(nowStr);
        heartVo.setParameter(pendingJob.getParameter());
        long pendingTime = 0;
        Date planTime = pendingJob.getScheduleTime();
        if (planTime != null) {
            pendingTime = startTime.getTime() - planTime.getTime();
            pendingTime = pendingTime / 1000;
        }
        heartVo.setProc_pending_time(pendingTime);
        heartVo.setProc_hand_duration_min(pendingJob.getProcHandDoMin());
        String procFile = pendingJob.getProcFile();
        // The size is read from the local package directory, and a missing file is reported as 0
        // rather than failing.
        File file = new File(ipkgPath + procFile);
        Long fileSize = 0L;
        if (file.exists()) {
            fileSize = file.length();
        }
        heartVo.setProChange(pendingJob.getProChange());
        heartVo.setFile_size(fileSize);
        if (null != pendingJob.getPublishTime()) {
            heartVo.setPublish(DateUtils.formatDate(pendingJob.getPublishTime()));
        }
        //是否为商城任务
        if (pendingJob.getMallJob() != null) {
            heartVo.setMallJob(pendingJob.getMallJob());
        }
        return heartVo;
    }

    /**
     * Asks the queue whether the job the running agent reports must stop; the job number from the
     * heartbeat arrives here as jobId. A hit yields proc_stop with the stored file value as path,
     * without the package-URL prefix that getRobotNextJob adds. Otherwise the action is "nothing".
     */
    private BaseRapiResultVo doThingByStatusBusy(String jobId, CdaAgent cdaAgent, BaseRapiResultVo parentHeartVo) {
        String seriesFlg = ClientVerUtils.parseClientSeries(cdaAgent.getAgentVersion());
        RpaJob job = jobQueueProducer.returnJobStopping(jobId, seriesFlg, cdaAgent.getOperatingSystem());
        if (job != null) {
            RunningRapiResultVo heartVo = new RunningRapiResultVo();
            heartVo.setAction("proc_stop");
            heartVo.setJob_id(job.getId().toString());
            heartVo.setJob_no(job.getJobNo());
            heartVo.setProc_code(job.getProcCode());
            heartVo.setProc_name(job.getProcName());
            heartVo.setProc_ver(job.getProcVer());
            heartVo.setProc_path(job.getProcFile());
            parentHeartVo = heartVo;
        } else {
            parentHeartVo.setAction("nothing");
        }
        return parentHeartVo;
    }

    /**
     * A blank job number returns null without consulting the queue, so a running agent that
     * reports no job is told "nothing".
     */
    private RpaJob checkDoingJob(String jobNo, String series, CdaAgent cdaAgent) {
        if (StringUtils.isBlank(jobNo)) {
            return null;
        }
        return jobQueueProducer.returnJobStopping(jobNo, series, cdaAgent.getOperatingSystem());
    }

    /**
     * Pops the next job using the agent's client series and the literal 1 as mode argument. It
     * then records the dispatch, marks the agent running and returns the full RpaJob reloaded by
     * id, from which getRobotNextJob builds its reply. Elapsed times are logged at warn level.
     */
    private RpaJob getNextPendingProcJob(CdaAgent cdaAgent, Timestamp nowStamp) {
        long time0 = System.currentTimeMillis();
        JobQueueBean job = jobQueueProducer.popJob(cdaAgent, cdaAgent.getClientSeries(), 1);
        RpaJob rpaJob = null;
        long time2 = System.currentTimeMillis();
        log.warn("heart#popJob耗时#{}", time2 - time0);
        if (null != job) {
            jobStatusCacheOffer.addDatas(job.getJobId(), job.getJobNo(), cdaAgent.getExtendAgentNo()
                    , cdaAgent.getAgentAlias(), job.getJobTime(), nowStamp);
            cdaAgent.setDataStatus(RobotDataStatus.RUNNING.getCode());
            rpaJob = rpaJobMapper.selectById(job.getJobId());
        }
        long time3 = System.currentTimeMillis();
        log.warn("heart#getNextPendingProcJob方法内完整耗时#{}", time3 - time0);
        return rpaJob;
    }

    /**
     * Registers an offline session upload and returns the HTTP URL to upload to. It rejects the
     * request when the platform license is inactive, when the HTTPS flag is explicitly false, or
     * when the session number is blank. Under a per-session Redis lock, it points every existing
     * row of the session at a new file path in status waitupload, or inserts one row when there is
     * none.
     */
    @Override
    public String robotsUpInfo(String sessionNo) {
        if (!licenseCache.platIsActive()) {
            throw new ISearchException(ResultStatus.LIC_STATUS_INVALID);
        }
        //https开关
        if (Boolean.FALSE.equals(serverConfig.getHttpsOpened())) {
            throw new ISearchException(ResultStatus.SFTP_UPLOAD_OPENED);
        }
        //sesionNo 不能为空
        if (StringUtils.isBlank(sessionNo)) {
            throw new ISearchException(ResultStatus.SESSION_NUM_NOT);
        }
        long currentTimeMills = System.currentTimeMillis();
        // The lock is requested with a 5000 ms timeout and a value of now plus that timeout. A
        // concurrent request for the same session that cannot take it fails with a
        // duplicate-request error.
        long time = 5000L;
        String redisLockValue = String.valueOf(currentTimeMills + time);
        boolean lock = redisLock.lockTimeOut("videoOffine:" + sessionNo, redisLockValue, time);
        if (!lock) {
            throw new ISearchException("请勿重复请求");
        }
        try {
            // The relative path is yyyyMMdd/HH/<sessionNo>.fbs from the current time, so the same
            // session registered in a later hour gets a new folder. upCommit later looks for the
            // uploaded files in that folder.
            String date = DateUtils.formatDate(DateUtils.getNow(), "yyyyMMdd");
            String hh = DateUtils.formatDate(DateUtils.getNow(), "HH");
            String sessionFile = date + "/" + hh + "/" + sessionNo + ".fbs";

            QueryWrapper<CdaSessionOffLine> queryOff = new QueryWrapper<>();
            queryOff.eq("SESSION_NO", sessionNo);
            // Both queries use the same condition; the count only chooses between updating every
            // returned row and inserting a new one.
            Long count = cdaSessionOffLineMapper.selectCount(queryOff);
            List<CdaSessionOffLine> lines = cdaSessionOffLineMapper.selectList(queryOff);
            if (count > 0) {
                for (CdaSessionOffLine line : lines) {
                    upUpInfo(line.getId(), sessionFile);
                }
            } else {
                insetUpInfo(sessionNo, sessionFile);
            }

        } catch (Exception e) {
            // Any failure while writing rows is only logged, so the caller still receives the URL.
            // The finally block releases the lock in every case.
            log.error(e);
        } finally {
            redisLock.unlock("videoOffine:" + sessionNo);
        }

        return serverConfig.getHttpUrl();
    }

    /**
     * Confirms an upload by comparing four reported sizes with the files on disk. fileSize must be
     * four comma-separated values in the order .sinit, .fbs.fbi, .fbs.fbk, .fbs, and the files are
     * looked up in the folder of the stored session path under the HTTP base path. When all four
     * are present, the status becomes upover with "success" if every size matches, otherwise
     * upfailed with "failed", and either status is saved. If any file is missing, FILE_NOT_FOUND
     * is thrown and nothing is saved.
     */
    @Override
    public String upCommit(String sessionNo, String fileSize) {
        String str = "";
        QueryWrapper<CdaSessionOffLine> queryWrapper = new QueryWrapper<>();
        queryWrapper.eq("SESSION_NO", sessionNo);
        CdaSessionOffLine offLine = cdaSessionOffLineMapper.selectOne(queryWrapper);
        if (null == offLine) {
            // 不存在当前session信息
            throw new ISearchException(ResultStatus.SESSION_IN_NOT_EXIST);
        }
        if (StringUtils.isBlank(offLine.getSessionFile())) {
            // 当前session文件路径为空
            throw new ISearchException(ResultStatus.SESSION_PATH_NOT_NULL);
        }

        String[] strings = fileSize.split(",");
        if (strings.length != 4) {
            // 文件大小须为4项
            throw new ISearchException(ResultStatus.SESSION_FILE_SIZE_NOT_EXIST);
        }
        // The folder is the stored path up to its last slash. For D/H/S1.fbs it is httpPath +
        // "D/H", and the four files are S1.sinit, S1.fbs.fbi, S1.fbs.fbk and S1.fbs inside it.
        String sessionPath = serverConfig.getHttpPath() + offLine.getSessionFile().substring(0, offLine.getSessionFile().lastIndexOf("/"));
        boolean bol = true;
        File sinitFile = new File(sessionPath + "/" + sessionNo + ".sinit");
        File fbiFile = new File(sessionPath + "/" + sessionNo + ".fbs.fbi");
        File fbkFile = new File(sessionPath + "/" + sessionNo + ".fbs.fbk");
        File fbsFile = new File(sessionPath + "/" + sessionNo + ".fbs");
        if (sinitFile.exists() && fbiFile.exists()
                && fbkFile.exists() && fbsFile.exists()) {
            // Sizes are compared as text against the decimal length, so "2048" matches a 2048-byte
            // file but "02048" or " 2048" do not.
            if (!strings[0].equals(sinitFile.length() + "")) {
                bol = false;
            }
            if (!strings[1].equals(fbiFile.length() + "")) {
                bol = false;
            }
            if (!strings[2].equals(fbkFile.length() + "")) {
                bol = false;
            }
            if (!strings[3].equals(fbsFile.length() + "")) {
                bol = false;
            }
            if (bol) {
                offLine.setStatus("upover");
                str = "success";
            } else {
                offLine.setStatus("upfailed");
                str = "failed";
            }
            cdaSessionOffLineMapper.updateById(offLine);

        } else {
            //文件不存在
            throw new ISearchException(ResultStatus.FILE_NOT_FOUND);
        }
        return str;
    }

    /**
     * Creates the session row in status waitupload, stamped with the current time as creation
     * time.
     */
    public void insetUpInfo(String sessionNo, String sessionFile) {
        CdaSessionOffLine cdaSessionOffLine = new CdaSessionOffLine();
        cdaSessionOffLine.setSessionNo(sessionNo);
        cdaSessionOffLine.setSessionFile(sessionFile);
        cdaSessionOffLine.setStatus("waitupload");
        cdaSessionOffLine.setCreateTime(Timestamp.valueOf(DateUtils.full()));
        cdaSessionOffLineMapper.insert(cdaSessionOffLine);
    }

    /**
     * Sends a partial entity holding only id, path, status and modify time. Under MyBatis-Plus's
     * default field strategy updateById skips null fields, so the other columns keep their values.
     */
    public void upUpInfo(Long id, String sessionFile) {
        CdaSessionOffLine cdaSessionOffLine = new CdaSessionOffLine();
        cdaSessionOffLine.setId(id);
        cdaSessionOffLine.setSessionFile(sessionFile);
        cdaSessionOffLine.setStatus("waitupload");
        cdaSessionOffLine.setModifyTime(Timestamp.valueOf(DateUtils.full()));
        cdaSessionOffLineMapper.updateById(cdaSessionOffLine);
    }

    /**
     * 手动启动流程
     *
     * @param tokenUser 当前登录用户
     * @param cdaAgent  机器人
     * @param procCode  流程编码
     * @param procVer   流程版本
     * @return
     */
    @Override
    public Map<String, Object> run(UserDetailsVo tokenUser, CdaAgent cdaAgent, String procCode, String procVer) {
        // Creates and stores a running manual job for the given agent and returns the proc_run
        // message for it. The version is the requested one, or, when none is given, the top one
        // after sorting with ProcVerComparator, limited to released versions when the agent is a
        // manager. A missing version throws PROC_IS_NULL.
        checkProcess(procCode, tokenUser);

        ProcessesVers processesVers = null;
        if (StringUtils.isBlank(procVer)) {
            // 未指定版本时取排序后的第一个版本
            Boolean isManage = cdaAgent.getIsManager();
            QueryWrapper<ProcessesVers> queryWrapperVers = new QueryWrapper<>();
            queryWrapperVers.eq("PROC_CODE", procCode);
            // isManage is unboxed here, so the agent's manager flag must be set. Non-manager
            // agents may start an edit or pre-release version when no version is named.
            if (isManage) {
                queryWrapperVers.eq("WORK_STATUS", "release");
            }
            List<ProcessesVers> verList = processesVersMapper.selectList(queryWrapperVers);
            if (CollectionUtils.isNotEmpty(verList)) {
                Collections.sort(verList, new ProcVerComparator());
                processesVers = verList.get(0);
            }

        } else {
            QueryWrapper<ProcessesVers> queryWrapperVers = new QueryWrapper<>();
            queryWrapperVers.eq("PROC_CODE", procCode);
            queryWrapperVers.eq("PROC_VER", procVer);
            processesVers = processesVersMapper.selectOne(queryWrapperVers);
        }

        if (null == processesVers) {
            //流程不存在
            throw new ISearchException(ResultStatus.PROC_IS_NULL);
        }

        Timestamp now = new Timestamp(Calendar.getInstance().getTimeInMillis());
        QueryWrapper<Processes> queryWrapper = new QueryWrapper<>();
        queryWrapper.eq("PROC_CODE", procCode);
        Processes processes = processesMapper.selectOne(queryWrapper);
        //手工执行的放入数据库
        RpaJob job = new RpaJob();
        // A fresh UUID job number and the current millisecond count as job order. Schedule, start,
        // job and robot start times all equal now for a manual job.
        job.setJobNo(UUID.randomUUID().toString());
        job.setJobOrder(System.currentTimeMillis());
        //任务生成方式
        job.setProduceType("manual_run");
        job.setProcName(processes.getProcName());
        job.setProcFile(processesVers.getProcFile());
        job.setPublishTime(processesVers.getPublishTime());
        job.setOrgCode(processes.getOrgCode());
        //流程所属部门
        if (StringUtils.isNotBlank(processes.getOrgCode())) {
            QueryWrapper<OrgDef> queryOrgDef = new QueryWrapper<>();
            queryOrgDef.eq("org_code", processes.getOrgCode());
            // The department name on the job is the current name of the organisation with the
            // process's code; a blank code stores an empty name.
            OrgDef orgDef = orgDefMapper.selectOne(queryOrgDef);
            job.setCurOrgName(orgDef.getCurName());
        } else {
            job.setCurOrgName("");
        }
        job.setDeveloperUser(processes.getDeveloperUser());
        job.setJobTime(now);
        job.setStatus(RpaJobStatus.RUNNING.getCode());
        job.setRunTimes(1);
        job.setDescription(processes.getProcDesc());
        job.setCreateTime(now);
        job.setModifyTime(now);
        //查询出对应的申请人
        List<Map<String, Object>> applyUser = processMapper.getOrgCodeUserName(procCode);
        // Applicants come from the first row of getOrgCodeUserName as a comma-separated string.
        // Each item is resolved to a user name or, when no user matches, to an organisation's
        // current name, and the names found are joined with commas into applyUsersDesc.
        if (!applyUser.isEmpty()) {
            // 申请人编码
            job.setApplyUsers(String.valueOf(applyUser.get(0).get("applyUser")));
        }
        //查出申请人的userName
        String applyUsers = job.getApplyUsers();
        if (StringUtils.isNotBlank(applyUsers)) {
            StringBuffer str = new StringBuffer();
            String[] split = applyUsers.split(",");
            for (int i = 0; i < split.length; i++) {
                QueryWrapper<User> queryUser = new QueryWrapper<>();
                // Each item loses one wrapping character at each end before the user lookup, so an
                // item of length 5 is searched by its middle 3 characters. The organisation
                // fallback below uses the item unchanged.
                queryUser.eq("user_name", split[i].substring(1, split[i].length() - 1));
                User user = userMapper.selectOne(queryUser);
                if (user != null) {
                    String userName = user.getUserName();
                    if (StringUtils.isNotEmpty(userName)) {
                        str.append(userName);
                        str.append(",");
                    }
                } else { //用户不存在时在组织部门中查询申请人
                    QueryWrapper<OrgDef> queryOrgDef = new QueryWrapper<>();
                    queryOrgDef.eq("org_code", split[i]);
                    OrgDef one = orgDefMapper.selectOne(queryOrgDef);
                    if (one != null) {
                        String curName = one.getCurName();
                        if (StringUtils.isNotEmpty(curName)) {
                            str.append(curName);
                            str.append(",");
                        }
                    }
                }
            }
            //申请人描述
            if (StringUtils.isNotEmpty(str)) {
                // Drops the trailing comma, e.g. "name1,name2," becomes "name1,name2". When no
                // name was found the description is empty.
                job.setApplyUsersDesc(str.substring(0, str.length() - 1));
            } else {
                job.setApplyUsersDesc("");
            }
        } else {
            job.setApplyUsersDesc("");
        }

        job.setOwberUser(processes.getOwberUser());
        job.setOwberUserId(processes.getOwberUserId());
        //job_type 记录运行用户
        job.setJobType(tokenUser.getUserName());
        job.setCurrClientSeries(cdaAgent.getClientSeries());
        // Robot numbers are stored wrapped in hyphens, the same form the FIND_IN_SET and binding
        // queries match on.
        job.setCurrRobotNo("-" + cdaAgent.getAgentNo() + "-");
        job.setCurrRobotName(cdaAgent.getAgentAlias());
        job.setExecRobotsNo("-" + cdaAgent.getAgentNo() + "-");
        job.setExecRobotsNames("-" + cdaAgent.getAgentName() + "-");
        job.setExecRobotsAlias("-" + cdaAgent.getAgentAlias() + "-");
        job.setProcCode(procCode);
        job.setProcVer(processesVers.getProcVer());
        job.setPendingTimeout(processes.getPendingTimeout());
        job.setRunningTimeout(processes.getRunningTimeout());
        job.setStartTime(now);
        job.setSchType("unManager");
        //手工执行的计划时间填充为now
        job.setScheduleTime(now);
        job.setAutoStopTime(processes.getAutoStopTime());
        job.setWorkStatus(processesVers.getWorkStatus());
        job.setWorkStatusDesc(getWorkStatusDesc(processesVers.getWorkStatus()));
        job.setIdentityDesc(tokenUser.getCurIdenMenu().getMenuName());
        job.setRobotStartTime(now);
        job.setStudioVer(processes.getStudioVer());
        job.setClientSeries(processes.getClientSeries());

        // The insert comes before coverJob because the message's job_id is read from job.getId(),
        // which the insert fills.
        rpaJobMapper.insert(job);
        // 构建报文
        Map<String, Object> result = coverJob(job);


        return result;
    }

    /**
     * 查询流程信息
     *
     * @param procCode
     * @param tokenUser
     */
    private void checkProcess(String procCode, UserDetailsVo tokenUser) {
        tokenUser.getCurIdenMenu().getId();
        QueryWrapper<Processes> procWrapper = new QueryWrapper<>();
        procWrapper.eq("PROC_CODE", procCode);
        Processes process = processesMapper.selectOne(procWrapper);
    }


    /**
     * Maps a work-status code to its display name for EDIT, PRE_RELEASE, RELEASE and DELETED; any
     * other code gives an empty string. workStatus must not be null, since equals is called on it.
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
     * 返回请求下发数据
     *
     * @param job
     * @return
     */
    private Map<String, Object> coverJob(RpaJob job) {
        // Builds the proc_run map for a job created by run. proc_start_time and the pending time
        // use separate clock reads. Because run sets the schedule time to now, the pending time is
        // usually 0 after integer division of a few milliseconds by 1000. The change log is added
        // only when the job's code and version match a version row, and publish only when a
        // publish time is set.
        Map<String, Object> rstMap = new HashMap<>();
        String ipkgPath = fileConfig.getIpkgPath();
        rstMap.put("action", "proc_run");
        rstMap.put("job_id", "" + job.getId());
        rstMap.put("job_no", job.getJobNo());
        rstMap.put("proc_name", job.getProcName());
        rstMap.put("proc_code", job.getProcCode());
        rstMap.put("proc_path", fileConfig.getIpkgUrl() + job.getProcFile());
        rstMap.put("proc_ver", job.getProcVer());
        rstMap.put("proc_plan_time", DateUtils.formatDate(job.getScheduleTime()));
        rstMap.put("proc_start_time", DateUtils.full());
        rstMap.put("parameter", job.getParameter());
        long pendingTime = 0;
        Date planTime = job.getScheduleTime();
        Date startTime = DateUtils.getNow();
        if (planTime != null) {
            pendingTime = startTime.getTime() - planTime.getTime();
            pendingTime = pendingTime / 1000;
        }
        rstMap.put("proc_pending_time", pendingTime);
        rstMap.put("proc_hand_duration_min", job.getProcHandDoMin());
        String procFile = job.getProcFile();
        File file = new File(ipkgPath + procFile);
        Long fileSize = 0L;
        if (file.exists()) {
            fileSize = file.length();
        }
        //获取更新日志
        QueryWrapper<ProcessesVers> queryWrapper = new QueryWrapper<>();
        queryWrapper.eq("PROC_CODE", job.getProcCode());
        queryWrapper.eq("PROC_VER", job.getProcVer());
        ProcessesVers processesVers = processesVersMapper.selectOne(queryWrapper);
        if (null != processesVers) {
            rstMap.put("proChange", processesVers.getProChange());
        }
        rstMap.put("file_size", fileSize);
        if (null != job.getPublishTime()) {
            rstMap.put("publish", DateUtils.formatDate(job.getPublishTime()));
        }
        return rstMap;
    }

    /**
     * Builds a manual_run job record for a run the agent reports itself, using the client's job
     * number and optional start time. It requires the process, the named version and the version's
     * owner name, and throws a distinct status for each one missing. The running user is the agent
     * number when a user with that name exists, otherwise the process owner, or the developer when
     * no owner is set. The job is returned without being inserted in this method.
     */
    @Override
    public RpaJob saveJob(HandSaveJobVo handSaveJobVo, CdaAgent cdaAgent) {
        String procCode = handSaveJobVo.getProc_code();
        String proVer = handSaveJobVo.getProc_ver();
        String startTime = handSaveJobVo.getStart_time();
        Timestamp now = new Timestamp(Calendar.getInstance().getTimeInMillis());
        //人对应的部门的编码
        List<Map<String, Object>> applyUser = processMapper.getOrgCodeUserName(procCode);

        //获取流程
        QueryWrapper<Processes> queryWrapper = new QueryWrapper<>();
        queryWrapper.eq("proc_code", procCode);
        Processes proc = processMapper.selectOne(queryWrapper);
        if (proc == null) {
            //当前流程不存在
            throw new ISearchException(ResultStatus.EXT_PROCESS_NOT_FIND);
        }
        // 获取流程版本
        QueryWrapper<ProcessesVers> queryWrapperVer = new QueryWrapper<>();
        queryWrapperVer.eq("proc_code", procCode).eq("proc_ver", proVer);
        ProcessesVers procVer = processesVersMapper.selectOne(queryWrapperVer);
        if (procVer == null) {
            //指定版本流程不存在
            throw new ISearchException(ResultStatus.PROC_IS_NULL);
        }

        //判断该agentNo是否为user
        String agentNo = cdaAgent.getAgentNo();
        //获取可用启动该任务账号
        String userName = "";
        User user = userMapper.getByUserName(agentNo);
        if (user == null) {
            if (StringUtils.isBlank(proc.getOwberUser())) {
                userName = proc.getDeveloperUser();
            } else {
                userName = proc.getOwberUser();
            }
        } else {
            userName = agentNo;
        }


        //手工执行的放入数据库
        RpaJob job = new RpaJob();

        if (!applyUser.isEmpty()) {
            // 申请人编码
            job.setApplyUsers(String.valueOf(applyUser.get(0).get("applyUser")));
            // 申请人描述
            job.setApplyUsersDesc(String.valueOf(applyUser.get(0).get("applyDesc")));

        }
        //当前流程状态描述
        String workStatusDesc = getWorkStatusDesc(procVer.getWorkStatus());

        // Unlike run, the executing-robot fields hold the bare agent values, while the
        // current-robot number is hyphen-wrapped.
        job.setExecRobotsNo(cdaAgent.getAgentNo());
        job.setExecRobotsNames(cdaAgent.getAgentName());
        job.setExecRobotsAlias(cdaAgent.getAgentAlias());
        job.setCurrRobotNo("-" + cdaAgent.getAgentNo() + "-");
        job.setCurrRobotName(cdaAgent.getAgentAlias());

        job.setJobNo(handSaveJobVo.getJob_no());
        job.setJobOrder(System.currentTimeMillis());
        job.setProcCode(procCode);
        job.setProcFile(procVer.getProcFile());
        job.setWorkStatus(procVer.getWorkStatus());
        job.setWorkStatusDesc(workStatusDesc);
        job.setFailTryTimes(10);

        job.setProcName(proc.getProcName());
        job.setProcVer(proVer);
        // Publish time is taken from the process row here, while run takes it from the chosen
        // version.
        job.setPublishTime(proc.getPublishTime());
        job.setOrgCode(proc.getOrgCode());
        job.setDeveloperUser(proc.getDeveloperUser());
        job.setJobTime(now);
        job.setProduceType("manual_run");
        job.setStudioVer(proc.getStudioVer());
        job.setClientSeries(ClientVerUtils.parseClientSeries(proc.getStudioVer()));

        // A non-blank start time goes through Timestamp.valueOf, so it must look like yyyy-mm-dd
        // hh:mm:ss with an optional fraction; any other text throws IllegalArgumentException.
        if (StringUtils.isBlank(startTime)) {
            job.setRobotStartTime(now);
        } else {
            job.setRobotStartTime(Timestamp.valueOf(startTime));
        }
        //流程所属部门
        if (StringUtils.isNotBlank(proc.getOrgCode())) {
            QueryWrapper<OrgDef> queryOrgDef = new QueryWrapper<>();
            queryOrgDef.eq("org_code", proc.getOrgCode());
            OrgDef orgDef = orgDefMapper.selectOne(queryOrgDef);
            job.setCurOrgName(orgDef.getCurName());
        } else {
            job.setCurOrgName("");
        }

        //状态
        job.setStatus(RpaJobStatus.RUNNING.getCode());
        job.setPendingTimeout(proc.getPendingTimeout());
        job.setRunningTimeout(proc.getRunningTimeout());
        job.setProcHandDoMin(0);
        //自动停止时间
        job.setAutoStopTime(proc.getAutoStopTime());
        job.setFailTryTimes(0);
        job.setRunTimes(1);
        job.setPriority(0);

        job.setDescription(proc.getProcDesc());

        job.setCreateTime(now);
        job.setModifyTime(now);

        job.setOwberUser(proc.getOwberUser());
        job.setOwberUserId(proc.getOwberUserId());
        job.setJobType(userName);


        job.setScheduleTime(now);
        job.setStudioVer(proc.getStudioVer());
        job.setClientSeries(ClientVerUtils.parseClientSeries(proc.getStudioVer()));

        if (StringUtils.isBlank(startTime)) {
            job.setStartTime(now);
        } else {
            job.setStartTime(Timestamp.valueOf(startTime));
        }
        job.setProcId(proc.getId());
        job.setCurrClientSeries(cdaAgent.getClientSeries());

        // This owner check runs only after the whole job is filled, so a blank owner aborts with
        // PROCVERS_OWNER_USER_IS_NULL and no job is returned.
        if (StringUtils.isBlank(procVer.getOwberUser())) {
            throw new ISearchException(ResultStatus.PROCVERS_OWNER_USER_IS_NULL);
        }
        User owberUser = userMapper.getByUserName(procVer.getOwberUser());
        if (owberUser != null) {
            Long roleId = owberUser.getRoleId();
            QueryWrapper<RoleMenuRef> queryWrapperMenu = new QueryWrapper<>();
            queryWrapperMenu.eq("ROLE_ID", roleId);
            // Only menu ids up to the apply-user identity are read, the same upper bound
            // robotIdentity accepts. If the owner's role holds the manager identity the schedule
            // type is manager, otherwise unManager. With no owner account, or no such rows, the
            // schedule type stays unset.
            queryWrapperMenu.le("MENU_ID", Menu.ASPPLY_USER);
            List<RoleMenuRef> refList = roleMenuRefMapper.selectList(queryWrapperMenu);
            if (!refList.isEmpty()) {
                List<Long> idenIdList = new ArrayList<>();
                for (RoleMenuRef ref : refList) {
                    idenIdList.add(ref.getMenuId());
                }
                if (idenIdList.contains(Menu.MANAGERS)) {
                    job.setSchType("manager");
                } else {
                    job.setSchType("unManager");
                }
            }
        }
        return job;
    }

    /**
     * Switches the identity of the agent's linked account. The identity must lie between the
     * manager and apply-user menu ids inclusive. On client series RPA20.5 only non-manager agents
     * of type robot may switch; on other series robot and scene agents are refused. The agent
     * number must name a user whose role contains the identity menu. The new identity is saved to
     * the database and to the cache under commToken, and procList chooses processes by that field.
     */
    @Override
    public void robotIdentity(String commToken, CdaAgent cdaAgent, Map<String, Object> map) {

        if (map.isEmpty()) {
            //参数为空
            throw new ISearchException(ResultStatus.NULL_PARAM);
        }
        Long identity = MapUtils.getLong(map, "identity");
        if (null == identity) {
            //参数为空
            throw new ISearchException(ResultStatus.NULL_PARAM);
        }
        if (identity < Menu.MANAGERS || identity > Menu.ASPPLY_USER) {
            //有值但值不对
            throw new ISearchException(ResultStatus.ROBOT_IDENTITY_NOT);
        }
        if ("RPA20.5".equals(cdaAgent.getClientSeries())) {
            if (!"robot".equals(cdaAgent.getAgentType()) || Boolean.TRUE.equals(cdaAgent.getIsManager())) {
                //非robot类型或机器人管理器不能修改身份
                throw new ISearchException(ResultStatus.RPA_SWITCH_AGENT_ROBOT_TYPE);
            }
        } else {
            if ("robot".equals(cdaAgent.getAgentType()) || "scenes".equals(cdaAgent.getAgentType())) {
                //机器人不能修改身份
                throw new ISearchException(ResultStatus.RPA_SWITCH_AGENT_ROBOT_TYPE);
            }
        }


        // On series RPA20.5 managers were already refused above, so this check matters for other
        // series and agent types. The flag is unboxed, so it must be set.
        if (cdaAgent.getIsManager()) {
            //排除管理员
            throw new ISearchException(ResultStatus.ROBOT_AGENT_MANAGER);
        }
        QueryWrapper<User> wrapper = new QueryWrapper<>();
        wrapper.eq("user_name", cdaAgent.getAgentNo());
        User user = userMapper.selectOne(wrapper);
        //关联账号异常
        if (user == null) {
            throw new ISearchException(ResultStatus.USER_NOT_EXIT);
        }

        //判断用户的角色是否包含传过来的值
        QueryWrapper<RoleMenuRef> queryWrapper = new QueryWrapper<>();
        queryWrapper.eq("ROLE_ID", user.getRoleId());
        queryWrapper.eq("MENU_ID", identity);

        // A count of zero means the role lacks the identity; the error is built from that status's
        // code and message.
        Long count = roleMenuRefMapper.selectCount(queryWrapper);
        if (count == 0) {
            //机器人关联账号不包含当前身份
            throw new ISearchException(ResultStatus.ROBOT_AGENT_IDENTITY_NOT.getCode(), ResultStatus.ROBOT_AGENT_IDENTITY_NOT.getMsg());
        }
        //更新
        cdaAgent.setIdentity(identity);
        cdaAgentMapper.updateById(cdaAgent);
        robotApiCache.put(commToken, cdaAgent);
    }


    /**
     * 获取机器人的身份
     *
     * @param agentNo
     * @param agentType
     * @return
     */
    @Override
    public CdaAgent queryByNo(String agentNo, String agentType) {
        // Returns the first agent matching both number and type, or null when none does; when
        // several match, the mapper's row order decides.
        QueryWrapper<CdaAgent> agentQuery = new QueryWrapper<>();
        agentQuery.eq("agent_no", agentNo);
        agentQuery.eq("agent_type", agentType);
        List<CdaAgent> agentList = cdaAgentMapper.selectList(agentQuery);
        if (null != agentList && !agentList.isEmpty()) {
            return agentList.get(0);
        }
        return null;
    }


    @Override
    public List<OrgVo> orgDefList(String orgCode) {
        // Loads the organisations for the code and attaches their whole subtree through
        // orgTreeList.
        List<OrgVo> currentOrgList = orgDefMapper.selectOrgListByOrgCode(orgCode);
        // 根据当前部门获取其下所有子部门
        List<OrgVo> childOrgTreeList = orgTreeList(currentOrgList);
        return childOrgTreeList;
    }

    /**
     * Fills each node's children depth-first with one mapper query per node, changing the given
     * list in place and returning it. A null input gives an empty list.
     */
    public List<OrgVo> orgTreeList(List<OrgVo> orgTreeList) {
        if (null == orgTreeList) {
            orgTreeList = new ArrayList<>(16);
        }
        for (OrgVo orgVo : orgTreeList) {
            List<OrgVo> childOrgList = orgDefMapper.getOrgListByParentOrgId(orgVo.getOrgId());
            orgVo.setChildrenOrgs(childOrgList);
            if (!childOrgList.isEmpty()) {
                orgTreeList(childOrgList);
            }
        }
        return orgTreeList;
    }


    /**
     * Heartbeat that checks only the agent's own license serial and answers through
     * getRobotNextJob. The reported status must be the free or running code. The status change is
     * judged before any dispatch, so a free agent that reports free and then gets a job is written
     * to the cache only when the heartbeat interval flag is set.
     */
    @Override
    public BaseRapiResultVo robotsOrAssistantHeart(CdaAgent cdaAgent, Map<String, Object> param) {
        BaseRapiResultVo result = null;
        long time0 = System.currentTimeMillis();
        // license是否有效
        if (!licenseCache.isValid(cdaAgent.getLicSn())) {
            throw new ISearchException(ResultStatus.LIC_STATUS_INVALID);
        }
        String dataStatus = MapUtils.getString(param, ApiParamsConstant.DATA_STATUS.getParamKey());
        String jobNo = MapUtils.getString(param, ApiParamsConstant.JOB_NO.getParamKey());
        String lastHeartTime = DateUtils.full();
        if (StringUtils.isBlank(dataStatus)) {
            throw new ISearchException(ResultStatus.RPA_STATUS_NULL);
        }
        if (!RobotDataStatus.FREE.getCode().equals(dataStatus) && !RobotDataStatus.RUNNING.getCode().equals(dataStatus)) {
            throw new ISearchException(ResultStatus.RPA_STATUS_ERROR);
        }
        // The interval flag needs a stored heartbeat time at least 120000 ms old: last 10:00:00
        // and now 10:01:59 give 119000 ms and no update, now 10:02:00 gives one. A blank stored
        // time never sets the flag.
        boolean isHeartbeatUpdate = false;
        boolean isStatusUpdate = false;
        //更新机器人心跳时间相差两分钟
        if (StringUtils.isNotBlank(cdaAgent.getLastHeartTime()) && DateUtils.getInterval(cdaAgent.getLastHeartTime(), lastHeartTime) >= 120000) {
            isHeartbeatUpdate = true;
        }

        if (!dataStatus.equalsIgnoreCase(cdaAgent.getDataStatus())) {
            isStatusUpdate = true;
        }
        // The reported status replaces the cached one before dispatch, because getRobotNextJob
        // branches on it.
        cdaAgent.setDataStatus(dataStatus);
        //赋值调度job
        result = getRobotNextJob(jobNo, cdaAgent);
        if (isHeartbeatUpdate || isStatusUpdate) {
            cdaAgent.setLastHeartTime(lastHeartTime);
            robotApiCache.put(cdaAgent.getCommToken(), cdaAgent);
            //放入更改状态到等待队列
            agentChangeOffer.addDatas(cdaAgent.getId(), cdaAgent.getLastHeartTime(), cdaAgent.getDataStatus());
        }
        long time3 = System.currentTimeMillis();
        log.warn("heart#service接口完整运行耗时#{} ", time3 - time0);
        return result;
    }

    /**
     * 查询下一个待执行的任务
     *
     * @param cdaAgent
     * @return
     */
    private BaseRapiResultVo getRobotNextJob(String jobNo,
                                             CdaAgent cdaAgent) {
        // Answers a heartbeat according to the agent's status. A running agent whose reported job
        // must stop gets proc_stop with the URL path and local file size. A free agent gets
        // proc_run for the next popped job with pending time, change log and publish time, after
        // which the job number goes to jobStopOffer. Any other case gets "nothing".
        long time0 = System.currentTimeMillis();
        String ipkgPath = fileConfig.getIpkgPath();
        BaseRapiResultVo parentHeartVo = new BaseRapiResultVo();
        if (RobotDataStatus.RUNNING.getCode().equals(cdaAgent.getDataStatus())) {
            RpaJob job = checkDoingJob(jobNo, cdaAgent.getClientSeries(), cdaAgent);
            if (job != null) {
                RunningRapiResultVo heartVo = new RunningRapiResultVo();
                heartVo.setAction("proc_stop");
                heartVo.setJob_id(job.getId() + "");
                heartVo.setJob_no(job.getJobNo());
                heartVo.setProc_code(job.getProcCode());
                heartVo.setProc_name(job.getProcName());

                heartVo.setProc_ver(job.getProcVer());
                heartVo.setProc_path(fileConfig.getIpkgUrl() + job.getProcFile());
                String procFile = job.getProcFile();
                File file = new File(ipkgPath + procFile);
                Long fileSize = 0L;
                if (file.exists()) {
                    fileSize = file.length();
                }
                heartVo.setFile_size(fileSize);
                parentHeartVo = heartVo;
            } else {
                parentHeartVo.setAction("nothing");
            }

        } else if (RobotDataStatus.FREE.getCode().equals(cdaAgent.getDataStatus())) {
            //任务下发时间，用于计算等待时长
            Timestamp nowStamp = DateUtils.getTimestamp();
            // nowStamp serves both as the dispatch record's timestamp and, through nowStr, as the
            // base of the pending time, while proc_start_time below is a fresh clock read.
            String nowStr = DateUtils.timeStampToDate(nowStamp.getTime());
            Date startTime = DateUtils.parseDate(nowStr);
            RpaJob job = getNextPendingProcJob(cdaAgent, nowStamp);
            if (job != null) {
                PendingRapiResultVo heartVo = new PendingRapiResultVo();
                heartVo.setAction("proc_run");
                heartVo.setJob_id("" + job.getId());
                heartVo.setJob_no(job.getJobNo());
                heartVo.setProc_code(job.getProcCode());
                heartVo.setProc_name(job.getProcName());

                heartVo.setProc_ver(job.getProcVer());
                heartVo.setProc_path(fileConfig.getIpkgUrl() + job.getProcFile());
                heartVo.setProc_plan_time(DateUtils.formatDate(job.getScheduleTime()));
                heartVo.setProc_start_time(DateUtils.full());
                heartVo.setParameter(job.getParameter());
                long pendingTime = 0;
                Date planTime = job.getScheduleTime();
                if (planTime != null) {
                    // Pending seconds, e.g. plan 09:00:00 and dispatch 09:00:45 give 45.
                    pendingTime = startTime.getTime() - planTime.getTime();
                    pendingTime = pendingTime / 1000;
                }
                heartVo.setProc_pending_time(pendingTime);
                heartVo.setProc_hand_duration_min(job.getProcHandDoMin());
                String procFile = job.getProcFile();
                File file = new File(ipkgPath + procFile);
                Long fileSize = 0L;
                if (file.exists()) {
                    fileSize = file.length();
                }
                //获取更新日志
                QueryWrapper<ProcessesVers> queryWrapper = new QueryWrapper<>();
                queryWrapper.eq("PROC_CODE", job.getProcCode());
                queryWrapper.eq("PROC_VER", job.getProcVer());
                ProcessesVers processesVers = processesVersMapper.selectOne(queryWrapper);
                if (null != processesVers) {
                    heartVo.setProChange(processesVers.getProChange());
                }
                heartVo.setFile_size(fileSize);
                if (null != job.getPublishTime()) {
                    heartVo.setPublish(DateUtils.formatDate(job.getPublishTime()));
                }
                parentHeartVo = heartVo;
                jobStopOffer.addDatas(cdaAgent.getExtendAgentNo(), job.getJobNo());
            } else {
                parentHeartVo.setAction("nothing");
            }
        } else {
            parentHeartVo.setAction("nothing");
        }
        long time3 = System.currentTimeMillis();
        log.warn("heart#getRobotNextJob方法内完整耗时#{}", time3 - time0);
        return parentHeartVo;
    }


    /**
     * Returns the package's Project.int as Base64 of its UTF-8 bytes, or null when that file is
     * missing or blank. The package is extracted once into a folder named after the package file
     * without its extension, e.g. pkg_1.0.ipkg goes into dirPath + pkg_1.0. An existing folder is
     * reused without extracting again. The package file name must contain a dot for that name to
     * be cut.
     */
    @Override
    public Object runParams(String procCode, String procVer) throws IOException {
        //获取流程
        QueryWrapper<ProcessesVers> queryWrapper = new QueryWrapper<>();
        queryWrapper.eq("PROC_CODE", procCode);
        queryWrapper.eq("PROC_VER", procVer);
        ProcessesVers ver = processesVersMapper.selectOne(queryWrapper);
        if (null == ver) {
            //获取流程信息为空
            throw new ISearchException(ResultStatus.PROC_IS_NULL);
        }
        String procFile = ver.getProcFile();
        String dirPath = fileConfig.getIpkgDirPath();
        String path = fileConfig.getIpkgPath();
        File ipkgFile = new File(path + procFile);
        if (!ipkgFile.exists()) {
            //流程文件不存在
            throw new ISearchException(ResultStatus.EXT_PROCESS_FILE_NOT_FIND);
        }
        String filePath = dirPath + ipkgFile.getName().substring(0, ipkgFile.getName().lastIndexOf("."));
        File unzipFile = new File(filePath);
        //判断是否解压过
        if (!unzipFile.exists()) {
            unzipFile(path + procFile, filePath);
            unzipFile = new File(filePath);
        }
        String intPath = filePath + File.separator + "Project.int";
        File projectFile = new File(intPath);
        if (!projectFile.exists()) {
            return null;
        }
        //读取文件并转base64
        String intStr = FileUtils.readFileToString(projectFile, Charset.defaultCharset());
        // The text was decoded with the platform default charset, so re-encoding it as UTF-8
        // changes the bytes of non-ASCII content whenever that default is not UTF-8.
        if (StringUtils.isNotBlank(intStr)) {
            return Base64.getEncoder().encodeToString(intStr.getBytes(StandardCharsets.UTF_8));
        }
        return null;
    }

    @Override
    public void unzipFile(String procFile, String directory) {
        ZipFile zipFileObj = null;
        try {
            FileUtil.file(procFile);
            FileUtil.mkdir(directory);
            zipFileObj = new ZipFile(procFile, Charset.forName("GBK"));
            Enumeration<ZipEntry> em = (Enumeration<ZipEntry>) zipFileObj.entries();
            ZipEntry zipEntry = null;
            File outItemFile = null;
            while (em.hasMoreElements()) {
                zipEntry = em.nextElement();
                outItemFile = new File(directory, zipEntry.getName());
                // 跳过会解压到目标目录之外的条目
                if (!outItemFile.getCanonicalPath().startsWith(new File(directory).getCanonicalPath() + File.separator)) {
                    continue;
                }
                log.debug("UNZIP {}", outItemFile.getPath());
                if (zipEntry.isDirectory()) {
                    outItemFile.mkdirs();
                } else {
                    // touch creates missing parent folders and an empty file before the entry
                    // content is copied into it.
                    FileUtil.touch(outItemFile);
                    copy(zipFileObj, zipEntry, outItemFile);
                }
            }
        } catch (IOException e) {
            throw new ISearchException(ResultStatus.IPKG_UNZIP_ERROR, e);
        } finally {
            if (zipFileObj != null) {
                IoUtil.close(zipFileObj);
            }
        }
    }

    /**
     * 拷贝数据<br>
     *
     * @param zipFile 压缩文件
     * @param item    待解压项
     * @param outFile 解压后文件
     * @throws IOException IO异常;
     */
    private static void copy(ZipFile zipFile, ZipEntry item, File outFile) throws IOException {
        // Streams one entry into outFile. Both streams are closed in the finally block, output
        // first, even when copying fails.
        InputStream in = null;
        OutputStream out = null;
        try {
            in = zipFile.getInputStream(item);
            out = FileUtil.getOutputStream(outFile);
            IoUtil.copy(in, out);
        } finally {
            IoUtil.close(out);
            IoUtil.close(in);
        }
    }

    @Override
    public void realRedo(JobRealRedoVo rpaJob) {
        if (null == rpaJob) {
            return;
        }
        RpaJob rpaJobUp = new RpaJob();
        rpaJobUp.setId(rpaJob.getId());
        Integer runTimes = rpaJob.getRunTimes();
        rpaJobUp.setModifyTime(Timestamp.valueOf(DateUtils.full()));
        rpaJobMapper.updateById(rpaJobUp);
        // With failTryTimes 3, a job at runTimes 3 is redone as runTimes 4, while one at runTimes
        // 4 is not. With failTryTimes null, counted as 0, even the first run at runTimes 1 is not
        // redone.
        if (runTimes > (null != rpaJob.getFailTryTimes() ? rpaJob.getFailTryTimes() : 0)) {
            // 超过最大尝试次数
            return;
        }
        // 流程
        QueryWrapper<Processes> query = new QueryWrapper<>();
        query.eq("PROC_CODE", rpaJob.getProcCode());
        Processes dbProc = processMapper.selectOne(query);
        if (null == dbProc) {
            // 流程不存在
            throw new ISearchException(ResultStatus.EXT_PROCESS_NOT_FIND);
        }
        //流程所属系列不受支持时不重做
        String series = AbilityConfig.parseSeriesWithSupport(dbProc.getStudioVer());
        if (StringUtils.isBlank(series)) {
            return;
        }
        runTimes++;
        RpaJob rpaRedoJob = new RpaJob();
        rpaRedoJob.setIdentityDesc(rpaJob.getIdentityDesc());
        rpaRedoJob.setWorkStatus(rpaJob.getWorkStatus());
        rpaRedoJob.setWorkStatusDesc(rpaJob.getWorkStatusDesc());
        rpaRedoJob.setScheduleId(rpaJob.getScheduleId());
        rpaRedoJob.setSchName(rpaJob.getSchName());
        rpaRedoJob.setSchType(rpaJob.getSchType());
        rpaRedoJob.setJobNo(UUID.randomUUID().toString());
        rpaRedoJob.setJobOrder(System.currentTimeMillis());
        rpaRedoJob.setJobType("plan");
        rpaRedoJob.setTypeDesc("plan");
        rpaRedoJob.setProduceType(rpaJob.getProduceType());
        rpaRedoJob.setCurrRobotNo(null);
        rpaRedoJob.setCurrRobotName(null);
        rpaRedoJob.setExecRobotsNo(rpaJob.getExecRobotsNo());
        rpaRedoJob.setExecRobotsNames(rpaJob.getExecRobotsNames());
        rpaRedoJob.setExecRobotsAlias(rpaJob.getExecRobotsAlias());
        rpaRedoJob.setProcCode(rpaJob.getProcCode());
        rpaRedoJob.setProcName(rpaJob.getProcName());
        rpaRedoJob.setProcFile(rpaJob.getProcFile());
        rpaRedoJob.setProcVer(rpaJob.getProcVer());
        rpaRedoJob.setPublishTime(rpaJob.getPublishTime());
        rpaRedoJob.setOrgCode(rpaJob.getOrgCode());
        //查找当前部门名称
        if (StringUtils.isNotBlank(rpaJob.getOrgCode())) {
            QueryWrapper<OrgDef> queryOrgDef = new QueryWrapper<>();
            queryOrgDef.eq("org_code", rpaJob.getOrgCode());
            OrgDef orgDef = orgDefMapper.selectOne(queryOrgDef);
            if (orgDef != null) {
                rpaRedoJob.setCurOrgName(orgDef.getCurName());
            }
        } else {
            rpaRedoJob.setCurOrgName("");
        }
        rpaRedoJob.setOwberUserId(rpaJob.getOwberUserId());
        rpaRedoJob.setOwberUser(rpaJob.getOwberUser());
        rpaRedoJob.setDeveloperUser(rpaJob.getDeveloperUser());
        rpaRedoJob.setScheduleTime(DateUtils.getTimestamp());
        rpaRedoJob.setJobTime(DateUtils.getTimestamp());
        rpaRedoJob.setStartTime(null);
        rpaRedoJob.setEndTime(null);
        rpaRedoJob.setStatus(RpaJobStatus.PENDING.getCode());
        rpaRedoJob.setPendingTimeout(rpaJob.getPendingTimeout());
        rpaRedoJob.setRunningTimeout(rpaJob.getRunningTimeout());
        rpaRedoJob.setProcHandDoMin(rpaJob.getProcHandDoMin());
        rpaRedoJob.setAutoStopTime(rpaJob.getAutoStopTime());
        rpaRedoJob.setFailTryTimes(null != rpaJob.getFailTryTimes() ? rpaJob.getFailTryTimes() : 0);
        rpaRedoJob.setRunTimes(runTimes);
        rpaRedoJob.setParameter(rpaJob.getParameter());
        rpaRedoJob.setPriority(0);
        rpaRedoJob.setDescription(null);
        rpaRedoJob.setApplyUsers(rpaJob.getApplyUsers());
        rpaRedoJob.setApplyUsersDesc(rpaJob.getApplyUsersDesc());
        rpaRedoJob.setExceptionName(null);
        rpaRedoJob.setExceptionContent(null);
        rpaRedoJob.setPendingTime(0L);
        rpaRedoJob.setRunTimeSec(0L);
        rpaRedoJob.setCreateTime(Timestamp.valueOf(DateUtils.full()));
        rpaRedoJob.setModifyTime(Timestamp.valueOf(DateUtils.full()));
        rpaRedoJob.setStudioVer(dbProc.getStudioVer());
        rpaRedoJob.setClientSeries(dbProc.getClientSeries());
        rpaRedoJob.setCompliant(rpaJob.getCompliant());
        rpaRedoJob.setOperatingSystem(rpaJob.getOperatingSystem());
        //获取更新日志
        String proChange = null;
        // A failed change-log lookup is only logged, and the redo still goes ahead with a null
        // change log.
        try {
            QueryWrapper<ProcessesVers> verWrapper = new QueryWrapper<>();
            verWrapper.eq("PROC_CODE", rpaJob.getProcCode());
            verWrapper.eq("PROC_VER", rpaJob.getProcVer());
            ProcessesVers processesVers = processesVersMapper.selectOne(verWrapper);

            if (null != processesVers) {
                proChange = processesVers.getProChange();
            }
        } catch (Exception e) {
            log.warn(e);
        }
        // The insert precedes addJob, so the job handed to the queue carries the id the insert
        // fills.
        rpaJobMapper.insert(rpaRedoJob);
        jobQueueProducer.addJob(rpaRedoJob, proChange, series);
    }

    /**
     * 心跳接口
     */
    @Override
    public BaseRapiResultVo robotsHeart(CdaAgent cdaAgent, Map<String, Object> param) {
        // Heartbeat answered through getNextJob, requiring both the platform license and the
        // agent's license serial to be valid. Unlike robotsOrAssistantHeart, the status change is
        // judged after dispatch. A free agent reporting free that receives a job is switched to
        // running inside doThingByStatusFree, then differs from the reported status, so it is
        // cached and queued on agentChangeOffer with the new heartbeat time.
        if (!licenseCache.platIsActive()) {
            throw new ISearchException(ResultStatus.LIC_STATUS_INVALID);
        }
        if (!licenseCache.isValid(cdaAgent.getLicSn())) {
            throw new ISearchException(ResultStatus.LIC_STATUS_INVALID);
        }

        String dataStatus = MapUtils.getString(param, ApiParamsConstant.DATA_STATUS.getParamKey());
        String jobNo = MapUtils.getString(param, ApiParamsConstant.JOB_NO.getParamKey());
        String lastHeartTime = DateUtils.full();
        // The dispatch timestamp is parsed from the same string that becomes the heartbeat time,
        // so both record the same instant.
        Timestamp nowStamp = new Timestamp(DateUtils.dateToTimeStamp(lastHeartTime));
        if (StringUtils.isBlank(dataStatus)) {
            throw new ISearchException(ResultStatus.RPA_STATUS_NULL);
        }
        if (!RobotDataStatus.FREE.getCode().equals(dataStatus) && !RobotDataStatus.RUNNING.getCode().equals(dataStatus)) {
            throw new ISearchException(ResultStatus.RPA_STATUS_ERROR);
        }
        boolean isHeartbeatUpdate = false;
        boolean isStatusUpdate = false;

        //更新机器人心跳时间相差两分钟
        if (StringUtils.isNotBlank(cdaAgent.getLastHeartTime()) && DateUtils.getInterval(cdaAgent.getLastHeartTime(), lastHeartTime) >= 120000) {
            isHeartbeatUpdate = true;
        }
        // Must come before getNextJob, which branches on the agent's status.
        cdaAgent.setDataStatus(dataStatus);
        //赋值调度job
        BaseRapiResultVo result = getNextJob(jobNo, cdaAgent, nowStamp);


        if (!dataStatus.equalsIgnoreCase(cdaAgent.getDataStatus())) {
            isStatusUpdate = true;

        }
        if (isHeartbeatUpdate || isStatusUpdate) {
            cdaAgent.setLastHeartTime(lastHeartTime);
            robotApiCache.put(cdaAgent.getCommToken(), cdaAgent);
            //放入更改状态到等待队列
            agentChangeOffer.addDatas(cdaAgent.getId(), cdaAgent.getLastHeartTime(), cdaAgent.getDataStatus());
        }

        return result;
    }

    /**
     * Adds series and operating-system conditions to a process query, and RPAUN processes are
     * always excluded. For series RPA9, only processes of that exact series match. For any other
     * series, a compliant-mode process matches when its series is at most the agent's, compared as
     * text, and a strict-mode process only when the series is equal. For an agent on RPA22.1, a
     * compliant RPA20.5 process is included and a strict RPA20.5 one is not. A null operating
     * system filters on 0.
     */
    private void compliantQuery(QueryWrapper<Processes> procWrapper, String series, Integer os) {
        //排除RPAUN系列的流程
        procWrapper.ne("CLIENT_SERIES", "RPAUN");
        if (!"RPA9".equals(series)) {
            procWrapper.and(qr -> qr.and(
                            qb -> qb.eq("compliant", CompliantConfig.COMPLIANT_MODE)
                                    .le("CLIENT_SERIES", series)
                    ).or(
                            qc -> qc.eq("compliant", CompliantConfig.STRICT_MODE)
                                    .eq("CLIENT_SERIES", series)
                    )
            );
        } else {
            procWrapper.eq("CLIENT_SERIES", series);
        }
        procWrapper.eq("operating_system", os == null ? 0 : os);
    }

}
