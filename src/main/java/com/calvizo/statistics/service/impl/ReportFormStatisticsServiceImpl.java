/*
 * Builds daily per-tenant summaries and minute-level peak snapshots for reports. Each public
 * method walks the tenants whose status is on and, for each one, either rebuilds one day's rows
 * (delete, then insert) or appends one peak row. Department names come from a per-tenant org map.
 * Mapper calls that take no tenant argument run inside inTenant, which sets TenantContextHolder
 * for the call and restores the previous value afterwards.
 */
package com.calvizo.statistics.service.impl;

import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.calvizo.common.context.TenantContextHolder;
import com.calvizo.common.util.DateUtils;
import com.calvizo.rpa.mapper.CdaAgentMapper;
import com.calvizo.rpa.mapper.TenantMapper;
import com.calvizo.rpa.model.CdaAgent;
import com.calvizo.statistics.mapper.JobExecSummaryMapper;
import com.calvizo.statistics.mapper.RobotExecSummaryMapper;
import com.calvizo.statistics.mapper.RobotPeakValueMapper;
import com.calvizo.statistics.model.JobExecSummary;
import com.calvizo.statistics.model.RobotExecSummary;
import com.calvizo.statistics.model.RobotPeakValue;
import com.calvizo.statistics.model.dto.OrgDefDto;
import com.calvizo.statistics.model.vo.ProcessJobStatisticsVo;
import com.calvizo.statistics.model.vo.RobotStatisticsVo;
import com.calvizo.statistics.service.ReportFormStatisticsService;
import com.calvizo.tenant.model.TenantInfo;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 报表统计：按天汇总每个租户的任务（t_job_exec_summary）与机器人（t_robot_exec_summary），记录机器人与任务峰值
 */
@Service
public class ReportFormStatisticsServiceImpl implements ReportFormStatisticsService {

    private final Log log = LogFactory.get(this.getClass());

    @Autowired
    private TenantMapper tenantMapper;
    @Autowired
    private CdaAgentMapper cdaAgentMapper;
    @Autowired
    private JobExecSummaryMapper jobExecSummaryMapper;
    @Autowired
    private RobotExecSummaryMapper robotExecSummaryMapper;
    @Autowired
    private RobotPeakValueMapper robotPeakValueMapper;

    /**
     * Ids of tenants whose TENANT_STATUS equals STATUS_ON, in query order.
     */
    private List<String> tenants() {
        return tenantMapper.selectList(new QueryWrapper<TenantInfo>().eq("TENANT_STATUS", TenantInfo.STATUS_ON))
                .stream().map(TenantInfo::getTenantId).collect(Collectors.toList());
    }

    /**
     * Org definitions keyed by org code; when a code repeats, the first definition wins, so toMap
     * does not throw on duplicates.
     */
    private Map<String, OrgDefDto> orgs(String tenantId) {
        return robotPeakValueMapper.getTenantOrgDef(tenantId).stream()
                .collect(Collectors.toMap(OrgDefDto::getOrgCode, Function.identity(), (a, b) -> a));
    }

    /** runs the work in the tenant's context (for the statements the tenant interceptor completes), then restores it */
    private <T> T inTenant(String tenantId, java.util.function.Supplier<T> work) {
        // Keeping the previous id lets a context the caller already set survive the call; if none
        // was set, the holder is cleared rather than left pointing at this tenant.
        String previous = TenantContextHolder.getTenantId();
        TenantContextHolder.setTenantId(tenantId);
        try {
            return work.get();
        } finally {
            if (null == previous) {
                TenantContextHolder.clear();
            } else {
                TenantContextHolder.setTenantId(previous);
            }
        }
    }

    /**
     * Recomputes one day's per-process job summaries for each tenant. The tenant's rows for that
     * date are deleted before the new ones are inserted, so a rerun for the same date replaces the
     * rows instead of adding to them. All rows written for a tenant share one create and modify
     * time.
     */
    @Override
    public void statisticsFlowTasksByDay(Date date) {
        String execDate = DateUtils.formatDate(date, "yyyy-MM-dd");
        for (String tenantId : tenants()) {
            Map<String, OrgDefDto> orgs = orgs(tenantId);
            List<ProcessJobStatisticsVo> list = jobExecSummaryMapper.statisticsProcessJobByDay(tenantId, date);
            JobExecSummary day = new JobExecSummary();
            day.setTenantId(tenantId);
            day.setExecDate(execDate);
            jobExecSummaryMapper.deleteByJobExecSummary(day);
            Date now = new Date();
            for (ProcessJobStatisticsVo vo : list) {
                JobExecSummary summary = new JobExecSummary();
                // Copies the matching properties from the query row; execDate is set afterwards,
                // so it is always the formatted day string.
                BeanUtils.copyProperties(vo, summary);
                OrgDefDto org = orgs.get(vo.getOrgCode());
                // An org code missing from the map leaves whatever names the copy brought.
                if (null != org) {
                    summary.setOrgName(org.getOrgName());
                    summary.setFullOrgName(org.getFullOrgName());
                }
                summary.setExecDate(execDate);
                summary.setCreateTime(now);
                summary.setModifyTime(now);
                jobExecSummaryMapper.insert(summary);
            }
            log.info("任务统计：租户 {} {} 共 {} 条", tenantId, execDate, list.size());
        }
    }

    /**
     * Writes one row per robot, assistant or scenes agent created before the end of the day,
     * whether or not it ran. Agents without run statistics get every counter set to 0; the others
     * take the copied values.
     */
    @Override
    public void statisticsRobotByDay(Date date) {
        String execDate = DateUtils.formatDate(date, "yyyy-MM-dd");
        // Formatting to yyyy-MM-dd and parsing back drops the time, so a date at 15:30 yields
        // 00:00 of the following day, used as an exclusive upper bound on CREATE_TIME.
        Date dayEnd = DateUtils.parseDate(DateUtils.formatDate(DateUtils.addDays(date, 1), "yyyy-MM-dd"), "yyyy-MM-dd");
        for (String tenantId : tenants()) {
            Map<String, OrgDefDto> orgs = orgs(tenantId);
            // This agent query has no tenant argument and relies on the tenant context, whereas
            // the summary mappers receive the tenant id directly.
            List<CdaAgent> agents = inTenant(tenantId, () -> cdaAgentMapper.selectList(new QueryWrapper<CdaAgent>()
                    .in("AGENT_TYPE", "robot", "assistant", "scenes").lt("CREATE_TIME", dayEnd)));
            Map<String, RobotStatisticsVo> stats = new HashMap<>();
            // Keyed by agent number; if the query returned one number twice, the later row would
            // win.
            for (RobotStatisticsVo vo : robotExecSummaryMapper.statisticsRobotByDay(tenantId, date)) {
                stats.put(vo.getAgentNo(), vo);
            }
            RobotExecSummary day = new RobotExecSummary();
            day.setTenantId(tenantId);
            day.setExecDate(execDate);
            robotExecSummaryMapper.deleteByRobotExecSummary(day);
            Date now = new Date();
            for (CdaAgent agent : agents) {
                RobotExecSummary summary = new RobotExecSummary();
                RobotStatisticsVo vo = stats.get(agent.getAgentNo());
                if (null != vo) {
                    BeanUtils.copyProperties(vo, summary);
                } else {
                    summary.setRunTimeSec(0L);
                    summary.setExecSuccess(0L);
                    summary.setExecFailed(0L);
                    summary.setExecStopped(0L);
                    summary.setExecRunout(0L);
                    summary.setExecPendout(0L);
                    summary.setTaskCount(0L);
                }
                // Identity and org fields always come from the agent, overriding anything the copy
                // brought.
                summary.setTenantId(tenantId);
                summary.setAgentNo(agent.getAgentNo());
                summary.setAgentAlias(agent.getAgentAlias());
                summary.setAgentType(agent.getAgentType());
                summary.setOrgCode(agent.getOrgCode());
                OrgDefDto org = orgs.get(agent.getOrgCode());
                // Without an org definition, the agent's own current org name is used and the full
                // org name stays null.
                summary.setOrgName(null != org ? org.getOrgName() : agent.getCurOrgName());
                summary.setFullOrgName(null != org ? org.getFullOrgName() : null);
                summary.setExecDate(execDate);
                // The run status is the agent's data status when this job runs, because the agent
                // list is read at run time.
                summary.setRunStatus(agent.getDataStatus());
                summary.setCreateTime(now);
                summary.setModifyTime(now);
                robotExecSummaryMapper.insert(summary);
            }
            log.info("机器人统计：租户 {} {} 共 {} 个机器人", tenantId, execDate, agents.size());
        }
    }

    /**
     * Appends one peak row per tenant, stamped with the call time to the minute.
     */
    @Override
    public void statisticsRobotPeakValue(Date date) {
        String execDate = DateUtils.formatDate(date, "yyyy-MM-dd HH:mm");
        for (String tenantId : tenants()) {
            inTenant(tenantId, () -> {
                // Runs in the tenant context because this mapper call has no tenant argument; the
                // returned row is stamped with the tenant and minute before insert.
                RobotPeakValue value = robotPeakValueMapper.statisticsRobotPeakValue();
                value.setTenantId(tenantId);
                value.setExecDate(execDate);
                value.setCreateTime(DateUtils.getTimestamp());
                value.setModifyTime(value.getCreateTime());
                // The insert count is returned only because inTenant takes a Supplier.
                return robotPeakValueMapper.insert(value);
            });
        }
    }

    /**
     * Applies the same maxAge to each tenant's data, one tenant at a time inside its own context.
     */
    @Override
    public void cleanHistoryData(int maxAge) {
        for (String tenantId : tenants()) {
            inTenant(tenantId, () -> {
                robotPeakValueMapper.cleanHistoryData(maxAge);
                return null;
            });
        }
    }
}
