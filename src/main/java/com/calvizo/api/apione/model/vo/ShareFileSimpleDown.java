/*
 * Carries the single condition for downloading one shared file: its name, which the API
 * documentation marks as required.
 */
package com.calvizo.api.apione.model.vo;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(description="文件下载条件")
public class ShareFileSimpleDown {

    @ApiModelProperty(value="文件名", required = true)
    private String fileName;

    public String getFileName() {
        return fileName;
    }
    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
}
