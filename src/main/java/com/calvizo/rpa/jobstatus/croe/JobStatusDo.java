/*
 * Applies queued job status changes to the stored job records, with one worker thread per cache
 * queue. run marks this queue's thread as active on the owning JobStatusChangeJob, drains the
 * queue through realDo, and clears the mark in finally, even after an error. Each popped record is
 * matched to its RpaJob by id. changeStatus then decides from the old and new status whether the
 * move is allowed, and for some moves it first adjusts the job queue through JobQueueProducer.
 * updateStatus writes the new status together with every non-null detail field in a single update
 * by id.
 */
package com.calvizo.rpa.jobstatus.croe;

import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.calvizo.common.util.SpringUtils;
import com.calvizo.config.AbilityConfig;
import com.calvizo.rpa.enums.RpaJobStatus;
import com.calvizo.rpa.jobstatus.JobStatusCache;
import com.calvizo.rpa.jobstatus.model.vo.JobStatusFullInfoVo;
import com.calvizo.rpa.mapper.CdaAgentMapper;
import com.calvizo.rpa.message.JobQueueProducer;
import com.calvizo.rpa.model.CdaAgent;
import com.calvizo.rpa.model.Processes;
import com.calvizo.rpa.model.RpaJob;
import com.calvizo.rpa.service.ProcessesService;
import com.calvizo.rpa.service.RpaJobService;
import com.calvizo.sys.task.JobStatusChangeJob;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 处理具体的业务逻辑
 */
public class JobStatusDo extends Thread {
	private Log log = LogFactory.get(this.getClass());
	/**
	 * Index of the cache queue this worker drains; also passed to changeThreadFlg to mark that
	 * queue's worker as running or stopped.
	 */
	private int threadId = 0;
	private JobStatusChangeJob changeJob;
	private JobStatusCache jobStatusCache;
	private RpaJobService rpaJobService;
	private JobQueueProducer jobQueueProducer;
	private ProcessesService processesService;
	private CdaAgentMapper cdaAgentMapper;

	@Override
	public void run() {
		try {
			changeJob.changeThreadFlg(threadId, true);
			log.info("队列{}的线程已启动", threadId);
			realDo();
		} catch (Exception e) {
			log.warn(e);
		} finally {
			changeJob.changeThreadFlg(threadId, false);
			log.info("队列{}的线程已停止", threadId);
		}
	}

	/**
	 * 解析并处理数据
	 */
	private void realDo() {
		while (true) {
			// Returns null once the queue is empty, which ends the loop and so ends the thread.
			JobStatusFullInfoVo fullInfo = jobStatusCache.popCahche(threadId);
			// 如果队列中的数据为空，则跳出循环，该线程结束
			if (null == fullInfo) {
				log.info("队列{}的数据已处理完", threadId);
				break;
			}
			try {
				boolean isMysql = true;
				// 获取mysql数据
				RpaJob rpaJob = rpaJobService.getById(fullInfo.getId());
				// mysql如果没这个任务
				if (null == rpaJob) {
					log.info("mysql中该任务id:{}, jobNo:{}不存在", fullInfo.getId(), fullInfo.getJobNo());
					isMysql = false;
				}
				// A job missing from the database is only logged and its record is dropped; on the
				// path that reaches changeStatus, isMysql is always true.
				if (null != rpaJob) {
					changeStatus(rpaJob, fullInfo, isMysql);
				}
			} catch (Exception e) {
				log.warn(e, "状态切换处理异常，放回队列");
				// Any failure, whether in the lookup or the update, returns the record to this
				// thread's queue so it is popped again.
				jobStatusCache.cacheRedo(threadId, fullInfo);
			}
		}
	}

	/**
	 * 更改任务状态
	 * @param hisJob
	 * @param newJob
	 * @param isMysql
	 */
	private void changeStatus(RpaJob hisJob, JobStatusFullInfoVo newJob, boolean isMysql) {
		String operType = newJob.getOperType();
		// 是否为客户端操作，如果mysql中是客户端但是不是客户操作，则停止操作。
		if("client".equals(hisJob.getOperType()) && !"client".equals(operType)) {
			return;
		}
		// MyBatis-Plus updateById by default skips null fields, so only the fields set on this
		// fresh object are written, starting with id, job number and new status.
		RpaJob updateJob = new RpaJob();
		updateJob.setId(hisJob.getId());
		String jobNo = newJob.getJobNo();
		Integer os = hisJob.getOperatingSystem();
		String hisStatus = hisJob.getStatus();
		String newStatus = newJob.getStatus();
		log.info("任务id：{}，jobNO:{}要从{}状态改成{}状态。修改时间：{}",
				newJob.getId(), newJob.getJobNo(), hisStatus, newStatus, newJob.getModifyTime().getTime());
		updateJob.setJobNo(jobNo);
		updateJob.setStatus(newStatus);
		// 获取流程， 判断是rpa20.2还是rpa20.3
		Processes proc = processesService.queryByCode(hisJob.getProcCode());
		String studioVer = null;
		if(null != proc) {
			studioVer = proc.getStudioVer();
		}
		String series = AbilityConfig.parseSeriesWithSupport(studioVer, false);
		// 判断是否可以更新状态以及根据状态做不同的其他操作
		if (RpaJobStatus.RUNNING.getCode().equals(newStatus)) {
			if (RpaJobStatus.PENDING.getCode().equals(hisStatus)|| RpaJobStatus.CANCELLED.getCode().equals(hisStatus)
					|| RpaJobStatus.PEND_OUTTIME.getCode().equals(hisStatus)) {
				updateStatus(updateJob, newJob, hisStatus, isMysql, hisJob);
			}

		} else if (RpaJobStatus.STOPPING.getCode().equals(newStatus)) {
			if (RpaJobStatus.RUNNING.getCode().equals(hisStatus)) {
				// A running job that is being stopped is handed to the producer before its row
				// changes.
				jobQueueProducer.addJobStopping(hisJob, series, os);
				updateStatus(updateJob, newJob, hisStatus, isMysql, hisJob);
			}

		} else if (RpaJobStatus.SUCCESS.getCode().equals(newStatus)) {
			updateStatus(updateJob, newJob, hisStatus, isMysql, hisJob);

		} else if (RpaJobStatus.FAILED.getCode().equals(newStatus)) {
			if (!RpaJobStatus.SUCCESS.getCode().equals(hisStatus)) {
				updateStatus(updateJob, newJob, hisStatus, isMysql, hisJob);
			}

		} else if (RpaJobStatus.STOPPED.getCode().equals(newStatus)) {
			if (!RpaJobStatus.SUCCESS.getCode().equals(hisStatus)) {
				// A job reaching STOPPED from any status except SUCCESS is passed to
				// returnJobStopping, keyed by its job number.
				jobQueueProducer.returnJobStopping(jobNo, series, os);
				updateStatus(updateJob, newJob, hisStatus, isMysql, hisJob);
			}

		} else if (RpaJobStatus.CANCELLED.getCode().equals(newStatus)) {
			if (RpaJobStatus.PENDING.getCode().equals(hisStatus)) {
				// A pending job that is cancelled, or that times out while pending, is removed
				// from the job queue for its series and operating system.
				jobQueueProducer.removeJob(jobNo, series, os);
				updateStatus(updateJob, newJob, hisStatus, isMysql, hisJob);
			}

		} else if (RpaJobStatus.PEND_OUTTIME.getCode().equals(newStatus)) {
			if (RpaJobStatus.PENDING.getCode().equals(hisStatus)) {
				jobQueueProducer.removeJob(jobNo, series, os);
				updateStatus(updateJob, newJob, hisStatus, isMysql, hisJob);
			}
		} else if (RpaJobStatus.RUN_OUTTIME.getCode().equals(newStatus)) {
			// A run timeout is accepted unless the job has already ended as SUCCESS, STOPPED or
			// FAILED, or is STOPPING.
			if (!RpaJobStatus.SUCCESS.getCode().equals(hisStatus)
					&& !RpaJobStatus.STOPPED.getCode().equals(hisStatus)
					&& !RpaJobStatus.FAILED.getCode().equals(hisStatus)
					&& !RpaJobStatus.STOPPING.getCode().equals(hisStatus)) {
				updateStatus(updateJob, newJob, hisStatus, isMysql, hisJob);
			}
		}
	}

	/**
	 * Copies each non-null field of the incoming record onto updateJob and writes it; when isMysql
	 * is false, nothing is written.
	 */
	private void updateStatus(RpaJob updateJob, JobStatusFullInfoVo newJob, String hisStatus, boolean isMysql, RpaJob hisJob) {
		if(isMysql) {
			updateJob.setModifyTime(newJob.getModifyTime());
			if(null != newJob.getCurrRobotNo()) {
				updateJob.setCurrRobotNo(newJob.getCurrRobotNo());
				// Client series is filled in only once: the first time a robot number arrives for
				// a job whose series is still blank.
				if(hisJob != null && StringUtils.isBlank(hisJob.getCurrClientSeries())) {
					// 将机器人类型数据入库
					String currRobotNo = updateJob.getCurrRobotNo();
					// Drops the first and last character of the robot number before matching it
					// against agent_no; a value shorter than two characters throws here, and
					// realDo then puts the record back.
					currRobotNo = currRobotNo.substring(1, currRobotNo.length() - 1);
					// Studio agents are excluded, so only non-studio agents with that number
					// count.
					QueryWrapper<CdaAgent> last = new QueryWrapper<CdaAgent>().eq("agent_no", currRobotNo).ne("agent_type", "studio");
					List<CdaAgent> agentList = cdaAgentMapper.selectList(last);
					String clientSeries = hisJob.getClientSeries();
					if(CollectionUtils.isNotEmpty(agentList)) {
						// For a job of series RPA20.3, any matching robot agent of that series
						// makes the job RPA20.3; otherwise, as for every other series, the first
						// agent returned decides. E.g. agents [RPA20.2 robot, RPA20.3 robot] give
						// RPA20.3, while [RPA20.2 robot, RPA20.3 non-robot] give RPA20.2.
						if("RPA20.3".equals(clientSeries)) {
							boolean isTw = false;
							for (CdaAgent agent : agentList) {
								String agentClientSeries = agent.getClientSeries();
								if("RPA20.3".equals(agentClientSeries) && "robot".equals(agent.getAgentType())) {
									isTw = true;
								}
							}
							// 机器人已经有台湾版的，那么此任务也为台湾版
							if(isTw) {
								updateJob.setCurrClientSeries("RPA20.3");
							}else {
								updateJob.setCurrClientSeries(agentList.get(0).getClientSeries());
							}
						}else {
							updateJob.setCurrClientSeries(agentList.get(0).getClientSeries());
						}
					}
				}
			}
			if(null != newJob.getCurrRobotName()) {
				updateJob.setCurrRobotName(newJob.getCurrRobotName());
			}
			if(null != newJob.getPendingTime()) {
				updateJob.setPendingTime(newJob.getPendingTime());
			}
			if(null != newJob.getStartTime()) {
				updateJob.setStartTime(newJob.getStartTime());
			}
			if(null != newJob.getEndTime()) {
				updateJob.setEndTime(newJob.getEndTime());
			}
			if(null != newJob.getRunTimes()) {
				updateJob.setRunTimes(newJob.getRunTimes());
			}
			if(null != newJob.getRunTimeSec()) {
				updateJob.setRunTimeSec(newJob.getRunTimeSec());
			}
			if(null != newJob.getDescription()) {
				updateJob.setDescription(newJob.getDescription());
			}
			if(null != newJob.getExceptionName()) {
				updateJob.setExceptionName(newJob.getExceptionName());
			}
			String excContent = newJob.getExceptionContent();
			if(StringUtils.isNotBlank(excContent)) {
				// Exception content is cut to its first 2000 characters, so a 2500-character text
				// keeps characters 0 to 1999; blank content leaves the stored value unchanged.
				if(excContent.length() > 2000) {
					excContent = excContent.substring(0, 2000);
				}
				updateJob.setExceptionContent(excContent);
			}
			if(null != newJob.getRobotStartTime()) {
				updateJob.setRobotStartTime(newJob.getRobotStartTime());
			}
			if(null != newJob.getRobotEndTime()) {
				updateJob.setRobotEndTime(newJob.getRobotEndTime());
			}

			if(null != newJob.getOperType()) {
				updateJob.setOperType(newJob.getOperType());
			}

			rpaJobService.updateById(updateJob);
			log.info("任务id：{}，jobNO:{}要从{}状态改成{}状态。修改时间：{}。修改成功。",
					updateJob.getId(), updateJob.getJobNo(), hisStatus, updateJob.getStatus(), updateJob.getModifyTime().getTime());
		}
	}

	/**
	 * Prevents creating a worker without a queue index and an owner.
	 */
	private JobStatusDo() {
	}

	/**
	 * Takes the shared cache from changeJob, and resolves each service through SpringUtils once
	 * per worker.
	 */
	public JobStatusDo(int threadId, JobStatusChangeJob changeJob) {
		this.threadId = threadId;
		this.changeJob = changeJob;
		if(null != changeJob) {
			this.jobStatusCache = changeJob.getJobStatusCache();
		}
		this.rpaJobService = SpringUtils.getBean(RpaJobService.class);
		this.processesService = SpringUtils.getBean(ProcessesService.class);
		this.jobQueueProducer = SpringUtils.getBean(JobQueueProducer.class);
		this.cdaAgentMapper = SpringUtils.getBean(CdaAgentMapper.class);
	}
}
