/*
 * Request body for starting a job: the process to run, an optional version, a parameter string and
 * the terminal to execute on.
 */
package com.calvizo.oapi.oapione.model.vo;

import com.fasterxml.jackson.annotation.JsonIgnore;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(description ="新增任务搜索条件")
public class OapiJobAddVo {

	private static final long serialVersionUID = -4788101110382099611L;
	@ApiModelProperty(value ="流程编号" ,required=true)
	private String procCode;

	@JsonIgnore
	private String robotId;

	@ApiModelProperty("流程版本号（可为空，为空时用最新已发布版本）")
	private String procVer;

	/**
	 * procPar is passed as one opaque string, and this class does not parse it.
	 */
	@ApiModelProperty("流程参数")
	private String procPar;

	@ApiModelProperty(value ="执行终端(填写机器人ID ,如果选择部门机器人填写deptall)" ,required=true)
	private String performTerminal;

	public String getPerformTerminal() {
		return performTerminal;
	}
	public void setPerformTerminal(String performTerminal) {
		this.performTerminal = performTerminal;
	}
	public String getProcPar() {
		return procPar;
	}
	public void setProcPar(String procPar) {
		this.procPar = procPar;
	}
	public String getProcCode() {
		return procCode;
	}
	public void setProcCode(String procCode) {
		this.procCode = procCode;
	}
	public String getRobotId() {
		return robotId;
	}
	public void setRobotId(String robotId) {
		this.robotId = robotId;
	}
	public String getProcVer() {
		return procVer;
	}
	public void setProcVer(String procVer) {
		this.procVer = procVer;
	}
}
