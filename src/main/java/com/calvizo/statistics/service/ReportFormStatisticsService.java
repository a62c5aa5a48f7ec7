package com.calvizo.statistics.service;

import java.util.Date;

/**
 * @description: 报表统计业务
 */

public interface ReportFormStatisticsService {

    /**
     * 统计机器人一天的数据情况
     * @param date
     */
    void statisticsRobotByDay(Date date);

    /**
     * 机器人峰值统计
     * @param date
     */
    void statisticsRobotPeakValue(Date date);

    /**
     * 清除历史数据
     * @param maxAge
     */
    void cleanHistoryData(int maxAge);

    /**
     * 统计流程任务一天的数据情况
     * @param date
     */
    void statisticsFlowTasksByDay(Date date);
}
