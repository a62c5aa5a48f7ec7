/*
 * Calls licenseService.licenseTranslate only when every license serial known to the remote license
 * service has a cached license last updated today. A failed reply or a missing license throws and
 * marks the run failed. An empty serial set, or any license not yet refreshed today, ends the run
 * without a transfer and without reporting success.
 */
package com.calvizo.sys.task;

import com.calvizo.common.ResultStatus;
import com.calvizo.common.ResultVo;
import com.calvizo.common.base.BaseSchedule;
import com.calvizo.common.exception.ISearchException;
import com.calvizo.common.util.DateUtils;
import com.calvizo.feign.LicenseFeignClient;
import com.calvizo.sys.model.License;
import com.calvizo.sys.model.vo.LicenseVo;
import com.calvizo.sys.service.LicenseService;
import com.xxl.job.core.context.XxlJobHelper;
import com.xxl.job.core.handler.annotation.XxlJob;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class LicenseTranslateJob extends BaseSchedule {

	private static final Logger logger = LoggerFactory.getLogger(LicenseTranslateJob.class);

	@Autowired
	private LicenseService licenseService;

	@Autowired
	LicenseFeignClient licenseFeignClient;

	@XxlJob(value = "licenseTranslateJob", init = "init", destroy = "destroy")
	public void execute() {

		XxlJobHelper.log("[转移许可定时任务----开始]");
		try {
			String currentDate = DateUtils.date();

			ResultVo<Set<String>> resultVo = licenseFeignClient.queryAllLicSn();
			if (ResultStatus.SUCCESS.getCode() != resultVo.getCode()) {
				throw new ISearchException(resultVo.getCode(), resultVo.getMsg());
			}
			Set<String> cacheSnSet = resultVo.getResult();
			if(cacheSnSet == null || cacheSnSet.isEmpty()) {
				return;
			}
			LicenseVo licenseVo = new LicenseVo();
			// One LicenseVo is reused for every request, and only its serial changes between
			// calls.
			for (String licSn : cacheSnSet) {
				licenseVo.setLicSn(licSn);
				ResultVo<License> licenseResultVo = licenseFeignClient.findCacheLicense(licenseVo);
				if (ResultStatus.SUCCESS.getCode() != licenseResultVo.getCode()) {
					throw new ISearchException(licenseResultVo.getCode(), licenseResultVo.getMsg());
				}

				License lic = licenseResultVo.getResult();
				if (lic == null) {
					throw new ISearchException(ResultStatus.LICENSE_NULL);
				}

				// 只要有许可的最后更新时间不是今天，本次不执行转移
				if (!currentDate.equals(lic.getLastUpdateTime())) {
					// The check is an exact string match against DateUtils.date(), so
					// lastUpdateTime must be stored in that same format. A single stale license
					// postpones the whole transfer to a later run.
					return;
				}
			}
			licenseService.licenseTranslate();
			XxlJobHelper.handleSuccess("任务执行成功");
		} catch (Exception e) {
			logger.error("转移许可定时任务执行异常",e);
			XxlJobHelper.handleFail("任务执行失败");
		} finally {
			XxlJobHelper.log("[转移许可定时任务----结束]");
		}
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
