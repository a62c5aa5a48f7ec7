/*
 * Serializable holder for workflow job-item statistics: three counts, an error rate as a
 * BigDecimal, and four lists of PieChartDataModelVo entries for charts, with accessors, equals,
 * hashCode and toString generated by Lombok's @Data.
 */
package com.calvizo.statistics.model.vo;

import lombok.Data;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;

@Data
public class ProcessErrorJobChartStatisticsVo implements Serializable{

    /**
     * A fixed id keeps serialized instances readable after compatible field changes.
     */
    private static final long serialVersionUID = 1L;

    //流程流转工作项数
    private Long processJobExecCount;

    //流程流转成功工作项数
    private Long processJobExecSuccessCount;

    //流程流转异常工作项数
    private Long processJobExecErrorCount;

    //流程流转异常率
    private BigDecimal processJobExecErrorRate;

    //异常流程实例趋势图
    private List<PieChartDataModelVo> errorProcessJobTrendList;

    //最易出错工作项
    private List<PieChartDataModelVo> mostErrorProcessJobList;

    //部门最易出错工作项
    private List<PieChartDataModelVo> mostErrorProcessJobByOrgList;

    //异常工作占比饼图
    private List<PieChartDataModelVo> errorProcessJobPieChartList;

}
