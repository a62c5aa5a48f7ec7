/*
 * Holds the filters for listing files: name, type, time type, process code, job number, a display
 * flag, and the logged-in user's id, name and organisation code. It relies on ISearchEntityVo for
 * paging and sorting without overriding them. It also fixes string codes for user identities and
 * list categories.
 */
package com.calvizo.rpa.model.vo;

import com.calvizo.common.base.model.vo.ISearchEntityVo;

import io.swagger.annotations.ApiModelProperty;

public class FilesListVo extends ISearchEntityVo{
	/**
	 * Identity codes are stored as strings while the identity field is a Long, so a comparison
	 * needs a conversion such as String.valueOf(identity).equals(IDENTITY_OWNER).
	 */
	public static final String IDENTITY_MANAGE = "1";
	public static final String IDENTITY_DEVELOP = "2";
	public static final String IDENTITY_OWNER = "3";
	public static final String IDENTITY_APPLY = "4";


	/**
	 * Camel-case category strings; String.equals is case-sensitive, so allproc would not match
	 * TYPE_ALLPROC.
	 */
	public static final String TYPE_ALLPROC = "allProc";
	public static final String TYPE_NEARPROC = "nearProc";
	public static final String TYPE_COLLECTION = "collection";

	@ApiModelProperty(value = "文件名")
	private String fileName;
	/**
	 * flieType and fileType below are two independent properties with their own getters, so
	 * Jackson exposes both keys and setting one leaves the other null.
	 */
	@ApiModelProperty(value = "文件类型")
	private String flieType;
	@ApiModelProperty(value = "时间类型")
	private String timeType;
	@ApiModelProperty(value = "身份")
    private Long identity;
	@ApiModelProperty(value = "当前登录id")
	private Long loginUserId;
	@ApiModelProperty(value = "当前登录部门")
	private String loginOrgCode;
	@ApiModelProperty(value = "当前登录用户名")
	private String loginUserName;
	@ApiModelProperty(value = "流程编号")
	private String procCode;

	@ApiModelProperty(value = "是否显示")
	private String display;

	@ApiModelProperty(value = "文件类型分类")
	private String fileType;
	@ApiModelProperty(value = "任务编号")
	private String jobNo;



	public String getJobNo() {
		return jobNo;
	}

	public void setJobNo(String jobNo) {
		this.jobNo = jobNo;
	}

	public String getFileType() {
		return fileType;
	}

	public void setFileType(String fileType) {
		this.fileType = fileType;
	}

	public String getDisplay() {
		return display;
	}
	public void setDisplay(String display) {
		this.display = display;
	}

	public String getProcCode() {
		return procCode;
	}
	public void setProcCode(String procCode) {
		this.procCode = procCode;
	}
	public String getLoginOrgCode() {
		return loginOrgCode;
	}
	public void setLoginOrgCode(String loginOrgCode) {
		this.loginOrgCode = loginOrgCode;
	}
	public String getLoginUserName() {
		return loginUserName;
	}
	public void setLoginUserName(String loginUserName) {
		this.loginUserName = loginUserName;
	}
	public Long getLoginUserId() {
		return loginUserId;
	}
	public void setLoginUserId(Long loginUserId) {
		this.loginUserId = loginUserId;
	}
	public String getTimeType() {
		return timeType;
	}
	public void setTimeType(String timeType) {
		this.timeType = timeType;
	}
	public String getFileName() {
		return fileName;
	}
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	public String getFlieType() {
		return flieType;
	}
	public void setFlieType(String flieType) {
		this.flieType = flieType;
	}
	public Long getIdentity() {
		return identity;
	}

	public void setIdentity(Long identity) {
		this.identity = identity;
	}
}
