/*
 * An XXL-JOB handler that splits the overtime check into three Callables (RpaOvertimePendingCall,
 * RpaOvertimeRunningCall and RpaOvertimeStoppingCall) and runs them in parallel on the
 * simpleTaskExecutor pool. Each call is built with the tenant id read from this thread's
 * TenantContextHolder, wired with the autowired services through its setters, and submitted
 * straight away. The handler then waits on the three futures in order, and an exception from one
 * is logged without stopping the wait for the others. Success is reported to XXL-JOB once all
 * three have finished, whatever their outcome.
 */
package com.calvizo.sys.task;

import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import com.calvizo.common.base.BaseSchedule;
import com.calvizo.common.context.TenantContextHolder;
import com.calvizo.common.util.RobotApiCache;
import com.calvizo.rapi.utils.RobotPendingJobCache;
import com.calvizo.rpa.jobstatus.JobStatusCache;
import com.calvizo.rpa.mapper.CdaAgentMapper;
import com.calvizo.rpa.message.JobQueueProducer;
import com.calvizo.rpa.service.ProcessesService;
import com.calvizo.rpa.service.ProcessesVersService;
import com.calvizo.rpa.service.RpaJobService;
import com.calvizo.sauth.mapper.UserMapper;
import com.calvizo.sys.alert.AlertQueueProducer;
import com.xxl.job.core.context.XxlJobHelper;
import com.xxl.job.core.handler.annotation.XxlJob;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import javax.annotation.Resource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class RpaOvertimeJob extends BaseSchedule{
	private Log log = LogFactory.get(this.getClass());
	@Autowired
	private RpaJobService rpaJobService;
	@Autowired
	private UserMapper userMapper;
	@Autowired
	private AlertQueueProducer alertQueueProducer;
	@Autowired
	private CdaAgentMapper cdaAgentMapper;
	@Autowired
	private JobStatusCache jobStatusCache;
	@Autowired
	private JobQueueProducer jobQueueProducer;
	@Autowired
	private ProcessesVersService processesVersService;
	@Autowired
	private RobotPendingJobCache robotPendingJobCache;
	@Autowired
	private ProcessesService processesService;
	@Autowired
	private RobotApiCache robotApiCache;

	/**
	 * Pool the three calls are submitted to, so they can run concurrently.
	 */
	@Resource(name = "simpleTaskExecutor")
	private ExecutorService executor;

	/**
	 * Registers the handler name with XXL-JOB; the init and destroy attributes point at the
	 * overrides below.
	 */
	@XxlJob(value = "RpaOvertimeJob", init = "init", destroy = "destroy")
	public void execute() {
		log.info("RpaOvertimeJob start...");
		XxlJobHelper.log("RpaOvertimeJob start...");

		// The tenant id is read here, on the scheduler thread, and passed in because call() runs
		// on a pool thread and sets the tenant context there from this value.
		RpaOvertimePendingCall pendingCall = new RpaOvertimePendingCall(TenantContextHolder.getTenantId());
		pendingCall.setAlertQueueProducer(this.alertQueueProducer);
		pendingCall.setCdaAgentMapper(this.cdaAgentMapper);
		pendingCall.setJobStatusCache(this.jobStatusCache);
		pendingCall.setRpaJobService(this.rpaJobService);
		pendingCall.setUserMapper(this.userMapper);
		pendingCall.setJobQueueProducer(this.jobQueueProducer);
		pendingCall.setProcessesVersService(this.processesVersService);
		// Only the pending call receives robotPendingJobCache and processesService, which its wait
		// counting uses to decide whether to resend a job.
		pendingCall.setRobotPendingJobCache(robotPendingJobCache);
		pendingCall.setProcessesService(this.processesService);
		pendingCall.setRobotApiCache(robotApiCache);

		// Submitted before the other calls are built, so pending jobs can be processed while the
		// rest are being wired.
		Future<Boolean> pendingFuture = executor.submit(pendingCall);

		RpaOvertimeRunningCall runningCall = new RpaOvertimeRunningCall(TenantContextHolder.getTenantId());
		runningCall.setAlertQueueProducer(this.alertQueueProducer);
		runningCall.setCdaAgentMapper(this.cdaAgentMapper);
		runningCall.setJobStatusCache(this.jobStatusCache);
		runningCall.setRpaJobService(this.rpaJobService);
		runningCall.setUserMapper(this.userMapper);
		runningCall.setJobQueueProducer(this.jobQueueProducer);
		runningCall.setProcessesVersService(this.processesVersService);
		runningCall.setRobotApiCache(robotApiCache);

		Future<Boolean> runningFuture = executor.submit(runningCall);

		RpaOvertimeStoppingCall stoppingCall = new RpaOvertimeStoppingCall(TenantContextHolder.getTenantId());
		stoppingCall.setAlertQueueProducer(this.alertQueueProducer);
		stoppingCall.setCdaAgentMapper(this.cdaAgentMapper);
		stoppingCall.setJobStatusCache(this.jobStatusCache);
		stoppingCall.setRpaJobService(this.rpaJobService);
		stoppingCall.setUserMapper(this.userMapper);
		stoppingCall.setJobQueueProducer(this.jobQueueProducer);
		stoppingCall.setProcessesVersService(this.processesVersService);
		stoppingCall.setRobotApiCache(robotApiCache);
		Future<Boolean> stoppingFuture = executor.submit(stoppingCall);

		try {
			// get() blocks until the call finishes; its Boolean result is not inspected, so a
			// false from a blank status goes unreported.
			pendingFuture.get();
		} catch (Exception e) {
			// Execution exceptions are logged and swallowed so the remaining futures are still
			// awaited.
			XxlJobHelper.log("RpaOvertimePendingCall exception..." + e.getMessage());
			log.info("RpaOvertimePendingCall exception...", e);
		}

		try {
			runningFuture.get();
		} catch (Exception e) {
			XxlJobHelper.log("RpaOvertimeRunningCall exception..." + e.getMessage());
			log.info("RpaOvertimeRunningCall exception...", e);
		}

		try {
			stoppingFuture.get();
		} catch (Exception e) {
			XxlJobHelper.log("RpaOvertimeStoppingCall exception..." + e.getMessage());
			log.info("RpaOvertimeStoppingCall exception...", e);
		}

		log.info("RpaOvertimeJob end...");
		// Reached whatever the three calls returned or threw.
		XxlJobHelper.handleSuccess("RpaOvertime 任务执行成功");

	}

	@Override
	public void init() {
		super.init();
	}

	@Override
	public void destroy() {
		super.destroy();
	}
}
