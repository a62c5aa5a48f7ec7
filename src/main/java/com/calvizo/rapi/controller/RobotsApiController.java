/*
 * Exposes the HTTP endpoints that robot, assistant and studio clients call to check their tokens,
 * send heartbeats, sync component libraries, manage binding and aliases, start and report jobs,
 * and hand over session recordings. Most endpoints resolve the "commtoken" header to a CdaAgent
 * through checkCommToken, and the rest resolve the "accesstoken" header to a UserDetailsVo through
 * findUserInToken. The shared state is robotApiCache, which maps a commtoken to a CdaAgent;
 * endpoints that change an agent row write the database first and then put the agent back into the
 * cache. A job report runs through validation, marks the agent FREE, records the result, and
 * queues the job for result delivery, and also for redo when it failed. Many routes come as
 * GET/POST or PUT/POST pairs with the same logic.
 */
package com.calvizo.rapi.controller;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.UpdateWrapper;
import com.calvizo.common.ResultStatus;
import com.calvizo.common.ResultVo;
import com.calvizo.common.aop.NoRepeatSubmit;
import com.calvizo.common.base.controller.PageController;
import com.calvizo.common.base.enums.HkWinStatus;
import com.calvizo.common.base.sys.license.LicenseCache;
import com.calvizo.common.context.TenantContextHolder;
import com.calvizo.common.exception.ISearchException;
import com.calvizo.common.util.DateUtils;
import com.calvizo.common.util.RobotApiCache;
import com.calvizo.common.util.SpringUtils;
import com.calvizo.common.util.StringUtil;
import com.calvizo.common.validator.ValidatorUtils;
import com.calvizo.common.validator.group.AddGroup;
import com.calvizo.config.FileConfig;
import com.calvizo.config.ServerConfig;
import com.calvizo.config.i18n.I18nKeyEnums;
import com.calvizo.rapi.model.RpaRobot;
import com.calvizo.rapi.model.RpaRobotVo;
import com.calvizo.rapi.model.vo.BaseRapiResultVo;
import com.calvizo.rapi.model.vo.GetRobotInfoVo;
import com.calvizo.rapi.model.vo.JobRealRedoVo;
import com.calvizo.rapi.model.vo.RobotAliasVo;
import com.calvizo.rapi.service.RobotApiService;
import com.calvizo.rapi.service.RobotSimpleService;
import com.calvizo.rapi.utils.ApiParamsConstant;
import com.calvizo.rpa.enums.RobotDataStatus;
import com.calvizo.rpa.enums.RpaJobStatus;
import com.calvizo.rpa.message.JobRedoThread;
import com.calvizo.rpa.message.SendJobResultThread;
import com.calvizo.rpa.message.TenantProducer;
import com.calvizo.rpa.model.CdaAgent;
import com.calvizo.rpa.model.ProcessesVers;
import com.calvizo.rpa.model.RpaJob;
import com.calvizo.rpa.model.RpaLibrary;
import com.calvizo.rpa.model.vo.BindCdaAgentVo;
import com.calvizo.rpa.model.vo.CdaAgentVo;
import com.calvizo.rpa.model.vo.HandSaveJobVo;
import com.calvizo.rpa.model.vo.OrgVo;
import com.calvizo.rpa.model.vo.RapiRobotVo;
import com.calvizo.rpa.service.CdaAgentService;
import com.calvizo.rpa.service.ProcessesVersService;
import com.calvizo.rpa.service.RpaJobService;
import com.calvizo.rpa.service.ScenesAgentProcService;
import com.calvizo.rpa.utils.ClientVerUtils;
import com.calvizo.rpa.utils.ProcVerComparator;
import com.calvizo.sauth.model.Menu;
import com.calvizo.sauth.model.OrgDef;
import com.calvizo.sauth.model.User;
import com.calvizo.sauth.model.vo.UserDetailsVo;
import com.calvizo.sauth.service.OrgDefService;
import com.calvizo.sauth.service.UserService;
import com.calvizo.session.model.CdaSessionOffLine;
import com.calvizo.session.service.CdaSessionOffLineService;
import com.calvizo.sys.model.License;
import com.calvizo.sys.service.LicenseService;
import com.calvizo.tenant.model.TenantInfo;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 与机器人交互相关接口
 */
@Api(tags = "与机器人交互相关接口")
@RestController
@RequestMapping("/${apiprefix-rapi}/robot")
public class RobotsApiController extends PageController {

	/**
	 * Carries most of the business logic: library listing, heartbeats for older clients, process
	 * lists, upload info, local runs, job building and run parameters.
	 */
	@Autowired
	private RobotApiService robotApiService;

	@Autowired
	private RpaJobService rpaJobService;

	@Autowired
	private LicenseService licenseService;

	@Autowired
	private ServerConfig serverConfig;

	@Autowired
	private CdaSessionOffLineService cdaSessionOffLineService;
	
	@Autowired
	private ProcessesVersService processesVersService;
	
	/**
	 * Cache of CdaAgent keyed by commtoken; the getRobotIdentity endpoint reads the agent straight
	 * from it after validating the token, so every agent write below refreshes this entry.
	 */
	@Autowired
	private RobotApiCache robotApiCache;
	
	@Autowired
	private CdaAgentService cdaAgentService;

	@Autowired
	private OrgDefService orgDefService;

	@Autowired
	private UserService userService;
	@Autowired
	private  FileConfig fileConfig;
	
	/**
	 * Gives the platform type, which decides which identities getRobotIdentity may return, and the
	 * platform license, whose robot and scene totals queryOwnInfo reports.
	 */
	@Autowired
	private LicenseCache licenseCache;
	/**
	 * Validates commtokens (one-argument and two-argument overloads), handles newer-client
	 * heartbeats, and loads and records job results.
	 */
	@Autowired
	private RobotSimpleService robotSimpleService;
	@Autowired
	private ScenesAgentProcService scenesAgentProcService;
	/**
	 * Resolves a tenant name to TenantInfo for sessionUpload, which has no token to supply a
	 * tenant.
	 */
	@Autowired
	private TenantProducer tenantProducer;

	@GetMapping("/synccom")
	@ApiOperation(value = "同步自定义组件", notes = "同步自定义组件")
	public ResultVo<List<Map<String, Object>>> synccomLibrary(@RequestHeader(value = "commtoken", required = true) String commtoken, String libCode, String libVer) {
		// Validates the token first, because the agent's client series and operating system filter
		// the libraries. libCode and libVer come from request parameters. A null list from the
		// service gives an empty result list. Each libUrl is the configured library URL prefix
		// joined directly to the stored file name, with no separator added, so the prefix must end
		// as the client expects.
		CdaAgent cdaAgent = checkCommToken(commtoken);
		List<Map<String, Object>> list = new ArrayList<>();
		List<RpaLibrary> libList = robotApiService.getRpaLibList(libCode, libVer, cdaAgent.getClientSeries(), cdaAgent.getOperatingSystem());
		String libPath = fileConfig.getiLibUrl();
		if (null != libList) {
			for (RpaLibrary rpaLibrary : libList) {
				Map<String, Object> map = new HashMap<>();
				map.put("libCode", rpaLibrary.getLibCode());
				map.put("libVer", rpaLibrary.getLibVer());
				map.put("libSize", rpaLibrary.getLibSize());
				map.put("libUrl", libPath + rpaLibrary.getLibFile());
				map.put("proChange", rpaLibrary.getProChange());
				list.add(map);
			}
		}
		return ResultVo.ok(list);
	}

	@PostMapping("/synccom")
	@ApiOperation(value = "同步自定义组件", notes = "同步自定义组件")
	public ResultVo<List<Map<String, Object>>> synccomLibraryPost(@RequestHeader(value = "commtoken") String commtoken, String libCode, String libVer) {
		// Same lookup and mapping as the GET variant. The header is still mandatory, because
		// @RequestHeader defaults to required.
		CdaAgent cdaAgent = checkCommToken(commtoken);
		List<Map<String, Object>> list = new ArrayList<>();
		List<RpaLibrary> libList = robotApiService.getRpaLibList(libCode, libVer, cdaAgent.getClientSeries(), cdaAgent.getOperatingSystem());
		String libPath = fileConfig.getiLibUrl();
		if (null != libList) {
			for (RpaLibrary rpaLibrary : libList) {
				Map<String, Object> map = new HashMap<>();
				map.put("libCode", rpaLibrary.getLibCode());
				map.put("libVer", rpaLibrary.getLibVer());
				map.put("libSize", rpaLibrary.getLibSize());
				map.put("libUrl", libPath + rpaLibrary.getLibFile());
				map.put("proChange", rpaLibrary.getProChange());
				list.add(map);
			}
		}
		return ResultVo.ok(list);
	}

	@Deprecated
	@PostMapping("/listlic")
	@ApiOperation(value = "获取有效许可列表", notes = "获取有效许可列表")
	public ResultVo<List<Map<String, Object>>> getLicenseList(@RequestHeader(value = "accesstoken", required = true) String accesstoken, @RequestParam("robot_no") String robotNo) {
		// A token that resolves to no user returns TOKEN_NOT_EXITS before any license lookup. The
		// robot number comes from the "robot_no" request parameter.
		UserDetailsVo tokenUser = findUserInToken(accesstoken);
		if (null == tokenUser)
			return ResultVo.error(ResultStatus.TOKEN_NOT_EXITS);

		List<Map<String, Object>> licList = robotApiService.getLicenseMessage(robotNo, tokenUser);
		return ResultVo.ok(licList);
	}

	@Deprecated
	@PostMapping("/bindlic")
	@ApiOperation(value = "自动绑定机器人", notes = "自动绑定机器人")
	public ResultVo<Map<String, Object>> robotsBind(@RequestHeader(value = "accesstoken", required = true) String accessToken, BindCdaAgentVo bindCdaAgentVo) {
		// Every exception, validation failures included, is caught here, so the client gets only a
		// generic error; the hbindlic endpoint below does the same work but lets exceptions
		// propagate.
		try {
			UserDetailsVo userVo = findUserInToken(accessToken);
			if (null == userVo)
				return ResultVo.error(ResultStatus.TOKEN_NOT_EXITS);

			// Validates the bind request against the AddGroup constraints before the license
			// service binds it to the token's user.
			ValidatorUtils.validateEntity(bindCdaAgentVo, AddGroup.class);
			Map<String, Object> resultMap = licenseService.robotsHandBind(bindCdaAgentVo, userVo);

			return ResultVo.ok(resultMap);
		} catch (Exception e) {
			e.printStackTrace();
			log.error(e.getMessage());
		}

		return ResultVo.error();
	}

	@Deprecated
	@PostMapping("/hbindlic")
	@ApiOperation(value = "手动绑定机器人", notes = "手动绑定机器人")
	public ResultVo<Map<String, Object>> robotsHandBind(@RequestHeader(value = "accesstoken", required = true) String accessToken, BindCdaAgentVo bindCdaAgentVo) {
		// Same flow as bindlic without the catch-all, so validation or binding exceptions reach
		// the framework's handling unchanged.
		UserDetailsVo user = findUserInToken(accessToken);
		if (null == user)
			return ResultVo.error(ResultStatus.TOKEN_NOT_EXITS);

		ValidatorUtils.validateEntity(bindCdaAgentVo, AddGroup.class);
		Map<String, Object> resultMap = licenseService.robotsHandBind(bindCdaAgentVo, user);

		return ResultVo.ok(resultMap);
	}

	@PostMapping("/agentSave")
	@ApiOperation(value = "机器人信息保存", notes = "机器人信息保存")
	public ResultVo<?> agentSave(@RequestHeader(value = "accesstoken", required = true) String accessToken, CdaAgentVo agentVo) {
		UserDetailsVo user = findUserInToken(accessToken);
		if (null == user)
			return ResultVo.error(ResultStatus.TOKEN_NOT_EXITS);

		// The agent id is mandatory and the alias may be at most 40 characters; a blank alias
		// passes and is left to changeBindType.
		if (null == agentVo.getId())
			return ResultVo.error(ResultStatus.EXT_ROBOT_ID_NULL);
			
		String agentAlias = agentVo.getAgentAlias();
		if (StringUtils.isNotBlank(agentAlias) && agentAlias.length() > 40) 
			return ResultVo.error(ResultStatus.EXT_ROBOT_NAME_LONG);
		
		// Chooses one identity from the user's identity menus by fixed priority: ASPPLY_USER, then
		// DEVELOPERS, then OWNERRS, then MANAGERS. MANAGERS is also the default when none match. A
		// user holding DEVELOPERS and MANAGERS gets DEVELOPERS.
		List<Menu> menus = user.getIdenMenuList();
		List<Long> idens = new ArrayList<>();
		Long identity = Menu.MANAGERS;
		for (Menu i : menus) {
			idens.add(i.getId());
		}
		if (idens.contains(Menu.ASPPLY_USER)) {
			identity = Menu.ASPPLY_USER;
		} else if (idens.contains(Menu.DEVELOPERS)) {
			identity = Menu.DEVELOPERS;
		} else if (idens.contains(Menu.OWNERRS)) {
			identity = Menu.OWNERRS;
		} else if (idens.contains(Menu.MANAGERS)) {
			identity = Menu.MANAGERS;
		}
		agentVo.setIdentity(identity);
		
		licenseService.changeBindType(agentVo,user);
		return ResultVo.ok();
	}

	@DeleteMapping("/unbind")
	@ApiOperation(value = "机器人解绑", notes = "机器人解绑")
	public ResultVo<String> unBindRobot(@RequestHeader(value = "commtoken", required = true) String commToken) {
		try {
			// Uses the two-argument token check with false rather than checkCommToken. Only
			// "robot" and "scenes" agents may unbind. Because the whole body sits in a try, the
			// NO_ROBOT_NOT_UNBIND exception is caught too, and the caller sees the generic error.
			CdaAgent cdaAgent = robotSimpleService.checkCommToken(commToken, false);
			if (!"robot".equals(cdaAgent.getAgentType()) && !"scenes".equals(cdaAgent.getAgentType())) {
				throw new ISearchException(ResultStatus.NO_ROBOT_NOT_UNBIND);
			}
			List<CdaAgent> cdaAgentList = new ArrayList<>();
			cdaAgentList.add(cdaAgent);
			// Unbinds a single-element list holding only the calling agent; the true and null
			// arguments are passed unchanged to LicenseService.unbind.
			licenseService.unbind(cdaAgentList, true, null);
			return new ResultVo<>(ResultStatus.SUCCESS.getCode(), ResultStatus.THE_ROBOT_UNBIND_SUCCESSFULLY.getMsg());
		} catch (Exception e) {
			e.printStackTrace();
			log.error(e.getMessage());
		}
		return ResultVo.error();
	}

	@PostMapping("/del/unbind")
	@ApiOperation(value = "机器人解绑", notes = "机器人解绑")
	public ResultVo<String> delUnBindRobot(@RequestHeader(value = "commtoken", required = true) String commToken) {
		// Same unbind as the DELETE route, but without a try, so an agent of another type gets the
		// ISearchException carrying NO_ROBOT_NOT_UNBIND rather than a generic error.
		CdaAgent cdaAgent = robotSimpleService.checkCommToken(commToken, false);
		if (!"robot".equals(cdaAgent.getAgentType()) && !"scenes".equals(cdaAgent.getAgentType())) {
			throw new ISearchException(ResultStatus.NO_ROBOT_NOT_UNBIND);
		}
		List<CdaAgent> cdaAgentList = new ArrayList<>();
		cdaAgentList.add(cdaAgent);
		licenseService.unbind(cdaAgentList, true, null);
		return new ResultVo<>(ResultStatus.SUCCESS.getCode(), ResultStatus.THE_ROBOT_UNBIND_SUCCESSFULLY.getMsg());
	}

	@PostMapping("/unbind")
	@ApiOperation(value = "机器人解绑", notes = "机器人解绑")
	@Deprecated
	public ResultVo<String> unBind(@RequestHeader(value = "commtoken", required = true) String commToken) {
		try {
			// Same logic as the DELETE route; the only difference is that the success message is a
			// literal string instead of the ResultStatus message.
			CdaAgent cdaAgent = robotSimpleService.checkCommToken(commToken, false);
			if (!"robot".equals(cdaAgent.getAgentType()) && !"scenes".equals(cdaAgent.getAgentType())) {
				throw new ISearchException(ResultStatus.NO_ROBOT_NOT_UNBIND);
			}
			List<CdaAgent> cdaAgentList = new ArrayList<>();
			cdaAgentList.add(cdaAgent);
			licenseService.unbind(cdaAgentList, true, null);
			return new ResultVo<>(ResultStatus.SUCCESS.getCode(), "机器人解绑成功");
		} catch (Exception e) {
			e.printStackTrace();
			log.error(e.getMessage());
		}
		return ResultVo.error();
	}

	/**
	 * 机器人校验commtoken
	 *
	 * @param commToken
	 * @return
	 */
	@PostMapping("/checktoken")
	@ApiOperation(value = "机器人校验commtoken", notes = "机器人校验commtoken")
	public ResultVo<String> checkToken(@RequestHeader(value = "commtoken", required = true) String commToken, @RequestParam(value = "agentUncode", required = false) String agentUncode, @RequestParam(value = "agentVersion", required = false) String agentVersion) {
		// Updates the stored agent only when a non-blank agentVersion differs from the validated
		// agent's version; a matching or absent version just confirms the token. The cache entry
		// is removed first, only id, version and, if non-empty, uncode are written, and the full
		// row is reloaded into the cache. Example: cached version "1.0" with request "1.1"
		// triggers the update, while "1.0" does not.
		CdaAgent cdaAgent = checkCommToken(commToken);
		if (StringUtils.isNotBlank(agentVersion) && null != cdaAgent && !agentVersion.equals(cdaAgent.getAgentVersion())) {
			robotApiCache.remove(commToken);
			CdaAgent agent = new CdaAgent();
			agent.setId(cdaAgent.getId());
			if (StringUtils.isNotEmpty(agentUncode)) {
				agent.setAgentUncode(agentUncode);
			}
			//更新版本
			agent.setAgentVersion(agentVersion);
			cdaAgentService.updateById(agent);
			cdaAgent = cdaAgentService.getById(cdaAgent.getId());
			//更新缓存
			robotApiCache.put(commToken, cdaAgent);
		}
		return ResultVo.ok(ResultStatus.COMMTOKEN_EFFECT);
	}

	/**
	 * 机器人校验commtoken
	 *
	 * @param commToken
	 * @return
	 */
	@GetMapping("/checktoken")
	@ApiOperation(value = "机器人校验commtoken", notes = "机器人校验commtoken")
	public ResultVo<String> checkTokenAndLic(@RequestHeader(value = "commtoken", required = true) String commToken, @RequestHeader(value = "agentUncode", required = false) String agentUncode, @RequestHeader(value = "agentVersion", required = false) String agentVersion) {
		// Reads uncode and version from headers instead of request parameters. It updates only
		// when both are non-blank and at least one differs from the agent, and it always writes
		// both. With either header absent it acts as a pure token check, which is how robotsUpInfo
		// calls it.
		CdaAgent cdaAgent = checkCommToken(commToken);
		if (StringUtils.isNotBlank(agentUncode) && StringUtils.isNotBlank(agentVersion)) {
			if (null != cdaAgent && (!agentUncode.equals(cdaAgent.getAgentUncode()) || !agentVersion.equals(cdaAgent.getAgentVersion()))) {
				robotApiCache.remove(commToken);
				if (StringUtils.isNotBlank(agentUncode)) {
					CdaAgent agent = new CdaAgent();
					agent.setId(cdaAgent.getId());
					agent.setAgentUncode(agentUncode);
					//更新版本
					agent.setAgentVersion(agentVersion);
					cdaAgentService.updateById(agent);
				}
				cdaAgent = cdaAgentService.getById(cdaAgent.getId());
				//更新缓存
				robotApiCache.put(commToken, cdaAgent);
			}
		}
		return ResultVo.ok(ResultStatus.COMMTOKEN_EFFECT);
	}

	/**
	 * 机器人心跳
	 *
	 * @param commToken
	 * @param param
	 * @return
	 */
	@PutMapping("/heart")
	@ApiOperation(value = "机器人心跳", notes = "机器人心跳")
	public ResultVo<?> robotsHeartNew(@RequestHeader(value = "commtoken", required = true) String commToken, @RequestBody Map<String, Object> param) {
		// Clients whose version ClientVerUtils ranks below "2021.2" take the older heartbeat path
		// with the raw body, and its cost is logged at debug level. Newer clients must send a data
		// status equal to the FREE or RUNNING code: blank gives RPA_STATUS_NULL and any other
		// value gives RPA_STATUS_ERROR. The job number is optional and passed through.
		CdaAgent cdaAgent = checkCommToken(commToken);
		//兼容低版本
		String agentVersion = cdaAgent.getAgentVersion();
		if (ClientVerUtils.isLtClientSeries(agentVersion, "2021.2")) {
			long start = System.currentTimeMillis();
			BaseRapiResultVo result = robotApiService.robotsHeart(cdaAgent, param);
			long end = System.currentTimeMillis();
			log.debug("Heart checked, cost {}ms", end - start);
			return ResultVo.ok(result);
		}
		String dataStatus = MapUtils.getString(param, ApiParamsConstant.DATA_STATUS.getParamKey());
		String jobNo = MapUtils.getString(param, ApiParamsConstant.JOB_NO.getParamKey());

		if (StringUtils.isBlank(dataStatus)) {
			throw new ISearchException(ResultStatus.RPA_STATUS_NULL);
		}
		if (!RobotDataStatus.FREE.getCode().equals(dataStatus) && !RobotDataStatus.RUNNING.getCode().equals(dataStatus)) {
			throw new ISearchException(ResultStatus.RPA_STATUS_ERROR);
		}
		BaseRapiResultVo result = robotSimpleService.robotsHeartNew(cdaAgent, dataStatus, jobNo);
		return ResultVo.ok(result);
	}

	/**
	 * 机器人心跳
	 *
	 * @param commToken
	 * @param param
	 * @return
	 */
	@PostMapping("/heart")
	@ApiOperation(value = "机器人心跳", notes = "机器人心跳")
	public ResultVo<?> postRobotsHeartNew(@RequestHeader(value = "commtoken", required = true) String commToken, @RequestBody Map<String, Object> param) {
		// Same heartbeat logic as the PUT route, branching on the same client version and applying
		// the same status checks.
		CdaAgent cdaAgent = checkCommToken(commToken);
		//兼容低版本
		String agentVersion = cdaAgent.getAgentVersion();
		if (ClientVerUtils.isLtClientSeries(agentVersion, "2021.2")) {
			long start = System.currentTimeMillis();
			BaseRapiResultVo result = robotApiService.robotsHeart(cdaAgent, param);
			long end = System.currentTimeMillis();
			log.debug("Heart checked, cost {}ms", end - start);
			return ResultVo.ok(result);
		}
		String dataStatus = MapUtils.getString(param, ApiParamsConstant.DATA_STATUS.getParamKey());
		String jobNo = MapUtils.getString(param, ApiParamsConstant.JOB_NO.getParamKey());

		if (StringUtils.isBlank(dataStatus)) {
			throw new ISearchException(ResultStatus.RPA_STATUS_NULL);
		}
		if (!RobotDataStatus.FREE.getCode().equals(dataStatus) && !RobotDataStatus.RUNNING.getCode().equals(dataStatus)) {
			throw new ISearchException(ResultStatus.RPA_STATUS_ERROR);
		}
		BaseRapiResultVo result = robotSimpleService.robotsHeartNew(cdaAgent, dataStatus, jobNo);
		return ResultVo.ok(result);
	}

	/**
	 * 获取流程列表
	 *
	 * @param commToken
	 * @param params
	 * @return
	 */
	@GetMapping("/proclist")
	@ApiOperation(value = "获取流程列表", notes = "获取流程列表")
	public ResultVo<List<Map<String, Object>>> procList(@RequestHeader(value = "commtoken", required = true) String commToken, RapiRobotVo params) {
		// Request parameters are bound into RapiRobotVo and handled by procList; the POST route
		// takes a JSON map and uses procListOld instead.
		CdaAgent cdaAgent = checkCommToken(commToken);
		List<Map<String, Object>> retMap =  robotApiService.procList(cdaAgent, params);
		return  ResultVo.ok(retMap);
	}

	/**
	 * 获取流程列表
	 *
	 * @param commToken
	 * @param params
	 * @return
	 */
	@PostMapping("/proclist")
	@ApiOperation(value = "获取流程列表", notes = "获取流程列表")
	public ResultVo<List<Map<String, Object>>> procListPost(@RequestHeader(value = "commtoken", required = true) String commToken, @RequestBody Map<String, Object> params) {
		// The JSON body goes unchanged to procListOld with the validated agent.
		CdaAgent cdaAgent = checkCommToken(commToken);
		List<Map<String, Object>> retMap =  robotApiService.procListOld(cdaAgent, params);
		return  ResultVo.ok(retMap);
	}

	/**
	 * 上传信息获取
	 *
	 * @param commToken
	 * @param sessionNo
	 * @return
	 */
	@PostMapping("/upInfo")
	@ApiOperation(value = "上传信息获取", notes = "上传信息获取")
	public ResultVo<String> robotsUpInfo(@RequestHeader("commtoken") String commToken, String sessionNo) {
		// Runs only as a token check, since null uncode and version skip every update in
		// checkTokenAndLic. The offline directory, with any missing parents, is created before the
		// service builds the upload info.
		checkTokenAndLic(commToken, null, null);
		File file = new File(fileConfig.getOfflinePath());
		if (!file.exists()) {
			file.mkdirs();
		}
		return ResultVo.ok(robotApiService.robotsUpInfo(sessionNo));
	}

	@ApiOperation(value = "任务状态调整及异常信息保存", notes = "任务状态调整及异常信息保存")
	@PostMapping("jobresult")
	public ResultVo<String> postJobresult(@RequestHeader("commtoken") String commToken,
										  @RequestBody Map<String, Object> params) {
		// Every field is read from the JSON body by its ApiParamsConstant key; MapUtils.getString
		// yields null for a missing key, which the checks below treat as empty.
		String jobNo = MapUtils.getString(params, ApiParamsConstant.JOB_NO.getParamKey());
		String result = MapUtils.getString(params, ApiParamsConstant.RESULT.getParamKey());
		String resultDesc = MapUtils.getString(params, ApiParamsConstant.RESULT_DESC.getParamKey());
		String procEndTime = MapUtils.getString(params, ApiParamsConstant.PROC_END_TIME.getParamKey());
		String procStartTime = MapUtils.getString(params, ApiParamsConstant.PROC_START_TIME.getParamKey());

		String exceName = MapUtils.getString(params, ApiParamsConstant.EXCE_NAME.getParamKey());
		String exceDesc = MapUtils.getString(params, ApiParamsConstant.EXCE_DESC.getParamKey());

		// A blank exception name becomes null and a blank description becomes "", so downstream
		// code never receives a whitespace-only value.
		if (StringUtils.isBlank(exceName)) {
			exceName = null;
		}
		if (StringUtils.isBlank(exceDesc)) {
			exceDesc = "";
		}
		// Long exception text is cut rather than rejected. A 2500-character description keeps its
		// first 2000 characters.
		if (StringUtils.isNotBlank(exceDesc) && exceDesc.length() > 2000) {
			exceDesc = exceDesc.substring(0, 2000);
		}
		if (StringUtils.isEmpty(commToken)) {
			return ResultVo.error(ResultStatus.COMMTOKEN_INVALID);
		}

		// An unresolvable token yields COMMTOKEN_INVALID; the job number and result are checked
		// only after the agent is known.
		CdaAgent cdaAgent = checkCommToken(commToken);
		if (null == cdaAgent) {
			return ResultVo.error(ResultStatus.COMMTOKEN_INVALID);
		}

		if (StringUtils.isEmpty(jobNo)) {
			return ResultVo.error(ResultStatus.RPA_JOB_CODE_ISNULL);
		}

		// The result must equal one of nine RpaJobStatus codes, from PENDING through RUN_OUTTIME;
		// any other string gives RPA_JOB_RUN_NO.
		if (StringUtils.isEmpty(result)) {
			return ResultVo.error(ResultStatus.RPA_JOB_RUN_ISNULL);
		} else if (!result.equals(RpaJobStatus.PENDING.getCode())
				&& !result.equals(RpaJobStatus.RUNNING.getCode())
				&& !result.equals(RpaJobStatus.STOPPING.getCode())
				&& !result.equals(RpaJobStatus.SUCCESS.getCode())
				&& !result.equals(RpaJobStatus.FAILED.getCode())
				&& !result.equals(RpaJobStatus.STOPPED.getCode())
				&& !result.equals(RpaJobStatus.CANCELLED.getCode())
				&& !result.equals(RpaJobStatus.PEND_OUTTIME.getCode())
				&& !result.equals(RpaJobStatus.RUN_OUTTIME.getCode())) {
			return ResultVo.error(ResultStatus.RPA_JOB_RUN_NO);
		}

		// The agent row is set to FREE here, before the description, end-time and job checks, so a
		// report later rejected for those reasons still frees the agent. The cache then receives
		// the agent object as loaded by checkCommToken; the UpdateWrapper changes only the row.
		UpdateWrapper<CdaAgent> updateWrapper = new UpdateWrapper<>();
		updateWrapper.eq("ID", cdaAgent.getId());
		updateWrapper.set("DATA_STATUS", RobotDataStatus.FREE.getCode());
		cdaAgentService.update(null, updateWrapper);
		robotApiCache.put(cdaAgent.getCommToken(), cdaAgent);


		// A result description over 254 characters is rejected, unlike the exception text, which
		// is truncated.
		if (StringUtils.isNotEmpty(resultDesc) && resultDesc.length() > 254) {
			return ResultVo.error(ResultStatus.RPA_JOB_RUN_DESC_LONG);
		}
		// The end time is only parsed, to reject malformed values; the original string is what
		// gets passed on. The start time is not checked.
		if (StringUtils.isNotEmpty(procEndTime)) {
			try {
				DateUtils.parseDate(procEndTime);
			} catch (Exception exception) {
				return ResultVo.error(ResultStatus.RPA_JOB_RUN_ENDTIME_ERR);
			}
		}
		// Stamps the reporting agent's client series on the job row matched by job_no, and only
		// when the agent has one.
		if (StringUtils.isNotBlank(cdaAgent.getClientSeries())) {
			UpdateWrapper<RpaJob> update = new UpdateWrapper<>();
			update.eq("job_no", jobNo);
			update.set("curr_client_series", cdaAgent.getClientSeries());
			rpaJobService.update(update);
		}

		// An unknown job number returns JOB_NOT_EXITS even though the agent and job-row updates
		// above have already run.
		JobRealRedoVo rpaJob = robotSimpleService.getRpaJob(jobNo);
		if (null == rpaJob) {
			return ResultVo.error(ResultStatus.JOB_NOT_EXITS);
		}

		// After the result is persisted, the status and exception fields are copied onto the same
		// vo so that the queued copies carry the reported outcome. Only FAILED jobs go to
		// JobRedoThread, while SendJobResultThread receives every accepted report.
		robotSimpleService.robotsJobResult(cdaAgent, rpaJob, result, resultDesc, procEndTime, procStartTime, exceName, exceDesc);
		rpaJob.setStatus(result);
		rpaJob.setExceptionName(exceName);
		rpaJob.setExceptionContent(exceDesc);
		if (RpaJobStatus.FAILED.getCode().equals(result)) {

			JobRedoThread.addData(rpaJob);
		}

		//推送任务结果
		SendJobResultThread.addData(rpaJob);
		return ResultVo.ok();
	}

	@ApiOperation(value = "任务状态调整及异常信息保存", notes = "任务状态调整及异常信息保存")
	@PutMapping("jobresult")
	public ResultVo<String> jobresult(@RequestHeader("commtoken") String commToken,
									  @RequestBody Map<String, Object> params) {
		// Same validation, agent release and recording as the POST jobresult route.
		String jobNo = MapUtils.getString(params, ApiParamsConstant.JOB_NO.getParamKey());
		String result = MapUtils.getString(params, ApiParamsConstant.RESULT.getParamKey());
		String resultDesc = MapUtils.getString(params, ApiParamsConstant.RESULT_DESC.getParamKey());
		String procEndTime = MapUtils.getString(params, ApiParamsConstant.PROC_END_TIME.getParamKey());
		String procStartTime = MapUtils.getString(params, ApiParamsConstant.PROC_START_TIME.getParamKey());

		String exceName = MapUtils.getString(params, ApiParamsConstant.EXCE_NAME.getParamKey());
		String exceDesc = MapUtils.getString(params, ApiParamsConstant.EXCE_DESC.getParamKey());

		if (StringUtils.isBlank(exceName)) {
			exceName = null;
		}
		if (StringUtils.isBlank(exceDesc)) {
			exceDesc = "";
		}
		if (StringUtils.isNotBlank(exceDesc) && exceDesc.length() > 2000) {
			exceDesc = exceDesc.substring(0, 2000);
		}
		if (StringUtils.isEmpty(commToken)) {
			return ResultVo.error(ResultStatus.COMMTOKEN_INVALID);
		}

		CdaAgent cdaAgent = checkCommToken(commToken);
		if (null == cdaAgent) {
			return ResultVo.error(ResultStatus.COMMTOKEN_INVALID);
		}

		if (StringUtils.isEmpty(jobNo)) {
			return ResultVo.error(ResultStatus.RPA_JOB_CODE_ISNULL);
		}

		if (StringUtils.isEmpty(result)) {
			return ResultVo.error(ResultStatus.RPA_JOB_RUN_ISNULL);
		} else if (!result.equals(RpaJobStatus.PENDING.getCode())
				&& !result.equals(RpaJobStatus.RUNNING.getCode())
				&& !result.equals(RpaJobStatus.STOPPING.getCode())
				&& !result.equals(RpaJobStatus.SUCCESS.getCode())
				&& !result.equals(RpaJobStatus.FAILED.getCode())
				&& !result.equals(RpaJobStatus.STOPPED.getCode())
				&& !result.equals(RpaJobStatus.CANCELLED.getCode())
				&& !result.equals(RpaJobStatus.PEND_OUTTIME.getCode())
				&& !result.equals(RpaJobStatus.RUN_OUTTIME.getCode())) {
			return ResultVo.error(ResultStatus.RPA_JOB_RUN_NO);
		}

		UpdateWrapper<CdaAgent> updateWrapper = new UpdateWrapper<>();
		updateWrapper.eq("ID", cdaAgent.getId());
		updateWrapper.set("DATA_STATUS", RobotDataStatus.FREE.getCode());
		cdaAgentService.update(null, updateWrapper);
		robotApiCache.put(cdaAgent.getCommToken(), cdaAgent);

		if (StringUtils.isNotEmpty(resultDesc) && resultDesc.length() > 254) {
			return ResultVo.error(ResultStatus.RPA_JOB_RUN_DESC_LONG);
		}
		if (StringUtils.isNotEmpty(procEndTime)) {
			try {
				DateUtils.parseDate(procEndTime);
			} catch (Exception exception) {
				return ResultVo.error(ResultStatus.RPA_JOB_RUN_ENDTIME_ERR);
			}
		}
		if (StringUtils.isNotBlank(cdaAgent.getClientSeries())) {
			UpdateWrapper<RpaJob> update = new UpdateWrapper<>();
			update.eq("job_no", jobNo);
			update.set("curr_client_series", cdaAgent.getClientSeries());
			rpaJobService.update(update);
		}

		JobRealRedoVo rpaJob = robotSimpleService.getRpaJob(jobNo);
		if (null == rpaJob) {
			return ResultVo.error(ResultStatus.JOB_NOT_EXITS);
		}
		// The differences from the POST route start here: the exception name and content are set
		// on the vo after it has been handed to JobRedoThread, whereas the POST route sets them
		// before.
		robotSimpleService.robotsJobResult(cdaAgent, rpaJob, result, resultDesc, procEndTime, procStartTime, exceName, exceDesc);

		rpaJob.setStatus(result);
		if (RpaJobStatus.FAILED.getCode().equals(result)) {

			JobRedoThread.addData(rpaJob);
		}
		rpaJob.setExceptionName(exceName);
		rpaJob.setExceptionContent(exceDesc);
		//推送任务结果
		SendJobResultThread.addData(rpaJob);
		return ResultVo.ok();
	}

	@PostMapping("sessionUpload")
	public ResultVo<?> sessionUpload(String file_name,String file_content_type,String file_path,String file_md5,String file_size,String file_tenant_name) {
		log.info("处理录屏文件：{} ,{},{},{},{},{}",file_name,file_content_type,file_path,file_md5,file_size,file_tenant_name);
		try {
			TenantInfo tenantInfo;
			if(StringUtils.isBlank(file_tenant_name)){
				tenantInfo = tenantProducer.checkExistsKey("default_tenant");
			}else{
				String tenantName = file_tenant_name;
				// indexOf must be greater than 0, so a name starting with "/" is looked up whole.
				if(tenantName.indexOf("/")>0){
					tenantName = tenantName.substring(0,tenantName.indexOf("/"));
				}
				tenantInfo = tenantProducer.checkExistsKey(tenantName);
			}
			if(tenantInfo==null){
				throw new ISearchException(ResultStatus.TENANT_NOT_EXISTS);
			}
			TenantContextHolder.setTenantId(tenantInfo.getTenantId());
			// The session number is the file name up to its first dot, so "S100.fbs" gives "S100".
			// A name without a dot makes substring throw, and the generic catch turns that into an
			// error response.
			String sessionNo = file_name.substring(0,file_name.indexOf("."));
			QueryWrapper<CdaSessionOffLine> queryWrapper = new QueryWrapper<>();
			queryWrapper.eq("SESSION_NO", sessionNo);
			queryWrapper.last("Limit 1");
			CdaSessionOffLine cdaSessionOffLine = cdaSessionOffLineService.getOne(queryWrapper);
			// No matching offline session means nothing is moved and the call still returns ok.
			if(null!=cdaSessionOffLine){
				// The target directory is the stored session file path without its last segment:
				// "/rec/S100/S100.fbs" gives "/rec/S100". With HTTPS not opened,
				// RPA_SESSION_FILE_NO is raised instead.
				String sessionFile = cdaSessionOffLine.getSessionFile().substring(0,cdaSessionOffLine.getSessionFile().lastIndexOf("/"));
				if(serverConfig.getHttpsOpened()){

					String httpPath = serverConfig.getHttpPath();
					sessionFile = httpPath+sessionFile;
					// The uploaded source path must exist; the target directory, prefixed with the
					// configured HTTP path, is created if missing.
					File file=new File(file_path);
					if( !file.exists()){
						throw new ISearchException(ResultStatus.FILE_NOT_EXIST);
					}
					File folder = new File(sessionFile);
					if(!folder.exists()){
						folder.mkdirs();
					}
					sessionFile = sessionFile+"/"+file_name;
					File newFile = new File(sessionFile);
					// Rejects any file name whose canonical location is not directly inside the
					// target folder, such as "../x.fbs".
					if(!folder.getCanonicalFile().equals(newFile.getCanonicalFile().getParentFile())){
						throw new IOException("Invalid file name: " + file_name);
					}
					// An existing target is deleted first, because FileUtils.moveFile refuses to
					// overwrite an existing destination.
					if(newFile.exists()){
						newFile.delete();
					}
					FileUtils.moveFile(file,newFile);
					//录制文件上传完成
					if(file_name.endsWith(".fbs")){
						cdaSessionOffLine.setStatus("waitcommit");
						cdaSessionOffLine.setModifyTime(DateUtils.getTimestamp());
						cdaSessionOffLine.setSessionFileSize(new BigDecimal(file_size));
						cdaSessionOffLineService.updateById(cdaSessionOffLine);
					}

				}else{
					throw new ISearchException(ResultStatus.RPA_SESSION_FILE_NO);
				}
			}
		} catch (IOException e) {
			logger.warn(e.getMessage());
			return ResultVo.error(e.getMessage());
		}catch (ISearchException e){
			logger.warn(e.getMessage());
			return ResultVo.error(e.getCode(),e.getMsg());
		} catch (Exception e) {
			logger.warn(e.getMessage());
			return ResultVo.error(e.getMessage());
		} finally {
			TenantContextHolder.clear();
		}
		return ResultVo.ok();
	}


	/**
	 * 视频上传完毕后请求确认接口
	 *
	 */
	@PostMapping("/upcommit")
	@ApiOperation(value = "离线录屏日志上传结束后确认", notes = "离线录屏日志上传结束后确认")
	public ResultVo<String> upcommit(@RequestHeader(value = "commtoken", required = true) String commtoken, String sessionNo, String fileSize) {

		// The token is validated only to reject bad callers; the agent itself is not used.
		checkCommToken(commtoken);

		if (StringUtils.isEmpty(sessionNo)) {
			return ResultVo.error(ResultStatus.RPA_JOB_CODE_ISNULL);
		}
		if (StringUtils.isBlank(fileSize)) {
			return ResultVo.error(ResultStatus.RPA_LIBRARY_SIZEERR);
		}

		// The service signals a size problem with the literal "failed", which becomes
		// SESSION_FILE_SIZE_NOT_EXIST; any other return value counts as success.
		String upCommitResult = robotApiService.upCommit(sessionNo, fileSize);
		if ("failed".equals(upCommitResult)) {
			return ResultVo.error(ResultStatus.SESSION_FILE_SIZE_NOT_EXIST);
		}
		return ResultVo.ok();
	}


	/**
	 * 本地运行流程
	 *
	 * @param accesstoken
	 * @param commtoken
	 * @param procCode
	 * @param procVer
	 * @return
	 */
	@PostMapping("run")
	@ApiOperation(value = "本地运行流程", notes = "本地运行流程")
	public ResultVo<?> run(@RequestHeader(value = "accesstoken", required = true) String accesstoken, @RequestHeader(value = "commtoken", required = true) String commtoken, String procCode, String procVer) {

		// The user lookup is not null-checked here; whatever findUserInToken returns goes straight
		// to robotApiService.run.
		UserDetailsVo tokenUser = findUserInToken(accesstoken);
		CdaAgent cdaAgent = checkCommToken(commtoken);

		if (StringUtils.isEmpty(procCode)) {
			return ResultVo.error(ResultStatus.PROCVERS_PROCCODE_NULL);
		}
		Map<String, Object> rpaJob = robotApiService.run(tokenUser, cdaAgent, procCode, procVer);
		// After the run is created, the agent row is marked RUNNING and its cache entry is
		// rewritten under its commtoken.
		if (null != cdaAgent) {
			UpdateWrapper<CdaAgent> updateWrapper = new UpdateWrapper<>();
			updateWrapper.eq("ID", cdaAgent.getId());
			updateWrapper.set("DATA_STATUS", RobotDataStatus.RUNNING.getCode());
			cdaAgentService.update(null, updateWrapper);
			robotApiCache.put(cdaAgent.getCommToken(), cdaAgent);
		}
		return ResultVo.ok(rpaJob);
	}


	/**
	 * 机器人手动运行流程，任务保存到服务端
	 *
	 * @param commtoken
	 * @param handSaveJobVo
	 * @return
	 */
	@PostMapping("handSaveJob")
	@ApiOperation(value = "机器人手动运行流程，任务保存到服务端", notes = "机器人手动运行流程，任务保存到服务端")
	public ResultVo<RpaJob> handSaveJob(@RequestBody HandSaveJobVo handSaveJobVo,
										@RequestHeader(value = "commtoken", required = true) String commtoken) throws Exception {

		try {
			CdaAgent cdaAgent = checkCommToken(commtoken);

			// The process code is mandatory. With no version given, the versions stored for the
			// code are sorted with ProcVerComparator and the first is used; if none exist, the
			// version stays blank.
			if(StringUtils.isBlank(handSaveJobVo.getProc_code())){
				throw new ISearchException(ResultStatus.PROCVERS_PROCCODE_NULL);
			}
			if(StringUtils.isBlank(handSaveJobVo.getProc_ver())){
				QueryWrapper<ProcessesVers> queryWrapperVers = new QueryWrapper<>();
				queryWrapperVers.eq("PROC_CODE", handSaveJobVo.getProc_code());
				List<ProcessesVers> listVers = processesVersService.list(queryWrapperVers);
				if(CollectionUtils.isNotEmpty(listVers)){
					listVers.sort(new ProcVerComparator());
					handSaveJobVo.setProc_ver(listVers.get(0).getProcVer());
				}
			}

			// Scenes agents may start only processes granted to their extended agent number for
			// that code and version; otherwise SCENES_ROBOT_PROC_HAS_NO_GRANT.
			if("scenes".equals(cdaAgent.getAgentType())){
				Boolean hasSceneProcGrant = scenesAgentProcService.hasSceneProcGrant(cdaAgent.getExtendAgentNo(), handSaveJobVo.getProc_code(), handSaveJobVo.getProc_ver());
				if(!hasSceneProcGrant){
					throw new ISearchException(ResultStatus.SCENES_ROBOT_PROC_HAS_NO_GRANT);
				}
			}


			// saveJob only builds the RpaJob, and rpaJobService.save persists it. The agent is
			// marked RUNNING only when it has a non-blank uncode.
			RpaJob job = robotApiService.saveJob(handSaveJobVo, cdaAgent);
			rpaJobService.save(job);
			if (null != cdaAgent && StringUtils.isNotBlank(cdaAgent.getAgentUncode())) {
				UpdateWrapper<CdaAgent> updateWrapper = new UpdateWrapper<>();
				updateWrapper.eq("ID", cdaAgent.getId());
				updateWrapper.set("DATA_STATUS", RobotDataStatus.RUNNING.getCode());
				cdaAgentService.update(null, updateWrapper);
				robotApiCache.put(cdaAgent.getCommToken(), cdaAgent);
			}

			return ResultVo.ok(job);
		} catch (ISearchException e) {
            return ResultVo.error(e.getCode(), e.getMessage());
        } catch (Exception e) {
			log.warn("机器人手动运行流程失败：{}", e.getMessage());
		}
		return ResultVo.error();
	}


	/**
	 * 校验机器人账号的有效性
	 *
	 * @param commToken
	 * @return
	 */
	protected CdaAgent checkCommToken(String commToken) {
		// Uses the one-argument overload; the unbind, queryAssistAlias and runParam endpoints call
		// robotSimpleService directly, the first two with the two-argument overload and false.
		return robotSimpleService.checkCommToken(commToken);
	}

	/**
	 * 机器人身份切换
	 */
	@PostMapping("/switching")
	@ApiOperation(value = "机器人身份切换", notes = "机器人身份切换")
	public ResultVo<String> robotIdentitySwitching(@RequestHeader(value = "commtoken", required = true) String commToken, @RequestBody Map<String, Object> map) {
		// The raw JSON body is passed unchanged, with the token and agent, to
		// robotApiService.robotIdentity, and a fixed success message is returned.
		CdaAgent cdaAgent = checkCommToken(commToken);
		robotApiService.robotIdentity(commToken, cdaAgent, map);
		return new ResultVo<>(ResultStatus.SUCCESS.getCode(), "机器人身份切换成功");
	}
	
	@GetMapping("/identitys")
	@ApiOperation(value = "获取机器人用户身份", notes = "获取机器人用户身份")
	public ResultVo<?> getRobotIdentity(@RequestHeader(value = "commtoken", required = true) String commToken) {
		// After validation the agent is read directly from robotApiCache. Several cases return ok
		// with no data: managers, agents without a type, on client series "RPA20.5" anything but a
		// non-manager "robot", elsewhere anything but "assistant", and agents whose number matches
		// no user name.
		checkCommToken(commToken);
		CdaAgent cdaAgent = robotApiCache.get(commToken);
		if(cdaAgent.getIsManager())  return ResultVo.ok();
		if(StringUtils.isBlank(cdaAgent.getAgentType())) return ResultVo.ok();
		if("RPA20.5".equals(cdaAgent.getClientSeries())){
			if(!"robot".equals(cdaAgent.getAgentType()) || Boolean.TRUE.equals(cdaAgent.getIsManager())) return ResultVo.ok();
		}else{
			if(!"assistant".equals(cdaAgent.getAgentType()) ) return ResultVo.ok();
		}
		//判断用户是否存在
		QueryWrapper<User> queryWrapper = new QueryWrapper<>();
		queryWrapper.eq("USER_NAME",cdaAgent.getAgentNo());
		queryWrapper.last("Limit 1");
		User user = userService.getOne(queryWrapper);
		if(user==null) return ResultVo.ok();
		// Outside the "factory" platform only the entry whose raw menuName is "manager" is kept.
		// The filter runs before translation, so it compares untranslated names.
		List<Map<String, Object>> list = cdaAgentService.getRobotIdentitys(cdaAgent.getAgentNo());
		//非factory平台只保留manager身份
		if(!licenseCache.findPlatFormType().equals("factory")){
			list.removeIf(menu -> !menu.get("menuName").equals("manager"));
		}
		// Marks the entry whose id equals the agent's identity as current. Names starting with the
		// HEAD_VO_STATUS key are message keys and are replaced with their localized text.
		for (Map<String, Object> map : list) {
			if(map.get("id").equals(cdaAgent.getIdentity())){
				map.put("current",true);
			}else{
				map.put("current",false);
			}
			if(StringUtils.isNotBlank(map.get("menuName").toString())
					&& map.get("menuName").toString().startsWith(I18nKeyEnums.HEAD_VO_STATUS.getKey())) {
				map.put("menuName", SpringUtils.getMessage(map.get("menuName").toString()));
			}
		}
		return ResultVo.ok(list);
	}

	/**
	 * 新绑定机器人
	 *
	 * @param accessToken
	 * @param bindCdaAgentVo
	 * @return
	 */
	@Deprecated
	@PostMapping("/newBindlic")
	@ApiOperation(value = "绑定机器人", notes = "绑定机器人")
	public ResultVo<Map<String, Object>> newRobotsBind(@RequestHeader(value = "accesstoken", required = true) String accessToken, BindCdaAgentVo bindCdaAgentVo) {
		// The org code is optional but must exist when given, and the alias may be at most 128
		// characters. Both checks run before entity validation and binding.
		UserDetailsVo userVo = findUserInToken(accessToken);
		if (null == userVo) {
			return ResultVo.error(ResultStatus.TOKEN_NOT_EXITS);
		}
		if (StringUtils.isNotBlank(bindCdaAgentVo.getOrg_code())) {
			QueryWrapper<OrgDef> orgQuery = new QueryWrapper<>();
			orgQuery.eq("ORG_CODE", bindCdaAgentVo.getOrg_code());
			List<OrgDef> orgDefList = orgDefService.list(orgQuery);
			if (null == orgDefList || orgDefList.isEmpty()) {
				return ResultVo.error(ResultStatus.ORG_NOT_EXITS);
			}
		}
		if (StringUtils.isNotBlank(bindCdaAgentVo.getAgent_alias()) && bindCdaAgentVo.getAgent_alias().length() > 128) {
			return ResultVo.error(ResultStatus.ROBOT_ALIAS_ERROR);
		}
		ValidatorUtils.validateEntity(bindCdaAgentVo, AddGroup.class);
		Map<String, Object> resultMap = licenseService.robotsHandBind(bindCdaAgentVo, userVo);

		return ResultVo.ok(resultMap);
	}


	@GetMapping("/queryOwnInfo")
	@ApiOperation(value = "机器人获取自身信息接口（新）", notes = "机器人获取自身信息接口（新）")
	public ResultVo<GetRobotInfoVo> queryTerminalInfo(@RequestHeader(value = "accesstoken", required = true) String accesstoken,
													  @ApiParam(value = "终端类型") @RequestParam(name = "robotType") String robotType,
													  @ApiParam(value = "机器码") @RequestParam(name = "agentDcode") String agentDcode) {
		// The caller must hold MANAGERS to query as "robot". Robots are found by agent number from
		// agentDcode, which must then be non-blank. Assistants and studios are found by the token
		// user's name and agent type. Any other robotType finds no agent and falls into the
		// not-found branch.
		if (StringUtils.isBlank(robotType)) {
			return ResultVo.error(ResultStatus.NULL_PARAM);
		}
		GetRobotInfoVo agentInfoMap = new GetRobotInfoVo();
		UserDetailsVo tokenUser = findUserInToken(accesstoken);
		if (null == tokenUser) {
			return ResultVo.error(ResultStatus.TOKEN_NOT_EXITS);
		}
		List<Menu> idenList = tokenUser.getIdenMenuList();
		List<Long> idenIds = new ArrayList<>();
		idenList.forEach(menu -> idenIds.add(menu.getId()));
		//如果使用的归属类型为"机器人",判断用户是否有机器人管理身份
		if("robot".equals(robotType)){
			if(!idenIds.contains(Menu.MANAGERS)){
				return ResultVo.error(ResultStatus.USER_NO_MANAGER_ROBOT);
			}
		}

		CdaAgent cdaAgent = null;
		//如果使用的终端类型为机器人,根据机器人码agentDcode查询
		if ("robot".equals(robotType)) {
			if(StringUtils.isBlank(agentDcode)){
				return ResultVo.error(ResultStatus.NULL_PARAM);
			}
			cdaAgent = cdaAgentService.getByAgentNo(agentDcode);
		}
		//如果使用的终端类型为"助手",根据用户名，终端类型查询
		else if ("assistant".equals(robotType)) {
			QueryWrapper<CdaAgent> assQueryWrapper = new QueryWrapper<>();
			assQueryWrapper.eq("agent_no", tokenUser.getUserName());
			assQueryWrapper.eq("agent_type", "assistant");
			assQueryWrapper.last("Limit 1");
			cdaAgent = cdaAgentService.getOne(assQueryWrapper);
		}
		//如果使用的终端类型为"设计器",根据用户名，终端类型查询
		else if ("studio".equals(robotType)) {
			QueryWrapper<CdaAgent> assQueryWrapper = new QueryWrapper<>();
			assQueryWrapper.eq("agent_no", tokenUser.getUserName());
			assQueryWrapper.eq("agent_type", "studio");
			assQueryWrapper.last("Limit 1");
			cdaAgent = cdaAgentService.getOne(assQueryWrapper);
		}
		// For a found agent, each of alias, org code and current org name falls back to the token
		// user's value when the agent's own value is blank.
		if (cdaAgent != null) {
			//查询到终端
			agentInfoMap.setId(cdaAgent.getId());

			//如果终端别名不为空，返回终端别名,否则返回用户姓名
			if (StringUtils.isNotBlank(cdaAgent.getAgentAlias())) {
				agentInfoMap.setAgentAlias(cdaAgent.getAgentAlias());
			} else {
				agentInfoMap.setAgentAlias(tokenUser.getUserAlias());
			}

			//如果终端机构码不为空,返回终端机构码,否则返回登录用的机构码
			if (StringUtils.isNotBlank(cdaAgent.getOrgCode())) {
				agentInfoMap.setOrgCode(cdaAgent.getOrgCode());
			} else {
				agentInfoMap.setOrgCode(tokenUser.getOrgCode());
			}

			//如果终端进入的当前机构名称不为空，返回当前机构名称,否则返回登录用户的机构名称
			if (StringUtils.isNotBlank(cdaAgent.getCurOrgName())) {
				agentInfoMap.setCurOrgName(cdaAgent.getCurOrgName());
			} else {
				agentInfoMap.setCurOrgName(tokenUser.getOrgName());
			}

			//如果终端类型为"助手"
			if ("assistant".equals(robotType)) {
				// A stored identity is named by the first matching Menu check, in the order
				// manager, developer, owner, apply. Without one, the user's identity menus are
				// ranked ASPPLY_USER, DEVELOPERS, OWNERRS, MANAGERS as in agentSave, and if none
				// match the identity stays unset.
				if (cdaAgent.getIdentity() != null) {
					//助手身份ID
					agentInfoMap.setIdenId(cdaAgent.getIdentity());
					//获取助手身份
					if (Menu.hasManager(cdaAgent.getIdentity())) {
						agentInfoMap.setIdenName(SpringUtils.getMessage("vo.status.menu_manager"));
					} else if (Menu.hasDeveloper(cdaAgent.getIdentity())) {
						agentInfoMap.setIdenName(SpringUtils.getMessage("vo.status.menu_developer"));
					} else if (Menu.hasOwner(cdaAgent.getIdentity())) {
						agentInfoMap.setIdenName(SpringUtils.getMessage("vo.status.menu_owner"));
					} else if (Menu.hasApplyUser(cdaAgent.getIdentity())) {
						agentInfoMap.setIdenName(SpringUtils.getMessage("vo.status.menu_apply"));
					}
				} else {
					//如果助手身份为空,使用用户最高权限
					//获取用户的身份
					List<Menu> menus = tokenUser.getIdenMenuList();
					List<Long> idens = new ArrayList<>();
					for (Menu i : menus) {
						idens.add(i.getId());
					}
					if (idens.contains(Menu.ASPPLY_USER)) {
						agentInfoMap.setIdenId(Menu.ASPPLY_USER);
						//设置身份名称
						agentInfoMap.setIdenName(SpringUtils.getMessage("vo.status.menu_apply"));
					} else if (idens.contains(Menu.DEVELOPERS)) {
						agentInfoMap.setIdenId(Menu.DEVELOPERS);
						//设置身份名称
						agentInfoMap.setIdenName(SpringUtils.getMessage("vo.status.menu_developer"));
					} else if (idens.contains(Menu.OWNERRS)) {
						agentInfoMap.setIdenId(Menu.OWNERRS);
						//设置身份名称
						agentInfoMap.setIdenName(SpringUtils.getMessage("vo.status.menu_owner"));
					} else if (idens.contains(Menu.MANAGERS)) {
						agentInfoMap.setIdenId(Menu.MANAGERS);
						//设置身份名称
						agentInfoMap.setIdenName(SpringUtils.getMessage("vo.status.menu_manager"));
					}
				}
			}
			//如果终端类型为"设计器",获取开发者身份
			if ("studio".equals(robotType)) {
				// A studio without a stored identity gets DEVELOPERS only if the user holds it;
				// otherwise no identity is returned.
				if (cdaAgent.getIdentity() != null) {
					//终端身份ID
					agentInfoMap.setIdenId(cdaAgent.getIdentity());
					//获取终端身份名称
					if (Menu.hasManager(cdaAgent.getIdentity())) {
						agentInfoMap.setIdenName(SpringUtils.getMessage("vo.status.menu_manager"));
					} else if (Menu.hasDeveloper(cdaAgent.getIdentity())) {
						agentInfoMap.setIdenName(SpringUtils.getMessage("vo.status.menu_developer"));
					} else if (Menu.hasOwner(cdaAgent.getIdentity())) {
						agentInfoMap.setIdenName(SpringUtils.getMessage("vo.status.menu_owner"));
					} else if (Menu.hasApplyUser(cdaAgent.getIdentity())) {
						agentInfoMap.setIdenName(SpringUtils.getMessage("vo.status.menu_apply"));
					}
				} else {
					//如果设计器身份为空,获取用户的身份
					if (tokenUser.hasIden(Menu.DEVELOPERS)) {
						agentInfoMap.setIdenId(Menu.DEVELOPERS);
						//设置身份名称
						agentInfoMap.setIdenName(SpringUtils.getMessage("vo.status.menu_developer"));
					}
				}
			}
		} else {
			// A missing agent is an error for assistant and studio. For robot and for unrecognized
			// types a placeholder is returned instead: no id, the machine code as alias, and the
			// user's org.
			if ("assistant".equals(robotType)) {
				return ResultVo.error(ResultStatus.NO_ASSISTANT_ACCESS_TO_CURRENT_USER);
			}
			if ("studio".equals(robotType)) {
				return ResultVo.error(ResultStatus.NO_DESIGNER_ACCESS_TO_CURRENT_USER);
			}
			//未查询到终端
			agentInfoMap.setId(null);
			//终端别名为机器码
			agentInfoMap.setAgentAlias(agentDcode);
			//机构码为登录用户的机构码
			agentInfoMap.setOrgCode(tokenUser.getOrgCode());
			//机构名称为登录用户的机构名称
			agentInfoMap.setCurOrgName(tokenUser.getOrgName());
		}
		//获取当前平台的license
		if("robot".equals(robotType)){
			// Reported license totals are clamped: with no platform license or a negative total,
			// the value is 0, so a stored total of -1 is reported as 0.
			License platLic = licenseCache.findPlatLic();
			Integer totalScenes = platLic!=null && platLic.getTotalScenes()>=0 ? platLic.getTotalScenes() : 0;
			Integer totalRobots = platLic!=null && platLic.getTotalRobots()>=0 ? platLic.getTotalRobots() : 0;
			agentInfoMap.setTotalScenes(totalScenes);
			agentInfoMap.setTotalRobots(totalRobots);
		}
		return ResultVo.ok(agentInfoMap);

	}


	/**
	 * 机器人获取部门树
	 *
	 * @param accesstoken
	 * @return
	 */
	@GetMapping("/deptTree")
	@ApiOperation(value = "机器人获取部门树", notes = "机器人获取部门树")
	public ResultVo<?> deptTree(@RequestHeader("accesstoken") String accesstoken) {
		UserDetailsVo user = findUserInToken(accesstoken);
		if (null == user) {
			return ResultVo.error(ResultStatus.TOKEN_NOT_EXITS);
		}
		// Returns the org tree from the token user's own org code.
		List<OrgVo> orgDefList = robotApiService.orgDefList(user.getOrgCode());
		return ResultVo.ok(orgDefList);
	}


	/**
	 * 后台机器人信息保存
	 *
	 * @param accesstoken
	 * @param rpaRobotVo
	 * @return
	 */
	@NoRepeatSubmit
	@PostMapping("saveRobot")
	@ApiOperation(value = "后台机器人信息保存", notes = "后台机器人信息保存")
	public ResultVo<?> stuProcImport(@RequestHeader(value = "accesstoken", required = true) String accesstoken, @RequestBody RpaRobotVo rpaRobotVo) {
		// The agent type defaults to "robot". An id looks the agent up by id and type; otherwise
		// the first agent with the same machine code and type is used.
		UserDetailsVo userVo = findUserInToken(accesstoken);
		if (null == userVo) {
			return ResultVo.error(ResultStatus.TOKEN_NOT_EXITS);
		}
		CdaAgent cdaAgent = null;
		if (StringUtil.isEmpty(rpaRobotVo.getAgentType())) {
			rpaRobotVo.setAgentType("robot");
		}
		if (null != rpaRobotVo.getId()) {
			QueryWrapper<CdaAgent> queryWrapper = new QueryWrapper<>();
			queryWrapper.eq("id", rpaRobotVo.getId());
			queryWrapper.eq("agent_type", rpaRobotVo.getAgentType());
			queryWrapper.last("Limit 1");
			cdaAgent = cdaAgentService.getOne(queryWrapper);
		} else {
			QueryWrapper<CdaAgent> queryWrapper = new QueryWrapper<>();
			queryWrapper.eq("agent_dcode", rpaRobotVo.getAgentDcode());
			queryWrapper.eq("agent_type", rpaRobotVo.getAgentType());
			List<CdaAgent> list = cdaAgentService.list(queryWrapper);
			if (CollectionUtils.isNotEmpty(list)) {
				cdaAgent = list.get(0);
			}
		}
		// An agent that is not found is built fresh: its number is the machine code, it is a
		// manager, status 0, unbound, with an identity ranked as in agentSave. Scenes agents get a
		// "SCENES_" prefix, so code "ABC" becomes "SCENES_ABC". saveAssistant persists it.
		if (null == cdaAgent) {
			cdaAgent = new CdaAgent();
			cdaAgent.setAgentNo(rpaRobotVo.getAgentDcode());
			cdaAgent.setAgentType(rpaRobotVo.getAgentType());
			cdaAgent.setIsManager(true);
			cdaAgent.setRpaUserName(userVo.getUserName());
			//部门
			cdaAgent.setOrgCode(userVo.getOrgCode());
			cdaAgent.setStatus(0);
			cdaAgent.setWinStatus(HkWinStatus.UNBIND.getCode());
			//获取用户的身份
			List<Menu> menus = userVo.getIdenMenuList();
			List<Long> idens = new ArrayList<>();
			Long identity = Menu.MANAGERS;
			for (Menu i : menus) {
				idens.add(i.getId());
			}
			if (idens.contains(Menu.ASPPLY_USER)) {
				identity = Menu.ASPPLY_USER;
			} else if (idens.contains(Menu.DEVELOPERS)) {
				identity = Menu.DEVELOPERS;
			} else if (idens.contains(Menu.OWNERRS)) {
				identity = Menu.OWNERRS;
			} else if (idens.contains(Menu.MANAGERS)) {
				identity = Menu.MANAGERS;
			}
			cdaAgent.setIdentity(identity);
			if ("scenes".equals(cdaAgent.getAgentType())) {
				cdaAgent.setAgentNo("scenes".toUpperCase()+"_"+cdaAgent.getAgentNo());
			}
		}
		// The agent version is required; the check runs only after the lookup, so a missing
		// version is reported even for an existing agent.
		if (StringUtils.isEmpty(rpaRobotVo.getAgentVersion())) {
			return ResultVo.error(ResultStatus.ASSISTANT_VERSION_IS_NULL);
		}
		RpaRobot assistant = cdaAgentService.saveAssistant(cdaAgent, userVo, rpaRobotVo);
		return ResultVo.ok(assistant);
	}

	@GetMapping("/queryAssistAlias")
	@ApiOperation(value = "获取助手别名", notes = "获取助手别名")
	public ResultVo<String> queryAssistAlias(@RequestHeader(value = "commtoken", required = true) String commToken) {
		// Uses the two-argument token check with false. The alias is returned when set, and
		// otherwise the result is ok with null data.
		CdaAgent cdaAgent = robotSimpleService.checkCommToken(commToken, false);
		String agentAlias = null;
		if (null != cdaAgent) {
			//如果有助手别名,返回助手别名
			if(StringUtils.isNotBlank(cdaAgent.getAgentAlias())){
				agentAlias = cdaAgent.getAgentAlias();
			}
		} else {
			ResultVo.error(ResultStatus.COMMTOKEN_INVALID);
		}
		return ResultVo.ok(agentAlias);
	}

	/**
	 * 机器人修改自身别名
	 *
	 * @param commtoken
	 * @param robotAliasVo
	 * @return
	 */
	@PutMapping("modifyAlias")
	@ApiOperation(value = "修改助手别名", notes = "修改助手别名")
	public ResultVo<?> modifyAlias(@RequestHeader(value = "commtoken", required = true) String commtoken, @RequestBody RobotAliasVo robotAliasVo) {
		// A blank alias falls back to the agent's machine code. The 128-character limit is checked
		// after that fallback, so an overlong machine code is rejected as well. Only the
		// AGENT_ALIAS column is written, and the cache is refreshed only for agents that have a
		// commtoken.
		CdaAgent cdaAgent = checkCommToken(commtoken);
		if (StringUtils.isBlank(robotAliasVo.getAgentAlias())) {
			robotAliasVo.setAgentAlias(cdaAgent.getAgentDcode());
			cdaAgent.setAgentAlias(robotAliasVo.getAgentAlias());
		} else {
			cdaAgent.setAgentAlias(robotAliasVo.getAgentAlias());
		}
		if (robotAliasVo.getAgentAlias().length() > 128) {
			//别名名称过长
			return ResultVo.error(ResultStatus.RPA_AGENT_ALIAS);
		}
		UpdateWrapper<CdaAgent> updateWrapper = new UpdateWrapper<>();
		updateWrapper.eq("ID", cdaAgent.getId());
		updateWrapper.set("AGENT_ALIAS", robotAliasVo.getAgentAlias());
		cdaAgentService.update(null, updateWrapper);
		if(StringUtils.isNotBlank(cdaAgent.getCommToken())) {
			//更新缓存
			robotApiCache.put(cdaAgent.getCommToken(), cdaAgent);
		}

		return ResultVo.ok();
	}
	/**
	 * 机器人修改自身别名
	 *
	 * @param commtoken
	 * @param robotAliasVo
	 * @return
	 */
	@PostMapping("modifyAlias")
	@ApiOperation(value = "修改助手别名", notes = "修改助手别名")
	public ResultVo<?> postModifyAlias(@RequestHeader(value = "commtoken", required = true) String commtoken, @RequestBody RobotAliasVo robotAliasVo) {
		// Same alias update as the PUT route, including the machine-code fallback and the
		// 128-character limit.
		CdaAgent cdaAgent = checkCommToken(commtoken);
		if (StringUtils.isBlank(robotAliasVo.getAgentAlias())) {
			robotAliasVo.setAgentAlias(cdaAgent.getAgentDcode());
			cdaAgent.setAgentAlias(robotAliasVo.getAgentAlias());
		} else {
			cdaAgent.setAgentAlias(robotAliasVo.getAgentAlias());
		}
		if (robotAliasVo.getAgentAlias().length() > 128) {
			//别名名称过长
			return ResultVo.error(ResultStatus.RPA_AGENT_ALIAS);
		}
		UpdateWrapper<CdaAgent> updateWrapper = new UpdateWrapper<>();
		updateWrapper.eq("ID", cdaAgent.getId());
		updateWrapper.set("AGENT_ALIAS", robotAliasVo.getAgentAlias());
		cdaAgentService.update(null, updateWrapper);
		if(StringUtils.isNotBlank(cdaAgent.getCommToken())) {
			robotApiCache.put(cdaAgent.getCommToken(), cdaAgent);
		}

		return ResultVo.ok();
	}

	@GetMapping("runParam")
	@ApiOperation(value = "获取运行参数", notes = "获取运行参数")
	public ResultVo<Object> runParams(
			@RequestHeader(value = "commtoken", required = true) String commToken,
			String procCode,
			String procVer
	) throws IOException {
		// Both process code and version are checked before the token, so missing parameters are
		// reported even when the token is invalid.
		if(StringUtils.isBlank(procCode)){
			throw new ISearchException(ResultStatus.PROCVERS_PROCCODE_NULL);
		}
		if(StringUtils.isBlank(procVer)){
			throw new ISearchException(ResultStatus.PROCVERS_VERS_NULL);
		}
		robotSimpleService.checkCommToken(commToken);
		return ResultVo.ok(robotApiService.runParams(procCode,procVer));
	}
}
