/*
 * Carries one RPA job's data between layers: schedule and process identity, candidate and current
 * robots, lifecycle timestamps, status, timeouts and retry counts, plus request-side values such
 * as the logged-in user, department codes and export type. It extends ISearchEntityVo and
 * overrides its two default-sort hooks to supply the job_time column with a descending direction.
 * Every field is a wrapper type or String with no initializer, so a fresh instance holds only
 * nulls and each getter may return null until its setter runs. The public constants are fixed
 * string codes, so callers must compare them with equals rather than ==.
 */
package com.calvizo.rpa.model.vo;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.calvizo.common.base.model.vo.ISearchEntityVo;

import io.swagger.annotations.ApiModelProperty;

import java.sql.Timestamp;

public class RpaJobVo extends ISearchEntityVo {

	/**
	 * Shares the value "0" with TYPEZERO, so a string equal to "0" matches both constants; which
	 * meaning applies depends on the field it is compared against.
	 */
	public static final String EXCEPTIONNUM = "0";//异常为0
	
	public static final String TYPEZERO = "0";//运行中弹窗标识

	public static final String TYPEPLAN = "plan";//计划弹窗
	
	/**
	 * TYPEZERO, TYPEPLAN and TYPEONE hold three distinct values ("0", "plan", "1"), so a single
	 * String can select exactly one popup kind.
	 */
	public static final String TYPEONE = "1";//等待弹窗标识符

	/**
	 * The three export codes are distinct strings, so one String such as type can carry exactly
	 * one of them.
	 */
	public static final String JOB_EXPORT = "job";//任务管理导出
	
	public static final String RUN_EXPORT = "run";//运行计划管理导出
	
	public static final String EXCE_EXPORT = "exec";//执行任务管理导出
	
    @ApiModelProperty(value = "任务调度ID")
    private Long scheduleId;
    
    @ApiModelProperty(value = "调度名称")
    private String schName;

    @ApiModelProperty(value = "任务编号")
    private String jobNo;

    /**
     * Stored as a Long, so when it holds a millisecond clock value, ordering by it follows
     * creation order: a job with 1000 sorts before one with 1500, taken half a second later.
     */
    @ApiModelProperty(value = "任务顺序，当前毫秒值")
    private Long jobOrder;
    
    /**
     * A free-form String rather than an enum; its description allows either the literal plan (the
     * same text as TYPEPLAN) or a user name, so code must not assume a fixed set of values.
     */
    @ApiModelProperty(value = "任务类型：plan计划,用户名")
    private String jobType;

    /**
     * The candidate-robot number, name and alias strings are set independently, and nothing here
     * keeps their comma-separated entries aligned; a caller that splits them must check that the
     * counts match before pairing entries.
     */
    @ApiModelProperty(value = "候选机器人信息")
    private String execRobotsNo;

    @ApiModelProperty(value = "当前执行机器人")
    private String currRobotNo;

    @ApiModelProperty(value = "候选机器人名称（逗号分隔多个）")
    private String execRobotsNames;
    @ApiModelProperty(value = "候选机器人别名（逗号分隔多个）")
    private String execRobotsAlias;

    @ApiModelProperty(value = "流程编号")
    private String procCode;

    @ApiModelProperty(value = "流程名称")
    private String procName;

    @ApiModelProperty(value = "流程文件")
    private String procFile;

    @ApiModelProperty(value = "流程版本")
    private String procVer;

    @ApiModelProperty(value = "版本发布时间")
    @JsonFormat(pattern="yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    private Timestamp publishTime;
    
    @ApiModelProperty(value = "计划时间")
    @JsonFormat(pattern="yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    private Timestamp scheduleTime;

    @ApiModelProperty(value = "任务产生时间")
    @JsonFormat(pattern="yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    private Timestamp jobTime;

    @ApiModelProperty(value = "开始运行时间")
    @JsonFormat(pattern="yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    private Timestamp startTime;

    @ApiModelProperty(value = "结束运行时间")
    @JsonFormat(pattern="yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    private Timestamp endTime;

    /**
     * A plain String: the states named in the description are not enforced, so any value,
     * including null, can be set.
     */
    @ApiModelProperty(value = "状态：running:正在运行pending:待执行success:运行成功failed:已经失败stopping:准备停止stopped:已停止pendout:等待超时")
    private String status;

    /**
     * The two timeouts are in seconds, while procHandDoMin and autoStopTime are in minutes, so
     * mixing them needs a factor of 60: a pendingTimeout of 300 equals 5 minutes.
     */
    @ApiModelProperty(value = "等待超时时间，单位秒")
    private Integer pendingTimeout;

    @ApiModelProperty(value = "运行超时时间，单位秒")
    private Integer runningTimeout;

    @ApiModelProperty(value = "人工执行耗时（分钟）")
    private Integer procHandDoMin;

    /**
     * The setter accepts any Integer, and the range in the description is not checked here; for
     * scale, 100800 minutes is 70 days.
     */
    @ApiModelProperty(value = "自动停止时长，分钟0~100800不进行自动停止")
    private Integer autoStopTime;

    @ApiModelProperty(value = "失败尝试次数")
    private Integer failTryTimes;

    @ApiModelProperty(value = "运行次数")
    private Integer runTimes;

    /**
     * Kept as raw JSON text; parsing it, and handling malformed text, is left to whoever reads the
     * value.
     */
    @ApiModelProperty(value = "调度参数，json表达式")
    private String parameter;

    /**
     * A lower number means more urgent, so an ascending sort on priority puts 0 first.
     */
    @ApiModelProperty(value = "优先级：0 紧急、1普通、2低级")
    private Integer priority;

    @ApiModelProperty(value = "描述")
    private String description;
    
    @ApiModelProperty(value = "流程部门编号")
    private String orgCode;
    
    @ApiModelProperty(value = "当前执行机器人名称")
    private String currRobotName;
    
    @ApiModelProperty(value = "部门名称")
    private String orgName;
    
    @ApiModelProperty(value = "部门名称")
    private Long orgId;
    
    /**
     * Flags such as isPending, exceptionNum, waiting and abnormal are Strings, so null, the empty
     * string and a code like "0" are three different states.
     */
    @ApiModelProperty(value = "是否待运行状态")
    private String isPending;
    
    /**
     * Describes the logged-in user rather than the job, so it is request context and not a
     * property of the stored job.
     */
    @ApiModelProperty(value = "当前登录人id")
    private Long userId;
    
    @ApiModelProperty(value = "当前登录人")
    private String userName;
    
    @ApiModelProperty(value = "日志条数")
    private Long logTotal;
    
    @ApiModelProperty(value = "当前登录部门编号")
    private String logOrgCode;
    
    @ApiModelProperty(value = "菜单身份id")
    private Long menuId;
    
    @ApiModelProperty(value = "开发者用户名")
    private String developerUser;
    
    /**
     * The EXCEPTIONNUM constant supplies the "0" code for this field; because the field is a
     * String, a null value equals neither that code nor any other.
     */
    @ApiModelProperty(value = "是否异常")
    private String exceptionNum;
    
    @ApiModelProperty(value = "异常名称")
    private String exceptionName;
    
    @ApiModelProperty(value = "异常内容")
    private String exceptionContent;
    
    @ApiModelProperty(value = "使用者名称描述")
    private String applyUsersDesc;
    
    @ApiModelProperty(value = "分享人")
    private String curName;
    
    @ApiModelProperty(value = "分享")
    private String share;
    
    /**
     * Export type; the codes JOB_EXPORT, RUN_EXPORT and EXCE_EXPORT describe the export variants.
     */
    @ApiModelProperty(value = "导出类型")
    private  String  type;
   
    @ApiModelProperty(value = "产生方式")
    private  String  produceType;
    
    @ApiModelProperty(value = "当前部门名称")
    private String curOrgName;
    
    @ApiModelProperty(value = "等待中")
    private String waiting;
    
    @ApiModelProperty(value = "异常")
    private String abnormal;
    
    /**
     * Only 0 and 1 are described, but as a Long the field accepts any value or null, and unboxing
     * a null to a primitive long throws NullPointerException.
     */
    @ApiModelProperty(value = "有无文件关联, 0:无文件关联 ，1：有文件关联")
    private Long fileRelation;
   
    
    /**
     * The accessors from here on are plain get/set pairs with no validation, copying or
     * defaulting, so each getter returns exactly the last value set, or null.
     */
    public String getWaiting() {
		return waiting;
	}

	public void setWaiting(String waiting) {
		this.waiting = waiting;
	}

	public String getAbnormal() {
		return abnormal;
	}

	public void setAbnormal(String abnormal) {
		this.abnormal = abnormal;
	}

	public String getApplyUsersDesc() {
		return applyUsersDesc;
	}

	public void setApplyUsersDesc(String applyUsersDesc) {
		this.applyUsersDesc = applyUsersDesc;
	}

	public String getProduceType() {
		return produceType;
	}

	public void setProduceType(String produceType) {
		this.produceType = produceType;
	}

	public String getCurOrgName() {
		return curOrgName;
	}

	public void setCurOrgName(String curOrgName) {
		this.curOrgName = curOrgName;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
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

	public String getIsPending() {
		return isPending;
	}

	public void setIsPending(String isPending) {
		this.isPending = isPending;
	}

	/**
	 * Returns the snake_case name job_time, not the property name jobTime, as the base class's
	 * default sort field.
	 */
	@Override
    public String defaultSortField() {
        return "job_time";
    }

    /**
     * Pairs with defaultSortField, so the defaults together read job_time desc, which puts the
     * latest job times first.
     */
    @Override
    public String defaultSortType() {
        return "desc";
    }

	public Long getScheduleId() {
		return scheduleId;
	}

	public void setScheduleId(Long scheduleId) {
		this.scheduleId = scheduleId;
	}

	public String getJobNo() {
		return jobNo;
	}

	public void setJobNo(String jobNo) {
		this.jobNo = jobNo;
	}

	public Long getJobOrder() {
		return jobOrder;
	}

	public void setJobOrder(Long jobOrder) {
		this.jobOrder = jobOrder;
	}
	
	public String getExecRobotsNo() {
		return execRobotsNo;
	}

	public void setExecRobotsNo(String execRobotsNo) {
		this.execRobotsNo = execRobotsNo;
	}

	public String getCurrRobotNo() {
		return currRobotNo;
	}

	public void setCurrRobotNo(String currRobotNo) {
		this.currRobotNo = currRobotNo;
	}

	public String getExecRobotsNames() {
		return execRobotsNames;
	}

	public void setExecRobotsNames(String execRobotsNames) {
		this.execRobotsNames = execRobotsNames;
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

	public String getProcFile() {
		return procFile;
	}

	public void setProcFile(String procFile) {
		this.procFile = procFile;
	}

	public String getProcVer() {
		return procVer;
	}

	public void setProcVer(String procVer) {
		this.procVer = procVer;
	}

	public Timestamp getPublishTime() {
		return publishTime;
	}

	public void setPublishTime(Timestamp publishTime) {
		this.publishTime = publishTime;
	}

	public Timestamp getScheduleTime() {
		return scheduleTime;
	}

	public void setScheduleTime(Timestamp scheduleTime) {
		this.scheduleTime = scheduleTime;
	}

	public Timestamp getJobTime() {
		return jobTime;
	}

	public void setJobTime(Timestamp jobTime) {
		this.jobTime = jobTime;
	}

	public Timestamp getStartTime() {
		return startTime;
	}

	public void setStartTime(Timestamp startTime) {
		this.startTime = startTime;
	}

	public Timestamp getEndTime() {
		return endTime;
	}

	public void setEndTime(Timestamp endTime) {
		this.endTime = endTime;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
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

	public Integer getProcHandDoMin() {
		return procHandDoMin;
	}

	public void setProcHandDoMin(Integer procHandDoMin) {
		this.procHandDoMin = procHandDoMin;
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

	public Integer getRunTimes() {
		return runTimes;
	}

	public void setRunTimes(Integer runTimes) {
		this.runTimes = runTimes;
	}

	public String getParameter() {
		return parameter;
	}

	public void setParameter(String parameter) {
		this.parameter = parameter;
	}

	public Integer getPriority() {
		return priority;
	}

	public void setPriority(Integer priority) {
		this.priority = priority;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getOrgCode() {
		return orgCode;
	}

	public void setOrgCode(String orgCode) {
		this.orgCode = orgCode;
	}

	public String getExecRobotsAlias() {
		return execRobotsAlias;
	}

	public void setExecRobotsAlias(String execRobotsAlias) {
		this.execRobotsAlias = execRobotsAlias;
	}

	public String getCurrRobotName() {
		return currRobotName;
	}

	public void setCurrRobotName(String currRobotName) {
		this.currRobotName = currRobotName;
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

	public String getSchName() {
		return schName;
	}

	public void setSchName(String schName) {
		this.schName = schName;
	}

	public String getJobType() {
		return jobType;
	}

	public void setJobType(String jobType) {
		this.jobType = jobType;
	}

	public Long getLogTotal() {
		return logTotal;
	}

	public void setLogTotal(Long logTotal) {
		this.logTotal = logTotal;
	}

	public String getLogOrgCode() {
		return logOrgCode;
	}

	public void setLogOrgCode(String logOrgCode) {
		this.logOrgCode = logOrgCode;
	}

	public Long getMenuId() {
		return menuId;
	}

	public void setMenuId(Long menuId) {
		this.menuId = menuId;
	}

	public String getDeveloperUser() {
		return developerUser;
	}

	public void setDeveloperUser(String developerUser) {
		this.developerUser = developerUser;
	}
 
	public String getExceptionNum() {
		return exceptionNum;
	}

	public void setExceptionNum(String exceptionNum) {
		this.exceptionNum = exceptionNum;
	}

	public String getExceptionName() {
		return exceptionName;
	}

	public void setExceptionName(String exceptionName) {
		this.exceptionName = exceptionName;
	}

	public String getExceptionContent() {
		return exceptionContent;
	}

	public void setExceptionContent(String exceptionContent) {
		this.exceptionContent = exceptionContent;
	}

	public String getCurName() {
		return curName;
	}

	public void setCurName(String curName) {
		this.curName = curName;
	}

	public String getShare() {
		return share;
	}

	public void setShare(String share) {
		this.share = share;
	}

	public Long getFileRelation() {
		return fileRelation;
	}

	public void setFileRelation(Long fileRelation) {
		this.fileRelation = fileRelation;
	}


	
	
    
}
