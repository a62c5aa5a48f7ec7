/*
 * Serializable Lombok @Data row that pairs a tenant id with a Long robot count and a Long run-time
 * sum.
 */
package com.calvizo.statistics.model.vo;

import lombok.Data;

import java.io.Serializable;

@Data
public class RobotCountAndSumRunTimeVo implements Serializable {

    private static final long serialVersionUID = 1L;

	private String tenantId;

    private Long robotCount;

    private Long sumRunTime;
}
