/*
 * Runs one long-lived poller that, for every tenant except the platform tenant, pops one queued
 * start record per pass from the job status cache list in Redis and submits it to JobStatusCache
 * as a RUNNING change. The loop sleeps 500 ms only after a pass in which no tenant had data. Any
 * error ends the loop; run's finally then clears the static running flag and starts a fresh
 * thread, so polling resumes. threadStart is synchronized on the class, so it starts at most one
 * poller while the flag is set.
 */
package com.calvizo.rpa.jobstatus.utils;

import cn.hutool.core.thread.ThreadUtil;
import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import com.calvizo.common.context.TenantContextHolder;
import com.calvizo.common.log.JobStatusLog;
import com.calvizo.common.redis.RedisKeyItems;
import com.calvizo.common.redis.RedisUtils;
import com.calvizo.common.util.DateUtils;
import com.calvizo.common.util.SpringUtils;
import com.calvizo.rpa.enums.RpaJobStatus;
import com.calvizo.rpa.jobstatus.JobStatusCache;
import com.calvizo.rpa.jobstatus.model.vo.JobStatusFullInfoVo;
import com.calvizo.tenant.model.TenantInfo;

import java.sql.Timestamp;
import java.util.Date;
import java.util.Map;

/**
 * 轮询各租户的任务状态缓存队列，将其中的任务改为运行状态；线程结束时会重新启动自身
 */
public class JobStatusCacheThread extends Thread {


	protected Log jobLog = LogFactory.get(JobStatusLog.class);
	/**
	 * Records whose attempt count exceeds this value are dropped instead of being pushed back.
	 */
	private final static Integer MAX_FAILED_TIMES = 10;
	/**
	 * Shared across instances; it is set before start and cleared by threadOver, both under the
	 * class lock.
	 */
	private static boolean isRunning = false;
	private static Log log = LogFactory.get(JobStatusCacheThread.class);
	private boolean isContinute = true;
	/**
	 * Resolved once when the class is initialized, and shared by every instance.
	 */
	private static RedisUtils redisUtils =  SpringUtils.getBean(RedisUtils.class);

	private  JobStatusCache jobStatusCache;

	public JobStatusCacheThread() {
		jobStatusCache = SpringUtils.getBean(JobStatusCache.class);
	}

	@Override
	public void run() {

		try {
			while (isContinute) {
				// 如果所有租户都没有待处理数据，那么需要休眠线程
				Boolean flag = true;
				// 所有租户
				Map<String, Object> keys = redisUtils.hashGet(RedisKeyItems.TENANT.getKey());
				if(keys != null && !keys.isEmpty()) {
					for (Map.Entry<String, Object> entry : keys.entrySet()) {
						try {
							String tenantName = entry.getKey();
							// 平台租户跳过
							if("default_tenant".equals(tenantName)) {
								continue;
							}
							TenantInfo tenantInfo = (TenantInfo) entry.getValue();
							if(tenantInfo == null) {
								continue;
							}
							// Sets the current tenant for the work below; the finally clears it so
							// the next tenant or pass does not inherit it.
							TenantContextHolder.setTenantId(tenantInfo.getTenantId());
							// 任务状态缓存队列
							String key = RedisKeyItems.JOB_STATUS_CACHE_DATAKEY.getKey();
							// Each pass takes only one record per tenant, so tenants with data are
							// served in turn.
							if (redisUtils.listNum(key) > 0) {// 当队列长度大于0时
								changeStatusThread(key);
								// 队列有数据，不休眠
								flag = false;
							}
						} catch (Exception e) {
							// Rethrowing leaves both the tenant loop and the poll loop; the outer
							// handler and finally then restart the thread.
							throw new Exception(e.getMessage());
						} finally {
							TenantContextHolder.clear();
						}
					}
				}
				// 如果没有待处理数据
				if(flag) {
					sleep(500);
				}
			}
		} catch (Exception e) {
			log.warn(e);
			// Pauses before the restart in finally, so a repeating error restarts the poller at
			// most once per 500 ms.
			ThreadUtil.sleep(500);
		} finally {
			// Clears the flag first; otherwise threadStart would see a poller still running and
			// start nothing.
			threadOver();
			threadStart();
		}

	}

	public synchronized static void threadStart() {
		if (!isRunning) {
			try {
				isRunning = true;

				new JobStatusCacheThread().start();
			} catch (Exception e) {
				// If start fails, the flag is reset so a later call can try again.
				log.warn(e);
				// 没启动
				isRunning = false;
			}
		}
	}

	public synchronized static void threadOver() {
		isRunning = false;
	}

	public void changeStatusThread(String key) {
		// Pops from the right while retries are pushed on the left, so a failed record goes behind
		// the records already waiting.
		JobStatusCacheBean cacheBean = (JobStatusCacheBean) redisUtils.rightPop(key);
		Long jobId = cacheBean.getJobId();
		String jobNo = cacheBean.getJobNo();
		String extendAgentNo = cacheBean.getExtendAgentNo();
		String agentAlias = cacheBean.getAgentAlias();
		Timestamp jobTime = cacheBean.getJobTime();
		Timestamp now = cacheBean.getStartTime();
		// The count rises on every attempt, before it is known whether the attempt succeeds.
		// Trace: a counter at 10 becomes 11, exceeds MAX_FAILED_TIMES, and the record is dropped
		// without being pushed back.
		cacheBean.addFailedTimes();
		// 为了防止该数据放回队列成为永动数据，我们需要设置一个最大失败次数，当该任务失败次数超过最大失败次数时丢弃该任务
		int failedTimes = cacheBean.getFailedTimes();
		boolean isTrue = false;
		// 如果设置状态不成功，则放回redis,如果超过失败次数，自动丢弃该变更任务
		try{
			if(failedTimes > MAX_FAILED_TIMES) {
				isTrue = true;
				return;
			}
			// Builds a RUNNING change carrying the agent number, the alias as the robot name, and
			// the bean's start time as the start time.
			JobStatusFullInofBuilder builder = JobStatusFullInofBuilder.newBuilder(jobId, jobNo, RpaJobStatus.RUNNING.getCode(), now);
			builder.currRobotNo(extendAgentNo).currRobotName(agentAlias).startTime(now);
			// jobTime为空时不计算等待时间
			if (null != jobTime) {
				// 等待的秒数
				long seconds = DateUtils.getIntervals(new Date(now.getTime()), new Date(jobTime.getTime()));
				builder.pendingTime(seconds);
			}
			JobStatusFullInfoVo fullInfo = builder.build();
			// 记录变更为运行状态的日志
			jobLog.info(String.format("任务状态缓存线程类【JobStatusCacheThread】将任务【%s】改为%s", jobNo, RpaJobStatus.RUNNING.getCode()));
			// 提交到状态缓存
			jobStatusCache.chacheStatus(fullInfo, this.getClass().getName());
			isTrue = true;
		}catch(Exception e) {
			log.warn(e);
		}finally{
			// A record is pushed back only when the attempt threw and its count is still within
			// the limit.
			if(failedTimes <= MAX_FAILED_TIMES && !isTrue) {
				redisUtils.leftPush(key, cacheBean);
			}
		}
	}

}
