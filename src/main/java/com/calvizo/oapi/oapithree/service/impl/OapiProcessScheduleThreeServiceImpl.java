/*
 * Spring service behind the third-party open API for process schedules, covering paged listing,
 * creation of a new schedule and enabling or disabling an existing one. Listing lets PageHelper
 * page the next mapper query and swaps priority codes for display values. Creation builds an
 * RpaProcessSchedule from the request: it checks the name, the process, the cron expression, the
 * robots and the parameters, resolves the version and applies limits. Persistence, robot checks
 * and next-run calculation go to ProcessScheduleService, while enabling and disabling also drive
 * the xxl-job scheduler through ScheduleXxljobApi. The class is @Transactional, so a runtime
 * ISearchException rolls back the call's writes.
 */
package com.calvizo.oapi.oapithree.service.impl;

import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.github.pagehelper.PageHelper;
import com.github.pagehelper.PageInfo;
import com.calvizo.common.ResultStatus;
import com.calvizo.common.base.query.PageResult;
import com.calvizo.common.enums.PriorityEnum;
import com.calvizo.common.exception.ISearchException;
import com.calvizo.common.util.DateUtils;
import com.calvizo.common.util.PathUtils;
import com.calvizo.common.util.SpringUtils;
import com.calvizo.common.xxljob.ScheduleXxljobApi;
import com.calvizo.config.i18n.I18nKeyEnums;
import com.calvizo.oapi.oapione.mapper.OapiProcessesMapper;
import com.calvizo.oapi.oapione.model.OapiProcesses;
import com.calvizo.oapi.oapione.model.OapiRpaProcessSchedule;
import com.calvizo.oapi.oapione.model.vo.OapiPage;
import com.calvizo.oapi.oapione.model.vo.OapiProcessScheduleVo;
import com.calvizo.oapi.oapione.model.vo.OapiRpaProcessScheduleReturn;
import com.calvizo.oapi.oapione.model.vo.OapiRpaProcessScheduleVo;
import com.calvizo.oapi.oapithree.mapper.OapiProcessScheduleThreeMapper;
import com.calvizo.oapi.oapithree.service.OapiProcessScheduleThreeService;
import com.calvizo.rpa.enums.LatestVersion;
import com.calvizo.rpa.enums.ProcessesStatus;
import com.calvizo.rpa.enums.RobotRange;
import com.calvizo.rpa.mapper.CdaAgentMapper;
import com.calvizo.rpa.mapper.ProcessesVersMapper;
import com.calvizo.rpa.model.CdaAgent;
import com.calvizo.rpa.model.ProcessesVers;
import com.calvizo.rpa.model.RpaProcessSchedule;
import com.calvizo.rpa.service.ProcessScheduleService;
import com.calvizo.rpa.service.ProcessesService;
import com.calvizo.rpa.utils.ProcVerComparator;
import com.calvizo.sauth.mapper.OrgDefMapper;
import com.calvizo.sauth.model.OrgDef;

import java.io.UnsupportedEncodingException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.quartz.CronExpression;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * @Class: OapiProcessScheduleThreeServiceImpl
 * @Description: 流程调度service实现类
 */
@Service
@Transactional
public class OapiProcessScheduleThreeServiceImpl extends ServiceImpl<OapiProcessScheduleThreeMapper, OapiRpaProcessSchedule> implements OapiProcessScheduleThreeService {

	/**
	 * Used to find the process named by the request's process code, and to read its status,
	 * version, client series and owner details.
	 */
	@Resource
	private OapiProcessesMapper				oapiProcessesMapper;
	@Resource
	private OrgDefMapper					orgDefMapper;
	@Resource
	private CdaAgentMapper					cdaAgentMapper;
	/**
	 * Looks up one named version, or every released version when the request gives none.
	 */
	@Resource
	private ProcessesVersMapper				processesVersMapper;
	@Resource
	private ProcessesService				processesService;
	/**
	 * Does the robot compatibility check, computes the next run time, saves new schedules, and
	 * loads or updates schedules by id.
	 */
	@Resource
	private ProcessScheduleService			processScheduleService;

	/**
	 * Used only when a schedule is enabled or disabled, to stop or reissue its xxl-job entry.
	 */
	@Autowired
	private ScheduleXxljobApi               scheduleXxljobApi;

	/**
	 * Used only to log the character-encoding failure during Base64 encoding of parameters.
	 */
	private Log log = LogFactory.get(this.getClass());
	/**
	 * @Description: 查询流程调度列表
	 */
	@Override
	public PageResult<Map<String, Object>> processScheduleList(OapiRpaProcessScheduleVo oapirpaProcessScheduleVo) {
		// PageHelper pages only the next query run on this thread, so nothing may run between this
		// call and getPageData.
		PageHelper.startPage(oapirpaProcessScheduleVo.getPage(), oapirpaProcessScheduleVo.getSize());
		String priority = oapirpaProcessScheduleVo.getPriority();
		if (StringUtils.isNotBlank(priority)) {
			// Turns the caller's priority value into its stored code, and a blank result means the
			// value is unknown.
			priority = PriorityEnum.code(priority);
			if(StringUtils.isBlank(priority)) {
				// The query never runs on this path, so the pending page setting is cleared here;
				// otherwise it would attach to a later query on the same thread.
				PageHelper.clearPage();
				throw new ISearchException(ResultStatus.PARAM_PRIORITY_ERROR);
			}
			oapirpaProcessScheduleVo.setPriority(priority);
		}
		List<Map<String, Object>> list = this.baseMapper.getPageData(oapirpaProcessScheduleVo);
		if (CollectionUtils.isNotEmpty(list)) {
			for (Map<String, Object> map : list) {
				// The priority variable is reused here to map each row's stored code back to its
				// display value; the request no longer needs it.
				priority = MapUtils.getString(map, "priority");
				if (StringUtils.isNoneBlank(priority)) {
					map.put("priority", PriorityEnum.val(priority));
				}
			}
		}
		// PageInfo reads the total count from the page-aware list that PageHelper returned, not
		// just the size of this page.
		PageInfo<Map<String, Object>> pageInfo = new PageInfo<>(list);
		return new PageResult<Map<String, Object>>(list, pageInfo.getTotal());
	}

	/**
	 * @Description: 查询三方流程调度列表
	 */
	@Override
	public PageResult<OapiRpaProcessScheduleReturn> oApiProcessScheduleList(OapiPage oapiPage) {
		PageHelper.startPage(oapiPage.getPage(), oapiPage.getSize());
		// No filter is passed here: every record the mapper's query yields is paged only by the
		// page number and size in oapiPage.
		List<OapiRpaProcessScheduleReturn> list = this.baseMapper.oApiProcessScheduleList3();
		PageInfo<OapiRpaProcessScheduleReturn> pageInfo = new PageInfo<>(list);
		return new PageResult<OapiRpaProcessScheduleReturn>(list, pageInfo.getTotal());
	}

	/**
	 * @Description: 新增流程调度
	 */
	@Override
	public void calibrationParameters(OapiProcessScheduleVo scheduleVo) {
		//流程调度名称校验
		if (StringUtils.isEmpty(scheduleVo.getSchName())) {
			throw new ISearchException(ResultStatus.PROCSCH_NAME_NLL);
		}
		// Allows ASCII letters, digits, the CJK range, ASCII and full-width commas, @, underscore
		// and hyphen, up to 50 characters; an empty name was already rejected above.
		String patternName = "^[a-zA-Z0-9\\u4e00-\\u9fa5\\,，@_-]{0,50}$";
		boolean flagName = Pattern.matches(patternName, scheduleVo.getSchName());
		if (!flagName) {
			throw new ISearchException(ResultStatus.PROCSCH_NAME_PATTERN);
		}
		//验证流程编码
		if (StringUtils.isBlank(scheduleVo.getProcCode())) {
			throw new ISearchException(ResultStatus.PROCVERS_PROCCODE_NULL);
		}
		QueryWrapper<OapiProcesses> query = new QueryWrapper<>();
		query.eq("PROC_CODE", scheduleVo.getProcCode());
		// LIMIT 1 keeps MyBatis-Plus selectOne from failing when several rows share the code.
		query.last("LIMIT 1");
		OapiProcesses processes = oapiProcessesMapper.selectOne(query);
		if (processes == null) {
			throw new ISearchException(ResultStatus.EXT_PROCESS_NOT_FIND);
		}
		//判断流程是否发布
		if (!ProcessesStatus.RELEASE.getCode().equals(processes.getWorkStatus())) {
			throw new ISearchException(ResultStatus.PROC_NOT_RELEASE);
		}
		//校验cron表达式
		if (StringUtils.isBlank(scheduleVo.getScheduleExpre())) {
			throw new ISearchException(ResultStatus.PRECESSES_CRONEXPR_ERROR_NULL);
		}
		// Validated with Quartz syntax, which needs a seconds field, e.g. "0 0 8 * * ?" passes.
		if (!CronExpression.isValidExpression(scheduleVo.getScheduleExpre())) {
			throw new ISearchException(ResultStatus.PRECESSES_CRONEXPR_ERROR);
		}
		//查询创建的调度名称是否已经存在
		QueryWrapper<OapiRpaProcessSchedule> queryWrapper = new QueryWrapper<>();
		// Schedule names must be unique across all schedules, not only within this process.
		queryWrapper.eq("SCH_NAME", scheduleVo.getSchName());
		queryWrapper.last("LIMIT 1");
		OapiRpaProcessSchedule rpaProcessScheduleBy = this.baseMapper.selectOne(queryWrapper);
		if (null != rpaProcessScheduleBy) {
			throw new ISearchException(ResultStatus.PROCSCH_NAME_ALREADY_EXISTS);
		}
		RpaProcessSchedule processSchedule = new RpaProcessSchedule();
		String execRobotsNo = scheduleVo.getExecRobotsNo();
		// Robot scope: a blank value stores the DEPTALL code in all three robot fields.
		if (StringUtils.isBlank(execRobotsNo)) {
			processSchedule.setExecRobotsNo(RobotRange.DEPTALL.getCode());
			processSchedule.setExecRobotsAlias(RobotRange.DEPTALL.getCode());
			processSchedule.setExecRobotsNames(RobotRange.DEPTALL.getCode());
		} else {
			// This is a substring test, and DEPTALL is checked before ALL, so input holding both
			// codes resolves to DEPTALL.
			if (execRobotsNo.contains(RobotRange.DEPTALL.getCode())) {
				processSchedule.setExecRobotsNo(RobotRange.DEPTALL.getCode());
				processSchedule.setExecRobotsAlias(RobotRange.DEPTALL.getCode());
				processSchedule.setExecRobotsNames(RobotRange.DEPTALL.getCode());
			} else {
				if (execRobotsNo.contains(RobotRange.ALL.getCode())) {
					processSchedule.setExecRobotsNo(RobotRange.ALL.getCode());
					processSchedule.setExecRobotsAlias(RobotRange.ALL.getCode());
					processSchedule.setExecRobotsNames(RobotRange.ALL.getCode());
				} else {
					//校验执行机器人最新版本
					String procVer = "last".equals(scheduleVo.getProcVer()) ? processes.getProcVer() : scheduleVo.getProcVer();
					Integer status = processScheduleService.robotJudges(processes.getProcCode(), procVer , processes.getClientSeries(), execRobotsNo,processes.getCompliant());
					processScheduleService.judge(status,processes.getCompliant());
					String[] split = execRobotsNo.split(",");
					// The set drops repeated robot numbers, e.g. "r1,r1,r2" gives two lookups, and
					// HashSet order decides the order stored below.
					Set<String> execRobotsNoSet = new HashSet<>();
					for (String idStr : split) {
						execRobotsNoSet.add(idStr);
					}
					List<String> idList = new ArrayList<>();
					StringBuilder sbNo = new StringBuilder();
					StringBuilder sbAlias = new StringBuilder();
					StringBuilder sbNames = new StringBuilder();
					for (String idStr : execRobotsNoSet) {
						QueryWrapper<CdaAgent> queryCdaAgent = new QueryWrapper<>();
						queryCdaAgent.eq("AGENT_NO", idStr);
						// Only agents whose type is robot or scenes count as valid robots; any
						// other match is treated as unknown.
						queryCdaAgent.in("AGENT_TYPE", new Object[] { "robot", "scenes" });
						queryCdaAgent.last("LIMIT 1");
						CdaAgent cdaAgentCount = cdaAgentMapper.selectOne(queryCdaAgent);
						if (cdaAgentCount != null) {
							idList.add(idStr.trim());
							// Each robot is wrapped in hyphens and followed by a comma; robots A
							// and B give "-A-,-B-,", and the substring below trims this to
							// "-A-,-B-".
							sbNo.append("-").append(cdaAgentCount.getAgentNo()).append("-").append(",");
							sbAlias.append("-").append(cdaAgentCount.getAgentAlias()).append("-").append(",");
							sbNames.append("-").append(cdaAgentCount.getAgentName()).append("-").append(",");
							// Every chosen robot must share the process's client series, otherwise
							// the whole request fails.
							if (!cdaAgentCount.getClientSeries().equals(processes.getClientSeries())) {
								throw new ISearchException(ResultStatus.EXT_ROBOT_PROC_NMATCH);
							}
						} else {
							throw new ISearchException(ResultStatus.PROCSCH_ROBOT_IS_ERROR);
						}
					}
					if (StringUtils.isNotBlank(sbNo)) {
						processSchedule.setExecRobotsNo(sbNo.substring(0, sbNo.length() - 1));
					}
					if (StringUtils.isNotBlank(sbAlias)) {
						processSchedule.setExecRobotsAlias(sbAlias.substring(0, sbAlias.length() - 1));
					}
					if (StringUtils.isNotBlank(sbNames)) {
						processSchedule.setExecRobotsNames(sbNames.substring(0, sbNames.length() - 1));
					}
					if (idList.isEmpty()) {
						throw new ISearchException(ResultStatus.ROBOT_EXECROBOTSNO_NULL);
					}
				}
			}
		}
		String schParam = scheduleVo.getSchParam();
		JSONArray paramJsonArray = null;
		// Parameters must be a JSON array of objects carrying Type and Value keys.
		if (StringUtils.isNotBlank(schParam)) {
			try {
				paramJsonArray = JSONObject.parseArray(schParam);
			} catch (Exception e) {
				// Any parse failure is reported as a not-a-JSON-array parameter error.
				throw new ISearchException(ResultStatus.PROCSCH_SCHPARAM_NOT_JSONARRAY);
			}
			for (int i = 0; i < paramJsonArray.size(); i++) {
				Object fileValue = paramJsonArray.getJSONObject(i).get("Value");
				Object type = paramJsonArray.getJSONObject(i).get("Type");
				// File-typed values are replaced by the path PathUtils.createNewPath derives from
				// them.
				if (("file".equals(type) || "cfile".equals(type)) && fileValue != null) {
					String pathValue = fileValue.toString();
					String newPathStr = PathUtils.createNewPath(pathValue);
					paramJsonArray.getJSONObject(i).put("Value", newPathStr);
				}
				// Numeric and checkbox values are stored as strings, and checkbox values are
				// lowercased, e.g. TRUE becomes "true".
				if (fileValue != null && ("int".equals(type) || "float".equals(type) || "checkbox".equals(type))) {
					String v = fileValue.toString();
					if ("checkbox".equals(type)) {
						v = v.toLowerCase();
					}
					paramJsonArray.getJSONObject(i).put("Value", v);
				}
			}
		}
		//将参数进行base64编码
		try {
			Base64.Encoder encoder = Base64.getEncoder();
			if (StringUtils.isNotBlank(schParam)) {
				// The rewritten array, not the raw input, is serialized to JSON text and
				// Base64-encoded from UTF-8, e.g. "[]" becomes "W10=".
				String encodedText = encoder.encodeToString(String.valueOf(paramJsonArray).getBytes("utf-8"));
				processSchedule.setSchParam(encodedText);
			}
		} catch (UnsupportedEncodingException ex) {
			// UTF-8 is a standard charset on every Java platform, so this branch is not expected
			// to run; if it did, the parameter would stay unset.
			log.warn("", ex);
		}
		processSchedule.setSchName(scheduleVo.getSchName());
		processSchedule.setScheduleExpre(scheduleVo.getScheduleExpre());
		processSchedule.setProcCode(scheduleVo.getProcCode());
		processSchedule.setOrgCode(processes.getOrgCode());
		// This value is replaced further down by the organization lookup, or by an empty string.
		processSchedule.setCurOrgName(processes.getCurOrgName());
		processSchedule.setOwberUserId(processes.getOwberUserId());
		processSchedule.setOwberUser(processes.getOwberUser());
		processSchedule.setDeveloperUser(processes.getDeveloperUser());
		//流程调度配置流程版本处理
		if (StringUtils.isNotBlank(scheduleVo.getProcVer()) && !scheduleVo.getProcVer().equals(LatestVersion.LASTER.getCode())) {
			QueryWrapper<ProcessesVers> queryVers = new QueryWrapper<>();
			queryVers.eq("PROC_CODE", processes.getProcCode());
			queryVers.eq("PROC_VER", scheduleVo.getProcVer());
			queryVers.last("LIMIT 1");
			ProcessesVers vers = processesVersMapper.selectOne(queryVers);
			if (vers == null) {
				throw new ISearchException(ResultStatus.PROC_IS_NULL);
			}
			//判断流程版本是否发布
			if (!ProcessesStatus.RELEASE.getCode().equals(vers.getWorkStatus())) {
				throw new ISearchException(ResultStatus.PROCVER_NOT_RELEASE);
			}
			processSchedule.setProcVer(vers.getProcVer());
		} else {
			// With no version given, released versions are sorted with ProcVerComparator and the
			// first is taken; if none are released, the version stays unset.
			if (StringUtils.isBlank(scheduleVo.getProcVer())) {
				QueryWrapper<ProcessesVers> queryWrapperVers = new QueryWrapper<>();
				queryWrapperVers.eq("PROC_CODE", processes.getProcCode());
				queryWrapperVers.eq("WORK_STATUS", ProcessesStatus.RELEASE.getCode());
				List<ProcessesVers> listVers = processesVersMapper.selectList(queryWrapperVers);
				if (CollectionUtils.isNotEmpty(listVers)) {
					listVers.sort(new ProcVerComparator());
					processSchedule.setProcVer(listVers.get(0).getProcVer());
				}
			} else {
				// Only the LASTER code reaches here, and it is stored as the code itself rather
				// than a concrete version.
				processSchedule.setProcVer(LatestVersion.LASTER.getCode());
			}
		}
		if (StringUtils.isNotBlank(processes.getOrgCode())) {
			QueryWrapper<OrgDef> queryOrgDef = new QueryWrapper<>();
			queryOrgDef.eq("org_code", processes.getOrgCode());
			queryOrgDef.last("LIMIT 1");
			OrgDef orgDef = orgDefMapper.selectOne(queryOrgDef);
			processSchedule.setCurOrgName(orgDef.getCurName());
		} else {
			processSchedule.setCurOrgName("");
		}
		// Priority must be 0, 1 or 2 when given; null passes and is stored as null.
		if (scheduleVo.getPriority() != null && (scheduleVo.getPriority() < 0 || scheduleVo.getPriority() > 2)) {
			throw new ISearchException(ResultStatus.PROCSCH_PRIORITY_EXCEPTION);
		}
		processSchedule.setPriority(scheduleVo.getPriority());
		// These limits cap only the upper end: pending timeout at 24*60 = 1440, running timeout
		// and auto-stop time at 24*60*7 = 10080, hand-do minimum at 99999, retries at 100.
		if (scheduleVo.getPendingTimeout() != null && scheduleVo.getPendingTimeout() > (24 * 60)) {
			throw new ISearchException(ResultStatus.PROCSCH_PENDINGTIMEOUT_EXCEPTION);
		}
		processSchedule.setPendingTimeout(scheduleVo.getPendingTimeout());
		if (scheduleVo.getRunningTimeout() != null && scheduleVo.getRunningTimeout() > (24 * 60 * 7)) {
			throw new ISearchException(ResultStatus.PROCSCH_RUNNINGTIMEOUT_EXCEPTION);
		}
		processSchedule.setRunningTimeout(scheduleVo.getRunningTimeout());
		if (scheduleVo.getHandDoMin() != null && scheduleVo.getHandDoMin() > 99999) {
			throw new ISearchException(ResultStatus.PROCSCH_HANDDOMIN_EXCEPTION);
		}
		processSchedule.setHandDoMin(scheduleVo.getHandDoMin());

		if (scheduleVo.getAutoStopTime() != null && scheduleVo.getAutoStopTime() > (24 * 60 * 7)) {
			throw new ISearchException(ResultStatus.PROCSCH_AUTOSTOPTIME_EXCEPTION);
		}
		processSchedule.setAutoStopTime(scheduleVo.getAutoStopTime());

		if (scheduleVo.getFailTryTimes() != null && scheduleVo.getFailTryTimes() > 100) {
			throw new ISearchException(ResultStatus.PROCSCH_FAILTRYTIMES_EXCEPTION);
		}
		processSchedule.setFailTryTimes(scheduleVo.getFailTryTimes());
		// Fixed values for a schedule created here; the command repeats the cron expression, and
		// the description is a localized prefix followed by that expression.
		processSchedule.setScheduleMode("6");
		processSchedule.setScheduleCommand(processSchedule.getScheduleExpre());
		processSchedule.setScheduleExpreDesc(
				SpringUtils.getMessage(I18nKeyEnums.HEAD_VO_STATUS.getKey() + I18nKeyEnums.TRIGGER_CUSTOM_EXPRESSION.getKey(), new Object[0])
						+ processSchedule.getScheduleExpre());
		processSchedule.setScript(1);
		processSchedule.setStatus(0);
		processSchedule.setRunMode("time");
		processSchedule.setJobType(1);
		processSchedule.setJobClassPath("com.calvizo.sys.task.RpaCronJob");
		processSchedule.setCloudJob(true);
		if (StringUtils.isNotBlank(processes.getStudioVer())) {
			processSchedule.setStudioVer(processes.getStudioVer());
		}
		processSchedule.setClientSeries(processes.getClientSeries());
		if (scheduleVo.getEndTime() != null) {
			// The end time is turned into a date-time string by DateUtils and must lie after the
			// current time; Timestamp.valueOf then needs the yyyy-mm-dd hh:mm:ss form.
			String time = DateUtils.timeStampToDate(scheduleVo.getEndTime());
			if (!DateUtils.dateAfter(time, DateUtils.full())) {
				throw new ISearchException(ResultStatus.PROCSCH_DATEAFTER_TIME);
			}
			processSchedule.setEndTime(java.sql.Timestamp.valueOf(time));
		}
		processSchedule.setCreateTime(DateUtils.getTimestamp());
		processSchedule.setModifyTime(DateUtils.getTimestamp());
		// 校验生成任务数
		if (null == scheduleVo.getSchJobNums()) {
			processSchedule.setSchJobNums(1);
		} else {
			String pattern = "^[0-9]{1,5}$";
			boolean flag = Pattern.matches(pattern, scheduleVo.getSchJobNums().toString());
			if (!flag) {
				throw new ISearchException(ResultStatus.PROCSCH_JOBNUMS);
			} else {
				if ((Integer.parseInt(scheduleVo.getSchJobNums().toString()) == 0 || (Integer.parseInt(scheduleVo.getSchJobNums().toString()) > 10000))) {
					throw new ISearchException("生成任务数必须大于0小于10000");
				}
			}
			processSchedule.setSchJobNums(scheduleVo.getSchJobNums());
		}
		// The test is on the encoded parameter, but the raw request JSON is what goes to
		// dealUploadFile.
		if (StringUtils.isNotBlank(processSchedule.getSchParam())) {
			processesService.dealUploadFile(schParam);
		}
		// The next run time is worked out from the finished schedule before saving; a null result
		// leaves the field unset.
		Date nextExeTime = processScheduleService.getNextExeTime(processSchedule, 0);
		if (null != nextExeTime) {
			processSchedule.setNextExeTime(new Timestamp(nextExeTime.getTime()));
		}
		// "Third" marks schedules created through this third-party path.
		processSchedule.setAuthor("Third");
		processSchedule.setCompliant(processes.getCompliant());
		processSchedule.setOperatingSystem(processes.getOperatingSystem());
		processScheduleService.saveRpaProcessSchedule(processSchedule);
	}

	@Override
	public void updateSchedulerStatus(Long id, Integer status) {
		// The stored record is loaded first; its job info id is needed for the scheduler call
		// below.
		RpaProcessSchedule result = processScheduleService.getById(id);
		if(null == result){
			// A missing schedule is reported with the PROCSCH_INFO_ALREADY_EXISTS status code.
			throw new ISearchException(ResultStatus.PROCSCH_INFO_ALREADY_EXISTS);
		}
		// Only id and status are set, so with MyBatis-Plus's default not-null update strategy,
		// updateById writes just the status column.
		RpaProcessSchedule rpaProcessSchedule = new RpaProcessSchedule();
		rpaProcessSchedule.setId(id);
		rpaProcessSchedule.setStatus(status);
		boolean flag = processScheduleService.updateById(rpaProcessSchedule);
		// The scheduler is changed only after the database update succeeds, so a failed update
		// leaves the xxl-job entry untouched.
		if(flag){
			//禁用
			if(status == 1){
				// Status 1 disables the schedule by stopping its xxl-job entry; any other status
				// reissues the job from the record loaded before the update.
				scheduleXxljobApi.stopXxljobInfo(result.getJobInfoId());
			}else{
				//重新启用
				scheduleXxljobApi.startJobReissue(result);
			}
		}else{
			throw new ISearchException("调度修改启停用异常");
		}
	}
}
