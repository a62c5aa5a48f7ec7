/*
 * Runs one pass of an overtime check over the jobs in a single status for one tenant, as a
 * Callable handed to an executor. A subclass fixes status and tenantId in its constructor and
 * implements doJobStatus, and the scheduler injects the shared services through the setters before
 * submitting it. call() sets the tenant context on the worker thread and loads the matching jobs
 * with queryStatusJobs. It then passes each job to doJobStatus with a single timestamp taken at
 * the start. agentIsOk and sendJobResultAlert are helpers for subclasses: the first checks that an
 * agent exists and is licensed, the second pushes a failure alert onto the alert queue.
 */
package com.calvizo.sys.task;

import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.calvizo.common.ResultStatus;
import com.calvizo.common.context.TenantContextHolder;
import com.calvizo.common.util.DateUtils;
import com.calvizo.common.util.RobotApiCache;
import com.calvizo.common.util.SpringUtils;
import com.calvizo.config.i18n.I18nKeyEnums;
import com.calvizo.rapi.utils.RobotPendingJobCache;
import com.calvizo.rpa.jobstatus.JobStatusCache;
import com.calvizo.rpa.mapper.CdaAgentMapper;
import com.calvizo.rpa.message.JobQueueProducer;
import com.calvizo.rpa.model.CdaAgent;
import com.calvizo.rpa.model.RpaJob;
import com.calvizo.rpa.service.ProcessesService;
import com.calvizo.rpa.service.ProcessesVersService;
import com.calvizo.rpa.service.RpaJobService;
import com.calvizo.sauth.mapper.UserMapper;
import com.calvizo.sauth.model.User;
import com.calvizo.sys.alert.AlertQueueProducer;
import com.calvizo.sys.model.Alerts;
import com.calvizo.sys.model.License;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.commons.lang3.StringUtils;

public abstract class RpaOvertimeCallAbs implements Callable<Boolean> {

	/**
	 * Below TOTAL_ALL_SIZE matching jobs, one page of that size is read; at or above it, pages of
	 * PAGE_SIZE are read until an empty page comes back.
	 */
	protected static final Integer PAGE_SIZE = 2000;
	protected static final Integer TOTAL_ALL_SIZE = 5000;

	protected Log log = LogFactory.get(getClass());
	protected RpaJobService rpaJobService;
	protected UserMapper userMapper;
	protected AlertQueueProducer alertQueueProducer;
	protected CdaAgentMapper cdaAgentMapper;
	protected JobStatusCache jobStatusCache;
	protected JobQueueProducer jobQueueProducer;
	protected ProcessesVersService processesVersService;
	protected RobotPendingJobCache robotPendingJobCache;
	protected ProcessesService processesService;
	protected RobotApiCache robotApiCache;

	/**
	 * Job status this pass handles, set by the subclass constructor; a blank value makes call()
	 * return false before the tenant context is set or any query runs.
	 */
	protected String status;
	/**
	 * Tenant id captured by whoever builds the call, applied on the worker thread in call().
	 */
	protected String tenantId;

	@Override
	public Boolean call() throws Exception {
		// Taken once so every job in the batch is judged against the same instant.
		Timestamp now = DateUtils.getTimestamp();

		if (StringUtils.isBlank(status)) {
			return false;
		}
		// Set here, on the executor thread and before any query, so the lookups below run under
		// this tenant.
		TenantContextHolder.setTenantId(tenantId);

		List<RpaJob> jobList = queryStatusJobs(status);

		// Finding no jobs still counts as success.
		if (null == jobList || jobList.isEmpty()) {
			return true;
		}

		for (RpaJob oneJob : jobList) {
			doJobStatus(oneJob, now);
		}

		return true;
	}

	/**
	 * Per-job handling supplied by subclasses, called once for each loaded job with the batch
	 * timestamp; an exception thrown here ends the loop and propagates out of call().
	 */
	protected abstract void doJobStatus(RpaJob oneJob, Timestamp now);

	protected List<RpaJob> queryStatusJobs(String status) {
		QueryWrapper<RpaJob> countWrapper = new QueryWrapper<RpaJob>();
		countWrapper.eq("STATUS", status);

		// Counts first to choose between one large page and a paging loop.
		Long count = rpaJobService.count(countWrapper);
		int page = 1;
		List<RpaJob> jobList = new ArrayList<RpaJob>();
		// With 12,000 matching jobs, pages 1 to 6 of 2000 are read and the empty page 7 ends the
		// loop; with 4,999, only page 1 of size 5000 is read.
		if (count >= TOTAL_ALL_SIZE.intValue()) {

			List<RpaJob> oneBatchJobs = null;
			do {
				oneBatchJobs = rpaJobService.pageFindStatusJobs(page, PAGE_SIZE, status);
				jobList.addAll(oneBatchJobs);
				page++;
			} while (null != oneBatchJobs && !oneBatchJobs.isEmpty());
			return jobList;
		}

		jobList = rpaJobService.pageFindStatusJobs(page, TOTAL_ALL_SIZE, status);
		return jobList;
	}

	/**
	 * Returns code "0" with an empty desc when an agent with this number and client series exists
	 * and its licence status equals License.LIC_STATUS_VALID; otherwise it returns code "1" with a
	 * not-found or licence-invalid message.
	 */
	protected Map<String, String> agentIsOk(String currNo, String clientSeries) {
		Map<String, String> resultMap = new HashMap<String, String>();

		resultMap.put("code", "0");
		resultMap.put("desc", "");
		if (StringUtils.isNotBlank(currNo)) {
			// Drops the first and last characters, so a five-character value keeps its middle
			// three; a non-blank value therefore needs at least two characters.
			currNo = currNo.substring(1, currNo.length() - 1);
		}
		QueryWrapper<CdaAgent> robotWrapper = new QueryWrapper<CdaAgent>();
		robotWrapper.eq("agent_no", currNo);
		// Robot and scenes agents are tried first; LIMIT 1 keeps selectOne from failing when
		// several rows match.
		robotWrapper.in("agent_type", "robot", "scenes");
		robotWrapper.eq("CLIENT_SERIES", clientSeries);
		
		robotWrapper.last("LIMIT 1");

		CdaAgent cdaAgent = cdaAgentMapper.selectOne(robotWrapper);

		// 如果机器人没有找到，考虑如果配置了小助手，尝试用小助手找一下
		if (null == cdaAgent) {
			// Fallback to an assistant agent with the same number and series.
			QueryWrapper<CdaAgent> assitWrapper = new QueryWrapper<CdaAgent>();
			assitWrapper.eq("agent_no", currNo);
			assitWrapper.eq("agent_type", "assistant");
			assitWrapper.eq("CLIENT_SERIES", clientSeries);
			assitWrapper.last("LIMIT 1");

			cdaAgent = cdaAgentMapper.selectOne(assitWrapper);
		}

		if (null == cdaAgent) {
			resultMap.put("code", "1");
			resultMap.put("desc", ResultStatus.EXT_ROBOT_NOT_FIND.getMsg());
		} else if (!License.LIC_STATUS_VALID.equals(cdaAgent.getLicStatus())) {
			resultMap.put("code", "1");
			resultMap.put("desc", ResultStatus.NOTICE_AGENT_LIC_INVALID.getMsg());
		}

		return resultMap;
	}

	/**
	 * A plan job with an owner id gets an alert addressed only to that owner. Any other job gets
	 * an alert addressed to the user whose name matches the job's job-type value, with all four
	 * send flags set.
	 */
	protected void sendJobResultAlert(RpaJob rpaJob, String alertDesc) {

		Timestamp now = DateUtils.getTimestamp();

		// 计划任务，通知作业责任人
		if (null != rpaJob.getOwberUserId() && "plan".equals(rpaJob.getJobType())) {
			// 向责任人发送运行失败结果通知
			Alerts alertsOwn = new Alerts();
			alertsOwn.setAlertUserid(rpaJob.getOwberUserId());
			alertsOwn.setAlertDesc(alertDesc);
			alertsOwn.setAlertLevel("error");
			alertsOwn.setAlertModule(
					SpringUtils.getMessage(I18nKeyEnums.HEAD_VO_STATUS.getKey() + I18nKeyEnums.ALERT_RUN_FAILED.getKey()));
			alertsOwn.setAlertStatus("unsent");
			alertsOwn.setAlertTime(now);
			alertsOwn.setCreateTime(now);
			alertsOwn.setModifyTime(now);
			alertsOwn.setAlertEmailDesc(
					ResultStatus.PROC_OWNER.getMsg() + rpaJob.getOwberUser() + "," + alertDesc);
			alertsOwn.setJobNo(rpaJob.getJobNo());
			alertsOwn.setSendApply(false);
			alertsOwn.setSendDeveloper(false);
			alertsOwn.setSendManager(false);
			alertsOwn.setSendOwner(true);
			alertsOwn.setAlertModuleKey(I18nKeyEnums.ALERT_RUN_FAILED.getKey());
			alertQueueProducer.pushAlerts(alertsOwn);
			// Returning here keeps plan jobs from also getting the manual-job alert below.
			return;

		}
		// 手工任务，通知操作人、作业负责人、流程责任人、申请人
		// 向操作人发送手工任务失败结果通知
		Alerts alertsHandFail = new Alerts();
		User userOpr = userMapper.getByUserName(rpaJob.getJobType());
		alertsHandFail.setAlertUserid(userOpr.getId());
		alertsHandFail.setAlertDesc(alertDesc);
		alertsHandFail.setAlertLevel("error");
		alertsHandFail.setAlertModule(SpringUtils.getMessage(
				I18nKeyEnums.HEAD_VO_STATUS.getKey() + I18nKeyEnums.ALERT_MANUAL_OPERATION_FAILED.getKey()));
		alertsHandFail.setAlertStatus("unsent");
		alertsHandFail.setAlertTime(now);
		alertsHandFail.setCreateTime(now);
		alertsHandFail.setModifyTime(now);
		alertsHandFail
				.setAlertEmailDesc(ResultStatus.NOTICE_OPERATION_USER.getMsg() + rpaJob.getJobType() + "," + alertDesc);
		alertsHandFail.setJobNo(rpaJob.getJobNo());
		alertsHandFail.setSendApply(true);
		alertsHandFail.setSendDeveloper(true);
		alertsHandFail.setSendManager(true);
		alertsHandFail.setSendOwner(true);
		alertsHandFail.setAlertModuleKey(I18nKeyEnums.ALERT_MANUAL_OPERATION_FAILED.getKey());
		alertQueueProducer.pushAlerts(alertsHandFail);
	}

	/**
	 * The getters and setters below are how the scheduler wires the shared services into each call
	 * before submitting it; any field left unset stays null.
	 */
	public RpaJobService getRpaJobService() {
		return rpaJobService;
	}

	public void setRpaJobService(RpaJobService rpaJobService) {
		this.rpaJobService = rpaJobService;
	}

	public UserMapper getUserMapper() {
		return userMapper;
	}

	public void setUserMapper(UserMapper userMapper) {
		this.userMapper = userMapper;
	}

	public AlertQueueProducer getAlertQueueProducer() {
		return alertQueueProducer;
	}

	public void setAlertQueueProducer(AlertQueueProducer alertQueueProducer) {
		this.alertQueueProducer = alertQueueProducer;
	}

	public CdaAgentMapper getCdaAgentMapper() {
		return cdaAgentMapper;
	}

	public void setCdaAgentMapper(CdaAgentMapper cdaAgentMapper) {
		this.cdaAgentMapper = cdaAgentMapper;
	}

	public JobStatusCache getJobStatusCache() {
		return jobStatusCache;
	}

	public void setJobStatusCache(JobStatusCache jobStatusCache) {
		this.jobStatusCache = jobStatusCache;
	}

	public JobQueueProducer getJobQueueProducer() {
		return jobQueueProducer;
	}

	public void setJobQueueProducer(JobQueueProducer jobQueueProducer) {
		this.jobQueueProducer = jobQueueProducer;
	}

	public ProcessesVersService getProcessesVersService() {
		return processesVersService;
	}

	public void setProcessesVersService(ProcessesVersService processesVersService) {
		this.processesVersService = processesVersService;
	}

	public RobotPendingJobCache getRobotPendingJobCache() {
		return robotPendingJobCache;
	}

	public void setRobotPendingJobCache(RobotPendingJobCache robotPendingJobCache) {
		this.robotPendingJobCache = robotPendingJobCache;
	}

	public ProcessesService getProcessesService() {
		return processesService;
	}

	public void setProcessesService(ProcessesService processesService) {
		this.processesService = processesService;
	}

	public RobotApiCache getRobotApiCache() {
		return robotApiCache;
	}

	public void setRobotApiCache(RobotApiCache robotApiCache) {
		this.robotApiCache = robotApiCache;
	}


}
