/*
 * Gathers the filters, flags and extra values that a process listing request can carry: process
 * id, name, status and code, department and owner filters, collection markers, an export format,
 * run flags, a JSON parameter string, a version and authorised departments. Every field is a plain
 * holder. The only logic is in the Boolean defaults and in the getExportType override, which ties
 * this class's export format into ISearchEntityVo.
 */
package com.calvizo.rpa.model.vo;

import com.calvizo.common.base.model.vo.ISearchEntityVo;

import io.swagger.annotations.ApiModelProperty;

import java.util.List;

public class ProcessesVo extends ISearchEntityVo {
	
	/** 工作流状态：除去已删除 */
    public static final String WORK_STATUS_EXCEPT_DELETED = "exceptDeleted";
	
	@ApiModelProperty(value = "流程id")
	private Long proId;

	@ApiModelProperty(value = "流程名")
	private String procName;

	@ApiModelProperty(value = "流程状态")
	private String workStatus;

	@ApiModelProperty(value = "流程编号")
	private String procCode;

	@ApiModelProperty(value = "所属部门编号")
	private String orgCode;

	@ApiModelProperty(value = "开发者用户名")
	private String developerUser;

	@ApiModelProperty(value = "所有者用户Id")
	private Long owberUserId;

	@ApiModelProperty(value = "所有者用户名")
	private String owberUser;

	/**
	 * searchCode has the same annotation text as orgCode but is its own field, so a query may set
	 * either without affecting the other.
	 */
	@ApiModelProperty(value = "所属部门编号")
	private String searchCode;

	/**
	 * The setter stores the caller's list itself rather than a copy, so later changes to that list
	 * show through getOrgAndUserList; a null list stays null.
	 */
	@ApiModelProperty(value = "部门编号和用户集合")
	private List<String> orgAndUserList;
	
	/**
	 * isCollection and collection are both Strings with separate accessors; setting one leaves the
	 * other untouched.
	 */
	private String isCollection;

	private Long idenId;

	private Long menuId;

	@ApiModelProperty(value = "时间类型")
	private String timeType;

	private String curName;

	private String userName;

	private Long userId;

	@ApiModelProperty(value = "导出格式")
	private String exportType;

	@ApiModelProperty(value = "是否助手")
	private Boolean isAssistant = Boolean.FALSE;

	@ApiModelProperty(value = "是否开机启动")
	private Boolean isStartUp = Boolean.FALSE;

	@ApiModelProperty(value = "参数")
	private String jsonString;

	@ApiModelProperty(value = "流程版本")
	private String procVer;

	/**
	 * oapiUse is a Boolean with no default, so it is null until set, unlike isAssistant and
	 * isStartUp.
	 */
	@ApiModelProperty(value = "流程版本")
	private Boolean oapiUse;

	@ApiModelProperty(value = "是否收藏")
	private String collection;

	@ApiModelProperty(value = "授权部门")
	private List<String> authorizeDepartment;

	public Long getProId() {
		return proId;
	}

	public void setProId(Long proId) {
		this.proId = proId;
	}

	public Boolean getOapiUse() {
		return oapiUse;
	}

	public void setOapiUse(Boolean oapiUse) {
		this.oapiUse = oapiUse;
	}

	public String getIsCollection() {
		return isCollection;
	}

	public void setIsCollection(String isCollection) {
		this.isCollection = isCollection;
	}

	public Long getIdenId() {
		return idenId;
	}

	public void setIdenId(Long idenId) {
		this.idenId = idenId;
	}

	public String getJsonString() {
		return jsonString;
	}

	public void setJsonString(String jsonString) {
		this.jsonString = jsonString;
	}

	public String getProcVer() {
		return procVer;
	}

	public void setProcVer(String procVer) {
		this.procVer = procVer;
	}

	public String getCollection() {
		return collection;
	}

	public void setCollection(String collection) {
		this.collection = collection;
	}

	/**
	 * Overrides the ISearchEntityVo getter, so through dynamic dispatch, code holding this object
	 * as an ISearchEntityVo gets the exportType stored here.
	 */
	@Override
	public String getExportType() {
		return exportType;
	}

	public void setExportType(String exportType) {
		this.exportType = exportType;
	}

	public Long getMenuId() {
		return menuId;
	}

	public void setMenuId(Long menuId) {
		this.menuId = menuId;
	}

	public List<String> getOrgAndUserList() {
		return orgAndUserList;
	}

	public void setOrgAndUserList(List<String> orgAndUserList) {
		this.orgAndUserList = orgAndUserList;
	}

	public String getTimeType() {
		return timeType;
	}

	public void setTimeType(String timeType) {
		this.timeType = timeType;
	}

	public Long getOwberUserId() {
		return owberUserId;
	}

	public void setOwberUserId(Long owberUserId) {
		this.owberUserId = owberUserId;
	}

	public String getProcCode() {
		return procCode;
	}

	public void setProcCode(String procCode) {
		this.procCode = procCode;
	}

	public String getWorkStatus() {
		return workStatus;
	}

	public void setWorkStatus(String workStatus) {
		this.workStatus = workStatus;
	}

	public String getProcName() {
		return procName;
	}

	public void setProcName(String procName) {
		this.procName = procName;
	}

	public String getOrgCode() {
		return orgCode;
	}

	public void setOrgCode(String orgCode) {
		this.orgCode = orgCode;
	}

	public String getDeveloperUser() {
		return developerUser;
	}

	public void setDeveloperUser(String developerUser) {
		this.developerUser = developerUser;
	}

	public String getOwberUser() {
		return owberUser;
	}

	public void setOwberUser(String owberUser) {
		this.owberUser = owberUser;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getCurName() {
		return curName;
	}

	public void setCurName(String curName) {
		this.curName = curName;
	}

	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}

	public String getSearchCode() {
		return searchCode;
	}

	public void setSearchCode(String searchCode) {
		this.searchCode = searchCode;
	}

	public Boolean getIsAssistant() {
		return isAssistant;
	}

	public void setIsAssistant(Boolean assistant) {
		isAssistant = assistant;
	}

	public Boolean getIsStartUp() {
		return isStartUp;
	}

	public void setIsStartUp(Boolean startUp) {
		isStartUp = startUp;
	}

	public List<String> getAuthorizeDepartment() {
		return authorizeDepartment;
	}

	/**
	 * Like setOrgAndUserList, this keeps the passed list by reference.
	 */
	public void setAuthorizeDepartment(List<String> authorizeDepartment) {
		this.authorizeDepartment = authorizeDepartment;
	}
}
