/*
 * Turns a stored RPA process schedule into pending jobs each time XXL-JOB fires the handler.
 * execute loads the schedule by the firing job's id, optionally narrowed by a schedule id in the
 * job parameter, and reloads the same row by id. It then stops on an undone status, expiry or a
 * calendar mismatch before handing both copies to schJob. schJob records the next fire time,
 * resolves the process, version and apply users, refreshes selected fields from the reloaded copy
 * through syncSchInfos, and builds each job with addJob before passing it to rpaJobService.addJob.
 */
package com.calvizo.sys.task;

import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.calvizo.common.ResultStatus;
import com.calvizo.common.base.BaseSchedule;
import com.calvizo.common.exception.ISearchException;
import com.calvizo.common.quartz.job.RpaCronScript;
import com.calvizo.common.quartz.model.Schedule;
import com.calvizo.common.quartz.utils.TriggerTimeUtils;
import com.calvizo.common.util.DateUtils;
import com.calvizo.common.util.StringUtil;
import com.calvizo.common.xxljob.ScheduleXxljobApi;
import com.calvizo.config.AbilityConfig;
import com.calvizo.config.JobPendingConfig;
import com.calvizo.rpa.enums.LatestVersion;
import com.calvizo.rpa.enums.ProcessesStatus;
import com.calvizo.rpa.enums.RpaJobStatus;
import com.calvizo.rpa.enums.ScheduleRunModels;
import com.calvizo.rpa.mapper.ProcessScheduleMapper;
import com.calvizo.rpa.model.Processes;
import com.calvizo.rpa.model.ProcessesVers;
import com.calvizo.rpa.model.RpaJob;
import com.calvizo.rpa.model.RpaProcessSchedule;
import com.calvizo.rpa.model.SchCalScript;
import com.calvizo.rpa.model.vo.RpaProcessScheduleVo;
import com.calvizo.rpa.service.ProcessScheduleService;
import com.calvizo.rpa.service.ProcessesService;
import com.calvizo.rpa.service.ProcessesVersService;
import com.calvizo.rpa.service.RpaJobService;
import com.calvizo.rpa.service.SchCalScriptService;
import com.calvizo.rpa.utils.ProcVerComparator;
import com.calvizo.sauth.mapper.OrgDefMapper;
import com.calvizo.sauth.mapper.UserMapper;
import com.calvizo.sauth.model.OrgDef;
import com.calvizo.sauth.model.User;
import com.xxl.job.core.context.XxlJobHelper;
import com.xxl.job.core.handler.annotation.XxlJob;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class  RpaCronJob extends BaseSchedule{

	/**
	 * Logger is created per instance from the runtime class, so a subclass logs under its own
	 * name.
	 */
	protected Log log = LogFactory.get(this.getClass());

	@Autowired
	private ProcessesService processesService;

	@Autowired
	private RpaJobService rpaJobService;

	@Autowired
	private ProcessScheduleService processScheduleService;

	@Autowired
	private ProcessScheduleMapper processScheduleMapper;

	@Autowired
	private OrgDefMapper orgDefMapper;

	@Autowired
	private UserMapper userMapper;

	@Autowired
	private ProcessesVersService processesVersService;

	@Autowired
	private SchCalScriptService schCalScriptService;

	@Autowired
	private JobPendingConfig jobPendingConfig;

	@Autowired
	private ScheduleXxljobApi scheduleXxljobApi;

	/**
	 * The init and destroy names in the annotation refer to the overrides at the end of this
	 * class, which XXL-JOB calls around the handler's lifetime.
	 */
	@XxlJob(value="RpaCronJob", init = "init", destroy = "destroy")
	public void execute() {
		try {
			long jobId = XxlJobHelper.getJobId();
			String jobParam = XxlJobHelper.getJobParam();
			// Stays null unless the parameter is JSON with an rpaScheduleId key; for example
			// {"rpaScheduleId":42} adds an id = 42 filter, and without it any schedule bound to
			// this job id may match.
			Long scheduleId=null;
			if(StringUtil.isNotBlank(jobParam)) {
				JSONObject jsonObject = JSONObject.parseObject(jobParam);
				if(null!=jsonObject && jsonObject.containsKey("rpaScheduleId")) {
					scheduleId = jsonObject.getLong("rpaScheduleId");
				}
			}
			QueryWrapper<RpaProcessSchedule> scheduleWrapper = new QueryWrapper<>();
			scheduleWrapper.eq("job_info_id", jobId);
			if(null!=scheduleId) {
				scheduleWrapper.eq("id", scheduleId);
			}
			// The raw limit keeps MyBatis-Plus getOne(wrapper) from throwing when several
			// schedules share one job_info_id.
			scheduleWrapper.last("limit 1");
			RpaProcessSchedule rpaProcessSchedule = processScheduleService.getOne(scheduleWrapper);
			if (null != rpaProcessSchedule) {
				//判断调度当前状态
				Long id = rpaProcessSchedule.getId();
				// Left null when the first lookup has no id; in that case the undone check below
				// can never return and syncSchInfos does nothing.
				RpaProcessSchedule dbSch=null;
				if(null != id) {
					dbSch = processScheduleService.getById(rpaProcessSchedule.getId());
				}
				Integer script = rpaProcessSchedule.getScript();
				Timestamp endTime = rpaProcessSchedule.getEndTime();
				// Skips the run only when both the first lookup and the by-id reload report
				// STATUS_UNDO; if either copy disagrees, jobs are still produced.
				if(Schedule.STATUS_UNDO.equals(rpaProcessSchedule.getStatus()) && null!=dbSch && Schedule.STATUS_UNDO.equals(dbSch.getStatus())) {
					return;
				}
				//查询调度是否超出了有效期
				if(null!=endTime && new Date().compareTo(endTime)>0) {
					RpaProcessSchedule sch  = new RpaProcessSchedule();
					sch.setId(rpaProcessSchedule.getId());
					sch.setStatus(1);
					processScheduleService.updateById(sch);
					//xxl-job
					scheduleXxljobApi.stopXxljobInfo(rpaProcessSchedule.getJobInfoId());
					return;
				}
				//判断是否在自定义日历内的周末调度，在日历配置内是周末，但是却不是真实周末
				if(rpaProcessSchedule.getRunMode().equals(ScheduleRunModels.TIME.getCode()) && (RpaProcessSchedule.SCRIPT_WEEKEND.equals(script) || RpaProcessSchedule.SCRIPT_WORK_DAY.equals(script))) {
					String scriptDte = DateUtils.formatDate(new Date(), "yyyy-MM-dd");
					QueryWrapper<SchCalScript> queryWrapper = new QueryWrapper<>();
					queryWrapper.eq("SCH_ID", rpaProcessSchedule.getId());
					queryWrapper.eq("CAL_ID", rpaProcessSchedule.getCalendarId());
					queryWrapper.eq("ADDED_DAY", scriptDte);
					queryWrapper.last("Limit 1");
					SchCalScript schCalScript = schCalScriptService.getOne(queryWrapper);
					// An override row for this schedule, calendar and day lets isCalWorkingDay
					// decide. Without one, the real calendar decides: a working-day schedule
					// returns when isActualWorkingDay is false, and a weekend schedule returns
					// when it is true.
					if (schCalScript != null) {
						if (!RpaCronScript.isCalWorkingDay(scriptDte, script)) {
							return;
						}
					} else {
						if((RpaCronScript.isActualWorkingDay(scriptDte) && RpaProcessSchedule.SCRIPT_WEEKEND.equals(script)) || (!RpaCronScript.isActualWorkingDay(scriptDte) && RpaProcessSchedule.SCRIPT_WORK_DAY.equals(script))) {
							return;
						}
					}
				}
				schJob(rpaProcessSchedule,dbSch);
				XxlJobHelper.handleSuccess("任务执行成功");
			}else {
				log.warn("执行调度任务ProcessesSchedule为null");
			}
		}catch (ISearchException e) {
			XxlJobHelper.log(e.getMsg());
		}catch (Exception e){
			XxlJobHelper.log("RpaCronJob execute failed:"+e.getMessage());
			XxlJobHelper.handleFail(e.getMessage());
		}
	}

	private void schJob(RpaProcessSchedule rpaProcessSchedule,RpaProcessSchedule dbSch) {
		rpaProcessSchedule.getScheduleExpre();
		// The service result is a fallback; the first trigger after now from the expression
		// replaces it whenever one exists. Because this write happens before every early return
		// below, the next fire time moves forward even when no job is created.
		Date nextExeTime = processScheduleService.getNextExeTime(rpaProcessSchedule, 0);
		List<Date> nextTimes = TriggerTimeUtils.findNextTimes(rpaProcessSchedule.getScheduleExpre(), 1, new Date());
		if (CollectionUtils.isNotEmpty(nextTimes)) {
			nextExeTime = nextTimes.get(0);
		}
		if (nextExeTime != null) {
			RpaProcessSchedule schTime = new RpaProcessSchedule();
			schTime .setId(rpaProcessSchedule.getId());
			schTime.setNextExeTime(new Timestamp(nextExeTime.getTime()));
			processScheduleService.updateById(schTime);
		}
		QueryWrapper<Processes> queryWrapper = new QueryWrapper<>();
		queryWrapper.eq("PROC_CODE", rpaProcessSchedule.getProcCode());
		queryWrapper.last("Limit 1");
		Processes processes = processesService.getOne(queryWrapper);
		// Thrown to execute, where it is logged without failing the XXL-JOB run.
		if(null==processes) {
			throw new ISearchException(ResultStatus.EXT_PROCESS_NOT_FIND);
		}
		String studioVer = processes.getStudioVer();
		String series = AbilityConfig.parseSeriesWithSupport(studioVer);
		// A studio version whose series AbilityConfig does not support ends the run quietly with
		// no jobs.
		if (StringUtil.isBlank(series)) {
			return;
		}
		//如果任务是pending则不继续执行新任务
		if (jobPendingConfig.getSchedule()){
			QueryWrapper<RpaJob> queryWrapperJob = new QueryWrapper<>();
			queryWrapperJob.eq("STATUS", RpaJobStatus.PENDING.getCode());
			queryWrapperJob.eq("PROC_CODE", rpaProcessSchedule.getProcCode());
			queryWrapperJob.eq("SCHEDULE_ID", rpaProcessSchedule.getId());
			String procVer = rpaProcessSchedule.getProcVer();
			// For the latest-version code, the version filter is the first released version after
			// sorting with ProcVerComparator. If no version is released, no PROC_VER filter is
			// added, so any pending job of this schedule counts.
			if(LatestVersion.LASTER.getCode().equals(procVer)) {
				QueryWrapper<ProcessesVers> queryWrapperVers = new QueryWrapper<>();
				queryWrapperVers.eq("WORK_STATUS", ProcessesStatus.RELEASE.getCode());
				queryWrapperVers.eq("PROC_CODE", rpaProcessSchedule.getProcCode());
				List<ProcessesVers> listVers = processesVersService.list(queryWrapperVers);
				if(CollectionUtils.isNotEmpty(listVers)) {
					//获取最新版本
					Collections.sort(listVers, new ProcVerComparator());
					ProcessesVers processesVers = listVers.get(0);
					queryWrapperJob.eq("PROC_VER",processesVers.getProcVer());
				}
			}else {
				queryWrapperJob.eq("PROC_VER",procVer);
			}
			Long jobCount = rpaJobService.count(queryWrapperJob);
			if(jobCount>0){
				//存在pending中的任务,则不往下执行
				log.warn("调度:"+rpaProcessSchedule.getSchName()+",有pending任务，不予生成任务");
				return;
			}
		}
		// Looked up with the schedule's procVer exactly as stored, unlike queryProcVer, and getOne
		// with false does not throw on several matches; proChange stays null when no row exists.
		String proChange =null;
		QueryWrapper<ProcessesVers> verWrapper =new QueryWrapper<>();
		verWrapper.eq("PROC_CODE", rpaProcessSchedule.getProcCode());
		verWrapper.eq("PROC_VER", rpaProcessSchedule.getProcVer());
		verWrapper.last("Limit 1");
		ProcessesVers processesVers = processesVersService.getOne(verWrapper,false);
		if(null!=processesVers) {
			proChange = processesVers.getProChange();
		}
		// Unboxed from the schedule, so a count of zero or less runs the loop zero times.
		int jobNums = rpaProcessSchedule.getSchJobNums();
		String applyUsers =queryApplyUsers(rpaProcessSchedule.getId());
		ProcessesVers procVer = queryProcVer(rpaProcessSchedule.getProcCode(),rpaProcessSchedule.getProcVer());
		if (null == procVer) {
			log.warn("调度:"+rpaProcessSchedule.getSchName()+",没有流程版本信息");
		} else {
			// Runs before the loop so addJob reads refreshed owner, org and process code. The
			// series, proChange and version above were still resolved from the values held before
			// the refresh.
			syncSchInfos(rpaProcessSchedule,dbSch);
			// Each pass builds an independent job with its own UUID job number. schType and
			// scheduleTime are set only here, while addJob already set jobType and produceType for
			// type 0.
			for(int j=0;j<jobNums;j++) {
				RpaJob job=addJob(rpaProcessSchedule,processes,0,procVer,applyUsers);
				job.setJobType("plan");
				job.setProduceType("task_scheduling");
				job.setScheduleTime(DateUtils.getTimestamp());
				job.setSchType("manager");
				rpaJobService.addJob(job,proChange,series,rpaProcessSchedule.getCompliant(),rpaProcessSchedule.getOperatingSystem());
			}
		}
	}

	/**
	 * Replaces each of the four fields with the reloaded value only when the first-lookup value is
	 * non-blank and differs. For example, owner "a" against stored "b" becomes "b", but a blank
	 * owner stays blank even if the stored one is set. Failures are swallowed at debug level, and
	 * the passed object is changed in place.
	 */
	private void syncSchInfos(RpaProcessSchedule rpaProcessSchedule,RpaProcessSchedule dbSch) {
		try {
			String cacheOwberUser = rpaProcessSchedule.getOwberUser();
			String cacheOrgCode = rpaProcessSchedule.getOrgCode();
			String cacheCurOrgName = rpaProcessSchedule.getCurOrgName();
			String cacheProcCode = rpaProcessSchedule.getProcCode();
			if(null==dbSch) {
				return;
			}
			String dbOwberUser = dbSch.getOwberUser();
			String dbOrgCode = dbSch.getOrgCode();
			String dbCurOrgName = dbSch.getCurOrgName();
			String dbProcCode = dbSch.getProcCode();
			if (StringUtil.isNotBlank(cacheOwberUser) && !cacheOwberUser.equals(dbOwberUser)) {
				rpaProcessSchedule.setOwberUser(dbOwberUser);
			}
			if(StringUtil.isNotBlank(cacheOrgCode) && !cacheOrgCode.equals(dbOrgCode)) {
				rpaProcessSchedule.setOrgCode(dbOrgCode);
			}
			if(StringUtil.isNotBlank(cacheCurOrgName) && !cacheCurOrgName.equals(dbCurOrgName)) {
				rpaProcessSchedule.setCurOrgName(dbCurOrgName);
			}
			if(StringUtil.isNotBlank(cacheProcCode) && !cacheProcCode.equals(dbProcCode)) {
				rpaProcessSchedule.setProcCode(dbProcCode);
			}
		}catch(Exception e) {
			log.debug(e.getMessage());
		}
	}

	/**
	 * The latest-version code resolves to the first released version after ProcVerComparator
	 * sorting, or null with a warning if none is released; any other code needs an exact PROC_VER
	 * match.
	 */
	private ProcessesVers queryProcVer(String procCode,String procVer) {
		ProcessesVers processesVers =null;
		QueryWrapper<ProcessesVers> queryWrapperVers = new QueryWrapper<>();
		queryWrapperVers.eq("PROC_CODE", procCode);
		boolean flag = LatestVersion.LASTER.getCode().equals(procVer);
		if(flag) {
			queryWrapperVers.eq("WORK_STATUS", ProcessesStatus.RELEASE.getCode());
			List<ProcessesVers> listVers = processesVersService.list(queryWrapperVers);
			if (CollectionUtils.isNotEmpty(listVers)) {
				Collections.sort(listVers, new ProcVerComparator());
				processesVers = listVers.get(0);
			}else {
				log.warn("没有最新的流程版本");
			}
		}else{
			queryWrapperVers.eq("PROC_VER", procVer);
			queryWrapperVers.last("Limit 1");
			processesVers = processesVersService.getOne(queryWrapperVers);
		}
		return processesVers;
	}
	
	/**
	 * Returns the owner-name string the mapper gathers for the schedule id, or null when no row
	 * comes back; addJob splits it on commas.
	 */
	private String queryApplyUsers(Long id) {
		String applyUsers=null;
		RpaProcessScheduleVo processScheduleVo = new RpaProcessScheduleVo();
		processScheduleVo.setId(id);
		RpaProcessSchedule sch = processScheduleMapper.getSchOwnerOrgCodeUserName(processScheduleVo);
		if (null != sch) {
			applyUsers = sch.getSchOwnerName();
		}
		return applyUsers;
	}
	
	/**
	 * 添加调度生成任务
	 */
	public RpaJob addJob(RpaProcessSchedule rpaProcessSchedule,Processes processes,int type,ProcessesVers procVers,String applyUsers) {
		Timestamp now = new Timestamp(Calendar.getInstance().getTimeInMillis());
		RpaJob job=new RpaJob();
		String workStatusDesc = getWorkStatusDesc(procVers.getWorkStatus());
		job.setWorkStatus(procVers.getWorkStatus());
		job.setWorkStatusDesc(workStatusDesc);
		job.setScheduleId(rpaProcessSchedule.getId());
		job.setJobNo(UUID.randomUUID().toString());
		// Millisecond order value, so jobs built within the same millisecond in schJob's loop
		// share it.
		job.setJobOrder(System.currentTimeMillis());
		job.setSchName(rpaProcessSchedule.getSchName());
		if(type==0) {
			job.setProduceType("task_scheduling");
		}
		if(type==1) {	
			job.setProduceType("manual_run");
		}
		job.setExecRobotsNo(rpaProcessSchedule.getExecRobotsNo());
		job.setExecRobotsNames(rpaProcessSchedule.getExecRobotsNames());		
		job.setProcCode(rpaProcessSchedule.getProcCode());
		job.setProcName(processes.getProcName());
		job.setProcFile(procVers.getProcFile());
		job.setProcVer(procVers.getProcVer());

		job.setPublishTime(processes.getPublishTime());
		job.setOrgCode(processes.getOrgCode());
		// A blank org code stores an empty org name, while a non-blank code with no matching
		// OrgDef leaves the name unset.
		if(StringUtil.isNotBlank(processes.getOrgCode())){
			QueryWrapper<OrgDef> queryOrgDef = new QueryWrapper<>();
			queryOrgDef.eq("org_code", processes.getOrgCode());
			queryOrgDef.last("LIMIT 1");
			OrgDef orgDef = orgDefMapper.selectOne(queryOrgDef);
			if (orgDef != null){
				job.setCurOrgName(orgDef.getCurName());
			}
		}else{
			job.setCurOrgName("");
		}

		job.setDeveloperUser(processes.getDeveloperUser());
		job.setJobTime(now);
		job.setStatus(RpaJobStatus.PENDING.getCode());
		job.setExecRobotsAlias(rpaProcessSchedule.getExecRobotsAlias());
		job.setPendingTimeout(rpaProcessSchedule.getPendingTimeout());
		job.setRunningTimeout(rpaProcessSchedule.getRunningTimeout());
		job.setProcHandDoMin(rpaProcessSchedule.getHandDoMin());       
		job.setAutoStopTime(rpaProcessSchedule.getAutoStopTime());
		job.setFailTryTimes(rpaProcessSchedule.getFailTryTimes());
		job.setRunTimes(1);
		job.setParameter(rpaProcessSchedule.getSchParam());
		job.setPriority(rpaProcessSchedule.getPriority());
		job.setDescription(processes.getProcDesc());
		job.setCreateTime(now);
		job.setModifyTime(now);
		job.setApplyUsers(applyUsers);
		if(StringUtil.isNotBlank(applyUsers)){
			StringBuilder descBuilder=new StringBuilder();
			// Each comma-separated entry must have at least two characters: its first and last
			// character are removed before the user lookup, so an entry "xbobx" looks up user
			// "bob". The org fallback uses the whole entry unchanged as the org code.
			String[] split = applyUsers.split(",");
			for(int i=0;i<split.length;i++){
				QueryWrapper<User> queryUser = new QueryWrapper<>();
				queryUser.eq("user_name",split[i].substring(1,split[i].length()-1));
				queryUser.last("LIMIT 1");
				User user = userMapper.selectOne(queryUser);
				if(user!=null){
					// Prefers the user's alias and falls back to the user name; entries that match
					// nothing, or resolve to an empty name, are left out of the description.
					String userName = StringUtil.isEmpty(user.getUserAlias())?user.getUserName():user.getUserAlias();
					if(StringUtil.isNotEmpty(userName)){
						descBuilder.append(userName);
						descBuilder.append(",");
					}
				}else{
					QueryWrapper<OrgDef> queryOrgDef = new QueryWrapper<>();
					queryOrgDef.eq("org_code", split[i]);
					queryOrgDef.last("LIMIT 1");
					OrgDef one = orgDefMapper.selectOne(queryOrgDef);
					if(one!=null){
						String curName = one.getCurName();
						if(StringUtil.isNotEmpty(curName)){
							descBuilder.append(curName);
							descBuilder.append(",");
						}
					}
				}
			}
			// Drops the trailing comma, so "Ann,Org A," is stored as "Ann,Org A"; when nothing
			// resolved, the description is empty.
			if(StringUtil.isNotEmpty(descBuilder)){
				job.setApplyUsersDesc(descBuilder.substring(0,descBuilder.length()-1));
			}else{
				job.setApplyUsersDesc("");
			}
		}else{
			job.setApplyUsersDesc("");
		}
		job.setOwberUser(processes.getOwberUser());
		job.setOwberUserId(processes.getOwberUserId());
		job.setJobType("plan");
		job.setStudioVer(processes.getStudioVer());
		job.setClientSeries(processes.getClientSeries());
		return job;
	}

	/**
	* @describe: 获取状态描述
	*/
	private String getWorkStatusDesc(String workStatus) {
		// Maps the four known process statuses to their names; any other code yields an empty
		// string.
		String statusDesc = "";
		if (workStatus.equals(ProcessesStatus.EDIT.getCode())) {
			statusDesc = ProcessesStatus.EDIT.getName();
		} else if (workStatus.equals(ProcessesStatus.PRE_RELEASE.getCode())) {
			statusDesc = ProcessesStatus.PRE_RELEASE.getName();
		} else if (workStatus.equals(ProcessesStatus.RELEASE.getCode())) {
			statusDesc = ProcessesStatus.RELEASE.getName();
		} else if (workStatus.equals(ProcessesStatus.DELETED.getCode())) {
			statusDesc = ProcessesStatus.DELETED.getName();
		}
		return statusDesc;
	}

	/**
	 * Entry point named in the XxlJob annotation; it delegates to BaseSchedule.
	 */
	@Override
	public void init() {
		super.init();
	}

	/**
	 * Entry point named in the XxlJob annotation; it delegates to BaseSchedule.
	 */
	@Override
	public void destroy() {
		super.destroy();
	}

}
