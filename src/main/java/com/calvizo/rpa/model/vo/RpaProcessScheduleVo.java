/*
 * Holds one process schedule plan: which process and version to run, on which candidate robots,
 * under what schedule expression or mode, with timeouts, retry and job counts, plus query fields
 * for user, department and exact-version filtering. It extends ISearchEntityVo and overrides the
 * sort-field and sort-type accessors so that those values live in its own fields. All fields are
 * wrappers, Strings or Date with no initializer, so each getter returns null until its setter
 * runs, and every setter stores its value without checks.
 */
package com.calvizo.rpa.model.vo;

import com.calvizo.common.base.model.vo.ISearchEntityVo;

import io.swagger.annotations.ApiModelProperty;

import java.util.Date;

/**
 * 流程任务调度计划实体类
 */
public class RpaProcessScheduleVo extends ISearchEntityVo { 
	
	/**
	 * If the class is serialized, Java uses this fixed id instead of computing one, so adding
	 * fields does not by itself break reading older streams; changing the id makes older streams
	 * unreadable.
	 */
	private static final long serialVersionUID = -6475240939430674363L;
	@ApiModelProperty(value = "调度名称")
    private String schName;
	
	
	 @ApiModelProperty(value = "流程编号")
	    private String procCode;
	
	 /**
	  * Stored as raw text with no parsing here; scheduleExpreDesc is a separate field and is not
	  * derived from it, so the two can disagree.
	  */
	 @ApiModelProperty(value = "调度表达式")
	private String scheduleExpre;
	
	 @ApiModelProperty(value = "候选机器人信息")
	private String execRobotsNo;
	
	 @ApiModelProperty(value = "流程版本号")
	private String procVer;
	private Integer priority;
	
    @ApiModelProperty(value = "json表达式")
	private String schParam;
	private String procName;
	
	 /**
	  * sortField and sortType back the overridden accessors below, so they stay null until a
	  * caller sets them; unlike RpaJobVo, this class supplies no default sort values of its own.
	  */
	 @ApiModelProperty(value = "排序方式")
	private String sortField;
	 @ApiModelProperty(value = "排序方式")
	private String sortType;
	private String userName;
    @ApiModelProperty(value = "精確版本搜索")
	private String accurateVer;
    
    @ApiModelProperty(value = "所有者用户名")
	private String owberUser;
    /**
     * orgCode and queryOrgCode are independent fields; setting one never changes the other.
     */
    private String orgCode;
    private String queryOrgCode;
	private String execRobotsNames;
	private String runMode;
	private Integer pendingTimeout;
	private Integer runningTimeout;
	/**
	 * Named differently from RpaJobVo's procHandDoMin, so copying by property name between the two
	 * classes leaves this value unset.
	 */
	private Integer handDoMin;
	private Integer autoStopTime;
	private Integer failTryTimes;
	private Integer schJobNums;
	private String scheduleMode;
	private String scheduleCommand;
	/**
	 * A String here, while RpaJobVo's scheduleTime is a Timestamp, so a copy by property name
	 * cannot assign it across the two classes without conversion.
	 */
	private String scheduleTime;
	private String scheduleExpreDesc;	
	private Integer script;
	private Long calendarId;
	/**
	 * A Long here, whereas RpaJobVo's endTime is a Timestamp, so the same copy limit applies.
	 */
	private Long endTime;
	/**
	 * An Integer here, but a String in RpaJobVo; the same applies to jobType below.
	 */
	private Integer status;
	private Date nextExeTime;
	private Integer jobType;
	private String jobClassPath;
	private Long userId;
	
	 @ApiModelProperty(value = "当前部门名称")
	 private String curOrgName;

	

	/**
	 * The accessors below are plain get/set pairs with no validation or defaulting.
	 */
	public String getQueryOrgCode() {
		return queryOrgCode;
	}
	public void setQueryOrgCode(String queryOrgCode) {
		this.queryOrgCode = queryOrgCode;
	}
	public String getAccurateVer() {
		return accurateVer;
	}
	public void setAccurateVer(String accurateVer) {
		this.accurateVer = accurateVer;
	}
	public String getCurOrgName() {
		return curOrgName;
	}
	public void setCurOrgName(String curOrgName) {
		this.curOrgName = curOrgName;
	}
	public Long getUserId() {
		return userId;
	}
	public void setUserId(Long userId) {
		this.userId = userId;
	}
	public String getUserName() {
		return userName;
	}
	public void setUserName(String userName) {
		this.userName = userName;
	}
	public String getProcName() {
		return procName;
	}
	public void setProcName(String procName) {
		this.procName = procName;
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
	public String getExecRobotsNo() {
		return execRobotsNo;
	}
	public void setExecRobotsNo(String execRobotsNo) {
		this.execRobotsNo = execRobotsNo;
	}
	public String getExecRobotsNames() {
		return execRobotsNames;
	}
	public void setExecRobotsNames(String execRobotsNames) {
		this.execRobotsNames = execRobotsNames;
	}
	public String getSchParam() {
		return schParam;
	}
	public void setSchParam(String schParam) {
		this.schParam = schParam;
	}
	public String getRunMode() {
		return runMode;
	}
	public void setRunMode(String runMode) {
		this.runMode = runMode;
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
	public String getScheduleMode() {
		return scheduleMode;
	}
	public void setScheduleMode(String scheduleMode) {
		this.scheduleMode = scheduleMode;
	}
	public String getScheduleCommand() {
		return scheduleCommand;
	}
	public void setScheduleCommand(String scheduleCommand) {
		this.scheduleCommand = scheduleCommand;
	}
	public String getScheduleTime() {
		return scheduleTime;
	}
	public void setScheduleTime(String scheduleTime) {
		this.scheduleTime = scheduleTime;
	}
	public String getScheduleExpre() {
		return scheduleExpre;
	}
	public void setScheduleExpre(String scheduleExpre) {
		this.scheduleExpre = scheduleExpre;
	}
	public String getScheduleExpreDesc() {
		return scheduleExpreDesc;
	}
	public void setScheduleExpreDesc(String scheduleExpreDesc) {
		this.scheduleExpreDesc = scheduleExpreDesc;
	}
	public Integer getScript() {
		return script;
	}
	public void setScript(Integer script) {
		this.script = script;
	}
	public Long getCalendarId() {
		return calendarId;
	}
	public void setCalendarId(Long calendarId) {
		this.calendarId = calendarId;
	}
	public Long getEndTime() {
		return endTime;
	}
	public void setEndTime(Long endTime) {
		this.endTime = endTime;
	}
	public Integer getStatus() {
		return status;
	}
	public void setStatus(Integer status) {
		this.status = status;
	}
	public Date getNextExeTime() {
		return nextExeTime;
	}
	public void setNextExeTime(Date nextExeTime) {
		this.nextExeTime = nextExeTime;
	}
	public Integer getJobType() {
		return jobType;
	}
	public void setJobType(Integer jobType) {
		this.jobType = jobType;
	}
	public String getJobClassPath() {
		return jobClassPath;
	}
	public void setJobClassPath(String jobClassPath) {
		this.jobClassPath = jobClassPath;
	}

	/**
	 * These four overrides read and write only this class's sortField and sortType and never call
	 * super, so values set through them are not stored in any field the base class may declare.
	 */
	@Override
	public String getSortField() {
		return sortField;
	}
	@Override
	public void setSortField(String sortField) {
		this.sortField = sortField;
	}
	@Override
	public String getSortType() {
		return sortType;
	}
	@Override
	public void setSortType(String sortType) {
		this.sortType = sortType;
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
	

	public String getOrgCode() {
		return orgCode;
	}
	public void setOrgCode(String orgCode) {
		this.orgCode = orgCode;
	}
	public String getOwberUser() {
		return owberUser;
	}
	public void setOwberUser(String owberUser) {
		this.owberUser = owberUser;
	}
	
	

}
