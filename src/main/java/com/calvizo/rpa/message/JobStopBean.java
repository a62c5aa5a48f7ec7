/*
 * Holds a robot number in -agentNo- form and a job number. failedTimes starts at 0 and grows by
 * one with each addFailedTimes call.
 */
package com.calvizo.rpa.message;

import lombok.Data;

import java.io.Serializable;

/**
 * 机器人领取新任务（或确认任务）后，其它仍在运行/停止中的任务待结束（Redis 队列中的一条），失败后放回队列重试
 */
@Data
public class JobStopBean implements Serializable {

    private static final long serialVersionUID = 1L;

    private String extendAgentNo;

    private String jobNo;

    private int failedTimes;

    public void addFailedTimes() {
        failedTimes++;
    }
}
