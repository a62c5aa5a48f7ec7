/*
 * Maps a row of the t_rpa_process_schedule table through MyBatis-Plus and is returned to API
 * callers as a process schedule, on top of the fields inherited from OapiEntity. Besides the
 * stored schedule settings, it holds department, owner and robot names, the cron expression and
 * its description, and the next run time. Constants give default timeouts and the default retry
 * count, plus the upper-case names of several fields. startTime is excluded from the table
 * mapping, so it is never read from or written to a column.
 */
package com.calvizo.oapi.oapione.model.vo;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;
import com.calvizo.common.base.model.OapiEntity;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.sql.Timestamp;

@TableName("t_rpa_process_schedule")
@ApiModel("流程调度表")
public class OapiRpaProcessScheduleReturn extends OapiEntity {

    private static final long serialVersionUID = -6475240939430674363L;

    /**
     * Default pending timeout. Read in minutes, as the create request uses, 600 minutes is 10
     * hours, which matches the note.
     */
    public static final Integer DEF_PENDING_TIME = 600;                  //默认10小时

    /**
     * Default running timeout: 1800 minutes is 30 hours.
     */
    public static final Integer DEF_RUNNING_TIME = 1800;                //默认30小时

    /**
     * A default of zero means a failed job is not retried.
     */
    public static final Integer DEF_FAILTRY_TIMES = 0;                  //默认失败重试0

    /**
     * This constant and the next three hold the upper-case form of the procCode, orgCode, schName
     * and ID names.
     */
    public static final String PROC_CODE = "PROC_CODE";                  //流程编号

    public static final String ORG_CODE = "ORG_CODE";                  //部门编号

    public static final String SCH_NAME = "SCH_NAME";                  //调度名称

    public static final String ID = "ID";                  //调度ID

    /**
     * Department name returned alongside orgCode. Unlike startTime, it is not excluded from the
     * table mapping.
     */
    @ApiModelProperty("部门名称")
    private String curOrgName;

    /**
     * Owner id and owner name are set separately, and nothing in this class keeps them in step.
     */
    @ApiModelProperty("所有者id")
    private Long owberUserId;

    @ApiModelProperty("所有者名")
    private String owberUser;

    private String schName;

    private String procCode;

    private String procVer;

    /**
     * Priority as an Integer. The create request documents the values 0, 1 or 2, with 1 as the
     * default.
     */
    private Integer priority;

    private String orgCode;

    /**
     * According to the create request, this string can list several robot numbers separated by
     * commas. Names and aliases are separate strings, and no link between the three is enforced in
     * this class.
     */
    private String execRobotsNo;

    private String execRobotsNames;

    private String execRobotsAlias;

    private String schParam;

    private String runMode;

    private Integer pendingTimeout;

    private Integer runningTimeout;

    private Integer handDoMin;

    private Integer autoStopTime;

    /**
     * Retry count. DEF_FAILTRY_TIMES holds the default of 0.
     */
    private Integer failTryTimes;

    /**
     * Number of jobs generated, documented in the create request as 1 to 10000.
     */
    private Integer schJobNums;

    private Integer script;

    private String developerUser;

    private Long calendarId;

    /**
     * This field is protected rather than private, so subclasses can read it directly. Its values
     * are strings from 0 (fixed time) to 6 (custom).
     */
    @ApiModelProperty(value = "调度模式：0：定时 1：每分钟 2：每小时 3：每天 4：每周 5：每月 6：自定义")
    protected String scheduleMode;

    @ApiModelProperty(value = "调度命令")
    private String scheduleCommand;

    @ApiModelProperty(value = "调度时间")
    private String scheduleTime;

    /**
     * exist = false tells MyBatis-Plus there is no such column. The value is filled only in code
     * and left out of inserts, updates and query results.
     */
    @ApiModelProperty(value = "调度开始时间")
    @TableField(exist = false)
    private Timestamp startTime;

    /**
     * Stored as a Timestamp, whereas OapiProcessScheduleVo carries the end time as a long epoch
     * value.
     */
    @ApiModelProperty(value = "调度结束时间")
    private Timestamp endTime;

    /**
     * Holds the schedule's cron expression. scheduleExpreDesc holds a text description of it.
     */
    @ApiModelProperty(value = "调度cron表达式")
    private String scheduleExpre;

    @ApiModelProperty(value = "调度表达式中文描述")
    private String scheduleExpreDesc;

    @ApiModelProperty(value = "下次执行时间")
    private Timestamp nextExeTime;

    @ApiModelProperty(value = "任务类型：1异步任务 2同步任务")
    private Integer jobType;

    /**
     * Status uses 0 for enabled. A bean built without setting status therefore has a null status,
     * not enabled.
     */
    @ApiModelProperty(value = "状态：0启用、1停用")
    private Integer status;

    @ApiModelProperty(value = "任务执行类路径")
    private String jobClassPath;

    /**
     * Defaults to true, so a schedule counts as a cluster job unless a setter or a loaded row
     * changes it.
     */
    @ApiModelProperty(value = "是否集群")
    private Boolean cloudJob = true;

    public Timestamp getNextExeTime() {
        return nextExeTime;
    }

    public void setNextExeTime(Timestamp nextExeTime) {
        this.nextExeTime = nextExeTime;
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

    public Integer getJobType() {
        return jobType;
    }

    public void setJobType(Integer jobType) {
        this.jobType = jobType;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public String getJobClassPath() {
        return jobClassPath;
    }

    public void setJobClassPath(String jobClassPath) {
        this.jobClassPath = jobClassPath;
    }

    public Boolean getCloudJob() {
        return cloudJob;
    }

    public void setCloudJob(Boolean cloudJob) {
        this.cloudJob = cloudJob;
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

    public String getOrgCode() {
        return orgCode;
    }

    public void setOrgCode(String orgCode) {
        this.orgCode = orgCode;
    }
}
