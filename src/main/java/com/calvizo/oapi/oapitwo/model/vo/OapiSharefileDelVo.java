/*
 * Names the shared file to delete by id or by file name.
 */
package com.calvizo.oapi.oapitwo.model.vo;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@ApiModel(description = "删除文件")
public class OapiSharefileDelVo {

    @ApiModelProperty("文件id")
    private Long id;

    @ApiModelProperty("文件名")
    private String fileName;
}
