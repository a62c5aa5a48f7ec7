/*
 * Scheduled XXL-JOB handler that asks the system service, through its Feign client, to run a
 * detection with an empty AdConfig, then reports the run as succeeded or failed from the returned
 * result code.
 */
package com.calvizo.sys.task;

import com.calvizo.common.ResultStatus;
import com.calvizo.common.ResultVo;
import com.calvizo.common.base.BaseSchedule;
import com.calvizo.feign.SystemFeignClient;
import com.calvizo.sys.model.AdConfig;
import com.xxl.job.core.context.XxlJobHelper;
import com.xxl.job.core.handler.annotation.XxlJob;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AdSyncJob extends BaseSchedule {
	
	@Autowired
	private SystemFeignClient systemFeignClient;

	@XxlJob(value = "AdSyncJob", init = "init", destroy = "destroy")
	public void execute() {
		XxlJobHelper.log("AdSyncJob starting .....");
		// No AdConfig fields are set before the call, and any result code other than the SUCCESS
		// code marks the run failed.
		ResultVo<?> resultVo  = systemFeignClient.detect(new AdConfig());
		if (resultVo.getCode() != ResultStatus.SUCCESS.getCode()){
			XxlJobHelper.handleFail("AdSyncJob execute failed ......");
			return;
		}
		XxlJobHelper.handleSuccess("AdSyncJob execute success ......");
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
