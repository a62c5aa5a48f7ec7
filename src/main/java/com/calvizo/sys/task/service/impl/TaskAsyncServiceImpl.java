/*
 * Moves queued alerts into the database in batches and pushes pending alerts to every enabled
 * webhook, recording how each push went. alertSave drains the queue, sends the alerts in chunks of
 * 100 and puts any unsaved tail back on the queue if a call fails. webhookSendAlert resets the
 * static sets, runs handleWebhook per webhook and then updates alert status in bulk. handleWebhook
 * filters and groups one webhook's alerts by type, and packMsgAndSend sends one text per type.
 * packMsgAndSend fills the shared sendIds and allIds sets, which webhookSendAlert reads once every
 * webhook is done.
 */
package com.calvizo.sys.task.service.impl;

import cn.hutool.core.collection.CollectionUtil;

import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.UpdateWrapper;
import com.calvizo.common.enums.AlertStatusEnum;
import com.calvizo.common.util.BeanUtil;
import com.calvizo.common.util.DateUtils;
import com.calvizo.common.util.WebhookUtil;
import com.calvizo.feign.SystemFeignClient;
import com.calvizo.sauth.model.Webhook;
import com.calvizo.sauth.service.WebhookService;
import com.calvizo.sys.alert.AlertQueueProducer;
import com.calvizo.sys.mapper.HookAlertsSendLogMapper;
import com.calvizo.sys.model.Alerts;
import com.calvizo.sys.model.HookAlerts;
import com.calvizo.sys.model.HookAlertsConf;
import com.calvizo.sys.model.HookAlertsSendLog;
import com.calvizo.sys.model.vo.AlertsTypeBase;
import com.calvizo.sys.service.HookAlertConfService;
import com.calvizo.sys.service.HookAlertsService;
import com.calvizo.sys.task.service.TaskAsyncService;
import com.xxl.job.core.context.XxlJobHelper;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Async;
import org.springframework.scheduling.annotation.AsyncResult;
import org.springframework.stereotype.Service;

@Service
public class TaskAsyncServiceImpl implements TaskAsyncService {

    @Autowired
    private AlertQueueProducer alertQueueProducer;

    @Autowired
    private SystemFeignClient systemFeignClient;

    @Autowired
    private WebhookService webhookService;

    @Autowired
    private HookAlertsService hookAlertsService;

    @Autowired
    private HookAlertConfService hookAlertConfService;

    @Autowired
    private HookAlertsSendLogMapper hookAlertsSendLogMapper;

    /**
     * Captures a yyyy-MM-dd date that sits directly before the fixed suffix; isRemove reads group
     * 1 as that date.
     */
    private static final String REGEX = "(\\d{4}-\\d{2}-\\d{2})过期。";

    /**
     * Running send counter for one webhookSendAlert run; it is reset to 0 at the start of each run
     * and logged at the end.
     */
    private static Integer alertNum = 0;

    /**
     * IDs of alerts whose push was confirmed successful during the current run; reset at the start
     * of each run.
     */
    private static Set<Long> sendIds = new HashSet<>();

    /**
     * IDs of every alert that was UNSENT when any webhook was handled; after all webhooks run,
     * whatever is not in sendIds is marked SCANNEDUNSENT.
     */
    private static Set<Long> allIds = new HashSet<>();

    /**
     * 从队列读取通知，存入db
     */
    @Override
    @Async("simpleTaskExecutor")
    public Future<Boolean> alertSave() {
        // Declared outside the try so the catch block can push the unsaved remainder back on the
        // queue; it stays null if popJobCount itself throws.
        List<Alerts> alertList = null;
        // Start index of the batch being saved; on failure it still points at the first alert not
        // yet stored.
        int i = 0;
        try {
            alertList = alertQueueProducer.popJobCount();
            if (alertList == null || alertList.isEmpty()) {
                XxlJobHelper.log("AlertSaveJob----no data to execute");
                return new AsyncResult<>(true);
            }
            // 分批导入
            int size = alertList.size();
            // Worked example with 250 alerts: the loop saves 0-100 and 100-200, leaving i=200 and
            // size=50, and the block below saves 200-250.
            while (size > 100) {
                List<Alerts> subList = alertList.subList(i, i + 100);
                List<HookAlerts> hookAlertsList = BeanUtil.copyList(subList, HookAlerts.class);
                // 创建任务数据入库
                systemFeignClient.addBatch(hookAlertsList);
                i = i + 100;
                size = size - 100;
            }
            // 分批导入
            if (size > 0) {
                // Covers the final partial batch, or the whole list when it holds 100 alerts or
                // fewer.
                List<Alerts> subList = alertList.subList(i, i + size);
                List<HookAlerts> hookAlertsList = BeanUtil.copyList(subList, HookAlerts.class);
                // 创建任务数据入库
                systemFeignClient.addBatch(hookAlertsList);
            }

        } catch (Exception e) {
            // If the second batch above failed, i is still 100, so alerts 100-250 go back on the
            // queue and 0-100 stay saved.
            XxlJobHelper.log("AlertSaveJob----exception", e);
            // 未入库的通知放回队列
            if (alertList != null) {
                alertQueueProducer.pushAllAlerts(alertList.subList(i, alertList.size()));
            }
            return new AsyncResult<>(false);
        } finally {
            XxlJobHelper.log("[AlertSaveJob end...]");
            XxlJobHelper.log("");
            XxlJobHelper.log("========分============隔=============线=============");
            XxlJobHelper.log("");
        }
        return new AsyncResult<>(true);
    }

    /**
     * webhook 发送通知消息
     */
    @Override
    @Async("simpleTaskExecutor")
    public synchronized Future<Boolean> webhookSendAlert() {
        XxlJobHelper.log("....................WebhookSendAlertJob start ..............");
        // The counters and ID sets are static and shared, so each run clears them before any
        // webhook is processed.
        alertNum = 0;
        sendIds.clear();
        allIds.clear();
        // 有效webhook数
        Integer webhookNum = 0;

        // Only webhooks with IS_ENABLE = 1 receive alerts.
        QueryWrapper<Webhook> hookWrapper = new QueryWrapper<>();
        hookWrapper.eq("IS_ENABLE", 1);
        List<Webhook> webhookList = webhookService.list(hookWrapper);
        webhookNum = webhookList.size();
        XxlJobHelper.log("有效的webhook有: " + webhookNum + " 个");

        UpdateWrapper<HookAlerts> updateWrapper = new UpdateWrapper<>();
        // 若有可用的webhooks，遍历消息告警发送
        if (CollectionUtil.isNotEmpty(webhookList)) {
            for (Webhook webhook : webhookList) {
                try {
                    // 单个webhook发送消息开始
                    handleWebhook(webhook);
                }  catch (Exception e) {
                    XxlJobHelper.log(webhook.getHookName() + "发送消息失败：" + e.getMessage());
                }
            }
            if (CollectionUtil.isNotEmpty(sendIds)) {
                // 有消息发送：更新待发送的消息状态为已发送
                updateWrapper.in("id", sendIds);
                updateWrapper.set("ALERT_STATUS", AlertStatusEnum.SENT.getCode());
                updateWrapper.set("modify_time", DateUtils.getTimestamp());
                hookAlertsService.update(updateWrapper);
            }
            // What remains are alerts that no webhook confirmed, for example types no webhook
            // selected or pushes that failed; they move to SCANNEDUNSENT so the next run does not
            // pick them up again.
            allIds.removeAll(sendIds);
            if (CollectionUtil.isNotEmpty(allIds)) {
                UpdateWrapper<HookAlerts> updateWrapper1 = new UpdateWrapper<>();
                updateWrapper1.in("id", allIds);
                updateWrapper1.set("ALERT_STATUS", AlertStatusEnum.SCANNEDUNSENT.getCode());
                updateWrapper1.set("modify_time", DateUtils.getTimestamp());
                hookAlertsService.update(updateWrapper1);
            }
            XxlJobHelper.log("发送消息：" + alertNum);
        } else {
            // 无可用的webhook:将待发送的消息状态修改为 scannedUnsent
            XxlJobHelper.log("无可用的webhook：将过去产生的通知状态转为 scannedUnsent ");
            // With no enabled webhook, pending alerts are closed off in one update rather than per
            // ID.
            updateAlters(updateWrapper);
        }

        XxlJobHelper.log(".................. WebhookSendAlertJob execute success ............");
        return new AsyncResult<>(true);
    }

    /**
     * 更新任务产生的通知状态为已扫描未发送
     *
     * @param updateWrapper
     */
    private void updateAlters(UpdateWrapper<HookAlerts> updateWrapper) {
        // Limits the update to alerts last modified up to the current moment, and only those still
        // UNSENT.
        updateWrapper.le("modify_time", DateUtils.dateToString(DateUtils.getNow()));
        //过滤：待发送的
        updateWrapper.eq("ALERT_STATUS", AlertStatusEnum.UNSENT.getCode());
        // 全部设置为已扫描未发送状态
        updateWrapper.set("ALERT_STATUS", AlertStatusEnum.SCANNEDUNSENT.getCode());
        updateWrapper.set("modify_time", DateUtils.getTimestamp());
        hookAlertsService.update(updateWrapper);
    }

    /**
     * @return java.lang.Boolean
     * @Description 判断是否在可用通知消息中移除过期时间大于已过天数的 License 已过期的( #{天数}) 消息
     **/
    public Boolean isRemove(String content, Long expireDays) {
        // Defaults to keep; a description with no matching date, or one that fails to parse, is
        // never removed.
        Boolean isRemove = Boolean.FALSE;
        try {
            Pattern pAlertDescInfo = java.util.regex.Pattern.compile(REGEX);
            Matcher mAlertDescInfo = pAlertDescInfo.matcher(content);
            if (mAlertDescInfo.find()) {
                Date date = new SimpleDateFormat("yyyy-MM-dd").parse(mAlertDescInfo.group(1));
                Date now = DateUtils.getNow();
                // The code divides the interval by 86400, so it treats it as seconds and turns it
                // into whole days.
                long intervals = DateUtils.getIntervals(date, now);
                if (0 != intervals) {
                    long intervalDay = intervals / 60 / 60 / 24;
                    // Example: a date 10 days back gives 864000 / 86400 = 10; with expireDays 7, 7
                    // < 10 holds and the alert is dropped, while expireDays 10 keeps it.
                    if (expireDays < intervalDay) {
                        isRemove = Boolean.TRUE;
                    }
                }
            }
        } catch (Exception e) {
            XxlJobHelper.log(content + ":alertDesc提取日期失败!");
        }
        return isRemove;
    }

    /**
     * @return void
     * @Description 处理单个webhook的消息发送主逻辑
     **/
    private void handleWebhook(Webhook webhook) {
        // 查询需要过滤
        Long webhookId = webhook.getId();
        // 过滤License过期天数 LIC_EXPIRED_DAYS
        AlertsTypeBase licDays = hookAlertConfService.getLicDays(webhookId);
        // With no LIC_EXPIRED_DAYS setting the threshold is 0, so any license-expiry alert whose
        // date is at least one full day away is filtered out.
        Long licExpiredDay = null != licDays && null != licDays.getConfVal() ? licDays.getConfVal().longValue() : 0L;
        // These are the candidate alerts for this webhook; allAlters just below covers every
        // UNSENT alert, whatever webhook it belongs to.
        List<HookAlerts> alters = hookAlertsService.getAltersByHookId(webhookId);
        // 所有未发送的ID
        List<HookAlerts> allAlters = hookAlertsService.list(new QueryWrapper<HookAlerts>().eq("ALERT_STATUS", AlertStatusEnum.UNSENT.getCode()));
        Set<Long> alterIds = allAlters.stream().map(HookAlerts::getId).collect(Collectors.toSet());
        // Collected for every webhook, including ones with no alerts, so webhookSendAlert can
        // close off unsent IDs afterwards.
        allIds.addAll(alterIds);
        // 过滤License已经过期天数的计算
        if (CollectionUtil.isNotEmpty(alters)) {
            // Uses the iterator to remove items so the list can be filtered in place without a
            // concurrent-modification error.
            Iterator<HookAlerts> it = alters.iterator();
            while (it.hasNext()) {
                HookAlerts alert = it.next();
                Long alertTypeId = alert.getAlertTypeId();
                if (HookAlertsConf.LIC_EXPIRED_DAYS.equals(alertTypeId)) {
                    String alertDesc = alert.getAlertDesc();
                    if (isRemove(alertDesc, licExpiredDay)) {
                        it.remove();
                    }
                }
            }
            // 根据可用的消息设置，对获取的过去未处理的alerts按照类型分组。
            List<AlertsTypeBase> typeList = hookAlertConfService.queryByHookId(webhookId);
            /**key是alertTypeId,value是对应类型的消息数据*/
            Map<Long, List<HookAlerts>> msgMap = new HashMap<>();
            // Only types marked selected for this webhook are sent; alerts of other types stay in
            // allIds and end up SCANNEDUNSENT unless another webhook sends them.
            for (AlertsTypeBase base : typeList) {
                // 遍历可用的某个自定义的select类型的消息开启则进行消息同步
                if (base.getIsSelected()) {
                    Long alertId = base.getAlertId();
                    List<HookAlerts> singleTypes = alters.stream().filter(al -> al.getAlertTypeId().equals(alertId)).collect(Collectors.toList());
                    if (CollectionUtil.isNotEmpty(singleTypes)) {
                        msgMap.put(alertId, singleTypes);
                    }
                }
            }
            // 根据webhook的可用消息类型，把相关消息整体成一个string。webhook的消息类型与不同key合并消息。
            if (CollectionUtil.isNotEmpty(msgMap)) {
                // Each map key becomes a separate push, so one webhook may get several messages in
                // a single run.
                packMsgAndSend(webhook, msgMap);
            }
        }
    }

    /**
     * @param webhook
     * @param msgMap
     * @return void
     * @Description 合并消息，生消息推送
     **/
    private void packMsgAndSend(Webhook webhook, Map<Long, List<HookAlerts>> msgMap) {
        Set<Map.Entry<Long, List<HookAlerts>>> entrySet = msgMap.entrySet();
        for (Map.Entry<Long, List<HookAlerts>> entry : entrySet) {
            StringBuilder sb = new StringBuilder();
            List<HookAlerts> value = entry.getValue();
            // Holds a leading space followed by comma-terminated IDs, for example " 5,8,", and is
            // stored on the send log.
            String alertsIds = " ";
            for (HookAlerts hookAlerts : value) {
                sb.append(packMsg(hookAlerts));
                alertsIds += hookAlerts.getId() + ",";
            }
            try {
                // 推送消息
                JSONObject jsonObject = WebhookUtil.sendMsg(webhook, sb.toString());
                Integer status=0;
                if (null != jsonObject) {
                    JSONObject result = JSONObject.parseObject(jsonObject.get("result").toString());
                    // A push counts as sent only when the HTTP-level code is 200 and the nested
                    // result's errcode is 0; a null response leaves status at 0.
                    if (200 == Integer.parseInt(jsonObject.get("code").toString()) && null != result && 0 == Integer.parseInt(result.get("errcode").toString())) {
                        status=1;
                    }
                }

                // Only confirmed pushes add their IDs, so failed ones are later marked
                // SCANNEDUNSENT instead of SENT.
                if (1 == status) {
                    for (HookAlerts hookAlerts : value) {
                        sendIds.add(hookAlerts.getId());
                    }
                }

                alertNum += entrySet.size();

                // 插入一条发送log记录, 成功状态为1
                 Timestamp now = DateUtils.getTimestamp();
                // A log row is written for each push, successful or not, with status 1 or 0; an
                // exception thrown earlier in the try skips the row.
                HookAlertsSendLog sendLog = new HookAlertsSendLog();
                sendLog.setHookId(webhook.getId());
                sendLog.setSendTime(now);
                sendLog.setMsg(sb.toString());
                sendLog.setAlertsIds(alertsIds);
                sendLog.setStatus(status);
                sendLog.setCreateTime(now);
                sendLog.setModifyTime(now);
                hookAlertsSendLogMapper.insert(sendLog);

            } catch (Exception e) {
                // A failure for one type is logged with its message text and the loop goes on to
                // the next type.
                XxlJobHelper.log(e.getMessage() + " ============= " + sb);
            }
        }
    }

    /**
     * @return java.lang.String
     * @Description 封装组成单个消息内容
     **/
    private static String packMsg(HookAlerts hookAlerts) {
        // 消息内容格式：[级别-模块]描述 时间;
        String msg = "[" + hookAlerts.getAlertLevel() + "-" + hookAlerts.getAlertModule() + "]" + hookAlerts.getAlertDesc() + " " + DateUtils.dateToString(hookAlerts.getAlertTime()) + ";" + "\n";
        // Gives one line per alert, for example "[level-module]description time;" plus a newline,
        // so alerts of one type are joined into a single message body.
        return msg;
    }
}
