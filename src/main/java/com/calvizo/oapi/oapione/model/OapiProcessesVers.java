/*
 * Maps one row of t_rpa_process_vers through MyBatis-Plus, describing a single version of a
 * process. A row holds its code, version string, file path and size, developer, owner, department
 * code and name, activity flag, release time, notes and workflow status. The class is a plain data
 * holder: each private field has its own getter and setter, with no checks or derived values. Two
 * string constants give column names for the version-note and process-code fields.
 */
package com.calvizo.oapi.oapione.model;

import com.baomidou.mybatisplus.annotation.TableName;
import com.calvizo.common.base.model.OapiEntity;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.sql.Timestamp;

/**
 *  流程版本表
 * t_rpa_process_vers
 */
@TableName("t_rpa_process_vers")
@ApiModel(value = "机器人流程版本表")
public class OapiProcessesVers extends OapiEntity {

	/**
	 * Fixes the Java serialization version. Changing it makes earlier serialized instances
	 * unreadable.
	 */
	private static final long serialVersionUID = -8051878656663619734L;

	/**
	 * 设计器修改时间
	 */
	@ApiModelProperty(value = "设计器修改时间")
	private String proChange;

	/**
	 * 流程名称
	 */
	@ApiModelProperty(value = "流程名称")
	private String procName;

	/**
	 * 部门编号
	 */
	@ApiModelProperty(value = "部门编号")
	private String orgCode;

	/**
	 * 流程编号
	 */
	@ApiModelProperty(value = "流程编号")
	private String procCode;

	/**
	 * 流程文件路径
	 */
	@ApiModelProperty(value = "流程文件路径")
	private String procFile;

	/**
	 * 流程版本
	 */
	@ApiModelProperty(value = "流程版本")
	private String procVer;

	/**
	 * 文件大小
	 */
	@ApiModelProperty(value = "文件大小")
	private Long fileSize;

	/**
	 * 开发者用户名
	 */
	@ApiModelProperty(value = "开发者用户名")
	private String developerUser;

	/**
	 * 所有者id
	 */
	@ApiModelProperty(value = "所有者id")
	private Long owberUserId;

	/**
	 * 所有者名
	 */
	@ApiModelProperty(value = "所有者名")
	private String owberUser;

	/**
	 * 是否活动true/false
	 */
	@ApiModelProperty(value = "是否活动true/false")
	private Boolean isActivity;

	/**
	 * 版本发布时间
	 */
	@ApiModelProperty(value = "版本发布时间")
	private Timestamp publishTime;

	/**
	 * 流程描述
	 */
	@ApiModelProperty(value = "流程描述")
	private String procDesc;
	/**
	 * 版本说明
	 */
	@ApiModelProperty(value = "版本说明")
	private String verExplain;
	/**
	 * 状态（工作流状态） edit编辑中 pre_release待发布 release已发布 deleted已删除
	 */
	@ApiModelProperty(value = "状态（工作流状态） edit编辑中 pre_release待发布 release已发布deleted已删除")
	private String workStatus;

	/**
	 * 部门名称
	 */
	@ApiModelProperty(value = "部门名称")
	private String curOrgName;
	
	/**
	 * 状态上次修改时间
	 */
	@ApiModelProperty(value = "状态上次修改时间")
	private Timestamp statusCtime;

	/**
	 * Frameworks that instantiate by reflection and then call the setters need this no-argument
	 * constructor.
	 */
	public OapiProcessesVers() {
	}
	public String getCurOrgName() {
		return curOrgName;
	}

	public void setCurOrgName(String curOrgName) {
		this.curOrgName = curOrgName;
	}

	/**
	 * This is kept as a String, not a Timestamp, so the designer's text is stored and returned
	 * unparsed.
	 */
	public String getProChange() {
		return proChange;
	}

	public void setProChange(String proChange) {
		this.proChange = proChange;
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

	public Long getOwberUserId() {
		return owberUserId;
	}

	public void setOwberUserId(Long owberUserId) {
		this.owberUserId = owberUserId;
	}

	public String getOwberUser() {
		return owberUser;
	}

	public void setOwberUser(String owberUser) {
		this.owberUser = owberUser;
	}

	public String getVerExplain() {
		return verExplain;
	}

	public void setVerExplain(String verExplain) {
		this.verExplain = verExplain;
	}

	public String getWorkStatus() {
		return workStatus;
	}

	public void setWorkStatus(String workStatus) {
		this.workStatus = workStatus;
	}

	public String getDeveloperUser() {
		return developerUser;
	}

	public void setDeveloperUser(String developerUser) {
		this.developerUser = developerUser;
	}

	/**
	 * Because the accessors are named getIsActivity and setIsActivity, Jackson exposes the
	 * property as isActivity. The Boolean can be null, so unboxing it to boolean needs a null
	 * check.
	 */
	public Boolean getIsActivity() {
		return isActivity;
	}

	public void setIsActivity(Boolean activity) {
		isActivity = activity;
	}

	public String getProcCode() {
		return procCode;
	}

	public void setProcCode(String procCode) {
		this.procCode = procCode;
	}

	public String getProcFile() {
		return procFile;
	}

	public void setProcFile(String procFile) {
		this.procFile = procFile;
	}

	/**
	 * The version is a String, so it compares as text: "10" orders before "9".
	 */
	public String getProcVer() {
		return procVer;
	}

	public void setProcVer(String procVer) {
		this.procVer = procVer;
	}

	public String getProcDesc() {
		return procDesc;
	}

	public void setProcDesc(String procDesc) {
		this.procDesc = procDesc;
	}

	public Timestamp getPublishTime() {
		return publishTime;
	}

	public void setPublishTime(Timestamp publishTime) {
		this.publishTime = publishTime;
	}

	public Timestamp getStatusCtime() {
		return statusCtime;
	}

	public void setStatusCtime(Timestamp statusCtime) {
		this.statusCtime = statusCtime;
	}

	public Long getFileSize() {
		return fileSize;
	}

	public void setFileSize(Long fileSize) {
		this.fileSize = fileSize;
	}
	/**
	 * These are the upper-case underscore forms of the verExplain and procCode field names, which
	 * match the columns produced by camel-to-underscore mapping.
	 */
	public static final String VER_EXPLAIN = "VER_EXPLAIN";
	public static final String PROC_CODE = "PROC_CODE";
}
