/*
 * Holds the upload limits sent to API clients, the allowed file types and the maximum size, both
 * as plain strings with no parsing or checking.
 */
package com.calvizo.api.apione.model.vo;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;

@ApiModel(description = "文件限制配置")
public class FileConfigVo implements Serializable {

    @ApiModelProperty(value = "允许上传的文件类型")
    private String fileType;
    @ApiModelProperty(value = "上传文件大小上限")
    private String fileSize;

    public String getFileType() {
        return fileType;
    }
    public void setFileType(String fileType) {
        this.fileType = fileType;
    }
    public String getFileSize() {
        return fileSize;
    }
    public void setFileSize(String fileSize) {
        this.fileSize = fileSize;
    }
}
