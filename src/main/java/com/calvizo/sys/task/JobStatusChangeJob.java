/*
 * Runs one scheduled pass that processes per-queue job status work on worker threads and waits for
 * them. execute starts one JobStatusDo thread per configured queue index and hands each thread
 * this instance. It then polls a shared boolean array in which index i marks queue i's thread as
 * running; changeThreadFlg is the only shown code that sets a value to true. A queue whose flag is
 * false but whose cache still reports pending items gets a fresh thread.
 */
package com.calvizo.sys.task;

import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import com.calvizo.common.base.BaseSchedule;
import com.calvizo.rpa.jobstatus.JobStatusCache;
import com.calvizo.rpa.jobstatus.JobStatusConfigs;
import com.calvizo.rpa.jobstatus.croe.JobStatusDo;
import com.xxl.job.core.context.XxlJobHelper;
import com.xxl.job.core.handler.annotation.XxlJob;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class JobStatusChangeJob extends BaseSchedule {

	private Log log = LogFactory.get(this.getClass());

	@Autowired
	private JobStatusCache jobStatusCache;

	/**
	 * One running flag per queue, sized by the configured thread count and replaced on every
	 * execute call; indexes match the ids passed to JobStatusDo and changeThreadFlg.
	 */
	private boolean[] threadFlgs;

	@XxlJob(value = "JobStatusChangeJob", init = "init", destroy = "destroy")
	public void execute() {
		XxlJobHelper.log("JobStatusChangeJob start ......");

		JobStatusConfigs jobStatusConfig = jobStatusCache.getJobStatusConfigs();

		Integer threadNums = jobStatusConfig.getThreadNum();

		log.info("任务状态队列数量：{}", threadNums);
		XxlJobHelper.log("任务状态队列数量 ......" + threadNums);

		threadFlgs = new boolean[threadNums];

		for (int i = 0; i < threadNums; i++) {
			this.threadFlgs[i] = false;
			Thread statusThread = new JobStatusDo(i, this);
			statusThread.start();
		}

		int sleepTimes = 0;
		boolean isAllStop;
		// The loop exits only when a full pass finds every flag false, no queue was refilled, and
		// more than 100 sleeps have completed. For example, if all threads finish after 3 sleeps,
		// polling still continues until sleepTimes reaches 101.
		do {
			try {
				Thread.sleep(jobStatusConfig.getQuerySleepMinSec());
				// sleepTimes only counts sleeps that completed, so a sleep that throws does not
				// advance the minimum-duration counter.
				sleepTimes++;
			} catch (Exception e) {
				XxlJobHelper.log("Thread sleep failed ..." + e.getMessage());
				log.debug(e);
			}
			isAllStop = true;
			for (int i = 0; i < threadNums; i++) {
				if (threadFlgs[i]) {
					XxlJobHelper.log("队列{}的线程尚在运行中。", i);
					log.debug("队列{}的线程尚在运行中。", i);
					isAllStop = false;
				} else {
					XxlJobHelper.log("队列{}的线程已停止运行。", i);
					log.debug("队列{}的线程已停止运行。", i);

					// 每个线程退出后，判断jobqueuesize > 0，如果有，重新启动线程
					Long forDoNums = jobStatusCache.queueNum(i);
					// A restarted thread's flag stays false until changeThreadFlg marks it, so
					// isAllStop is forced false here to keep polling.
					if (forDoNums > 0) {
						Thread statusThread = new JobStatusDo(i, this);
						statusThread.start();
						XxlJobHelper.log("队列{}有新数据，对应线程再次启动。", i);
						log.debug("队列{}有新数据，对应线程再次启动。", i);
						isAllStop = false;
					}
				}
			}
		} while (!isAllStop || sleepTimes <= 100);
		
		XxlJobHelper.log("所有线程都已停止，本次定时任务结束。");
		log.debug("所有线程都已停止，本次定时任务结束。");

		XxlJobHelper.handleSuccess("JobStatusChangeJob execute success .......");
	}

	/**
	 * An index outside 0..threadNum-1 throws ArrayIndexOutOfBoundsException. A call before the
	 * first execute throws NullPointerException because the array is only created there.
	 */
	public void changeThreadFlg(int threadId, boolean isRunning) {
		this.threadFlgs[threadId] = isRunning;
	}

	public JobStatusCache getJobStatusCache() {
		return this.jobStatusCache;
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
