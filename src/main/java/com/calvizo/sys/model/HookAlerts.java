/*
 * Webhook notification entity mapped to the same t_alerts table as Alerts, adding a stored alert
 * type id and a type name that is not a table column.
 */
package com.calvizo.sys.model;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Getter;
import lombok.Setter;

/**
 * 通知（webhook 发送所用），与 {@link Alerts} 同表，另带通知类型
 */
@Getter
@Setter
@ApiModel(value = "webhook 通知")
@TableName("t_alerts")
public class HookAlerts extends Alerts {

    private static final long serialVersionUID = 1L;

    @ApiModelProperty(value = "通知类型id（t_alerts_type）")
    private Long alertTypeId;

    @ApiModelProperty(value = "通知类型名称")
    @TableField(exist = false)
    private String alertTypeName;
}
