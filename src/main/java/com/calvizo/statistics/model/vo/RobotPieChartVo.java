/*
 * Describes one robot's slice of a health pie chart: tenant, robot and device identifiers, the
 * organisation name, and the same decimal count, long total and description fields as a line-chart
 * point.
 */
package com.calvizo.statistics.model.vo;

import lombok.Data;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * @description: 机器人健康度饼图对象
 */
@Data
public class RobotPieChartVo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 租户编号
     */
    private String tenantId;

    /**
     * 机器人编号
     */
    private String agentNo;

    /**
     * 设备编码
     */
    private String code;

    /**
     * 设备名称
     */
    private String name;

    /**
     * 县局名称
     */
    private String fullOrgName;

    /**
     * 问题数目
     */
    private BigDecimal value;
    /**
     * 时间总值
     */
    private Long longValue;
    /**
     * 描述
     */
    private String valueDesc;
}
