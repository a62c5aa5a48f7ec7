/*
 * Holds one robot heartbeat change waiting in the queue. failedTimes starts at 0, and each
 * addFailedTimes call adds one.
 */
package com.calvizo.rpa.message;

import lombok.Data;

import java.io.Serializable;

/**
 * 机器人心跳状态变更（Redis 队列中的一条），失败后放回队列重试
 */
@Data
public class AgentChangeBean implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long agentId;

    private String lastHeartTime;

    private String dataStatus;

    private int failedTimes;

    public void addFailedTimes() {
        failedTimes++;
    }
}
