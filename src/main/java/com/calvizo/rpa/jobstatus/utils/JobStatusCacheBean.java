/*
 * Holds one queued job that is waiting for the running-status update. failedTimes starts at 0, and
 * each addFailedTimes call raises it by one.
 */
package com.calvizo.rpa.jobstatus.utils;

import lombok.Data;

import java.io.Serializable;
import java.sql.Timestamp;

/**
 * 机器人领取任务后待改为运行状态的任务（Redis 队列中的一条），失败后放回队列重试
 */
@Data
public class JobStatusCacheBean implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long jobId;

    private String jobNo;

    private String extendAgentNo;

    private String agentAlias;

    private Timestamp jobTime;

    private Timestamp startTime;

    private int failedTimes;

    public void addFailedTimes() {
        failedTimes++;
    }
}
