/*
 * Scheduled job that takes queued alerts from the alert queue, copies them to HookAlerts and sends
 * them to the system service through Feign in batches of at most 100. If any step throws, the
 * alerts not yet sent are pushed back onto the queue and the run is marked failed.
 */
package com.calvizo.sys.task;

import com.calvizo.common.base.BaseSchedule;
import com.calvizo.common.util.BeanUtil;
import com.calvizo.feign.SystemFeignClient;
import com.calvizo.sys.alert.AlertQueueProducer;
import com.calvizo.sys.model.Alerts;
import com.calvizo.sys.model.HookAlerts;
import com.xxl.job.core.context.XxlJobHelper;
import com.xxl.job.core.handler.annotation.XxlJob;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 消息定时保存数据库
 *
 */
@Component
public class AlertSaveJob extends BaseSchedule {
	
	private static final Logger logger = LoggerFactory.getLogger(AlertSaveJob.class);

	@Autowired
	private AlertQueueProducer alertQueueProducer;

	@Autowired
	private SystemFeignClient systemFeignClient;

	@XxlJob(value = "alertSaveJob", init = "init", destroy = "destroy")
	public void execute(){
		XxlJobHelper.log("[AlertSaveJob start...]");
		List <Alerts> alertList = null;
		// Index of the first alert not yet sent; it moves on only after addBatch returns, so a
		// failed batch is requeued too.
		int i = 0;
		try {
			alertList = alertQueueProducer.popJobCount();
			if (alertList == null || alertList.isEmpty()) {
				logger.warn("AlertSaveJob----no data to execute");
				return;
			}
			int size = alertList.size();
			// For 250 alerts this sends indices 0-99 and 100-199, leaving size 50 for the tail
			// batch 200-249; exactly 100 goes straight to the tail branch.
			while (size > 100){
				List <Alerts> subList = alertList.subList(i, i + 100);
				List <HookAlerts> hookAlertsList = BeanUtil.copyList(subList, HookAlerts.class);
				systemFeignClient.addBatch(hookAlertsList);
				i = i + 100;
				size = size - 100;
			}
			if (size > 0){
				List <Alerts> subList = alertList.subList(i, i + size);
				List <HookAlerts> hookAlertsList = BeanUtil.copyList(subList, HookAlerts.class);
				systemFeignClient.addBatch(hookAlertsList);
			}
		}catch (Exception e){
			System.out.println(e);
			logger.error("AlertSaveJob----exception", e);
			// 未入库的通知放回队列
			if (alertList != null) {
				alertQueueProducer.pushAllAlerts(alertList.subList(i, alertList.size()));
			}
			XxlJobHelper.handleFail("AlertSaveJob execute failed" + e.getMessage());
		} finally {
			XxlJobHelper.log("[AlertSaveJob end...]");
		}
	}

	@Override
	public void init() {
		// Called by XXL-JOB as the init hook named in the annotation.
		super.init();
	}

	@Override
	public void destroy() {
		super.destroy();
	}

}
