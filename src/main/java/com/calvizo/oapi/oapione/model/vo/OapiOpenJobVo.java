/*
 * Describes one robot job record: its schedule, job number and ordering, the robots chosen to run
 * it, the process and version it executes, owning department and users, timings, status, timeouts,
 * retry and run counts, parameters, priority and any exception raised. MyBatis-Plus binds it to
 * the t_rpa_job table, and when Jackson serializes it, five of the time fields are written as text
 * in GMT+8. Apart from serialVersionUID, each field has a plain getter and setter, so the class
 * holds no logic and enforces no rules between fields.
 */
package com.calvizo.oapi.oapione.model.vo;

import com.baomidou.mybatisplus.annotation.TableName;
import com.fasterxml.jackson.annotation.JsonFormat;
import com.calvizo.common.base.model.ISearchEntity;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.sql.Timestamp;

@ApiModel("job信息")
@TableName("t_rpa_job")
public class OapiOpenJobVo extends ISearchEntity
{
    private static final long serialVersionUID = 1L;

    /** 任务调度ID */
    @ApiModelProperty("任务调度ID")
    private Long scheduleId;
    /** 调度名称 */
    @ApiModelProperty("调度名称")
    private String schName;
    /** 调度类型 */
    @ApiModelProperty("调度类型")
    private String schType;
    /**
     * 任务编号
     */
    @ApiModelProperty("任务编号")
    private String jobNo;
    /**
     * 任务顺序，当前毫秒值
     */
    @ApiModelProperty("任务顺序，当前毫秒值")
    private Long jobOrder;
    /**
     * 任务类型：plan计划 ,用户名
     */
    @ApiModelProperty("任务类型：plan计划,用户名")
    private String jobType;
    /**
     * 产生方式
     */
    @ApiModelProperty("产生方式")
    private String produceType;
    /**
     * 当前执行机器人
     */
    @ApiModelProperty("当前执行机器人")
    private String currRobotNo;

    /**
     * 当前执行机器人名称
     */
    @ApiModelProperty("当前执行机器人名称")
    private String currRobotName;

    /**
     * 候选机器人信息
     */
    @ApiModelProperty("候选机器人信息")
    private String execRobotsNo;

    /**
     * 候选机器人名称（逗号分隔多个）
     */
    @ApiModelProperty("候选机器人名称（逗号分隔多个）")
    private String execRobotsNames;

    /**
     * 候选机器人别名（逗号分隔多个）
     */
    @ApiModelProperty("候选机器人别名（逗号分隔多个）")
    private String execRobotsAlias;
    /**
     * 流程编号
     */
    @ApiModelProperty("流程编号")
    private String procCode;

    /**
     * 流程名称
     */
    @ApiModelProperty("流程名称")
    private String procName;

    /**
     * 流程文件
     */
    @ApiModelProperty("流程文件")
    private String procFile;

    /**
     * 流程版本
     */
    @ApiModelProperty("流程版本")
    private String procVer;

    /**
     * 流程当前状态:edit编辑中;pre_release待发布;release已发布;deleted已删除
     */
    @ApiModelProperty("流程当前状态:edit编辑中;pre_release待发布;release已发布;deleted已删除")
    private String workStatus;
    /**
     * Readable text for the run state, carried alongside the coded workStatus. Nothing here keeps
     * the two in step, so whoever fills one must fill the other.
     */
    @ApiModelProperty("流程运行状态描述")
    private String workStatusDesc;
    /**
     * Free-text description of the runner's current identity. It is not derived here from
     * owberUser or developerUser.
     */
    @ApiModelProperty("运行者当前身份描述")
    private String identityDesc;
    /**
     * 版本发布时间
     */
    @ApiModelProperty("版本发布时间")
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    private java.sql.Timestamp publishTime;

    /**
     * 任务部门编号
     */
    @ApiModelProperty("任务部门编号")
    private String orgCode;
    /**
     * 当前部门名称
     */
    @ApiModelProperty("当前部门名称")
    private String curOrgName;
    /**
     * 所有者用户id
     */
    @ApiModelProperty("所有者用户id")
    private Long owberUserId;
    /**
     * 所有者用户名
     */
    @ApiModelProperty("所有者用户名")
    private String owberUser;
    /**
     * 开发者用户名
     */
    @ApiModelProperty("开发者用户名")
    private String developerUser;
    /**
     * 计划时间
     */
    @ApiModelProperty("计划时间")
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    private Timestamp scheduleTime;
    /**
     * 任务产生时间
     */
    @ApiModelProperty("任务产生时间")
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    private Timestamp jobTime;
    /**
     * 开始运行时间
     */
    @ApiModelProperty("开始运行时间")
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    private Timestamp startTime;
    /**
     * 结束运行时间
     */
    @ApiModelProperty("结束运行时间")
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    private Timestamp endTime;

    /**
     * 机器人开始工作时间
     */
    @ApiModelProperty("机器人开始时间")
    private Timestamp robotStartTime;

    /**
     * 机器人结束工作时间
     */
    @ApiModelProperty("机器人开始时间")
    private Timestamp robotEndTime;
    /**
     * Job state as a lowercase string code such as pending, running or success. Because it is a
     * plain String, any text can be set, so code that branches on it should handle unknown values.
     */
    @ApiModelProperty("状态：running:正在运行pending:待执行success:运行成功failed:已经失败stopping:准备停止stopped:已停止pendout:等待超时")
    private String status;
    /**
     * 等待超时时间，单位秒
     */
    @ApiModelProperty("等待超时时间，单位秒")
    private Integer pendingTimeout;
    /**
     * 运行超时时间，单位秒
     */
    @ApiModelProperty("运行超时时间，单位秒")
    private Integer runningTimeout;
    /**
     * 人工执行耗时（分钟）
     */
    @ApiModelProperty("人工执行耗时（分钟）")
    private Integer procHandDoMin;
    /**
     * 自动停止时长：分钟0~100800不进行自动停止
     */
    @ApiModelProperty("自动停止时长，分钟0~100800不进行自动停止")
    private Integer autoStopTime;

    /**
     * 失败尝试次数
     */
    @ApiModelProperty("失败尝试次数")
    private Integer failTryTimes;

    /**
     * 运行次数
     */
    @ApiModelProperty("运行次数")
    private Integer runTimes;

    /**
     * 调度参数,json表达式
     */
    @ApiModelProperty("调度参数，json表达式")
    private String parameter;

    /**
     * 优先级：0 紧急、1普通、2低级 -1立即执行
     */
    @ApiModelProperty("优先级：0 紧急、1普通、2低级 -1立即执行")
    private Integer priority;

    /**
     * 描述
     */
    @ApiModelProperty("描述")
    private String description;

    /**
     * 使用者信息-部门编号-,-用户名-
     */
    @ApiModelProperty("使用者信息-部门编号-,-用户名-")
    private String applyUsers;

    /**
     * 使用者名称描述
     */
    @ApiModelProperty("使用者名称描述")
    private String applyUsersDesc;


    /**
     * 异常名称
     */
    @ApiModelProperty("异常名称")
    private String exceptionName;

    /**
     * 异常内容
     */
    @ApiModelProperty("异常内容")
    private String exceptionContent;

    /**
     * 等待时长
     */
    @ApiModelProperty("等待时长")
    private Long pendingTime;

    /**
     * 运行时长秒
     */
    @ApiModelProperty("运行时长秒")
    private Long runTimeSec;


    /**
     * 等待次数
     */
    @ApiModelProperty("等待次数")
    private Long waitTimes;


    /**
     * Wait interval kept as a String rather than a number, so its format is whatever the producer
     * writes. It sits next to the numeric waitTimes count but is independent of it.
     */
    @ApiModelProperty("等待次数")
    private String waitTimeInterval;

    /**
     * 关联文件的数量
     */
    @ApiModelProperty("关联文件的数量")
    private Long fileRelationCount;


    /**
     * publishTime is declared with the fully qualified java.sql.Timestamp, which is the same type
     * as the imported Timestamp used by the other time fields.
     */
    public java.sql.Timestamp getPublishTime() {
        return publishTime;
    }

    public void setPublishTime(java.sql.Timestamp publishTime) {
        this.publishTime = publishTime;
    }

    public String getProcVer() {
        return procVer;
    }

    public void setProcVer(String procVer) {
        this.procVer = procVer;
    }

    /**
     * workStatus is the process lifecycle code (edit, pre_release, release, deleted), separate
     * from the job's own status field.
     */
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

    public String getSchType() {
        return schType;
    }

    public void setSchType(String schType) {
        this.schType = schType;
    }

    public String getJobNo() {
        return jobNo;
    }

    public void setJobNo(String jobNo) {
        this.jobNo = jobNo;
    }

    /**
     * jobOrder holds the millisecond value current at creation, per the field doc, so sorting
     * ascending lists jobs oldest first. Jobs created in the same millisecond get equal values and
     * tie.
     */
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

    public String getProduceType() {
        return produceType;
    }

    public void setProduceType(String produceType) {
        this.produceType = produceType;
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

    /**
     * The candidate robot numbers, names and aliases are three independent comma-separated
     * strings. Nothing here checks that they list the same robots in the same order, so split each
     * one separately and guard against differing counts.
     */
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

    public String getOrgCode() {
        return orgCode;
    }

    public void setOrgCode(String orgCode) {
        this.orgCode = orgCode;
    }

    public String getCurOrgName() {
        return curOrgName;
    }

    public void setCurOrgName(String curOrgName) {
        this.curOrgName = curOrgName;
    }

    /**
     * owberUserId and owberUser both describe the owner but are set independently, so one may be
     * filled while the other is null.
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

    public Timestamp getRobotStartTime() {
        return robotStartTime;
    }

    public void setRobotStartTime(Timestamp robotStartTime) {
        this.robotStartTime = robotStartTime;
    }

    public Timestamp getRobotEndTime() {
        return robotEndTime;
    }

    public void setRobotEndTime(Timestamp robotEndTime) {
        this.robotEndTime = robotEndTime;
    }

    /**
     * Returns the raw status text; no mapping to a description happens here.
     */
    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * Both timeouts are in seconds, so 1800 means thirty minutes. procHandDoMin and autoStopTime,
     * by contrast, are in minutes.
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

    public Integer getProcHandDoMin() {
        return procHandDoMin;
    }

    public void setProcHandDoMin(Integer procHandDoMin) {
        this.procHandDoMin = procHandDoMin;
    }

    /**
     * autoStopTime is in minutes; per the field doc, values from 0 up to 100800, which is 70 days,
     * mean no automatic stop. The setter stores any Integer, including null or values outside that
     * range.
     */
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

    /**
     * parameter is a JSON expression kept as raw text; it is neither parsed nor validated on set
     * or get.
     */
    public String getParameter() {
        return parameter;
    }

    public void setParameter(String parameter) {
        this.parameter = parameter;
    }

    /**
     * With 0 urgent, 1 normal, 2 low and -1 immediate, ascending numeric order puts immediate
     * first, then urgent, normal and low. The Integer type also allows null.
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

    /**
     * applyUsers packs departments and usernames into one delimited string, as the field doc
     * shows, and applyUsersDesc is separate display text that is not derived from it.
     */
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
     * pendingTime has no stated unit, unlike runTimeSec, which is in seconds. Both are Long, so a
     * runTimeSec of 90 means a minute and a half of running.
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

    public Long getWaitTimes() {
        return waitTimes;
    }

    public void setWaitTimes(Long waitTimes) {
        this.waitTimes = waitTimes;
    }

    public String getWaitTimeInterval() {
        return waitTimeInterval;
    }

    public void setWaitTimeInterval(String waitTimeInterval) {
        this.waitTimeInterval = waitTimeInterval;
    }

    /**
     * Count of files linked to the job, supplied by whoever fills this object rather than counted
     * here.
     */
    public Long getFileRelationCount() {
        return fileRelationCount;
    }

    public void setFileRelationCount(Long fileRelationCount) {
        this.fileRelationCount = fileRelationCount;
    }
}
