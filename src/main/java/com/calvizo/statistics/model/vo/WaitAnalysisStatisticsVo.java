/*
 * Serializable view object for wait-analysis figures: total and average wait time as BigDecimal,
 * each paired with two String fields, plus an error count and three pie-chart lists. Lombok @Data
 * generates accessors, equals, hashCode and toString.
 */
package com.calvizo.statistics.model.vo;

import lombok.Data;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;

/**
 * @description: 等待分析统计数据
 */
@Data
public class WaitAnalysisStatisticsVo implements Serializable {

    private static final long serialVersionUID = 1L;


    private BigDecimal taskWaitTimeSum;

    private String taskWaitTimeSumDesc;

    private String taskWaitTimeSumUnit;


    private BigDecimal taskAvgWaitTime;

    private String taskAvgWaitTimeDesc;

    private String taskAvgWaitTimeUnit;

    private Long taskWaitErrorCountSum;

    /**
     * Each list holds RobotPieChartVo entries for one grouping: process, org or schedule.
     */
    private List<RobotPieChartVo> processWaitTimeList;

    private List<RobotPieChartVo> orgWaitTimeList;

    private List<RobotPieChartVo> scheduleWaitTimeList;
}
