/*
 * Exposes the REST endpoints behind RPA process management. They list, edit, enable, delete and
 * import processes, unpack uploaded ipkg packages for versions, previews and images, queue run
 * jobs with encoded parameters, and export process lists and run logs. Each handler takes its
 * request data, often resolves the caller through findUserInToken, hands the work to the injected
 * services or mappers, and wraps the outcome in a ResultVo. Edits, deletions, uploads, job
 * creation and exports first record an operation-log description through addDesc. runDetail is the
 * only handler that fans out: it runs three counting queries at once on a shared executor and then
 * queries Elasticsearch to decide whether a run has video.
 */
package com.calvizo.rpa.controller;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.calvizo.common.ResultStatus;
import com.calvizo.common.ResultVo;
import com.calvizo.common.base.controller.PageController;
import com.calvizo.common.base.query.PageResult;
import com.calvizo.common.base.sys.license.LicenseCache;
import com.calvizo.common.context.TenantContextHolder;
import com.calvizo.common.elastic.Elastic.ESKeyItems;
import com.calvizo.common.elastic.Elastic.Order;
import com.calvizo.common.elastic.Elastic.Query;
import com.calvizo.common.elastic.ElasticException;
import com.calvizo.common.elastic.ElasticQuery.ElasticPage;
import com.calvizo.common.elastic.ElasticQuery.ElasticQueryBuilder;
import com.calvizo.common.elastic.ElasticResult;
import com.calvizo.common.elastic.ElasticService;
import com.calvizo.common.exception.BizException;
import com.calvizo.common.exception.ISearchException;
import com.calvizo.common.export.dom.ExportData;
import com.calvizo.common.export.dom.TableTitle;
import com.calvizo.common.mybatisInterceptor.AuthUtils;
import com.calvizo.common.operationLog.OperateLog;
import com.calvizo.common.operationLog.OperateLog.Module;
import com.calvizo.common.operationLog.OperateLog.Type;
import com.calvizo.common.util.DateUtils;
import com.calvizo.common.util.PathUtils;
import com.calvizo.config.AbilityConfig;
import com.calvizo.owner.utils.RuleRedisUtils;
import com.calvizo.rpa.enums.ProcessesStatus;
import com.calvizo.rpa.enums.RpaJobStatus;
import com.calvizo.rpa.message.JobCountCallable;
import com.calvizo.rpa.message.JobFirstRunCallable;
import com.calvizo.rpa.model.CdaLog;
import com.calvizo.rpa.model.ProcUserMap;
import com.calvizo.rpa.model.Processes;
import com.calvizo.rpa.model.ProcessesVers;
import com.calvizo.rpa.model.RpaJob;
import com.calvizo.rpa.model.vo.LogSearchVo;
import com.calvizo.rpa.model.vo.ProcRunDetailVo;
import com.calvizo.rpa.model.vo.ProcessesVo;
import com.calvizo.rpa.model.vo.QueryIdsVo;
import com.calvizo.rpa.model.vo.RpaJobVo;
import com.calvizo.rpa.model.vo.ScenesAgentProcVo;
import com.calvizo.rpa.service.CdaLogService;
import com.calvizo.rpa.service.ProcessesService;
import com.calvizo.rpa.service.ProcessesVersService;
import com.calvizo.rpa.service.RpaJobService;
import com.calvizo.rpa.session.mapper.CdaSessionMapper;
import com.calvizo.rpa.session.mapper.CdaSessionTriggerMapper;
import com.calvizo.rpa.session.model.CdaSessionTrigger;
import com.calvizo.rpa.utils.ClientVerUtils;
import com.calvizo.sauth.model.OrgDef;
import com.calvizo.sauth.model.User;
import com.calvizo.sauth.model.vo.UserDetailsVo;
import com.calvizo.sauth.service.OrgDefService;
import com.calvizo.sauth.service.UserService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Base64.Encoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * findUserInToken, addDesc, exportDatas, fileConfig and log are used here but not declared in this
 * class, so they come from PageController; every handler depends on them.
 */
@Api(tags = "流程管理相关接口")
@RestController
@RequestMapping("/${apiprefix-rpa}/processes")
public class ProcessesController extends PageController {

    @Autowired
    private ProcessesService processesService;
    @Autowired
    private ProcessesVersService processesVersService;
    @Autowired
    private OrgDefService orgDefService;
    @Autowired
    private CdaLogService cdaLogService;
    @Autowired
    private RpaJobService rpaJobService;
    @Autowired
    private UserService userService;
    @Autowired
    private RuleRedisUtils ruleRedisUtils;
    @Autowired
    private LicenseCache licenseCache;
    @Autowired
    private ElasticService elasticService;
	/**
	 * Used only by runDetail, to count sessions recorded for the latest job so it can set the
	 * video flag.
	 */
	@Autowired
	private CdaSessionMapper cdaSessionMapper;
	@Autowired
	private CdaSessionTriggerMapper cdaSessionTriggerMapper;
    
    /**
     * Thread pool shared by the three concurrent queries in runDetail; no other handler submits
     * work to it.
     */
    @Resource(name="simpleTaskExecutor")
    private ExecutorService executor;

    /**
     * 流程列表
     *
     * @param processessVo
     * @return
     */
    @PostMapping("/list")
    @ApiOperation(value = "流程列表", notes = "流程列表")
    public ResultVo<?> pageQuery(@RequestHeader(value = "accesstoken") String accessToken, @RequestBody ProcessesVo processessVo) {
        // The whole body is logged as it arrives, before any field is overwritten from the token.
        log.info("流程列表分页数据：{}", processessVo);
        try {
			// The caller's identity is taken from the access token and overrides any org code,
			// user name or id sent in the body, so a client cannot widen the query scope.
			UserDetailsVo userVo = findUserInToken(accessToken);
			String loginUserName = userVo.getUserName();
			Long loginUserId = userVo.getId();

			// The department scope comes from AuthUtils.parseAuthDept rather than the user's own
			// org code; buildDatas in the export path takes userVo.getOrgCode() directly instead.
			processessVo.setOrgCode(AuthUtils.parseAuthDept(userVo));
			processessVo.setUserName(loginUserName);
			processessVo.setUserId(loginUserId);
			
			PageResult<Processes> result = processesService.pageQuery(processessVo);
			return ResultVo.ok(result);
        } catch (Exception e) {
            // Any failure, including a bad token or a query error, is logged and turned into a
            // generic error response instead of being propagated.
            log.warn(e);
        }
        return ResultVo.error();
    }

	/**
	 * 流程详情
	 * 
	 * @return
	 */
	@GetMapping("/runDetail")
	@ApiOperation(value = "流程运行详情", notes = "流程运行详情")
	public ResultVo<ProcRunDetailVo> runDetail(@RequestHeader(value = "accesstoken") String accessToken, String procCode,
			String procVer, String idenType) {

		// 先查出 运行，失败次数
		RpaJobVo jobVo = new RpaJobVo();
		// Counters and last-run fields stay unset when no job falls in the window, so the client
		// receives empty values instead of an error.
		ProcRunDetailVo procRunDetailVo = new ProcRunDetailVo();

		// With both arguments null, verifyDate falls back to the last seven days including today.
		String[] date = verifyDate(null, null);
		
		UserDetailsVo tokenUser = findUserInToken(accessToken);
		String orgCode = AuthUtils.parseAuthDept(tokenUser);
		
		jobVo.setLogOrgCode(orgCode);
		jobVo.setUserName(tokenUser.getUserName());
		jobVo.setUserId(tokenUser.getId());
		jobVo.setProcCode(procCode);
		jobVo.setProcVer(procVer);
		// idenType is passed through the orgName field of the query object, and errorVo below does
		// the same, so both counts filter in the same way.
		jobVo.setOrgName(idenType);
		jobVo.setTimeStart(date[0]);
		jobVo.setTimeEnd(date[1]);
		jobVo.setMenuId(tokenUser.getCurIdenMenu().getId());

		// 运行次数
		JobCountCallable runCountCallable  = new JobCountCallable();
		// Each callable is handed its own query object and service reference instead of reading
		// request state, because it runs on a pool thread.
		runCountCallable.setJobVo(jobVo);
		runCountCallable.setRpaJobService(rpaJobService);
		// The tenant id is read here on the request thread and passed to the callable so the
		// worker queries the same tenant.
		runCountCallable.setTenantId(TenantContextHolder.getTenantId());
		Future<Integer> runCountFuture = executor.submit(runCountCallable );

		// errorVo repeats every filter of jobVo and adds only the FAILED status, so the error
		// count is a subset of the run count over the same window.
		RpaJobVo errorVo = new RpaJobVo();
		errorVo.setLogOrgCode(orgCode);
		errorVo.setUserName(tokenUser.getUserName());
		errorVo.setUserId(tokenUser.getId());
		errorVo.setProcCode(procCode);
		errorVo.setProcVer(procVer);
		errorVo.setOrgName(idenType);
		errorVo.setTimeStart(date[0]);
		errorVo.setTimeEnd(date[1]);
		errorVo.setStatus(RpaJobStatus.FAILED.getCode());
		errorVo.setMenuId(tokenUser.getCurIdenMenu().getId());

		// 失败次数
		JobCountCallable errorCountCallable  = new JobCountCallable();
		errorCountCallable.setJobVo(errorVo);
		errorCountCallable.setRpaJobService(rpaJobService);
		errorCountCallable.setTenantId(TenantContextHolder.getTenantId());
		Future<Integer> errorCountFuture = executor.submit(errorCountCallable );
		
		// 总计运行  取运行次数中的一条
		JobFirstRunCallable firstRunCallable  = new JobFirstRunCallable();
		firstRunCallable.setProcCode(procCode);
		firstRunCallable.setStartDate(date[0]);
		firstRunCallable.setEndDate(date[1]);
		firstRunCallable.setRpaJobService(rpaJobService);
		firstRunCallable.setTenantId(TenantContextHolder.getTenantId());
		Future<List<RpaJob>> jobs = executor.submit(firstRunCallable );
		
		List<RpaJob> jobsList = null;
		try {
			// The futures are awaited in submission order with no timeout, so the response waits
			// for the slowest of the three queries.
			procRunDetailVo.setRunCount(runCountFuture.get());
			procRunDetailVo.setErrorCount(errorCountFuture.get());
			jobsList = jobs.get();
		} catch (InterruptedException e) {
			log.warn("流程详情多线程被中断:{}", e.getMessage());
			// The interrupt flag is restored before returning so code further up the thread can
			// still see that the thread was interrupted.
			Thread.currentThread().interrupt();
			return ResultVo.error();
		} catch (Exception e) {
			// ExecutionException from any of the three tasks lands here; a failure in one discards
			// the results of the others.
			log.warn("流程详情多线程查询失败:{}", e.getMessage());
			return ResultVo.error();
		}

		// Only the first element is used as the latest run; it depends on the callable's own
		// ordering.
		if (jobsList != null && CollectionUtils.isNotEmpty(jobsList)) {
			RpaJob firstJob = jobsList.get(0);
			if (firstJob != null) {
				procRunDetailVo.setLastJobTime(firstJob.getJobTime());
				procRunDetailVo.setLastJobTimes(firstJob.getJobTime());
				procRunDetailVo.setLastJobStatus(firstJob.getStatus());
				procRunDetailVo.setLastJobId(firstJob.getId());
				//查询有没有视频
				long total = 0;
				// How video is detected depends on the client series: enterprise clients are
				// counted in Elasticsearch by job number, and "RPA9" clients by the session number
				// found through the session trigger row.
				if(ClientVerUtils.isEnterpriseRpa(firstJob.getClientSeries())) {
					 total = queryJobLogNum(firstJob.getJobNo());
				}else if("RPA9".equals(firstJob.getClientSeries())) {
					// A trigger row is matched on the job's primary key; with no match, total
					// stays 0 for this branch.
					CdaSessionTrigger cdaSessionTrigger = cdaSessionTriggerMapper.selectOne(new LambdaQueryWrapper<CdaSessionTrigger>()
							.eq(CdaSessionTrigger::getTriggerPk, firstJob.getId())
							.last("Limit 1"));
					if(ObjectUtils.isNotEmpty(cdaSessionTrigger)) {
						 total = queryJob9LogNum(cdaSessionTrigger.getSessionNo());
					}
				}
				// Any positive log count marks the run as having video; false is never written
				// explicitly, so the field keeps its default otherwise.
				if(total > 0) {
					procRunDetailVo.setWhetherVideo(true);
				}
				// Recorded monitoring sessions are a second, independent source for the same flag,
				// and this check runs for every series.
				Long  monitorCount = cdaSessionMapper.cdaSessionCount(firstJob.getId());
				if(monitorCount>0 ) {
					procRunDetailVo.setWhetherVideo(true);
				}
			}
		}

		return ResultVo.ok(procRunDetailVo);
	}

	/**
	 * Turns an optional day range into inclusive timestamp bounds. For example, both blank with
	 * today being the 10th gives the 4th 00:00:00 to the 10th 23:59:59, which is seven days.
	 * Exactly one blank value raises BizException.
	 */
	public String[] verifyDate(String begDate, String endDate) {
		String[] date = new String[2];
		if (StringUtils.isBlank(begDate) && StringUtils.isBlank(endDate)) {
			String now = DateUtils.date();
			// now is parsed back with the yyyy-MM-dd pattern, so DateUtils.date() must return that
			// format for the subtraction of six days to work.
			begDate = DateUtils.formatDate(DateUtils.addDays(DateUtils.parseDate(now, "yyyy-MM-dd"), -6), "yyyy-MM-dd");
			endDate = now;
		}
		// Reached with one value still blank only when the caller supplied the other, because the
		// both-blank case was filled in above.
		if (StringUtils.isBlank(begDate) || StringUtils.isBlank(endDate)) {
			throw new BizException(ResultStatus.DASH_BOARD_DATE);
		}
		// Inputs are expected as plain dates; a value that already carries a time would end up
		// with two time parts.
		date[0] = begDate + " 00:00:00";
		date[1] = endDate + " 23:59:59";
		return date;
	}
    
	/**
	 * 修改流程配置相关接口
	 *
	 * @param map
	 * @return
	 */

	@PostMapping("/edit")
	@ApiOperation(value = "修改流程", notes = "修改流程")
	@OperateLog(module = Module.PROC, type = Type.MODIFY)
	public ResultVo<?> config(@RequestBody Map<String, Object> map) {
		try {
			// The raw map values are serialised back to JSON and re-parsed into typed objects; the
			// body keys must be spelled "proccess" and "procUserMap" exactly as written here.
			Processes processes = JSONObject.parseObject(JSONArray.toJSONString(map.get("proccess")), Processes.class);
			List<ProcUserMap> procUserMapList = JSONObject.parseArray(JSONArray.toJSONString(map.get("procUserMap")), ProcUserMap.class);
			// Validation stops at the first missing item, in this order: id, then name, then
			// developer.
			if (processes.getId() == null) {
				return ResultVo.error(ResultStatus.PROCESS_ID_NOT_EMPTY);
			}
			if (StringUtils.isBlank(processes.getProcName())) {
				return ResultVo.error(ResultStatus.PROCESS_NAME_NOT_EMPTY);
			}
			//开发者
			if (StringUtils.isEmpty(processes.getDeveloperUser())) {
				return ResultVo.error(ResultStatus.DEVELOPER_NOT_EMPTY);
			}

			// The stored row is read before saving so the log text can show the old code; when the
			// code changes the log records both the old and the new value.
			QueryWrapper<Processes> query = new QueryWrapper<Processes>();
			query.eq("ID",processes.getId());
			query.last("Limit 1");
			Processes proc = processesService.getOne(query);
			// If no row has this id the log description is skipped, but the edit continues and
			// reaches configProcesses.
			if(proc != null) {
			if(proc.getProcCode().equals(processes.getProcCode())) {
				addDesc(OperateLog.Desc.MODIFY_PROCESS.getDesc(),proc.getProcCode());	
			}else {
				addDesc(OperateLog.Desc.PROCESS_MODIFY.getDesc(),proc.getProcCode(),processes.getProcCode());
			}
			}
			//流程名称重复校验
			QueryWrapper<Processes> queryWrapper = new QueryWrapper<Processes>();
			// Names must be unique across all processes; the ne on ID lets a process keep its own
			// current name.
			queryWrapper.eq("PROC_NAME",processes.getProcName());
			queryWrapper.ne("ID",processes.getId());
			List<Processes> proList = processesService.list(queryWrapper);
			if (CollectionUtils.isNotEmpty(proList)) {
				return ResultVo.error(ResultStatus.PROCESS_NAME_ALREADY_EXISTS);
			} 
			// When the owner id matches a user it is set to that user's id, which is the same
			// value; when no user matches, the supplied id is left unchanged.
			if(null !=processes.getOwberUserId()) {
				User userOwer = userService.getById(processes.getOwberUserId());
				if (userOwer != null) {
					processes.setOwberUserId(userOwer.getId());
				}
			}
			// The cached rule entry is removed by the incoming process code before the update is
			// written.
			ruleRedisUtils.removepRroc(processes.getProcCode());
			return processesService.configProcesses(processes, procUserMapList);
		}catch (ISearchException e){
			// Business exceptions are rethrown so their status reaches the client; every other
			// exception is reduced to a generic error.
			throw e;
		}catch (Exception ex) {
			log.warn(ex, "修改流程", new Object[]{});
		}
		return ResultVo.error();
	}
	
	/**
	 * 流程信息
	 *
	 * @param
	 * @return
	 */

	@PostMapping("/detail")
	@ApiOperation(value = "流程基本信息", notes = "流程基本信息")
	public ResultVo<?> orgDetail(Long id, String procCode) {
		// Looks up by id when one is given and falls back to process code only when the id is
		// null.
		try {

			if (null == id && StringUtils.isBlank(procCode)) {
				return ResultVo.error(ResultStatus.NULL_PARAM);
			}
			Processes processes = null;
			// A lookup that finds nothing still returns success with null data rather than an
			// error.
			if (null != id) {
				processes = processesService.getById(id);
			} else if (StringUtils.isNotBlank(procCode)) {
				QueryWrapper<Processes> queryProcesses = new QueryWrapper<Processes>();
				queryProcesses.eq("PROC_CODE", procCode);
				queryProcesses.last("Limit 1");
				processes = processesService.getOne(queryProcesses);
			} else {
				return ResultVo.error(ResultStatus.INCORRECT_PROCESS_ID_OR_PROCESS_NUMBER);
			}

			// Enrichment adds the org display name and a map holding "user" and "dept" lists of
			// the users and departments linked to the process.
			QueryWrapper<OrgDef> queryWrapper = new QueryWrapper<OrgDef>();
			if (null != processes) {
				queryWrapper.eq("org_code", processes.getOrgCode());
				queryWrapper.last("Limit 1");
				OrgDef orgDef = orgDefService.getOne(queryWrapper);
				if (null != orgDef) {
					processes.setCurName(orgDef.getCurName());
				}
				// The second argument selects which list the service returns, "user" or "dept".
				List<Map<String, Object>> users = processesService.getProUsersOrUserDepts(processes.getProcCode(),
						"user");
				List<Map<String, Object>> depts = processesService.getProUsersOrUserDepts(processes.getProcCode(),
						"dept");
				Map<String, Object> userMap = new HashMap<String, Object>();
				userMap.put("user", users);
				userMap.put("dept", depts);
				processes.setUsers(userMap);

			}
			return ResultVo.ok(processes);
		} catch (Exception e) {
			log.warn(e.getMessage(), new Object[] { e });
			return ResultVo.error();
		}
	}

/**
 * 候选机器人集合
 *
 * @param orgCode
 * @return
 */

@PostMapping("/agent")
@ApiOperation(value = "候选机器人集合", notes = "候选机器人集合")
public ResultVo<?> agentList(String orgCode) {
    // Returns the candidate agents for one org code; a blank code is rejected before any query
    // runs.
    try {
        if (StringUtils.isBlank(orgCode)) {
            return ResultVo.error(ResultStatus.NULL_PARAM);
        }
        List<Map<String, Object>> list = processesService.getAgentList(orgCode);
        return ResultVo.ok(list);

    } catch (Exception e) {
        log.warn(e.getMessage(), new Object[]{e});
        return ResultVo.error();
    }
}


	/**
	 * 启停用
	 * 
	 * @param processesVo
	 * @return
	 */
	@PostMapping("/setStatus")
	@ApiOperation(value = "流程启停用", notes = "流程启停用")
	public ResultVo<?> setStatus(@RequestBody ProcessesVo processesVo) {
		// Only the work status is copied from the request; every other column is written back as
		// it was read.
		Processes byId = processesService.getById(processesVo.getId());
		byId.setWorkStatus(processesVo.getWorkStatus());
		boolean save = processesService.updateById(byId);
		if (save) {
			return ResultVo.ok();
		} else {
			return ResultVo.error();
		}
	}
	
	/**
	 * 流程删除
	 *
	 * @param queryIdsVo
	 * @return
	 */
	@PostMapping("/del")
	@ApiOperation(value = "流程删除", notes = "流程删除")
	@OperateLog(module = Module.PROC, type = Type.DELETE)
	public ResultVo<?> delProc(@RequestBody QueryIdsVo queryIdsVo) {
	    // Ids arrive as a comma-separated string; an empty string splits into one empty token, so
	    // Long.parseLong throws NumberFormatException before the length check is reached.
	    String[] idsstr = queryIdsVo.getIds().split(",");
		Long[] ids = new Long[idsstr.length];

		for (int i = 0; i < idsstr.length; i++) {
			ids[i] = Long.parseLong(idsstr[i]);
		}
		if (null == ids || ids.length == 0) {
			return ResultVo.error(ResultStatus.NULL_PARAM);
		}

		// A single deletion logs the process name, or an empty name if the id is unknown; a batch
		// logs only how many ids were given.
		if (ids.length == 1) {
			Processes proc = processesService.getById(ids[0]);
			if(proc != null) {
				addDesc(OperateLog.Desc.DELETE_PROCESS.getDesc(),proc.getProcName());
			}else {
				addDesc(OperateLog.Desc.DELETE_PROCESS.getDesc(),"");
			}
		} else {
			addDesc(OperateLog.Desc.BATCH_DELETE_PROCESS.getDesc(),ids.length);
		}

		// The log description is set before the delete, so it is in place whether or not the
		// service call succeeds.
		processesService.delProcess(ids);
		return ResultVo.ok();
	}

	@PostMapping()
	@ApiOperation(value = "流程ipkg包上传", notes = "流程ipkg包上传")
	public ResponseEntity<ResultVo<?>> processesImport(
			@RequestHeader(value = "accesstoken", required = true) String accessToken,
			@RequestParam MultipartFile procFile, String procDesc) throws Exception {

		// Even a missing file is answered with HTTP 200 and the error carried inside the ResultVo
		// body.
		if (null == procFile) {
			return ResponseEntity.ok(ResultVo.error(ResultStatus.PROC_FILE_NOTNULL));
		}
		UserDetailsVo user = findUserInToken(accessToken);
		// The service stores the package and returns the new process id, which is sent back as the
		// data of a SUCCESS result.
		Long procId = processesService.inSertProccess(procFile, procDesc, user);
		return ResponseEntity.ok(new ResultVo(ResultStatus.SUCCESS, procId));
	}

	/**
	 * 流程版本获取
	 *
	 * @param procCode
	 * @param procVer
	 * @return
	 */
	@PostMapping("/versions")
	@ApiOperation(value = "获取流程版本", notes = "获取流程版本")
	public ResultVo<?> getProVers(@RequestHeader(value = "accesstoken", required = true) String accessToken,
			String procCode, String procVer) {

		// The process must exist; an unknown code returns EXT_PROCESS_NOT_FIND before any version
		// is read.
		QueryWrapper<Processes> querProcess = new QueryWrapper<Processes>();
		querProcess.eq("PROC_CODE", procCode);
		querProcess.last("Limit 1");
		Processes prroces = processesService.getOne(querProcess);
		if (prroces == null) {
			return new ResultVo(ResultStatus.EXT_PROCESS_NOT_FIND);
		}
		// Only the file and version columns are loaded; without procVer every stored version of
		// the process is returned.
		QueryWrapper<ProcessesVers> query = new QueryWrapper<ProcessesVers>();
		query.select("proc_file", "proc_ver");
		query.eq("proc_code", procCode);

		// A blank procVer adds no filter, so all versions are listed.
		if (StringUtils.isNotBlank(procVer)) {
			query.eq("PROC_VER", procVer);
		}
		List<ProcessesVers> list = processesVersService.list(query);
		ZipFile zf = null;
		JSONArray procInfoVers = new JSONArray();
		try {
			for (int i = 0; i < list.size(); i++) {

				// 关闭上一个版本的包
				IOUtils.closeQuietly(zf);
				// The previous iteration's archive is closed first, so at most one ZipFile is open
				// at a time; the finally block closes the last one.
				zf = new ZipFile(new File(fileConfig.getIpkgPath() + list.get(i).getProcFile()));
				// Type 0 makes unipkg return a JSONObject, which is then tagged with its version
				// and stored file path.
				Object json = processesService.unipkg(zf, 0, null,null);
				JSONObject procInfo = (JSONObject) json;
				procInfo.put("version", list.get(i).getProcVer());

				procInfo.put("filePath", list.get(i).getProcFile());
				procInfoVers.add(procInfo);
			}
			return ResultVo.ok(procInfoVers);
		} catch (Exception e) {
			// Any error, whether a missing file, a bad archive or a failed cast, is reported as
			// FILE_NOT_FOUND with no partial list.
			return new ResultVo(ResultStatus.FILE_NOT_FOUND);
		} finally {
			IOUtils.closeQuietly(zf);
		}

	}

	/**
	 * 流程包解析
	 * 
	 * @param procFile
	 * @param type
	 * @return
	 */
	@PostMapping("/parsing")
	@ApiOperation(value = "解析流程包", notes = "解析流程包")
	public ResultVo<?> parsing(String procFile, Integer type ,String proName,Integer nodeId) {
		// type, proName and nodeId are passed straight to unipkg, which decides what part of the
		// package is returned.
		ZipFile zf = null;
		try {
			// The stored name is resolved to a file by the service before it is opened as a zip;
			// the archive is closed in finally on every path.
			zf = new ZipFile(processesService.resolveIpkgFile(procFile));
            Object data = processesService.unipkg(zf, type,proName,nodeId);
			return ResultVo.ok(data);
		} catch (Exception ex) {
			log.warn(ex, "解析失败", new Object[] {});
		} finally {
			IOUtils.closeQuietly(zf);
		}

		return new ResultVo(ResultStatus.FILE_NOT_FOUND);
	}

	@PostMapping("/img")
	@ApiOperation(value = "获取图片", notes = "获取图片")
	public void getProcessImg(String procFile, String url, HttpServletResponse response) {
		try {
			// Names ending in png or jpeg are served as preview images; any other url is read from
			// the package under the "view/" prefix.
			if (url.endsWith("png") || url.endsWith("jpeg")) {
				processesService.getProPreImg(procFile, url, response.getOutputStream());
			} else {
				// Only IOException is caught, so other runtime errors escape to the framework, and
				// nothing is written when either call fails.
				processesService.getProcImg(procFile, "view/" + url, response.getOutputStream());

			}
		} catch (IOException ex) {
			log.warn(ex, "获取图片失败", new Object[] {});
		}

	}
	
	@PostMapping("/business/parsing")
	@ApiOperation(value = "业务流解析流程包", notes = "业务流解析流程包")
	public ResultVo<?> businessFlowParsing(String procFile, String proName) {
		ZipFile zf = null;
		try {
			zf = new ZipFile(processesService.resolveIpkgFile(procFile));
			// A missing "view/<proName>.ren" entry returns success with no data instead of an
			// error.
			ZipEntry zn = zf.getEntry("view/" + proName + ".ren");			
			if (null == zn) {
				return ResultVo.ok();
			}
			// Unlike parsing, this always asks unipkg for type 3 with the process name.
			Object data = processesService.unipkg(zf, 3, proName,null);
			return ResultVo.ok(data);
		} catch (Exception ex) {
			log.warn(ex, "解析失败", new Object[] {});
			return ResultVo.error();
		} finally {
			IOUtils.closeQuietly(zf);
		}
	}
	
	@PostMapping("/business/img")
    @ApiOperation(value = "业务流获取图片", notes = "业务流获取图片")
    public void businessFlowImg(String procFile, String url, HttpServletResponse response) {
		ZipFile zf = null;
		try {
			zf = new ZipFile(processesService.resolveIpkgFile(procFile));	           
			// Existence is checked against the ".png" entry, while getProcImg receives the same
			// path without the extension.
			ZipEntry zn = zf.getEntry("view/" + url  + ".png");
			if (null != zn) {
				// When the entry is missing, nothing is written to the response body.
				processesService.getProcImg(procFile, "view/" + url,response.getOutputStream());
			}else {
				ResultVo.ok();
			}
		} catch (IOException ex) {
			log.warn(ex, "获取图片失败", new Object[] {});
		} finally {
			try {
	            // The archive opened for the existence check is closed here; a failure to close is
	            // logged at info level and does not affect the response.
	            if(zf != null) {
	            	zf.close();
	            }
	        } catch (IOException e) {
	        	log.info(e, "获取图片流关闭失败",new Object[]{});
	        }
		}
    }

	/**
	 * 获取日志根据的秒数单位
	 * 
	 * @param jobNo
	 * @param seconds
	 * @return
	 */
	@PostMapping("/realtime/log")
	@ApiOperation(value = "获取日志", notes = "获取日志")
	public ResultVo<?> getProcessLog(String jobNo, Integer seconds) {
		// Both the job number and the seconds value are required.
		if (StringUtils.isBlank(jobNo) || seconds == null) {
			return ResultVo.error(ResultStatus.NULL_PARAM);
		}
		// An unknown job number leaves job null, so the log query then matches JOB_ID against
		// null.
		RpaJob job = rpaJobService.getOne(new QueryWrapper<RpaJob>().eq("JOB_NO", jobNo).last("Limit 1"));
		QueryWrapper<CdaLog> query = new QueryWrapper<CdaLog>();
		query.eq("JOB_ID", null == job ? null : job.getId());
		query.last("Limit 1");
		// This local variable is named log and hides the class logger for the rest of the method.
		CdaLog log = cdaLogService.getOne(query);
		// A missing log row becomes an empty path, which does not exist, so the handler answers
		// FILE_NOT_FOUND.
		File file = new File(log == null ? "" : log.getLogFile());
		if (file.exists()) {
			return ResultVo.ok(processesService.getProLog(file, seconds));
		}
		return new ResultVo(ResultStatus.FILE_NOT_FOUND);
	}

	/**
	 * 获取参数
	 * 
	 * @param procCode
	 * @param procVer
	 * @param oapiUse
	 * @return
	 * @throws Exception
	 */
	@PostMapping("params")
	@ApiOperation(value = "获取参数配置", notes = "获取参数配置")
	public ResultVo<?> params(String procCode, String procVer, Boolean oapiUse) throws Exception {
		// Missing arguments raise ISearchException instead of returning an error body; oapiUse is
		// passed through unchecked and may be null.
		if (StringUtils.isBlank(procCode) || StringUtils.isBlank(procVer)) {
			throw new ISearchException(ResultStatus.NULL_PARAM);
		} else {
			Object obj = processesService.params(procCode, procVer, oapiUse);
			return ResultVo.ok(obj);
		}
	}
	
	/**
	 * 机器人工厂保存任务
	 *
	 * @param processes
	 * @param accessToken
	 * @return
	 */
	@OperateLog(module = Module.PROC, type = Type.CREATE)
	@PostMapping("saveJob")
	@ApiOperation(value = "机器人工厂保存任务", notes = "机器人工厂保存任务")
	public ResultVo<?> saveJob(@RequestBody ProcessesVo processes,
			@RequestHeader(value = "accesstoken", required = true) String accessToken) throws Exception {
		// Creates a managed job for a process version, and refuses when this user already has a
		// pending or running job for the same version.
		String procCode = processes.getProcCode();
		String proVer = processes.getProcVer();
		UserDetailsVo user = findUserInToken(accessToken);
		String jsonString = processes.getJsonString();
		
		//定位机器人工厂
		addDesc(OperateLog.Desc.ROBOT_WORKER_ROBOTS_AVAILABLE.getDesc());
		
		// The log description above is set before validation, so it is already recorded when this
		// check throws.
		if (StringUtils.isBlank(procCode) || StringUtils.isBlank(proVer)) {
			throw new ISearchException(ResultStatus.NULL_PARAM);
		} else {
			QueryWrapper<Processes> query = new QueryWrapper<Processes>();
			query.eq("PROC_CODE", procCode);
			query.last("Limit 1");
			Processes proc = processesService.getOne(query);
			if (null == proc) {
				throw new ISearchException(ResultStatus.EXT_PROCESS_NOT_FIND);
			}
			// The studio version must map to a supported client series; a blank result stops the
			// request with PROC_SERIES_SUPPORT_ERR.
			String series = AbilityConfig.parseSeriesWithSupport(proc.getStudioVer());
			if (StringUtils.isBlank(series)) {
				throw new ISearchException(ResultStatus.PROC_SERIES_SUPPORT_ERR);
			}
			
			JSONArray paramJsonArray = null;
			// Parameter values are normalised in place in the parsed array; the original
			// jsonString is left unchanged.
			if (StringUtils.isNotBlank(jsonString)) {
			paramJsonArray = JSONObject.parseArray(jsonString);
			for (int i = 0; i < paramJsonArray.size(); i++) {
				Object fileValue = paramJsonArray.getJSONObject(i).get("Value");
				Object type = paramJsonArray.getJSONObject(i).get("Type");
				// Values of file-type parameters are replaced with the path produced by
				// PathUtils.createNewPath.
				if (("file".equals(type) || "cfile".equals(type)) && fileValue != null) {
					String pathValue = fileValue.toString();
					String newPathStr =PathUtils.createNewPath(pathValue);
					paramJsonArray.getJSONObject(i).put("Value", newPathStr);
				}

				// Numeric and checkbox values are stored as strings, and checkbox text is
				// lowercased, so Boolean true becomes "true" and "TRUE" becomes "true".
				if (fileValue != null && ("int".equals(type) || "float".equals(type) || "checkbox".equals(type) )) {
					String v = fileValue.toString();
					if("checkbox".equals(type)) {
						v = v.toLowerCase();
					}
					paramJsonArray.getJSONObject(i).put("Value", v);
				}
			}
			}

			// 生成参数的值
			
			String encodedText = null;
			// The normalised array is serialised, turned into UTF-8 bytes and Base64-encoded into
			// a single string; with no parameters encodedText stays null.
			if (StringUtils.isNotBlank(jsonString)) {
				Encoder encoder = Base64.getEncoder();
				encodedText = encoder.encodeToString(String.valueOf(paramJsonArray).getBytes("utf-8"));
			}
					
			// JOB_TYPE is compared with the caller's user name, so the duplicate check is limited
			// to this user's jobs for this code and version.
			QueryWrapper<RpaJob> queryJob = new QueryWrapper<RpaJob>();
			queryJob.eq("PROC_CODE", procCode);
			queryJob.eq("PROC_VER", proVer);
			queryJob.eq("JOB_TYPE", user.getUserName());
			// and(...) puts the two status tests in parentheses, so the OR cannot escape the code,
			// version and user filters.
			queryJob.and(wrapper -> {
				wrapper.eq("STATUS", RpaJobStatus.PENDING.getCode()).or()
						.eq("STATUS", RpaJobStatus.RUNNING.getCode());
			});
			// For example, one PENDING job for the same user, code and version gives count 1 and
			// the request is refused.
			Long count = rpaJobService.count(queryJob);
			if (count > 0) {
				return ResultVo.error(ResultStatus.PROC_ISEXIST_PENDDING_RUNNING);
			}
			// The job comes back from saveParam and its schedule type is set to "manager" before
			// addJob receives it.
			RpaJob job = processesService.saveParam(processes, encodedText, user);
			job.setSchType("manager");
			String proChange = null;
			// A failed lookup of version changes is only logged; the job is still added with a
			// null proChange.
			try {
				QueryWrapper<ProcessesVers> verWrapper = new QueryWrapper<ProcessesVers>();
				verWrapper.eq("PROC_CODE", procCode);
				verWrapper.eq("PROC_VER", proVer);
				verWrapper.last("Limit 1");
				ProcessesVers processesVers = processesVersService.getOne(verWrapper, false);
				if (null != processesVers) {
					proChange = processesVers.getProChange();
				}
			} catch (Exception e) {
				log.warn(e);
			}
			// The process's compliant flag is passed on as stored, unlike myAgentSaveJob, which
			// can override it.
			rpaJobService.addJob(job, proChange, series, proc.getCompliant(), proc.getOperatingSystem());

			if (StringUtils.isBlank(jsonString)) {
				return ResultVo.ok(job);
			}
			// Upload handling receives the raw jsonString, not the normalised array.
			processesService.dealUploadFile(jsonString);
			return ResultVo.ok(job);

		}
	}
	
    /**
     * 上传文件
     *
     * @param runFile
     * @return
     */
    @OperateLog(module = Module.PROC, type = Type.UPLOAD)
    @PostMapping("/upload")
    @ApiOperation(value = "上传文件", notes = "上传文件")
    public ResponseEntity<ResultVo<?>> uploadTempFile(MultipartFile runFile, String domainParam) {
        // Stores a file in a per-day temp folder and returns a URL string built from the formal
        // path and domainParam.
        try {
            if (runFile == null) {
                return ResponseEntity.ok(ResultVo.error(ResultStatus.RPA_SHARE_FILE_UPLOADFILE_NULL));
            }
            String fileName = runFile.getOriginalFilename();
            if (StringUtils.isNotBlank(fileName)) {
            	addDesc(OperateLog.Desc.UPLOAD_FILES.getDesc(),fileName);
            	// Only the final name part is kept whichever separator was used, so
            	// "C:\\in\\a.txt" becomes "a.txt"; a separator at position 0 stays, because index
            	// must be above 0.
            	int index = Math.max(fileName.lastIndexOf("\\"), fileName.lastIndexOf("/"));
            	if(index > 0) {
            		fileName = fileName.substring(index+1);
            	}
            }
            //格式 临时目录/yyyyMMdd/文件名
            String parentDir = fileConfig.getFileTemp() + File.separator + DateUtils.formatDate(DateUtils.getNow(), "yyyyMMdd");

			// The day folder is created on demand, including missing parent folders.
			File dir = new File(parentDir);
			if (!dir.exists() || !dir.isDirectory()) {
				dir.mkdirs();
			}
			// A later upload with the same name on the same day overwrites this file.
			File dest = new File(parentDir + File.separator + fileName);
			runFile.transferTo(dest);
            // The file is written under the temp folder, while the returned text is built from
            // domainParam, the formal path, the day and the name.
            return ResponseEntity.ok(ResultVo.ok("url:" + domainParam + fileConfig.getFileFormal() + DateUtils.formatDate(DateUtils.getNow(), "yyyyMMdd") + File.separator + fileName));

        } catch (ISearchException e) {
			// Business exceptions pass through; any other failure is logged and answered with FAIL
			// inside an HTTP 200 response.
			throw e;
        } catch (Exception ex) {
            log.warn(ex, "上传失败");
        }
        return ResponseEntity.ok(new ResultVo(ResultStatus.FAIL));
    }

	/**
	 * 我的机器人保存任务
	 *
	 * @param processes
	 * @param accessToken
	 * @return
	 */
	@OperateLog(module = Module.PROC, type = Type.CREATE)
	@PostMapping("myAgentSaveJob")
	@ApiOperation(value = "我的机器人保存任务", notes = "我的机器人保存任务")
	public ResultVo<?> myAgentSaveJob(@RequestBody ProcessesVo processes,
			@RequestHeader(value = "accesstoken", required = true) String accessToken) throws Exception {
		// Creates an unmanaged job for "my robot"; it follows saveJob but differs in the series
		// check, the save call, the compliant flag and the schedule type.
		String procCode = processes.getProcCode();
		String proVer = processes.getProcVer();
		UserDetailsVo user = findUserInToken(accessToken);
		String jsonString = processes.getJsonString();
		if (StringUtils.isBlank(procCode) || StringUtils.isBlank(proVer)) {
			throw new ISearchException(ResultStatus.NULL_PARAM);
		} else {
			QueryWrapper<Processes> query = new QueryWrapper<Processes>();
			query.eq("PROC_CODE", procCode);
			query.last("Limit 1");
			Processes proc = processesService.getOne(query);
			if (null == proc) {
				throw new ISearchException(ResultStatus.EXT_PROCESS_NOT_FIND);
			}
			
			// Only the "RPAUN" series is refused here; a blank series passes, unlike in saveJob.
			String series = AbilityConfig.parseSeriesWithSupport(proc.getStudioVer());
			if ("RPAUN".equals(series)) {
				throw new ISearchException(ResultStatus.PROC_SERIES_MYROBOT_ERR);
			}

			JSONArray paramJsonArray = null;
			if (StringUtils.isNotBlank(jsonString)) {
			paramJsonArray = JSONObject.parseArray(jsonString);
			for (int i = 0; i < paramJsonArray.size(); i++) {
				Object fileValue = paramJsonArray.getJSONObject(i).get("Value");
				Object type = paramJsonArray.getJSONObject(i).get("Type");
				if (("file".equals(type) || "cfile".equals(type)) && fileValue != null) {
					String pathValue = fileValue.toString();
					String newPathStr =PathUtils.createNewPath(pathValue);
					paramJsonArray.getJSONObject(i).put("Value", newPathStr);
				}

				if (fileValue != null && ("int".equals(type) || "float".equals(type) || "checkbox".equals(type) )) {
					String v = fileValue.toString();
					if("checkbox".equals(type)) {
						v = v.toLowerCase();
					}
					paramJsonArray.getJSONObject(i).put("Value", v);
				}
			}
			}

			// 生成参数的值
			
			String encodedText = null;
			if (StringUtils.isNotBlank(jsonString)) {
				Encoder encoder = Base64.getEncoder();
				encodedText = encoder.encodeToString(String.valueOf(paramJsonArray).getBytes("utf-8"));
			}
					
			QueryWrapper<RpaJob> queryJob = new QueryWrapper<RpaJob>();
			queryJob.eq("PROC_CODE", procCode);
			queryJob.eq("PROC_VER", proVer);
			queryJob.eq("JOB_TYPE", user.getUserName());
			queryJob.and(wrapper -> {
				wrapper.eq("STATUS", RpaJobStatus.PENDING.getCode()).or()
						.eq("STATUS", RpaJobStatus.RUNNING.getCode());
			});
			Long count = rpaJobService.count(queryJob);
			if (count > 0) {
				return ResultVo.error(ResultStatus.PROC_ISEXIST_PENDDING_RUNNING);
			}
			// saveMyJob is used here where saveJob uses saveParam.
			RpaJob job = processesService.saveMyJob(processes, encodedText, user);
			// The stored compliant value is read into an int and replaced with 1 for processes of
			// client series "RPA20.3".
			int compliant = proc.getCompliant();
			//RPA20.3 系列的流程固定按 compliant = 1 处理
			if("RPA20.3".equals(proc.getClientSeries())) {
				compliant = 1;
			}
			QueryWrapper<ProcessesVers> verWrapper = new QueryWrapper<ProcessesVers>();
			verWrapper.eq("PROC_CODE", procCode);
			verWrapper.eq("PROC_VER", proVer);
			verWrapper.last("Limit 1");
			// This version lookup is not wrapped in try, so a failure here aborts the request
			// after the job was built by saveMyJob.
			ProcessesVers processesVers = processesVersService.getOne(verWrapper, false);
			String proChange = null;
			if (null != processesVers) {
				proChange = processesVers.getProChange();
			}
			// "unManager" tells this job apart from the "manager" jobs created by saveJob.
			job.setSchType("unManager");
			rpaJobService.addJob(job, proChange, series, compliant, proc.getOperatingSystem());
			if (StringUtils.isBlank(jsonString)) {
				return ResultVo.ok(job);
			}
			processesService.dealUploadFile(jsonString);
			return ResultVo.ok(job);

		}
	}

    /**
     * 管理者流程管理列表导出
     *
     * @param processesVo
     * @param response
     */
    @OperateLog(module = Module.PROC, type = Type.EXPORT)
    @PostMapping("/exportList")
    @ApiOperation(value = "管理者流程管理导出", notes = "管理者流程管理导出")
    public void exportExcel(HttpServletResponse response, @RequestHeader("accesstoken") String accessToken, @RequestBody ProcessesVo processesVo) {
    	// The exporter is named with the user's alias when present, otherwise with the login name.
    	UserDetailsVo user = findUserInToken(accessToken);
        // 1.参数验证
        String exportType = processesVo.getExportType();
        // A blank export type is rejected before any data is loaded.
        if (StringUtils.isBlank(exportType)) {
            throw new ISearchException(ResultStatus.NULL_PARAM);
        }
        ExportData reportData = new ExportData(exportType);
        reportData.setFileName(ResultStatus.PROCESS_MANAGEMENT_LIST.getMsg());
        reportData.setTitle(ResultStatus.PROCESS_MANAGEMENT_LIST.getMsg());
        reportData.setSubtitle(ResultStatus.PROCESS_MANAGEMENT_LIST.getMsg());
        if(StringUtils.isNotBlank(user.getUserAlias())) {
        	reportData.setCreateUser(user.getUserAlias());
        } else { 
        	reportData.setCreateUser(user.getUserName());
        }
        reportData.setShowCreate(true);
        reportData.setShowFoot(true);
        reportData.setShowTitle(true);
        //平台分版本处理
        Integer[] percArr;
        Integer[] excWidthArr;
        String[] titleArr;
        Integer[] alignTypeArr;
        // The column layout depends on the platform type, with 7 columns for "common" and 10
        // otherwise; the four arrays in each branch must have the same length as the rows built in
        // buildDatas.
        if ("common".equals(licenseCache.findPlatFormType())) {
             percArr = new Integer[]{20, 20, 15, 15, 15, 8, 7};
             excWidthArr = new Integer[]{20, 20, 15, 15, 15, 8, 7};
             titleArr = new String[]{ResultStatus.PROCESS.getMsg(), ResultStatus.CREATION_TIME.getMsg(), ResultStatus.LATEST_VERSION.getMsg(),
                    ResultStatus.VERSIONS.getMsg(), ResultStatus.BELONGING_DEPARTMENT.getMsg(), ResultStatus.DISPATCHES.getMsg(),ResultStatus.PROCCESS_DEV_VERSION.getMsg()};
             alignTypeArr = new Integer[]{1, 1, 1, 1, 1, 1, 1};
        } else {
             percArr = new Integer[]{15, 10, 10, 10, 10, 10, 15, 10, 5, 5};
             excWidthArr = new Integer[]{15, 10, 10, 10, 10, 10, 15, 10, 5, 5};
             titleArr = new String[]{ResultStatus.PROCESS.getMsg(), ResultStatus.STATUS.getMsg(), ResultStatus.CREATION_TIME.getMsg(),
                    ResultStatus.LATEST_VERSION.getMsg(), ResultStatus.VERSIONS.getMsg(), ResultStatus.DEVELOPER.getMsg(), ResultStatus.OWNER.getMsg(),
                    ResultStatus.BELONGING_DEPARTMENT.getMsg(), ResultStatus.DISPATCHES.getMsg(),ResultStatus.PROCCESS_DEV_VERSION.getMsg()};
             alignTypeArr = new Integer[]{1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
        }
        // 标题列表
        List<TableTitle> tableTitleList = reportData.buildTitleList(percArr, excWidthArr, titleArr, alignTypeArr);

        // Rows are built before the log description is added, so the logged count is the number of
        // exported rows.
        List<String[]> datasList = buildDatas(user,processesVo);
        addDesc(OperateLog.Desc.EXPORT_PROCESS.getDesc(),datasList.size());
        // xlsx output uses the per-sheet maps with one sheet; every other type uses the flat data
        // and title lists.
        if ("xlsx".equals(exportType)) {
            String sheetName = ResultStatus.PROCESS_MANAGEMENT_LIST.getMsg();
            List<String> sheetNames = new ArrayList<String>();
            sheetNames.add(sheetName);
            reportData.setSheetNames(sheetNames);
            Map<String, List<TableTitle>> sheetTitles = new HashMap<String, List<TableTitle>>();
            sheetTitles.put(sheetName, tableTitleList);
            reportData.setSheetTitles(sheetTitles);
            Map<String, List<String[]>> sheetDatas = new HashMap<String, List<String[]>>();
            sheetDatas.put(sheetName, datasList);
            reportData.setSheetDatas(sheetDatas);
        } else {
            reportData.setDatas(datasList);
            reportData.setTitles(tableTitleList);
        }
        exportDatas(response, reportData);
    }

    /**
     * Builds one string row per process, in the same column order and for the same platform check
     * as the titles in exportExcel.
     */
    private List<String[]> buildDatas(UserDetailsVo userVo,ProcessesVo processesVo) {
        List<String[]> datas = new ArrayList<String[]>();
		String loginUserName = userVo.getUserName();
		String loginUserOrgCode = userVo.getOrgCode();
		Long loginUserId = userVo.getId();
        processesVo.setUserName(loginUserName);
        processesVo.setOrgCode(loginUserOrgCode);
        processesVo.setUserId(loginUserId);
        // Page size is forced to 10000, so the export holds at most what one page of that size
        // returns.
        processesVo.setSize(10000);
        // Filters come from the caller's own org code here, not from AuthUtils.parseAuthDept as in
        // pageQuery.
        PageResult<Processes> result = processesService.pageQuery(processesVo);
        for(Processes proc : result.getItems()) {
            String[] oneDate;
            // The platform type is read again for each row; rows match the titles only if it does
            // not change during the export.
            if ("common".equals(licenseCache.findPlatFormType())) {
                oneDate = new String[7];
                oneDate[0] = proc.getProcName();
                oneDate[1] = DateUtils.formatDate(proc.getCreateTime());
                oneDate[2] = proc.getMaxVersion();
                oneDate[3] = String.valueOf(proc.getVerCount());
                oneDate[4] = proc.getCurName();
                oneDate[5] = String.valueOf(proc.getScheduleCount().size());
                oneDate[6] = proc.getStudioVer();
            } else {
                oneDate = new String[10];
                oneDate[0] = proc.getProcName();
                // The status column is set by four separate checks; a status matching none of them
                // leaves the cell null.
                if (proc.getWorkStatus().equals(ProcessesStatus.EDIT.getCode())) {
                    oneDate[1] = ResultStatus.STATUS_EDIT.getMsg();
                }
                if (proc.getWorkStatus().equals(ProcessesStatus.PRE_RELEASE.getCode())) {
                    oneDate[1] = ResultStatus.STATUS_PRE_RELEASE.getMsg();
                }
                if (proc.getWorkStatus().equals(ProcessesStatus.RELEASE.getCode())) {
                    oneDate[1] = ResultStatus.STATUS_RELEASE.getMsg();
                }
                if (proc.getWorkStatus().equals(ProcessesStatus.DELETED.getCode())) {
                    oneDate[1] = ResultStatus.STATUS_DELETED.getMsg();
                }
                oneDate[2] = DateUtils.formatDate(proc.getCreateTime());
                oneDate[3] = proc.getMaxVersion();
                oneDate[4] = String.valueOf(proc.getVerCount());
                oneDate[5] = proc.getDeveloperUser();

                // The applicant column lists department names first and then user names, all taken
                // from the "curName" key.
                List<Map<String, Object>> deptList = (List<Map<String, Object>>) proc.getUsers().get("dept");
                List<String> applyUser = new ArrayList<String>();
                if (deptList != null && deptList.size() > 0) {
                    // The lists are skipped when their first element is null; only that element is
                    // checked.
                    if (deptList.get(0) != null) {
                        for (int i = 0; i < deptList.size(); i++) {
                            String apply = (String) deptList.get(i).get("curName");
                            applyUser.add(apply);
                        }
                    }
                }
                List<Map<String, Object>> userList = (List<Map<String, Object>>) proc.getUsers().get("user");
                if (userList != null && userList.size() > 0) {
                    if (userList.get(0) != null) {
                        for (int i = 0; i < userList.size(); i++) {
                            String apply = (String) userList.get(i).get("curName");
                            applyUser.add(apply);
                        }
                    }
                }

                // Names are joined with commas, so two departments and one user give "D1,D2,U1".
                oneDate[6] = StringUtils.join(applyUser.toArray(), ",");
                oneDate[7] = proc.getCurName();
                oneDate[8] = String.valueOf(proc.getScheduleCount().size());
                oneDate[9] = proc.getStudioVer();

            }
            datas.add(oneDate);
        }
        return datas;
    }


	/**
	 * 获取日志
	 *
	 * @param logSearchVo
	 * @return
	 */
	@PostMapping("/playLogList")
	@ApiOperation(value = "获取日志", notes = "获取日志")
	public ResultVo<?> getLog1(LogSearchVo logSearchVo) {
		// A request is refused only when jobNo is blank and a start time is given; both blank
		// passes through to the service.
		String jobNo = logSearchVo.getJobNo();
		if (StringUtils.isBlank(jobNo) && StringUtils.isNotBlank(logSearchVo.getTimeStart()) ) {
			return ResultVo.error(ResultStatus.NULL_PARAM);
		}
		return ResultVo.ok(processesService.getLogList(logSearchVo));
	}
	
	/**
	 * 获取播放日志
	 *
	 * @param logSearchVo
	 * @return
	 * @type play(播放)/monitoring(监控)
	 */
	@PostMapping("/logList")
	@ApiOperation(value = "获取播放日志", notes = "获取播放日志")
	public ResultVo<?> playLogList(LogSearchVo logSearchVo) {
		String jobNo = logSearchVo.getJobNo();
		// The rejection here also needs an end time; with only a start time and no jobNo the query
		// still goes ahead.
		if (StringUtils.isBlank(jobNo) && StringUtils.isNotBlank(logSearchVo.getTimeStart()) && StringUtils.isNotBlank(logSearchVo.getTimeEnd())) {
			return ResultVo.error(ResultStatus.NULL_PARAM);
		}
		Map<String, Object> logList = new HashMap<String, Object>();
		// Only "play" and "monitoring" are handled; any other action returns an empty map.
		String action = logSearchVo.getAction();
		if ("play".equals(action)) {
			logList = processesService.playLogList(logSearchVo);
		} else if ("monitoring".equals(action)) {
			logList = processesService.monitorLogList(logSearchVo);
		}
		return ResultVo.ok(logList);
	}

	/**
	 * 9.0获取日志
	 *
	 * @param logSearchVo
	 * @return
	 */
	@PostMapping("/log9List")
	@ApiOperation(value = "9.0获取日志", notes = "9.0获取日志")
	public ResultVo<?> get9Log(LogSearchVo logSearchVo) {
		// Logs of 9.0 jobs are looked up by session number, which is required.
		String sessionNo = logSearchVo.getSessionNo();
		if (StringUtils.isBlank(sessionNo)) {
			return ResultVo.error(ResultStatus.NULL_PARAM);
		}
		return ResultVo.ok(processesService.get9LogList(logSearchVo));
	}

	/**
	 * 获取节点时间
	 * @param logSearchVo
	 * @return
	 */
	@GetMapping("/node/showtime")
	@ApiOperation(value = "获取节点时间", notes = "获取节点时间")
	public ResultVo<?> showtime(LogSearchVo logSearchVo) {
		String jobNo = logSearchVo.getJobNo();
		// Uses the same jobNo and start-time rule as getLog1.
		if (StringUtils.isBlank(jobNo) && StringUtils.isNotBlank(logSearchVo.getTimeStart())) {
			return ResultVo.error(ResultStatus.NULL_PARAM);
		}
		return ResultVo.ok(processesService.getProNodeShowTime(logSearchVo));
	}

    /**
     * 导出日志
     * @param response
     * @param logSearchVo
     */
	@OperateLog(module = Module.PROC, type = Type.EXPORT)
	@GetMapping("/exportLog")
	@ApiOperation(value = "导出日志", notes = "导出日志")
    public void exportLog(HttpServletResponse response, LogSearchVo logSearchVo) {
		String jobNo = logSearchVo.getJobNo();
		String exportType = logSearchVo.getExportType();
		if (StringUtils.isBlank(jobNo) || StringUtils.isBlank(exportType)) {
			throw new ISearchException(ResultStatus.NULL_PARAM);
		}
		// The export is limited to 10000 log rows, and that number is what the operation log
		// records.
		logSearchVo.setSize(10000);
		List<Map<String, Object>> logList = processesService.exportLog(logSearchVo);
		addDesc(OperateLog.Desc.EXPORT_LOG.getDesc(),logList.size());
		ExportData reportData = new ExportData(exportType);
        reportData.setFileName(ResultStatus.RUN_LOG.getMsg());
        reportData.setTitle(ResultStatus.RUN_LOG.getMsg());
        reportData.setSubtitle(ResultStatus.RUN_LOG.getMsg());
        reportData.setShowCreate(true);
        reportData.setShowFoot(true);
        reportData.setShowTitle(true);
        String sheetName = ResultStatus.RUN_LOG.getMsg();
        List<String> sheetNames = new ArrayList<String>();
        sheetNames.add(sheetName);
        reportData.setSheetNames(sheetNames);
        Map<String, List<TableTitle>> sheetTitles = new HashMap<String, List<TableTitle>>();
        // Column widths depend on the export type stored in reportData.
        List<TableTitle> titles = buildLogTitels(reportData.getExportType());
        sheetTitles.put(sheetName, titles);
        reportData.setSheetTitles(sheetTitles);
		// Unlike exportExcel, both the sheet maps and the flat lists are filled, so any export
		// type finds its data.
		List<String[]> dates = buildDatas(logList);
        Map<String, List<String[]>> sheetDatas = new HashMap<String, List<String[]>>();
        sheetDatas.put(sheetName, dates);
        reportData.setSheetDatas(sheetDatas);
        reportData.setDatas(dates);
        reportData.setTitles(titles);
        exportDatas(response, reportData);
    }

	@GetMapping("/logType")
	@ApiOperation(value = "运行日志类型", notes = "运行日志类型")
    public ResultVo<?> logType(HttpServletResponse response, LogSearchVo logSearchVo) {
    	String jobNo = logSearchVo.getJobNo();
        if (StringUtils.isBlank(jobNo)) {
            throw new ISearchException(ResultStatus.NULL_PARAM);
        }
        return ResultVo.ok(processesService.getLogType(jobNo));
    }
    
    /**
     * Returns two columns, logTime and message, sized per format: html and pdf get 30 and 100,
     * xlsx 5120 and 25600 (5*1024 and 25*1024), and any other type 150 and 5000.
     */
    private List<TableTitle> buildLogTitels(String exportType) {
        Integer[] widthArr = new Integer[2];
        if ("html".equals(exportType)) { 
        	widthArr[0] = 30;
        	widthArr[1] = 100;
        } else if ("pdf".equals(exportType)) {
        	widthArr[0] = 30;
        	widthArr[1] = 100;
        } else if ("xlsx".equals(exportType)) {
        	widthArr[0] = 5 *1024;
        	widthArr[1] = 25 * 1024;
        } else {
        	widthArr[0] = 150;
        	widthArr[1] = 5000;
        }
        		
        List<TableTitle> titles = new ArrayList<>();

        TableTitle tableTitle = new TableTitle();
        tableTitle.setName("logTime");
        tableTitle.setWidth(widthArr[0]);
        tableTitle.setAlign(1);
        titles.add(tableTitle);
        
        tableTitle = new TableTitle();
        tableTitle.setName("message");
        tableTitle.setWidth(widthArr[1]);
        tableTitle.setAlign(1);
        titles.add(tableTitle);
        return titles;
    }
    
    /**
     * Turns each log map into a two-cell row of logTime and message.
     */
    private List<String[]> buildDatas(List<Map<String, Object>> logList) {
        List<String[]> datas = new ArrayList<>(8);
        if (CollectionUtils.isNotEmpty(logList)) {
        	for (Map<String, Object> log: logList) {
        		List<String> list = new ArrayList<>();
        		// String.valueOf turns a missing key into the text "null" instead of an empty
        		// cell.
        		list.add(String.valueOf(log.get("logTime")));
        		list.add(String.valueOf(log.get("message")));
        		datas.add(list.toArray(new String[list.size()]));
        	}
        }
        
        return datas;
    }

	/**
	 * 运行情况
	 *
	 * @param processes
	 * @return
	*/
	@PostMapping("/operation")
	@ApiOperation(value = "运行情况", notes = "运行情况")
	public ResultVo<?> operation(Processes processes) {
		// Only ISearchException is caught, including the one thrown by the null check; other
		// exceptions reach the framework.
		try {
			if(null == processes) {
				throw new ISearchException(ResultStatus.NULL_PARAM);
			}

			// The run list covers every job of the process code, with no date or user filter.
			QueryWrapper<RpaJob> queryWrapperJob = new QueryWrapper<RpaJob>();
			queryWrapperJob.eq("PROC_CODE",processes.getProcCode());
			List<RpaJob> runList = rpaJobService.list(queryWrapperJob);

			// The same wrapper is reused, so the FAILED condition is added to the code filter and
			// errorList holds the failed subset of runList.
			queryWrapperJob.eq("STATUS", RpaJobStatus.FAILED.getCode());
			List<RpaJob> errorList = rpaJobService.list(queryWrapperJob);

			Map<String,Object> rstMap = new HashMap<String,Object>();
			rstMap.put("runCount", runList.size());
			rstMap.put("errorCount", errorList.size());
			return ResultVo.ok(rstMap);
		}catch (ISearchException e) {
			log.warn(e,"获取运行情况错误",new Object[] {});
		}
		return ResultVo.error();
	}

	/**
	 * Returns how many documents in the tenant's log index match the job number; only the total is
	 * used, so the sort and the page of 20 do not affect the result.
	 */
	private Long queryJobLogNum(String jobNo) {
		try {
			ElasticQueryBuilder builder = ElasticQueryBuilder.newBuilder()
					.index(ESKeyItems.UEBA_LOG_INDEX.getTenantKey())
					.sort("@timestamp", Order.asc)
					.page(new ElasticPage(1, 20));
			
			builder.matchPhrase(Query.must, "jobNo", jobNo);
			ElasticResult elasticResult = elasticService.query(builder.build());
			// runDetail treats any total above 0 as the job having video.
			return elasticResult.getTotal();
			
		} catch (ElasticException e) {
			log.debug(e);
		}
		// An Elasticsearch error is logged at debug level and counts as no logs.
		return 0L;
	}
	
	/**
	 * Same count as queryJobLogNum, keyed on session_no, with a page size of 1 because only the
	 * total matters.
	 */
	private Long queryJob9LogNum(String sessionNo) {
		try {
			ElasticQueryBuilder builder = ElasticQueryBuilder.newBuilder()
					.index(ESKeyItems.UEBA_LOG_INDEX.getTenantKey())
					.page(new ElasticPage(1, 1));
			
			builder.matchPhrase(Query.must, "session_no", sessionNo);
			ElasticResult elasticResult = elasticService.query(builder.build());
			return elasticResult.getTotal();
			
		} catch (ElasticException e) {
			log.debug(e);
		}
		return 0L;
	}

    /**
     * 场景机器人流程下拉列表
     *
     * @return
     */

    @PostMapping("sceneProcList")
    @ApiOperation(value = "场景机器人流程下拉列表", notes = "场景机器人流程下拉列表")
    public ResultVo<?> sceneProcList(@RequestHeader(value = "accesstoken", required = true) String accessToken,
                                     @RequestBody ScenesAgentProcVo vo) {
        log.info("场景机器人流程下拉列表：{}", vo);
        try {
            // The robot number is required; the service receives the whole vo and returns a page
            // of processes.
            if (StringUtils.isBlank(vo.getRobotsNo())) {
                return ResultVo.error(ResultStatus.NULL_PARAM);
            }
            PageResult<Processes> result = processesService.sceneProcList(vo);
            return ResultVo.ok(result);
        } catch (Exception e) {
            log.warn(e);
        }
        return ResultVo.error();
    }


}
