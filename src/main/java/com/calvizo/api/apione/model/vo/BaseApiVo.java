/*
 * Holds the job, agent and process codes shared by the queue and asset request bodies that extend
 * it; none of the three is validated, so each may be null.
 */
package com.calvizo.api.apione.model.vo;

import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;

public class BaseApiVo implements Serializable {
	@ApiModelProperty(value = "任务编号")
	private String jobNo;
	
	@ApiModelProperty(value = "机器人编号")
	private String agentNo;
	
	@ApiModelProperty(value = "流程编号")
	private String procCode;
	
	public String getJobNo() {
		return jobNo;
	}
	public void setJobNo(String jobNo) {
		this.jobNo = jobNo;
	}
	public String getAgentNo() {
		return agentNo;
	}
	public void setAgentNo(String agentNo) {
		this.agentNo = agentNo;
	}
	public String getProcCode() {
		return procCode;
	}
	public void setProcCode(String procCode) {
		this.procCode = procCode;
	}
}
