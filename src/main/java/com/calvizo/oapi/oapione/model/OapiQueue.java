/*
 * Maps one row of t_rpa_queues through MyBatis-Plus. A row is a named task space with a maximum
 * item count, failure retry count, description, robot number and alias, department code and a
 * timeout in minutes. The Bean Validation constraints apply only when a validator runs with
 * AddGroup. queueMaxItems, failTryTimes and timeOut start at 500, 0 and 0, so an instance built by
 * the implicit constructor, or from JSON that omits them, already holds those values. agentNo,
 * orgName and orgId are not columns and travel only in memory and in JSON.
 */
package com.calvizo.oapi.oapione.model;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;
import com.calvizo.common.base.model.OapiEntity;
import com.calvizo.common.validator.group.AddGroup;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import javax.validation.constraints.Max;
import javax.validation.constraints.Min;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.Size;

@ApiModel(value = "queue信息")
@TableName("t_rpa_queues")
public class OapiQueue extends OapiEntity{
	/**
	 * Fixes the Java serialization version. Keep it unchanged to stay compatible with serialized
	 * instances.
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * 任务空间名	
	 */
	@ApiModelProperty(value = "任务空间名",required = true)
	@NotBlank(message="queueName",groups = AddGroup.class)
	private String queueName;
	/**
	 * 空间最大数	
	 */
	@ApiModelProperty(value = "空间最大数 0~10000",required = true)
	@Max(message = "空间最大数 0~10000", groups = AddGroup.class,value = 10000L)
	@Min(message = "空间最大数 0~10000", groups = AddGroup.class,value = 0L)
	private Long queueMaxItems=500L;
	/**
	 * 失败尝试次数	
	 */
	@ApiModelProperty(value = "失败尝试次数 0~99999",required = true)
	@Max(message = "失败尝试次数 0~99999", groups = AddGroup.class,value = 99999L)
	@Min(message = "失败尝试次数 0~99999", groups = AddGroup.class,value = 0L)
	private Integer failTryTimes=0;
	/**
	 * 任务空间描述
	 */
	@ApiModelProperty(value = "任务空间描述")
	@Size(message="queueDesc长度只能为0~250,", min=0, max=250,groups = AddGroup.class)
	private String queueDesc;


	/**
	 * 机器人编号	
	 */
	@ApiModelProperty(value = "机器人编号")
	private String robotsNo;
	/**
	 * 机器人别名
	 */
	@ApiModelProperty(value = "机器人别名")
	private String agentAlias;

	/**
	 * 所属部门编号	
	 */
	@ApiModelProperty(value = "所属部门编号")
	@NotBlank(message = "部门编号不能为空",groups = AddGroup.class)
	private String orgCode;
	/**
	 * 机器人编号
	 */
	@ApiModelProperty(value = "机器人编号")
	@TableField(exist = false)
	private String agentNo;
	/**
	 * 部门名称
	 */
	@ApiModelProperty(value = "部门名称")
	@TableField(exist = false)
	private String orgName;
	/**
	 * 部门id
	 */
	@ApiModelProperty(value = "部门id")
	@TableField(exist = false)
	private Long orgId;
	/**
	 * 超时时间，单位分钟
	 */
	@ApiModelProperty(value = "超时时间，单位分钟")
	private Long timeOut=0L;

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

	/**
	 * This setter accepts any Integer. A null overwrites the 0 default, and the 0 to 99999 check
	 * happens only during AddGroup validation.
	 */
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

	/**
	 * This field is not a column, unlike robotsNo, so generated queries leave it null.
	 */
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

	/**
	 * There is no range constraint on this field. Passing null replaces the 0 default.
	 */
	public void setTimeOut(Long timeOut) {
		this.timeOut = timeOut;
	}
}
