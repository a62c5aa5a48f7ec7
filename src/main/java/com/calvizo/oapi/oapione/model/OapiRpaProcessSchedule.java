/*
 * Maps a row of t_rpa_process_schedule, a schedule that runs a process on robots, onto a
 * MyBatis-Plus entity that extends the quartz Schedule model and is documented for Swagger. On top
 * of Schedule it adds settings for process, version, department, robot choice, timeouts, retries
 * and run counts. It also has default constants for the pending and running timeouts and for the
 * retry count, and upper-case key strings for the process code, department code, schedule name and
 * id. schOwnerName and author are not table columns, so they carry only values set on the object.
 * endTime and nextExeTime are not declared here; their accessors reach fields inherited from
 * Schedule.
 */
package com.calvizo.oapi.oapione.model;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.calvizo.common.quartz.model.Schedule;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.sql.Timestamp;

/**
 * <p>
 * 流程调度表
 * </p>
 *
 */
@TableName("t_rpa_process_schedule")
@ApiModel(value="流程调度表")
public class OapiRpaProcessSchedule extends Schedule{



	/**
	 * Fixed serialization id; keep it unchanged so that previously serialized schedules still
	 * deserialize into this class.
	 */
	private static final long serialVersionUID = -6475240939430674363L;
    /**
     * 600 matches the ten minutes in its note, so the value is counted in seconds; being a boxed
     * Integer, compare it with equals rather than ==.
     */
    public static final Integer DEF_PENDING_TIME = 600;//机器人在线超时时间10分钟
    /**
     * 1800 seconds gives the thirty minutes in its note.
     */
    public static final Integer DEF_RUNNING_TIME = 1800;//运行超时，30分钟
    /**
     * A default of zero means a failed run is not retried; failTryTimes is noted as ranging from 0
     * to 3.
     */
    public static final Integer DEF_FAILTRY_TIMES = 0;//流程失败重试次数
    /**
     * These keys spell the upper-case underscore form of the matching fields, for example procCode
     * becomes PROC_CODE and schName becomes SCH_NAME.
     */
    public static final String PROC_CODE = "PROC_CODE";
	public static final String ORG_CODE = "ORG_CODE";
	public static final String SCH_NAME = "SCH_NAME";
	/**调度任务主键ID*/
	public static final String ID = "ID";
	//部门名称
	@ApiModelProperty(value= "部门名称")
	private String curOrgName;
	//所有者id
	@ApiModelProperty(value= "所有者id")
	private Long owberUserId;
	//所有者名
	@ApiModelProperty(value= "所有者名")
	private String owberUser;
    private String schName; //调度名称
    private String procCode; //流程编码
    private String procVer;//执行版本号
    private Integer priority;//调度优先级
    private String orgCode;//部门编码
    private String execRobotsNo;//指定机器人编号
    private String execRobotsNames;//指定机器人名称列表
    private String execRobotsAlias;//指定机器人别名列表
    private String schParam;//调度参数
    private String runMode;//运行模式   1静默  2后台
    private Integer pendingTimeout;//延时时间（等待机器人空闲开始）
    private Integer runningTimeout;//运行时长（分钟）
    private Integer handDoMin;//无操作时间，探测时间（分区间）1-30
    private Integer autoStopTime;//停止时间(到达时间强制终止、关机)
    private Integer failTryTimes;//失败重试次数（0-3）
    private Integer schJobNums;//调度次数，-1无数次、0一次、N次数 、自增
    private Integer script;
    private String developerUser; //开发者
    private Integer jobInfoId;
	/**日历Id*/
	private Long calendarId;
	private Integer compliant;
	/**流程所有者名称*/
	@TableField(exist = false)
	@JsonInclude(JsonInclude.Include.NON_EMPTY)
	@ApiModelProperty(value= "流程所有者名称")
	private String schOwnerName;
	/**终端系列标识*/
	@ApiModelProperty(value= "终端系列标识")
	private String clientSeries;
	/**负责人，新增调度者*/
	@TableField(exist = false)
	@ApiModelProperty(value= "负责人，新增调度者")
	private String author;
	/**系统环境： 0：Windows； 1：Linux */
	@ApiModelProperty(value= "系统环境:0:Windows、1:Linux")
	private Integer operatingSystem;

	public Integer getOperatingSystem() {
		return operatingSystem;
	}
	public void setOperatingSystem(Integer operatingSystem) {
		this.operatingSystem = operatingSystem;
	}
	public Integer getCompliant() {
		return compliant;
	}
	public void setCompliant(Integer compliant) {
		this.compliant = compliant;
	}
	public String getClientSeries() {
		return clientSeries;
	}
	public void setClientSeries(String clientSeries) {
		this.clientSeries = clientSeries;
	}
	public String getDeveloperUser() {
		return developerUser;
	}
	public void setDeveloperUser(String developerUser) {
		this.developerUser = developerUser;
	}
	public String getCurOrgName() {
		return curOrgName;
	}
	public void setCurOrgName(String curOrgName) {
		this.curOrgName = curOrgName;
	}
	public Long getOwberUserId() {
		return owberUserId;
	}
	public void setOwberUserId(Long owberUserId) {
		this.owberUserId = owberUserId;
	}
	public String getOwberUser() {
		return owberUser;
	}
	public void setOwberUser(String owberUser) {
		this.owberUser = owberUser;
	}
	/**
	 * Because of NON_EMPTY, Jackson leaves this property out of serialized JSON when it is null or
	 * an empty string, so clients must treat it as optional.
	 */
	public String getSchOwnerName() {
		return schOwnerName;
	}
	public void setSchOwnerName(String schOwnerName) {
		this.schOwnerName = schOwnerName;
	}
	public String getExecRobotsAlias() {
		return execRobotsAlias;
	}
	public void setExecRobotsAlias(String execRobotsAlias) {
		this.execRobotsAlias = execRobotsAlias;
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
	/**
	 * Returns the stored value as it is: a null pendingTimeout stays null, because this class
	 * never applies DEF_PENDING_TIME; runningTimeout and failTryTimes behave the same way toward
	 * their defaults.
	 */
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
	/**
	 * endTime is not declared in this class; these accessors compile only because the field
	 * inherited from Schedule is visible to subclasses.
	 */
	public Timestamp getEndTime() {
		return endTime;
	}
	public void setEndTime(Timestamp endTime) {
		this.endTime = endTime;
	}

	/**
	 * nextExeTime is also an inherited Schedule field, read and written here without any
	 * conversion.
	 */
	public Timestamp getNextExeTime() {
		return nextExeTime;
	}
	public void setNextExeTime(Timestamp nextExeTime) {
		this.nextExeTime = nextExeTime;
	}
	public String getOrgCode() {
		return orgCode;
	}
	public void setOrgCode(String orgCode) {
		this.orgCode = orgCode;
	}
	public Integer getJobInfoId() {
		return jobInfoId;
	}
	public void setJobInfoId(Integer jobInfoId) {
		this.jobInfoId = jobInfoId;
	}
	/**
	 * author is not a column (exist = false), so a value set here is not saved, and MyBatis-Plus
	 * leaves it null when it loads a row.
	 */
	public String getAuthor() {
		return author;
	}
	public void setAuthor(String author) {
		this.author = author;
	}

}
