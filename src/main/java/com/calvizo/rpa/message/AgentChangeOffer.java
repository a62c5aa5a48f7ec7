/*
 * Wraps a robot id, its last heartbeat time and its data status in an AgentChangeBean, then pushes
 * the bean onto one Redis list.
 */
package com.calvizo.rpa.message;

import com.calvizo.common.redis.RedisKeyItems;
import com.calvizo.common.redis.RedisUtils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 机器人心跳状态变更放入缓存队列，由 AgentChangeThread 写入数据库
 */
@Component
public class AgentChangeOffer {

    @Autowired
    private RedisUtils redisUtils;

    public void addDatas(Long agentId, String lastHeartTime, String dataStatus) {
        AgentChangeBean bean = new AgentChangeBean();
        bean.setAgentId(agentId);
        bean.setLastHeartTime(lastHeartTime);
        bean.setDataStatus(dataStatus);
        // A new change keeps failedTimes at 0. The list key is taken from ROBOT_STATUS_MODIFY with
        // no tenant part added here.
        redisUtils.leftPush(RedisKeyItems.ROBOT_STATUS_MODIFY.getKey(), bean);
    }
}
