/*
 * Manages departments for third-party callers: paged listing, creation, editing and deletion.
 * Departments form a tree stored as path strings. orgCode and orgName are chains of dash-wrapped
 * segments such as -HR-PAY-, so every descendant's code starts with its ancestor's code. Creation
 * builds these paths from the parent's row. Editing a name rewrites the name paths of the whole
 * subtree. Deletion removes the subtree only when no user, process, agent, app access, asset or
 * queue row refers to any of its codes. The edit and delete steps find subtrees with prefix
 * queries that rely on this encoding.
 */
package com.calvizo.oapi.oapithree.controller;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.calvizo.common.ResultStatus;
import com.calvizo.common.ResultVo;
import com.calvizo.common.base.controller.PageController;
import com.calvizo.common.base.query.PageResult;
import com.calvizo.common.interceptor.security.ApiOAuthSecurityHandler;
import com.calvizo.common.util.DateUtils;
import com.calvizo.oapi.oapione.model.OapiOrgDef;
import com.calvizo.oapi.oapione.model.OapiProcesses;
import com.calvizo.oapi.oapione.model.OapiUser;
import com.calvizo.oapi.oapione.model.vo.OapiPage;
import com.calvizo.oapi.oapione.model.vo.OrgDefAddVo;
import com.calvizo.oapi.oapione.model.vo.OrgDefEditVo;
import com.calvizo.oapi.oapione.model.vo.OrgDefInfo;
import com.calvizo.oapi.oapione.service.OapiOrgDefService;
import com.calvizo.oapi.oapione.service.OapiUserService;
import com.calvizo.oapi.oapithree.model.OapiIdDelDto;
import com.calvizo.oapi.oapithree.service.OapiProcessesThreeService;
import com.calvizo.rpa.model.CdaAgent;
import com.calvizo.rpa.model.RpaAsset;
import com.calvizo.rpa.model.RpaQueue;
import com.calvizo.rpa.service.CdaAgentService;
import com.calvizo.rpa.service.RpaAssetService;
import com.calvizo.rpa.service.RpaQueueService;
import com.calvizo.sso.model.AppAccess;
import com.calvizo.sys.service.AppAccessService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestAttribute;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Api(tags = "第三方部门管理")
@RestController
@RequestMapping(value = "/${apiprefix-oapi-v3}/orgDef")
public class OapiOrgDefThreeController extends PageController {
	@Autowired
	private OapiOrgDefService orgDefService;
	@Autowired
	private OapiProcessesThreeService processesService;
	@Autowired
	private CdaAgentService cdaAgentService;
	@Autowired
	private OapiUserService userService;
	@Autowired
	private AppAccessService appAccessService;
	@Autowired
	private RpaQueueService rpaQueueService;
	@Autowired
	private RpaAssetService rpaAssetService;
	/**
	 * 部门分页列表
	 */
	@GetMapping("list")
	@ApiOperation(value = "部门列表", notes = "部门列表")
	public ResultVo<PageResult<OrgDefInfo>> pageQuery(@RequestAttribute ApiOAuthSecurityHandler.TokenAuthenticateVo tokenAuthenticate, OapiPage page) {
		log.info("第三方部门列表分页数据：");
		try {
			// Only the page number and size from OapiPage are used for the query.
			PageResult<OapiOrgDef> result = orgDefService.oApiOrgList(page.getPage(), page.getSize());
			PageResult<OrgDefInfo> relResult = new PageResult<>();
			relResult.setTotal(result.getTotal());
			List<OrgDefInfo> voList = new ArrayList<>();
			relResult.setItems(voList);
			List<OapiOrgDef> defList = result.getItems();
			// When the service returns null items, the response still holds an empty list and the
			// service's total.
			if (null != defList) {
				for (OapiOrgDef def : defList) {
					OrgDefInfo info = new OrgDefInfo();
					BeanUtils.copyProperties(def, info);
					voList.add(info);
				}
			}
			return ResultVo.ok(relResult);
		} catch (Exception e) {
			// Any failure in the query or the copying is logged and becomes a generic error result
			// instead of propagating.
			log.warn(e);
			return ResultVo.error();
		}
	}
	/**
	 * 新增部门
	 */
	@PostMapping(value = "addOrg")
	@ApiOperation(value = "新增部门", notes = "新增部门")
	public ResultVo<String> addOrg(@RequestAttribute ApiOAuthSecurityHandler.TokenAuthenticateVo tokenAuthenticate, @RequestBody OrgDefAddVo orgDefAddVo) {
		log.info("第三方部门新增：");
		try {
			OapiOrgDef orgDef = new OapiOrgDef();
			orgDef.setCurCode(orgDefAddVo.getCurCode());
			orgDef.setParentOrgCode(orgDefAddVo.getParentOrgCode());
			orgDef.setCurName(orgDefAddVo.getCurName());
			orgDef.setOrgPos(orgDefAddVo.getOrgPos());
			orgDef.setDescription(orgDefAddVo.getDescription());
			// New departments created here are tagged "third" as their source, whatever the
			// request contains.
			orgDef.setOrgSource("third");
			// The request's parent code is kept here because it is needed for the child path, and
			// setParentOrgCode overwrites it in the child branch.
			String parentOrgCode = orgDef.getParentOrgCode();
			if (StringUtils.isBlank(orgDef.getCurCode())) {
				return ResultVo.error(ResultStatus.ORG_CURCODE_ISNOT_NULL);
			}
			if (StringUtils.isBlank(orgDef.getCurName())) {
				return ResultVo.error(ResultStatus.ORG_CURNAME_ISNOT_NULL);
			}
			// 判断部门名称长度
			if (orgDef.getCurName().length() < 2 || orgDef.getCurName().length() > 30) {
				return ResultVo.error(ResultStatus.ORG_NAME_LENGTH);
			}
			// 判断业务编码格式
			Pattern pattern = Pattern.compile("^[0-9A-Za-z]{2,5}$");
			Matcher matcher = pattern.matcher(orgDef.getCurCode());
			boolean flag = matcher.matches();
			if (!flag) {
				return ResultVo.error(ResultStatus.ORG_TEST_CODE);
			}
			if (null == orgDef.getOrgPos()) {
				// 部门排序 如果传入为null 默认设置为1
				orgDef.setOrgPos(1);
			}
			// 部门描述为空则可以，不为空则判断输入长度
			if (StringUtils.isNotEmpty(orgDef.getDescription())) {
				// The description is optional, but a non-empty one longer than 200 chars is
				// rejected.
				if (orgDef.getDescription().length() > 200 || orgDef.getDescription().length() < 0) {
					return ResultVo.error(ResultStatus.ORG_DESC_LENGTH);
				}
			}

			if (StringUtils.isBlank(orgDef.getParentOrgCode())) {
				// 无父级部门，则为顶级部门，部门编码
				orgDef.setOrgCode("-" + orgDef.getCurCode() + "-");
				orgDef.setOrgName("-" + orgDef.getCurName() + "-");
				// 判断同级部门编码是否存在
				QueryWrapper<OapiOrgDef> queryWrapper = new QueryWrapper<>();
				// curCode is stored in dashed form, so the check wraps the input the same way.
				// With no parent filter, it matches any department anywhere that has this code.
				queryWrapper.eq("CUR_CODE", "-" + orgDef.getCurCode() + "-");
				queryWrapper.last("Limit 1");
				OapiOrgDef orgDefOne = orgDefService.getOne(queryWrapper);
				if (null != orgDefOne) {
					return ResultVo.error(ResultStatus.ORG_DEPARTMENT_NUMBER_ALREADY_EXISTS);
				}
				QueryWrapper<OapiOrgDef> queryWrapperCurName = new QueryWrapper<>();
				// The name check compares the raw curName across all departments, not only
				// top-level ones.
				queryWrapperCurName.eq("CUR_NAME", orgDef.getCurName());
				queryWrapperCurName.last("Limit 1");
				orgDefOne = orgDefService.getOne(queryWrapperCurName);
				// 判断部门名称是否存在
				if (null != orgDefOne) {
					return ResultVo.error(ResultStatus.ORG_CURNAME_EXISTS);
				}
				Timestamp now = DateUtils.getTimestamp();
				orgDef.setCreateTime(now);
				orgDef.setModifyTime(now);
				// 存储时部门编码前后加-
				orgDef.setCurCode("-" + orgDef.getCurCode() + "-");
				// The generated id is only read after the insert, so curParentId is written with a
				// second update. For a top-level department it is just its own id.
				if (orgDefService.save(orgDef)) {

					orgDef.setCurParentId("" + orgDef.getId());
					orgDefService.updateById(orgDef);
				} else {
					return ResultVo.error();
				}

				return ResultVo.ok();
			} else {
				// 有父级部门，则为子级部门，部门编码
				QueryWrapper<OapiOrgDef> queryWrapperPar = new QueryWrapper<>();
				// The parent is found by its full orgCode path, so the caller must send the dashed
				// path, e.g. "-HR-", not the bare code.
				queryWrapperPar.eq("ORG_CODE", orgDef.getParentOrgCode());
				// 判断部门编码对应的父级部门是否存在
				queryWrapperPar.last("Limit 1");
				OapiOrgDef orgDefPar = orgDefService.getOne(queryWrapperPar);
				if (null == orgDefPar) {
					return ResultVo.error(ResultStatus.ORG_PARCODE_EXISTS);
				}
				// The child path appends to the parent's path: parent "-HR-" with curCode "PAY"
				// gives "-HR-PAY-", and orgName extends the parent's orgName the same way.
				orgDef.setOrgCode(parentOrgCode + orgDef.getCurCode() + "-");
				orgDef.setOrgName(orgDefPar.getOrgName() + orgDef.getCurName() + "-");
				orgDef.setParentOrgId(orgDefPar.getId());
				orgDef.setParentOrgCode(orgDefPar.getOrgCode());
				orgDef.setParentOrgName(orgDefPar.getOrgName());
				// 判断同级部门编码是否存在
				QueryWrapper<OapiOrgDef> queryWrapper = new QueryWrapper<>();
				// Uniqueness of the code and of the name is checked only among siblings under the
				// same parent, so the same code may repeat under different parents.
				queryWrapper.eq("CUR_CODE", "-" + orgDef.getCurCode() + "-");
				// 限定在同一父级部门下
				queryWrapper.eq("PARENT_ORG_CODE", orgDef.getParentOrgCode());
				queryWrapper.last("Limit 1");
				OapiOrgDef orgDefOne = orgDefService.getOne(queryWrapper);
				if (null != orgDefOne) {
					return ResultVo.error(ResultStatus.ORG_DEPARTMENT_NUMBER_ALREADY_EXISTS);
				}
				QueryWrapper<OapiOrgDef> queryWrapperByName = new QueryWrapper<>();
				queryWrapperByName.eq("CUR_NAME", orgDef.getCurName());
				queryWrapperByName.eq("PARENT_ORG_CODE", orgDef.getParentOrgCode());
				queryWrapperByName.last("Limit 1");
				OapiOrgDef orgDefOneByName = orgDefService.getOne(queryWrapperByName);
				if (null != orgDefOneByName) {
					return ResultVo.error(ResultStatus.ORG_CURNAME_EXISTS);
				}
				Timestamp now = DateUtils.getTimestamp();
				orgDef.setCreateTime(now);
				orgDef.setModifyTime(now);
				orgDef.setCurCode("-" + orgDef.getCurCode() + "-");
				if (orgDefService.save(orgDef)) {
					// In this branch parentOrgCode is non-blank, so curParentId becomes the parent
					// id, a dash, then the new id, e.g. "12-37".
					if(StringUtils.isEmpty(parentOrgCode)){
						//顶级部门
						orgDef.setCurParentId(orgDef.getParentOrgId() + "");
					}else{
						//子部门
						orgDef.setCurParentId(orgDef.getParentOrgId() + "-" + orgDef.getId());
					}
					orgDefService.updateById(orgDef);
				} else {
					return ResultVo.error();
				}
				return ResultVo.ok();
			}
		} catch (Exception e) {
			// Any exception during validation or saving is logged and returned as a generic error.
			log.warn(e);
			return ResultVo.error();
		}
	}

	/**
	 * 修改部门
	 */
	@PostMapping(value = "editOrgDef")
	@ApiOperation(value = "修改部门", notes = "修改部门")
	public ResultVo<String> editOrgDef(@RequestAttribute ApiOAuthSecurityHandler.TokenAuthenticateVo tokenAuthenticate, @RequestBody OrgDefEditVo orgDefEditVo) {
		Long id = orgDefEditVo.getId();
		String curName = orgDefEditVo.getCurName();
		Integer orgPos = orgDefEditVo.getOrgPos();
		String description = orgDefEditVo.getDescription();
		OapiOrgDef orgDefById = orgDefService.getById(id);
		if(null == orgDefById){
			return ResultVo.error(ResultStatus.ORG_ID_NOT_EXIST);
		}
		// 三个字段都为空则返回错误
		if (StringUtils.isEmpty(curName) && null == orgPos && StringUtils.isEmpty(description)) {
			return ResultVo.error(ResultStatus.ORG_ONE_EXISTS);
		}

		if (StringUtils.isNotEmpty(description)) {
			if (description.length() > 200 || description.length() < 0) {
				return ResultVo.error(ResultStatus.ORG_DESC_LENGTH);
			}
		}
		// The old name and the old orgName path are kept before any change, because the subtree
		// rewrite below needs them to find and replace the old prefix.
		String oldName = orgDefById.getCurName();
		String oldOrgName = orgDefById.getOrgName();
		if (StringUtils.isNotEmpty(curName)) {
			QueryWrapper<OapiOrgDef> queryWrapper = new QueryWrapper<>();
			// The name must be unique among siblings with the same parentOrgId. A first match that
			// is the department itself is allowed, so keeping the current name passes.
			queryWrapper.eq("PARENT_ORG_ID", orgDefById.getParentOrgId());
			queryWrapper.eq("CUR_NAME", curName);
			List<OapiOrgDef> list = orgDefService.list(queryWrapper);
			if (!list.isEmpty() && !list.get(0).getId().equals(orgDefById.getId())) {
				return ResultVo.error(ResultStatus.ORG_NAME_IS_EXISTS);
			}
			orgDefById.setCurName(curName);
			orgDefById.setOrgName(orgDefById.getOrgName().replace(orgDefById.getCurName(), curName));
		}
		// The description is always assigned, so an edit that omits it stores null over the
		// existing text.
		orgDefById.setDescription(description);
		if (null != orgPos) {
			orgDefById.setOrgPos(orgPos);
		}
		if (orgDefService.updateById(orgDefById)) {
			if(StringUtils.isNotEmpty(curName)){
				QueryWrapper<OapiOrgDef> query = new QueryWrapper<>();
				query.likeRight("ORG_CODE", orgDefById.getOrgCode());
				// The prefix query matches the edited department itself and all its descendants,
				// so the loop below rewrites the department's own orgName as well.
				List<OapiOrgDef> orgDefList = orgDefService.list(query);
				// The last segment of the old path is swapped for the new name. For example,
				// oldOrgName "-HR-PAY-", oldName "PAY" and curName "WAGE" give a cut at 8-3-1=4,
				// so the result is "-HR-" + "WAGE" + "-" = "-HR-WAGE-".
				String newOrgName = oldOrgName.substring(0, oldOrgName.length() - oldName.length() - 1) + curName + "-";
				for(OapiOrgDef orgDef : orgDefList){
					if(StringUtils.isNotEmpty(orgDef.getParentOrgName()) && orgDef.getParentOrgName().startsWith(oldOrgName)){
						// The parent name path is rebuilt, so a child's parentOrgName of
						// "-HR-PAY-" becomes "-HR-WAGE-".
						orgDef.setParentOrgName(newOrgName + orgDef.getParentOrgName().substring(oldOrgName.length()));
					}
					if(orgDef.getOrgName().startsWith(oldOrgName)){
						// A descendant's orgName of "-HR-PAY-TAX-" becomes "-HR-WAGE-" + "TAX-" =
						// "-HR-WAGE-TAX-".
						orgDef.setOrgName(newOrgName + orgDef.getOrgName().substring(oldOrgName.length()));
					}
					// Each row is saved with its own update call.
					orgDefService.updateById(orgDef);
				}
			}
			return ResultVo.ok();
		} else {
			return ResultVo.error();
		}
	}

	/** 删除部门
	 * 若部门下包含用户或流程或机器人或设计器，则无法删除
	 * @param tokenAuthenticate 登录用户信息
	 * @return ResultVo
	 */
	@PostMapping(value = "delOrgDef")
	@ApiOperation(value = "删除部门", notes = "删除部门")
	public ResultVo<String> delOrgDef(@RequestAttribute ApiOAuthSecurityHandler.TokenAuthenticateVo tokenAuthenticate, @RequestBody OapiIdDelDto oapiIdDelDto) {
		Long id = oapiIdDelDto.getId();
		if (null == id) {
			return ResultVo.error(ResultStatus.NULL_PARAM);
		}
		OapiOrgDef orgDefById = orgDefService.getById(id);
		if(null == orgDefById){
			return ResultVo.error(ResultStatus.ORG_ID_NOT_EXIST);
		}
		QueryWrapper<OapiOrgDef> queryWrapperOrg = new QueryWrapper<>();
		// likeRight matches the department and every descendant by code prefix. The closing dash
		// keeps "-HR-" from matching an unrelated "-HRX-".
		queryWrapperOrg.likeRight("ORG_CODE", orgDefById.getOrgCode());
		List<OapiOrgDef> list = orgDefService.list(queryWrapperOrg);
		boolean flag = false;
		StringBuffer sf = new StringBuffer();
		// Every department in the subtree is checked against each related table, and all blockers
		// are gathered into one message instead of stopping at the first.
		for (OapiOrgDef orgDef : list) {
			String orgCodeBy = orgDef.getOrgCode();
			QueryWrapper<OapiUser> queryWrapperUser = new QueryWrapper<>();
			queryWrapperUser.eq("ORG_CODE", orgCodeBy);
			// 查询用户表是否关联部门
			Long count = userService.count(queryWrapperUser);
			if (count > 0) {
				flag = true;
				sf.append(orgDef.getCurName() + "下有" + count + "个用户,请先删除关联数据,");
			}
			QueryWrapper<OapiProcesses> queryWrapperPro = new QueryWrapper<>();
			queryWrapperPro.eq("ORG_CODE", orgCodeBy);
			// 查询流程表是否关联部门
			count =  processesService.count(queryWrapperPro);
			if (count > 0) {
				flag = true;
				sf.append(orgDef.getCurName() + "下有" + count + "个流程,请先删除关联数据,");
			}
			QueryWrapper<CdaAgent> queryWrapperCdaRobot = new QueryWrapper<>();
			queryWrapperCdaRobot.eq("ORG_CODE", orgCodeBy);
			// 查询机器人是否关联部门表
			queryWrapperCdaRobot.in("AGENT_TYPE", new Object[] { "robot", "scenes" });
			count =  cdaAgentService.count(queryWrapperCdaRobot);
			if (count > 0) {
				flag = true;
				sf.append(orgDef.getCurName() + "下有" + count + "个机器人,请先删除关联数据,");
			}

			QueryWrapper<CdaAgent> queryWrapperCdaStudio = new QueryWrapper<>();
			queryWrapperCdaStudio.eq("ORG_CODE", orgCodeBy);
			// 查询设计器是否关联部门表
			queryWrapperCdaStudio.eq("AGENT_TYPE", "studio");
			count =  cdaAgentService.count(queryWrapperCdaStudio);
			if (count > 0) {
				flag = true;
				sf.append(orgDef.getCurName() + "下有" + count + "个设计器,请先删除关联数据,");
			}

			QueryWrapper<AppAccess> queryAccess = new QueryWrapper<>();
			// 查询第三方应用是否关联部门
			queryAccess.eq("ORG_CODE", orgCodeBy);
			count = appAccessService.count(queryAccess);
			if (count > 0) {
				flag = true;
				sf.append(orgDef.getCurName() + "下有" + count + "个第三方应用,请先删除关联数据,");
			}
			QueryWrapper<RpaAsset> queryAsset = new QueryWrapper<>();
			// 查询变量信息是否关联部门
			queryAsset.eq("ORG_CODE", orgCodeBy);
			count = rpaAssetService.count(queryAsset);
			if (count > 0) {
				flag = true;
				sf.append(orgDef.getCurName() + "下有" + count + "个变量,请先删除关联数据,");
			}
			QueryWrapper<RpaQueue> queryQueue = new QueryWrapper<>();
			// 查询任务数据是否关联部门
			queryQueue.eq("ORG_CODE", orgCodeBy);
			count = rpaQueueService.count(queryQueue);
			if (count > 0) {
				flag = true;
				sf.append(orgDef.getCurName() + "下有" + count + "个任务数据,请先删除关联数据,");
			}
		}
		if (flag) {
			// Each appended message ends with a comma, and the last one is dropped. sf is
			// non-empty whenever flag is true.
			return ResultVo.error(sf.substring(0, sf.length() - 1));
		} else {
			// The same prefix wrapper used for the check deletes the whole subtree in one call.
			orgDefService.remove(queryWrapperOrg);
		}
		return ResultVo.ok();
	}
}
