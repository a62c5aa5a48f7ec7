/*
 * Serializable chart item holding a code, a display name, an optional full department name, a
 * numeric value and a text description of that value.
 */
package com.calvizo.statistics.model.vo;

import java.io.Serializable;

import lombok.Data;

/**
 * 饼图/柱状图的一项数据（名称与数量）
 */
@Data
public class PieChartDataModelVo implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 编码（流程编码、部门编码、日期...） */
    private String code;

    /** 名称 */
    private String name;

    /** 部门全称 */
    private String fullOrgName;

    /** 数值 */
    private Long value;

    /** 数值说明 */
    private String valueDesc;
}
