/*
 * API model carrying one temporary file path, with accessors, equals and toString from Lombok.
 */
package com.calvizo.sys.uppkg.model;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@Data
public class FilePathDelVO {

    @ApiModelProperty("上传后的临时文件名")
    private String filePath;
}
