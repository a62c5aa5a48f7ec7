/*
 * Bundles the flow-task chart statistics into one serializable object: headline counts, success
 * rate and durations (each duration paired with a text description), plus nested chart objects and
 * lists for pie charts and failed runs. Lombok @Data generates the getters, setters, equals,
 * hashCode and toString.
 */
package com.calvizo.statistics.model.vo;

import com.calvizo.statistics.model.JobExecSummary;
import lombok.Data;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;

/**
 * ProcessJobChartStatisticsVo
 * 流程任务图表接口实体对象
 *
 */
@Data
public class ProcessJobChartStatisticsVo implements Serializable {
    private static final long serialVersionUID = 1L;

    // 流程任务执行次数
    private Long processJobExecCount;

    // 流程任务执行成功率
    private BigDecimal processJobExecSuccessRate;

    // 流程任务运行总时长
    private BigDecimal processJobExecSumTime;

    // 流程任务运行总时长描述
    private String processJobExecSumTimeDesc;

    // 流程任务平均时长
    private BigDecimal processJobExecAvgTime;

    // 流程任务平均时长描述
    private String processJobExecAvgTimeDesc;

    // 流程任务平均等待时间
    private BigDecimal processJobWaitAvgTime;

    // 流程任务平均等待时间描述
    private String processJobWaitAvgTimeDesc;

    private ProcessJobMostRunChartVo mostRunProcessJobVo;

    private ProcessJobRunTrendVo processJobRunTrendVo;

    private ProcessJobMostRunTimeChartVo mostRunTimeProcessJobVo;

    private List<PieChartDataModelVo> processJobDivisionDistributionList;

    private List<PieChartDataModelVo> mostRunProcessJobByOrgList;

    /**
     * Unlike the other per-organization list, this one holds RobotPieChartVo entries rather than
     * PieChartDataModelVo.
     */
    private List<RobotPieChartVo> mostRunTimeProcessJobByOrgList;

    /**
     * Failed runs are kept as JobExecSummary entries rather than as chart data.
     */
    private List<JobExecSummary> execFailedProcessJobList;

}
