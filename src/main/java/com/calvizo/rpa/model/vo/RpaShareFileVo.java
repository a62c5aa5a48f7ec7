/*
 * Holds shared-file data: name, type, size in bytes, description and full path, the creator, the
 * related job, schedule, process and robot, tags, and the last operation with its time. It also
 * carries fields about the caller, such as menuId, userName, orgCode, operator and userIdList. It
 * extends ISearchEntityVo but, unlike RpaQueueVo, declares no serialVersionUID and overrides no
 * sort method, so the parent's behaviour applies as inherited. Every field is a nullable reference
 * with a plain getter and setter. The two lists are stored by plain assignment, so the caller's
 * list object itself is kept, not a copy.
 */
package com.calvizo.rpa.model.vo;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.calvizo.common.base.model.vo.ISearchEntityVo;

import io.swagger.annotations.ApiModelProperty;

import java.sql.Timestamp;
import java.util.List;

public class RpaShareFileVo extends ISearchEntityVo {

	@ApiModelProperty(value = "文件名")
	private String fileName; // 文件名

	@ApiModelProperty(value = "文件类型")
	private String flieType; // 文件类型

	@ApiModelProperty(value = "文件大小，字节")
	private Long fileSize; // 文件大小，字节

	@ApiModelProperty(value = "文件描述")
	private String fileDesc; // 文件描述

	@ApiModelProperty(value = "创建人ID")
	private Long createUserId; // 创建人ID

	@ApiModelProperty(value = "创建人用户名")
	private String createUserName; // 创建人用户名

	@ApiModelProperty(value = "任务编号")
	private String jobNo; // 任务编号

	@ApiModelProperty(value = "调度名称")
	private String schName; // 调度名称

	@ApiModelProperty(value = "流程编号")
	private String procCode; // 流程编号

	@ApiModelProperty(value = "流程名称")
	private String procName; // 流程名称

	@ApiModelProperty(value = "使用者信息")
	private String applyUsers; // 使用者信息

	@ApiModelProperty(value = "机器人编号")
	private String agentNo; // 机器人编号

	@ApiModelProperty(value = "机器人别名")
	private String agentAlias; // 机器人别名

	@ApiModelProperty(value = "完整路径")
	private String fileAllPath; // 完整路径

	@ApiModelProperty(value = "最后操作类型")
	private String lastOperType; // 最后操作类型

	@ApiModelProperty(value = "最后操作时间")
	@JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
	private Timestamp lastOperTime; // 最后操作时间

	@ApiModelProperty(value = "登陆人身份")
	private Long menuId; // 登陆人身份

	@ApiModelProperty(value = "部门编号")
	private String orgCode; // 部门编号

	@ApiModelProperty(value = "登陆人名")
	private String userName; // 登陆人名

	@ApiModelProperty(value = "用户id集合")
	private List<Long> userIdList; // 用户id集合

	@ApiModelProperty(value = "文件ids")
	private String ids;// 文件ids

	@ApiModelProperty(value = "标签")
	private String fileTag;// 标签

	@ApiModelProperty(value = "标签集合")
	private List<String> tagList; // 标签集合

	@ApiModelProperty(value = "三联播放调用标志")
	private Long playFlag; // 三联播放调用标志

	@ApiModelProperty(value = "操作人")
	private Long operator; // 操作人

	public Long getOperator() {
		return operator;
	}

	public void setOperator(Long operator) {
		this.operator = operator;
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

	public Long getFileSize() {
		return fileSize;
	}

	public void setFileSize(Long fileSize) {
		this.fileSize = fileSize;
	}

	public String getFileDesc() {
		return fileDesc;
	}

	public void setFileDesc(String fileDesc) {
		this.fileDesc = fileDesc;
	}

	public Long getCreateUserId() {
		return createUserId;
	}

	public void setCreateUserId(Long createUserId) {
		this.createUserId = createUserId;
	}

	public String getCreateUserName() {
		return createUserName;
	}

	public void setCreateUserName(String createUserName) {
		this.createUserName = createUserName;
	}

	public String getJobNo() {
		return jobNo;
	}

	public void setJobNo(String jobNo) {
		this.jobNo = jobNo;
	}

	public String getSchName() {
		return schName;
	}

	public void setSchName(String schName) {
		this.schName = schName;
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

	public String getApplyUsers() {
		return applyUsers;
	}

	public void setApplyUsers(String applyUsers) {
		this.applyUsers = applyUsers;
	}

	public String getAgentNo() {
		return agentNo;
	}

	public void setAgentNo(String agentNo) {
		this.agentNo = agentNo;
	}

	public String getAgentAlias() {
		return agentAlias;
	}

	public void setAgentAlias(String agentAlias) {
		this.agentAlias = agentAlias;
	}

	public String getFileAllPath() {
		return fileAllPath;
	}

	public void setFileAllPath(String fileAllPath) {
		this.fileAllPath = fileAllPath;
	}

	public String getLastOperType() {
		return lastOperType;
	}

	public void setLastOperType(String lastOperType) {
		this.lastOperType = lastOperType;
	}

	public Timestamp getLastOperTime() {
		return lastOperTime;
	}

	public void setLastOperTime(Timestamp lastOperTime) {
		this.lastOperTime = lastOperTime;
	}

	public Long getMenuId() {
		return menuId;
	}

	public void setMenuId(Long menuId) {
		this.menuId = menuId;
	}

	public String getOrgCode() {
		return orgCode;
	}

	public void setOrgCode(String orgCode) {
		this.orgCode = orgCode;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public List<Long> getUserIdList() {
		return userIdList;
	}

	public void setUserIdList(List<Long> userIdList) {
		this.userIdList = userIdList;
	}

	public String getIds() {
		return ids;
	}

	public void setIds(String ids) {
		this.ids = ids;
	}

	public String getFileTag() {
		return fileTag;
	}

	public void setFileTag(String fileTag) {
		this.fileTag = fileTag;
	}

	public List<String> getTagList() {
		return tagList;
	}

	public void setTagList(List<String> tagList) {
		this.tagList = tagList;
	}

	public Long getPlayFlag() {
		return playFlag;
	}

	public void setPlayFlag(Long playFlag) {
		this.playFlag = playFlag;
	}

}
