/*
 * Carries queue search and edit data: queue settings, robot, department, process and item fields,
 * plus a free-text queryAll and a status. Every field is a nullable boxed or String value with a
 * plain getter and setter, and nothing is checked or converted here. It extends ISearchEntityVo
 * and overrides its two default-sort methods so that queue_name ascending is the default order.
 * The @ApiModelProperty labels only document fields for Swagger.
 */
package com.calvizo.rpa.model.vo;

import com.calvizo.common.base.model.vo.ISearchEntityVo;

import io.swagger.annotations.ApiModelProperty;

public class RpaQueueVo extends ISearchEntityVo {

	/**
	 * Matters only for Java serialization: keeping this value fixed lets previously serialized
	 * instances still be read, while changing it makes them fail to deserialize.
	 */
	private static final long serialVersionUID = -6475240939430674363L;

	@ApiModelProperty(value = "任务空间名")
	private String queueName; // 任务空间名

	@ApiModelProperty(value = "空间最大数 0~10000")
	private Long queueMaxItems; // 空间最大数 0~10000

	@ApiModelProperty(value = "失败尝试次数 0~99999")
	private Integer failTryTimes; // 失败尝试次数

	@ApiModelProperty(value = "任务空间描述")
	private String queueDesc; // 任务空间描述

	@ApiModelProperty(value = "机器人编号")
	private String robotsNo; // 机器人编号

	@ApiModelProperty(value = "机器人别名")
	private String agentAlias; // 机器人别名

	@ApiModelProperty(value = "所属部门编号")
	private String orgCode; // 所属部门编号

	/**
	 * Shares the label of robotsNo above but is a separate field; setting one never changes the
	 * other.
	 */
	@ApiModelProperty(value = "机器人编号")
	private String agentNo; // 机器人编号

	@ApiModelProperty(value = "部门名称")
	private String orgName; // 部门名称

	@ApiModelProperty(value = "部门id")
	private Long orgId; // 部门id

	@ApiModelProperty(value = "流程名")
	private String procName; // 流程名

	@ApiModelProperty(value = "动作")
	private String action; // 动作

	@ApiModelProperty(value = "综合查询")
	private String queryAll; // 综合查询

	@ApiModelProperty(value = "状态")
	private String status; // 状态

	@ApiModelProperty(value = "数据编号")
	private String itemNo; // 数据编号

	@ApiModelProperty(value = "超时时间，单位分钟")
	private Long timeOut; // 超时时间，单位分钟

	public Long getTimeOut() {
		return timeOut;
	}

	public void setTimeOut(Long timeOut) {
		this.timeOut = timeOut;
	}

	@Override
	public String defaultSortField() {
		return "queue_name";
	}

	@Override
	public String defaultSortType() {
		return "asc";
	}

	public String getQueueName() {
		return queueName;
	}

	public void setQueueName(String queueName) {
		this.queueName = queueName;
	}

	public Long getQueueMaxItems() {
		return queueMaxItems;
	}

	public void setQueueMaxItems(Long queueMaxItems) {
		this.queueMaxItems = queueMaxItems;
	}

	public Integer getFailTryTimes() {
		return failTryTimes;
	}

	public void setFailTryTimes(Integer failTryTimes) {
		this.failTryTimes = failTryTimes;
	}

	public String getQueueDesc() {
		return queueDesc;
	}

	public void setQueueDesc(String queueDesc) {
		this.queueDesc = queueDesc;
	}

	public String getRobotsNo() {
		return robotsNo;
	}

	public void setRobotsNo(String robotsNo) {
		this.robotsNo = robotsNo;
	}

	public String getAgentAlias() {
		return agentAlias;
	}

	public void setAgentAlias(String agentAlias) {
		this.agentAlias = agentAlias;
	}

	public String getOrgCode() {
		return orgCode;
	}

	public void setOrgCode(String orgCode) {
		this.orgCode = orgCode;
	}

	public String getAgentNo() {
		return agentNo;
	}

	public void setAgentNo(String agentNo) {
		this.agentNo = agentNo;
	}

	public String getOrgName() {
		return orgName;
	}

	public void setOrgName(String orgName) {
		this.orgName = orgName;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public String getProcName() {
		return procName;
	}

	public void setProcName(String procName) {
		this.procName = procName;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public String getQueryAll() {
		return queryAll;
	}

	public void setQueryAll(String queryAll) {
		this.queryAll = queryAll;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getItemNo() {
		return itemNo;
	}

	public void setItemNo(String itemNo) {
		this.itemNo = itemNo;
	}

}
