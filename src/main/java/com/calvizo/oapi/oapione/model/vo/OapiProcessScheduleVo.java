/*
 * Holds the input for creating a schedule for a process. The Swagger model marks only the schedule
 * name, process code and schedule expression as required; every other field is optional, and its
 * documented default is not applied in this class. Numeric fields use wrapper types, so a value
 * the client leaves out stays null instead of becoming zero, which keeps "not given" apart from an
 * explicit 0.
 */
package com.calvizo.oapi.oapione.model.vo;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(description = "新增调度入参条件")
public class OapiProcessScheduleVo {

	private static final long serialVersionUID = -4788101110382099611L;

    @ApiModelProperty(value = "调度名称", required = true)
	private String schName;

    @ApiModelProperty(value = "流程编号", required = true)
	private String procCode;

    @ApiModelProperty(value = "调度表达式", required = true)
	private String scheduleExpre;

    @ApiModelProperty("候选机器人默认-deptall-多个逗号分隔")
	private String execRobotsNo;

	/**
	 * Per the model description, a null value means the latest published version, and the literal
	 * value last makes the schedule always follow the newest version.
	 */
	@ApiModelProperty("版本必须已发布，未填最新版本，填-last-始终调度最新版本")
	private String procVer;

	@ApiModelProperty("默认1（0，1，2）")
	private Integer priority;

	@ApiModelProperty("调度参数")
	private String schParam;

	/**
	 * Both timeouts are in minutes and 0 disables them. For example, pendingTimeout 60 with
	 * runningTimeout 0 waits at most an hour for the job to start but never times out a running
	 * job. The ranges are only documented and not enforced in this class.
	 */
	@ApiModelProperty("默认0，等待超时时间，分钟，0~1440，0为不超时")
	private Integer pendingTimeout;

	@ApiModelProperty("默认0，运行超时时间，分钟，0~10080，0为不超时")
	private Integer runningTimeout;

	@ApiModelProperty("默认空。 人工执行耗时，分钟，0~99999，可为空")
	private Integer handDoMin;

	@ApiModelProperty("默认0，自动停止时长，分钟，0~10080，0不自动停止")
	private Integer autoStopTime;

	@ApiModelProperty("默认0，失败重试次数。0~100，0不重试")
	private Integer failTryTimes;

	@ApiModelProperty("默认1，生成任务数，1~10000。")
	private Integer schJobNums;

	/**
	 * An epoch timestamp passed as a long, while OapiRpaProcessScheduleReturn stores the end time
	 * as a Timestamp. Per the model description it is empty by default.
	 */
	@ApiModelProperty("默认空，调度失效时间，传时间戳（long型时间）")
	private Long endTime;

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

	public String getScheduleExpre() {
		return scheduleExpre;
	}

	public void setScheduleExpre(String scheduleExpre) {
		this.scheduleExpre = scheduleExpre;
	}

	public String getExecRobotsNo() {
		return execRobotsNo;
	}

	public void setExecRobotsNo(String execRobotsNo) {
		this.execRobotsNo = execRobotsNo;
	}

	public String getProcVer() {
		return procVer;
	}

	public void setProcVer(String procVer) {
		this.procVer = procVer;
	}

	public Integer getPriority() {
		return priority;
	}

	public void setPriority(Integer priority) {
		this.priority = priority;
	}

	public String getSchParam() {
		return schParam;
	}

	public void setSchParam(String schParam) {
		this.schParam = schParam;
	}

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

	public Integer getSchJobNums() {
		return schJobNums;
	}

	public void setSchJobNums(Integer schJobNums) {
		this.schJobNums = schJobNums;
	}

	public Long getEndTime() {
		return endTime;
	}

	public void setEndTime(Long endTime) {
		this.endTime = endTime;
	}
}
