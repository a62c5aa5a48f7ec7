/*
 * Serves REST endpoints for stored variables ("assets"), each with a name, value, type,
 * organisation and robot scope: paging them, creating, modifying and deleting them, and querying
 * or clearing their access records in an Elasticsearch index. Create and update validate the
 * request in nearly the same order, resolve the organisation name, turn the robot scope into a
 * dash-wrapped agent number list plus a comma-joined alias list, encrypt passwd values, then write
 * the database row and an audit document to the data-access index. Access-log reads add an agent
 * name to each hit through the console context and clear that context afterwards. Deletion clears
 * audit documents by asset name before removing database rows.
 */
package com.calvizo.rpa.controller;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.calvizo.common.ResultStatus;
import com.calvizo.common.ResultVo;
import com.calvizo.common.base.controller.PageController;
import com.calvizo.common.base.query.PageResult;
import com.calvizo.common.elastic.Elastic;
import com.calvizo.common.elastic.ElasticException;
import com.calvizo.common.elastic.ElasticQuery;
import com.calvizo.common.elastic.ElasticResult;
import com.calvizo.common.elastic.ElasticService;
import com.calvizo.common.operationLog.OperateLog;
import com.calvizo.common.util.DateUtils;
import com.calvizo.common.util.ISearchUtils;
import com.calvizo.common.util.SecretUtil;
import com.calvizo.rapi.utils.ConsoleContext;
import com.calvizo.rpa.enums.RobotRange;
import com.calvizo.rpa.model.CdaAgent;
import com.calvizo.rpa.model.RpaAsset;
import com.calvizo.rpa.model.dto.QueryAssetDelDto;
import com.calvizo.rpa.model.vo.QueryIdsVo;
import com.calvizo.rpa.model.vo.RpaAssetVo;
import com.calvizo.rpa.service.CdaAgentService;
import com.calvizo.rpa.service.RpaAssetService;
import com.calvizo.sauth.model.OrgDef;
import com.calvizo.sauth.model.vo.UserDetailsVo;
import com.calvizo.sauth.service.OrgDefService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * <p>
 * 流程变量 前端控制器
 * </p>
 */
@Api(tags = "变量信息")
@RestController
@RequestMapping("/${apiprefix-rpa}/asset")
public class RpaAssetController extends PageController {
	/**
	 * Database access for assets: paging, name-uniqueness counts, lookup by id, save, update and
	 * removal.
	 */
	@Autowired
	private RpaAssetService rpaAssetService;
	/**
	 * Resolves an organisation code to the organisation row whose name is copied onto the asset.
	 */
	@Autowired
	private OrgDefService orgDefService;
	/**
	 * Writes audit documents to the data-access index and runs the queries and deletes against it.
	 */
	@Autowired
	private ElasticService elasticService;
	/**
	 * Resolves agent names for access-log hits; getRecord clears it after enriching a result page.
	 */
	@Autowired
	private ConsoleContext consoleContext;
	/**
	 * Looks up agents by number to collect their aliases for the asset's robot scope.
	 */
	@Autowired
	private CdaAgentService cdaAgentService;
	
	/**
	 * Resolves the caller from the access token and returns TOKEN_NOT_EXITS when no user is found.
	 * The query is flagged as carrying organisation parameters before it is passed with the user
	 * to pageQuery. Any exception becomes a generic error with no detail.
	 */
	@PostMapping("/list")
	@ApiOperation(value = "变量信息列表", notes = "变量信息列表")
	public ResultVo<PageResult<?>> getRpaAssetList(@RequestHeader("accesstoken") String accessToken,@RequestBody RpaAssetVo rpaAssetbVo) {
		try {
			UserDetailsVo tokenUser = findUserInToken(accessToken);
			if (null == tokenUser) {
				return ResultVo.error(ResultStatus.TOKEN_NOT_EXITS);
			}
			rpaAssetbVo.setHasOrgParams(true);
			PageResult<RpaAsset> result = rpaAssetService.pageQuery(tokenUser, rpaAssetbVo);
			return ResultVo.ok(result);		
		} catch (Exception e) {
			return ResultVo.error();
		}
	}
	
	/**
	 * Validation runs in this order: name present and 2 to 64 characters, value length against the
	 * limit for its type, name unused, value non-empty, organisation exists, robot scope present
	 * and resolvable, description at most 100 characters. Every rejection still returns HTTP 200
	 * with the error status in the body. Any exception is logged and returned as ADD_ASSETS_ERROR.
	 */
	@PostMapping("/add")
	@ApiOperation(value = "新增流程变量", notes = "新增流程变量")
	@OperateLog(module = OperateLog.Module.ASSET, type = OperateLog.Type.CREATE)
	public ResponseEntity<ResultVo<?>> addRpaAsset(@RequestBody RpaAssetVo rpaAssetsVo) {
		RpaAsset assets =new RpaAsset();
		try {
			if (StringUtils.isEmpty(rpaAssetsVo.getAssetName())) {
				return ResponseEntity.ok(ResultVo.error(ResultStatus.ASSET_NAME_NULL));
			}
			// Length is counted in Java chars: a 1-character name is rejected, 64 characters pass,
			// 65 are rejected.
			int nameLength = rpaAssetsVo.getAssetName().length();
			if (nameLength < 2 || nameLength > 64) {
				return ResponseEntity.ok(ResultVo.error(ResultStatus.ASSET_NAME_LENGTH));
			}
			//判断变量值(密码/文本)是否超出限制长度（入库之前）
			String assetValue = rpaAssetsVo.getAssetValue();
			// Only the exact type "passwd" uses LIMIT_PWD_SIZE; every other type is measured
			// against LIMIT_TEXT_SIZE. The plaintext is measured, before any encryption.
			if (rpaAssetsVo.getAssetType().equals("passwd")) {
				if (RpaAsset.LIMIT_PWD_SIZE < assetValue.length()) {
					return ResponseEntity.ok(ResultVo.error(
							ResultStatus.PARAMETERS_ASSET_PWD_LIMIT.getCode(),
							ResultStatus.PARAMETERS_ASSET_PWD_LIMIT.getMsg(RpaAsset.LIMIT_PWD_SIZE)));
				}
			} else {
				if (RpaAsset.LIMIT_TEXT_SIZE < assetValue.length()) {
					return ResponseEntity.ok(ResultVo.error(
							ResultStatus.PARAMETERS_ASSET_TEXT_LIMIT.getCode(),
							ResultStatus.PARAMETERS_ASSET_TEXT_LIMIT.getMsg(RpaAsset.LIMIT_TEXT_SIZE)));
				}
			}
			//变量名唯一性
			QueryWrapper<RpaAsset> assetQuery = new QueryWrapper<>();
			assetQuery.eq("asset_name", rpaAssetsVo.getAssetName());
			// The count filters on asset_name alone, so names must be unique across all
			// organisations.
			long assetNum = rpaAssetService.count(assetQuery);
			if (assetNum > 0) {
				return ResponseEntity.ok(ResultVo.error(ResultStatus.ASSET_NAME_EXIST));
			}
			//操作描述
			addDesc(OperateLog.Desc.NEW_ASSET.getDesc(),rpaAssetsVo.getAssetName());
			if (StringUtils.isEmpty(rpaAssetsVo.getAssetValue())) {
				return ResponseEntity.ok(ResultVo.error(ResultStatus.ASSET_VALUE_NULL));
			}
			QueryWrapper<OrgDef> orgDefQuery = new QueryWrapper<>();
			orgDefQuery.eq("org_code", rpaAssetsVo.getOrgCode());
			// last() appends the raw SQL text, so getOne receives at most one row even if an
			// org_code is repeated.
			orgDefQuery.last("Limit 1");
			OrgDef org = orgDefService.getOne(orgDefQuery);
			if (org == null) {
				return ResponseEntity.ok(ResultVo.error(ResultStatus.ORG_CODE_NOT_EXIST));
			}
			if(StringUtils.isEmpty(rpaAssetsVo.getRobotsNo())) {
				return ResponseEntity.ok(ResultVo.error(ResultStatus.ROBOTNO_IS_NULL));
			}
			//机器人编号与执行范围一样
			String robotsNo = rpaAssetsVo.getRobotsNo();
			// isEmpty above lets a value of only spaces through; this isBlank check returns
			// NULL_PARAM for it.
			if(StringUtils.isBlank(robotsNo)) {
				return ResponseEntity.ok(ResultVo.error(ResultStatus.NULL_PARAM));
			}
			robotsNo = robotsNo.trim();
			// The ALL and DEPTALL range codes are stored unchanged as both robotsNo and
			// agentAlias, with no agent lookup.
			if(RobotRange.ALL.getCode().equals(robotsNo)) {
				assets.setRobotsNo(RobotRange.ALL.getCode());
				assets.setAgentAlias(RobotRange.ALL.getCode());
			}else if(RobotRange.DEPTALL.getCode().equals(robotsNo)) {
				assets.setRobotsNo(RobotRange.DEPTALL.getCode());
				assets.setAgentAlias(RobotRange.DEPTALL.getCode());
			}else {
				//解析执行范围内的代理机编号及别名
				List<String> noCacheList = new ArrayList<>();
				// Example: " A1, ,A2,A1" gives tokens A1, a skipped blank, A2 and a skipped
				// duplicate A1, so rNoStr becomes "-A1-,-A2-," and the stored robotsNo
				// "-A1-,-A2-".
				String[] agentNoArr = robotsNo.split(",");
				StringBuilder rNoStr = new StringBuilder();
				StringBuilder  stb = new StringBuilder();
				for(String agentNo : agentNoArr) {
					if(StringUtils.isBlank(agentNo)) {
						continue;
					}
					agentNo =agentNo.trim();
					// Drops repeated numbers after trimming and keeps the first occurrence, so
					// each agent is queried and listed once.
					if(noCacheList.contains(agentNo)) {
						continue;
					}else {
						noCacheList.add(agentNo);
					}	
					rNoStr.append("-");
					rNoStr.append(agentNo);
					rNoStr.append("-,");
					//根据no获取alias
					QueryWrapper<CdaAgent> agentQueryWrapper = new QueryWrapper<>();
					agentQueryWrapper.eq("AGENT_NO", agentNo);
					// Studio agents are excluded. A number that matches no other agent stays in
					// robotsNo but adds no alias.
					agentQueryWrapper.notIn("AGENT_TYPE", "studio");
					List<CdaAgent> agentList = cdaAgentService.list(agentQueryWrapper);
					if(null==agentList || agentList.isEmpty()) {
						continue;
					}
					for(CdaAgent agent : agentList) {
						String agentAlias =agent.getAgentAlias();
						if(StringUtils.isNotBlank(agentAlias)) {
							stb.append(agentAlias);
							stb.append(",");
						}
					}
				}
				//防止没有配置执行范围到代理机
				if(rNoStr.length()==0) {  //空字符串，执行范围到代理机不存在
					return ResponseEntity.ok(ResultVo.error(ResultStatus.ASSET_AGENT_NOT_EXITS));
				}else {
					if(stb.length()==0) {
						assets.setAgentAlias("");
					}else {
						// Drops the trailing comma: "Bot1,Bot2," becomes "Bot1,Bot2". When no
						// matched agent has a non-blank alias, the alias list is stored as an
						// empty string.
						assets.setAgentAlias(stb.substring(0, stb.length()-1));
					}
					assets.setRobotsNo(rNoStr.substring(0, rNoStr.length()-1));
				}
			}
			// Encryption runs after the length check, so the limits apply to the plaintext. The
			// encrypted value is what goes to both the row and the audit document.
			if("passwd".equals(rpaAssetsVo.getAssetType())){
				//密文
				assetValue = SecretUtil.desEncrypt(assetValue);
			}
			assets.setAssetName(rpaAssetsVo.getAssetName());
			assets.setAssetValue(assetValue);
			assets.setAssetType(rpaAssetsVo.getAssetType());
			// A null description is accepted; one longer than 100 characters is rejected.
			if (rpaAssetsVo.getAssetDesc() != null && rpaAssetsVo.getAssetDesc().length() > 100) {
				return ResponseEntity.ok(ResultVo.error(ResultStatus.ASSET_DESC_PLEASE));
			}
			assets.setAssetDesc(rpaAssetsVo.getAssetDesc());
			assets.setIsClientEdit(rpaAssetsVo.getIsClientEdit());
			assets.setIsPythonExpr(rpaAssetsVo.getIsPythonExpr());
			assets.setOrgCode(rpaAssetsVo.getOrgCode());
			assets.setOrgName(org.getOrgName());
			// Creation and modification times share one instant.
			Timestamp now = new Timestamp(Calendar.getInstance().getTimeInMillis());
			assets.setCreateTime(now);
			assets.setModifyTime(now);
			// The audit document is written only after save reports success. Each document gets a
			// fresh uuid as data_no and the action "create".
			if (rpaAssetService.save(assets)) {
				//向ES插入记录
				Map<String, Object> documentAdd = new HashMap<>();
				String uuid = ISearchUtils.uuid();//唯一身份标识id  data_no
				documentAdd.put("data_no", uuid);
				documentAdd.put("id", assets.getId());//变量id插入es中
				documentAdd.put("asset_name", assets.getAssetName());//变量名
				documentAdd.put("asset_value", assetValue);//变量值
				documentAdd.put("asset_desc", assets.getAssetDesc());//变量描述
				documentAdd.put("asset_type", assets.getAssetType());//变量类型
				documentAdd.put("is_client_edit", assets.getIsClientEdit());//允许客户端编辑
				documentAdd.put("is_python_exp", assets.getIsPythonExpr());//作为Python表达式变量
				documentAdd.put("access_time", DateUtils.esNowStr());//创建时间
				documentAdd.put("data_module", "asset");
				documentAdd.put("action", "create");
				documentAdd.put("robot_no", "");//机器人，设置空，便于记录的查询
				documentAdd.put("proc_name", "");//所属流程名称，设置为空，便于记录的查询
				documentAdd.put("job_no", "");//调度任务
				// Index failures are logged and swallowed, so the caller gets SUCCESS even when no
				// audit document was written.
				try {
					elasticService.indexByMap(Elastic.ESKeyItems.DATA_ACCESS_INDEX.getTenantKey(), documentAdd);
				} catch (ElasticException e) {
					log.error("ES异常!",e);
					log.error("变量信息入ES失败!");
				} catch (Exception e) {
					log.error(e);
				}
				return ResponseEntity.ok(new ResultVo<>(ResultStatus.SUCCESS));
			} else {
				return ResponseEntity.ok(new ResultVo<>(ResultStatus.ADD_ASSETS_ERROR));
			}
		} catch (Exception ex) {
			log.error(ex, "新增流程变量异常");
			return ResponseEntity.ok(new ResultVo<>(ResultStatus.ADD_ASSETS_ERROR));
		}
	}

	/**
	 * Uses the same checks and scope parsing as addRpaAsset, with these differences: the
	 * uniqueness check ignores the asset's own row, the log description compares the stored and
	 * requested names, an unresolvable scope returns QUEUE_AGENT_NOT_EXITS, and createTime is left
	 * unset. The result is FAIL when updateById returns false, and UPDATE_ASSETS_ERROR on any
	 * exception.
	 */
	@PostMapping("/update")
	@ApiOperation(value = "修改流程变量", notes = "修改流程变量")
	@OperateLog(module = OperateLog.Module.ASSET, type = OperateLog.Type.MODIFY)
	public ResponseEntity<ResultVo<?>> updateRpaAsset(@RequestBody RpaAssetVo rpaAssetsVo) {
		RpaAsset assets =new RpaAsset();
		try {
			if (StringUtils.isEmpty(rpaAssetsVo.getAssetName())) {
				return ResponseEntity.ok(ResultVo.error(ResultStatus.ASSET_NAME_NULL));
			}
			int nameLength = rpaAssetsVo.getAssetName().length();
			if (nameLength < 2 || nameLength > 64) {
				return ResponseEntity.ok(ResultVo.error(ResultStatus.ASSET_NAME_LENGTH));
			}
			//判断变量值(密码/文本)是否超出限制长度（入库之前）
			String assetValue = rpaAssetsVo.getAssetValue();
			if (rpaAssetsVo.getAssetType().equals("passwd")) {
				if (RpaAsset.LIMIT_PWD_SIZE < assetValue.length()) {
					return ResponseEntity.ok(ResultVo.error(
							ResultStatus.PARAMETERS_ASSET_PWD_LIMIT.getCode(),
							ResultStatus.PARAMETERS_ASSET_PWD_LIMIT.getMsg(RpaAsset.LIMIT_PWD_SIZE)));
				}
			} else {
				if (RpaAsset.LIMIT_TEXT_SIZE < assetValue.length()) {
					return ResponseEntity.ok(ResultVo.error(
							ResultStatus.PARAMETERS_ASSET_TEXT_LIMIT.getCode(),
							ResultStatus.PARAMETERS_ASSET_TEXT_LIMIT.getMsg(RpaAsset.LIMIT_TEXT_SIZE)));
				}
			}
			//变量名唯一性
			QueryWrapper<RpaAsset> assetQuery = new QueryWrapper<>();
			assetQuery.eq("asset_name", rpaAssetsVo.getAssetName());
			// Excluding the asset's own id lets an asset keep its name, while renaming to another
			// asset's name is rejected.
			assetQuery.ne("id", rpaAssetsVo.getId());
			long assetNum = rpaAssetService.count(assetQuery);
			if (assetNum > 0) {
				return ResponseEntity.ok(ResultVo.error(ResultStatus.ASSET_NAME_EXIST));
			}
			//操作描述
			RpaAsset asset = rpaAssetService.getById(rpaAssetsVo.getId());
			// An unchanged name logs MODIFY_ASSET with that name; a rename logs MODIFY_ASSET_ONE
			// with the old and new names.
			if(asset.getAssetName().equals(rpaAssetsVo.getAssetName())) {
				addDesc(OperateLog.Desc.MODIFY_ASSET.getDesc(),rpaAssetsVo.getAssetName());
			}else {
				addDesc(OperateLog.Desc.MODIFY_ASSET_ONE.getDesc(),asset.getAssetName(),rpaAssetsVo.getAssetName());
			}
			if (StringUtils.isEmpty(rpaAssetsVo.getAssetValue())) {
				return ResponseEntity.ok(ResultVo.error(ResultStatus.ASSET_VALUE_NULL));
			}
			QueryWrapper<OrgDef> orgDefQuery = new QueryWrapper<>();
			orgDefQuery.eq("org_code", rpaAssetsVo.getOrgCode());
			orgDefQuery.last("Limit 1");
			OrgDef org = orgDefService.getOne(orgDefQuery);
			if (org == null) {
				return ResponseEntity.ok(ResultVo.error(ResultStatus.ORG_CODE_NOT_EXIST));
			}
			if(StringUtils.isEmpty(rpaAssetsVo.getRobotsNo())) {
				return ResponseEntity.ok(ResultVo.error(ResultStatus.ROBOTNO_IS_NULL));
			}
			//机器人编号与执行范围一样
			String robotsNo = rpaAssetsVo.getRobotsNo();
			if(StringUtils.isBlank(robotsNo)) {
				return ResponseEntity.ok(ResultVo.error(ResultStatus.NULL_PARAM));
			}
			robotsNo = robotsNo.trim();
			if(RobotRange.ALL.getCode().equals(robotsNo)) {
				assets.setRobotsNo(RobotRange.ALL.getCode());
				assets.setAgentAlias(RobotRange.ALL.getCode());
			}else if(RobotRange.DEPTALL.getCode().equals(robotsNo)) {
				assets.setRobotsNo(RobotRange.DEPTALL.getCode());
				assets.setAgentAlias(RobotRange.DEPTALL.getCode());
			}else {
				//解析执行范围内的代理机编号及别名
				List<String> noCacheList = new ArrayList<>();
				String[] agentNoArr = robotsNo.split(",");
				StringBuilder rNoStr = new StringBuilder();
				StringBuilder  stb = new StringBuilder();
				for(String agentNo : agentNoArr) {
					if(StringUtils.isBlank(agentNo)) {
						continue;
					}
					agentNo =agentNo.trim();
					if(noCacheList.contains(agentNo)) {
						continue;
					}else {
						noCacheList.add(agentNo);
					}	
					rNoStr.append("-");
					rNoStr.append(agentNo);
					rNoStr.append("-,");
					//根据no获取alias
					QueryWrapper<CdaAgent> agentQueryWrapper = new QueryWrapper<>();
					agentQueryWrapper.eq("AGENT_NO", agentNo);
					agentQueryWrapper.notIn("AGENT_TYPE", "studio");
					List<CdaAgent> agentList = cdaAgentService.list(agentQueryWrapper);
					if(null==agentList || agentList.isEmpty()) {
						continue;
					}
					for(CdaAgent agent : agentList) {
						String agentAlias =agent.getAgentAlias();
						if(StringUtils.isNotBlank(agentAlias)) {
							stb.append(agentAlias);
							stb.append(",");
						}
					}
				}
				//防止没有配置执行范围到代理机
				if(rNoStr.length()==0) {  //空字符串，执行范围到代理机不存在
					return ResponseEntity.ok(ResultVo.error(ResultStatus.QUEUE_AGENT_NOT_EXITS));
				}else {
					if(stb.length()==0) {
						assets.setAgentAlias("");
					}else {
						assets.setAgentAlias(stb.substring(0, stb.length()-1));
					}
					assets.setRobotsNo(rNoStr.substring(0, rNoStr.length()-1));
				}
			}
			if("passwd".equals(rpaAssetsVo.getAssetType())){
				//密文
				assetValue = SecretUtil.desEncrypt(assetValue);
			}
			//向ES插入记录
			Map<String, Object> document = new HashMap<>();
			String uuid = ISearchUtils.uuid();
			document.put("data_no", uuid);
			document.put("id", rpaAssetsVo.getId());
			document.put("asset_name", rpaAssetsVo.getAssetName());
			document.put("asset_value", assetValue);
			document.put("asset_desc", rpaAssetsVo.getAssetDesc());
			document.put("asset_type", rpaAssetsVo.getAssetType());
			document.put("is_client_edit", rpaAssetsVo.getIsClientEdit());
			document.put("is_python_exp", rpaAssetsVo.getIsPythonExpr());
			document.put("access_time", DateUtils.esNowStr());
			document.put("data_module", "asset");
			document.put("action", "edit");
			document.put("robot_no", "");//机器人，设置空，便于记录的查询
			document.put("proc_name", "");//所属流程名称，设置为空，便于记录的查询
			document.put("job_no", "");//调度任务
			try {
				elasticService.indexByMap(Elastic.ESKeyItems.DATA_ACCESS_INDEX.getTenantKey(), document);
			} catch (ElasticException e) {
				log.error("ES异常!",e);
				log.error("修改变量信息入ES失败!");
			} catch (Exception e) {
				log.error(e);
			}
			if (rpaAssetsVo.getAssetDesc() != null && rpaAssetsVo.getAssetDesc().length() > 100) {
				return ResponseEntity.ok(ResultVo.error(ResultStatus.ASSET_DESC_PLEASE));
			}
			// createTime is not set on this entity, so it is not among the values given to
			// updateById.
			assets.setId(rpaAssetsVo.getId());
			assets.setAssetName(rpaAssetsVo.getAssetName());
			assets.setAssetValue(assetValue);
			assets.setAssetType(rpaAssetsVo.getAssetType());
			assets.setAssetDesc(rpaAssetsVo.getAssetDesc());
			assets.setIsClientEdit(rpaAssetsVo.getIsClientEdit());
			assets.setIsPythonExpr(rpaAssetsVo.getIsPythonExpr());
			assets.setOrgCode(rpaAssetsVo.getOrgCode());
			assets.setOrgName(org.getOrgName());
			Timestamp now = new Timestamp(Calendar.getInstance().getTimeInMillis());
			assets.setModifyTime(now);
			if (rpaAssetService.updateById(assets)) {
				return ResponseEntity.ok(new ResultVo<>(ResultStatus.SUCCESS));
			} else {
				return ResponseEntity.ok(new ResultVo<>(ResultStatus.FAIL));
			}
		} catch (Exception ex) {
			log.error(ex, "修改流程变量异常");
			return ResponseEntity.ok(new ResultVo<>(ResultStatus.UPDATE_ASSETS_ERROR));
		}
	}

	/**
	 * Takes a comma-separated id string. A token that is not a number makes parseLong throw, and
	 * the outer catch returns a generic error. The log description names the asset for a single
	 * id, or gives the count for several. Audit documents are cleared for each existing id first;
	 * any exception there returns DELETE_ASSETS_ERROR before any row is removed.
	 */
	@PostMapping("/del")
	@ApiOperation(value = "删除流程变量", notes = "删除流程变量")
	@OperateLog(module = OperateLog.Module.ASSET, type = OperateLog.Type.DELETE)
	public ResultVo<?> deleteRpaAsset(@RequestBody QueryIdsVo queryIdsVo) {
		String ids = queryIdsVo.getIds();
		try {
			if (StringUtils.isBlank(ids)) {
				return ResultVo.error(ResultStatus.NULL_PARAM);
			}		
			// Example: "3, 5,,7" yields [3, 5, 7]; blanks are skipped and tokens trimmed before
			// parsing.
			String[] idStrArr = ids.split(",");
			List<Long> idList = new ArrayList<>();
			for (String idStr : idStrArr) {
				if (StringUtils.isBlank(idStr)) {
					continue;
				}
				Long assetId = Long.parseLong(idStr.trim());
				idList.add(assetId);
			}
			try {
				// With one id, the loop runs once and leaves that id's asset, or null, for the log
				// description.
				if (idList.size() == 1) {
					RpaAsset rpaAsset = null;
					for (Long assetId : idList) {
						 rpaAsset = rpaAssetService.getById(assetId);
					}
					//操作描述
					if (rpaAsset != null) {
						addDesc(OperateLog.Desc.DELETE_ASSET.getDesc(), rpaAsset.getAssetName());
					} else {
						addDesc(OperateLog.Desc.DELETE_ASSET.getDesc());
					}
				} else if (idList.size() > 1) {
					//操作描述
					addDesc(OperateLog.Desc.BATCH_DELETE_ASSET.getDesc(), idList.size());
				}
				// 删除记录
				for (Long id : idList) {
					RpaAsset rpaAsset = rpaAssetService.getById(id);
					if (rpaAsset != null) {
						deleteAssetEsByAssetId(rpaAsset.getId());
					}
				}
			} catch (Exception e) {
				log.warn(e);
				return ResultVo.error(ResultStatus.DELETE_ASSETS_ERROR);
			}
			
			rpaAssetService.removeByIds(idList);
			return ResultVo.ok();
		} catch (Exception e) {
			log.warn("",e);
		}
		return ResultVo.error();
	}
	
	/**
	 * Builds a paged query on the data-access index, filtered by the asset's current name and any
	 * optional action, robot, process, date or free-text criteria. Each hit is then enriched with
	 * an agent name, given a robot number without dashes and a local access time. ElasticException
	 * returns ES_CONNECTION_FAILED; other exceptions are logged and ok is returned with data
	 * possibly still null.
	 */
	@PostMapping("/accesslog")
	@ApiOperation(value = "获取访问记录", notes = "获取访问记录")
	public ResultVo<?> getRecord(@RequestBody RpaAssetVo query) {
		log.info("获取访问记录：{}", query);
		ElasticResult data = null;
		try {
			String assetName = "";
			// The name is looked up by id. When no row matches, assetName stays empty and no
			// asset_name filter is added below.
			RpaAsset rpaAsset = rpaAssetService.getById(query.getId());
			if(null != rpaAsset) {
				assetName = rpaAsset.getAssetName();
			}
			// Only action, robot_no, proc_name and job_no are accepted as sort fields; anything
			// else, including null, becomes access_time.
			if("action".equals(query.getAssetSort()) || "robot_no".equals(query.getAssetSort()) 
					|| "proc_name".equals(query.getAssetSort()) || "job_no".equals(query.getAssetSort())) {
				
			}else {
				query.setAssetSort("access_time");
			}		
			// "asc" and "desc" map to the enum, and a blank sort type means desc. Any other value
			// leaves assetSortType as the request carried it, and the builder falls back to desc
			// when that is null.
			if ("desc".equals(query.getSortType())) {
				query.setAssetSortType(Elastic.Order.desc);
			}
			if ("asc".equals(query.getSortType())) {
				query.setAssetSortType(Elastic.Order.asc);
			}
			if (StringUtils.isBlank(query.getSortType())) {
				query.setAssetSortType(Elastic.Order.desc);
			}			
			ElasticQuery.ElasticQueryBuilder builder = ElasticQuery.ElasticQueryBuilder.newBuilder()
					.index(Elastic.ESKeyItems.DATA_ACCESS_INDEX.getTenantKey())
					.sort(query.getAssetSort(), query.getAssetSortType() != null ? query.getAssetSortType() : Elastic.Order.desc)
					.page(new ElasticQuery.ElasticPage(query.getPage(), query.getSize()));
			if (StringUtils.isNotEmpty(assetName)) {
				builder.term(Elastic.Query.must, "asset_name", assetName);
			}
			if (StringUtils.isNotEmpty(query.getAction())) {
				builder.matchPhrase(Elastic.Query.must, "action", query.getAction());
			}
			if (StringUtils.isNotEmpty(query.getRobotsNo())) {
				builder.matchPhrase(Elastic.Query.must, "robot_no", query.getRobotsNo());
			}
			if (StringUtils.isNotEmpty(query.getProcName())) {
				builder.matchPhrase(Elastic.Query.must, "proc_name", query.getProcName());
			}
			if (StringUtils.isNotEmpty(query.getTimeStart())) {
				// A day string gets " 00:00:00" for the start bound and " 23:59:59" for the end,
				// so both named days are included.
				String timeStart = query.getTimeStart() + " 00:00:00";
				builder.from(Elastic.Query.must, "access_time", Elastic.Query.gte, DateUtils.esDateStr(timeStart, "yyyy-MM-dd HH:mm:ss"));
			}
			if (StringUtils.isNotEmpty(query.getTimeEnd())) {
				builder.to(Elastic.Query.must, "access_time", Elastic.Query.lte, DateUtils.esDateStr(query.getTimeEnd() + " 23:59:59", "yyyy-MM-dd HH:mm:ss"));
			}
			if (StringUtils.isNotEmpty(query.getQueryAll())) {
				// queryAll is matched as a phrase against the structured field.
				builder.matchPhrase(Elastic.Query.must, "structured", query.getQueryAll());
			}
			data = elasticService.query(builder.build());
			
			// The total is capped at 10000, and the real count is kept in max: a total of 12345
			// becomes max 12345 and total 10000.
			if(data.getTotal()>10000L) {
				data.setMax(data.getTotal());
				data.setTotal(10000L);
			}
			data.getItems().forEach(hit -> {						
				//获取代理机名称
				Object robotObj = hit.get("robot_no");  //agentNO形式 -robotNo-
				String robotNo = null;
				if(null != robotObj){
					robotNo =robotObj.toString();
				}
				//字段agent_type,区分robot,studio和三方工具
				String agentType = "robot";
				if(CdaAgent.whetherScenesAgent(robotNo)) {
					agentType = "scenes";
				}
				Object typeObj = hit.get("agent_type");
				if(null != typeObj) {
					String type = typeObj.toString();
					if(StringUtils.isNotBlank(type)) {
						agentType = type;
					}
				}
				//校验type
				if("robot".equals(agentType) || "studio".equals(agentType) 
						|| "assistant".equals(agentType) || "scenes".equals(agentType)) {
					
				}else {
					agentType = "robot";
				}
				// The name lookup uses the stored dashed number, so it must run before the dashes
				// are stripped. The same name fills both agent_name and agent_alias.
				String agentAlias = consoleContext.getAgentName((String) hit.get("robot_no"),agentType);
				hit.put("agent_name", agentAlias);
				hit.put("agent_alias", agentAlias);
				//把NO的-去掉
				if(StringUtils.isNotBlank(robotNo)) {
					// Every dash is removed: "-A1-" becomes "A1", and any dash inside the number
					// is removed as well.
					hit.put("robot_no", robotNo.replace("-", ""));
				}					
				if(null != hit.get("access_time") && !"".equals(hit.get("access_time"))) {
					// Converts the stored UTC timestamp with the given pattern into local time for
					// display.
					hit.put("access_time", DateUtils.utc2Local(hit.get("access_time"), "yyyy-MM-dd'T'HH:mm:ss.SSSZ"));
				}
			});
			// Runs only when the loop completes; an exception in the loop skips it and goes to a
			// catch block.
			consoleContext.clearAgent();
		} catch (ElasticException e) {
			return ResultVo.error(ResultStatus.ES_CONNECTION_FAILED);
		} catch (Exception e) {
			log.error("查询访问记录失败:",e);
		}
		return ResultVo.ok(data);
	}

	/**
	 * The log description is set before the null check, so a request with no id still records it.
	 * The returned boolean is true when at least one delete pass ran, which happens only when
	 * matching documents were counted.
	 */
	@PostMapping("/deleteEs")
	@ApiOperation(value = "清空记录", notes = "清空记录")
	@OperateLog(module = OperateLog.Module.ASSET, type = OperateLog.Type.DELETE)
    public ResultVo<?> deleteAssetEs(@RequestBody QueryAssetDelDto queryAssetDelDto) {
		
		Long assetId = queryAssetDelDto.getAssetId();
		
		//操作描述
		addDesc(OperateLog.Desc.CLEAR_ASSET_RECORDS.getDesc(),assetId);
		
		if(assetId ==null) {
			return ResultVo.error(ResultStatus.NULL_PARAM);
		}
		Boolean data = deleteAssetEsByAssetId(assetId);

		return new ResultVo<>(ResultStatus.SUCCESS, data);
	}

	/**
	 * Resolves the asset name, counts matching audit documents, then deletes in passes of 5000.
	 * The pass count is the total divided by 5000, rounded up: 12001 gives 2.4, so passes run for
	 * i = 0, 1 and 2. A failed count leaves total at 0, so no delete runs. Each pass uses page 1,
	 * and the flag is set even when that pass's delete throws.
	 */
	private boolean deleteAssetEsByAssetId(Long assetId) {
		log.info("清空记录：{}", assetId);
		String assetName= "";
		RpaAsset rpaAsset = rpaAssetService.getById(assetId);
		if(null != rpaAsset) {
			assetName = rpaAsset.getAssetName();
		}
		boolean flag = false;
		long total= 0;
		try {
				ElasticQuery term = ElasticQuery.ElasticQueryBuilder.newBuilder()
						.index(Elastic.ESKeyItems.DATA_ACCESS_INDEX.getTenantKey())
						.term(Elastic.Query.must, "asset_name", assetName)
						.build();
				ElasticResult elasticResult = elasticService.query(term);
				total = elasticResult.getTotal();
		} catch (ElasticException e) {
			log.warn(e);
		}
		double doubleValue = total / 5000.0;
		for (int i = 0; i < doubleValue; i++) {
		    try {
				ElasticQuery query = ElasticQuery.ElasticQueryBuilder.newBuilder().index(Elastic.ESKeyItems.DATA_ACCESS_INDEX.getTenantKey())
												.term(Elastic.Query.must, "asset_name", assetName)
												.page(new ElasticQuery.ElasticPage(1, 5000))
												.build();
			    elasticService.delete(query);
			} catch (ElasticException e) {
				log.warn(e);
			}
			flag = true;
		}
		return flag;
	}

	
	
}
