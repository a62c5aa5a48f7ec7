package com.calvizo.statistics.model;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;

/**
 * 投资回报的成本设置（每个租户一行）
 */
@Data
@TableName("t_cost_config")
public class CostConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Key generated by the database.
     */
    @TableId(type = IdType.AUTO)
    private Long id;

    @ApiModelProperty("租户ID")
    private String tenantId;

    @ApiModelProperty("人工成本（元/月）")
    private Long laborCost;

    /**
     * E.g. 3 means work a robot does in 1 hour takes a person 3 hours.
     */
    @ApiModelProperty("人工耗时是机器人耗时的倍数")
    private Integer timeMultiple;

    private Date createTime;

    private Date modifyTime;
}
