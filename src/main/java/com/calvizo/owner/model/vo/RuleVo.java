/*
 * Paged rule search: every filter is optional, and type picks user or process rules while status
 * picks enabled or disabled ones.
 */
package com.calvizo.owner.model.vo;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

/**
 * 规则查询条件
 */
@Data
public class RuleVo {

    private int page = 1;

    private int size = 10;

    @ApiModelProperty(value = "按名称模糊查询")
    private String queryName;

    @ApiModelProperty(value = "user 人员 / proc 流程")
    private String type;

    @ApiModelProperty(value = "所属机构（管理者查看本机构及下级）")
    private String orgCode;

    @ApiModelProperty(value = "源流程编码")
    private String procCode;

    @ApiModelProperty(value = "规则状态 enable/disable")
    private String status;

    @ApiModelProperty(value = "规则所属员工")
    private Long userId;
}
