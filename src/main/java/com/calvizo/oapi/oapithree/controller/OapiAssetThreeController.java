/*
 * Exposes third-party REST endpoints under the v3 open-API prefix for listing, auditing, deleting,
 * editing and creating assets (named variables). Each handler receives the token-authentication
 * object as a request attribute, looks assets up through OapiAssetService with MyBatis-Plus
 * QueryWrapper conditions, and answers with a ResultVo carrying a ResultStatus code for each
 * rejected case. The access-log endpoint queries Elasticsearch through ElasticService and uses
 * ConsoleContext to turn robot numbers and process codes into display names. Edit and add record
 * an access entry through addDateAccessIndexToEs, while delete removes the asset's Elasticsearch
 * entries on a separate thread and its database row on the request thread. Password-type values
 * are length-checked as plain text and then passed through SecretUtil.desEncrypt before being
 * stored.
 */
package com.calvizo.oapi.oapithree.controller;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.calvizo.common.ResultStatus;
import com.calvizo.common.ResultVo;
import com.calvizo.common.base.query.PageResult;
import com.calvizo.common.elastic.Elastic;
import com.calvizo.common.elastic.ElasticException;
import com.calvizo.common.elastic.ElasticQuery;
import com.calvizo.common.elastic.ElasticResult;
import com.calvizo.common.elastic.ElasticService;
import com.calvizo.common.interceptor.security.ApiOAuthSecurityHandler;
import com.calvizo.common.util.DateUtils;
import com.calvizo.common.util.SecretUtil;
import com.calvizo.common.validator.ValidatorUtils;
import com.calvizo.common.validator.group.AddGroup;
import com.calvizo.common.validator.group.UpdateGroup;
import com.calvizo.oapi.oapione.model.OapiAsset;
import com.calvizo.oapi.oapione.model.OapiRobot;
import com.calvizo.oapi.oapione.model.vo.AssetVo;
import com.calvizo.oapi.oapione.model.vo.OapiAssetAddVo;
import com.calvizo.oapi.oapione.model.vo.OapiAssetVo;
import com.calvizo.oapi.oapione.model.vo.OapiEsAssetVo;
import com.calvizo.oapi.oapione.service.OapiAssetService;
import com.calvizo.oapi.oapione.service.impl.DeleteAssetInEsRunnable;
import com.calvizo.oapi.oapithree.model.OapiAssetDelDto;
import com.calvizo.oapi.oapithree.model.OapiAssetUpdateDto;
import com.calvizo.oapi.oapithree.service.OapiRobotThreeService;
import com.calvizo.rapi.utils.ConsoleContext;
import com.calvizo.rpa.enums.RobotRange;
import com.calvizo.rpa.model.CdaAgent;
import com.calvizo.sauth.model.OrgDef;
import com.calvizo.sauth.service.OrgDefService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestAttribute;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Stateless apart from the injected Spring beans, so one instance serves all requests; every
 * endpoint expects the token-authentication attribute to be set on the request before it runs.
 */
@RestController
@Api(tags = "第三方变量管理")
@RequestMapping("/${apiprefix-oapi-v3}/asset")
public class OapiAssetThreeController {
    @Autowired
    private OapiAssetService oapiAssetService;
    @Autowired
    private ElasticService elasticService;
    /**
     * Used in the add flow both to confirm that each listed robot number exists and to list agents
     * by AGENT_NO for their aliases.
     */
    @Autowired
    private OapiRobotThreeService oapiRobotService;
    /**
     * Resolves agent and process display names for access-log hits; its agent and process state is
     * cleared once per request after all hits are handled.
     */
    @Autowired
    private ConsoleContext consoleContext;

    /**
     * Turns an optional org code on creation into the stored org code and name.
     */
    @Autowired
    private OrgDefService orgDefService;

    /**
     * @描述: 变量列表信息
     */
    @GetMapping("list")
    @ApiOperation(value = "变量列表", notes = "变量列表")
    public ResultVo<PageResult<AssetVo>> assetList(@RequestAttribute ApiOAuthSecurityHandler.TokenAuthenticateVo tokenAuthenticate,
                                                   @ApiParam(name = "assetName", value = "变量名") @RequestParam String assetName,
                                                   @ApiParam(name = "page", value = "当前页", required = true) @RequestParam Integer page,
                                                   @ApiParam(name = "size", value = "每页数量", required = true) @RequestParam Integer size) {
        // Copies the request parameters into the value object that the service's paged list query
        // takes; the token attribute plays no part in the result.
        OapiAssetVo assetVo = new OapiAssetVo();
        assetVo.setPage(page);
        assetVo.setSize(size);
        assetVo.setAssetName(assetName);
        PageResult<AssetVo> assetList = oapiAssetService.getAssetList(assetVo);
        return ResultVo.ok(assetList);
    }

    /**
     * @描述: 变量访问列表信息
     */
    @GetMapping("/vlog")
    @ApiOperation(value = "变量访问列表", notes = "变量访问列表")
    public ResultVo<?> assetVlog(@RequestAttribute ApiOAuthSecurityHandler.TokenAuthenticateVo tokenAuthenticate, OapiEsAssetVo assetVo) {
        // The query object is checked against its AddGroup constraints, and any non-zero code from
        // the validator is returned unchanged to the caller.
        ResultVo result = ValidatorUtils.validateEntityResult(assetVo, AddGroup.class);
        if (result.getCode() != 0) {
            return result;
        }
        if (assetVo.getAssetId() == null) {
            return ResultVo.error(ResultStatus.EXT_VAR_ID_NOT_NULL);
        }
        // The asset must exist in the database, because the log search filters on its stored name
        // rather than on the id the caller sent.
        QueryWrapper<OapiAsset> assetQuery = new QueryWrapper<>();
        assetQuery.eq("ID", assetVo.getAssetId());
        OapiAsset asset = oapiAssetService.getOne(assetQuery);
        if (asset == null) {
            return ResultVo.error(ResultStatus.EXT_VAR_NOT_FIND);
        }
        // Page sizes above 100 are clamped to 100 for Elasticsearch, and hits are sorted newest
        // access first; every filter is a must clause, so all given filters have to match.
        ElasticQuery.ElasticQueryBuilder builder = ElasticQuery.ElasticQueryBuilder.newBuilder()
                .index(Elastic.ESKeyItems.DATA_ACCESS_INDEX.getTenantKey())
                .sort("access_time", Elastic.Order.desc)
                .page(new ElasticQuery.ElasticPage(assetVo.getPage(), (assetVo.getSize() > 100 ? 100 : assetVo.getSize())))
                .term(Elastic.Query.must, "asset_name", asset.getAssetName());
        builder.term(Elastic.Query.must, "data_module", "asset");
        if (StringUtils.isNotEmpty(assetVo.getAction())) {
            builder.term(Elastic.Query.must, "action", assetVo.getAction());
        }
        if (StringUtils.isNotEmpty(assetVo.getRobotNo())) {
            // Robot number uses a phrase match while the other filters use exact terms.
            builder.matchPhrase(Elastic.Query.must, "robot_no", assetVo.getRobotNo());
        }
        if (StringUtils.isNotEmpty(assetVo.getProcCode())) {
            builder.term(Elastic.Query.must, "proc_name", assetVo.getProcCode());
        }
        // Both time bounds are inclusive and pass through DateUtils.esDateStr to reach the date
        // format used by the index.
        if (StringUtils.isNotEmpty(assetVo.getFrom())) {
            builder.from(Elastic.Query.must, "access_time", Elastic.Query.gte, DateUtils.esDateStr(assetVo.getFrom()));
        }
        if (StringUtils.isNotEmpty(assetVo.getTo())) {
            builder.to(Elastic.Query.must, "access_time", Elastic.Query.lte, DateUtils.esDateStr(assetVo.getTo()));
        }
        try {
            ElasticResult data = elasticService.query(builder.build());
            // An empty hit list usually means the requested page lies past the end, so the last
            // page is computed and queried instead of returning nothing.
            if (data.getHits().isEmpty()) {
                // Ceiling division of total by page size: total 45 with size 10 gives 4, remainder
                // 5 bumps it to page 5; a total of 0 yields 0, which the next check raises to page
                // 1.
                int page = (int) data.getTotal() / assetVo.getSize();
                if (data.getTotal() % assetVo.getSize() > 0) {
                    page++;
                }
                if (page == 0) {
                    page = 1;
                }
                builder.page(new ElasticQuery.ElasticPage(page, (assetVo.getSize() > 100 ? 100 : assetVo.getSize())));
                data = elasticService.query(builder.build());
                // The reported total is capped at 10000 only on this retried path; the first
                // query's total is passed through as is.
                if (data.getTotal() > 10000L) {
                    data.setTotal(10000L);
                }
            }
            data.getHits().forEach(hit->{
                // Agent type is resolved in three steps: "robot" by default, "scenes" when
                // CdaAgent recognises the number as a scenes agent, and any non-blank agent_type
                // stored on the hit overrides both.
                String robotNo = (String)hit.get("robot_no");
                String agentType = "robot";
                if(CdaAgent.whetherScenesAgent(robotNo)){
                    agentType = "scenes";
                }
                Object typeObj = hit.get("agent_type");
                if(null != typeObj){
                    String type = typeObj.toString();
                    if(StringUtils.isNotBlank(type)){
                        agentType = type;
                    }
                }
                // 未知的类型按机器人处理
                if(
                        !("robot".equals(agentType)
                        || "studio".equals(agentType)
                        || "assistant".equals(agentType)
                        || "scenes".equals(agentType)
                )
                ){
                    // Any agent_type outside robot, studio, assistant and scenes is coerced to
                    // "robot" so the name lookup always receives one of those four types.
                    agentType = "robot";
                }
                // Hits are modified in place: agent_name is added and proc_name is replaced by the
                // display name of the stored process code.
                hit.put("agent_name", consoleContext.getAgentName(robotNo,agentType));
                hit.put("proc_name", consoleContext.getProcName((String) hit.get("proc_name")));
            });
            // Cleared once after the whole loop rather than per hit, so lookups for repeated
            // robots and processes within one page share the context's agent and process state.
            consoleContext.clearAgent();
            consoleContext.clearProcess();
            return ResultVo.ok(oapiAssetService.getVlog(data));
        } catch(ElasticException e) {
            return ResultVo.error(ResultStatus.ES_CONNECTION_FAILED);
        } catch (Exception e) {
            return ResultVo.error(e.getMessage());
        }

    }

    /**
     * 删除指定变量
     */
    @PostMapping("/del")
    @ApiOperation(value = "删除变量", notes = "删除变量")
    public ResultVo<String> deleteAsset(@RequestAttribute ApiOAuthSecurityHandler.TokenAuthenticateVo tokenAuthenticate,
                                        @RequestBody OapiAssetDelDto oapiAssetDelDto) {
        Long assetId = oapiAssetDelDto.getAssetId();
        String assetName = oapiAssetDelDto.getAssetName();
        // Either an id or a name is enough; only when both are missing is the request rejected.
        if (assetId == null && StringUtils.isBlank(assetName)) {
            return ResultVo.error(ResultStatus.EXT_VAR_NAME_ID_NULL);
        }
        QueryWrapper<OapiAsset> assetQuery = new QueryWrapper<>();
        OapiAsset newAsset = null;
        if (assetId != null) {
            assetQuery.eq("ID", assetId);
            newAsset = oapiAssetService.getOne(assetQuery);
        }
        // The name lookup runs only when the id gave no row; since or() follows any id condition
        // already on the wrapper, a supplied id makes this "ID = id OR asset_name = name", limited
        // to one row.
        if (newAsset == null && StringUtils.isNotBlank(assetName)) {
            assetQuery.or();
            assetQuery.eq("asset_name", assetName);
            assetQuery.last("Limit 1");
            newAsset = oapiAssetService.getOne(assetQuery);
        }
        if (newAsset == null) {
            return ResultVo.error(ResultStatus.EXT_VAR_NOT_FIND);
        }
        // Assets flagged "no" for client editing cannot be deleted through this API either.
        if (newAsset.getIsClientEdit().equals("no")) {
            return ResultVo.error(ResultStatus.ASSET_NOT_ALLOWED_UPDATE);
        }
        //异步处理elastic中的信息
        DeleteAssetInEsRunnable deleteRunnable = new DeleteAssetInEsRunnable(elasticService, newAsset.getAssetName());
        Thread th = new Thread(deleteRunnable);
        th.start();
        //删除数据库
        oapiAssetService.removeById(newAsset.getId());
        return ResultVo.ok();
    }


    /**
     * 修改指定变量
     */
    @PostMapping("/edit")
    @ApiOperation(value = "修改变量", notes = "修改变量")
    public ResultVo<String> editAsset(@RequestAttribute ApiOAuthSecurityHandler.TokenAuthenticateVo tokenAuthenticate,
                                      @RequestBody OapiAssetUpdateDto oapiAssetUpdateDto) {
        // The asset is identified by name alone; only name and value from the request are
        // validated under UpdateGroup, and the remaining fields come from the stored row.
        String assetValue = oapiAssetUpdateDto.getAssetValue();
        String assetName = oapiAssetUpdateDto.getAssetName();
        OapiAsset asset = new OapiAsset();
        asset.setAssetName(assetName);
        asset.setAssetValue(assetValue);
        ResultVo result = ValidatorUtils.validateEntityResult(asset, UpdateGroup.class);
        if (result.getCode() != 0) {
            return result;
        }
        QueryWrapper<OapiAsset> assetQuery = new QueryWrapper<>();
        assetQuery.eq("asset_name", asset.getAssetName());
        assetQuery.last("Limit 1");
        // The stored row, not the request, supplies the type and edit flag that decide whether and
        // how the value is written.
        OapiAsset assetNameRepeat = oapiAssetService.getOne(assetQuery);
        if (assetNameRepeat == null) {
            return ResultVo.error(ResultStatus.EXT_VAR_NOT_FIND);
        }
        if (assetNameRepeat.getIsClientEdit().equals("no")) {
            return ResultVo.error(ResultStatus.ASSET_NOT_ALLOWED_UPDATE);
        }
        // Length limits are checked on the plain value before encryption, so a password up to
        // LIMIT_PWD_SIZE characters is accepted even though its encrypted form may be longer.
        if (assetNameRepeat.getAssetType().equals("passwd")) {
            if (OapiAsset.LIMIT_PWD_SIZE < assetValue.length()) {
                return ResultVo.error(ResultStatus.PARAMETERS_ASSET_PWD_LIMIT.getCode(),
                        ResultStatus.PARAMETERS_ASSET_PWD_LIMIT.getMsg(OapiAsset.LIMIT_PWD_SIZE));
            }
            assetValue = SecretUtil.desEncrypt(assetValue);
        } else {
            if (OapiAsset.LIMIT_TEXT_SIZE < assetValue.length()) {
                return ResultVo.error(ResultStatus.PARAMETERS_ASSET_TEXT_LIMIT.getCode(),
                        ResultStatus.PARAMETERS_ASSET_TEXT_LIMIT.getMsg(OapiAsset.LIMIT_TEXT_SIZE));
            }
        }
        assetNameRepeat.setAssetValue(assetValue);
        Timestamp now = new Timestamp(Calendar.getInstance().getTimeInMillis());
        assetNameRepeat.setModifyTime(now);
        // App id and name come from the authenticated token so the access record names the calling
        // application.
        assetNameRepeat.setAppId(tokenAuthenticate.getAppId());
        assetNameRepeat.setAppName(tokenAuthenticate.getAppName());
        // The access log entry tagged "edit" is written before the database update, so a failing
        // update still leaves the log entry behind.
        oapiAssetService.addDateAccessIndexToEs(assetNameRepeat, "edit");
        oapiAssetService.updateById(assetNameRepeat);
        return ResultVo.ok();
    }


    /**
     * Creates an asset after validating type-specific value length, yes/no flags, org code, name
     * uniqueness and robot scope; only "passwd" and "text" types reach the save.
     */
    @PostMapping("/add")
    @ApiOperation(value = "新增变量", notes = "新增变量")
    public ResultVo<String> addAsset(@RequestAttribute ApiOAuthSecurityHandler.TokenAuthenticateVo tokenAuthenticate,
                                     @RequestBody OapiAssetAddVo assetAddVo) {
        OapiAsset assetAdd = new OapiAsset();
        //校验字段是否符合要求
        ResultVo result = ValidatorUtils.validateEntityResult(assetAddVo, AddGroup.class);
        if (result.getCode() != 0) {
            return result;
        }
        // Any type other than "passwd" is held to the text limit here, before the type itself is
        // checked further down.
        if (assetAddVo.getAssetType().equals("passwd")) {
            if (assetAddVo.getAssetValue().length() > OapiAsset.LIMIT_PWD_SIZE) {
                return ResultVo.error(ResultStatus.PARAMETERS_ASSET_PWD_LIMIT.getCode(),
                        ResultStatus.PARAMETERS_ASSET_PWD_LIMIT.getMsg(OapiAssetAddVo.LIMIT_PWD_SIZE));
            }
        } else {
            if (assetAddVo.getAssetValue().length() > OapiAsset.LIMIT_TEXT_SIZE) {
                return ResultVo.error(ResultStatus.PARAMETERS_ASSET_TEXT_LIMIT.getCode(),
                        ResultStatus.PARAMETERS_ASSET_TEXT_LIMIT.getMsg(OapiAssetAddVo.LIMIT_TEXT_SIZE));
            }
        }
        // Types outside text and passwd fall through to the else branch, which builds an error
        // naming the assetType field and the allowed values.
        if (assetAddVo.getAssetType().equals("passwd") || assetAddVo.getAssetType().equals("text")) {
            //如果为空则默认设置no
            if (StringUtils.isBlank(assetAddVo.getIsClientEdit())) {
                assetAdd.setIsClientEdit("no");
            } else {
                if (("yes".equals(assetAddVo.getIsClientEdit()) || "no".equals(assetAddVo.getIsClientEdit()))) {
                    assetAdd.setIsClientEdit(assetAddVo.getIsClientEdit());
                } else {
                    return ResultVo.error(ResultStatus.IS_EDIT_ERROR);
                }
            }
            if (StringUtils.isBlank(assetAddVo.getIsPythonExpr())) {
                assetAdd.setIsPythonExpr("no");
            } else {
                if (("yes".equals(assetAddVo.getIsPythonExpr()) || "no".equals(assetAddVo.getIsPythonExpr()))) {
                    assetAdd.setIsPythonExpr(assetAddVo.getIsPythonExpr());
                } else {
                    return ResultVo.error(ResultStatus.IS_EDIT_ERROR);
                }
            }
            // The org code is optional; when given it must exist, and the stored code and name are
            // taken from the org definition rather than from the request.
            if(StringUtils.isNotBlank(assetAddVo.getOrgCode())){
                OrgDef def = orgDefService.getOrgDefInfoByOrgCode(assetAddVo.getOrgCode());
                if(def == null){
                    return ResultVo.error(ResultStatus.ORG_NOT_EXITS);
                }
                assetAdd.setOrgCode(def.getOrgCode());
                assetAdd.setOrgName(def.getOrgName());
            }
            //查询重名的资产
            QueryWrapper<OapiAsset> assetQuery = new QueryWrapper<>();
            assetQuery.eq("asset_name", assetAddVo.getAssetName());
            // Names must be unique, checked by counting rows with the same name before any robot
            // lookups run.
            Long assetNum = oapiAssetService.count(assetQuery);
            if (assetNum > 0) {
                return ResultVo.error(ResultStatus.ASSET_NAME_EXIST);
            }

            String robotsNo = assetAddVo.getRobotsNo();
            if (StringUtils.isBlank(robotsNo)) {
                return ResultVo.error(ResultStatus.NULL_PARAM);
            }
            robotsNo = robotsNo.trim();
            // The range codes for all robots or the whole department are stored verbatim in both
            // robotsNo and agentAlias instead of a robot list.
            if (RobotRange.ALL.getCode().equals(robotsNo)) {
                assetAdd.setRobotsNo(RobotRange.ALL.getCode());
                assetAdd.setAgentAlias(RobotRange.ALL.getCode());
            } else if (RobotRange.DEPTALL.getCode().equals(robotsNo)) {
                assetAdd.setRobotsNo(RobotRange.DEPTALL.getCode());
                assetAdd.setAgentAlias(RobotRange.DEPTALL.getCode());
            } else {
                // 变量作用域设置机器人
                //查询出所有的agentno
                List<String> noCacheList = new ArrayList<>();
                // Comma-separated robot numbers: blank entries are skipped, each remaining entry
                // must pass isRobot as split, and trimming happens only after that check.
                String[] agentNoArr = robotsNo.split(",");
                StringBuilder rNoStr = new StringBuilder();
                StringBuilder stb = new StringBuilder();
                for (String agentNo : agentNoArr) {
                    if (StringUtils.isBlank(agentNo)) {
                        continue;
                    }
                    OapiRobot robot = oapiRobotService.isRobot(agentNo);
                    if (robot == null) {
                        return ResultVo.error(ResultStatus.EXT_ROBOT_NOT_FIND);
                    }
                    agentNo = agentNo.trim();
                    // Duplicates after trimming are skipped; each new number is wrapped as "-no-,"
                    // so input "A, B,A" builds "-A-,-B-," and is stored as "-A-,-B-" after the
                    // last comma is cut.
                    if (!noCacheList.contains(agentNo)) {
                        noCacheList.add(agentNo);
                        rNoStr.append("-");
                        rNoStr.append(agentNo);
                        rNoStr.append("-");
                        rNoStr.append(",");
                        QueryWrapper<OapiRobot> agentQueryWrapper = new QueryWrapper<>();
                        agentQueryWrapper.eq("AGENT_NO", agentNo);
                        // Studio agents are excluded, so only aliases of other agent types with
                        // this number are collected into the alias list.
                        agentQueryWrapper.notIn("AGENT_TYPE", new Object[]{"studio"});
                        List<OapiRobot> agentList = oapiRobotService.list(agentQueryWrapper);
                        if (null != agentList && !agentList.isEmpty()) {
                            for (OapiRobot agent : agentList) {
                                String agentAlias = agent.getAgentAlias();
                                if (StringUtils.isNotBlank(agentAlias)) {
                                    stb.append(agentAlias);
                                    stb.append(",");
                                }
                            }
                        }
                    }
                }
                // An empty result here means every entry was blank, for example input ",,", since
                // a non-blank unknown robot has already returned an error.
                if (rNoStr.length() == 0) {
                    return ResultVo.error(ResultStatus.ASSET_AGENT_NOT_EXITS);
                }
                if (stb.length() == 0) {
                    assetAdd.setAgentAlias("");
                } else {
                    // The trailing comma is dropped from the joined aliases, and an empty string
                    // is stored when no non-blank alias was found.
                    assetAdd.setAgentAlias(stb.substring(0, stb.length() - 1));
                }
                assetAdd.setRobotsNo(rNoStr.substring(0, rNoStr.length() - 1));
            }
            String assetValue = assetAddVo.getAssetValue();
            // Only password values are encrypted; text values are stored as given.
            if ("passwd".equals(assetAddVo.getAssetType())) {
                assetValue = SecretUtil.desEncrypt(assetValue);
            }
            assetAdd.setAssetName(assetAddVo.getAssetName());
            assetAdd.setAssetType(assetAddVo.getAssetType());
            assetAdd.setAssetDesc(assetAddVo.getAssetDesc());
            assetAdd.setAssetValue(assetValue);
            Timestamp now = new Timestamp(Calendar.getInstance().getTimeInMillis());
            assetAdd.setCreateTime(now);
            assetAdd.setModifyTime(now);
            // App id and name are set only after a successful save, so they reach the "create"
            // access log entry; a failed save writes no log and returns ADD_ASSETS_ERROR.
            if (oapiAssetService.save(assetAdd)) {
                assetAdd.setAppId(tokenAuthenticate.getAppId());
                assetAdd.setAppName(tokenAuthenticate.getAppName());
                //数据访问日志
                oapiAssetService.addDateAccessIndexToEs(assetAdd, "create");
                return new ResultVo<>(ResultStatus.SUCCESS);
            } else {
                return new ResultVo<>(ResultStatus.ADD_ASSETS_ERROR);
            }
        } else {
            return oapiAssetService.getResultVo("assetType", "text/passwd");
        }
    }


}
