/*
 * Groups trend-chart data for the front end as success and failure series of PieChartDataModelVo
 * entries beside a list of x-axis date labels.
 */
package com.calvizo.statistics.model.vo;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

/**
 * 作业运行趋势图表数据返回值处理
 * 转换数据为前端饼状图表渲染的数据格式
 */
@Data
public class ProcessJobRunTrendVo implements Serializable {

    /**
     * Explicit serial version avoids a computed one changing with the class layout.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 执行成功数量
     */
    private List<PieChartDataModelVo> runSuccessList;
    /**
     * 执行失败数量
     */
    private List<PieChartDataModelVo> runFailedList;
    /**
     * 时间，x轴数据
     */
    private List<String> xAxisArray;

}
