/*
 * Keeps the online status of rows in the server table current. Each run first registers or
 * refreshes the local server, keyed by its device code, with its joined addresses, hostname,
 * OnLine status and a heartbeat of now. It then derives the schedule interval and marks servers
 * OffLine when their heartbeat is missing or older than twice that interval. Failures while
 * registering the local server are logged and do not stop the status sweep. Rows already OffLine
 * are skipped, so only a server's own registration step sets it OnLine again.
 */
package com.calvizo.sys.task;

import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.calvizo.common.base.BaseSchedule;
import com.calvizo.common.util.CustomDeviceCodeVerifier;
import com.calvizo.common.util.DateUtils;
import com.calvizo.common.util.IPUtils;
import com.calvizo.common.xxljob.ScheduleXxljobApi;
import com.calvizo.sys.model.SystemServer;
import com.calvizo.sys.service.SystemServerService;
import com.calvizo.xxljobadminsdk.model.XxlJobInfo;
import com.xxl.job.core.context.XxlJobHelper;
import com.xxl.job.core.handler.annotation.XxlJob;

import java.net.InetAddress;
import java.sql.Timestamp;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 集群在线状态
 *
 */
@Component
public class ClusterStatusTask extends BaseSchedule {

	@Autowired
	private SystemServerService systemServerService;

	@Autowired
	private ScheduleXxljobApi scheduleXxljobApi;
	
	protected Log log = LogFactory.get(this.getClass());

	@XxlJob(value = "ClusterStatusTask", init = "init", destroy = "destroy")
	public void execute() {
		XxlJobHelper.log("ClusterStatusTask start ......");
		Timestamp now = DateUtils.getTimestamp();

		/**
		 * 初始化服务器设备码
		 */
		try {
			// Registration happens only when at least one network address is found and the device
			// code is not blank.
			List<Map<String, Object>> listIp = IPUtils.getEthIp();
			CustomDeviceCodeVerifier dCodeVerifier = new CustomDeviceCodeVerifier();
			if (!listIp.isEmpty() && null != dCodeVerifier) {
				String deviceCode = dCodeVerifier.getDeviceCode();
				if (StringUtils.isNotBlank(deviceCode)) {
					String hostName = InetAddress.getLocalHost().getHostName();
					QueryWrapper<SystemServer> queryWrapper = new QueryWrapper<SystemServer>();
					queryWrapper.eq("SERVER_DCODE", deviceCode);
					queryWrapper.last("Limit 1");
					SystemServer systemServer = systemServerService.getOne(queryWrapper);
					
					// Addresses are joined with commas, so a and b give "a,b", and the result is
					// cut to 512 characters.
					String ip = "";
					for (int i = 0; i < listIp.size(); i++) {
						ip += listIp.get(i).get("hostAddress").toString();
						if (i < listIp.size() - 1) {
							ip += ",";
						}
					}
					
					if (ip.length() > 512) {
						ip = ip.substring(0, 512);
					}
					
					// An existing row keeps its id and creation time and gets a fresh address,
					// name, status and heartbeat. A new row also stores the device code so later
					// runs find it by SERVER_DCODE.
					if (null != systemServer) {
						systemServer.setServerIp(ip);
						systemServer.setServerName(hostName);
						systemServer.setStatus("OnLine");
						systemServer.setLastHeart(now);
						systemServer.setModifyTime(now);
						systemServerService.updateById(systemServer);
					}else {
						systemServer = new SystemServer();
						systemServer.setServerIp(ip);
						systemServer.setServerName(hostName);
						systemServer.setServerDcode(deviceCode);
						systemServer.setStatus("OnLine");
						systemServer.setLastHeart(now);
						systemServer.setCreateTime(now);
						systemServerService.save(systemServer);
					}
				}
			}
		} catch (Exception e) {
			XxlJobHelper.log("get deviceCode failed ......" + e.getMessage());
			log.warn(e);
		}

		/*
		 * 获取任务对应的定时策略间隔时长
		 */
		long time = 0L;
		// The interval is 0 when no job info is found. In that case any heartbeat older than the
		// current timestamp counts as stale, so every other non-OffLine server goes OffLine.
		Long jobId = XxlJobHelper.getJobId();
		XxlJobInfo jobInfos = scheduleXxljobApi.getJobInfos(Math.toIntExact(jobId));
		if (null != jobInfos) {
			List<Date> dates = DateUtils.fireNextTime(jobInfos);
			Date fireTime = dates.get(0);
			Date nextFirtTime = dates.get(1);
			time = nextFirtTime.getTime() - fireTime.getTime();
		}

		List<SystemServer> list = systemServerService.list();
		if (null != list) {
			for (SystemServer server : list) {

				Timestamp lastHeart = server.getLastHeart();
				String status = server.getStatus();
				Long id = server.getId();

				// Skipping OffLine rows means this sweep never revives a server.
				if ("OffLine".equals(status)) {
					continue;
				}
				SystemServer systemServer = new SystemServer();
				systemServer.setId(id);
				// With a 60000 ms interval the limit is 120000 ms, so a 150000 ms old heartbeat
				// turns OffLine while a 90000 ms old one keeps its status.
				if (null == lastHeart) {
					status = "OffLine";
				} else if (now.getTime() - lastHeart.getTime() > 2 * time) {
					status = "OffLine";
				}
				// The row is rewritten even when the status is unchanged, so its modify time
				// advances every run.
				systemServer.setStatus(status);
				systemServer.setModifyTime(now);
				systemServerService.updateById(systemServer);
			}
		}

		XxlJobHelper.handleSuccess("ClusterStatusTask execute success.......");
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
