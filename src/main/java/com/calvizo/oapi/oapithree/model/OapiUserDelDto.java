/*
 * Body that names, by id, the one user to delete.
 */
package com.calvizo.oapi.oapithree.model;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@ApiModel(description = "删除用户")
public class OapiUserDelDto {

    @ApiModelProperty("用户id")
    private Long id;
}
