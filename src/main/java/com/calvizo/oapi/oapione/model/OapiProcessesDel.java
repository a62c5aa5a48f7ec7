/*
 * Holds one row of t_rpa_process_del, which MyBatis-Plus maps this entity to, with a process's
 * code, name, file path, developer, owner, department, timeouts, retry count, icon, keywords and
 * workflow status. Each private field is reached only through its own getter and setter, and no
 * logic sits between them. The length limits on name, description and keywords are checked only
 * when a validator runs with the AddGroup group. Both timestamps go to and from JSON in the
 * pattern yyyy-MM-dd HH:mm:ss in UTC+8. curName is excluded from the table mapping, so it exists
 * only in memory and in JSON.
 */
package com.calvizo.oapi.oapione.model;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;
import com.fasterxml.jackson.annotation.JsonFormat;
import com.calvizo.common.base.model.OapiEntity;
import com.calvizo.common.validator.group.AddGroup;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.sql.Timestamp;

import org.hibernate.validator.constraints.Length;

/**
 *
 * 流程删除表
 * t_rpa_process_del
 */

@TableName("t_rpa_process_del")
@ApiModel(value="流程删除表")
public class OapiProcessesDel extends OapiEntity {


	/**
	 * 流程编号
	 */
	@ApiModelProperty(value="流程编号")
	private String procCode;

	/**
	 * 流程名
	 */
	@ApiModelProperty(value="流程名")
	@Length(max=30,message = "流程名长度不能超过30",groups = {AddGroup.class})
	private String procName;

	/**
	 * 流程文件路径
	 */
	@ApiModelProperty(value="流程文件")
	private String procFile;

	/**
	 * 开发者用户名
	 */
	@ApiModelProperty(value="开发者用户名")
	private String developerUser;

	/**
	 * 所有者用户id
	 */
	@ApiModelProperty(value="所有者用户id")
	private Long owberUserId;
	/**
	 * 所有者用户名
	 */
	@ApiModelProperty(value="所有者用户名")
	private String owberUser;
	/**
	 * 所属部门编号
	 */
	@ApiModelProperty(value="所属部门编号")
	private String orgCode;

	/**
	 * 所属部门
	 */
	@ApiModelProperty(value="所属部门")
	@TableField(exist = false)
	private String curName;

	/**
	 * 版本发布时间
	 */
	@ApiModelProperty(value = "版本发布时间")
	@JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
	private Timestamp publishTime;

	/**
	 * 流程描述
	 */
	@ApiModelProperty(value="流程描述")
	@Length(max=254,message = "流程简介长度不能超过254",groups = {AddGroup.class})
	private String procDesc;
	/**
	 *等待超时时长(分钟）
	 */
	@ApiModelProperty(value="等待超时时长(分钟）")
	private Integer pendingTimeout;
	/**
	 *运行超时时长(分钟）
	 */
	@ApiModelProperty(value="运行超时时长(分钟）")
	private Integer runningTimeout;
	/**
	 * 人工执行耗时，分钟
	 */
	@ApiModelProperty(value = "人工执行耗时，分钟")
	private Integer handDoMin;
	/**
	 * 自动停止市场，分钟
	 */
	@ApiModelProperty(value = "自动停止市场，分钟")
	private Integer autoStopTime;
	/**
	 * 失败重试次数
	 */
	@ApiModelProperty(value = "失败重试次数")
	private Integer failTryTimes;
	/**
	 * 图标名称
	 */
	@ApiModelProperty(value = "图标名称")
	private String procIcon;
	/**
	 * 关键字多个用空格
	 */
	@ApiModelProperty(value = "关键字多个用空格")
	@Length(max=254,message = "关键字长度不能超过254",groups = {AddGroup.class})
	private String keyWords;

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
	 * A public no-argument constructor lets Jackson and MyBatis create an empty instance by
	 * reflection and then fill it through the setters.
	 */
	public OapiProcessesDel() {
	}

	public String getProcCode() {
		return procCode;
	}

	public void setProcCode(String procCode) {
		this.procCode = procCode;
	}

	public String getProcName() {
		return procName;
	}

	public void setProcName(String procName) {
		this.procName = procName;
	}

	public String getProcFile() {
		return procFile;
	}

	public void setProcFile(String procFile) {
		this.procFile = procFile;
	}

	public String getDeveloperUser() {
		return developerUser;
	}

	public void setDeveloperUser(String developerUser) {
		this.developerUser = developerUser;
	}

	/**
	 * This is a boxed Long, so it may be null. It is set independently of owberUser, and nothing
	 * keeps the id and the name consistent.
	 */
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

	public String getOrgCode() {
		return orgCode;
	}

	public void setOrgCode(String orgCode) {
		this.orgCode = orgCode;
	}

	/**
	 * Because of exist = false, MyBatis-Plus leaves this field out of the SQL it generates. After
	 * a generated select it stays null until code sets it.
	 */
	public String getCurName() {
		return curName;
	}

	public void setCurName(String curName) {
		this.curName = curName;
	}

	/**
	 * Jackson writes this as yyyy-MM-dd HH:mm:ss in UTC+8. The pattern has no fraction part, so a
	 * value carrying 500 ms loses those milliseconds on a JSON round trip.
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

	/**
	 * No length check happens here. The 254-character limit runs only when validating with
	 * AddGroup, so other paths pass text to the database unchecked.
	 */
	public void setProcDesc(String procDesc) {
		this.procDesc = procDesc;
	}

	/**
	 * This is a boxed Integer, so it may be null as well as 0. Code that unboxes it must handle
	 * null.
	 */
	public Integer getPendingTimeout() {
		return pendingTimeout;
	}

	public void setPendingTimeout(Integer pendingTimeout) {
		this.pendingTimeout = pendingTimeout;
	}

	public Integer getRunningTimeout() {
		return runningTimeout;
	}

	public void setRunningTimeout(Integer runningTimeout) {
		this.runningTimeout = runningTimeout;
	}

	public Integer getHandDoMin() {
		return handDoMin;
	}

	public void setHandDoMin(Integer handDoMin) {
		this.handDoMin = handDoMin;
	}

	public Integer getAutoStopTime() {
		return autoStopTime;
	}

	public void setAutoStopTime(Integer autoStopTime) {
		this.autoStopTime = autoStopTime;
	}

	public Integer getFailTryTimes() {
		return failTryTimes;
	}

	public void setFailTryTimes(Integer failTryTimes) {
		this.failTryTimes = failTryTimes;
	}

	public String getProcIcon() {
		return procIcon;
	}

	public void setProcIcon(String procIcon) {
		this.procIcon = procIcon;
	}

	public String getKeyWords() {
		return keyWords;
	}

	/**
	 * The value is kept as one string, and the 254 limit counts the separators too. For example,
	 * three 84-character keywords joined by two spaces total 254 and pass.
	 */
	public void setKeyWords(String keyWords) {
		this.keyWords = keyWords;
	}

	/**
	 * This is a plain string. Nothing here restricts it to the four values listed on the field.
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
	 * setWorkStatus does not touch this field, so the status and its change time stay in step only
	 * if the caller sets both.
	 */
	public void setStatusCtime(Timestamp statusCtime) {
		this.statusCtime = statusCtime;
	}

}
