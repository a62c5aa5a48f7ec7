/*
 * Sends alerts that are not yet sent to every enabled webhook, then writes each alert's new status
 * back to the alerts table. execute clears the shared static counter and id sets, then calls
 * handleWebhook for each enabled hook. handleWebhook drops license-expiry alerts that are too old,
 * groups the rest by the alert types the hook has selected, and passes them to packMsgAndSend,
 * which sends one message per type and writes a send-log row. Once every hook is done, ids in
 * sendIds become SENT and the remaining UNSENT ids become SCANNEDUNSENT. With no enabled hook,
 * older UNSENT alerts go straight to SCANNEDUNSENT.
 */
package com.calvizo.sys.task;

import cn.hutool.core.collection.CollectionUtil;

import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.UpdateWrapper;
import com.calvizo.common.base.BaseSchedule;
import com.calvizo.common.base.model.ISearchEntity;
import com.calvizo.common.enums.AlertStatusEnum;
import com.calvizo.common.util.DateUtils;
import com.calvizo.common.util.WebhookUtil;
import com.calvizo.sauth.model.Webhook;
import com.calvizo.sauth.service.WebhookService;
import com.calvizo.sys.mapper.HookAlertsSendLogMapper;
import com.calvizo.sys.model.HookAlerts;
import com.calvizo.sys.model.HookAlertsConf;
import com.calvizo.sys.model.HookAlertsSendLog;
import com.calvizo.sys.model.vo.AlertsTypeBase;
import com.calvizo.sys.service.HookAlertConfService;
import com.calvizo.sys.service.HookAlertsService;
import com.xxl.job.core.context.XxlJobHelper;
import com.xxl.job.core.handler.annotation.XxlJob;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class WebhookSendAlertJob extends BaseSchedule {
    @Autowired
    private WebhookService webhookService;
    @Autowired
    private HookAlertsService hookAlertsService;
    @Autowired
    private HookAlertConfService hookAlertConfService;
    @Autowired
    private HookAlertsSendLogMapper hookAlertsSendLogMapper;
    //从文字中提取日期的正则表达式
    private static final String REGEX="(\\d{4}-\\d{2}-\\d{2})过期。";

    /**
     * Message count written to the job log; reset at the start of each run and raised in
     * packMsgAndSend.
     */
    private static Integer alertNum = 0;

    /**
     * Ids of alerts whose webhook call returned success. The set is static, so it lives across
     * runs, and execute must clear it first.
     */
    private static Set<Long> sendIds = new HashSet<>();
    //需要更新成scannedUnsent的id
    private static Set<Long> allIds = new HashSet<>();

    @XxlJob(value = "WebhookSendAlertJob", init = "init", destroy = "destroy")
    public synchronized void execute() {
        XxlJobHelper.log("....................WebhookSendAlertJob start ..............");
        // The static state is reset here because the previous run left it filled; without the
        // reset, old ids would be updated again.
        alertNum = 0;
        sendIds.clear();
        allIds.clear();
        Integer webhookNum = 0;

        //1、查询启用的webhook
        QueryWrapper<Webhook> hookWrapper = new QueryWrapper<>();
        hookWrapper.eq("IS_ENABLE", 1);
        List<Webhook> webhookList = webhookService.list(hookWrapper);
        webhookNum = webhookList.size();
        XxlJobHelper.log("有效的webhook有: " + webhookNum + " 个");

        UpdateWrapper<HookAlerts> updateWrapper = new UpdateWrapper<>();

        //2、判断是否有可用的webhook
        if (CollectionUtil.isNotEmpty(webhookList)) {
            for (Webhook webhook : webhookList) {
                // A failure on one hook is only logged, so the remaining hooks are still
                // processed.
                try {
                    this.handleWebhook(webhook);
                } catch (Exception e) {
                    XxlJobHelper.log(webhook.getHookName() + "发送消息失败：" + e.getMessage());
                }
            }
            //全部发送完之后，修改 alerts

            if (CollectionUtil.isNotEmpty(sendIds)) {
                updateWrapper.in("id", sendIds);
                updateWrapper.set("ALERT_STATUS", AlertStatusEnum.SENT.getCode());
                updateWrapper.set("modify_time", DateUtils.getTimestamp());
                hookAlertsService.update(updateWrapper);
            }

            // Sent ids are removed so the SCANNEDUNSENT update cannot overwrite SENT. For example,
            // allIds {1,2,3} and sendIds {2} leave 1 and 3 to become SCANNEDUNSENT. This also
            // catches alerts of unselected types, expired license alerts and failed sends.
            allIds.removeAll(sendIds);
            //将未发送的状态转为：scannedUnsent
            if (CollectionUtil.isNotEmpty(allIds)) {
                UpdateWrapper<HookAlerts> updateWrapper1 = new UpdateWrapper<>();
                updateWrapper1.in("id", allIds);
                updateWrapper1.set("ALERT_STATUS", AlertStatusEnum.SCANNEDUNSENT.getCode());
                updateWrapper1.set("modify_time", DateUtils.getTimestamp());
                hookAlertsService.update(updateWrapper1);
            }
            XxlJobHelper.log("发送消息：" + alertNum);
        } else {
            XxlJobHelper.log("无可用的webhook：将过去产生的通知状态转为 scannedUnsent ");
            // Reuses the still-empty wrapper, so only the conditions added in updateAlters apply.
            this.updateAlters(updateWrapper);
        }
        XxlJobHelper.handleSuccess(".................. WebhookSendAlertJob execute success ............");
    }


    /**
     * 没有 webhook时 ，把未发送的状态转为scannedUnsent
     */
    private void updateAlters(UpdateWrapper<HookAlerts> updateWrapper) {
        // Limits the update to UNSENT rows whose modify_time is no later than the current time
        // string, and stamps them with a new modify_time.
        updateWrapper.le("modify_time", DateUtils.dateToString(DateUtils.getNow()));
        updateWrapper.eq("ALERT_STATUS", AlertStatusEnum.UNSENT.getCode());
        updateWrapper.set("ALERT_STATUS", AlertStatusEnum.SCANNEDUNSENT.getCode());
        updateWrapper.set("modify_time", DateUtils.getTimestamp());
        hookAlertsService.update(updateWrapper);
    }

    /**
     * 判断过期时间，如果间隔天数超过expireDays就返回true，即不发送消息；否则返回false，提取日期出现问题时也返回false
     */
    public Boolean isRemove(String content, Long expireDays) {
        Boolean isRemove = Boolean.FALSE;
        try {
            Pattern pattern = Pattern.compile(REGEX);
            Matcher matcher = pattern.matcher(content);
            if (matcher.find()) {
                String dateString = matcher.group(1);
                Date date = new SimpleDateFormat("yyyy-MM-dd").parse(dateString);
                Date now = DateUtils.getNow();

                // The result is divided by 60*60*24, so it is used as seconds and truncated to
                // whole days. For example, 331200 s gives 3 days: with expireDays 3 the alert is
                // kept (3 < 3 is false), and at 4 days it is removed.
                long now_s = DateUtils.getIntervals(date, now);
                if (0 != now_s) {
                    //计算间隔天数
                    long intervalDay = now_s / 60 / 60 / 24;
                    // With the default limit of 0, any interval of one whole day or more removes
                    // the alert.
                    if (expireDays < intervalDay) {
                        isRemove = Boolean.TRUE;
                    }
                }
            }
        } catch (Exception e) {
            // A parse error or null content ends up here and leaves the result false, so the alert
            // is still sent.
            XxlJobHelper.log(content + ":alertDesc提取日期失败!");
        }
        return isRemove;
    }

    /**
     * 按webhook选中的告警类型组装并发送 msg
     */
    private void handleWebhook(Webhook webhook) {
        // Loads this hook's pending alerts and settings; anything sent is recorded through
        // packMsgAndSend into the shared sets.
        Long webhookId = webhook.getId();
        //获取每个hook设置的 license过期时间
        AlertsTypeBase licDays = hookAlertConfService.getLicDays(webhookId);
        // Falls back to 0 days when the hook has no license setting or its value is null.
        Long licExpiredDay = null != licDays && null != licDays.getConfVal() ? licDays.getConfVal().longValue() : 0l;

        //去alters表取当前没发过的告警信息
        List<HookAlerts> alters = hookAlertsService.getAltersByHookId(webhookId);

        //收集所有未发送告警的id，未发送的之后转为 scannedUnsent
        List<HookAlerts> allAlters = hookAlertsService.list(new QueryWrapper<HookAlerts>().eq("ALERT_STATUS", AlertStatusEnum.UNSENT.getCode()));
        // Every hook runs the same UNSENT query, so allIds gets the same ids again and again; the
        // Set absorbs the duplicates. It is filled before the empty check, so a hook with no
        // alerts still adds to it.
        Set<Long> alterIds = allAlters.stream().map(ISearchEntity::getId).collect(Collectors.toSet());
        allIds.addAll(alterIds);


        if (CollectionUtil.isNotEmpty(alters)) {
            //在所有消息里面按设置去除 license 过期的消息
            for (Iterator<HookAlerts> it = alters.iterator(); it.hasNext(); ) {
                HookAlerts alert = it.next();
                Long alertTypeId = alert.getAlertTypeId();
                //license的id
                if (HookAlertsConf.LIC_EXPIRED_DAYS.equals(alertTypeId)) {
                    String alertDesc = alert.getAlertDesc();
                    if (isRemove(alertDesc, licExpiredDay)) {
                        it.remove();
                    }
                }
            }
            List<AlertsTypeBase> typeList = hookAlertConfService.queryByHookId(webhookId);
            Map<Long,List< HookAlerts>> msgMap = new HashMap<>();

            for (AlertsTypeBase base : typeList) {
                //选中的类型, 让每一个alertId 对应的信息组装在一起
                if (base.getIsSelected()) {
                    Long alertId = base.getAlertId();
                    // Types with no matching alert are left out of msgMap, so no empty message is
                    // sent.
                    List<HookAlerts> singleTypes =
                            alters.stream().filter((al)-> al.getAlertTypeId().equals(alertId)).collect(Collectors.toList());
                    if (CollectionUtil.isNotEmpty(singleTypes)){
                        msgMap.put(alertId,singleTypes);
                    }
                }
            }
            if (CollectionUtil.isNotEmpty(msgMap)) {
                packMsgAndSend(webhook, msgMap);
            }
        }
    }


    /**
     * Sends one message per alert type; its body is the packMsg lines of that type's alerts joined
     * together.
     */
    private void packMsgAndSend(Webhook webhook, Map<Long,List< HookAlerts>> msgMap) {
        //每一条消息拼接 添加到set里,一起更新
        Set<Map.Entry<Long, List<HookAlerts>>> entrySet = msgMap.entrySet();
        for (Map.Entry<Long, List<HookAlerts>> entry : entrySet) {
            StringBuilder sb = new StringBuilder();
            List< HookAlerts> value = entry.getValue();
            String alertsIds = " ";
            for (HookAlerts hookAlerts : value) {
                sb.append(packMsg(hookAlerts));
                // Builds a string that starts with a space and ends with a comma, for example ids
                // 5 and 7 give " 5,7,".
                alertsIds = alertsIds + hookAlerts.getId() + ",";
            }

            //发送消息
            try {
                JSONObject jsonObject = WebhookUtil.sendMsg(webhook, sb.toString());
                //调用成功status 修改为 sent = 1
                Integer status = 0;
                if (null!=jsonObject) {
                    // Success needs the outer code 200 and errcode 0 inside "result". A missing
                    // field throws and ends up in the catch below, with no log row.
                    JSONObject result = JSONObject.parseObject(jsonObject.get("result").toString());
                    if (200 == Integer.parseInt(jsonObject.get("code").toString()) && null != result
                            && 0 == Integer.parseInt(result.get("errcode").toString())) {
                        status = 1;
                    }
                }
                // Alerts that fail stay out of sendIds, so execute later marks them SCANNEDUNSENT.
                if (1 == status) {
                    value.forEach(a -> sendIds.add(a.getId()));
                }
                alertNum= alertNum + entrySet.size();
                //插入日志表
                Timestamp now = DateUtils.getTimestamp();
                HookAlertsSendLog sendLog = new HookAlertsSendLog();
                sendLog.setHookId(webhook.getId());
                sendLog.setSendTime(now);
                sendLog.setMsg(sb.toString());
                sendLog.setAlertsIds(alertsIds);
                sendLog.setStatus(status);
                sendLog.setCreateTime(now);
                sendLog.setModifyTime(now);
                // A log row is written for each message that gets a response, including failures
                // with status 0 and a null response.
                hookAlertsSendLogMapper.insert(sendLog);
            } catch (Exception e) {
                // An exception skips both the log row and sendIds for this type only; the other
                // types are still sent.
                XxlJobHelper.log(e.getMessage() + " ============= " + sb);
            }
        }
    }

    /**
     * Formats one line as "[level-module]description time;" followed by a newline.
     */
    private static String packMsg(HookAlerts hookAlerts) {
        String msg = "[" + hookAlerts.getAlertLevel() + "-" + hookAlerts.getAlertModule() +
                "]" + hookAlerts.getAlertDesc() + " " + DateUtils.dateToString(hookAlerts.getAlertTime()) + ";" + "\n";
        return msg;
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
