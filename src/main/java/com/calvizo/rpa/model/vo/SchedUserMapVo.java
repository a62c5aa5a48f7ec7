/*
 * One user that a schedule can be assigned to. queryOwnerByUser fills it from a User row's id,
 * name, alias and department code.
 */
package com.calvizo.rpa.model.vo;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

/**
 * 调度可分配的使用者
 */
@Data
public class SchedUserMapVo {

    @ApiModelProperty(value = "用户id")
    private Long userId;

    @ApiModelProperty(value = "用户名")
    private String userName;

    @ApiModelProperty(value = "用户别名")
    private String userAlias;

    @ApiModelProperty(value = "部门编号")
    private String orgCode;
}
