/*
 * Maps one row of t_rpa_process_vers_del through MyBatis-Plus, holding a process version's code,
 * file, version, size, developer, activity flag, release and status times, notes and workflow
 * status. It also carries run count, error count, last run time, process name, owner, user id,
 * newest version, schedule count and a newest flag. All of these extra fields are marked exist =
 * false, so MyBatis-Plus leaves them out of the SQL it generates and they travel only in memory
 * and in JSON. Each field is reached through a plain getter and setter pair with no logic.
 */
package com.calvizo.oapi.oapione.model;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;
import com.fasterxml.jackson.annotation.JsonFormat;
import com.calvizo.common.base.model.OapiEntity;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.sql.Timestamp;

/**
 *  流程版本删除表
 * t_rpa_process_vers_del
 */
@TableName("t_rpa_process_vers_del")
@ApiModel(value = "流程版本删除表")
public class OapiProcessesVersDel extends OapiEntity {

	/**
	 * Fixes the Java serialization version. Changing it breaks the reading of instances serialized
	 * earlier.
	 */
	private static final long serialVersionUID = -8051878656663619734L;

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
	 * 是否活动true/false
	 */
	@ApiModelProperty(value = "是否活动true/false")
	private Boolean isActivity;

	/**
	 * 版本发布时间
	 */
	@ApiModelProperty(value = "版本发布时间")
	@JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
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
	 * 状态上次修改时间
	 */
	@ApiModelProperty(value = "状态上次修改时间")
	@JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
	private Timestamp statusCtime;
	/**
	 * 运行次数
	 */
	@ApiModelProperty(value = "运行次数")
	@TableField(exist = false)
	private String runCount;
	/**
	 * 运行异常次数
	 */
	@ApiModelProperty(value = "异常次数")
	@TableField(exist = false)
	private String errerCount;
	/**
	 * 最后一次运行时间
	 */
	@ApiModelProperty(value = "最后运行时间")
	@TableField(exist = false)
	private String lastRunTime;
	/**
	 * 流程名称
	 */
	@ApiModelProperty(value = "流程名称")
	@TableField(exist = false)
	private String procName;

	/**
	 * 所有者id
	 */
	@ApiModelProperty(value = "所有者id")
	@TableField(exist = false)
	private Long owberUserId;

	/**
	 * 所有者名
	 */
	@ApiModelProperty(value = "所有者名")
	@TableField(exist = false)
	private String owberUser;

	/**
	 * This field is not mapped to a column, so generated queries never fill it.
	 */
	@ApiModelProperty(value = "用户id")
	@TableField(exist = false)
	private Long userId;
	/**
	 * 最新版本
	 */
	@ApiModelProperty(value = "最新版本")
	@TableField(exist = false)
	private Integer newVer;
	/**
	 * 调度数
	 */
	@ApiModelProperty(value = "调度数")
	@TableField(exist = false)
	private Integer schedule;

	/**
	 * This field is not mapped. As a Boolean it can be null as well as true or false.
	 */
	@ApiModelProperty(value = "是否最新")
	@TableField(exist = false)
	private Boolean isNew;

	/**
	 * The no-argument constructor lets Jackson and MyBatis build an empty instance before they
	 * call the setters.
	 */
	public OapiProcessesVersDel() {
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

	public String getProcVer() {
		return procVer;
	}

	public void setProcVer(String procVer) {
		this.procVer = procVer;
	}

	public Long getFileSize() {
		return fileSize;
	}

	public void setFileSize(Long fileSize) {
		this.fileSize = fileSize;
	}

	public String getDeveloperUser() {
		return developerUser;
	}

	public void setDeveloperUser(String developerUser) {
		this.developerUser = developerUser;
	}

	/**
	 * Jackson derives the JSON name activity from this getActivity and setActivity pair, not
	 * isActivity. Renaming the accessors changes that key.
	 */
	public Boolean getActivity() {
		return isActivity;
	}

	public void setActivity(Boolean activity) {
		isActivity = activity;
	}

	/**
	 * The value is rendered in UTC+8 whatever the server's zone is. For example, a moment at 16:00
	 * UTC is written as 00:00 on the following day.
	 */
	public Timestamp getPublishTime() {
		return publishTime;
	}

	public void setPublishTime(Timestamp publishTime) {
		this.publishTime = publishTime;
	}

	public String getProcDesc() {
		return procDesc;
	}

	public void setProcDesc(String procDesc) {
		this.procDesc = procDesc;
	}

	public String getVerExplain() {
		return verExplain;
	}

	public void setVerExplain(String verExplain) {
		this.verExplain = verExplain;
	}

	/**
	 * This is a free-form string. No code here limits it to the listed workflow values.
	 */
	public String getWorkStatus() {
		return workStatus;
	}

	public void setWorkStatus(String workStatus) {
		this.workStatus = workStatus;
	}

	public Timestamp getStatusCtime() {
		return statusCtime;
	}

	/**
	 * setWorkStatus leaves this field alone, so the caller must keep the status and its change
	 * time in step.
	 */
	public void setStatusCtime(Timestamp statusCtime) {
		this.statusCtime = statusCtime;
	}

	/**
	 * The count is held as a String, so arithmetic needs parsing first. Integer.parseInt throws on
	 * null or on non-digit text.
	 */
	public String getRunCount() {
		return runCount;
	}

	public void setRunCount(String runCount) {
		this.runCount = runCount;
	}

	public String getErrerCount() {
		return errerCount;
	}

	public void setErrerCount(String errerCount) {
		this.errerCount = errerCount;
	}

	public String getLastRunTime() {
		return lastRunTime;
	}

	public void setLastRunTime(String lastRunTime) {
		this.lastRunTime = lastRunTime;
	}

	public String getProcName() {
		return procName;
	}

	public void setProcName(String procName) {
		this.procName = procName;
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

	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}

	/**
	 * This is an Integer, while procVer is a String. Comparing the two needs a conversion on one
	 * side.
	 */
	public Integer getNewVer() {
		return newVer;
	}

	public void setNewVer(Integer newVer) {
		this.newVer = newVer;
	}

	public Integer getSchedule() {
		return schedule;
	}

	public void setSchedule(Integer schedule) {
		this.schedule = schedule;
	}

	/**
	 * Jackson derives the JSON name new from getNew and setNew, not isNew.
	 */
	public Boolean getNew() {
		return isNew;
	}

	public void setNew(Boolean aNew) {
		isNew = aNew;
	}

	/**
	 * This is the upper-case underscore form of the verExplain field name, matching its column
	 * under camel-to-underscore mapping.
	 */
	public static final String VER_EXPLAIN = "VER_EXPLAIN";
}
