/*
 * Groups the chart data for the most-run flow tasks: run counts as pie data, success rates as
 * time-line points, and x-axis labels, with accessors from Lombok @Data.
 */
package com.calvizo.statistics.model.vo;

import lombok.Data;

import java.io.Serializable;
import java.util.List;

/**
 * ProcessJobMostRunChartVo
 * 流程任务运行情况统计
 *
 */
@Data
public class ProcessJobMostRunChartVo implements Serializable {
    private static final long serialVersionUID = 1L;

    private List<PieChartDataModelVo> runCountList;

    private List<RobotHealthTimeLineVo> runSuccessRateList;

    private List<String> xAxisArray;
}
