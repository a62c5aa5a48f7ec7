/*
 * Filters for a paged search of the items in one queue: queue name, priority, status, a time
 * range, an expression, and job, process and agent codes. It extends PageQueryParam directly
 * rather than ApiPage or BaseApiVo, so it declares its own job, process and agent fields and does
 * not pass through ApiPage's 100-row size clamp. Only the queue name and priority carry
 * constraints; every other filter is accepted as given, including null.
 */
package com.calvizo.api.apione.model.vo;

import com.calvizo.common.base.query.PageQueryParam;

import io.swagger.annotations.ApiModelProperty;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.Pattern;

import org.hibernate.validator.constraints.Length;

public class QueueItemQuery extends PageQueryParam {
	
	@NotBlank(message = "{queueItem.queueName.notBlank}")
	@Length(min = 2, max = 64, message = "{queueItem.queueName.length}")
	@ApiModelProperty(value = "队列名")
	private String queueName;
	
	@ApiModelProperty(value = "队列项级别 high(高)、normal(中) 、low (低)")
	@Pattern(regexp = "^()|(high)|(normal)|(low)$", message = "{queueItem.priority.formatError}")
	private String priority;
	
	@ApiModelProperty(value = "队列项状态 pending")
	private String status;
	
	/**
	 * Start and end are raw strings; neither their format nor their order relative to each other
	 * is checked here.
	 */
	@ApiModelProperty(value = "队列项执行开始时间")
	private String startTime;
	
	@ApiModelProperty(value = "队列项执行结束时间")
	private String endTime;
	
	@ApiModelProperty(value = "表达式")
	private String expression;
	
	@ApiModelProperty(value = "jobNo")
	private String jobNo;
	
	@ApiModelProperty(value = "流程编号")
	private String procCode;
	
	@ApiModelProperty(value = "机器人编号")
	private String agentNo;

	public String getQueueName() {
		return queueName;
	}

	public void setQueueName(String queueName) {
		this.queueName = queueName;
	}

	public String getPriority() {
		return priority;
	}

	public void setPriority(String priority) {
		this.priority = priority;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public String getEndTime() {
		return endTime;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}

	public String getExpression() {
		return expression;
	}

	public void setExpression(String expression) {
		this.expression = expression;
	}

	public String getJobNo() {
		return jobNo;
	}

	public void setJobNo(String jobNo) {
		this.jobNo = jobNo;
	}

	public String getProcCode() {
		return procCode;
	}

	public void setProcCode(String procCode) {
		this.procCode = procCode;
	}

	public String getAgentNo() {
		return agentNo;
	}

	public void setAgentNo(String agentNo) {
		this.agentNo = agentNo;
	}
}
