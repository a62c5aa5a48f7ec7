/*
 * Handles jobs still in the PENDING status. For each job it measures the wait and records wait
 * statistics. It re-queues jobs that are found neither in the job queue nor in the robot pending
 * cache on several consecutive passes, and it marks jobs past their pending timeout as
 * PEND_OUTTIME with an alert to the owner. doJobStatus calls countWaiteTime and then doPendingOut,
 * and countWaiteTime persists its counters before doReCache reloads the job and pushes it back
 * onto the queue. Each helper catches its own exceptions, so a failure on one job skips neither
 * the other helper nor the rest of the batch.
 */
package com.calvizo.sys.task;

import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.calvizo.common.ResultStatus;
import com.calvizo.common.log.JobStatusLog;
import com.calvizo.common.util.DateUtils;
import com.calvizo.common.util.SpringUtils;
import com.calvizo.config.AbilityConfig;
import com.calvizo.config.i18n.I18nKeyEnums;
import com.calvizo.rpa.enums.RpaJobStatus;
import com.calvizo.rpa.jobstatus.utils.JobStatusFullInofBuilder;
import com.calvizo.rpa.model.Processes;
import com.calvizo.rpa.model.ProcessesVers;
import com.calvizo.rpa.model.RpaJob;
import com.calvizo.sys.model.Alerts;

import java.sql.Timestamp;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

public class RpaOvertimePendingCall extends RpaOvertimeCallAbs {

	/**
	 * Logger bound to JobStatusLog, used for status-change lines separately from the class logger.
	 */
	protected Log jobLog = LogFactory.get(JobStatusLog.class);

	@Override
	protected void doJobStatus(RpaJob oneJob, Timestamp now) {
		
		// Reference time priority: start time first, then job time, then creation time.
		Timestamp jobTime = oneJob.getJobTime();

		if (null != oneJob.getStartTime()) {
			jobTime = oneJob.getStartTime();
		}

		if (jobTime == null) {
			jobTime = oneJob.getCreateTime();
		}
		// Uses a fresh clock reading, while status and alert timestamps use the batch's now. The
		// result is compared with second values below, and counting runs before the timeout check,
		// so counters and any resend still happen for a job that times out in this same pass.
		long jobWaiteSecond = DateUtils.getIntervals(DateUtils.getNow(), jobTime);

		// 先统计等待时长，然后统计是否重新发送执行消息
		countWaiteTime(oneJob, jobWaiteSecond);

		// 检查等待是否已经超时
		doPendingOut(oneJob, now, jobWaiteSecond);
	}

	

	/**
	 * 正在等待超时处理已超时的任务
	 * 
	 * @param oneJob
	 * @param now
	 * @param jobWaiteSecond
	 */
	private void doPendingOut(RpaJob oneJob, Timestamp now, long jobWaiteSecond) {
		// Any exception is caught below and logged, leaving this job for the next pass.
		try {
			int pendingTimeout = oneJob.getPendingTimeout();
			// A timeout of 0 disables the check; otherwise the timeout is multiplied by 60, so 10
			// gives a limit of 600 and a wait of 600 or more triggers.
			if (0 != pendingTimeout && jobWaiteSecond >= pendingTimeout * 60) {
				// 正在等待超时
				Long jobId = oneJob.getId();
				String jobNo = oneJob.getJobNo();
				String exceptionContent = oneJob.getExceptionContent();
				// Status change to PEND_OUTTIME with end time now and the measured wait, handed to
				// jobStatusCache with this class name as the source.
				JobStatusFullInofBuilder builder = JobStatusFullInofBuilder.newBuilder(jobId, jobNo,
						RpaJobStatus.PEND_OUTTIME.getCode(), now);
				builder.endTime(now);
				builder.pendingTime(jobWaiteSecond);
				jobLog.info(String.format("【RpaOvertimePendingCall】将任务【%s】改为%s", jobNo, RpaJobStatus.PEND_OUTTIME.getCode()));
				jobStatusCache.chacheStatus(builder.build(), getClass().getName());
				log.info("等待超时状态修改成功");
				// Alert text is the process code, then the version, then the scheduling-failed
				// message.
				String alertDesc = ResultStatus.NOTICE_PROCESS.getMsg() + oneJob.getProcCode()
						+ ResultStatus.NOTICE_VERSION.getMsg() + oneJob.getProcVer()
						+ ResultStatus.NOTICE_ROBOT_SCHEDULING_FAILED.getMsg();
				String alertModule = SpringUtils.getMessage(
						I18nKeyEnums.HEAD_VO_STATUS.getKey() + I18nKeyEnums.ALERT_SCHEDULING_FAILED.getKey());

				Alerts alerts = new Alerts();
				alerts.setAlertUserid(oneJob.getOwberUserId());
				alerts.setAlertDesc(alertDesc);
				alerts.setAlertLevel("error");
				alerts.setAlertModule(alertModule);
				alerts.setAlertStatus("unsent");
				alerts.setAlertTime(now);
				alerts.setCreateTime(now);
				alerts.setModifyTime(now);
				String alertEmailDesc = ResultStatus.PROC_OWNER.getMsg() + oneJob.getOwberUser() + ","
						+ alerts.getAlertDesc();
				// Adds the job's exception content as a failure reason on a new HTML line, only
				// when it is present.
				if (StringUtils.isNotBlank(exceptionContent)) {
					alertEmailDesc += "<br>" + ResultStatus.NOTICE_FAIL_REASON.getMsg() + exceptionContent;
				}
				alerts.setAlertEmailDesc(alertEmailDesc);
				alerts.setJobNo(jobNo);
				// Only the owner is flagged as a recipient.
				alerts.setSendApply(false);
				alerts.setSendDeveloper(false);
				alerts.setSendManager(false);
				alerts.setSendOwner(true);
				alerts.setAlertModuleKey(I18nKeyEnums.ALERT_SCHEDULING_FAILED.getKey());
				alertQueueProducer.pushAlerts(alerts);

			}
		} catch (Exception e) {
			log.warn(e);
		}
	}

	/**
	 * 统计等待时长和重新推送等待任务的逻辑
	 * 
	 * @param oneJob
	 * @param jobWaiteSecond
	 */
	private void countWaiteTime(RpaJob oneJob, long jobWaiteSecond) {

		try {

			Long jobId = oneJob.getId();
			// Entity carrying only the id plus the fields set below, so the update carries just
			// those values.
			RpaJob job = new RpaJob();
			job.setId(jobId);
			boolean needUpdate = false;
			boolean doReCache = false;

			// Waits over 60 increment waitTimes, with null counted as 0. The pass that takes it to
			// 1 also stores the current hour interval, and each such pass stores the latest wait
			// as pendingTime.
			if (jobWaiteSecond > 60) {
				Integer waitTimes = oneJob.getWaitTimes() == null ? 0 : oneJob.getWaitTimes();
				waitTimes++;
				job.setWaitTimes(waitTimes);
				if (waitTimes == 1) {
					job.setWaitTimeInterval(DateUtils.getHourInterval(new Date()));
				}
				job.setPendingTime(jobWaiteSecond);
				needUpdate = true;
			}

			// 判断是否需要重新发送执行命令
			String jobNo = oneJob.getJobNo();

			Integer waitNocacheTimes = oneJob.getWaitNocacheTimes() == null ? 0 : oneJob.getWaitNocacheTimes();
			
			
			Processes proc = processesService.queryByCode(oneJob.getProcCode());
			String studioVer = null;
			if (null != proc) {
				studioVer = proc.getStudioVer();
			}
			// Series comes from the process's studio version, or from null when no process has
			// this code; the same series is used for the queue check and any resend.
			String series = AbilityConfig.parseSeriesWithSupport(studioVer, false);

			// Absence from both the job queue for this series and operating system and the robot
			// pending cache counts as a miss. Stored counts 0, 1 and 2 become 1, 2 and 3, while a
			// stored 3 becomes 4, which exceeds 3, so the count resets to 0 and the job is
			// re-queued on that fourth consecutive miss.
			if (!jobQueueProducer.checkJobExist(jobNo, series, oneJob.getOperatingSystem())
					&& !robotPendingJobCache.checkHasJob(jobNo, null)) {
				// 任务没有在待执行环境相关的列表中
				waitNocacheTimes++;
				// 累计超过3次就重发执行命令
				if (waitNocacheTimes > 3) {
					job.setWaitNocacheTimes(0);
					needUpdate = true;
					doReCache = true;
				} else {
					job.setWaitNocacheTimes(waitNocacheTimes);
					needUpdate = true;
				}
			} else if (0 != waitNocacheTimes) {
				// 发现有任务，就把该计数归零
				job.setWaitNocacheTimes(0);
				// The job was found again, so a non-zero miss count is reset and only consecutive
				// misses add up.
				needUpdate = true;
			}

			// Persisted before re-queuing so the reset miss count is saved before doReCache
			// re-reads the row.
			if (needUpdate) {
				rpaJobService.updateById(job);
			}

			if (doReCache) {
				doReCache(oneJob.getId(), oneJob.getProcCode(), oneJob.getProcVer(), series);
			}
		} catch (Exception e) {
			log.warn(e);
		}

	}

	/**
	 * Re-reads the job by id so the queued copy reflects the update just made, then looks up the
	 * process version's change data by code and version and adds the job to the queue for the
	 * given series. proChange stays null when no version row matches.
	 */
	private void doReCache(Long id, String procCode, String procVer, String series) {

		// 重新查询最新的任务信息
		RpaJob oneJob = rpaJobService.getById(id);

		QueryWrapper<ProcessesVers> verWrapper = new QueryWrapper<ProcessesVers>();
		verWrapper.eq("PROC_CODE", procCode);
		verWrapper.eq("PROC_VER", procVer);
		verWrapper.last("Limit 1");
		// Passing false makes getOne return a row instead of throwing when several match.
		ProcessesVers processesVers = processesVersService.getOne(verWrapper, false);
		String proChange = null;
		if (null != processesVers) {
			proChange = processesVers.getProChange();
		}
		jobQueueProducer.addJob(oneJob, proChange, series);
	}

	/**
	 * Fixes the status to PENDING so call() proceeds, and stores the tenant id for call() to
	 * apply.
	 */
	public RpaOvertimePendingCall(String tenantId) {
		super();
		this.status = RpaJobStatus.PENDING.getCode();
		this.tenantId = tenantId;
	}

}
