/*
 * Represents a task queue in t_rpa_queues with its name, capacity, retry count, description, robot
 * number and alias, department and a timeout in minutes. orgName, orgId, agentNo and agentInfo are
 * not columns, so MyBatis-Plus generated SQL neither reads nor writes them, and they hold values
 * only when set in code. agentInfo maps Long keys to AgentVo entries. The range limits on capacity
 * and retries appear only in comments and docs; the setters accept any value, including null.
 */
package com.calvizo.rpa.model;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;
import com.calvizo.common.base.model.ISearchEntity;
import com.calvizo.rpa.model.vo.AgentVo;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Map;

/**
 * @describe 流程执行队列实体类
 */
@ApiModel("queue信息")
@TableName("t_rpa_queues")
public class RpaQueue extends ISearchEntity {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Upper-case column names for robotsNo, agentAlias and queueName, matching the default
	 * camel-to-snake mapping apart from letter case.
	 */
	public static final String ROBOTS_NO = "ROBOTS_NO";
	public static final String AGENT_ALIAS = "AGENT_ALIAS";
	public static final String QUEUE_NAME = "QUEUE_NAME";

	/**
	 * 任务空间名
	 */
	@ApiModelProperty("任务空间名")
	private String queueName;
	/**
	 * 空间最大数 0~10000
	 */
	@ApiModelProperty("空间最大数 0~10000")
	private Long queueMaxItems;

	/**
	 * 失败尝试次数 0~99999
	 */
	@ApiModelProperty("失败尝试次数 0~99999")
	private Integer failTryTimes;
	/**
	 * 任务空间描述
	 */
	@ApiModelProperty("任务空间描述")
	private String queueDesc;
	/**
	 * 机器人编号
	 */
	@ApiModelProperty("机器人编号")
	private String robotsNo;
	/**
	 * 机器人别名
	 */
	@ApiModelProperty("机器人别名")
	private String agentAlias;
	/**
	 * 所属部门编号
	 */
	@ApiModelProperty("所属部门编号")
	private String orgCode;

	/**
	 * 机器人编号
	 */
	@ApiModelProperty("机器人编号")
	@TableField(exist=false)
	private String agentNo;

	/**
	 * Not stored; orgCode is the column that ties the queue to a department, and this name exists
	 * beside it only in memory.
	 */
	@ApiModelProperty("部门名称")
	@TableField(exist=false)
	private String orgName;
	
	/**
	 * 部门id
	 */
	@ApiModelProperty("部门id")
	@TableField(exist = false)
	private Long orgId;

	/**
	 * A Long count of minutes; for example 90 means an hour and a half, and no conversion to other
	 * units happens here.
	 */
	@ApiModelProperty("超时时间，单位分钟")
	private Long timeOut;

	/**
	 * Excluded from SQL by exist = false and null unless a caller fills it, so readers must check
	 * before iterating.
	 */
	@TableField(exist=false)
	private Map<Long,AgentVo> agentInfo;

	public Map<Long,AgentVo> getAgentInfo() {
		return agentInfo;
	}

	public void setAgentInfo(Map<Long,AgentVo> agentInfo) {
		this.agentInfo = agentInfo;
	}

	public String getQueueName() {
		return queueName;
	}

	public void setQueueName(String queueName) {
		this.queueName = queueName;
	}

	/**
	 * queueMaxItems is a Long and failTryTimes an Integer, so both come back null when their
	 * columns are null, and unboxing them in comparisons would throw NullPointerException.
	 */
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

	public Long getTimeOut() {
		return timeOut;
	}

	public void setTimeOut(Long timeOut) {
		this.timeOut = timeOut;
	}
}
