/*
 * Carries one trend-chart point, a date label for the x axis with that date's success and failure
 * counts.
 */
package com.calvizo.statistics.model.vo;

import java.io.Serializable;

import lombok.Data;

/**
 * 作业运行趋势图表明细实体返回前端的Vo
 */
@Data
public class ProcessJobRunTrendChartVo implements Serializable {

    /**
     * Fixed serial version keeps serialized instances readable while fields stay unchanged.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 时间，x轴数据
     */
    private String date;
    /**
     * 执行成功数量
     */
    private Long execSuccess;
    /**
     * 执行失败数量
     */
    private Long execFailed;
}
