/*
 * Scheduled XXL-JOB handler that marks robots offline when their heartbeat is older than
 * CdagentConfig's agent time, then settles their jobs. It builds a cutoff of now minus agentTime
 * seconds and loads the matching agents. Agents not already OFFLINE go into a static map, and
 * every loaded agent's DATA_STATUS is set to OFFLINE. agentAlertOffLine then drains that map,
 * alerting org managers when the agentAlertOffLine setting is on. Last, each agent's jobs are
 * looked up by robot number and client series: RUNNING becomes FAILED and STOPPING becomes STOPPED
 * through JobStatusCache.
 */
package com.calvizo.sys.task;

import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import com.baomidou.mybatisplus.core.conditions.update.UpdateWrapper;
import com.calvizo.common.base.BaseSchedule;
import com.calvizo.common.log.JobStatusLog;
import com.calvizo.common.util.DateUtils;
import com.calvizo.common.util.SpringUtils;
import com.calvizo.config.CdagentConfig;
import com.calvizo.config.i18n.I18nKeyEnums;
import com.calvizo.rpa.enums.RobotDataStatus;
import com.calvizo.rpa.enums.RpaJobStatus;
import com.calvizo.rpa.jobstatus.JobStatusCache;
import com.calvizo.rpa.jobstatus.utils.JobStatusFullInofBuilder;
import com.calvizo.rpa.mapper.ProcessScheduleMapper;
import com.calvizo.rpa.model.CdaAgent;
import com.calvizo.rpa.model.RpaJob;
import com.calvizo.rpa.service.CdaAgentService;
import com.calvizo.rpa.service.RpaJobService;
import com.calvizo.sauth.mapper.UserMapper;
import com.calvizo.sauth.model.Menu;
import com.calvizo.sys.alert.AlertQueueProducer;
import com.calvizo.sys.model.Alerts;
import com.calvizo.sys.sysconfig.service.SysConfigService;
import com.xxl.job.core.context.XxlJobHelper;
import com.xxl.job.core.handler.annotation.XxlJob;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * @desc 以当前时间减去CdagentConfig定义的秒数为界，查询心跳时间早于该时间的机器人，此类机器人被改为离线
 */
@Component
public class RobotOfflineTask extends BaseSchedule {
    /**
     * Job status changes go through the JobStatusLog logger, apart from this class's own logger.
     */
    protected Log jobLog = LogFactory.get(JobStatusLog.class);
    private Log log = LogFactory.get(getClass());
    @Autowired
    private CdaAgentService cdaAgentService;
    @Autowired
    private RpaJobService rpaJobService;
    @Autowired
    private CdagentConfig cdagentConfig;
    @Autowired
    private JobStatusCache jobStatusCache;
    @Autowired
    private SysConfigService sysConfigService;
    @Autowired
    private UserMapper userMapper;
    @Autowired
    private ProcessScheduleMapper processScheduleMapper;
    @Resource
    private AlertQueueProducer alertQueueProducer;
    // agent消息体
    private static Map<Long, CdaAgent> messageAgents = new HashMap<>();
    /**
     * flag is set while agentAlertOffLine drains messageAgents and is cleared in its finally
     * block; a call that finds it set returns at once. Both fields are static, so they are shared
     * by every instance and last between runs.
     */
    private static Boolean flag = false;

    //更新数据库robot状态,CdaAgent通信时间传入jdbc 

    @XxlJob(value = "RobotOfflineTask", init = "init", destroy = "destroy")
    public void execute() {
        // The cutoff reaches selectAgentList as a "yyyy-MM-dd HH:mm:ss" string.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        int agentTime = cdagentConfig.getAgentTime();
        //时间为0停止任务
        if (agentTime == 0) {
            // An agent time of 0 switches the task off: nothing is queried, updated or alerted.
            return;
        }
        // Example: agentTime 120 at 10:05:00 gives a cutoff of 10:03:00, which is passed as the
        // string "…10:03:00".
        Date newDatetime = DateUtils.addSeconds(DateUtils.getNow(), -agentTime);
        String dateTime = simpleDateFormat.format(newDatetime);
        //查询机器人列表
        List<CdaAgent> cdaAgentList = cdaAgentService.selectAgentList(dateTime);
        /**
         * 心跳时间早于当前时间减去agentTime秒的机器人，将其变为离线
         */
        if (null == cdaAgentList || cdaAgentList.isEmpty()) {
            // With no stale agents the run ends here and agentAlertOffLine is not called, so
            // entries left in messageAgents wait for a later run that does find agents.
            XxlJobHelper.log("CdaAgent cdaAgentList is empty.");
            this.log.info("CdaAgent cdaAgentList is empty.");
            return;
        }
        // One timestamp is shared by every job status change in this run.
        Timestamp now = DateUtils.getTimestamp();
        //更新离线机器人状态为离线

        //消息体暂存后台所有离线机器人
        for (int i = 0; i < cdaAgentList.size(); i++) {
            CdaAgent messageAgent = cdaAgentList.get(i);
            // An agent whose loaded row is already OFFLINE is still updated below but is not
            // queued, so repeated runs do not alert it again.
            if (!messageAgent.getDataStatus().equals(RobotDataStatus.OFFLINE.getCode())) {
                // Keyed by agent id, so a repeated id keeps the latest object.
                messageAgents.put(messageAgent.getId(), messageAgent);
            }
            //修改离线机器人状态
            UpdateWrapper<CdaAgent> updateWrapper = new UpdateWrapper<>();
            // Each agent is updated by ID in its own statement. With a null entity only the
            // columns named in set change: DATA_STATUS to OFFLINE and MODIFY_TIME to the time of
            // this call.
            updateWrapper.eq("ID", cdaAgentList.get(i).getId());
            updateWrapper.set("DATA_STATUS", RobotDataStatus.OFFLINE.getCode());
            updateWrapper.set("MODIFY_TIME", DateUtils.getTimestamp());
            cdaAgentService.update(null, updateWrapper);
        }
        // Alerts run after all agent updates and before job handling. The CdaAgent objects in the
        // map still hold the status they were loaded with.
        agentAlertOffLine();
        for (int i = 0; i < cdaAgentList.size(); i++) {
            // 机器人编号前后加"-"
            String robotNo = "-" + cdaAgentList.get(i).getAgentNo() + "-";
            String seriers = cdaAgentList.get(i).getClientSeries();
            List<RpaJob> rpaJobList = rpaJobService.selectJobList(robotNo, seriers);
            if (null == rpaJobList || rpaJobList.isEmpty()) {
                // An agent with no matching jobs is logged and skipped, and the remaining agents
                // are still processed.
                XxlJobHelper.log("RpaJob rpaJobList is empty.");
                this.log.info("RpaJob rpaJobList is empty.");
                continue;
            }
            for (RpaJob rpaJob : rpaJobList) {
                // 按作业当前状态修改
                String status = rpaJob.getStatus();
                // Only RUNNING and STOPPING jobs change; a job in any other status is left as it
                // is.
                if (RpaJobStatus.RUNNING.getCode().equals(status)) {
                    // 正在运行修改为运行失败
                    JobStatusFullInofBuilder builder = JobStatusFullInofBuilder.newBuilder(rpaJob.getId(), rpaJob.getJobNo(), RpaJobStatus.FAILED.getCode(), now);
                    // A RUNNING job becomes FAILED with its end time set to the run timestamp; the
                    // status and this class's name are handed to JobStatusCache.
                    builder.endTime(now);
                    jobLog.info(String.format("【RobotOfflineTask】将任务【%s】改为%s", rpaJob.getJobNo(), RpaJobStatus.FAILED.getCode()));
                    jobStatusCache.chacheStatus(builder.build(), getClass().getName());
                } else if (RpaJobStatus.STOPPING.getCode().equals(status)) {
                    // 停止中修改为已停止
                    JobStatusFullInofBuilder builder = JobStatusFullInofBuilder.newBuilder(rpaJob.getId(), rpaJob.getJobNo(), RpaJobStatus.STOPPED.getCode(), now);
                    // A STOPPING job becomes STOPPED, with the same end time.
                    builder.endTime(now);
                    jobLog.info(String.format("【RobotOfflineTask】将任务【%s】改为%s", rpaJob.getJobNo(), RpaJobStatus.STOPPED.getCode()));
                    jobStatusCache.chacheStatus(builder.build(), getClass().getName());
                }
            }
        }

        XxlJobHelper.handleSuccess("RobotOfflineTask 任务执行成功");
    }


    /**
     * Drains messageAgents. For each agent, when the agentAlertOffLine system setting is true, one
     * alert is sent to each org manager. The call returns at once if flag is set or the map is
     * empty. Each entry is removed after its alerts, or after a false setting. If an exception is
     * thrown, the current entry and all later ones stay in the map for a later call, and finally
     * still clears flag.
     */
    private void agentAlertOffLine() {
        try {
            if (flag) {
                return;
            }
            if (messageAgents == null || messageAgents.size() <= 0) {
                return;
            }
            flag = true;
            Iterator<Map.Entry<Long, CdaAgent>> iterator = messageAgents.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<Long, CdaAgent> entry = iterator.next();
                Long id = entry.getKey();
                CdaAgent cdaAgent = entry.getValue();
                // An entry whose stored status is OFFLINE sends no alert.
                if (cdaAgent.getDataStatus().equals(RobotDataStatus.OFFLINE.getCode())) {
                    continue;
                }
                //发送消息通知,信息查询存储
                Boolean isSelected = sysConfigService.sysConfigValBoolean("agentAlertOffLine");
                if (isSelected) {
                    //查询机构管理员用户
                    List<Long> userIds = userMapper.queryUidByIdenIdAndAgentOrg(Menu.MANAGERS, cdaAgent.getOrgCode());
                    for (Long userId : userIds) {
                        //消息内容，邮件模板
                        String agentAlias = cdaAgent.getAgentAlias();
                        String agentNo = cdaAgent.getAgentNo();
                        String agentDcode = cdaAgent.getAgentDcode();
                        // The display name falls back from alias to agent number, then to agent
                        // code. Example: a blank alias with number "R01" shows "R01".
                        if (StringUtils.isBlank(agentAlias)) {
                            if (StringUtils.isNotBlank(agentNo)) {
                                //ID
                                agentAlias = agentNo;
                            } else {
                                //Code
                                agentAlias = agentDcode;
                            }
                        }
                        Alerts alertsRst = new Alerts();
                        Timestamp now = DateUtils.getTimestamp();
                        // Schedule names found for this robot number choose the template. With
                        // names, the content message takes the alias and the names; without them,
                        // the _NULL message takes only the alias. Each message key is
                        // HEAD_VO_STATUS's key followed by the alert key.
                        String schNames = processScheduleMapper.schNamesByExecRobotsNo(agentNo);
                        String mailDesc;
                        if (StringUtils.isNotBlank(schNames)) {
                            mailDesc = SpringUtils.getMessage(I18nKeyEnums.HEAD_VO_STATUS.getKey() + I18nKeyEnums.ALERT_AGENT_OFF_LINE_CONTENT.getKey(), new Object[]{agentAlias, schNames});
                        } else {
                            mailDesc = SpringUtils.getMessage(I18nKeyEnums.HEAD_VO_STATUS.getKey() + I18nKeyEnums.ALERT_AGENT_OFF_LINE_CONTENT_NULL.getKey(), new Object[]{agentAlias});
                        }
                        // The same text serves as the alert description and the email body.
                        alertsRst.setAlertDesc(mailDesc);
                        alertsRst.setAlertLevel("info");
                        alertsRst.setAlertModule(SpringUtils.getMessage(I18nKeyEnums.HEAD_VO_STATUS.getKey() + I18nKeyEnums.ALERT_AGENT_OFF_LINE.getKey(), new Object[0]));
                        alertsRst.setAlertStatus("unsent");
                        alertsRst.setAlertUserid(userId);
                        alertsRst.setAlertTime(now);
                        alertsRst.setCreateTime(now);
                        alertsRst.setModifyTime(now);
                        alertsRst.setSendApply(false);
                        alertsRst.setSendDeveloper(false);
                        // Of the four recipient flags only the manager one is true, and the alert
                        // starts as "unsent" at level "info".
                        alertsRst.setSendManager(true);
                        alertsRst.setSendOwner(false);
                        alertsRst.setAlertModuleKey(I18nKeyEnums.ALERT_AGENT_OFF_LINE.getKey());
                        alertsRst.setAlertEmailDesc(mailDesc);
                        // The alert is handed to AlertQueueProducer rather than sent from here.
                        alertQueueProducer.pushAlerts(alertsRst);
                    }
                }
                // The entry is removed even when the org has no managers, so no alert is ever sent
                // for it.
                iterator.remove();
            }
        } catch (Exception e) {
            // Any exception ends the drain, and only its message is logged.
            XxlJobHelper.log(e.getMessage());
            this.log.warn(e.getMessage());
        } finally {
            // Clearing flag in finally means a thrown exception cannot leave the guard set and
            // block later calls.
            flag = false;
        }

    }

    /**
     * 初始化方法
     */
    @Override
    public void init() {
        super.init();
    }

    /**
     * 销毁方法
     */
    @Override
    public void destroy() {
        super.destroy();
    }

}
