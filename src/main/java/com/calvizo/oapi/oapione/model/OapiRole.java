/*
 * MyBatis-Plus entity for t_role carrying a role's name and description on top of OapiEntity's
 * fields; equals and hashCode take those inherited fields into account too.
 */
package com.calvizo.oapi.oapione.model;

import com.baomidou.mybatisplus.annotation.TableName;
import com.calvizo.common.base.model.OapiEntity;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 角色表（开放接口）
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ApiModel(value = "角色表")
@TableName("t_role")
public class OapiRole extends OapiEntity {

    private static final long serialVersionUID = 1L;

    @ApiModelProperty("角色名称")
    private String roleName;
    @ApiModelProperty("描述")
    private String description;
}
