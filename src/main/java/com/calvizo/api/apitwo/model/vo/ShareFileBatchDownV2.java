/*
 * Collects the filters of a batch download request (file name, comma-separated tags, upload mode
 * and job number) and performs no checks of its own.
 */
package com.calvizo.api.apitwo.model.vo;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(description = "文件批量下载条件")
public class ShareFileBatchDownV2 {
    @ApiModelProperty(value = "文件名")
    private String fileName;

    @ApiModelProperty(value = "文件标签，逗号分隔，最多5个")
    private String fileTag;

    /**
     * Only upType is marked required, and only in the Swagger description; the getters return null
     * for any field the request left out.
     */
    @ApiModelProperty(value = "上传方式， user个人/proc流程", required = true)
    private String upType;

    @ApiModelProperty(value = "任务编号")
    private String jobNo;

    public String getFileTag() {
        return fileTag;
    }

    public void setFileTag(String fileTag) {
        this.fileTag = fileTag;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getUpType() {
        return upType;
    }

    public void setUpType(String upType) {
        this.upType = upType;
    }

    public String getJobNo() {
        return jobNo;
    }

    public void setJobNo(String jobNo) {
        this.jobNo = jobNo;
    }
}
