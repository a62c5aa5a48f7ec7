/*
 * What parsing an uploaded upgrade package yields: the client's original file name, the relative
 * temporary path it was saved under, the package's own file name, its version and its upgrade
 * notes.
 */
package com.calvizo.sys.uppkg.model.vo;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

/**
 * 升级包上传解析结果
 */
@Data
public class UppkgUploadResult {

    @ApiModelProperty("原文件名")
    private String fileName;

    @ApiModelProperty("临时文件相对路径")
    private String newFileName;

    @ApiModelProperty("升级包文件名")
    private String uppkgFileName;

    @ApiModelProperty("版本")
    private String version;

    @ApiModelProperty("升级说明")
    private String explain;
}
