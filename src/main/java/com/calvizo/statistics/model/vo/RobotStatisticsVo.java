package com.calvizo.statistics.model.vo;

import lombok.Data;

/**
 * @instruction: 机器人上线情况
 */
@Data
public class RobotStatisticsVo {


    /**
     * 机器人代码
     */
    private String agentNo;

    /**
     * 运行时长（秒）
     */
    private Long runTimeSec;

    /**
     * 执行成功数
     */
    private Long execSuccess;

    /**
     * 执行崩溃/失败数
     */
    private Long execFailed;
    /**
     * 执行停止/中断数
     */
    private Long execStopped;
    /**
     * 执行资源无属性数
     */
    private Long execRunout;
    /**
     * 执行资源没有属性数
     */
    private Long execPendout;

    /**
     * 任务计数
     */
    private Long taskCount;

}
