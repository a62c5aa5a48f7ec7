/*
 * Exposes a REST API for third-party callers to list, inspect, delete, edit and create stored
 * variables (assets), with access logs kept in Elasticsearch. Reads and writes go through
 * OapiAssetService against the database, while assetVlog queries the data-access index directly
 * through ElasticService and enriches each hit with names from ConsoleContext. Create and edit
 * validate the input, encrypt password-type values with SecretUtil before storing them, and then
 * push a create or edit entry to the access log. Delete starts a background thread that removes
 * the asset's Elasticsearch records while the database row is removed.
 */
package com.calvizo.oapi.oapione.controller;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.calvizo.common.ResultStatus;
import com.calvizo.common.ResultVo;
import com.calvizo.common.base.query.PageResult;
import com.calvizo.common.elastic.Elastic.ESKeyItems;
import com.calvizo.common.elastic.Elastic.Order;
import com.calvizo.common.elastic.Elastic.Query;
import com.calvizo.common.elastic.ElasticException;
import com.calvizo.common.elastic.ElasticQuery.ElasticPage;
import com.calvizo.common.elastic.ElasticQuery.ElasticQueryBuilder;
import com.calvizo.common.elastic.ElasticResult;
import com.calvizo.common.elastic.ElasticService;
import com.calvizo.common.interceptor.security.ApiOAuthSecurityHandler.TokenAuthenticateVo;
import com.calvizo.common.util.DateUtils;
import com.calvizo.common.util.ISearchUtils;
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
import com.calvizo.oapi.oapione.service.OapiRobotService;
import com.calvizo.oapi.oapione.service.impl.DeleteAssetInEsRunnable;
import com.calvizo.rapi.utils.ConsoleContext;
import com.calvizo.rpa.enums.RobotRange;
import com.calvizo.sauth.model.OrgDef;
import com.calvizo.sauth.service.OrgDefService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestAttribute;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Every endpoint binds the TokenAuthenticateVo request attribute, but only editAsset and addAsset
 * read from it, copying appId and appName onto the asset for the access-log entry.
 */
@Api(tags = "第三方变量管理")
@RestController
@RequestMapping("/${apiprefix-oapi}/asset")
public class OapiAssetController {

    @Autowired
    private OapiAssetService oapiAssetService;

    @Autowired
    private ElasticService elasticService;

    @Autowired
    private OapiRobotService oapiRobotService;

    /**
     * Turns the robot numbers and process codes in access-log hits into display names for
     * assetVlog; that method clears its agent and process state after each request.
     */
    @Autowired
    private ConsoleContext consoleContext;

    @Autowired
    private OrgDefService orgDefService;

    @GetMapping("/list")
    @ApiOperation(value = "变量列表", notes = "变量列表")
    public ResultVo<PageResult<AssetVo>> assetList(@RequestAttribute TokenAuthenticateVo tokenAuthenticate,
                                                   @ApiParam(name = "assetName", value = "变量名") @RequestParam(required = false) String assetName,
                                                   @ApiParam(name = "page", value = "当前页", required = true) @RequestParam Integer page,
                                                   @ApiParam(name = "size", value = "每页数量", required = true) @RequestParam Integer size) {
        // Copies the query parameters into the value object that the service's paging query
        // expects; a null assetName is passed through unchanged.
        OapiAssetVo assetVo = new OapiAssetVo();
        assetVo.setPage(page);
        assetVo.setSize(size);
        assetVo.setAssetName(assetName);
        PageResult<AssetVo> assetList = oapiAssetService.getAssetList(assetVo);
        return ResultVo.ok(assetList);
    }

    @GetMapping("/vlog")
    @ApiOperation(value = "变量访问列表", notes = "变量访问列表")
    public ResultVo<?> assetVlog(@RequestAttribute TokenAuthenticateVo tokenAuthenticate, OapiEsAssetVo assetVo) {
        // Validation uses the AddGroup rules on the bound query object, and any non-zero code
        // returns the validator's result as is.
        ResultVo result = ValidatorUtils.validateEntityResult(assetVo, AddGroup.class);
        if (result.getCode() != 0) {
            return result;
        }

        if (assetVo.getAssetId() == null) {
            return ResultVo.error(ResultStatus.EXT_VAR_ID_NOT_NULL);
        }

        // 校验变量是否存在
        QueryWrapper<OapiAsset> assetQuery = new QueryWrapper<>();
        // Only the asset's name is used from this row, because access-log documents are matched by
        // asset_name, not by id.
        assetQuery.eq("ID", assetVo.getAssetId());
        OapiAsset asset = oapiAssetService.getOne(assetQuery);
        if (asset == null) {
            return ResultVo.error(ResultStatus.EXT_VAR_NOT_FIND);
        }

        // The index key is tenant-specific, newest accesses come first, and the page size is
        // capped at 100, so size=500 queries 100 rows.
        ElasticQueryBuilder builder = ElasticQueryBuilder.newBuilder().index(ESKeyItems.DATA_ACCESS_INDEX.getTenantKey()).sort("access_time", Order.desc)
                .page(new ElasticPage(assetVo.getPage(), assetVo.getSize() > 100 ? 100 : assetVo.getSize()))
                .term(Query.must, "asset_name", asset.getAssetName());

        if (StringUtils.isNotEmpty(assetVo.getAction())) {
            builder.term(Query.must, "action", assetVo.getAction());
        }

        if (StringUtils.isNotEmpty(assetVo.getRobotNo())) {
            // robot_no uses a phrase match, while action and proc_name use exact terms.
            builder.matchPhrase(Query.must, "robot_no", assetVo.getRobotNo());
        }

        if (StringUtils.isNotEmpty(assetVo.getProcCode())) {
            builder.term(Query.must, "proc_name", assetVo.getProcCode());
        }

        if (StringUtils.isNotEmpty(assetVo.getFrom())) {
            // Both bounds are inclusive, and the raw from/to strings are reformatted by
            // DateUtils.esDateStr before they reach the range query.
            builder.from(Query.must, "access_time",Query.gte, DateUtils.esDateStr(assetVo.getFrom()));
        }

        if (StringUtils.isNotEmpty(assetVo.getTo())) {
            builder.to(Query.must, "access_time", Query.lte,  DateUtils.esDateStr(assetVo.getTo()));
        }
        
        try {
            ElasticResult data = elasticService.query(builder.build());
            // An empty page (for example, one past the end) is retried as the last page. With
            // total=45 and size=20: 45/20=2, and remainder 5>0 makes it 3; zero hits gives page 0,
            // which is raised to 1.
            if (data.getHits().isEmpty()) {
                // If this is reached with a size of 0, the division throws ArithmeticException,
                // which the generic catch returns as an error message.
                int page = ((int) data.getTotal() / assetVo.getSize());
                if (data.getTotal() % assetVo.getSize() > 0) {
                    page++;
                }
                if (page == 0) {
                    page = 1;
                }
                builder.page(new ElasticPage(page, assetVo.getSize() > 100 ? 100 : assetVo.getSize()));
                data = elasticService.query(builder.build());
                // The total is capped at 10000 only on this retry path; a first query that returns
                // hits keeps its reported total.
                if (data.getTotal() > 10000) {
                    data.setTotal(10000);
                }
            }

            data.getHits().forEach((hit) -> {
                String robotNo = (String) hit.get("robot_no");
                String agentType = null;
                Object typeObj = hit.get("agent_type");
                if (null != typeObj) {
                    agentType = typeObj.toString();
                }
                // A missing or blank agent_type falls back to "robot". Any value outside robot,
                // studio, assistant and scenes is also forced to "robot" below, so getAgentName
                // only ever receives one of those four types.
                if (StringUtils.isBlank(agentType)) {
                    agentType = "robot";
                }

                if (!"robot".equals(agentType) && !"studio".equals(agentType) && !"assistant".equals(agentType) && !"scenes".equals(agentType)) {
                    agentType = "robot";
                }

                hit.put("agent_name", consoleContext.getAgentName(robotNo, agentType));
                // The raw proc_name code in the hit is overwritten with its display name, so the
                // service's getVlog sees names, not codes.
                hit.put("proc_name", consoleContext.getProcName((String) hit.get("proc_name")));
            });
            // These clears run once after every hit is resolved. An exception thrown inside the
            // loop skips them and goes straight to the catch blocks.
            consoleContext.clearAgent();
            consoleContext.clearProcess();
            return ResultVo.ok(oapiAssetService.getVlog(data));
        } catch (ElasticException e) {
            return ResultVo.error(ResultStatus.ES_CONNECTION_FAILED);
        } catch (Exception e) {
            return ResultVo.error(e.getMessage());
        }
    }

    @DeleteMapping("")
    @ApiOperation(value = "删除变量", notes = "删除变量")
    public ResultVo<String> deleteAsset(@RequestAttribute TokenAuthenticateVo tokenAuthenticate,
                                        @ApiParam(name = "assetId", value = "变量id") @RequestParam(required = false) Long assetId,
                                        @ApiParam(name = "assetName", value = "变量名") @RequestParam(required = false) String assetName) {

        // At least one identifier is required. The id is tried first, and the name is used only
        // when no row matched by id.
        if (assetId == null && StringUtils.isBlank(assetName)) {
            return ResultVo.error(ResultStatus.EXT_VAR_NAME_ID_NULL);
        }

        QueryWrapper<OapiAsset> assetQuery = new QueryWrapper<>();

        OapiAsset newAsset = null;
        if (assetId != null) {
            assetQuery.eq("ID", assetId);
            newAsset = oapiAssetService.getOne(assetQuery);
        }

        if (newAsset == null && StringUtils.isNotBlank(assetName)) {
            // If an id was given, the wrapper still holds the ID condition, so this second query
            // matches ID or asset_name and takes the first row.
            assetQuery.or();
            assetQuery.eq("asset_name", assetName);
            assetQuery.last("Limit 1");
            newAsset = oapiAssetService.getOne(assetQuery);
        }

        if (newAsset == null) {
            return ResultVo.error(ResultStatus.EXT_VAR_NOT_FIND);
        }
        // Assets whose isClientEdit is "no" cannot be deleted through this API; the same rule
        // guards editAsset.
        if (newAsset.getIsClientEdit().equals("no")) {
            return ResultVo.error(ResultStatus.ASSET_NOT_ALLOWED_UPDATE);
        }

        // The Elasticsearch cleanup runs on its own thread, concurrently with removeById, and the
        // response does not wait for it to finish.
        DeleteAssetInEsRunnable deleteRunnable = new DeleteAssetInEsRunnable(elasticService, newAsset.getAssetName());
        Thread th = new Thread(deleteRunnable);
        th.start();
        oapiAssetService.removeById(newAsset.getId());
        return ResultVo.ok();
    }

    @PutMapping("")
    @ApiOperation(value = "修改变量", notes = "修改变量")
    public ResultVo<String> editAsset(@RequestAttribute TokenAuthenticateVo tokenAuthenticate,
                                      @ApiParam(name = "assetValue", value = "变量值", required = true) @RequestParam String assetValue,
                                      @ApiParam(name = "assetName", value = "变量名", required = true) @RequestParam String assetName) {
        OapiAsset asset = new OapiAsset();
        asset.setAssetName(assetName);
        asset.setAssetValue(assetValue);
        // A throwaway entity carries name and value just so the UpdateGroup validation rules can
        // check them; the row that is actually updated is loaded below.
        ResultVo result = ValidatorUtils.validateEntityResult(asset, UpdateGroup.class);
        if (result.getCode() != 0) {
            return result;
        }

        QueryWrapper<OapiAsset> assetQuery = new QueryWrapper<>();
        // Assets are looked up by name only, and "Limit 1" takes a single row even if several
        // share the name.
        assetQuery.eq("asset_name", asset.getAssetName());
        assetQuery.last("Limit 1");
        OapiAsset assetNameRepeat = oapiAssetService.getOne(assetQuery);
        if (assetNameRepeat == null) {
            return ResultVo.error(ResultStatus.EXT_VAR_NOT_FIND);
        }
        if (assetNameRepeat.getIsClientEdit().equals("no")) {
            return ResultVo.error(ResultStatus.ASSET_NOT_ALLOWED_UPDATE);
        }

        if (assetNameRepeat.getAssetType().equals("passwd")) {
            // The limit applies to the plaintext length; the value is encrypted only after it
            // passes the check, so the stored ciphertext may be longer.
            if (assetValue.length() > OapiAsset.LIMIT_PWD_SIZE) {
                return ResultVo.error(ResultStatus.PARAMETERS_ASSET_PWD_LIMIT.getCode(),
                        ResultStatus.PARAMETERS_ASSET_PWD_LIMIT.getMsg(OapiAssetAddVo.LIMIT_PWD_SIZE));
            }
            assetValue = SecretUtil.desEncrypt(assetValue);
        } else {
            if (assetValue.length() > OapiAsset.LIMIT_TEXT_SIZE) {
                return ResultVo.error(ResultStatus.PARAMETERS_ASSET_TEXT_LIMIT.getCode(),
                        ResultStatus.PARAMETERS_ASSET_TEXT_LIMIT.getMsg(OapiAssetAddVo.LIMIT_TEXT_SIZE));
            }
        }

        assetNameRepeat.setAssetValue(assetValue);
        // Only the value, modify time and app fields change; type, robots and edit permission stay
        // as loaded.
        Timestamp now = new Timestamp(Calendar.getInstance().getTimeInMillis());
        assetNameRepeat.setModifyTime(now);
        assetNameRepeat.setAppId(tokenAuthenticate.getAppId());
        assetNameRepeat.setAppName(tokenAuthenticate.getAppName());
        // The edit log is pushed before updateById runs, using the entity that already carries the
        // new value and caller identity.
        oapiAssetService.addDateAccessIndexToEs(assetNameRepeat, "edit"); // 推送变量编辑的日志
        oapiAssetService.updateById(assetNameRepeat);

        return ResultVo.ok();
    }

    @PostMapping("")
    @ApiOperation(value = "新增变量", notes = "新增变量")
    public ResultVo<String> addAsset(@RequestAttribute TokenAuthenticateVo tokenAuthenticate, @RequestBody OapiAssetAddVo assetAddVo) {
        OapiAsset assetAdd = new OapiAsset();
        ResultVo result = ValidatorUtils.validateEntityResult(assetAddVo, AddGroup.class);
        // 校验前端传来的数据
        if (result.getCode() != 0) {
            return result;
        }
        // The length check uses the passwd limit only for "passwd"; every other type is checked
        // against the text limit here, and types other than text and passwd are rejected just
        // after.
        if (assetAddVo.getAssetType().equals("passwd")) {
            if (assetAddVo.getAssetValue().length() > OapiAsset.LIMIT_PWD_SIZE) {
                return ResultVo.error(ResultStatus.PARAMETERS_ASSET_PWD_LIMIT.getCode(),
                        ResultStatus.PARAMETERS_ASSET_PWD_LIMIT.getMsg(OapiAsset.LIMIT_PWD_SIZE));
            }
        } else {
            if (assetAddVo.getAssetValue().length() > OapiAsset.LIMIT_TEXT_SIZE) {
                return ResultVo.error(ResultStatus.PARAMETERS_ASSET_TEXT_LIMIT.getCode(),
                        ResultStatus.PARAMETERS_ASSET_TEXT_LIMIT.getMsg(OapiAsset.LIMIT_TEXT_SIZE));
            }
        }
        if (!assetAddVo.getAssetType().equals("passwd") && !assetAddVo.getAssetType().equals("text")) {
            return oapiAssetService.getResultVo("assetType", "text/passwd");
        }
        // A blank flag defaults to "no", so new assets are not client-editable unless the caller
        // asks for it. A non-blank value must be exactly "yes" or "no".
        if (StringUtils.isBlank(assetAddVo.getIsClientEdit())) {
            assetAdd.setIsClientEdit("no");
        } else {
            if (!"yes".equals(assetAddVo.getIsClientEdit()) && !"no".equals(assetAddVo.getIsClientEdit())) {
                return ResultVo.error(ResultStatus.IS_EDIT_ERROR);
            }
            assetAdd.setIsClientEdit(assetAddVo.getIsClientEdit());
        }
        // Same defaulting and yes/no rule as isClientEdit, and an invalid value reports the same
        // IS_EDIT_ERROR status.
        if (StringUtils.isBlank(assetAddVo.getIsPythonExpr())) {
            assetAdd.setIsPythonExpr("no");
        } else {
            if (!"yes".equals(assetAddVo.getIsPythonExpr()) && !"no".equals(assetAddVo.getIsPythonExpr())) {
                return ResultVo.error(ResultStatus.IS_EDIT_ERROR);
            }
            assetAdd.setIsPythonExpr(assetAddVo.getIsPythonExpr());
        }
        if (StringUtils.isNotBlank(assetAddVo.getOrgCode())) {
            // The org code and name stored on the asset come from the OrgDef record found by this
            // lookup; an unknown code rejects the request.
            OrgDef def = orgDefService.getOrgDefInfoByOrgCode(assetAddVo.getOrgCode());
            if (def == null) {
                return ResultVo.error(ResultStatus.ORG_NOT_EXITS);
            }
            assetAdd.setOrgCode(def.getOrgCode());
            assetAdd.setOrgName(def.getOrgName());
        }
        // 校验变量名称是否重复
        QueryWrapper<OapiAsset> assetQuery = new QueryWrapper<>();
        assetQuery.eq("asset_name", assetAddVo.getAssetName());
        // Names must be unique across all assets, which is what lets editAsset find a row by name.
        long assetNum = oapiAssetService.count(assetQuery);
        if (assetNum > 0) {
            return ResultVo.error(ResultStatus.ASSET_NAME_EXIST);
        }

        // 效验robotNo是否都是存在的
        String robotsNo = assetAddVo.getRobotsNo();
        String[] strArrFisrt = robotsNo.split(",");
        // 去掉重复id
        String robNo = ISearchUtils.oneClear(strArrFisrt).toString();
        String[] strArr = robNo.split(",");
        StringBuffer buffers = new StringBuffer();
        // Entries other than the ALL and DEPTALL codes must be known robots whose client series is
        // not "RPAUN". Each accepted number is wrapped as "-no-," so "R1,R2" builds "-R1-,-R2-,".
        for (int i = 0; i < strArr.length; i++) {
            if (strArr[i].equals(RobotRange.ALL.getCode()) || strArr[i].equals(RobotRange.DEPTALL.getCode())) {
                continue;
            } else {
                OapiRobot robot = oapiRobotService.isRobot(strArr[i]);
                if (robot == null) {
                    return ResultVo.error(ResultStatus.EXT_ROBOT_NOT_FIND);
                }
                if ("RPAUN".equals(robot.getClientSeries())) {
                    return ResultVo.error(ResultStatus.EXT_ASS_NSUP_UNKNOW_ROBOT);
                }
                buffers.append("-").append(strArr[i]).append("-").append(",");
            }
        }
        // ALL takes precedence over DEPTALL, and either one replaces the whole list, even though
        // the individual robots listed with it were still validated above. Otherwise the trailing
        // comma is dropped; the buffer cannot be empty here, because every entry that is not ALL
        // or DEPTALL was appended.
        if (Arrays.asList(strArr).contains(RobotRange.ALL.getCode())) {
            robotsNo = RobotRange.ALL.getCode();
        } else if (Arrays.asList(strArr).contains(RobotRange.DEPTALL.getCode())) {
            robotsNo = RobotRange.DEPTALL.getCode();
        } else {
            robotsNo = buffers.substring(0, buffers.length() - 1);
        }
        // 文本变量值明文显示，密码变量值保存密文
        String assetValue = assetAddVo.getAssetValue();
        // Password values are stored encrypted with SecretUtil.desEncrypt, the same way editAsset
        // stores them.
        if ("passwd".equals(assetAddVo.getAssetType())) {
            assetValue = SecretUtil.desEncrypt(assetValue);
        }
        assetAdd.setAssetName(assetAddVo.getAssetName());
        assetAdd.setAssetType(assetAddVo.getAssetType());
        assetAdd.setAssetDesc(assetAddVo.getAssetDesc());
        assetAdd.setAssetValue(assetValue);
        assetAdd.setRobotsNo(robotsNo);

        String agentAlias = null;
        List<String> agentAliasList = new ArrayList<>();
        if (StringUtils.isNotBlank(robotsNo)) {
            // The alias list mirrors robotsNo. The range codes are kept as they are, and otherwise
            // each "-no-" entry becomes "-alias-", with the robot number used when no alias
            // exists. For example, "-R1-,-R2-" with R1 aliased to A1 gives "-A1-,-R2-".
            if (robotsNo.indexOf(RobotRange.ALL.getCode()) >= 0) {
                agentAlias = RobotRange.ALL.getCode();
            } else if (robotsNo.indexOf(RobotRange.DEPTALL.getCode()) >= 0) {
                agentAlias = RobotRange.DEPTALL.getCode();
            } else {
                String[] robotNos = robotsNo.split(",");
                for (int i = 0; i < robotNos.length; i++) {
                    // replace removes every hyphen, not only the wrapping ones, so a hyphen inside
                    // a robot number is also stripped before the alias lookup.
                    String robotNo = robotNos[i].replace("-", "");
                    String alias = oapiRobotService.queryAgentAlias(robotNo);
                    if (StringUtils.isBlank(alias)) {
                        alias = robotNo;
                    }

                    agentAliasList.add("-" + alias + "-");
                }

                agentAlias = StringUtils.join(agentAliasList, ",");
            }
        }

        assetAdd.setAgentAlias(agentAlias);
        // Create and modify times share one instant, so a new asset starts out looking unmodified.
        Timestamp now = new Timestamp(Calendar.getInstance().getTimeInMillis());
        assetAdd.setCreateTime(now);
        assetAdd.setModifyTime(now);
        if (oapiAssetService.save(assetAdd)) {
            // The caller's app id and name are set only after save returns true, so they travel
            // with the create log entry; a failed save pushes no log.
            assetAdd.setAppId(tokenAuthenticate.getAppId());
            assetAdd.setAppName(tokenAuthenticate.getAppName());
            oapiAssetService.addDateAccessIndexToEs(assetAdd, "create"); // 推送变量创建的日志
            return new ResultVo<>(ResultStatus.SUCCESS);
        } else {
            return new ResultVo<>(ResultStatus.ADD_ASSETS_ERROR);
        }
    }
}
