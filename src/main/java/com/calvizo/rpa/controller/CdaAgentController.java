/*
 * Serves the agent management endpoints over HTTP. It covers listing, dropdown and detail queries,
 * editing, deletion, license and department transfer, spreadsheet export, desktop password
 * setting, and binding scene agents to processes. Many endpoints first resolve the caller from the
 * accesstoken header through the inherited findUserInToken and answer TOKEN_NOT_EXITS when it
 * yields null. They then delegate to CdaAgentService and related services and enrich each CdaAgent
 * with its org name, housekeeper alias or scene process data. Write endpoints tagged with
 * @OperateLog record a description through addDesc, and the delete and transfer paths share
 * queryAgentByIds to load agents from a comma-separated id string. Scene agents are keyed in the
 * scene-process table by agent number wrapped in hyphens, for example "-A01-".
 */
package com.calvizo.rpa.controller;

import cn.hutool.core.collection.CollectionUtil;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.UpdateWrapper;
import com.calvizo.common.IResultCode;
import com.calvizo.common.ResultStatus;
import com.calvizo.common.ResultVo;
import com.calvizo.common.base.controller.PageController;
import com.calvizo.common.base.enums.HkWinStatus;
import com.calvizo.common.base.query.PageResult;
import com.calvizo.common.base.sys.license.LicenseCache;
import com.calvizo.common.exception.ISearchException;
import com.calvizo.common.export.dom.ExportData;
import com.calvizo.common.export.dom.TableTitle;
import com.calvizo.common.operationLog.OperateLog;
import com.calvizo.common.util.DateUtils;
import com.calvizo.common.util.RobotApiCache;
import com.calvizo.common.util.SecretUtil;
import com.calvizo.common.util.SpringUtils;
import com.calvizo.common.util.excel.ExcelUtil;
import com.calvizo.config.i18n.I18nKeyEnums;
import com.calvizo.rpa.enums.LicTransLog;
import com.calvizo.rpa.enums.RobotDataStatus;
import com.calvizo.rpa.enums.RobotRange;
import com.calvizo.rpa.enums.RpaJobStatus;
import com.calvizo.rpa.mapper.AgentInfoMapper;
import com.calvizo.rpa.model.CdaAgent;
import com.calvizo.rpa.model.HouseKeeper;
import com.calvizo.rpa.model.Processes;
import com.calvizo.rpa.model.RpaJob;
import com.calvizo.rpa.model.ScenesAgentProc;
import com.calvizo.rpa.model.dto.CdaAgentDelDto;
import com.calvizo.rpa.model.vo.AgentSelectVo;
import com.calvizo.rpa.model.vo.AgentVo;
import com.calvizo.rpa.model.vo.CdaAgentVo;
import com.calvizo.rpa.model.vo.ScenesAgentProcVo;
import com.calvizo.rpa.service.CdaAgentService;
import com.calvizo.rpa.service.HouseKeeperService;
import com.calvizo.rpa.service.ProcessScheduleService;
import com.calvizo.rpa.service.ProcessesService;
import com.calvizo.rpa.service.RpaJobService;
import com.calvizo.rpa.service.ScenesAgentProcService;
import com.calvizo.rpa.utils.ClientVerUtils;
import com.calvizo.sauth.model.OrgDef;
import com.calvizo.sauth.model.vo.UserDetailsVo;
import com.calvizo.sauth.service.OrgDefService;
import com.calvizo.sys.model.License;
import com.calvizo.sys.service.LicenseService;

import io.swagger.annotations.ApiOperation;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.interceptor.TransactionAspectSupport;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/${apiprefix-rpa}/cdaAgent")
public class CdaAgentController extends PageController {

    /**
     * Main service for agent paging, lookup by id, updates, license lists and org transfer.
     */
    @Autowired
    private CdaAgentService cdaAgentService;

    @Autowired
    private OrgDefService orgDefService;

    @Autowired
    private LicenseService licenseService;

    /**
     * Looked up by the agent's license serial in agentDetail to fill the license expiry date.
     */
    @Autowired
    private LicenseCache licenseCache;

    /**
     * Holds agent records keyed by the agent's commToken; modify refreshes the entry after saving.
     */
    @Autowired
    private RobotApiCache robotApiCache;

    @Autowired
    private HouseKeeperService  houseKeeperService;

    @Autowired
    private RpaJobService rpaJobService;

    /**
     * Used only by getAgentInfo to resolve an AgentVo from a single robot number.
     */
    @Resource
    private AgentInfoMapper agentInfoMapper;

    @Resource
    private ScenesAgentProcService scenesAgentProcService;

    @Autowired
    private ProcessesService processesService;

    /**
     * Supplies robotJudges, whose result becomes the version tip of bound scene agents in the
     * studio list.
     */
    @Autowired
    private ProcessScheduleService processScheduleService;

    /**
     * 机器人列表
     */
    @PostMapping("/list")
    @ApiOperation(value = "机器人列表", notes = "机器人列表")
    public ResultVo<PageResult<CdaAgent>> getAgentList(@RequestHeader("accesstoken") String accessToken,
                                                       CdaAgentVo agentVo) {
        // Logs the raw filter object before any defaults are applied.
        log.info("机器人列表分页数据：{}", agentVo);
        try {
            // A null user means the token did not resolve, so the request stops before any query
            // runs.
            UserDetailsVo tokenUser = findUserInToken(accessToken);
            if(null == tokenUser){
                return ResultVo.error(ResultStatus.TOKEN_NOT_EXITS);
            }
            //包含组织过滤
            agentVo.setHasOrgParams(true);
            // A blank isAgent filter defaults to "yes" here, whereas agentSelectList defaults it
            // to "no".
            if(StringUtils.isBlank(agentVo.getIsAgent())){
                agentVo.setIsAgent("yes");
            }
            // The token user is passed along so the service can combine the caller with the org
            // filtering switched on above.
            PageResult<CdaAgent> result = cdaAgentService.pageQuery(tokenUser, agentVo);
            return ResultVo.ok(result);
        } catch (Exception e) {
            // Every failure, including service exceptions, is only logged, and the caller falls
            // through to the generic error below.
            log.warn(e);
        }
        return ResultVo.error();
    }

    /**
     * 机器人版本下拉框
     */
    @GetMapping("/agentVersions")
    @ApiOperation(value = "机器人版本下拉框", notes = "机器人版本下拉框")
    public ResultVo<List<String>> agentVersionQuery(@RequestHeader(value = "accesstoken", required = true) String accessToken,
                                                    CdaAgentVo agentVo) {
        // Same token check and org-filter flag as the list endpoint, but the result is a plain
        // list of version strings.
        try {
            UserDetailsVo tokenUser = findUserInToken(accessToken);
            if(null == tokenUser){
                return ResultVo.error(ResultStatus.TOKEN_NOT_EXITS);
            }
            //包含组织过滤
            agentVo.setHasOrgParams(true);
            List<String> agentVersions = cdaAgentService.agentVersionsQuery(tokenUser, agentVo);
            return ResultVo.ok(agentVersions);
        } catch (Exception e) {
            log.warn(e);
        }
        return ResultVo.error();
    }

    /**
     * 机器人下拉列表
     */
    @GetMapping("/agentSelect")
    @ApiOperation(value = "机器人下拉列表", notes = "机器人下拉列表")
    public ResultVo<PageResult<CdaAgent>> agentSelectList(@RequestHeader(value = "accesstoken", required = true) String accessToken,
                                                          AgentSelectVo agentVo) {
        // Dropdown variant of the list, with its own VO type and service query.
        log.info("机器人下拉列表分页数据：{}", agentVo);
        try {
            UserDetailsVo tokenUser = findUserInToken(accessToken);
            if(null == tokenUser){
                return ResultVo.error(ResultStatus.TOKEN_NOT_EXITS);
            }
            //包含组织过滤
            agentVo.setHasOrgParams(true);
            // Unlike getAgentList, a blank isAgent here defaults to "no".
            if(StringUtils.isBlank(agentVo.getIsAgent())){
                agentVo.setIsAgent("no");
            }
            PageResult<CdaAgent> result = cdaAgentService.agentSelectQuery(tokenUser, agentVo);
            return ResultVo.ok(result);
        } catch (Exception e) {
            log.warn(e);
        }
        return ResultVo.error();
    }


    /**
     * No token is read here; the endpoint resolves each number in a comma-separated robotsNo into
     * an AgentVo map entry.
     */
    @GetMapping("/agentInfo")
    @ApiOperation(value = "通过no获取机器人信息", notes = "数据空间项 调度获取机器人信息")
    public ResultVo<Map<String, AgentVo>> getAgentInfo(String robotsNo) {
        try {
            Map<String, AgentVo> map = new HashMap<>();
            // A null robotsNo makes split throw, which the catch below turns into a generic error.
            String[] robotNos = robotsNo.split(",");
            for(String robotNo: robotNos) {
                // Entries that are blank after trimming, or equal to the ALL or DEPTALL range
                // codes, are skipped. For "A01,,A02" only A01 and A02 are looked up.
                if(StringUtils.isNotBlank(StringUtils.trimToEmpty(robotNo))
                        && !RobotRange.ALL.getCode().equals(StringUtils.trimToEmpty(robotNo))
                        &&  !RobotRange.DEPTALL.getCode().equals(StringUtils.trimToEmpty(robotNo))){
                    // The lookup and the map key use the entry as split, not its trimmed form.
                    AgentVo agentVo = agentInfoMapper.selectRobotInfo(robotNo);
                    map.put(robotNo, agentVo);
                }
            }
            return ResultVo.ok(map);
        } catch (Exception e) {
            log.warn(e);
            return ResultVo.error();
        }
    }

    /**
     * 机器人设计器列表
     */
    @PostMapping("/agentStudioList")
    @ApiOperation(value = "机器人设计器列表", notes = "机器人设计器列表")
    public ResultVo<Map<String, Object>> getAgentAndStudioList(@RequestHeader("accesstoken") String accessToken,
                                                               @RequestBody CdaAgentVo agentVo) {
        // Returns the housekeeper totals together with one page of agents, each enriched with
        // scene binding, housekeeper alias, org and client series.
        log.info("机器人设计器列表：{}", agentVo);
        try {
            UserDetailsVo tokenUser = findUserInToken(accessToken);
            if(null == tokenUser){
                return ResultVo.error(ResultStatus.TOKEN_NOT_EXITS);
            }
            //包含组织过滤
            agentVo.setHasOrgParams(true);
            //查询管家总数与在线数
            QueryWrapper<HouseKeeper> queryHk = new QueryWrapper<HouseKeeper>();
            if(!"admin".equals(tokenUser.getUserName())){
                queryHk.eq("USER_NAME",tokenUser.getUserName());
            }
            Long hkTotalNum = houseKeeperService.count(queryHk);
            // The same wrapper is reused, so adding HK_STATUS = "ok" after the first count narrows
            // the second count to online housekeepers. Moving this line above the first count
            // would make both numbers the online count.
            queryHk.eq("HK_STATUS","ok");
            Long hkOnlineNum = houseKeeperService.count(queryHk);
            PageResult<CdaAgent> result = null;
            // Three query paths are possible. With hkId set, agents come from that housekeeper.
            // Without it, a license status or serial filter uses getAgentList, and otherwise
            // pageQuery with the token user is used.
            if (null == agentVo.getHkId()) {
                if ((StringUtils.isNotBlank(agentVo.getLicenseStatus())) ||
                        (StringUtils.isNotBlank(agentVo.getLicSn()))) {
                    // getAgentList does not receive the token user, so a non-admin caller's own
                    // org code is put on the filter unless one was given.
                    if(!"admin".equals(tokenUser.getUserName()) && StringUtils.isBlank(agentVo.getOrgCode())){
                        agentVo.setOrgCode(tokenUser.getOrgCode());
                    }
                    result = cdaAgentService.getAgentList(agentVo);
                } else {
                    result = cdaAgentService.pageQuery(tokenUser, agentVo);
                }
            } else {
                result = cdaAgentService.getAgentListFromHk(agentVo);
            }
            List<CdaAgent> cdaAgentList = result.getItems();
            if (!cdaAgentList.isEmpty()) {
                for (CdaAgent cdaAgent: cdaAgentList) {
                    if("scenes".equals(cdaAgent.getAgentType())){
                        // Scene bindings are stored under the hyphen-wrapped agent number, so
                        // agent A01 is looked up as "-A01-".
                        ResultVo<?> sceneDetail = scenesAgentProcService.scenedetail("-"+cdaAgent.getAgentNo()+"-");
                        // A non-zero result code from the scene lookup aborts the whole listing.
                        // The thrown exception is caught below and returned as the generic error.
                        if(sceneDetail.getCode() != 0){
                            throw new ISearchException(sceneDetail.getCode(),sceneDetail.getMsg());
                        }
                        ScenesAgentProc sceneProc = (ScenesAgentProc) sceneDetail.getResult();
                        // bindProc is true exactly when a scene process record was found.
                        cdaAgent.setBindProc(sceneProc != null);
                        if(cdaAgent.getBindProc()){
                            Integer status=0;
                            if(sceneProc != null){
                                // robotJudges checks the bound process code, version, client
                                // series and compliance flag against this agent. Its integer
                                // result is shown as the version tip.
                                status=processScheduleService.robotJudges(sceneProc.getProcCode(),sceneProc.getProcVer(),sceneProc.getClientSeries(),cdaAgent.getAgentNo(),sceneProc.getCompliant());
                            }
                            cdaAgent.setVerTips(status);
                        }
                    }
                    // The housekeeper alias is looked up only for the SUCC and UNCONN window
                    // states; other states leave it unset.
                    if(HkWinStatus.SUCC.getCode().equals(cdaAgent.getWinStatus()) || HkWinStatus.UNCONN.getCode().equals(cdaAgent.getWinStatus())){
                        HouseKeeper keeper = houseKeeperService.getHouseKeeper(cdaAgent.getId(), cdaAgent.getWinStatus());
                        if(null != keeper){
                            cdaAgent.setHousekeeperAlias(keeper.getHousekeeperAlias());
                        }

                    }
                    // Org data is fetched once per agent. "Limit 1" is appended to the SQL so
                    // duplicate org codes still yield one row, and an unknown code leaves the name
                    // and id unset.
                    String orgCode = cdaAgent.getOrgCode();
                    QueryWrapper<OrgDef> queryWrapper = new QueryWrapper<>();
                    queryWrapper.eq("org_code", orgCode);
                    queryWrapper.last("Limit 1");
                    OrgDef orgDef = orgDefService.getOne(queryWrapper);
                    if (null != orgDef){
                        cdaAgent.setOrgName(orgDef.getCurName());
                        cdaAgent.setOrgId(orgDef.getId());
                    }
                    // The client series is derived from the version string each time rather than
                    // read from storage.
                    cdaAgent.setClientSeries(ClientVerUtils.parseClientSeries(cdaAgent.getAgentVersion()));
                }
            }
            // The response carries the two housekeeper counts and the page under the keys
            // hkTotalNum, hkOnlineNum and agentList.
            Map<String, Object> resultMap = new HashMap<String, Object>();
            resultMap.put("hkTotalNum", hkTotalNum);
            resultMap.put("hkOnlineNum", hkOnlineNum);
            resultMap.put("agentList", result);
            return ResultVo.ok(resultMap);
        } catch (Exception e) {
            log.warn(e);
            return ResultVo.error();
        }
    }

    /**
     * 机器人详情
     */
    @PostMapping("/detail")
    @ApiOperation(value = "机器人详情", notes = "机器人详情")
    public ResultVo<?> agentDetail(Long id) {
        try {
            // The id arrives as a request parameter; a missing id is rejected before any lookup.
            if (null == id) {
                return ResultVo.error(ResultStatus.NULL_PARAM);
            }
            CdaAgent cdaAgent = cdaAgentService.getById(id);
            if (cdaAgent == null) {
                return ResultVo.error(ResultStatus.EXT_ROBOT_NOT_FIND);
            }
            // The housekeepers linked to this agent are attached as a list of column maps.
            List<Map<String, Object>> hkList = cdaAgentService.getHouseKeeperList(id);
            cdaAgent.setHouseKeeperList(hkList);
            String orgCode = cdaAgent.getOrgCode();
            // An agent without an org code gets an empty name and null org id. Otherwise the org
            // is resolved through getOrgList.
            if(StringUtils.isEmpty(orgCode)){
                cdaAgent.setOrgName("");
                cdaAgent.setOrgId(null);
            } else {
                OrgDef orgDef = orgDefService.getOrgList(orgCode);
                cdaAgent.setOrgName(orgDef.getCurName());
                cdaAgent.setOrgId(orgDef.getId());
            }
            // The expiry date comes from the license cache by serial; if the cache has no entry,
            // the field stays unset.
            License license = licenseCache.findLicense(cdaAgent.getLicSn());
            if (null != license){
                cdaAgent.setLicDateExpiry(license.getDateExpiry());
            }
            // Only scene agents carry process data. The first matching binding row is used, and
            // its process name is taken from Processes.
            if("scenes".equals(cdaAgent.getAgentType())){
                QueryWrapper<ScenesAgentProc> procQuery = new QueryWrapper<>();
                procQuery.eq("ROBOTS_NO","-"+cdaAgent.getAgentNo()+"-");
                List<ScenesAgentProc> list = scenesAgentProcService.list(procQuery);
                if(CollectionUtil.isNotEmpty(list)){
                    String procCode = list.get(0).getProcCode();
                    QueryWrapper<Processes> procWrapper = new QueryWrapper<>();
                    procWrapper.eq("PROC_CODE",procCode);
                    procWrapper.last("Limit 1");
                    Processes processes = processesService.getOne(procWrapper);
                    // When no process matches the code, the code itself stands in as the display
                    // name.
                    String procName = null != processes ? processes.getProcName() : procCode;
                    list.get(0).setProcName(procName);
                    // The binding row is attached as a field map rather than as the entity.
                    cdaAgent.setSenesAgentProc(ExcelUtil.object2Map(list.get(0)));
                }

            }
            return ResultVo.ok(cdaAgent);
        } catch (Exception e) {
            // Unlike most handlers here, the message and stack trace are logged before the generic
            // error is returned.
            log.warn(e.getMessage(), e);
        }
        return ResultVo.error();
    }

    /**
     * 机器人修改
     */
    @PostMapping("/modify")
    @ApiOperation(value = "机器人修改", notes = "机器人修改")
    @OperateLog(module = OperateLog.Module.CLIENT_LIC, type = OperateLog.Type.MODIFY)
    public ResultVo<Object> modify(CdaAgent cdaAgent) {
        // Modify has no try block, so service exceptions propagate to the framework instead of
        // becoming a ResultVo error.
        log.info("机器人修改数据：{}", cdaAgent);
        //设置页面上操作的描述
        if(null == cdaAgent.getId()) {
            return ResultVo.error(ResultStatus.NULL_PARAM);
        }
        // The stored row is read first so the log entry can name the old alias and the stored
        // version can be kept.
        CdaAgent dbAgent = cdaAgentService.getById(cdaAgent.getId());
        if(dbAgent != null) {
            String agentType = null;
            //机器人类型
            agentType = cdaAgent.getAgentType();
            String aliasDesc;
            // A blank new alias is logged as an empty string, so the description still has two
            // values.
            if(StringUtils.isNotBlank(cdaAgent.getAgentAlias())) {
                aliasDesc = cdaAgent.getAgentAlias();
            }else {
                aliasDesc = "";
            }
            // agentType comes from the request, not from the stored row. "robot" uses the robot
            // descriptions and any other type uses the studio ones. Each description notes whether
            // the alias stayed the same or changed from old to new.
            if("robot".equals(agentType)) {
                if(dbAgent.getAgentAlias().equals(cdaAgent.getAgentAlias())) {
                    addDesc(OperateLog.Desc.MODIFY_ROBOT.getDesc(), dbAgent.getAgentAlias());
                } else {//别名修改
                    addDesc(OperateLog.Desc.ROBOT_MODIFY.getDesc(), dbAgent.getAgentAlias(), aliasDesc);
                }
            }else {
                if(dbAgent.getAgentAlias().equals(cdaAgent.getAgentAlias())) {
                    addDesc(OperateLog.Desc.MODIFY_STUDIO.getDesc(), dbAgent.getAgentAlias());
                } else {//别名修改
                    addDesc(OperateLog.Desc.STUDIO_MODIFY.getDesc(), dbAgent.getAgentAlias(), aliasDesc);

                }
            }
            // An empty alias is replaced by the stored agent number before saving, so an agent is
            // never saved with an empty alias.
            if(StringUtils.isEmpty(cdaAgent.getAgentAlias())) {
                cdaAgent.setAgentAlias(dbAgent.getAgentNo());
            }
            //智能平台修改机器人不更新版本
            cdaAgent.setAgentVersion(dbAgent.getAgentVersion());
        }
        // Timestamp.valueOf needs the yyyy-mm-dd hh:mm:ss layout, so DateUtils.formatDate must
        // produce that form or this line throws IllegalArgumentException.
        String nowTime = DateUtils.formatDate(DateUtils.getNow());
        cdaAgent.setModifyTime(Timestamp.valueOf(nowTime));
        cdaAgentService.updateById(cdaAgent);
        //缓存有调用API的请求信息
        //查询一下当前所有信息
        CdaAgent newAgent = cdaAgentService.getById(cdaAgent.getId());
        String commToken = null;
        if(newAgent!=null) {
            //修改机器人别名时同步更新场景机器人流程表中的机器人别名
            if("scenes".equals(newAgent.getAgentType())) {
                UpdateWrapper<ScenesAgentProc> updateWrapper = new UpdateWrapper<ScenesAgentProc>();
                updateWrapper.eq("ROBOTS_NO","-"+newAgent.getAgentNo()+"-");
                updateWrapper.set("AGENT_ALIAS",newAgent.getAgentAlias());
                scenesAgentProcService.update(null,updateWrapper);
            }
            commToken = newAgent.getCommToken();
        }
        // The API cache is refreshed only when the agent has a comm token, replacing the entry
        // under that token with the reloaded row.
        if(StringUtils.isNotBlank(commToken)) {
            robotApiCache.put(commToken, newAgent);
        }
        return ResultVo.ok(ResultStatus.SUCCESS);
    }

    /**
     * 删除机器人
     */
    @PostMapping("/del")
    @ApiOperation(value = "删除机器人", notes = "删除机器人")
    @OperateLog(module = OperateLog.Module.CLIENT_LIC, type = OperateLog.Type.DELETE)
    public ResultVo<IResultCode> delete(@RequestHeader(value = "accesstoken", required = true) String accessToken,
                                        @RequestBody CdaAgentDelDto cdaAgentDelDto) {
        // ids is a comma-separated list of agent ids; condition is passed on untouched to the
        // license unbind.
        String ids = cdaAgentDelDto.getIds();
        String condition = cdaAgentDelDto.getCondition();
        // Ids with no matching agent are dropped, so agentList may be shorter than the id list or
        // empty.
        List<CdaAgent> agentList = queryAgentByIds(ids);
        // One agent gets a robot or studio delete description using its alias, or its number when
        // the alias is blank. Several agents get a batch description with the count, and an empty
        // list adds none.
        if(agentList.size() == 1) {
            String agentAlias = null;String agentNo = null;String agentType = null;
            for(CdaAgent agent : agentList) {
                if(agent!=null) {
                    agentAlias = agent.getAgentAlias();
                    agentNo = agent.getAgentNo();
                    agentType = agent.getAgentType();
                }
            }
            if(StringUtils.isBlank(agentAlias)) {
                agentAlias = agentNo;
            }
            if("robot".equals(agentType)) {
                addDesc(OperateLog.Desc.DELETE_ROBOT.getDesc(), agentAlias);
            }else {
                addDesc(OperateLog.Desc.DELETE_STUDIO.getDesc(), agentAlias);
            }
        }else if(agentList.size() > 1) {
            addDesc(OperateLog.Desc.BATCH_DELETE_ROBOTS.getDesc(), agentList.size());
        }
        // Any agent with a RUNNING job whose current robot number equals "-agentNo-" blocks the
        // whole request. The check runs before unbind, so nothing is unbound when one agent is
        // busy.
        for(CdaAgent agents : agentList) {
            if(agents!=null) {
                String agentNos = agents.getAgentNo();
                QueryWrapper<RpaJob> queryWrapper = new QueryWrapper<RpaJob>();
                queryWrapper.eq("CURR_ROBOT_NO", "-"+agentNos+"-");
                queryWrapper.eq("STATUS", RpaJobStatus.RUNNING.getCode());
                long count = rpaJobService.count(queryWrapper);
                if(count>0) {
                    return ResultVo.error(ResultStatus.ROBOT_PROGRESS_DELETE);
                }
            }
        }
        // The unbind goes through the license service with a true flag, so the delete is carried
        // out in that service.
        licenseService.unbind(agentList, true, condition);
        return ResultVo.ok(ResultStatus.SUCCESS);
    }

    /**
     * 转许可时可用许可列表
     */
    @PostMapping("/liclist")
    @ApiOperation(value = "转许可时可用许可列表", notes = "转许可时可用许可列表")
    public ResultVo<?> licList(Long selRobotNums, Long selScenesNums, Long selStudioNums, Long selAssistsNums,
                               String licSn) {
        try {
            // All four selected-count parameters are required, while licSn is optional and passed
            // through as given.
            if(selRobotNums == null || selScenesNums == null || selStudioNums == null
                    || selAssistsNums == null) {
                return ResultVo.error(ResultStatus.NULL_PARAM);
            }
            List<License> list = cdaAgentService.licList(selRobotNums, selScenesNums, selStudioNums, selAssistsNums,
                    licSn);
            return ResultVo.ok(list);
        }catch(Exception e) {
            log.warn(e);
        }
        return ResultVo.error(ResultStatus.FAIL);
    }

    /**
     * 单个、批量转许可
     */
    @PostMapping("/transformLic")
    @ApiOperation(value = "单个、批量转许可", notes = "单个、批量转许可")
    @OperateLog(module = OperateLog.Module.CLIENT_LIC, type = OperateLog.Type.MODIFY)
    public ResultVo<?> transformLic(@RequestHeader(value = "accesstoken", required = true) String accessToken,
                                    String ids, String newLicSn) {
        // The caller's identity is needed because it is written into each license change log and
        // passed to the transfer.
        UserDetailsVo userVo = findUserInToken(accessToken);
        if(null == userVo){
            return ResultVo.error(ResultStatus.TOKEN_NOT_EXITS);
        }
        if (StringUtils.isBlank(ids) || StringUtils.isBlank(newLicSn)) {
            return ResultVo.error(ResultStatus.NULL_PARAM);
        }
        // The description rules match delete, using an alias or number for one agent and a count
        // for several.
        List<CdaAgent> agentList = queryAgentByIds(ids);
        if(agentList.size() == 1) {
            String agentAlias = null;String agentNo = null;
            for(CdaAgent agent : agentList) {
                if(agent!=null) {
                    agentAlias = agent.getAgentAlias();
                    agentNo = agent.getAgentNo();
                }
            }
            if(StringUtils.isBlank(agentAlias)) {
                agentAlias = agentNo;
            }
            addDesc(OperateLog.Desc.MODIFY_LICENSE.getDesc(), agentAlias);
        }else if(agentList.size() > 1) {
            addDesc(OperateLog.Desc.BATCH_MODIFY_LICENSE.getDesc(), agentList.size());
        }
        if(!agentList.isEmpty()) {
            // The reason text is an i18n lookup of the log-reason key prefix joined with the
            // manual-transfer reason code.
            String transReason = SpringUtils.getMessage(I18nKeyEnums.HEAD_LIC_LOG_REASON.getKey()
                    + LicTransLog.Reason.HAND_TRANSLATE.getReason(), new Object[]{});
            String transResult = "success";
            // One log row per agent is written with result "success" before transformLic runs, so
            // the log does not reflect a failure in the transfer itself.
            for(CdaAgent cdaAgent : agentList) {
                cdaAgentService.saveLicOPgLog(cdaAgent, userVo, "changeLic", newLicSn, transReason, transResult);
            }
        }
        // The transfer is called even when no ids matched an agent, in which case it receives an
        // empty list.
        licenseService.transformLic(agentList, newLicSn, userVo);
        return ResultVo.ok();
    }

    /**
     * 单个、批量转部门
     */
    @PostMapping("/transformOrgDef")
    @ApiOperation(value = "单个、批量转部门", notes = "单个、批量转部门")
    @OperateLog(module = OperateLog.Module.CLIENT_LIC, type = OperateLog.Type.MODIFY)
    public ResultVo<?> transformOrgDef(@RequestHeader(value = "accesstoken", required = true) String accessToken,
                                       String ids, String orgCode) {
        // Same flow as transformLic, but moves the agents to another org through the agent
        // service, and writes no per-agent log here.
        UserDetailsVo userVo = findUserInToken(accessToken);
        if(null == userVo){
            return ResultVo.error(ResultStatus.TOKEN_NOT_EXITS);
        }
        if (StringUtils.isBlank(ids) || StringUtils.isBlank(orgCode)) {
            return ResultVo.error(ResultStatus.NULL_PARAM);
        }
        List<CdaAgent> agentList = queryAgentByIds(ids);
        if(agentList.size() == 1) {
            String agentAlias = null;String agentNo = null;
            for(CdaAgent agent : agentList) {
                if(agent!=null) {
                    agentAlias = agent.getAgentAlias();
                    agentNo = agent.getAgentNo();
                }
            }
            if(StringUtils.isBlank(agentAlias)) {
                agentAlias = agentNo;
            }
            addDesc(OperateLog.Desc.MODIFY_DEF.getDesc(), agentAlias);
        }else if(agentList.size() > 1) {
            addDesc(OperateLog.Desc.BATCH_MODIFY_DEF.getDesc(), agentList.size());
        }
        cdaAgentService.transformOrgDef(agentList, orgCode, userVo);
        return ResultVo.ok();
    }

    /**
     * 许可管理导出
     */
    @PostMapping("/export")
    @ApiOperation(value = "许可管理导出", notes = "许可管理导出")
    @OperateLog(module = OperateLog.Module.CLIENT_LIC, type = OperateLog.Type.EXPORT)
    public void exportApplyProc(HttpServletResponse response, @RequestHeader("accesstoken") String accesstoken,
                                @RequestBody CdaAgentVo cdaAgentVo) {
        // The user is used for the report's creator name and, inside buildDatas, for scoping the
        // query.
        UserDetailsVo user = findUserInToken(accesstoken);

        // exportType is required and chooses the export format; "xlsx" uses the sheet layout
        // below.
        String exportType = cdaAgentVo.getExportType();
        if(StringUtils.isBlank(exportType)) {
            throw new ISearchException(ResultStatus.NULL_PARAM);
        }
        ExportData reportData = new ExportData(exportType);
        reportData.setFileName(ResultStatus.LICENSE_MANAGEMENT_LIST.getMsg());
        reportData.setTitle(ResultStatus.LICENSE_MANAGEMENT_LIST.getMsg());
        reportData.setSubtitle(ResultStatus.LICENSE_MANAGEMENT_LIST.getMsg());

        if (StringUtils.isNotBlank(user.getUserAlias())) {
            reportData.setCreateUser(user.getUserAlias());
        } else {
            reportData.setCreateUser(user.getUserName());
        }
        reportData.setShowCreate(true);
        reportData.setShowFoot(true);
        reportData.setShowTitle(true);
        //表头列宽、标题与对齐方式
        Integer[] percArr = new Integer[] { 10, 10, 10, 10, 10, 10, 10, 10, 10, 5, 5};
        Integer[] excWidthArr = new Integer[] {10, 10, 10, 10, 10, 10, 10, 10, 10, 5, 5};
        String[] titleArr = new String[] { ResultStatus.NAME.getMsg(), ResultStatus.NUMBERING.getMsg(),
                ResultStatus.HOST_IP.getMsg(), ResultStatus.CPU_NAME.getMsg(), ResultStatus.USER_NAME.getMsg(),
                ResultStatus.AGENT_TYPE.getMsg(), ResultStatus.BINDING_METHOD.getMsg(), ResultStatus.DEPARTMENT.getMsg(),
                ResultStatus.OPERATING_STATUS.getMsg(), ResultStatus.LICENSE_STATUS.getMsg(),
                ResultStatus.AGENT_VERSION.getMsg() };
        // Every column uses alignment code 0.
        Integer[] alignTypeArr = new Integer[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        // 初始化导出数据表头
        List<TableTitle> tableTitleList = reportData.buildTitleList(percArr, excWidthArr, titleArr, alignTypeArr);
        List<String[]> datasList = buildDatas(user, cdaAgentVo);
        // The operation log records how many rows were exported.
        addDesc(OperateLog.Desc.EXPORT_LICENSE.getDesc(), datasList.size());
        // For xlsx, a single sheet named after the report holds both titles and rows. Any other
        // type gets the flat titles and data fields.
        if("xlsx".equals(exportType)) {
            String sheetName = ResultStatus.LICENSE_MANAGEMENT_LIST.getMsg();
            List<String> sheetNames = new ArrayList<>();
            sheetNames.add(sheetName);
            reportData.setSheetNames(sheetNames);
            Map<String, List<TableTitle>> sheetTitles = new HashMap<>();
            sheetTitles.put(sheetName, tableTitleList);
            reportData.setSheetTitles(sheetTitles);
            Map<String, List<String[]>> sheetDatas = new HashMap<>();
            sheetDatas.put(sheetName, datasList);
            reportData.setSheetDatas(sheetDatas);
        }else {
            reportData.setDatas(datasList);
            reportData.setTitles(tableTitleList);
        }
        // exportDatas writes the finished report into the HTTP response, which is why this method
        // returns void.
        exportDatas(response, reportData);
    }

    /**
     *设置数据
     */
    private List<String[]> buildDatas(UserDetailsVo tokenUser, CdaAgentVo agentVo) {
        // Builds one 11-column string row per agent for the export, in the same column order as
        // the title array.
        List<String[]> datas = new ArrayList<>();
        // Org filtering is enabled and a page size of 10000 requested, so the export covers a
        // single page of up to that many agents.
        agentVo.setHasOrgParams(true);
        agentVo.setSize(10000);
        PageResult<CdaAgent> result = null;
        // Mirrors the agentStudioList choice without the housekeeper branch. With no license
        // filter pageQuery is used, otherwise getAgentList with a non-admin caller's org code as
        // the default.
        if ((StringUtils.isBlank(agentVo.getLicenseStatus())) && (StringUtils.isBlank(agentVo.getLicSn()))) {
            result = cdaAgentService.pageQuery(tokenUser, agentVo);
        } else {
            if(!"admin".equals(tokenUser.getUserName()) && StringUtils.isBlank(agentVo.getOrgCode())){
                agentVo.setOrgCode(tokenUser.getOrgCode());
            }
            result = cdaAgentService.getAgentList(agentVo);
        }
        if (!result.getItems().isEmpty()) {
            for (CdaAgent cdaAgent : result.getItems()) {
                // The org name is resolved per row as in the studio list; an unknown code leaves
                // column 7 as whatever the agent already held.
                String orgCode = cdaAgent.getOrgCode();
                QueryWrapper<OrgDef> queryWrapper = new QueryWrapper<>();
                queryWrapper.eq("org_code", orgCode);
                queryWrapper.last("Limit 1");
                OrgDef orgDef = null;
                orgDef = orgDefService.getOne(queryWrapper);
                if (null != orgDef){
                    cdaAgent.setOrgName(orgDef.getCurName());
                    cdaAgent.setOrgId(orgDef.getId());
                }
                //名称|编号|IP|主机名称|账号名称|类型|绑定方式|部门|运行状态|许可证状态|版本
                String[] oneDate = new String[11];
                // The type label is an i18n lookup of the type key prefix joined with a suffix.
                // robot, scenes and assistant have their own suffixes, and every other type is
                // labelled as a studio.
                String agentTypeStr = "";
                if ("robot".equals(cdaAgent.getAgentType())) {//机器人
                    agentTypeStr = SpringUtils.getMessage(I18nKeyEnums.HEAD_LIC_LOG_TYPE.getKey() + ResultStatus.ROBOT.getMsgMsg(), new Object[]{});
                } else if ("scenes".equals(cdaAgent.getAgentType())){ //场景机器人
                    agentTypeStr = SpringUtils.getMessage(I18nKeyEnums.HEAD_LIC_LOG_TYPE.getKey() + "scenes", new Object[]{});
                }else if("assistant".equals(cdaAgent.getAgentType())){
                    agentTypeStr = SpringUtils.getMessage(I18nKeyEnums.HEAD_LIC_LOG_TYPE.getKey() + "assistant", new Object[]{});
                }else {//设计器
                    agentTypeStr = SpringUtils.getMessage(I18nKeyEnums.HEAD_LIC_LOG_TYPE.getKey() + ResultStatus.STUDIO.getMsgMsg(), new Object[]{});
                }
                String isManagerStr = "";
                // isManager picks between the manager-binding and user-binding labels.
                if (cdaAgent.getIsManager()) { //管理员绑定
                    isManagerStr = ResultStatus.MANAGER_BINDING.getMsg();
                } else {
                    isManagerStr = ResultStatus.USER_BINDING.getMsg();
                }
                String dataStatusStr = "";
                // A data status matching none of RUNNING, FREE, OFFLINE or UNBAND exports as an
                // empty string.
                if (RobotDataStatus.RUNNING.getCode().equals(cdaAgent.getDataStatus())) { //运行中
                    dataStatusStr = RobotDataStatus.RUNNING.getName();
                } else if (RobotDataStatus.FREE.getCode().equals(cdaAgent.getDataStatus())) { //空闲
                    dataStatusStr = RobotDataStatus.FREE.getName();
                } else if (RobotDataStatus.OFFLINE.getCode().equals(cdaAgent.getDataStatus())) { //离线
                    dataStatusStr = RobotDataStatus.OFFLINE.getName();
                } else if (RobotDataStatus.UNBAND.getCode().equals(cdaAgent.getDataStatus())) { //未绑定
                    dataStatusStr = RobotDataStatus.UNBAND.getName();
                }
                String licStatusStr = "";
                // The license status maps the same way, with any unlisted value exported as an
                // empty string.
                if (License.LIC_STATUS_VALID.equals(cdaAgent.getLicStatus())) { //有效机器
                    licStatusStr = ResultStatus.EFFECTIVE.getMsg();
                } else if (License.LIC_STATUS_INVALID.equals(cdaAgent.getLicStatus())) { //无效
                    licStatusStr = ResultStatus.INVALID.getMsg();
                } else if (License.LIC_STATUS_DCODE_ERR.equals(cdaAgent.getLicStatus())) { //机器码错误
                    licStatusStr = ResultStatus.MACHINE_CODE_ERROR.getMsg();
                } else if (License.LIC_STATUS_TRIAL_ERR.equals(cdaAgent.getLicStatus())) { //过期
                    licStatusStr = ResultStatus.EXPIRED.getMsg();
                } else if (License.LIC_STATUS_NOT_EFFECTIVE.equals(cdaAgent.getLicStatus())) { //生效时间无效
                    licStatusStr = ResultStatus.LIC_STATUS_NOT_EFFECTIVE.getMsg();
                }
                // 添加导出数据
                oneDate[0] = cdaAgent.getAgentAlias();
                oneDate[1] = cdaAgent.getAgentNo();
                oneDate[2] = cdaAgent.getAgentIp();
                oneDate[3] = cdaAgent.getAgentName();
                oneDate[4] = cdaAgent.getUserName();
                oneDate[5] = agentTypeStr;
                oneDate[6] = isManagerStr;
                oneDate[7] = cdaAgent.getOrgName();
                oneDate[8] = dataStatusStr;
                oneDate[9] = licStatusStr;
                oneDate[10] = cdaAgent.getAgentVersion();
                datas.add(oneDate);
            }
        }
        return datas;
    }

    /**
     * 根据id查询机器人
     */
    private List<CdaAgent> queryAgentByIds(String ids) {
        // Turns a comma-separated id string into the agents that exist. Blank input throws
        // NULL_PARAM instead of returning an empty list.
        if(StringUtils.isBlank(ids)) {
            throw new ISearchException(ResultStatus.NULL_PARAM);
        }
        String[] arrIds = ids.split(",");
        List<CdaAgent> agentList = new ArrayList<>();
        for(String id: arrIds) {
            // Long.parseLong accepts no spaces, so "1, 2" throws NumberFormatException on " 2" and
            // the whole call fails.
            Long agentId = Long.parseLong(id);
            CdaAgent cdaAgent = cdaAgentService.getById(agentId);
            // Unknown ids are skipped silently, so callers must use the list size rather than the
            // id count.
            if(null != cdaAgent) {
                agentList.add(cdaAgent);
            }
        }
        return agentList;
    }

    /**
     * 批量设置桌面密码
     */
    @PostMapping("/updatePw")
    @ApiOperation(value = "批量设置桌面密码", notes = "批量设置桌面密码")
    public ResultVo<IResultCode> updatePw(String ids, String clientPwd) {
        // Both parameters are required and raise NULL_PARAM as an exception rather than as a
        // returned error.
        if(StringUtils.isBlank(ids)) {
            throw new ISearchException(ResultStatus.NULL_PARAM);
        }
        if(StringUtils.isBlank(clientPwd)) {
            throw new ISearchException(ResultStatus.NULL_PARAM);
        }
        String[] arrIds = ids.split(",");
        // Each id is parsed, loaded and updated on its own. A bad id later in the list throws
        // after the earlier rows have already been saved.
        for(String id: arrIds) {
            Long agentId = Long.parseLong(id);
            CdaAgent cdaAgent = cdaAgentService.getById(agentId);
            if(null != cdaAgent) {
                // Only the SecretUtil.baseEncrypt form of the password is stored, and the modify
                // time is set to the current time.
                cdaAgent.setClietnPwd(SecretUtil.baseEncrypt(clientPwd));
                cdaAgent.setModifyTime(new Timestamp(System.currentTimeMillis()));
                cdaAgentService.updateById(cdaAgent);
            }
        }
        return ResultVo.ok(ResultStatus.SUCCESS);
    }

    /**
     * 场景机器人绑定流程
     */
    @PostMapping("/bindProc")
    @ApiOperation(value = "场景机器人绑定流程", notes = "场景机器人绑定流程")
    @OperateLog(module = OperateLog.Module.CLIENT_LIC, type = OperateLog.Type.BIND)
    @Transactional
    public ResultVo<?> bindProc(@RequestHeader("accesstoken") String accesstoken,
                                @RequestBody ScenesAgentProcVo scenesAgentProcVo) {
        // Runs in a transaction. Because both catch blocks turn exceptions into a ResultVo, they
        // must mark the transaction rollback-only, or the unbind and bind steps would commit.
        try {
            log.info("BindProc绑定流程");
            UserDetailsVo user = findUserInToken(accesstoken);
            if(null == user){
                throw new ISearchException(ResultStatus.TOKEN_NOT_EXITS);
            }
            // The robot number, the extended agent number used as the binding key, and the process
            // version are all required.
            if (scenesAgentProcVo == null ||
                    StringUtils.isBlank(scenesAgentProcVo.getRobotsNo()) ||
                    StringUtils.isBlank(scenesAgentProcVo.getExtendAgentNo()) ||
                    StringUtils.isBlank(scenesAgentProcVo.getProcVer())) {
                throw new ISearchException(ResultStatus.NULL_PARAM);
            }
            // Scene agents with this number are listed newest heartbeat first; the result is only
            // used for the existence check below.
            QueryWrapper<CdaAgent> query = new QueryWrapper<>();
            query.eq("agent_no", scenesAgentProcVo.getRobotsNo());
            query.eq("agent_type", "scenes");
            query.orderByDesc("last_heart_time");
            List<CdaAgent> agents = cdaAgentService.list(query);
            if (null == agents) {
                throw new ISearchException(ResultStatus.SCENES_ROBOT_NOT_FOUND);
            }
            //已绑定流程，先解绑原流程
            scenesAgentProcService.unbindProc(scenesAgentProcVo.getExtendAgentNo());
            addDesc(OperateLog.Desc.SCENE_BIND_PROC.getDesc(), scenesAgentProcVo.getAgentAlias(),
                    scenesAgentProcVo.getProcCode());
            //绑定流程
            scenesAgentProcService.bindProc(scenesAgentProcVo);
            // 更改调度任务的流程方案
            scenesAgentProcService.changeScenesSchProc(scenesAgentProcVo);

            return ResultVo.ok();
        }catch (ISearchException e){
            log.warn("场景机器人绑定流程：{}", e.getMessage());
            // Rollback is marked for ISearchException too, so a validation failure after the
            // unbind restores the old binding.
            TransactionAspectSupport.currentTransactionStatus().setRollbackOnly();
            return ResultVo.error(e.getCode(),e.getMessage());
        }catch (Exception e) {
            log.warn("场景机器人绑定流程：{}", e.getMessage());
            TransactionAspectSupport.currentTransactionStatus().setRollbackOnly();
        }
        // Reached only after a non-ISearchException failure, which has already been logged and
        // rolled back.
        return ResultVo.error();
    }

    /**
     * 场景机器人解绑流程
     */
    @PostMapping("/unbindProc")
    @ApiOperation(value = "场景机器人解绑流程", notes = "场景机器人解绑流程")
    @OperateLog(module = OperateLog.Module.CLIENT_LIC, type = OperateLog.Type.UNBIND)
    public ResultVo<?> unbindProc(@RequestHeader("accesstoken") String accesstoken,
                                  @RequestBody ScenesAgentProcVo scenesAgentProcVo) {
        try {
            log.info("unbindProc解绑流程");
            UserDetailsVo user = findUserInToken(accesstoken);
            if(null == user){
                throw new ISearchException(ResultStatus.TOKEN_NOT_EXITS);
            }
            // extendAgentNo is matched directly against ROBOTS_NO, so the caller must send the
            // stored key form. There is no transaction here, unlike bindProc.
            QueryWrapper<ScenesAgentProc> query = new QueryWrapper<>();
            query.eq("ROBOTS_NO", scenesAgentProcVo.getExtendAgentNo());
            query.last("Limit 1");
            ScenesAgentProc agentProc = scenesAgentProcService.getOne(query);
            // A missing binding is reported as BIND_PROC_NOT_EXIST through the ISearchException
            // handler, which returns its code and message.
            if (null == agentProc) {
                throw new ISearchException(ResultStatus.BIND_PROC_NOT_EXIST);
            }
            // The log description uses the alias and process code from the stored binding rather
            // than from the request.
            addDesc(OperateLog.Desc.SCENE_UNBIND_PROC.getDesc(), agentProc.getAgentAlias(),
                    agentProc.getProcCode());
            //解绑流程
            scenesAgentProcService.unbindProc(scenesAgentProcVo.getExtendAgentNo());
            return ResultVo.ok();
        }catch (ISearchException e){
            return ResultVo.error(e.getCode(),e.getMessage());
        } catch (Exception e) {
            log.warn("场景机器人解绑流程：{}", e.getMessage());
        }
        return ResultVo.error();
    }

    /**
     * 场景机器人流程详情
     */
    @GetMapping("/scenedetail")
    @ApiOperation(value = "场景机器人流程详情", notes = "场景机器人流程详情")
    public ResultVo<?> scenedetail(@RequestHeader("accesstoken") String accesstoken, String robotsNo) {
        log.info("场景机器人流程详情");
        // After the token check, the service result is returned unchanged, including its own error
        // codes.
        UserDetailsVo user = findUserInToken(accesstoken);
        if(null == user){
            return ResultVo.error(ResultStatus.TOKEN_NOT_EXITS);
        }
        // robotsNo is passed as given, whereas agentStudioList wraps the agent number as "-no-"
        // before calling this same service method.
        return scenesAgentProcService.scenedetail(robotsNo);
    }




}
