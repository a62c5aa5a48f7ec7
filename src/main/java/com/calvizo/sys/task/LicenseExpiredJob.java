/*
 * Periodically revalidates every stored license against this server's device code and the remote
 * license service. Each outcome is written to the database, the license cache and every agent
 * bound to that license. execute first records tenant-level totals from the statuses as loaded,
 * then takes each license through device-code ownership, text re-parsing and serial matching,
 * raising warn or fatal alerts whose text comes from packageAlertDesc. Valid licenses of platform
 * type common are collected and invalidated together afterwards when more than one server is
 * online on a platform type other than factory. Any exception stops the pass and marks the job
 * failed.
 */
package com.calvizo.sys.task;

import com.alibaba.cloud.commons.lang.StringUtils;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;
import com.calvizo.common.ResultStatus;
import com.calvizo.common.ResultVo;
import com.calvizo.common.base.BaseSchedule;
import com.calvizo.common.base.sys.license.LicenseCache;
import com.calvizo.common.context.TenantContextHolder;
import com.calvizo.common.enums.AlertLevelEnum;
import com.calvizo.common.enums.AlertStatusEnum;
import com.calvizo.common.exception.ISearchException;
import com.calvizo.common.util.DateUtils;
import com.calvizo.common.util.RobotApiCache;
import com.calvizo.common.util.StringUtil;
import com.calvizo.feign.LicenseFeignClient;
import com.calvizo.rpa.mapper.CdaAgentMapper;
import com.calvizo.rpa.model.CdaAgent;
import com.calvizo.sys.alert.AlertQueueProducer;
import com.calvizo.sys.mapper.LicenseMapper;
import com.calvizo.sys.mapper.SystemServerMapper;
import com.calvizo.sys.model.Alerts;
import com.calvizo.sys.model.License;
import com.calvizo.sys.model.SystemServer;
import com.calvizo.sys.model.query.LicenseQuery;
import com.calvizo.sys.tanent.service.TenantInfoService;
import com.calvizo.tenant.model.TenantInfo;
import com.xxl.job.core.context.XxlJobHelper;
import com.xxl.job.core.handler.annotation.XxlJob;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 用来检查的全局授权，检测授权时是否过期，设备码是否匹配。
 *
 */
@Component
public class LicenseExpiredJob extends BaseSchedule {

	private static final Logger logger = LoggerFactory.getLogger(LicenseExpiredJob.class);

	@Autowired
	private LicenseCache licenseCache;

	@Autowired
	private CdaAgentMapper cdaAgentMapper;

	@Autowired
	private LicenseMapper licenseMapper;

	@Autowired
	private SystemServerMapper systemServerMapper;

	@Autowired
	private RobotApiCache robotApiCache;

	@Autowired
	private LicenseFeignClient licenseFeignClient;

	@Autowired
	private AlertQueueProducer alertQueueProducer;

	@Autowired
	private TenantInfoService tenantInfoService;

	@XxlJob(value = "licenseExpiredJob", init = "init", destroy = "destroy")
	public void execute() {
		XxlJobHelper.log("[许可有效性检查定时任务----开始]");
		try {
			String currentDateStr = DateUtils.date();

			List<License> waitValidLicList = new ArrayList<>();
			// 第一步查询所有许可
			List<License> allLicList = licenseMapper.queryAll();
			// Runs before the loop, so the tenant's valid count and earliest expiry reflect the
			// statuses stored before this pass, not the ones it writes.
			analyzeWithTenant(allLicList);

			// 获取机器码
			ResultVo<String> resultVo = licenseFeignClient.getServerDcode();
			// Without this server's device code no license can be judged, so a non-success reply
			// aborts the whole pass through the catch below.
			if (ResultStatus.SUCCESS.getCode() != resultVo.getCode()) {
				throw new ISearchException(resultVo.getCode(), resultVo.getMsg());
			}
			// 服务器机器码
			String devCode = resultVo.getResult();
			for (License oldLic : allLicList) {
				// 第二步 判断许可的机器码列表是否为空
				String localDevCode = oldLic.getBindDcode();
				// A license with no bound device codes is marked invalid and persisted the same
				// way as every other outcome: database row, cache entry, then agent statuses.
				if (StringUtil.isBlank(localDevCode)) {
					oldLic.setStatus(License.LIC_STATUS_INVALID);
					oldLic.setLastUpdateTime(currentDateStr);
					licenseMapper.updateById(oldLic);
					licenseCache.cacheLicense(oldLic, true);
					updateAgentStatus(oldLic);
					continue;
				}

				// 机器码列表
				List<String> devCodeList = Arrays.asList(localDevCode.split(","));
				// 第三步 判断服务器机器码是不是在许可的机器码列表中，如果不在且列表中的机器码都不在线，授权无效，更新数据库，缓存。
				int index = devCodeList.indexOf(devCode);
				// bindDcode is an ordered, comma-separated list, and the earliest code with an
				// online server decides who handles the license. For example, with list A,B,C on
				// server B: if a server with code A is counted OnLine, this server skips the
				// license; otherwise it goes on to re-parse it. Codes after this server's position
				// are never checked.
				if (index >= 0) {
					// 判断本机之前的机器码是否有在线的服务器
					boolean isExecute = true;
					List<String> sublist = devCodeList.subList(0, index);
					for (String code : sublist) {
						QueryWrapper<SystemServer> queryWrapper = new QueryWrapper<>();
						queryWrapper.eq("server_dcode", code);
						queryWrapper.eq("STATUS", "OnLine");
						long n = systemServerMapper.selectCount(queryWrapper);
						if (n > 0) {
							isExecute = false;
							break;
						}
					}
					if (!isExecute) {
						continue;
					}

				} else {

					// This server is not bound to the license. The license is invalidated only
					// when no listed code has an online server; either way this server does
					// nothing further with it.
					boolean isbad = true;
					for (String code : devCodeList) {
						QueryWrapper<SystemServer> queryWrapper = new QueryWrapper<>();
						queryWrapper.eq("server_dcode", code);
						queryWrapper.eq("STATUS", "OnLine");
						long n = systemServerMapper.selectCount(queryWrapper);
						if (n > 0) {
							isbad = false;
							break;
						}
					}

					if (isbad) {
						oldLic.setStatus(License.LIC_STATUS_INVALID);
						oldLic.setLastUpdateTime(currentDateStr);
						licenseMapper.updateById(oldLic);
						licenseCache.cacheLicense(oldLic, true);
						updateAgentStatus(oldLic);
					}

					// 第三步中，许可的机器码列表中不包含服务器的机器码，又满足不了后续的机器码切换条件，许可是不能授权的；
					continue;
				}

				// 已满足许可机器码切换条件：1、本机在许可机器码数组中；2、许可机器码数组中本机之前的机器码都是非在线状态；
				LicenseQuery licenseQuery = new LicenseQuery();
				licenseQuery.setLicText(oldLic.getLicText());
                ResultVo<License> resultLicenseVo = licenseFeignClient.checkAndParseLicText(licenseQuery);
                License license = resultLicenseVo.getResult();
				// Failure of the re-parse is judged only by a null result, after which the license
				// is invalidated without raising an alert.
				if (license == null) {
					// 重新调用授权机解析 授权不能正常解析授权，
					// 缓存中的授权进行更新
					oldLic.setStatus(License.LIC_STATUS_INVALID);
					oldLic.setLastUpdateTime(currentDateStr);
					licenseMapper.updateById(oldLic);
					licenseCache.cacheLicense(oldLic, true);
					updateAgentStatus(oldLic);
					continue;
				}
				
				Integer status = license.getStatus();
				String licSn = license.getLicSn();// 当前的ligSn
				String oldLicSn = oldLic.getLicSn();// 要更新的旧的LicSn
				// A serial that differs from the stored one forces invalid status and skips both
				// alerts. A matching valid license gets an expiry warning on every run, and any
				// other status gets a fatal alert carrying that status.
				if (!licSn.equals(oldLicSn)) {
					// 不匹配的返回都是逻辑错误
					status = License.LIC_STATUS_INVALID;
				} else if (License.LIC_STATUS_VALID.equals(status)) {

					// 授权码是有效的，更新custName
					oldLic.setCustName(license.getCustName());

					// 到期提示告警
					addDayAlert(licSn, license.getDateExpiry());
					// common 平台类型的有效许可加入待校验列表
					if ("common".equals(oldLic.getPlatformType())) {
						// These licenses are first saved as valid below and may be overwritten as
						// invalid after the loop.
						waitValidLicList.add(oldLic);
					}

				} else {
					addLicExcAlert(licSn, status);
				}
				// The chosen status is written even when unchanged, so lastUpdateTime is set to
				// the current date string for every license that reaches here.
				oldLic.setStatus(status);
				oldLic.setLastUpdateTime(currentDateStr);
				licenseMapper.updateById(oldLic);
				licenseCache.cacheLicense(oldLic, true);
				updateAgentStatus(oldLic);
			}

			// 在线服务器超过1台且平台类型不是 factory 时，待校验的许可全部置为无效
			if (CollectionUtils.isNotEmpty(waitValidLicList)) {
				QueryWrapper<SystemServer> queryWrapper = new QueryWrapper<>();
				queryWrapper.eq("STATUS", "OnLine");
				// Math.toIntExact throws if the count exceeds the int range, which the outer catch
				// turns into a failed run.
				int onlineCount = Math.toIntExact(systemServerMapper.selectCount(queryWrapper));
				
				// 如果是单机就不应该出现这种情况，不应该执行以下的代码
				if(onlineCount > 1) {
					// With more than one online server and a platform type other than factory,
					// every collected common license is invalidated. For example, two online
					// servers with platform type common invalidate them all, while a single online
					// server leaves them valid.
					String platformType = licenseCache.findPlatFormType();
					if(!"factory".equals(platformType)) {
						for (License license : waitValidLicList) {
							license.setStatus(License.LIC_STATUS_INVALID);
							license.setLastUpdateTime(currentDateStr);
							licenseMapper.updateById(license);
							licenseCache.cacheLicense(license, true);
							updateAgentStatus(license);
						}
					}
				}
			}
		} catch (Exception e) {
			logger.error("许可有效性检查定时任务----异常",e);
			// The failure is reported to the scheduler; execute does not rethrow, so the exception
			// ends here.
			XxlJobHelper.handleFail("任务执行失败");
		}finally {
			XxlJobHelper.log("[许可有效性检查定时任务-----结束]");
		}
	}

	/**
	 * @functionDescription 更新服务状态
	 */
	private void updateAgentStatus(License license) {
		// Every agent whose lic_sn matches receives the license's current status and a new modify
		// time, with one row update per agent.
		QueryWrapper<CdaAgent> studioQuery = new QueryWrapper<CdaAgent>();
		studioQuery.eq("lic_sn", license.getLicSn());
		List<CdaAgent> agentList = cdaAgentMapper.selectList(studioQuery);
		if (CollectionUtils.isNotEmpty(agentList)) {
			for (CdaAgent cdaAgent : agentList) {
				cdaAgent.setLicStatus(license.getStatus());
				cdaAgent.setModifyTime(DateUtils.getTimestamp());
				cdaAgentMapper.updateById(cdaAgent);
				// 如果是机器人更新权限中心的机器人的token
				if ("robot".equals(cdaAgent.getAgentType()) || "scenes".equals(cdaAgent.getAgentType())) {
					if (StringUtils.isNotEmpty(cdaAgent.getCommToken())) {
						robotApiCache.put(cdaAgent.getCommToken(), cdaAgent);
					}
				}
			}
		}
	}

	/**
	 * @functionDescription 增加告警
	 */
	private void addLicExcAlert(String licSn, Integer status) {
		// Builds a fatal-level, unsent alert and pushes it to the alert queue. Passing a null
		// expiry makes packageAlertDesc choose the abnormal-state wording keyed by status.
		Timestamp timestamp = DateUtils.getTimestamp();
		Alerts alerts = new Alerts();
		alerts.setAlertModule(ResultStatus.ALERT_LICENSE_EXCEPTION_NOTIFICATION.getMsg());
		alerts.setAlertLevel(AlertLevelEnum.LEVEL_FATAL.getCode());
		alerts.setAlertTime(timestamp);
		alerts.setCreateTime(timestamp);
		alerts.setModifyTime(timestamp);
		alerts.setAlertDesc(packageAlertDesc(licSn, status, null));
		alerts.setAlertStatus(AlertStatusEnum.UNSENT.getCode());
		alertQueueProducer.pushAlerts(alerts);
	}

	/**
	 * Same as addLicExcAlert but at warn level and with the expiry date, which makes
	 * packageAlertDesc use the coming-soon wording. No distance to the expiry date is checked
	 * here.
	 */
	private void addDayAlert(String licSn, Date dateExpiry) {
		Timestamp timestamp = DateUtils.getTimestamp();
		Alerts alerts = new Alerts();
		alerts.setAlertModule(ResultStatus.ALERT_LICENSE_EXCEPTION_NOTIFICATION.getMsg());
		alerts.setAlertLevel(AlertLevelEnum.LEVEL_WARN.getCode());
		alerts.setAlertTime(timestamp);
		alerts.setCreateTime(timestamp);
		alerts.setModifyTime(timestamp);
		alerts.setAlertDesc(packageAlertDesc(licSn, null, dateExpiry));
		alerts.setAlertStatus(AlertStatusEnum.UNSENT.getCode());
		alertQueueProducer.pushAlerts(alerts);
	}

	/**
	 * Builds the alert text from ResultStatus message fragments: the serial, then either the
	 * expiry date or the abnormal-state wording, then counts of affected agents. Robot, assistant
	 * and scenes agents count as robots, and studio agents as designers; a zero count omits its
	 * part. Statuses other than the three matched below add no specific suffix.
	 */
	public String packageAlertDesc(String licSn, Integer status, Date dateExpiry) {
		QueryWrapper<CdaAgent> queryWrapper = new QueryWrapper<CdaAgent>();
		queryWrapper.eq("lic_sn", licSn);
		queryWrapper.and(wrapper -> wrapper.eq("agent_type", "robot").or().eq("agent_type", "assistant").or()
				.eq("agent_type", "scenes"));
		int robotCount = Math.toIntExact(cdaAgentMapper.selectCount(queryWrapper));

		queryWrapper = new QueryWrapper<CdaAgent>();
		queryWrapper.eq("lic_sn", licSn);
		queryWrapper.eq("agent_type", "studio");
		int studioCount = Math.toIntExact(cdaAgentMapper.selectCount(queryWrapper));

		StringBuilder descSb = new StringBuilder();
		descSb.append(ResultStatus.NOTICE_LICENSE.getMsg()).append(licSn);

		if (dateExpiry != null) {
			descSb.append(ResultStatus.NOTICE_COMING_SOON.getMsg()).append(dateExpiry)
					.append(ResultStatus.NOTICE_EXPIRES_IN_DAYS.getMsg());
		} else {
			descSb.append(ResultStatus.NOTICE_ABNORMAL_STATE.getMsg());
			if (License.LIC_STATUS_INVALID.equals(status)) {
				descSb.append(ResultStatus.NOTICE_INVALID_LICENSE.getMsg());
			} else if (License.LIC_STATUS_DCODE_ERR.equals(status)) {
				descSb.append(ResultStatus.NOTICE_MACHINE_CODE_ERROR.getMsg());
			} else if (License.LIC_STATUS_TRIAL_ERR.equals(status)) {
				descSb.append(ResultStatus.NOTICE_EXPIRED.getMsg());
			}
		}

		if (robotCount > 0) {
			descSb.append(ResultStatus.NOTICE_AFFECTED_ROBOTS.getMsg()).append(robotCount)
					.append(ResultStatus.NOTICE_A.getMsg());
		}
		if (studioCount > 0) {
			descSb.append(ResultStatus.NOTICE_AFFECTED_DESIGNERS.getMsg()).append(studioCount)
					.append(ResultStatus.NOTICE_A.getMsg());
		}
		return descSb.toString();
	}

	public void analyzeWithTenant(List<License> licList) {// 处理许可分析到租户信息表中

		// Counts licenses whose status equals LIC_STATUS_VALID and takes the earliest dateExpiry
		// among them. For example, three licenses with two valid, expiring on D1 and on an earlier
		// D2, give count 2 and D2 as the expiry time. An empty list, or a list with no valid
		// license, still updates the tenant row with 0 and a null expiry.
		int validLicenseNum = 0;
		Timestamp licenseExpTime = null;
		if (licList.size() > 0) {
			List<License> validLicenseList = licList.stream()
					.filter(e -> License.LIC_STATUS_VALID.equals(e.getStatus())).collect(Collectors.toList());
			validLicenseNum = validLicenseList.size();// 有效许可数

			License minDateLic = validLicenseList.stream().min(Comparator.comparing(License::getDateExpiry)).orElse(null);
			licenseExpTime = minDateLic != null ? new Timestamp(minDateLic.getDateExpiry().getTime()) : null;// 到期时间
		}

		LambdaUpdateWrapper<TenantInfo> updateWrapper = new LambdaUpdateWrapper<>();
		// The row is chosen by the tenant id that TenantContextHolder returns, and only the count
		// and expiry columns are set.
		updateWrapper.eq(TenantInfo::getTenantId, TenantContextHolder.getTenantId())
				.set(TenantInfo::getValidLicenseNum, validLicenseNum)// 有效许可数
				.set(TenantInfo::getLicenseExpTime, licenseExpTime);// 到期时间
		tenantInfoService.update(updateWrapper);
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
