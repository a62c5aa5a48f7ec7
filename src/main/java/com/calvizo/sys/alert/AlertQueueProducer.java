/*
 * Treats one Redis list, under the RedisKeyItems.KEY_ALERT key, as a FIFO queue of Alerts.
 * Producers push on the left and consumers pop from the right, so the oldest entry leaves first.
 * saveAlerts builds an unsent alert and enqueues it. popJob and popJobCount drain the queue one
 * entry at a time or in batches of up to 1000.
 */
package com.calvizo.sys.alert;

import com.calvizo.common.enums.AlertStatusEnum;
import com.calvizo.common.redis.RedisKeyItems;
import com.calvizo.common.redis.RedisUtils;
import com.calvizo.common.util.DateUtils;
import com.calvizo.sys.model.Alerts;

import java.sql.Timestamp;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AlertQueueProducer {
    @Autowired
    private RedisUtils redisUtils;

    /**
     * 设置数据至redis
     */
    public void pushAlerts(Alerts alerts) {
        // A null alert is ignored, so this method never enqueues a null entry.
        if (null == alerts) {
            return;
        }
        redisUtils.leftPush(RedisKeyItems.KEY_ALERT.getKey(),alerts);
    }
    /**
     * Elements of the List<?> are not type-checked here, yet popJob casts whatever it pops to
     * Alerts.
     */
    public void pushAllAlerts(List<?> alertsList){
        if(CollectionUtils.isEmpty(alertsList)){
            return;
        }
        redisUtils.leftPushAll(RedisKeyItems.KEY_ALERT.getKey(),alertsList);
    }
    /**
     * 通过写入redis模拟队列
     * 从右侧获取数据（FIFO）
     */
    public Alerts popJob() {
        return (Alerts)redisUtils.rightPop(RedisKeyItems.KEY_ALERT.getKey());
    }

    /**
     * 从右侧批量获取数据
     */
    public List<Alerts> popJobCount() {
        // Reads the current length first and caps the batch at 1000. For example, with 2500
        // entries queued, three calls return 1000, 1000, then 500. A null length returns null, not
        // an empty list.
        Long count = redisUtils.listNum(RedisKeyItems.KEY_ALERT.getKey());
        return count == null ?null:redisUtils.rightPopCount(RedisKeyItems.KEY_ALERT.getKey(),Math.min(count,1000L));
    }
    /**
     * 保存告警信息到redis缓存
     */
    public void saveAlerts(String alertModule,String alertLevel,String alertDesc){
        // One timestamp is reused for the alert, create and modify times, so all three are equal.
        Timestamp now = DateUtils.getTimestamp();
        Alerts alerts = new Alerts();
        alerts.setAlertModule(alertModule);
        alerts.setAlertLevel(alertLevel);
        alerts.setAlertTime(now);
        alerts.setCreateTime(now);
        alerts.setModifyTime(now);
        alerts.setAlertDesc(alertDesc);
        // New alerts start in the UNSENT status before they are pushed.
        alerts.setAlertStatus(AlertStatusEnum.UNSENT.getCode());
        pushAlerts(alerts);
    }
}
