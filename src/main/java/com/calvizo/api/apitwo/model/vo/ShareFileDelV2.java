/*
 * Carries the conditions for deleting a file: upload mode, file name and job number, as plain
 * String properties with no validation.
 */
package com.calvizo.api.apitwo.model.vo;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(description = "删除文件条件")
public class ShareFileDelV2 {
    /**
     * Uses the same required flag and user/proc values as upType in the upload and batch download
     * requests, so the three stay consistent only if they are edited together.
     */
    @ApiModelProperty(value = "上传方式， user个人/proc流程", required = true)
    private String upType;

    @ApiModelProperty(value = "文件名")
    private String fileName;

    @ApiModelProperty(value = "任务编号")
    private String jobNo;

    public String getUpType() {
        return upType;
    }

    public void setUpType(String upType) {
        this.upType = upType;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getJobNo() {
        return jobNo;
    }

    public void setJobNo(String jobNo) {
        this.jobNo = jobNo;
    }
}
