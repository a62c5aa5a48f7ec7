/*
 * Binds a multipart upload request: the file itself, plus an upload mode, an overwrite choice and
 * a process code. It does not extend ISearchEntityVo, so it has no search or sort state.
 */
package com.calvizo.rpa.model.vo;

import io.swagger.annotations.ApiModelProperty;

import org.springframework.web.multipart.MultipartFile;

public class UploadFileVo {
	@ApiModelProperty(value = "上传文件")
    private MultipartFile uploadFile; // 上传文件
	
	@ApiModelProperty(value = "上传方式")
	private String upType; // 上传方式
	
	@ApiModelProperty(value = "是否覆盖")
    private String isOverwrite; // 是否覆盖
	
	@ApiModelProperty(value = "流程编号")
	private String procCode; // 流程编号

	public MultipartFile getUploadFile() {
		return uploadFile;
	}

	public void setUploadFile(MultipartFile uploadFile) {
		this.uploadFile = uploadFile;
	}

	public String getUpType() {
		return upType;
	}

	public void setUpType(String upType) {
		this.upType = upType;
	}

	public String getIsOverwrite() {
		return isOverwrite;
	}

	public void setIsOverwrite(String isOverwrite) {
		this.isOverwrite = isOverwrite;
	}

	public String getProcCode() {
		return procCode;
	}

	public void setProcCode(String procCode) {
		this.procCode = procCode;
	}
	
}
