/*
 * Serves the process-assistant endpoints under the proc path. Each handler resolves the caller
 * from the accesstoken header through findUserInToken, and most handlers replace the request's
 * user id and org code with the token's values before calling the process, job or agent services.
 * The list, job-list and statistics handlers return data scoped to that user. The agent handlers
 * count free factory robots (manager agents) or look for the user's own robots, filtering by
 * client series and operating system, and two of them store a no-robot record when nothing is
 * free. Export reuses the same processesList call as the list endpoints to fill an ExportData.
 */
package com.calvizo.apply.controller;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.calvizo.apply.model.vo.FacAgentVo;
import com.calvizo.common.ResultStatus;
import com.calvizo.common.ResultVo;
import com.calvizo.common.base.controller.PageController;
import com.calvizo.common.base.query.PageResult;
import com.calvizo.common.exception.ISearchException;
import com.calvizo.common.export.dom.ExportData;
import com.calvizo.common.export.dom.TableTitle;
import com.calvizo.common.operationLog.OperateLog;
import com.calvizo.common.util.DateUtils;
import com.calvizo.config.CompliantConfig;
import com.calvizo.rpa.enums.RobotDataStatus;
import com.calvizo.rpa.enums.RpaJobStatus;
import com.calvizo.rpa.model.CdaAgent;
import com.calvizo.rpa.model.Processes;
import com.calvizo.rpa.model.RpaJob;
import com.calvizo.rpa.model.TRpaNoRobot;
import com.calvizo.rpa.model.vo.ProcessesVo;
import com.calvizo.rpa.model.vo.RpaJobVo;
import com.calvizo.rpa.service.CdaAgentService;
import com.calvizo.rpa.service.ProcessesService;
import com.calvizo.rpa.service.RpaJobService;
import com.calvizo.rpa.service.RpaNoRabotService;
import com.calvizo.rpa.utils.ClientVerUtils;
import com.calvizo.sauth.model.vo.UserDetailsVo;

import io.swagger.annotations.ApiOperation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * log, findUserInToken, addDesc and exportDatas are not declared here, so they come from
 * PageController; the mapping prefix is read from the apiprefix-apply property.
 */
@RestController
@RequestMapping("/${apiprefix-apply}/proc")
public class UserProcessController extends PageController {

	/**
	 * Process lookups by code, paged process lists and overview statistics.
	 */
	@Autowired
	private ProcessesService processesService;
	@Autowired
	private CdaAgentService cdaAgentService;
	@Autowired
	private RpaJobService rpaJobService;
	/**
	 * Stores the no-robot records written when an availability check finds nothing free.
	 */
	@Autowired
	private RpaNoRabotService rpaNoRabotService;

	@PostMapping("/list")
	@ApiOperation(value = "使用者推荐流程", notes = "使用者推荐流程")
	public ResultVo<?> scheduleList(@RequestHeader("accesstoken") String accessToken, ProcessesVo processesVo) {
		log.info("使用者推荐流程");
		try {
			//获取用户登录信息
			UserDetailsVo userVo = findUserInToken(accessToken);
			String loginUserOrgCode = userVo.getOrgCode();
			Long loginUserId = userVo.getId();
			processesVo.setOrgCode(loginUserOrgCode);
			processesVo.setUserId(loginUserId);
			PageResult<Processes> result = processesService.processesList(processesVo, userVo);
			return ResultVo.ok(result);
		} catch (Exception e) {
			log.warn(e);
			return ResultVo.error();
		}
	}

	@PostMapping("/joblist")
	@ApiOperation(value = "即将开始任务", notes = "即将开始任务")
	public ResultVo<?> pendingJobList(@RequestHeader("accesstoken") String accessToken,RpaJobVo jobVo) {
		log.info("即将开始任务");
		try {
			UserDetailsVo tokenUser = findUserInToken(accessToken);
			// A missing user is reported as TOKEN_NOT_EXITS instead of falling through to the
			// generic error.
			if (null == tokenUser) {
				return ResultVo.error(ResultStatus.TOKEN_NOT_EXITS);
			}
			jobVo.setUserId(tokenUser.getId());
			// The user name is wrapped in dashes, e.g. ops01 becomes -ops01-, the same form the
			// stack endpoint puts first in its list.
			jobVo.setUserName("-"+tokenUser.getUserName()+"-");
			jobVo.setOrgCode(tokenUser.getOrgCode());
			PageResult<RpaJob> result = rpaJobService.pendingJobList(jobVo);
			return ResultVo.ok(result);
		} catch (Exception e) {
			log.warn(e);
			return ResultVo.error();
		}
	}
	
	/**
	 * There is no try/catch here, so exceptions from the statistics service leave the method; the
	 * service builds the whole ResultVo.
	 */
	@PostMapping("/stack")
	@ApiOperation(value = "运行概览统计数据", notes = "运行概览统计数据")
	public ResultVo<?> stack(@RequestHeader("accesstoken") String accessToken,ProcessesVo query) {
		log.info("运行概览统计数据：{}", query);
		UserDetailsVo tokenUser = findUserInToken(accessToken);
		if(null == tokenUser){
			return ResultVo.error(ResultStatus.TOKEN_NOT_EXITS);
		}
		// The list starts with the dashed user name; the loops below append the dash-terminated
		// prefixes of the org code.
		List<String> orgAndUserList = new ArrayList<String>();
		orgAndUserList.add("-"+tokenUser.getUserName() +"-");
		String oldOrgCode = tokenUser.getOrgCode();
		String orgCode = tokenUser.getOrgCode();
		if (StringUtils.isNotBlank(orgCode)) {
			//按"-"分段，依次取出各级上级机构编码前缀
			int count = 1;
			// count ends as dashes plus one: for A-B-C the loop strips to B-C, then C, giving 3.
			while (orgCode.indexOf("-") != -1) {
				orgCode = orgCode.substring(orgCode.indexOf("-") + 1, orgCode.length());
				count = count + 1;
			}
			Matcher slashMatcher = Pattern.compile("-").matcher(oldOrgCode);
			int index = 0;
			// Each dash match yields the text before it plus a dash. index never exceeds the dash
			// count, so every match passes the check: A-B-C adds A- and A-B-, a leading dash gives
			// an empty prefix that is skipped, and a code without dashes adds nothing.
			while (slashMatcher.find()) {
				if (++index < count) {
					String code = oldOrgCode.substring(0, slashMatcher.start());
					if (StringUtils.isNotBlank(code)) {
						orgAndUserList.add(code+"-");
					}
				}
			}
		}
		// The query gets the full org code from the token, since the local orgCode was cut down by
		// the first loop.
		query.setOrgAndUserList(orgAndUserList);
		query.setUserId(tokenUser.getId());
		query.setOrgCode(tokenUser.getOrgCode());
		return processesService.getStatisticalData(query);
	}

	/**
	 * Returns a map of status and msg; status turns true only when at least one matching factory
	 * robot is free. Any failure, including the ISearchException for an unknown process, is caught
	 * below and returned as a generic error.
	 */
	@PostMapping("/agent")
	@ApiOperation(value = "机器人工厂是否有可用机器人", notes = "机器人工厂是否有可用机器人")
	public ResultVo<?> agentCount(@RequestHeader("accesstoken") String accessToken,String procCode,String procVer) {
		try {
			Map<String, Object> result = new HashMap<>();
			result.put("status", false);
			result.put("msg", null);
			//根据流程查看时候有运行中或等待中的任务
			UserDetailsVo userVo = this.findUserInToken(accessToken);
			String userOrgCode = userVo.getOrgCode();
			QueryWrapper<RpaJob> queryJob=new QueryWrapper<>();
			// A job belongs to the caller when JOB_TYPE equals the user name; the nested and()
			// keeps the STATUS or-pair in its own parentheses, so code, version and user apply to
			// both statuses.
			queryJob.eq("PROC_CODE",procCode)
					.eq("PROC_VER",procVer)
					.eq("JOB_TYPE",userVo.getUserName())
					.and(wrapper->wrapper.eq("STATUS", RpaJobStatus.PENDING.getCode())
							.or().eq("STATUS",RpaJobStatus.RUNNING.getCode()));
			Long countRunPending = rpaJobService.count(queryJob);
			if (countRunPending > 0) {
				return ResultVo.error(ResultStatus.PROC_ISEXIST_PENDDING_RUNNING);
			}
			Processes processes = processesService.queryByCode(procCode);
			if(processes == null){
				throw new ISearchException(ResultStatus.EXT_PROCESS_NOT_FIND);
			}
			String clientSeries = processes.getClientSeries();
			QueryWrapper<CdaAgent> query = new QueryWrapper<CdaAgent>();
			query.eq("data_status", "free");
			// likeRight gives org_code LIKE 'userOrg%', so agents in the user's org and in any org
			// whose code extends it are counted.
			query.likeRight("org_code", userOrgCode);
			query.eq("is_manager", true);
			// Compliant mode accepts the process series or a later one via addQuerySeries, strict
			// mode needs the exact series, and any other value leaves series unfiltered apart from
			// the warning.
			if (CompliantConfig.COMPLIANT_MODE.equals(processes.getCompliant())){
				addQuerySeries(query, clientSeries);
			}else if(CompliantConfig.STRICT_MODE.equals(processes.getCompliant())){
				query.eq("CLIENT_SERIES",clientSeries);
			}else {
				log.warn("【机器人工厂是否有可用机器人】兼容模式筛选机器人失败，流程兼容模式为空");
			}
			// A null operating system on the process is matched as 0.
			query.eq("operating_system",processes.getOperatingSystem() == null ? 0 :processes.getOperatingSystem());
			Long count = cdaAgentService.count(query);
			if (count != 0) {
				result.put("status", true);
				result.put("msg", ResultStatus.ROBOTS_FACTORY_RUN.getMsg());
			} else {
				//没有可用机器人时，记录一条无机器人记录
				TRpaNoRobot rpaNoRobot = new TRpaNoRobot();
				rpaNoRobot.setUserId(userVo.getId());
				rpaNoRobot.setUserName(userVo.getUserName());
				rpaNoRobot.setUserInde(userVo.getCurIdenMenu().getId());
				rpaNoRobot.setProcCode(procCode);
				Processes procss = processesService.queryByCode(procCode);
				rpaNoRobot.setProcName(procss.getProcName());
				rpaNoRobot.setProcVer(procVer);
				rpaNoRobot.setOrgCode(userOrgCode);
				rpaNoRobot.setCurOrgName(userVo.getOrgName());
				rpaNoRobot.setDoType("back");
				rpaNoRobot.setCreateTime(DateUtils.getTimestamp());
				rpaNoRobot.setModifyTime(DateUtils.getTimestamp());
				// The record carries the caller's id, name, current identity menu id, org and both
				// timestamps; status stays false and only the message changes.
				rpaNoRabotService.save(rpaNoRobot);
				result.put("msg", ResultStatus.NO_ROBOTS_FACTORY_RUN.getMsg());
			}
			return ResultVo.ok(result);
		} catch (Exception e) {
			log.warn(e);
			return ResultVo.error();
		}
	}

	/**
	 * Checks the caller's own robots: status starts true and stays true only when a free
	 * non-manager robot whose AGENT_NO equals the user name matches the series and OS. The log
	 * description is set before any check runs.
	 */
	@PostMapping("/myAgent")
	@OperateLog(module = OperateLog.Module.APPLY_HELPER,type = OperateLog.Type.CREATE)
	public ResultVo<?> myAgentCount(@RequestHeader("accesstoken") String accessToken,String procCode,String procVer) {
		addDesc(OperateLog.Desc.ROBOT_WORKER_ROBOTS_AVAILABLE.getDesc());
		try {
			UserDetailsVo userVo = this.findUserInToken(accessToken);
			String userName = userVo.getUserName();
			Map<String, Object> result = new HashMap<>();
			result.put("status", true);
			result.put("msg", null);
			//流程下没有可执行的任务，才能执行
			QueryWrapper<RpaJob> queryJob=new QueryWrapper<>();
			queryJob.eq("PROC_CODE",procCode)
					.eq("PROC_VER",procVer)
					.eq("JOB_TYPE",userName)
					.and(wrapper->wrapper.eq("STATUS", RpaJobStatus.PENDING.getCode())
							.or().eq("STATUS",RpaJobStatus.RUNNING.getCode()));
			Long countRunPending = rpaJobService.count(queryJob);
			if (countRunPending > 0) {
				return ResultVo.error(ResultStatus.PROC_ISEXIST_PENDDING_RUNNING);
			}
			Processes processes = processesService.queryByCode(procCode);
			if(processes == null){
				throw new ISearchException(ResultStatus.EXT_PROCESS_NOT_FIND);
			}
			String clientSeries = processes.getClientSeries();
			QueryWrapper<CdaAgent> queryWrapper = new QueryWrapper<CdaAgent>();
			queryWrapper.eq("DATA_STATUS", "free");
			queryWrapper.eq("AGENT_NO", userName);
			queryWrapper.eq("IS_MANAGER", false);
			queryWrapper.eq("CLIENT_SERIES",clientSeries);
			queryWrapper.eq("AGENT_TYPE","robot");
			queryWrapper.eq("operating_system",processes.getOperatingSystem() == null ? 0 : processes.getOperatingSystem());
			// last appends raw SQL; limit 1 keeps getOne to one row when several robots match.
			queryWrapper.last("limit 1");
			CdaAgent agent = cdaAgentService.getOne(queryWrapper);
			if (agent == null) {
				//没有可用机器人时，记录一条无机器人记录
				TRpaNoRobot rpaNoRobot = new TRpaNoRobot();
				rpaNoRobot.setUserId(userVo.getId());
				rpaNoRobot.setUserName(userName);
				rpaNoRobot.setUserInde(userVo.getCurIdenMenu().getId());
				rpaNoRobot.setProcCode(procCode);
				Processes procss = processesService.queryByCode(procCode);
				rpaNoRobot.setProcName(procss.getProcName());
				rpaNoRobot.setProcVer(procVer);
				rpaNoRobot.setOrgCode(userVo.getOrgCode());
				rpaNoRobot.setCurOrgName(userVo.getOrgName());
				rpaNoRobot.setDoType("back");
				rpaNoRobot.setCreateTime(DateUtils.getTimestamp());
				rpaNoRobot.setModifyTime(DateUtils.getTimestamp());
				rpaNoRabotService.save(rpaNoRobot);
				// This query drops the DATA_STATUS and IS_MANAGER filters to see every robot of
				// the user with this series and OS, so the message can say why none is free.
				QueryWrapper<CdaAgent> query = new QueryWrapper<>();
				query.eq("AGENT_NO", userName);
				query.eq("CLIENT_SERIES",clientSeries);
				query.eq("AGENT_TYPE","robot");
				query.eq("operating_system",processes.getOperatingSystem() == null ? 0 : processes.getOperatingSystem());
				List<CdaAgent> myList = cdaAgentService.list(query);
				if(myList.isEmpty()){
					result.put("status", false);
					result.put("msg", ResultStatus.LOCAL_AGENT_NULL.getMsg());
					return ResultVo.ok(result);
				}else{
					// The first robot found offline or unbound decides the message; with robots
					// [busy, unbound, offline] the result is LOCAL_AGENT_UNBAND.
					for (int i = 0; i < myList.size(); i++) {
						//机器人下线
						if(RobotDataStatus.OFFLINE.getCode().equals(myList.get(i).getDataStatus())){
							result.put("status", false);
							result.put("msg", ResultStatus.LOCAL_AGENT_OFFLINE.getMsg());
							return ResultVo.ok(result);
						}
						if(RobotDataStatus.UNBAND.getCode().equals(myList.get(i).getDataStatus())){
							result.put("status", false);
							result.put("msg", ResultStatus.LOCAL_AGENT_UNBAND.getMsg());
							return ResultVo.ok(result);
						}
						//机器人设备系列不对
						if(myList.get(i)!=null && "RPA20.3".equals(processes.getClientSeries())
								&&!processes.getClientSeries().equals(myList.get(i).getClientSeries())){
							result.put("status", false);
							result.put("msg", ResultStatus.RPA_ROBOT_ERROR.getMsg());
							return ResultVo.ok(result);
						}
					}
				}
				// Reached when robots exist but none is offline or unbound; status is false and
				// LOCAL_AGENT_RUN is reported.
				result.put("status", false);
				result.put("msg", ResultStatus.LOCAL_AGENT_RUN.getMsg());
			}
			return ResultVo.ok(result);
		} catch (Exception e) {
			log.warn(e);
			return ResultVo.error();
		}
	}

	/**
	 * Reports two flags, factory and myAgent, both starting false; myAgentMsg is added only when
	 * the user has no free robot. Only ISearchException is caught and returned with its own code
	 * and message.
	 */
	@PostMapping("/myAndFacAgent")
	@ApiOperation(value = "我的机器人和机器人工厂，是否有可用机器人", notes = "我的机器人和机器人工厂，是否有可用机器人")
	public ResultVo<?> myAndFacAgent(@RequestHeader("accesstoken") String accessToken, @RequestBody FacAgentVo facAgentVo){
		try{
			String procCode;
			//处理参数
			if(facAgentVo == null || StringUtils.isBlank(procCode = facAgentVo.getProcCode())){
				throw new ISearchException(ResultStatus.NULL_PARAM);
			}
			UserDetailsVo userVo = this.findUserInToken(accessToken);
			String userName = userVo.getUserName();
			String userOrgCode = userVo.getOrgCode();
			Map<String, Object> result = new HashMap<>();
			result.put("factory", false);
			result.put("myAgent", false);
			//结果集查询
			Processes processes = processesService.queryByCode(procCode);
			if(processes == null){
				throw new ISearchException(ResultStatus.EXT_PROCESS_NOT_FIND);
			}
			//机器人工厂是否有可用机器人
			String clientSeries = processes.getClientSeries();
			String procOrgCode = processes.getOrgCode();
			result.put("factory", this.isCanRPAFactory(userOrgCode, procOrgCode, clientSeries, processes.getCompliant(),processes.getOperatingSystem()));
			//我的机器人是否有可用机器人
			QueryWrapper<CdaAgent> queryWrapper = new QueryWrapper<>();
			// Unlike /myAgent, this count filters by neither client series nor OS, so any free own
			// robot sets myAgent.
			queryWrapper.eq("data_status", RobotDataStatus.FREE.getCode()).eq("agent_no", userName)
					.eq("agent_type", "robot").eq("is_manager", false);
			Long count = cdaAgentService.count(queryWrapper);
			if(count != 0){
				result.put("myAgent", true);
			}
			// Same message logic as /myAgent, without the series check and without writing a
			// no-robot record.
			if(count == 0){
				QueryWrapper<CdaAgent> query = new QueryWrapper<>();
				query.eq("agent_no", userName).eq("agent_type", "robot");
				List<CdaAgent> myList = cdaAgentService.list(query);
				if(myList.isEmpty()){
					result.put("myAgentMsg", ResultStatus.LOCAL_AGENT_NULL.getMsg());
					return ResultVo.ok(result);
				}else{
					for (int i = 0; i < myList.size(); i++) {
						//机器人下线
						if(RobotDataStatus.OFFLINE.getCode().equals(myList.get(i).getDataStatus())){
							result.put("myAgentMsg", ResultStatus.LOCAL_AGENT_OFFLINE.getMsg());
							return ResultVo.ok(result);
						}
						if(RobotDataStatus.UNBAND.getCode().equals(myList.get(i).getDataStatus())){
							result.put("myAgentMsg", ResultStatus.LOCAL_AGENT_UNBAND.getMsg());
							return ResultVo.ok(result);
						}
					}
				}
				result.put("myAgentMsg", ResultStatus.LOCAL_AGENT_RUN.getMsg());
			}
			return ResultVo.ok(result);
		}catch (ISearchException e){
			log.warn(e, "查询我的机器人工厂失败");
			return ResultVo.error(e.getCode(), e.getMessage());
		}
	}

	/**
	 * 查询机器人工厂是否有可用机器人
	 * @param userOrgCode  用户机构
	 * @param procOrgCode  流程机构
	 * @param clientSeries 版本
	 * @param compliant    流程兼容模式
	 * @param os           操作系统
	 * @return 是否有可用的工厂机器人
	 */
	private Boolean isCanRPAFactory(String userOrgCode, String procOrgCode, String clientSeries, Integer compliant,
			Integer os) {
		QueryWrapper<CdaAgent> queryFac = new QueryWrapper<>();
		queryFac.eq("data_status", RobotDataStatus.FREE.getCode());
		queryFac.eq("is_manager", true);
		// Blank or enterprise series need org_code to start with both codes, e.g. user A-B and
		// process A match A-B-C but not A-D; RPA9 needs it to end with both; any other series adds
		// no org filter.
		if (StringUtils.isBlank(clientSeries) || ClientVerUtils.isEnterpriseRpa(clientSeries)){
			queryFac.likeRight("org_code", userOrgCode)
					.likeRight("org_code", procOrgCode);
		} else if("RPA9".equals(clientSeries)){
			queryFac.likeLeft("org_code", userOrgCode)
					.likeLeft("org_code", procOrgCode);
		}
		if (CompliantConfig.COMPLIANT_MODE.equals(compliant)){
			addQuerySeries(queryFac, clientSeries);
		}else if (CompliantConfig.STRICT_MODE.equals(compliant)){
			queryFac.eq("CLIENT_SERIES",clientSeries);
		}else {
			log.warn("【机器人是否支持工厂运行】兼容模式筛选机器人失败，流程兼容模式为空");
		}
		// True when at least one free manager agent passes every filter.
		queryFac.eq("operating_system",os == null ? 0 : os);
		long countFac = cdaAgentService.count(queryFac);
		return countFac > 0;
	}

	/**
	 * Same flow as /list, but ProcessesVo is read from a JSON body.
	 */
	@PostMapping("/process")
	@ApiOperation(value = "流程列表", notes = "流程列表")
	public ResultVo<?> processList(@RequestHeader("accesstoken") String accessToken, @RequestBody ProcessesVo processesVo) {
		log.info("流程列表");
		try {
			//获取用户登录信息
			UserDetailsVo userVo = findUserInToken(accessToken);
			String loginUserOrgCode = userVo.getOrgCode();
			Long loginUserId = userVo.getId();
			processesVo.setOrgCode(loginUserOrgCode);
			processesVo.setUserId(loginUserId);
			PageResult<Processes> result = processesService.processesList(processesVo, userVo);
			return ResultVo.ok(result);
		} catch (Exception e) {
			log.warn(e);
			return ResultVo.error();
		}
	}

	/**
	 * exportType is required and selects the ExportData format; the ISearchException for a blank
	 * type is not caught here.
	 */
	@PostMapping("/export")
	@ApiOperation(value = "流程助手导出", notes = "流程助手导出")
	@OperateLog(module = OperateLog.Module.APPLY_HELPER,type = OperateLog.Type.EXPORT)
	public void exportApplyProc(HttpServletResponse response,@RequestHeader("accesstoken") String accesstoken,@RequestBody ProcessesVo processesVo) {

		UserDetailsVo user = this.findUserInToken(accesstoken);
		String exportType = processesVo.getExportType();
		if(StringUtils.isBlank(exportType)){
			throw new ISearchException(ResultStatus.NULL_PARAM);
		}
		//创建导出数据对象
		ExportData reportData = new ExportData(exportType);
		reportData.setFileName(ResultStatus.PROCESS_ASSISTANT.getMsg());//文件名
		reportData.setTitle(ResultStatus.PROCESS_ASSISTANT.getMsg());//标题
		reportData.setSubtitle(ResultStatus.PROCESS_ASSISTANT.getMsg());//副标题
		//创建人
		if(StringUtils.isNotBlank(user.getUserAlias())){
			reportData.setCreateUser(user.getUserAlias());
		}else{
			reportData.setCreateUser(user.getUserName());
		}
		reportData.setShowCreate(true);
		reportData.setShowFoot(true);
		reportData.setShowTitle(true);
		// The four arrays are index-aligned, one entry per column, in the order buildDatas fills
		// each row; the percentages add up to 25+25+25+10+15 = 100.
		Integer[] percArr = new Integer[]{25,25,25,10,15};
		Integer[] excWidthArr = new Integer[]{25,25,25,10,15};
		String[] titleArr = new String[]{ResultStatus.PROCESS.getMsg(),ResultStatus.VER.getMsg(),ResultStatus.RELEASE_TIME.getMsg()
				,ResultStatus.DESCRIPTION.getMsg(),ResultStatus.PROCCESS_DEV_VERSION.getMsg()};
		Integer[] alignTypeArr = new Integer[]{0,0,0,0,0};
		//构建表头
		List<TableTitle> tableTitleList = reportData.buildTitleList(percArr, excWidthArr, titleArr, alignTypeArr);

		//构建数据
		List<String[]> datasList =  this.buildDatas(user,processesVo);
		// The log description receives the exported row count.
		addDesc(OperateLog.Desc.EXPORT_ASSISTANT.getDesc(),datasList.size());

		//excel 需要添加sheetName
		if("xlsx".equals(exportType)){
			String sheetName = ResultStatus.PROCESS_ASSISTANT.getMsg();
			List<String> sheetNames= new ArrayList<String>();
			sheetNames.add(sheetName);
			reportData.setSheetNames(sheetNames);
			//表头
			Map<String, List<TableTitle>> sheetTitles = new HashMap<String, List<TableTitle>>();
			sheetTitles.put(sheetName,tableTitleList);
			reportData.setSheetTitles(sheetTitles);
			//数据
			Map<String, List<String[]>> sheetDatas = new HashMap<String, List<String[]>>();
			sheetDatas.put(sheetName, datasList);
			reportData.setSheetDatas(sheetDatas);
		}else{
			reportData.setDatas(datasList);//数据
			reportData.setTitles(tableTitleList);//表头
		}

		this.exportDatas(response, reportData);
	}

	/**
	 * Sets the caller's org and user id on the passed ProcessesVo like the list endpoints, then
	 * raises the page size to 10000; only the items of the one page returned are written, five
	 * columns per row.
	 */
	private List<String[]> buildDatas(UserDetailsVo userVo,ProcessesVo processesVo){
		List<String[]> datas = new ArrayList<String[]>();
		String loginUserOrgCode = userVo.getOrgCode();
		Long loginUserId = userVo.getId();
		processesVo.setOrgCode(loginUserOrgCode);
		processesVo.setUserId(loginUserId);
		processesVo.setSize(10000);
		PageResult<Processes> result = processesService.processesList(processesVo, userVo);

		List<Processes> list = result.getItems();
		for (Processes processes : list) {
			String oneDate[] = new String[5];
			oneDate[0] = processes.getProcName();
			oneDate[1] = processes.getMaxVersion();
			// The release-time column is filled from getStatusCtime formatted by DateUtils.
			oneDate[2] = DateUtils.formatDate(processes.getStatusCtime());
			oneDate[3] = processes.getProcDesc();
			oneDate[4] = processes.getStudioVer();
			datas.add(oneDate);
		}
		return datas;
	}

	/**
	 * RPAUN agents are always excluded. For any other series the agent's CLIENT_SERIES must be at
	 * least the process's in SQL string order; without the ne, RPA9 would pass the ge check for a
	 * value like RPA20.3, since '9' sorts after '2'. For RPA9 itself no lower bound applies.
	 */
	private void addQuerySeries(QueryWrapper<CdaAgent> queryWrapper, String seriesVal) {
		queryWrapper.ne("CLIENT_SERIES", "RPAUN");
		if (!"RPA9".equals(seriesVal)) {
			queryWrapper.ge("CLIENT_SERIES", seriesVal);
			queryWrapper.ne("CLIENT_SERIES", "RPA9");
		}
	}

}
