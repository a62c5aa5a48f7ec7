/*
 * Holds the request fields of a file upload: upload mode, tags, description, job number, overwrite
 * choice and a terminal number, each a String with a plain getter and setter.
 */
package com.calvizo.api.apitwo.model.vo;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(description = "文件上传信息")
public class ShareFileAddV2 {

    /**
     * required = true only marks the field in the Swagger description; nothing in this class
     * rejects a null or a value other than user or proc.
     */
    @ApiModelProperty(value = "上传方式， user个人/proc流程", required = true)
    private String upType;

    @ApiModelProperty(value = "文件标签，逗号分隔，最多5个")
    private String fileTag;

    @ApiModelProperty(value = "文件描述说明")
    private String fileDesc;

    @ApiModelProperty(value = "任务编号")
    private String jobNo;

    /**
     * A String rather than a boolean, so values other than yes and no pass through this class
     * unchanged.
     */
    @ApiModelProperty(value = "是否覆盖 yes/no", required = true)
    private String isOverwrite;

    @ApiModelProperty(value = "终端编号")
    @Deprecated
    private String agentNo;

    public String getUpType() {
        return upType;
    }

    public void setUpType(String upType) {
        this.upType = upType;
    }

    public String getFileTag() {
        return fileTag;
    }

    public void setFileTag(String fileTag) {
        this.fileTag = fileTag;
    }

    public String getFileDesc() {
        return fileDesc;
    }

    public void setFileDesc(String fileDesc) {
        this.fileDesc = fileDesc;
    }

    public String getJobNo() {
        return jobNo;
    }

    public void setJobNo(String jobNo) {
        this.jobNo = jobNo;
    }

    public String getIsOverwrite() {
        return isOverwrite;
    }

    public void setIsOverwrite(String isOverwrite) {
        this.isOverwrite = isOverwrite;
    }

    public String getAgentNo() {
        return agentNo;
    }

    public void setAgentNo(String agentNo) {
        this.agentNo = agentNo;
    }
}
