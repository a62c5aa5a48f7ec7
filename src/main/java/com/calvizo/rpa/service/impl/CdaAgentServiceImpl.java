/*
 * Manages agent records (robot, scenes, assistant and studio clients): it builds filtered and
 * paged agent queries, registers or re-registers clients, moves agents between organisations and
 * writes license operation logs. Registration looks up or assigns a license serial, updates the
 * license counters in both the database and the license cache, saves the agent, and then stores it
 * in the in-memory robot cache keyed by its communication token. Agent selection for a process
 * resolves the process first, then adds organisation and type conditions, series and
 * operating-system filters and sorting, and finally runs the page query and prunes scenes agents.
 * The class is @Transactional, so each public call runs in a transaction.
 */
package com.calvizo.rpa.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.UpdateWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.github.pagehelper.PageHelper;
import com.github.pagehelper.PageInfo;
import com.calvizo.common.ResultStatus;
import com.calvizo.common.base.enums.HkWinStatus;
import com.calvizo.common.base.model.vo.ISearchEntityVo;
import com.calvizo.common.base.query.PageResult;
import com.calvizo.common.base.service.impl.ISearchServiceImpl;
import com.calvizo.common.base.sys.license.LicenseCache;
import com.calvizo.common.exception.ISearchException;
import com.calvizo.common.util.DateUtils;
import com.calvizo.common.util.ISearchUtils;
import com.calvizo.common.util.ObjectUtil;
import com.calvizo.common.util.RobotApiCache;
import com.calvizo.common.util.SpringUtils;
import com.calvizo.common.util.StringUtil;
import com.calvizo.config.CompliantConfig;
import com.calvizo.config.FileConfig;
import com.calvizo.config.i18n.I18nKeyEnums;
import com.calvizo.rapi.model.RpaRobot;
import com.calvizo.rapi.model.RpaRobotVo;
import com.calvizo.rpa.enums.LicTransLog;
import com.calvizo.rpa.enums.RobotDataStatus;
import com.calvizo.rpa.mapper.CdaAgentMapper;
import com.calvizo.rpa.mapper.LicOptLogMapper;
import com.calvizo.rpa.mapper.ProcessesMapper;
import com.calvizo.rpa.mapper.ProcessesVersMapper;
import com.calvizo.rpa.message.AgentChangeBean;
import com.calvizo.rpa.model.CdaAgent;
import com.calvizo.rpa.model.LicenseOptLog;
import com.calvizo.rpa.model.Processes;
import com.calvizo.rpa.model.ProcessesVers;
import com.calvizo.rpa.model.ScenesAgentProc;
import com.calvizo.rpa.model.vo.AgentSelectVo;
import com.calvizo.rpa.model.vo.CdaAgentVo;
import com.calvizo.rpa.model.vo.ProcessesVo;
import com.calvizo.rpa.service.CdaAgentService;
import com.calvizo.rpa.service.ScenesAgentProcService;
import com.calvizo.rpa.utils.ClientVerUtils;
import com.calvizo.sauth.mapper.OrgDefMapper;
import com.calvizo.sauth.model.Menu;
import com.calvizo.sauth.model.OrgDef;
import com.calvizo.sauth.model.vo.UserDetailsVo;
import com.calvizo.sys.model.License;
import com.calvizo.sys.service.LicenseService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring service built on the generic search base class; the base class calls the initQueryParams
 * and initExtInfos hooks below.
 */
@Service
@Transactional
public class CdaAgentServiceImpl extends ISearchServiceImpl<CdaAgentMapper, CdaAgent> implements CdaAgentService {

    /**
     * In-memory agent cache keyed by communication token; it is updated whenever a robot, scenes
     * or assistant agent is saved or moved to another organisation.
     */
    @Autowired
    private RobotApiCache robotApiCache;
    /**
     * Cached license records, used both to check whether a serial is valid and to pick free
     * licenses during registration.
     */
    @Autowired
    private LicenseCache licenseCache;
    @Resource
    private CdaAgentMapper cdaAgentMapper;
    @Autowired
    private OrgDefMapper orgDefMapper;
    @Autowired
    private LicOptLogMapper licOptLogMapper;
    @Autowired
    @Lazy
    private LicenseService licenseService;
    @Autowired
    private ProcessesMapper processesMapper;
    @Autowired
    private ProcessesVersMapper versMapper;
    @Autowired
    private ScenesAgentProcService scenesAgentProcService;
    @Autowired
    private FileConfig fileConfig;

    /**
     * Adds agent list filters from a CdaAgentVo; a null vo leaves the wrapper unchanged, and the
     * cast fails for any other vo type.
     */
    @Override
    protected void initQueryParams(QueryWrapper<CdaAgent> queryWrapper, UserDetailsVo tokenUser, ISearchEntityVo entityVo) {
        if (null == entityVo) {
            return;
        }
        CdaAgentVo agentVo = (CdaAgentVo) entityVo;
        // 代理名称
        String queryName = agentVo.getQueryName();
        if (StringUtils.isNotBlank(queryName)) {
            // The three LIKE tests are grouped inside one AND bracket, so a name "abc" means
            // (alias LIKE %abc% OR name LIKE %abc% OR agent_no LIKE %abc%) and does not widen the
            // other conditions.
            queryWrapper.and(wrapper -> wrapper.like("agent_alias", queryName).
                    or().like("agent_name", queryName)
                    .or().like("agent_no", queryName));
        }
        // 多字段查询条件
        String condition = agentVo.getCondition();
        if (StringUtils.isNotBlank(condition)) {
            // Applies the same three-column grouping as the name filter, so setting both values
            // requires each one to match in at least one column.
            queryWrapper.and(wrapper -> wrapper.like("agent_alias", condition).
                    or().like("agent_name", condition)
                    .or().like("agent_no", condition));
        }
        // 数据状态
        String dataStatus = agentVo.getDataStatus();
        if (StringUtils.isNotBlank(dataStatus)) {
            queryWrapper.eq("data_status", dataStatus);
        }
        // 获取当前用户的组织
        if (StringUtils.isNotBlank(agentVo.getIsUserOrg()) && StringUtils.isBlank(agentVo.getOrgCode())) {
            agentVo.setOrgCode(tokenUser.getOrgCode());
        }
        // 组织机构编码
        if (StringUtils.isNotBlank(agentVo.getOrgCode())) {
            // likeRight is a prefix match, so org code "0102" also returns agents of child
            // organisations such as "010203".
            queryWrapper.likeRight("org_code", agentVo.getOrgCode());
        }
        // 授权状态
        if (StringUtils.isNotBlank(agentVo.getLicStatus())) {
            queryWrapper.eq("LIC_STATUS", agentVo.getLicStatus());
        }
        // 代理类型
        if (StringUtils.isNotBlank(agentVo.getAgentType())) {
            queryWrapper.eq("AGENT_TYPE", agentVo.getAgentType());
        }
        // 是否必须是管理员模式
        if (null != agentVo.getIsManager()) {
            queryWrapper.eq("IS_MANAGER", agentVo.getIsManager());
        }
        // 客户端版本
        if (agentVo.getAgentVersion() != null) {
            queryWrapper.eq("AGENT_VERSION", agentVo.getAgentVersion());
        }
        // 绑定状态
        if (StringUtils.isNotBlank(agentVo.getWinStatus())) {
            queryWrapper.eq("WIN_STATUS", agentVo.getWinStatus());
        }
        // 是否由管家接管
        if (null != agentVo.getUnderManagerment()) {
            queryWrapper.eq("UNDER_MANAGERMENT", agentVo.getUnderManagerment());
        }
        if (StringUtils.isNotBlank(agentVo.getIsAgent()) && "yes".equals(agentVo.getIsAgent())) {
            // When isAgent is "yes", this limits the list to robot and scenes agents and leaves
            // out assistant and studio clients.
            queryWrapper.in("AGENT_TYPE", Arrays.asList("robot", "scenes"));
        }
        if (StringUtils.isNotBlank(agentVo.getHastLic()) && "yes".equals(agentVo.getHastLic())) {
            queryWrapper.isNotNull("LIC_SN");
        }
        if (StringUtils.isNotBlank(agentVo.getLicStatus())) {
            queryWrapper.eq("LIC_STATUS", agentVo.getLicStatus());
        }
        // Added on every call, so this list only ever returns agents that hold a license serial,
        // whatever hastLic says.
        queryWrapper.isNotNull("LIC_SN");
        // 机器人列表类型 0-企业机器人列表，1-个人机器人列表
        String listType = agentVo.getListType() == null ? "" : agentVo.getListType();
        // List type "0" keeps only agents flagged as manager mode; any other value, including null
        // (which becomes ""), adds no condition.
        if (listType.equals("0")) {
            queryWrapper.eq("IS_MANAGER", true);
        }
    }

    /**
     * Builds the conditions for agent selection: organisation scope from the user, name and org
     * filters, list type and an agent-type group, which for a schedule query can be widened to
     * include scenes agents bound to the process version.
     */
    private void initAgentParams(QueryWrapper<CdaAgent> queryWrapper, UserDetailsVo tokenUser, AgentSelectVo agentVo, Processes proc) {
        List<String> scenesList = new ArrayList<>();
        // Default series used when no process is given; it only matters for the enterprise check
        // that gates the org-code filter further down.
        String seriesVal = "RPA2";
        // 按流程查询机器人
        if (Boolean.TRUE.equals(agentVo.getQueryForSch())) {
            // 场景机器人查询条件
            if (null != proc) {
                String studioVer = proc.getStudioVer();
                // The process's studio version decides the series, and that series later decides
                // whether an explicit org code is applied.
                seriesVal = ClientVerUtils.parseClientSeries(studioVer);
                // 流程版本取传入值，没有则取流程当前版本
                String procVer = (StringUtil.isBlank(agentVo.getProcVer()) || "-last-".equals(agentVo.getProcVer())) ? proc.getProcVer() : agentVo.getProcVer();
                QueryWrapper<ScenesAgentProc> sceneProcQuery = new QueryWrapper<>();
                sceneProcQuery.eq("PROC_CODE", proc.getProcCode());
                sceneProcQuery.eq("PROC_VER", procVer);
                List<ScenesAgentProc> list = scenesAgentProcService.list(sceneProcQuery);
                // 配置的场景任务的机器人
                if (CollectionUtils.isNotEmpty(list)) {
                    for (ScenesAgentProc scproc : list) {
                        // Robot numbers are stored wrapped in dashes, so "-R001-" becomes "R001"
                        // here for the later agent_no IN test.
                        scenesList.add(StringUtils.strip(scproc.getRobotsNo(), "-"));
                    }
                }
            }
        }
        // 是否包含组织机构参数
        List<String> realOrgCodes = new ArrayList<>();
        // Org scoping is on unless hasOrgParams is explicitly FALSE; null keeps it on.
        if (!Boolean.FALSE.equals(agentVo.getHasOrgParams())) {
            // 获取当前用户授权的组织及所属组织
            List<String> orgCodes = tokenUser.getAuthOrgCodes();
            if (null == orgCodes) {
                orgCodes = new ArrayList<>();
            }
            realOrgCodes.addAll(orgCodes);
            OrgDef orgDef = tokenUser.getOrgDef();
            if (null != orgDef) {
                // The user's own organisation is added after the authorised ones, so it is still
                // included when the authorised list is null or empty.
                realOrgCodes.add(orgDef.getOrgCode());
            }
            if (!realOrgCodes.isEmpty()) {
                final List<String> tmpOrgCodes = realOrgCodes;
                // Builds one bracket of prefix matches joined by OR; for codes ["01", "0203"] plus
                // own org "05" the SQL is (org_code LIKE '01%' OR org_code LIKE '0203%' OR
                // org_code LIKE '05%').
                queryWrapper.and(wrapper -> {
                    QueryWrapper<CdaAgent> query = wrapper;
                    for (int i = 0; i < tmpOrgCodes.size(); i++) {
                        final String orgCode = tmpOrgCodes.get(i);
                        // Only the second and later codes are preceded by OR, so the first code
                        // does not open with a dangling OR.
                        if (i != 0) {
                            query = query.or();
                        }
                        query = query.likeRight("org_code", orgCode);
                    }
                });
            }
        }
        // 代理名称
        String queryName = agentVo.getQueryName();
        if (StringUtils.isNotBlank(queryName)) {
            queryWrapper.and(wrapper -> wrapper.like("agent_alias", queryName).
                    or().like("agent_name", queryName)
                    .or().like("agent_no", queryName));
        }
        // 获取当前用户的组织
        if (StringUtils.isNotBlank(agentVo.getIsUserOrg()) && StringUtils.isBlank(agentVo.getOrgCode())) {
            agentVo.setOrgCode(tokenUser.getOrgCode());
        }
        // 组织机构编码
        if (StringUtils.isNotBlank(agentVo.getOrgCode()) && ClientVerUtils.isEnterpriseRpa(seriesVal)) {
            queryWrapper.likeRight("org_code", agentVo.getOrgCode());
        }
        // 是否已分配授权
        if (StringUtils.isNotBlank(agentVo.getHastLic()) && "yes".equals(agentVo.getHastLic())) {
            queryWrapper.isNotNull("LIC_SN");
        }
        // 机器人列表类型 0-企业机器人列表，1-个人机器人列表
        String listType = agentVo.getListType() == null ? "" : agentVo.getListType();
        if (listType.equals("0")) {
            queryWrapper.eq("IS_MANAGER", true);
        }
        // Agent type rules sit in one AND bracket: an explicit type wins, otherwise isAgent "no"
        // means robot only and "yes" means robot, assistant and scenes, and the scenes OR term
        // below is added inside the same bracket.
        queryWrapper.and(wq -> {
            if (StringUtils.isNotBlank(agentVo.getAgentType())) {
                wq.eq("AGENT_TYPE", agentVo.getAgentType());
            } else if (StringUtils.isNotBlank(agentVo.getIsAgent())) {
                if ("no".equals(agentVo.getIsAgent())) {
                    wq.in("AGENT_TYPE", Arrays.asList("robot"));
                } else if ("yes".equals(agentVo.getIsAgent())) {
                    wq.in("AGENT_TYPE", Arrays.asList("robot", "assistant", "scenes"));
                }
            }
            if (scenesList != proc && !scenesList.isEmpty()) {
                // Scenes agents whose number appears in the process's scene bindings are ORed in,
                // so they can be returned even when the type filter would exclude them.
                wq.or(wq2 -> wq2.eq("agent_type", "scenes")
                        .in("agent_no", scenesList));
            }
        });
    }

    /**
     * Fills display fields after a list query: org name and id, license expiry and client series.
     * Each agent costs one org query and one license cache lookup.
     */
    @Override
    protected void initExtInfos(List<CdaAgent> dataList, UserDetailsVo tokenUser) {
        if (null == dataList || dataList.isEmpty()) {
            return;
        }
        for (CdaAgent agent : dataList) {
            String orgCode = agent.getOrgCode();
            QueryWrapper<OrgDef> queryWrapper = new QueryWrapper<>();
            queryWrapper.eq("org_code", orgCode);
            // LIMIT 1 keeps selectOne from failing when several org rows share the same code.
            queryWrapper.last("LIMIT 1");
            OrgDef orgDef = orgDefMapper.selectOne(queryWrapper);
            if (null != orgDef) {
                agent.setOrgName(orgDef.getCurName());
                agent.setOrgId(orgDef.getId());
            }
            String licSn = agent.getLicSn();
            // An agent with no license, or one the cache cannot find, keeps an empty expiry date
            // instead of causing an error.
            License license = licenseCache.findLicense(licSn);
            if (null != license) {
                agent.setLicDateExpiry(license.getDateExpiry());
            }
            // Client series is recalculated from the stored version each time, so the value shown
            // always follows the agent version.
            agent.setClientSeries(ClientVerUtils.parseClientSeries(agent.getAgentVersion()));
        }
    }

    @Override
    public CdaAgent getByAgentNo(String agentNo) {
        return cdaAgentMapper.getByAgentNo(agentNo);
    }

    @Override
    public CdaAgent queueByAgentNO(String agentNo) {
        QueryWrapper<CdaAgent> agentQueryWrapper = new QueryWrapper<>();
        agentQueryWrapper.eq("AGENT_NO", agentNo);
        // 过滤掉流程设计器类型的代理
        agentQueryWrapper.notIn("AGENT_TYPE", Arrays.asList("studio"));
        agentQueryWrapper.last("LIMIT 1");
        return cdaAgentMapper.selectOne(agentQueryWrapper);
    }

    @Override
    public List<CdaAgent> selectAgentList(String date) {
        return cdaAgentMapper.selectAgentList(date);
    }

    @Override
    public PageResult<CdaAgent> getAgentList(CdaAgentVo agentVo) {
        // PageHelper pages only the next query run on this thread, so startPage has to come
        // directly before the mapper call.
        PageHelper.startPage(agentVo.getPage(), agentVo.getSize());
        List<CdaAgent> list = cdaAgentMapper.getAgentList(agentVo);
        // PageInfo reads the total count that PageHelper recorded for the paged query.
        PageInfo<CdaAgent> pageInfo = new PageInfo<>(list);
        return new PageResult<>(list, pageInfo.getTotal());
    }

    @Override
    public List<License> licList(Long selRobotNums, Long selScenesNums, Long selStudioNums, Long selAssistsNums, String licSn) {
        return cdaAgentMapper.licList(selRobotNums, selScenesNums, selStudioNums, selAssistsNums, licSn);
    }

    /**
     * Moves agents to another organisation; agents already in that org are skipped, and a null
     * entry aborts with EXT_ROBOT_NOT_FIND.
     */
    @Override
    public void transformOrgDef(List<CdaAgent> agentList, String orgCode, UserDetailsVo userVo) {
        if (!agentList.isEmpty()) {
            for (CdaAgent cdaAgent : agentList) {
                if (null == cdaAgent) {
                    throw new ISearchException(ResultStatus.EXT_ROBOT_NOT_FIND);
                }
                // 组织变更时更新代理
                if (!orgCode.equals(cdaAgent.getOrgCode())) {
                    QueryWrapper<OrgDef> query = new QueryWrapper<>();
                    query.eq("org_code", orgCode);
                    query.last("LIMIT 1");
                    // Looks up the target org only to copy its current name onto the agent.
                    OrgDef orgDef = orgDefMapper.selectOne(query);
                    cdaAgent.setOrgCode(orgCode);
                    cdaAgent.setCurOrgName(orgDef.getCurName());
                    cdaAgent.setModifyTime(new java.sql.Timestamp(new Date().getTime()));
                    cdaAgentMapper.updateById(cdaAgent);
                    // Only robot and scenes agents that have a token are refreshed in the cache,
                    // so later cache lookups by token see the new org.
                    if (("robot".equals(cdaAgent.getAgentType()) || "scenes".equals(cdaAgent.getAgentType())) && StringUtils.isNotBlank(cdaAgent.getCommToken())) {
                        // 更新内存缓存数据
                        robotApiCache.put(cdaAgent.getCommToken(), cdaAgent);
                    }
                }
            }
        }
    }

    /**
     * Writes one license operation log row for an agent; a null agent writes nothing and a null
     * user leaves the user and org fields empty.
     */
    @Override
    public void saveLicOPgLog(CdaAgent cdaAgent, UserDetailsVo userVo, String opgType, String newLicSn, String transReason, String transResult) {
        if (null != cdaAgent) {
            String agentName = cdaAgent.getAgentAlias();
            // Robot and scenes agents are logged by alias, while every other type is logged by
            // agent number.
            if (!"robot".equals(cdaAgent.getAgentType()) && !"scenes".equals(cdaAgent.getAgentType())) {
                agentName = cdaAgent.getAgentNo();
            }
            // One timestamp is used for both create and modify time, so the two values match on
            // the new row.
            java.sql.Timestamp now = new java.sql.Timestamp(new Date().getTime());
            // 授权操作日志
            LicenseOptLog licOpgLog = new LicenseOptLog();
            licOpgLog.setAgentId(cdaAgent.getId());
            licOpgLog.setAgentNo(agentName);
            licOpgLog.setLicSn(cdaAgent.getLicSn());
            // 操作用户
            if (null != userVo) {
                licOpgLog.setUserId(userVo.getId());
                // Falls back to the user alias when the user name is null.
                licOpgLog.setUserName(userVo.getUserName() == null ? userVo.getUserAlias() : userVo.getUserName());
                licOpgLog.setOrgCode(userVo.getOrgCode());
                licOpgLog.setCurOrgName(userVo.getOrgName());
            }
            // 操作类型
            licOpgLog.setOptType(opgType);
            // The current serial and the target serial are logged separately; the target is null
            // for a failed switch.
            licOpgLog.setTgLicSn(newLicSn);
            // 操作原因
            licOpgLog.setTransReason(transReason);
            licOpgLog.setTransResult(transResult);
            licOpgLog.setAgentType(cdaAgent.getAgentType());
            licOpgLog.setCreateTime(now);
            licOpgLog.setModifyTime(now);
            licOptLogMapper.insert(licOpgLog);
        }
    }

    @Override
    public PageResult<CdaAgent> getAgentListFromHk(CdaAgentVo agentVo) {
        // Runs the same PageHelper paging steps as getAgentList, using the mapper's other list
        // query.
        PageHelper.startPage(agentVo.getPage(), agentVo.getSize());
        List<CdaAgent> list = cdaAgentMapper.getAgentListFromHk(agentVo);
        PageInfo<CdaAgent> pageInfo = new PageInfo<>(list);
        return new PageResult<>(list, pageInfo.getTotal());
    }

    @Override
    public int getHkByAgentId(Long agentId, String userName) {
        return cdaAgentMapper.getHkByAgentId(agentId, userName);
    }

    @Override
    public List<Map<String, Object>> getHouseKeeperList(Long id) {
        return cdaAgentMapper.getHouseKeeperList(id);
    }

    @Override
    public List<Map<String, Object>> getRobotIdentitys(String agentNo) {
        return cdaAgentMapper.getRobotIdentitys(agentNo);
    }

    /**
     * Registers or re-registers a client: fixes defaults, checks or assigns a license by agent
     * type, resolves the org, copies client details, saves the agent, caches it, and builds the
     * reply from the user's identity menus and the license.
     */
    @Override
    public RpaRobot saveAssistant(CdaAgent cdaAgent, UserDetailsVo userVo, RpaRobotVo rpaRobotVo) {
        String curOrgCode = null;    //注册的代理所属组织机构
        RpaRobot rpaRobot = new RpaRobot();
        java.sql.Timestamp now = new java.sql.Timestamp(new Date().getTime());
        String agentIp = rpaRobotVo.getAgentIp();
        String agentAlias = rpaRobotVo.getAgentAlias();
        // Keeps stored values on re-registration and uses defaults for a new agent: unbound window
        // status, not managed, no auto login, created now.
        String winStatus = cdaAgent.getWinStatus() == null ? HkWinStatus.UNBIND.getCode() : cdaAgent.getWinStatus();
        boolean underManagerment = cdaAgent.getUnderManagerment() == null ? false : cdaAgent.getUnderManagerment();
        java.sql.Timestamp createTime = cdaAgent.getCreateTime() == null ? now : cdaAgent.getCreateTime();
        boolean autoLogin = cdaAgent.getAutoLogin() == null ? false : cdaAgent.getAutoLogin();
        cdaAgent.setOperatingSystem(rpaRobotVo.getOperatingSystem() == null ? 0 : rpaRobotVo.getOperatingSystem());
        // Very long IP lists are cut down: a 600-character value keeps its first 500 characters
        // plus "...", 503 in total.
        if (agentIp.length() > 512) {
            agentIp = agentIp.substring(0, 500) + "...";
        }
        // An empty alias falls back to the agent number, and the 40-character limit is then
        // checked on that value.
        if (StringUtils.isEmpty(agentAlias)) {
            agentAlias = cdaAgent.getAgentNo();
        }
        if (StringUtils.isNotBlank(agentAlias) && agentAlias.length() > 40) {
            throw new ISearchException(ResultStatus.ROBOT_ALIAS_ERROR);
        }
        // 代理当前授权码
        String licSn = cdaAgent.getLicSn();
        // Starts as the current serial and is replaced whenever a new license is assigned; the
        // reply is built from this value.
        String newLicSn = cdaAgent.getLicSn();
        //助手和设计器注册
        if ("assistant".equals(cdaAgent.getAgentType()) || "studio".equals(cdaAgent.getAgentType())) {
            // Assistant and studio clients take the logged-in user's org, not the org sent by the
            // client.
            curOrgCode = userVo.getOrgCode();

            //传入的授权码失效时自动更换授权
                if (StringUtils.isNotEmpty(licSn)) {
                    boolean isValid = licenseCache.isValid(licSn);
                    License license = licenseCache.findLicense(licSn);
                    // Only an invalid serial is swapped; a valid one, or an empty serial, leaves
                    // the license as it is.
                    if (!isValid) {
                        // 机器人数传0，按代理类型区分助手和设计器
                        long selStudioNums=0;
                        long selAssistsNums=0;
                        if ("assistant".equals(cdaAgent.getAgentType())){
                            selAssistsNums=1;
                        }
                        else{
                            selStudioNums=1;
                        }
                        String reason = null;
                        // The reason key comes from the cached license status; a status not listed
                        // gives a null reason, and a serial missing from the cache gives
                        // NOT_ERROR.
                        if (ObjectUtil.isNotNull(license)) {
                            if (License.LIC_STATUS_DCODE_ERR.equals(license.getStatus())) {
                                reason = LicTransLog.Reason.ERROR_CODE.getReason();
                            } else if (License.LIC_STATUS_TRIAL_ERR.equals(license.getStatus())) {
                                reason = LicTransLog.Reason.EXPIRED.getReason();
                            } else if (License.LIC_STATUS_INVALID.equals(license.getStatus())) {
                                reason = LicTransLog.Reason.INVALID.getReason();
                            } else if (License.LIC_STATUS_NOT_EFFECTIVE.equals(license.getStatus())) {
                                reason = LicTransLog.Reason.NOT_EFFECTIVE.getReason();
                            }
                        } else {
                            reason = LicTransLog.Reason.NOT_ERROR.getReason();
                        }
                        // 1. 可用授权中获取授权
                        List<License> list = cdaAgentMapper.licList(0L, 0L, selStudioNums, selAssistsNums, licSn);
                        // With no replacement available, a failed switch is logged before
                        // LICENSE_HAS_EXPIRED is thrown.
                        if (CollectionUtils.isEmpty(list)) {
                            String transReason = SpringUtils.getMessage(I18nKeyEnums.HEAD_LIC_LOG_REASON.getKey() + reason);
                            String transResult = "failed";
                            // 保存授权切换日志
                            this.saveLicOPgLog(cdaAgent, null, "changeLic", null, transReason, transResult);
                            throw new ISearchException(ResultStatus.LICENSE_HAS_EXPIRED);
                        }
                        List<CdaAgent> agentList = new ArrayList<>();
                        agentList.add(cdaAgent);
                        // The first license returned by the mapper is chosen as the replacement.
                        newLicSn = list.get(0).getLicSn();
                        String transReason = SpringUtils.getMessage(I18nKeyEnums.HEAD_LIC_LOG_REASON.getKey() + reason);
                        String transResult = "success";
                        // 保存授权切换日志
                        this.saveLicOPgLog(cdaAgent, null, "changeLic", newLicSn, transReason, transResult);
                        // 更换授权码
                        licenseService.transformLic(agentList,newLicSn,userVo);
                    }
                }
        }

        //机器人注册
        if ("robot".equals(cdaAgent.getAgentType()))
        {
            // Robot and scenes clients use the org code sent in the registration request.
            curOrgCode = rpaRobotVo.getOrgCode();
            // A robot gets a license when it is new or has no serial; an existing robot that has a
            // serial keeps it.
            if (null == cdaAgent.getId() || StringUtils.isBlank(newLicSn))
            {
                List<License> list=licenseCache.queryAvailRobotLic();
                if(CollectionUtils.isEmpty(list))
                {
                    throw new ISearchException(ResultStatus.LICENSE_ROBOT_NULL);
                }
                // Takes the first available robot license from the cache.
                License license=list.get(0);
                newLicSn=license.getLicSn();
                cdaAgent.setLicSn(license.getLicSn());
                cdaAgent.setLicStatus(license.getStatus());
                // Null counters count as 0 so the increments below work on new license rows.
                Integer totalRobots = null == license.getTotalRobots() ? 0 : license.getTotalRobots();
                Integer usedRobots = null == license.getUsedRobots() ? 0 : license.getUsedRobots();
                Integer managerRobots = null == license.getManagerRobots() ? 0 : license.getManagerRobots();
                Integer personalRobots = null == license.getPersonalRobots() ? 0 : license.getPersonalRobots();
                // 管理员和个人数自加
                if (Boolean.TRUE.equals(cdaAgent.getIsManager())) {
                    managerRobots++;
                } else {
                    personalRobots++;
                }
                usedRobots = usedRobots+1;
                // 判断已用授权数是否超过
                if (usedRobots.compareTo(totalRobots) > 0) {
                    throw new ISearchException(ResultStatus.NO_LICENSE);
                }
                license.setUsedRobots(usedRobots);
                license.setManagerRobots(managerRobots);
                license.setPersonalRobots(personalRobots);
                // The counters are written to the database and then the cache entry and platform
                // license cache are refreshed, so later cache reads see the used seat.
                licenseService.updateById(license);
                licenseCache.cacheLicense(license, false);
                licenseCache.cachePlatLic();
            }
        }

        //场景机器人注册
        if ("scenes".equals(cdaAgent.getAgentType()))
        {
            curOrgCode = rpaRobotVo.getOrgCode();
            // Scenes agents get a license only on first registration, whether or not they already
            // hold a serial.
            if (null == cdaAgent.getId())
            {
                // 如果id为空，则分配授权
                List<License> list=licenseCache.queryAvailScenesLic();
                if(CollectionUtils.isEmpty(list))
                {
                    throw new ISearchException(ResultStatus.LICENSE_SCENES_NULL);
                }
                License license=list.get(0);
                newLicSn=license.getLicSn();
                cdaAgent.setLicSn(license.getLicSn());
                cdaAgent.setLicStatus(license.getStatus());
                Integer totalScenes = null == license.getTotalScenes() ? 0 : license.getTotalScenes();
                Integer usedScenes = null == license.getUsedScenes() ? 0 : license.getUsedScenes();
                Integer managerRobots = null == license.getManagerRobots() ? 0 : license.getManagerRobots();
                Integer personalRobots = null == license.getPersonalRobots() ? 0 : license.getPersonalRobots();
                if (Boolean.TRUE.equals(cdaAgent.getIsManager())) {
                    managerRobots++;
                } else {
                    personalRobots++;
                }
                usedScenes = usedScenes+1;
                // The same over-limit rule as robots applies, using the scenes total and used
                // counters.
                if (usedScenes.compareTo(totalScenes) > 0) {
                    throw new ISearchException(ResultStatus.NO_LICENSE);
                }
                license.setUsedScenes(usedScenes);
                license.setManagerRobots(managerRobots);
                license.setPersonalRobots(personalRobots);
                licenseService.updateById(license);
                licenseCache.cacheLicense(license, false);
                licenseCache.cachePlatLic();

                // 更新场景流程列表数据
                UpdateWrapper<ScenesAgentProc> updateWrapper = new UpdateWrapper<>();
                // Copies the new alias onto scene bindings for this agent; binding rows hold the
                // number wrapped in dashes, as in "-R001-".
                updateWrapper.eq("ROBOTS_NO", "-" + cdaAgent.getAgentNo() + "-");
                updateWrapper.set("AGENT_ALIAS", agentAlias);
                scenesAgentProcService.update(null, updateWrapper);
            }
        }
        // 代理组织
        if (StringUtils.isNotBlank(curOrgCode)) {
            QueryWrapper<OrgDef> query = new QueryWrapper<>();
            query.eq("org_code", curOrgCode);
            query.last("LIMIT 1");
            OrgDef orgDef = orgDefMapper.selectOne(query);
            if (null != orgDef) {
                cdaAgent.setOrgCode(orgDef.getOrgCode());
                cdaAgent.setOrgId(orgDef.getId());
                cdaAgent.setCurOrgName(orgDef.getCurName());
            }
        }
        cdaAgent.setAgentDcode(rpaRobotVo.getAgentDcode());
        cdaAgent.setAgentUncode(rpaRobotVo.getAgentUncode());
        cdaAgent.setAgentIp(agentIp);
        cdaAgent.setAgentAlias(agentAlias);
        cdaAgent.setUserName(rpaRobotVo.getAgentUser());
        cdaAgent.setUserDomain(rpaRobotVo.getAgentDomain());
        cdaAgent.setAgentName(rpaRobotVo.getAgentName());
        cdaAgent.setAgentOs(rpaRobotVo.getAgentOs());
        cdaAgent.setAgentVersion(rpaRobotVo.getAgentVersion());
        // 机器人释放
        if ("studio".equals(cdaAgent.getAgentType())) {
            cdaAgent.setDataStatus(null);
        } else {
            cdaAgent.setDataStatus(RobotDataStatus.FREE.getCode());
        }
        cdaAgent.setLastLoginTime(now);
        if (!"studio".equals(cdaAgent.getAgentType())) {
            // Studio clients have no heartbeat time; every other type counts the registration as a
            // heartbeat.
            cdaAgent.setLastHeartTime(DateUtils.formatDate(now));
        }
        cdaAgent.setWinStatus(winStatus);
        cdaAgent.setUnderManagerment(underManagerment);
        cdaAgent.setAutoLogin(autoLogin);
        cdaAgent.setCreateTime(createTime);
        cdaAgent.setModifyTime(now);
        // Robot and scenes agents keep an existing token and get a new UUID only when none is set.
        if ("robot".equals(cdaAgent.getAgentType()) && StringUtils.isEmpty(cdaAgent.getCommToken())) {
            cdaAgent.setCommToken(ISearchUtils.uuid());
        }
        if ("scenes".equals(cdaAgent.getAgentType()) && StringUtils.isEmpty(cdaAgent.getCommToken())) {
            cdaAgent.setCommToken(ISearchUtils.uuid());
        }
        // Assistants always get a new token, and the old one is removed from the cache first so it
        // stops resolving to this agent.
        if ("assistant".equals(cdaAgent.getAgentType())) {
            if (StringUtils.isNotEmpty(cdaAgent.getCommToken())) {
                robotApiCache.remove(cdaAgent.getCommToken());
            }
            cdaAgent.setCommToken(ISearchUtils.uuid());
        }
        // A null id means insert, and only new rows get the client series here; existing rows are
        // updated by id.
        if (null == cdaAgent.getId()) {
            cdaAgent.setClientSeries(ClientVerUtils.parseClientSeries(cdaAgent.getAgentVersion()));
            cdaAgentMapper.insert(cdaAgent);
        } else {
            cdaAgentMapper.updateById(cdaAgent);
        }
        // 机器人信息内存缓存操作
        if (!"studio".equals(cdaAgent.getAgentType())) {
            // Caches every non-studio agent under its current token after the save.
            robotApiCache.put(cdaAgent.getCommToken(), cdaAgent);
        }

        // 获取匹配菜单权限信息
        StringBuilder agentRoleName = new StringBuilder();
        boolean isManager = false;
        // The role name lists the user's identity menus joined by commas; any menu named "manager"
        // marks the reply as manager.
        List<Menu> idenList = userVo.getIdenMenuList();
        if (null != idenList && !idenList.isEmpty()) {
            for (Menu idenMenu : idenList) {
                if ("manager".equals(idenMenu.getMenuName())) {
                    isManager = true;
                }
                String menuName = idenMenu.getMenuName();
                // Menu names that start with the status i18n prefix are replaced by their
                // translated message.
                if (StringUtils.isNotBlank(menuName) && menuName.startsWith(I18nKeyEnums.HEAD_VO_STATUS.getKey())) {
                    menuName = SpringUtils.getMessage(menuName);
                }

                agentRoleName.append(",").append(menuName);
            }
            // Removes the leading comma, so menus "a" and "b" give ",a,b", which becomes "a,b".
            agentRoleName = new StringBuilder(agentRoleName.substring(1));
            License newLicense = licenseCache.findLicense(newLicSn);
            // The final serial must still be in the cache, or the call ends with NO_LICENSE.
            if (null == newLicense) {
                throw new ISearchException(ResultStatus.NO_LICENSE);
            }
            //机器人返回信息
            rpaRobot.setAgentRoleName(agentRoleName.toString());
            rpaRobot.setIsManager(isManager);
            rpaRobot.setAgentAlias(cdaAgent.getAgentAlias());
            rpaRobot.setOrgId(cdaAgent.getOrgId());
            rpaRobot.setOrgCode(cdaAgent.getOrgCode());
            rpaRobot.setOrgName(cdaAgent.getOrgName());
            rpaRobot.setLicTypeDesc(newLicense.buildLicTypeDesc());
            rpaRobot.setLicType(newLicense.getLicType());
            rpaRobot.setApplyTime(newLicense.getApplyTime());
            rpaRobot.setApplyUser(newLicense.getApplyUser());
            rpaRobot.setCustAgentName(newLicense.getCustAgentName());
            rpaRobot.setCustName(newLicense.getCustName());
            rpaRobot.setDeviceCode(newLicense.getDeviceCode());
            rpaRobot.setProcudtModel(newLicense.getProcudtModel());
            rpaRobot.setTrialEndDate(newLicense.getTrialEndDate());
            // 助手客户端token
            rpaRobot.setCommtoken(cdaAgent.getCommToken());
        }else{
            // A user with no identity menus gets UNAUTHORIZED, and this check runs after the agent
            // has been written.
            throw new ISearchException(ResultStatus.UNAUTHORIZED);
        }
        return rpaRobot;
    }

    /**
     * Pages agents for a selection list; when a process code is given, it loads the process and
     * fixes the version before the conditions are built.
     */
    @Override
    public PageResult<CdaAgent> agentSelectQuery(UserDetailsVo tokenUser, AgentSelectVo agentVo) {
        QueryWrapper<CdaAgent> queryWrapper = new QueryWrapper<>();
        // Only the listed columns are loaded, so the other fields of the returned agents stay
        // empty.
        queryWrapper.select("id", "org_code", "AGENT_ALIAS", "AGENT_NAME", "agent_no", "agent_type", "agent_dcode", "AGENT_VERSION", "AGENT_UNCODE", "operating_system");
        Processes proc = null;
        if (StringUtils.isNotBlank(agentVo.getProcCode())) {
            String procCode = agentVo.getProcCode();
            QueryWrapper<Processes> codeQueryWrapper = new QueryWrapper<>();
            codeQueryWrapper.eq("PROC_CODE", procCode.trim());
            List<Processes> procList = processesMapper.selectList(codeQueryWrapper);
            if (null != procList && !procList.isEmpty()) {
                // The first process with this code is used, and an unknown code leaves proc null
                // so no process filters apply.
                proc = procList.get(0);
            }
            if (proc != null) {
                String procVer = (StringUtil.isBlank(agentVo.getProcVer()) || "-last-".equals(agentVo.getProcVer())) ? proc.getProcVer() : agentVo.getProcVer();
                // Saves the resolved version in the vo so removeScenes checks bindings against the
                // same version.
                agentVo.setProcVer(procVer);
            }
        }
        // Order matters: agent conditions, then series and OS filters, then sorting, and only then
        // the page query.
        this.initAgentParams(queryWrapper, tokenUser, agentVo, proc);
        this.filterStudioVer(queryWrapper, agentVo, proc);
        this.doSort(queryWrapper, agentVo);
        IPage<CdaAgent> page = new Page<>(agentVo.getPage(), agentVo.getSize());
        IPage<CdaAgent> pageInfo = baseMapper.selectPage(page, queryWrapper);
        List<CdaAgent> dataList = pageInfo.getRecords();
        if (Boolean.TRUE.equals(agentVo.getQueryForSch())) {
            // Scenes agents are pruned after the page is loaded, so a page can hold fewer rows
            // than the page size while the total still counts them.
            this.removeScenes(dataList, agentVo);
        }
        return new PageResult<>(dataList, pageInfo.getTotal());
    }

    /**
     * Removes scenes agents that have no binding to the selected process code and version; agents
     * of every other type are kept.
     */
    private void removeScenes(List<CdaAgent> dataList, AgentSelectVo agentVo) {
        Iterator<CdaAgent> it = dataList.iterator();
        while(it.hasNext()) {
            CdaAgent agent = it.next();
            if (!"scenes".equals(agent.getAgentType())) {
                continue;
            }
            // 场景机器人在任务流中过滤
            QueryWrapper<ScenesAgentProc> sceneProcQuery = new QueryWrapper<>();
            sceneProcQuery.eq("PROC_CODE", agentVo.getProcCode());
            sceneProcQuery.eq("PROC_VER", agentVo.getProcVer());
            // One query is run per scenes agent, matching the dash-wrapped robot number stored in
            // the binding rows.
            sceneProcQuery.eq("ROBOTS_NO", "-" + agent.getAgentNo() + "-");
            List<ScenesAgentProc> list = scenesAgentProcService.list(sceneProcQuery);
            // 配置的场景任务的机器人
            if (!CollectionUtils.isNotEmpty(list)) {
                it.remove();
            }
        }
    }

    /**
     * For a schedule query with a known process, limits agents to compatible client series and to
     * the process's operating system.
     */
    private void filterStudioVer(QueryWrapper<CdaAgent> queryWrapper, AgentSelectVo agentVo, Processes proc) {
        String procCode = agentVo.getProcCode();
        if (Boolean.TRUE.equals(agentVo.getQueryForSch()) && StringUtils.isNotBlank(procCode)) {
            // 版本兼容--流程的兼容模式决定查哪些代理
            if (null != proc) {
                String studioVer = proc.getStudioVer();
                String seriesVal = ClientVerUtils.parseClientSeries(studioVer);
                // Compatible mode accepts a range of series and strict mode accepts only the
                // process's own series; a missing mode only logs a warning and adds no series
                // filter.
                if (CompliantConfig.COMPLIANT_MODE.equals(proc.getCompliant())) { // 兼容模式：按系列范围查询
                    this.addQuerySeries(queryWrapper, seriesVal);
                } else if (CompliantConfig.STRICT_MODE.equals(proc.getCompliant())) { // 严格模式：查询当前系列数据
                    queryWrapper.eq("CLIENT_SERIES", seriesVal);
                } else {
                    log.warn("【查询机器人列表】兼容模式筛选机器人失败，流程兼容模式为空");
                }
                Integer os = proc.getOperatingSystem();
                // A null OS on the process is treated as 0, so only agents stored with OS 0 match.
                queryWrapper.eq("operating_system", os == null ? 0 : os);
            }
        }
    }

    /**
     * Adds the series range for compatible mode; for "RPA2" the conditions are CLIENT_SERIES <>
     * 'RPAUN' AND CLIENT_SERIES >= 'RPA2' AND CLIENT_SERIES <> 'RPA9'.
     */
    private void addQuerySeries(QueryWrapper<CdaAgent> queryWrapper, String seriesVal) {
        queryWrapper.ne("CLIENT_SERIES", "RPAUN"); // 未知版本的数据不查询
        // A series of "RPA9" keeps only the unknown-series exclusion, so every other series
        // passes.
        if ("RPA9".equals(seriesVal)) { // 9.x系列不再追加条件
            return;
        }
        queryWrapper.ge("CLIENT_SERIES", seriesVal); // 当前版本以上的数据
        queryWrapper.ne("CLIENT_SERIES", "RPA9"); // 过滤9.x的数据
    }

    /**
     * Returns the distinct non-empty agent versions found in the rows allowed by the org
     * conditions.
     */
    @Override
    public List<String> agentVersionsQuery(UserDetailsVo tokenUser, CdaAgentVo agentVo) {
        QueryWrapper<CdaAgent> queryWrapper = new QueryWrapper<>();
        queryWrapper.select("AGENT_VERSION");
        queryWrapper.isNotNull("AGENT_VERSION");
        queryWrapper.ne("AGENT_VERSION", "");
        // Grouping by version returns each version once, and only the version column is loaded.
        queryWrapper.groupBy("AGENT_VERSION");
        this.initOrgCodeParams(queryWrapper, tokenUser, agentVo);
        List<CdaAgent> agents = cdaAgentMapper.selectList(queryWrapper);
        List<String> list = new ArrayList<>();
        for (CdaAgent agent : agents) {
            // Re-checks for empty values before adding a version to the result.
            if (StringUtils.isNotEmpty(agent.getAgentVersion())) {
                list.add(agent.getAgentVersion());
            }
        }
        return list;
    }

    @Override
    public void updateStatus(AgentChangeBean cacheBean) {
        // The status change is written directly by the mapper, and the robot cache is not touched
        // here.
        cdaAgentMapper.updatStatus(cacheBean);
    }

    @Override
    public PageResult<ProcessesVers> studioProcList(ProcessesVo processesVo) {
        // PageHelper pages the next mapper query; the package links are then rewritten inside that
        // page.
        PageHelper.startPage(processesVo.getPage(), processesVo.getSize());
        List<ProcessesVers> list = versMapper.studioProcList(processesVo);
        if (CollectionUtils.isNotEmpty(list)) {
            for (ProcessesVers ver : list) {
                // Prefixes each stored package path with the configured package URL, so "a/b.pkg"
                // becomes that base URL followed by "a/b.pkg".
                ver.setProcFile(fileConfig.getIpkgUrl() + ver.getProcFile());
            }
        }
        PageInfo<ProcessesVers> pageInfo = new PageInfo<>(list);
        return new PageResult<>(list, pageInfo.getTotal());
    }
}
