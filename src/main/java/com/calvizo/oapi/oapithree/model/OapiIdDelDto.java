/*
 * Carries the one id of the record the request acts on.
 */
package com.calvizo.oapi.oapithree.model;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@ApiModel(description = "按id操作")
public class OapiIdDelDto {

    @ApiModelProperty("id")
    private Long id;
}
