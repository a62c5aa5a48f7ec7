/*
 * Snapshot of a job as built by JobQueueProducer.addJob. priority and jobOrder decide the order in
 * which jobs are picked. execRobotsNo, orgCode, compliant, procCode and procVer decide which
 * robots may take the job.
 */
package com.calvizo.rpa.message;

import lombok.Data;

import java.io.Serializable;
import java.sql.Timestamp;

/**
 * 待执行任务队列（Redis）中的一条：下发给机器人的任务信息，以及挑选机器人所需的范围信息
 */
@Data
public class JobQueueBean implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long jobId;
    private String jobNo;
    private Timestamp jobTime;
    private Timestamp scheduleTime;
    private String procCode;
    private String procName;
    private String procVer;
    private String procFile;
    private String parameter;
    private String proChange;
    private Integer procHandDoMin;
    private Timestamp publishTime;
    private Boolean mallJob;
    private String applyUsers;
    /** 执行范围：-all-、-deptall-、-用户名- 或 -终端编号-,... */
    private String execRobotsNo;
    private String orgCode;
    /**
     * Never null when set by addJob: a missing priority becomes 0, and a missing jobOrder becomes
     * the current millisecond time.
     */
    private Integer priority;
    private Long jobOrder;
    private Integer compliant;
    /** 放入机器人待领取缓存的信息 */
    private String robotName;
    private String robotPendingPutTime;
    private Timestamp jobStartTime;
}
