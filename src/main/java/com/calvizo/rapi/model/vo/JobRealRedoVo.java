/*
 * Describes one RPA job record that MyBatis-Plus maps to the t_rpa_job table and Jackson
 * serializes for the API. It covers the schedule that produced the job, the current and candidate
 * robots, the process and version it runs, timing, status, retry and priority settings, and
 * exception details. The class has no logic of its own: each field is a private value behind a
 * plain getter and setter, so nothing is validated or derived here, and whatever a caller or the
 * mapper sets is returned as is. Only typeDesc is kept out of the column mapping, and the five
 * Timestamp fields share one JSON date-time format.
 */
package com.calvizo.rapi.model.vo;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;
import com.fasterxml.jackson.annotation.JsonFormat;
import com.calvizo.common.base.model.ISearchEntity;

import io.swagger.annotations.ApiModelProperty;

import java.sql.Timestamp;

/**
 * RPA作业
 */
@TableName("t_rpa_job")
public class JobRealRedoVo extends ISearchEntity {
    /**
     * Links the job to its schedule; like every field except typeDesc it is read from and written
     * to a column of t_rpa_job, so renaming the field changes the column name MyBatis-Plus binds
     * to.
     */
    @ApiModelProperty(value = "任务调度ID")
    private Long scheduleId;
    @ApiModelProperty(value = "调度名称")
    private String schName;
    @ApiModelProperty(value = "任务编号")
    private String jobNo;
    /**
     * A Long is needed for a millisecond count such as the current epoch time, because an int
     * overflows after 2147483647 ms, which is about 24.8 days.
     */
    @ApiModelProperty(value = "任务顺序，当前毫秒值")
    private Long jobOrder;
    @ApiModelProperty(value = "任务类型：plan计划,用户名")
    private String jobType;
    /**
     * currRobotNo names the single robot running the job now, while execRobotsNo and its names and
     * alias partners hold the candidate robots as one string each; nothing here splits them or
     * keeps the three lists aligned by position.
     */
    @ApiModelProperty(value = "当前执行机器人")
    private String currRobotNo;
    @ApiModelProperty(value = "当前执行机器人名称")
    private String currRobotName;
    @ApiModelProperty(value = "候选机器人信息")
    private String execRobotsNo;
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
    @ApiModelProperty(value = "流程当前状态:edit编辑中;pre_release待发布;release已发布;deleted已删除")
    private String workStatus;
    @ApiModelProperty(value = "流程运行状态描述")
    private String workStatusDesc;
    @ApiModelProperty(value = "运行者当前身份描述")
    private String identityDesc;
    /**
     * Like startTime, endTime, scheduleTime and jobTime, this Timestamp is written to and read
     * from JSON as yyyy-MM-dd HH:mm:ss in GMT+8, so milliseconds are dropped on output and an
     * instant at 00:30 UTC appears with the time 08:30.
     */
    @ApiModelProperty(value = "版本发布时间")
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    private Timestamp publishTime;
    @ApiModelProperty(value = "任务部门编号")
    private String orgCode;
    @ApiModelProperty(value = "所有者用户id")
    private Long owberUserId;
    @ApiModelProperty(value = "所有者用户名")
    private String owberUser;
    @ApiModelProperty(value = "开发者用户名")
    private String developerUser;
    @ApiModelProperty(value = "开始运行时间")
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    private Timestamp startTime;
    @ApiModelProperty(value = "结束运行时间")
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    private Timestamp endTime;
    /**
     * Marked exist = false, so MyBatis-Plus leaves it out of the SQL it generates: it is not
     * loaded from or saved to t_rpa_job and stays null unless something sets it before the object
     * is serialized.
     */
    @ApiModelProperty(value = "运行者类型返回值")
    @TableField(exist = false)
    private String typeDesc;
    @ApiModelProperty(value = "计划时间")
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    private Timestamp scheduleTime;
    @ApiModelProperty(value = "任务产生时间")
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    private Timestamp jobTime;
    /**
     * Status is a free string; neither the setter nor the field restricts it to the listed values,
     * so a misspelled state such as "succes" is stored and returned unchanged.
     */
    @ApiModelProperty(value = "状态：running:正在运行pending:待执行success:运行成功failed:已经失败stopping:准备停止stopped:已停止pendout:等待超时")
    private String status;
    /**
     * The two timeouts count seconds while procHandDoMin and autoStopTime count minutes, so
     * comparing them needs a factor of 60: a runningTimeout of 3600 equals 60 minutes.
     */
    @ApiModelProperty(value = "等待超时时间，单位秒")
    private Integer pendingTimeout;
    @ApiModelProperty(value = "运行超时时间，单位秒")
    private Integer runningTimeout;
    @ApiModelProperty(value = "人工执行耗时（分钟）")
    private Integer procHandDoMin;
    @ApiModelProperty(value = "自动停止时长，分钟0~100800不进行自动停止")
    private Integer autoStopTime;
    /**
     * Counters and limits are boxed Integers, so an unset value is null rather than 0, and
     * unboxing it into an int throws NullPointerException.
     */
    @ApiModelProperty(value = "失败尝试次数")
    private Integer failTryTimes;
    @ApiModelProperty(value = "运行次数")
    private Integer runTimes;
    /**
     * Holds the schedule parameters as raw JSON text; nothing in this class parses or checks it,
     * so malformed JSON is stored as given.
     */
    @ApiModelProperty(value = "调度参数，json表达式")
    private String parameter;
    /**
     * Priority codes are stored as given; setPriority accepts any Integer, including null and
     * values outside -1 to 2.
     */
    @ApiModelProperty(value = "优先级：0 紧急、1普通、2低级 -1立即执行")
    private Integer priority;
    @ApiModelProperty(value = "描述")
    private String description;
    @ApiModelProperty(value = "使用者信息-部门编号-,-用户名-")
    private String applyUsers;
    @ApiModelProperty(value = "使用者名称描述")
    private String applyUsersDesc;
    @ApiModelProperty(value = "异常名称")
    private String exceptionName;
    @ApiModelProperty(value = "异常内容")
    private String exceptionContent;
    /**
     * pendingTime and runTimeSec are Long durations set by callers; they are not computed here
     * from jobTime, startTime or endTime, so they can disagree with those timestamps.
     */
    @ApiModelProperty(value = "等待时长")
    private Long pendingTime;
    @ApiModelProperty(value = "运行时长秒")
    private Long runTimeSec;
    @ApiModelProperty(value = "产生方式")
    private String produceType;
    @ApiModelProperty(value = "当前部门名称")
    private String curOrgName;
    /**
     * schType, compliant and operatingSystem are coded values held as given, with no check against
     * the listed codes; an operatingSystem of 2 would be kept.
     */
    @ApiModelProperty(value = "调度类型 manager 管理者 unManager 非管理者")
    private String schType;
    @ApiModelProperty(value = "是否兼容模式,0:兼容,1:严格")
    private Integer compliant;
    @ApiModelProperty(value = "系统环境:0:Windows、1:Linux")
    private Integer operatingSystem;

    /**
     * Accessors from here down each read or replace one field, with no copying, defaults or side
     * effects; the getters return the same Timestamp objects the setters received.
     */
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

    /**
     * Returns null for jobs loaded through MyBatis-Plus, because typeDesc has no column; it holds
     * a value only once code has called setTypeDesc.
     */
    public String getTypeDesc() {
        return typeDesc;
    }

    public void setTypeDesc(String typeDesc) {
        this.typeDesc = typeDesc;
    }

    public Long getScheduleId() {
        return scheduleId;
    }

    public void setScheduleId(Long scheduleId) {
        this.scheduleId = scheduleId;
    }

    public String getSchName() {
        return schName;
    }

    public void setSchName(String schName) {
        this.schName = schName;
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

    public String getJobType() {
        return jobType;
    }

    public void setJobType(String jobType) {
        this.jobType = jobType;
    }

    public String getCurrRobotNo() {
        return currRobotNo;
    }

    public void setCurrRobotNo(String currRobotNo) {
        this.currRobotNo = currRobotNo;
    }

    public String getCurrRobotName() {
        return currRobotName;
    }

    public void setCurrRobotName(String currRobotName) {
        this.currRobotName = currRobotName;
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

    public String getExecRobotsAlias() {
        return execRobotsAlias;
    }

    public void setExecRobotsAlias(String execRobotsAlias) {
        this.execRobotsAlias = execRobotsAlias;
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

    public String getWorkStatus() {
        return workStatus;
    }

    public void setWorkStatus(String workStatus) {
        this.workStatus = workStatus;
    }

    public String getWorkStatusDesc() {
        return workStatusDesc;
    }

    public void setWorkStatusDesc(String workStatusDesc) {
        this.workStatusDesc = workStatusDesc;
    }

    public String getIdentityDesc() {
        return identityDesc;
    }

    public void setIdentityDesc(String identityDesc) {
        this.identityDesc = identityDesc;
    }

    public Timestamp getPublishTime() {
        return publishTime;
    }

    public void setPublishTime(Timestamp publishTime) {
        this.publishTime = publishTime;
    }

    public String getOrgCode() {
        return orgCode;
    }

    public void setOrgCode(String orgCode) {
        this.orgCode = orgCode;
    }

    /**
     * owberUserId and owberUser are set independently, so nothing here guarantees that the name
     * belongs to the id.
     */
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

    public String getDeveloperUser() {
        return developerUser;
    }

    public void setDeveloperUser(String developerUser) {
        this.developerUser = developerUser;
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

    /**
     * May return null when no priority was set, so unbox it only after a null check.
     */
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

    public String getApplyUsers() {
        return applyUsers;
    }

    public void setApplyUsers(String applyUsers) {
        this.applyUsers = applyUsers;
    }

    public String getApplyUsersDesc() {
        return applyUsersDesc;
    }

    public void setApplyUsersDesc(String applyUsersDesc) {
        this.applyUsersDesc = applyUsersDesc;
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

    /**
     * Returns the raw pendingTime value; this class fixes no unit for it, unlike runTimeSec, whose
     * name marks seconds.
     */
    public Long getPendingTime() {
        return pendingTime;
    }

    public void setPendingTime(Long pendingTime) {
        this.pendingTime = pendingTime;
    }

    public Long getRunTimeSec() {
        return runTimeSec;
    }

    public void setRunTimeSec(Long runTimeSec) {
        this.runTimeSec = runTimeSec;
    }

    public String getProduceType() {
        return produceType;
    }

    public void setProduceType(String produceType) {
        this.produceType = produceType;
    }

    /**
     * curOrgName is a display value set by callers; setting orgCode does not update it, so the two
     * can refer to different departments.
     */
    public String getCurOrgName() {
        return curOrgName;
    }

    public void setCurOrgName(String curOrgName) {
        this.curOrgName = curOrgName;
    }

    public String getSchType() {
        return schType;
    }

    /**
     * No check ties schType to the listed codes; any string, including null, is stored.
     */
    public void setSchType(String schType) {
        this.schType = schType;
    }
}
