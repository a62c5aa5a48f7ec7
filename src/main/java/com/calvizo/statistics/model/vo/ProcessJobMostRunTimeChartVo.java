/*
 * Groups the chart data for the flow tasks with the most run time: time-line points, pie-style run
 * counts and x-axis labels, with accessors from Lombok @Data.
 */
package com.calvizo.statistics.model.vo;

import lombok.Data;

import java.io.Serializable;
import java.util.List;

/**
 * ProcessJobMostRunTimeChartVo
 * 运行时间最多流程任务
 *
 */
@Data
public class ProcessJobMostRunTimeChartVo implements Serializable {
    private static final long serialVersionUID = 1L;

    private List<RobotHealthTimeLineVo> runMostRunTimeList;

    private List<PieChartDataModelVo> runCountList;

    private List<String> xAxisArray;
}
