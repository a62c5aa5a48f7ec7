/*
 * Holds one robot health line-chart point: a name, a decimal count, a long time total and a
 * description; Lombok @Data generates the accessors, equals and hashCode.
 */
package com.calvizo.statistics.model.vo;

import lombok.Data;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * @description: 机器人健康度折线图对象
 */
@Data
public class RobotHealthTimeLineVo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 依赖的名称
     */
    private String name;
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
