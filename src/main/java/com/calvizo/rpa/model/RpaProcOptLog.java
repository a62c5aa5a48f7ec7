/*
 * Records one operation on a process in t_rpa_proc_opt_log: the process name, code and version, a
 * target type, the operation kind and description, and the operator with department. It also holds
 * a reason, the owberUser pair, the developer, a Long time value and the process's own department.
 * Unlike the file log entity, its fields carry no @ApiModelProperty, so the Swagger docs list them
 * without descriptions. Every field is a column, and getters and setters only copy values, so
 * nothing is checked on the way in.
 */
package com.calvizo.rpa.model;

import com.baomidou.mybatisplus.annotation.TableName;
import com.calvizo.common.base.model.ISearchEntity;

import io.swagger.annotations.ApiModel;

@ApiModel("操作日志表")
@TableName("t_rpa_proc_opt_log")
public class RpaProcOptLog extends ISearchEntity {

	/**
	 * Compared by Java on deserialization; changing it makes older serialized forms unreadable.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * 流程名称
	 */
	private String procName;
	/**
	 * 流程编号
	 */
	private String procCode;
	/**
	 * 流程版本
	 */
	private String procVer;
	/**
	 * target_type
	 */
	private String targetType;
	/**
	 * 操作类别
	 */
	private String optType;
	/**
	 * 操作描述
	 */
	private String optDesc;
	/**
	 * 操作人id
	 */
	private Long optUserId;

	/**
	 * 操作人名称
	 */
	private String optUserName;
	/**
	 * 操作人部门编号
	 */
	private String optOrgCode;
	/**
	 * 操作人部门名称
	 */
	private String optOrgName;
	
	/**
	 * 操作原因
	 */
	private String reasonDesc;
	/**
	 * 所有者id
	 */
	private Long owberUserId;
	/**
	 * 所有者
	 */
	private String owberUser;
	/**
	 * 开发者
	 */
	private String developerUser;
	
	/**
	 * 操作时间转换的时间戳
	 */
	private Long authTime;
	/**
	 * 流程部门编号
	 */
	private String orgCode;
	/**
	 * 流程所在部门
	 */
	private String curOrgName;

	public String getProcName() {
		return procName;
	}

	public String getProcCode() {
		return procCode;
	}

	public String getProcVer() {
		return procVer;
	}

	public String getTargetType() {
		return targetType;
	}

	public String getOptType() {
		return optType;
	}


	public Long getOptUserId() {
		return optUserId;
	}

	public void setOptUserId(Long optUserId) {
		this.optUserId = optUserId;
	}

	public String getOptUserName() {
		return optUserName;
	}

	public void setOptUserName(String optUserName) {
		this.optUserName = optUserName;
	}


	public String getOptOrgCode() {
		return optOrgCode;
	}

	public void setOptOrgCode(String optOrgCode) {
		this.optOrgCode = optOrgCode;
	}

	public String getOptOrgName() {
		return optOrgName;
	}

	public void setOptOrgName(String optOrgName) {
		this.optOrgName = optOrgName;
	}

	public String getReasonDesc() {
		return reasonDesc;
	}

	public void setReasonDesc(String reasonDesc) {
		this.reasonDesc = reasonDesc;
	}

	public String getOptDesc() {
		return optDesc;
	}

	/**
	 * owberUserId and owberUser bind to the owber_user_id and owber_user columns under the default
	 * camel-to-snake naming, so renaming the fields would change the columns they map to.
	 */
	public Long getOwberUserId() {
		return owberUserId;
	}

	public String getOwberUser() {
		return owberUser;
	}

	public Long getAuthTime() {
		return authTime;
	}

	public String getOrgCode() {
		return orgCode;
	}

	/**
	 * curOrgName and orgCode describe the process's department, while optOrgName and optOrgCode
	 * describe the operator's; they are set separately, so one record can carry two different
	 * departments.
	 */
	public String getCurOrgName() {
		return curOrgName;
	}

	public void setProcName(String procName) {
		this.procName = procName;
	}

	public void setProcCode(String procCode) {
		this.procCode = procCode;
	}

	public void setProcVer(String procVer) {
		this.procVer = procVer;
	}

	public void setTargetType(String targetType) {
		this.targetType = targetType;
	}

	public void setOptType(String optType) {
		this.optType = optType;
	}

	public void setOptDesc(String optDesc) {
		this.optDesc = optDesc;
	}


	public void setOwberUserId(Long owberUserId) {
		this.owberUserId = owberUserId;
	}

	public void setOwberUser(String owberUser) {
		this.owberUser = owberUser;
	}


	public void setAuthTime(Long authTime) {
		this.authTime = authTime;
	}

	public void setOrgCode(String orgCode) {
		this.orgCode = orgCode;
	}

	public void setCurOrgName(String curOrgName) {
		this.curOrgName = curOrgName;
	}

	public String getDeveloperUser() {
		return developerUser;
	}

	public void setDeveloperUser(String developerUser) {
		this.developerUser = developerUser;
	}
	
	
	

	
}
