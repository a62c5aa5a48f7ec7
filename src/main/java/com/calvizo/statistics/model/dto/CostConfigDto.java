package com.calvizo.statistics.model.dto;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

/**
 * Transfer form of the cost settings, without the timestamps.
 */
@Data
public class CostConfigDto {

    private Long id;

    @ApiModelProperty("租户ID")
    private String tenantId;

    @ApiModelProperty("人工成本（元/小时）")
    private Long laborCost;

    @ApiModelProperty("人工耗时是机器人耗时的倍数")
    private Integer timeMultiple;
}
