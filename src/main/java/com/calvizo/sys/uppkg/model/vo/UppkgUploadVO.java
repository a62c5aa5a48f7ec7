/*
 * Carries the name under which an uploaded file was stored.
 */
package com.calvizo.sys.uppkg.model.vo;

import io.swagger.annotations.ApiModelProperty;

public class UppkgUploadVO {
    @ApiModelProperty(value = "文件存储名称")
    private String newFileName;
}
