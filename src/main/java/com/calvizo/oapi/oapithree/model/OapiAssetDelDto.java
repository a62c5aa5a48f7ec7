/*
 * Names a variable to delete by id or by name; at least one must be set, though nothing in this
 * class checks it.
 */
package com.calvizo.oapi.oapithree.model;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@ApiModel(description = "删除变量")
public class OapiAssetDelDto {

    @ApiModelProperty("变量id（变量id与变量名不同时为空）")
    private Long assetId;

    @ApiModelProperty("变量名")
    private String assetName;
}
