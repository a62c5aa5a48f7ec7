/*
 * Lombok @Data generates getters, setters, equals, hashCode and toString for every field of this
 * alert record, which holds its ids, names, localized names, selection flag and config value.
 */
package com.calvizo.sys.model.vo;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@Data
public class AlertsTypeBase {

    @ApiModelProperty(value = "主键ID")
    protected Long id;
    @ApiModelProperty(value="通知配置类型ID")
    protected Long alertId;
    @ApiModelProperty(value = "通知名称")
    private String alertName;
    @ApiModelProperty(value = "通知名称国际化")
    private String alertNameZh;
    @ApiModelProperty(value = "通知分类名称国际化")
    private String alertTypeName;
    @ApiModelProperty(value = "是否选中（false-未选中，true-选中）")
    private Boolean isSelected;

    @ApiModelProperty(value = "配置值")
    private Long confVal;

}
