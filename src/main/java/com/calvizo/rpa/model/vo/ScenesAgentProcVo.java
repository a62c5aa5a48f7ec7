/*
 * Search data linking a robot, identified by robotsNo, extendAgentNo and agentAlias, to a process
 * code and version, on top of ISearchEntityVo. All five fields are Strings with plain accessors,
 * and nothing is checked or converted.
 */
package com.calvizo.rpa.model.vo;

import com.calvizo.common.base.model.vo.ISearchEntityVo;

import io.swagger.annotations.ApiModelProperty;

public class ScenesAgentProcVo extends ISearchEntityVo {
	
	@ApiModelProperty(value = "机器人no")
	private String robotsNo;
	
	/**
	 * Stored separately from robotsNo; neither value is derived from the other here.
	 */
	@ApiModelProperty(value = "机器人extendAgentNo")
	private String extendAgentNo;
	
	@ApiModelProperty(value = "机器人别名")
	private String agentAlias;
	
	@ApiModelProperty(value = "流程编号")
	private String procCode; // 流程编号
    
    @ApiModelProperty(value = "流程版本")
    private String procVer;// 流程版本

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

	public String getProcCode() {
		return procCode;
	}

	public void setProcCode(String procCode) {
		this.procCode = procCode;
	}

	public String getProcVer() {
		return procVer;
	}

	public void setProcVer(String procVer) {
		this.procVer = procVer;
	}

	public String getExtendAgentNo() {
		return extendAgentNo;
	}

	public void setExtendAgentNo(String extendAgentNo) {
		this.extendAgentNo = extendAgentNo;
	}
    
}
