/*
 * Response view of a role: id, name, description and the creation and modification times, with
 * getters and setters only.
 */
package com.calvizo.oapi.oapione.model.vo;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Getter;
import lombok.Setter;

import java.sql.Timestamp;

@Getter
@Setter
@ApiModel("角色信息")
public class RoleInfo {
    @ApiModelProperty("主键ID")
    private Long id;
    @ApiModelProperty("角色名称")
    private String roleName;
    @ApiModelProperty("描述")
    private String description;
    @ApiModelProperty("创建时间")
    private Timestamp createTime;
    @ApiModelProperty("修改时间")
    private Timestamp modifyTime;
}
