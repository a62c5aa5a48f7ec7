package com.calvizo.statistics.model.vo;

import lombok.Data;

/**
 * 作业统计指标返回值实体
 */
@Data
public class ProcessJobStatisticsVo {

    /**
     * 租户ID
     */
    private String tenantId;
    /**
     * 作业组编号
     */
    private String procCode;
    /**
     * 作业组名称
     */
    private String procName;
    /**
     * 机构编号
     */
    private String orgCode;
    /**
     * 机构名称
     */
    private String orgName;
    /**
     * 作业计划id
     */
    private String scheduleId;
    /**
     * 作业计划名称
     */
    private String schName;
    /**
     * 运行时长
     */
    private Long runTimeSec;
    /**
     * 挂起时间
     */
    private Long pendingTime;
    /**
     * 等候次数
     */
    private Long waitTimes;
    /**
     * 执行成功次数
     */
    private Long execSuccess;
    /**
     * 执行失败次数
     */
    private Long execFailed;
    /**
     * 执行中止次数
     */
    private Long execStopped;
    /**
     * 执行超时次数
     */
    private Long execRunout;
    /**
     * 执行超等候次数
     */
    private Long execPendout;
    /**
     * 任务数量
     */
    private Long taskCount;


}
