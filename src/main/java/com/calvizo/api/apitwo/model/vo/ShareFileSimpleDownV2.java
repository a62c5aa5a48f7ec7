/*
 * Holds the criteria for fetching one shared file for download: upload type, file name, an
 * optional job number and a latest-version flag, with plain getters and setters and no defaults
 * assigned.
 */
package com.calvizo.api.apitwo.model.vo;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

 /**
 * @projectName: isearch
 * @description: 文件下载条件
 */
@ApiModel(description="文件下载条件")
public class ShareFileSimpleDownV2 {
    
	@ApiModelProperty(value="上传方式， user个人/proc流程", required = true)
    private String upType;
	
	@ApiModelProperty(value="文件名,待后缀名会区分后缀搜索", required = true)
    private String fileName;
	
	@ApiModelProperty(value="任务编号")
    private String jobNo;

	/**
	 * A Boolean object rather than a primitive, so an omitted flag stays null instead of false;
	 * this class does not apply the default named in the description.
	 */
	@ApiModelProperty(value="是否最新版本, 默认true", required = true)
    private Boolean isLaster;
	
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
	
	public Boolean getIsLaster() {
		return isLaster;
	}
	
	public void setIsLaster(Boolean isLaster) {
		this.isLaster = isLaster;
	}
	
	public String getJobNo() {
		return jobNo;
	}
	
	public void setJobNo(String jobNo) {
		this.jobNo = jobNo;
	}
	
}
