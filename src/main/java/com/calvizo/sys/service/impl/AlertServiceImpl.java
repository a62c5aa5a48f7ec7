/*
 * Serves alert records: it pages alerts for a query and adds job details to each one, marks alerts
 * as read, lists alert types, and queues alerts that report a data-clear result. getPageDate first
 * turns the module filter into a status code and name through alertI18. It then runs the paged
 * mapper query and, for each alert tied to a job, looks up the RpaJob and counts recordings in
 * Elasticsearch and in the session tables to set whetherVideo. dataClearAlert builds an Alerts
 * record and hands it to AlertQueueProducer instead of writing it through the mapper. The injected
 * mappers and services are the only state the methods share.
 */
package com.calvizo.sys.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.github.pagehelper.PageHelper;
import com.github.pagehelper.PageInfo;
import com.calvizo.common.base.query.PageResult;
import com.calvizo.common.elastic.Elastic;
import com.calvizo.common.elastic.ElasticException;
import com.calvizo.common.elastic.ElasticQuery;
import com.calvizo.common.elastic.ElasticResult;
import com.calvizo.common.elastic.ElasticService;
import com.calvizo.common.util.DateUtils;
import com.calvizo.common.util.SpringUtils;
import com.calvizo.config.i18n.I18nKeyEnums;
import com.calvizo.rpa.enums.AlertStatus;
import com.calvizo.rpa.mapper.RpaJobMapper;
import com.calvizo.rpa.model.RpaJob;
import com.calvizo.rpa.model.vo.AlarmsVo;
import com.calvizo.rpa.session.mapper.CdaSessionMapper;
import com.calvizo.rpa.session.mapper.CdaSessionTriggerMapper;
import com.calvizo.rpa.session.model.CdaSession;
import com.calvizo.rpa.session.model.CdaSessionTrigger;
import com.calvizo.rpa.utils.ClientVerUtils;
import com.calvizo.sys.alert.AlertQueueProducer;
import com.calvizo.sys.mapper.AlertMapper;
import com.calvizo.sys.model.Alerts;
import com.calvizo.sys.service.AlertService;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 信息提醒的表的服务实现类
 */
@Service
public class AlertServiceImpl extends ServiceImpl<AlertMapper, Alerts> implements AlertService {
    @Resource
    private AlertMapper alertMapper;
    @Resource
    private CdaSessionMapper cdaSessionMapper;
    @Resource
    private RpaJobMapper rpaJobMapper;
    @Resource
    private ElasticService elasticService;
    @Resource
    private AlertQueueProducer alertQueueProducer;
    @Autowired
    private CdaSessionTriggerMapper cdaSessionTriggerMapper;

    @Override
    public PageResult<Alerts> getPageDate(AlarmsVo alarmsVo) {
        // PageHelper pages only the next query run on this thread, so no other query may run
        // between this call and alertMapper.getPageData; the later rpaJobMapper and session
        // lookups therefore stay unpaged.
        PageHelper.startPage(alarmsVo.getPage(), alarmsVo.getSize());
        alarmsVo.getDate();
        // A blank module makes alertI18 return null and leaves the filter as it is. A non-blank
        // module replaces alertModule with index 1 of the array and sets alertEn from index 0.
        // Both may be null when the key matches no branch.
        String[] action = alertI18(alarmsVo.getAlertModule());
        if (action != null) {
            alarmsVo.setAlertEn(action[0]);
            alarmsVo.setAlertModule(action[1]);
        }
    // Each alert in this page list is changed in place, so the returned rows carry the job fields
    // set below.
    List<Alerts> tAlertsList = alertMapper.getPageData(alarmsVo);
    for (Alerts alert:tAlertsList) {
        // Alerts with no job number keep their default jobId, whetherVideo and clientSeries.
        if (StringUtils.isBlank(alert.getJobNo())) {
            continue;
        }
        QueryWrapper<RpaJob> queryWrapperJob = new QueryWrapper<>();
        queryWrapperJob.eq("JOB_NO",alert.getJobNo());
        RpaJob rpaJob = rpaJobMapper.selectOne(queryWrapperJob);
        if (null != rpaJob) {
            // Both counters start at zero, so a job whose series matches neither branch, or whose
            // lookups fail, ends up with whetherVideo false.
            Long cdaCount = 0L;
            long total = 0L;
            alert.setJobId(rpaJob.getId());
            try {
                // For enterprise clients, recordings are counted two ways: Elasticsearch log
                // entries matching the job number, and session rows counted by job id. Only the
                // hit total is read, so the sort and the page of 20 only limit the hits returned.
                if (ClientVerUtils.isEnterpriseRpa(rpaJob.getClientSeries())) {
                    // 查询是否有录屏文件,根据任务编号去es里查询是否有数据来判断
                    ElasticQuery.ElasticQueryBuilder builder =
                            ElasticQuery.ElasticQueryBuilder.newBuilder()
                                    .index(Elastic.ESKeyItems.UEBA_LOG_INDEX.getTenantKey())
                                    .sort("@timestamp", Elastic.Order.asc).page(new ElasticQuery.ElasticPage(1, 20));
                    builder.matchPhrase(Elastic.Query.must, "jobNo", rpaJob.getJobNo());
                    ElasticResult elasticResult = elasticService.query(builder.build());
                    total = elasticResult.getTotal();
                    // 查询是否有录屏文件,根据任务ID去关系型库里查询是否有数据来判断
                    cdaCount = cdaSessionMapper.cdaSessionCount(rpaJob.getId());
                } else if ("RPA9".equals(rpaJob.getClientSeries())) {
                    // 查询任务录影的sessionNo,根据sessionNo去es里查询是否有数据来判断
                    CdaSessionTrigger cdaSessionTrigger = cdaSessionTriggerMapper.selectOne(new LambdaQueryWrapper<CdaSessionTrigger>()
                            .eq(CdaSessionTrigger::getTriggerPk, rpaJob.getId()).last("Limit 1"));
                    // With no trigger row for this job, both counts stay zero.
                    if (ObjectUtils.isNotEmpty(cdaSessionTrigger)) {
                        // The page size is 1 because only the total hit count is used here.
                        ElasticQuery.ElasticQueryBuilder builder = ElasticQuery.ElasticQueryBuilder.newBuilder()
                                .index(Elastic.ESKeyItems.UEBA_LOG_INDEX.getTenantKey())
                                .page(new ElasticQuery.ElasticPage(1, 1));
                        builder.matchPhrase(Elastic.Query.must, "session_no", cdaSessionTrigger.getSessionNo());
                        ElasticResult elasticResult = elasticService.query(builder.build());
                        total = elasticResult.getTotal();
                        // Counts session rows that share the trigger's session number, the same
                        // key used in the Elasticsearch query above.
                        cdaCount = cdaSessionMapper.selectCount(new LambdaQueryWrapper<CdaSession>().eq(CdaSession::getSessionNo, cdaSessionTrigger.getSessionNo()));
                    }
                }
            } catch (ElasticException e) {
                // Only ElasticException is caught; any other exception propagates out of
                // getPageDate. A count not yet fetched when the query throws stays 0. For example,
                // if the enterprise Elasticsearch query fails, the session count is never run and
                // both values remain 0.
                log.warn(e.getMessage());
            }
            // A video is flagged when either count is positive. For example, total 0 and cdaCount
            // 3 gives true, and 0 and 0 gives false.
            if (!(cdaCount > 0) && !(total > 0)) {
                alert.setWhetherVideo(false);
            } else {
                alert.setWhetherVideo(true);
            }
            alert.setClientSeries(rpaJob.getClientSeries());
        }
    }
        // PageInfo reads the total row count from the paged list that the mapper returned, so the
        // result carries the full match count, not just the size of this page.
        PageInfo<Alerts> pageInfo = new PageInfo<>(tAlertsList);
        return new PageResult<>(tAlertsList, pageInfo.getTotal());
    }

    @Override
    public int alertUpdate(Long[] ids,Long userId) {
        // The "ids" key is added only for a non-empty array, so the mapper's SQL sees no ids when
        // the array is null or empty. The value returned is the mapper's update count.
        Map<String,Object> param = new HashMap<>();
        param.put("userId",userId);
        param.put("alertStatus","read");
        if (null != ids && ids.length > 0) {
            param.put("ids",ids);
        }
        return alertMapper.alertUpdate(param);
    }

    @Override
    public List<String> alertType() {
        return alertMapper.alertType();
    }

    @Override
    public void dataClearAlert(Boolean bl, Long userId, String date, String type) {
        // 判断是否清理成功,分别创建成功或失败的告警信息
        if (Boolean.TRUE.equals(bl)) {
            Alerts alertsRst = new Alerts();
            Timestamp now = DateUtils.getTimestamp();
            String failedDesc = null;
            if ("auto".equals(type)) {
                // Message keys are built by prefixing the specific key with the HEAD_VO_STATUS
                // key. Only the success messages receive date as a format argument.
                failedDesc = SpringUtils.getMessage(I18nKeyEnums.HEAD_VO_STATUS.getKey() + I18nKeyEnums.ALERT_AUTO_DATA_CLEAR_SUCCESS_INFO.getKey(), date);
            } else {
                failedDesc = SpringUtils.getMessage(I18nKeyEnums.HEAD_VO_STATUS.getKey() + I18nKeyEnums.ALERT_IMMEDIATELY_DATA_CLEAR_SUCCESS_INFO.getKey(), date);
            }
            alertsRst.setAlertDesc(failedDesc);
            alertsRst.setAlertLevel("info");
            // alertModule holds the localized module text, while alertModuleKey further down holds
            // the raw key for the same module.
            alertsRst.setAlertModule(SpringUtils.getMessage(I18nKeyEnums.HEAD_VO_STATUS.getKey() + I18nKeyEnums.ALERT_DATA_CLEAR_SUCCESS.getKey()));
            // New alerts start as "unsent", and only the manager send flag is set.
            alertsRst.setAlertStatus("unsent");
            alertsRst.setAlertUserid(userId);
            alertsRst.setAlertTime(now);
            alertsRst.setCreateTime(now);
            alertsRst.setModifyTime(now);
            alertsRst.setSendApply(false);
            alertsRst.setSendDeveloper(false);
            alertsRst.setSendManager(true);
            alertsRst.setSendOwner(false);
            alertsRst.setAlertModuleKey(I18nKeyEnums.ALERT_DATA_CLEAR_SUCCESS.getKey());
            alertsRst.setAlertEmailDesc(failedDesc);
            // The alert is queued rather than saved here, so it is stored or sent by whatever
            // consumes the queue.
            alertQueueProducer.pushAlerts(alertsRst);
        }else {
            // The failure branch matches the success branch except for the error level, the
            // failed-message keys, and messages formatted without the date.
            Alerts alertsRst = new Alerts();
            Timestamp now = DateUtils.getTimestamp();
            String failedDesc = null;
            if ("auto".equals(type)) {
                failedDesc = SpringUtils.getMessage(I18nKeyEnums.HEAD_VO_STATUS.getKey() + I18nKeyEnums.ALERT_AUTO_DATA_CLEAR_FAILED_INFO.getKey());
            } else {
                failedDesc = SpringUtils.getMessage(I18nKeyEnums.HEAD_VO_STATUS.getKey() + I18nKeyEnums.ALERT_IMMEDIATELY_DATA_CLEAR_FAILED_INFO.getKey());
            }
            alertsRst.setAlertDesc(failedDesc);
            alertsRst.setAlertLevel("error");
            alertsRst.setAlertModule(SpringUtils.getMessage(I18nKeyEnums.HEAD_VO_STATUS.getKey() + I18nKeyEnums.ALERT_DATA_CLEAR_FAILED.getKey()));
            alertsRst.setAlertStatus("unsent");
            alertsRst.setAlertUserid(userId);
            alertsRst.setAlertTime(now);
            alertsRst.setCreateTime(now);
            alertsRst.setModifyTime(now);
            alertsRst.setSendApply(false);
            alertsRst.setSendDeveloper(false);
            alertsRst.setSendManager(true);
            alertsRst.setSendOwner(false);
            alertsRst.setAlertModuleKey(I18nKeyEnums.ALERT_DATA_CLEAR_FAILED.getKey());
            alertsRst.setAlertEmailDesc(failedDesc);
            alertQueueProducer.pushAlerts(alertsRst);
        }
    }

    /**
     * Maps an alert-module i18n key to a two-element array {status code, status name} taken from
     * AlertStatus. It returns null for a blank module and {null, null} for a non-blank key that
     * matches no branch. The checks are separate ifs, not else-ifs, so each one is tested; if two
     * keys were equal strings, the later branch would decide the result.
     */
    public static String[] alertI18(String module){
        String alertZn = null;
        String alertEn = null;
        if (StringUtils.isNotBlank(module)) {
            if (I18nKeyEnums.ALERT_PROCESS_STATUS_UPDATE.getKey().equals(module)) {
                alertEn = AlertStatus.ALERT_PROCESS_UP.getCode();
                alertZn = AlertStatus.ALERT_PROCESS_UP.getName();
            }
            if (I18nKeyEnums.ALERT_VERSION_STATUS_UPDATE.getKey().equals(module)) {
                alertEn = AlertStatus.ALERT_VERSION_UP.getCode();
                alertZn =  AlertStatus.ALERT_VERSION_UP.getName();
            }
            if (I18nKeyEnums.ALERT_RUN_FAILED.getKey().equals(module)) {
                alertEn = AlertStatus.ALERT_RUN_FAILURE.getCode();
                alertZn =  AlertStatus.ALERT_RUN_FAILURE.getName();
            }
            if (I18nKeyEnums.ALERT_SCHEDULING_FAILED.getKey().equals(module)) {
                alertEn = AlertStatus.ALERT_SCHEDULING.getCode();
                alertZn =  AlertStatus.ALERT_SCHEDULING.getName();
            }
            if (I18nKeyEnums.ALERT_RUN_SUCCESS.getKey().equals(module)) {
                alertEn = AlertStatus.ALERT_RUN_SUCCESS.getCode();
                alertZn =  AlertStatus.ALERT_RUN_SUCCESS.getName();
            }
            if (I18nKeyEnums.ALERT_MANUAL_OPERATION_FAILED.getKey().equals(module)) {
                alertEn = AlertStatus.ALERT_MANUAL_RUN_FAILURE.getCode();
                alertZn =  AlertStatus.ALERT_MANUAL_RUN_FAILURE.getName();
            }
            if (I18nKeyEnums.ALERT_MANUAL_RUN_SUCCESS.getKey().equals(module)) {
                alertEn = AlertStatus.ALERT_MANUAL_RUN_SUCCESS.getCode();
                alertZn =  AlertStatus.ALERT_MANUAL_RUN_SUCCESS.getName();
            }
            if (I18nKeyEnums.ALERT_LICENSE_EXCEPTION_NOTIFICATION.getKey().equals(module)) {
                alertEn = AlertStatus.ALERT_LICENSE_EXCEPTION.getCode();
                alertZn =  AlertStatus.ALERT_LICENSE_EXCEPTION.getName();
            }
            if (I18nKeyEnums.ALERT_AD_SYNC_SUCCESS.getKey().equals(module)) {
                alertEn = AlertStatus.ALERT_AD_SYNC_SUCCESS.getCode();
                alertZn =  AlertStatus.ALERT_AD_SYNC_SUCCESS.getName();
            }
            if (I18nKeyEnums.ALERT_AD_SYNC_FAILED.getKey().equals(module)) {
                alertEn = AlertStatus.ALERT_AD_SYNC_FAILED.getCode();
                alertZn =  AlertStatus.ALERT_AD_SYNC_FAILED.getName();
            }
            if (I18nKeyEnums.ALERT_DATA_CLEAR_SUCCESS.getKey().equals(module)) {
                alertEn = AlertStatus.ALERT_DATA_CLEAR_SUCCESS.getCode();
                alertZn =  AlertStatus.ALERT_DATA_CLEAR_SUCCESS.getName();
            }
            if (I18nKeyEnums.ALERT_DATA_CLEAR_FAILED.getKey().equals(module)) {
                alertEn = AlertStatus.ALERT_DATA_CLEAR_FAILED.getCode();
                alertZn =  AlertStatus.ALERT_DATA_CLEAR_FAILED.getName();
            }
            if (I18nKeyEnums.ALERT_AGENT_OFF_LINE.getKey().equals(module)) {
                alertEn = AlertStatus.ALERT_AGENT_OFF_LINE.getCode();
                alertZn =  AlertStatus.ALERT_AGENT_OFF_LINE.getName();
            }
            // getPageDate depends on this order, reading index 0 as alertEn and index 1 as
            // alertModule.
            return new String[]{alertEn,alertZn};
        }
        return null;
    }
}
