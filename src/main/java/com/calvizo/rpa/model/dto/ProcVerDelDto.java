/*
 * Delete-version request: type "0" removes the version named by id, and type "1" removes every
 * inactive version of procCode.
 */
package com.calvizo.rpa.model.dto;

import io.swagger.annotations.ApiModelProperty;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ProcVerDelDto {

    @ApiModelProperty("版本ID（type=0 时必填）")
    private String id;

    @ApiModelProperty("流程编码")
    private String procCode;

    @ApiModelProperty("0：删除一个版本；1：删除全部未激活版本")
    private String type;
}
