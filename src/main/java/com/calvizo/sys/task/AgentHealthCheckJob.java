/*
 * Writes one health snapshot per bound robot or scenes agent into the tenant's report log index in
 * Elasticsearch each time the job fires. It first derives the job's schedule interval from the
 * XXL-JOB admin job info. It then loads agents whose type is robot or scenes and whose status is
 * not UNBAND, and looks up each agent's organization name. Each agent's manager flag and offline
 * status are mapped to display labels, and a map of these fields is indexed with the interval and
 * the current hour interval. The run is reported successful once the loop finishes.
 */
package com.calvizo.sys.task;

import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.calvizo.common.base.BaseSchedule;
import com.calvizo.common.elastic.Elastic;
import com.calvizo.common.elastic.ElasticService;
import com.calvizo.common.util.DateUtils;
import com.calvizo.common.xxljob.ScheduleXxljobApi;
import com.calvizo.rpa.enums.RobotDataStatus;
import com.calvizo.rpa.model.CdaAgent;
import com.calvizo.rpa.service.CdaAgentService;
import com.calvizo.sauth.model.OrgDef;
import com.calvizo.sauth.service.OrgDefService;
import com.calvizo.xxljobadminsdk.model.XxlJobInfo;
import com.xxl.job.core.context.XxlJobHelper;
import com.xxl.job.core.handler.annotation.XxlJob;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * RPA--Agent健康检查
 * 
 **/
@Component
public class AgentHealthCheckJob extends BaseSchedule {

	private Log log = LogFactory.get(this.getClass());

	@Autowired
	private CdaAgentService cdaAgentService;

	@Autowired
	private OrgDefService orgDefService;

	@Autowired
	private ElasticService elasticServce;

	@Autowired
	private ScheduleXxljobApi scheduleXxljobApi;

	@XxlJob(value = "AgentHealthCheckJob", init = "init", destroy = "destroy")
	public void execute() {
		log.info("AgentHealthCheckJob start...");
		XxlJobHelper.log("AgentHealthCheckJob start...");

		/*
		 * 获取任务对应的定时策略间隔时长
		 */
		Long duration = 0L;
		// The interval stays 0 when no job info is found. Otherwise it is the gap in milliseconds
		// between the first two dates from DateUtils.fireNextTime; fire times at 10:00 and 10:05
		// give 300000.
		Long jobId = XxlJobHelper.getJobId();
		XxlJobInfo jobInfos = scheduleXxljobApi.getJobInfos(Math.toIntExact(jobId));
		if (null != jobInfos) {
			List<Date> dates = DateUtils.fireNextTime(jobInfos);
			Date fireTime = dates.get(0);
			Date nextFirtTime = dates.get(1);
			duration = nextFirtTime.getTime() - fireTime.getTime();
		}

		QueryWrapper<CdaAgent> queryWrapper = new QueryWrapper<>();
		// Only robot and scenes agents are reported, and unbound ones are excluded, so both online
		// and offline agents get a snapshot.
		queryWrapper.in("AGENT_TYPE", new Object[] { "robot", "scenes" });
		queryWrapper.ne("DATA_STATUS", RobotDataStatus.UNBAND.getCode());
		List<CdaAgent> cdaAgentList = cdaAgentService.list(queryWrapper);
		if (!cdaAgentList.isEmpty()) {
			for (CdaAgent cdaAgent : cdaAgentList) {

				QueryWrapper<OrgDef> query = new QueryWrapper<>();
				query.eq("ORG_CODE", cdaAgent.getOrgCode());
				// "Limit 1" is appended to the SQL so getOne sees at most one row even if several
				// organizations share the code; with no match the organization name is indexed as
				// null.
				query.last("Limit 1");
				OrgDef orgDef = orgDefService.getOne(query);
				String curOrgName = null;
				if (orgDef != null) {
					curOrgName = orgDef.getCurName();
				}

				String bindType = "用户绑定";
				if (cdaAgent.getIsManager()) {
					bindType = "管理者绑定";
				}

				// Any status other than the OFFLINE code is labelled online.
				String dataStatus = "在线";
				if (RobotDataStatus.OFFLINE.getCode().equals(cdaAgent.getDataStatus())) {
					dataStatus = "离线";
				}

				/*
				 * elasticsearch index
				 */
				Map<String, Object> params = new HashMap<String, Object>();
				params.put(Elastic.KEY_AGENT_HEALTH.log_type.toString(), Elastic.LOG_TYPE.rhealth);
				params.put(Elastic.KEY_AGENT_HEALTH.agent_no.toString(), cdaAgent.getAgentNo());
				params.put(Elastic.KEY_AGENT_HEALTH.agent_alias.toString(), cdaAgent.getAgentAlias());
				params.put(Elastic.KEY_AGENT_HEALTH.agent_ip.toString(), cdaAgent.getAgentIp());
				params.put(Elastic.KEY_AGENT_HEALTH.org_code.toString(), cdaAgent.getOrgCode());
				params.put(Elastic.KEY_AGENT_HEALTH.cur_org_name.toString(), curOrgName);
				params.put(Elastic.KEY_AGENT_HEALTH.bind_type.toString(), bindType);
				params.put(Elastic.KEY_AGENT_HEALTH.data_status.toString(), dataStatus);
				params.put(Elastic.KEY_AGENT_HEALTH.duration.toString(), duration);

				/*
				 * 当前日期的几点几分
				 */
				params.put(Elastic.KEY_AGENT_HEALTH.hour_interval.toString(), DateUtils.getHourInterval(new Date()));

				// Each agent becomes a separate document under the tenant-specific report log
				// index key, all sharing the same interval value computed above.
				elasticServce.indexByMap(Elastic.ESKeyItems.REP_LOG_INDEX.getTenantKey(), params);
			}
		}

		XxlJobHelper.handleSuccess("AgentHealthCheckJob 任务执行成功！");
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
