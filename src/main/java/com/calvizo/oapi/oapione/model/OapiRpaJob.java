/*
 * Holds one robotic-process job row of table t_rpa_job for MyBatis-Plus and describes it for
 * Swagger, together with display properties that have no column. Fields without @TableField(exist
 * = false) map to columns. The others are left out of MyBatis-Plus generated statements and stay
 * null unless code sets them. Static strings hold column names, a plan job type and schedule-type
 * values, Integer constants give priority levels, and two fixed lists of RpaJobStatus codes mark
 * redoable and deletable states. Every accessor is a plain read or assignment, so nothing here
 * rejects an unknown status code or an out-of-range priority.
 */
package com.calvizo.oapi.oapione.model;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;
import com.calvizo.common.base.model.OapiEntity;
import com.calvizo.rpa.enums.RpaJobStatus;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.List;

/**
 * task 对象 model
 */
@ApiModel("job信息")
@TableName(value = "t_rpa_job")
public class OapiRpaJob extends OapiEntity {

    /**
     * Pins the Java serialization version id; changing it makes instances serialized before the
     * change fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Bare column-name text; nothing ties it to the field mapping, so a renamed column needs this
     * string updated by hand.
     */
    public static final String FIELD_STATUS = "status";

    /**
     * job_no and curr_robot_no are lowercase while the remaining column names here are uppercase;
     * whether case matters depends on the database's identifier rules, so keep each spelling as it
     * is when reusing one.
     */
    public static final String JOB_NO = "job_no";
    public static final String ORG_CODE = "ORG_CODE";

    public static final String PROC_CODE = "PROC_CODE";
    //当前执行机器人的number
    public static final String CURR_ROBOT_NO = "curr_robot_no";


 /**
  * A boxed Integer; compare it with equals rather than ==, because == on Integer compares
  * references and only works reliably for the small cached values.
  */
 public static final Integer AUTO_STOP_INVOLVED=0;


    /**
     * 执行优先级 紧急
     */
    public static final Integer LEVEL_HIGH = 0;

    /**
     * 执行优先级 普通
     */
    public static final Integer LEVEL_COMM = 1;
    /**
     * 执行优先级 低级
     */
    public static final Integer LEVEL_LOW = 2;
    /**
     * 描述
     */
    public static final String DESCRIPTION = "DESCRIPTION";


    /**
     * 结束时间
     */
    public static final String END_TIME = "END_TIME";

    /**
     * 异常字段
     */
    public static final String EXCEPTION_NAME = "EXCEPTION_NAME";

    /**
     * 异常字段
     */
    public static final String EXCEPTION_CONTENT = "EXCEPTION_CONTENT";

    /**
     * 机器人执行开始时间
     */
    public static final String ROBOT_START_TIME = "ROBOT_START_TIME";

    /**
     * 机器人执行结束时间
     */
    public static final String ROBOT_END_TIME = "ROBOT_END_TIME";

    /**
     * 机器人执行时长秒
     */
    public static final String RUN_TIME_SEC = "RUN_TIME_SEC";

    /**
     * 流程任务类型
     */
    public static final String JOB_TYPE = "JOB_TYPE";

    /**
     * The jobType value for plan-produced jobs; per the field's documentation other values are
     * user names, so testing for a planned job is an exact, case-sensitive equals against this
     * string.
     */
    public static final String JOB_TYPE_PLAN = "plan";

    /**
     * 管理者调度
     **/
    public static final String SCH_TYPE_MANAGER = "manager";
    /**
     * 非管理者调度
     **/
    public static final String SCH_TYPE_UNMANAGER = "unManager";

    /**
     * 可以重做的状态  已停止、失败、等待超时、运行超时、成功、已取消
     **/
    private static final List<String> REDO_STATUS_LIST = Arrays.asList(RpaJobStatus.STOPPED.getCode(), RpaJobStatus.FAILED.getCode(),
            RpaJobStatus.PEND_OUTTIME.getCode(), RpaJobStatus.RUN_OUTTIME.getCode(), RpaJobStatus.SUCCESS.getCode()
            , RpaJobStatus.CANCELLED.getCode());

    /**
     * 可以删除的状态  执行中、待执行、停止中
     **/
    private static final List<String> DEL_STATUS_LIST = Arrays.asList(RpaJobStatus.RUNNING.getCode(), RpaJobStatus.STOPPING.getCode(),
            RpaJobStatus.PENDING.getCode());

    /**
     * 可以重做的状态
     **/
    public static List<String> getRedoStatusList() {
        // Returns the shared fixed-size list itself, not a copy: add or remove throw
        // UnsupportedOperationException, while set would change the redo rule for every caller, so
        // treat the result as read-only. Membership uses String.equals on the code, so a check is
        // exact and case-sensitive.
        return REDO_STATUS_LIST;
    }

    /**
     * 可以删除的状态  执行中、待执行、停止中
     **/
    public static List<String> getDelStatusList() {
        // The same sharing rules as the redo list apply. It holds three codes, from RUNNING,
        // STOPPING and PENDING, none of which is among the six constants named in the redo list.
        return DEL_STATUS_LIST;
    }


    /**
     * Like the other numeric fields, this is a wrapper type: null stands for a value not loaded or
     * not set, and unboxing it in arithmetic throws NullPointerException.
     */
    @ApiModelProperty(value = "任务调度ID")
    private Long scheduleId;

    @ApiModelProperty(value = "调度名称")
    private String schName;

    @ApiModelProperty(value = "任务编号")
    private String jobNo;

    /**
     * If filled with a millisecond clock value as documented, ordering by this column follows
     * creation time; two jobs created in the same millisecond get equal values, so this field
     * alone does not fix their order.
     */
    @ApiModelProperty(value = "任务顺序，当前毫秒值")
    private Long jobOrder;

    @ApiModelProperty(value = "任务类型：plan计划,用户名")
    private String jobType;

    /**
     * A single robot number, while execRobotsNo holds the candidates; nothing here keeps the
     * current robot among the candidates.
     */
    @ApiModelProperty(value = "当前执行机器人")
    private String currRobotNo;

    @ApiModelProperty(value = "当前执行机器人名称")
    private String currRobotName;

    @ApiModelProperty(value = "候选机器人信息")
    private String execRobotsNo;

    /**
     * Names, aliases and numbers of candidates are three separate strings; nothing here keeps them
     * in the same order or count, so pairing entries by index after splitting on commas depends on
     * whoever wrote them.
     */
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

    /**
     * Stored as text, so any ordering by this field is lexical: "10" sorts before "9".
     */
    @ApiModelProperty(value = "流程版本")
    private String procVer;

    /**
     * State of the process version, kept apart from the job's own status field; the two change
     * independently.
     */
    @ApiModelProperty(value = "流程当前状态:edit编辑中;pre_release待发布;release已发布;deleted已删除")
    private String workStatus;

    @ApiModelProperty(value = "流程运行状态描述")
    private String workStatusDesc;

    @ApiModelProperty(value = "运行者当前身份描述")
    private String identityDesc;

    @ApiModelProperty(value = "版本发布时间")
    private Timestamp publishTime;

    /**
     * The job's department column; logOrgCode below is a separate unmapped field, and nothing here
     * copies one into the other.
     */
    @ApiModelProperty(value = "任务部门编号")
    private String orgCode;

    /**
     * The field name sets the mapped column name, so renaming owberUserId or owberUser changes
     * which column they read and write.
     */
    @ApiModelProperty(value = "所有者用户id")
    private Long owberUserId;

    @ApiModelProperty(value = "所有者用户名")
    private String owberUser;

    @ApiModelProperty(value = "开发者用户名")
    private String developerUser;

    @ApiModelProperty(value = "计划时间")
    private Timestamp scheduleTime;

    @ApiModelProperty(value = "任务产生时间")
    private Timestamp jobTime;

    /**
     * startTime and endTime are independent Timestamps; nothing here derives runTimeSec from them
     * or checks that endTime is not before startTime.
     */
    @ApiModelProperty(value = "开始运行时间")
    private Timestamp startTime;

    @ApiModelProperty(value = "结束运行时间")
    private Timestamp endTime;

    /**
     * Plain text holding an RpaJobStatus code; the redo and delete lists above are lists of such
     * codes, and setStatus accepts any string, including one no enum constant produces.
     */
    @ApiModelProperty(value = "状态：running:正在运行pending:待执行success:运行成功failed:已经失败stopping:准备停止stopped:已停止pendout:等待超时")
    private String status;

    /**
     * The two timeouts are in seconds while procHandDoMin and autoStopTime are in minutes; a
     * 5-minute limit is 300 here but 5 in autoStopTime.
     */
    @ApiModelProperty(value = "等待超时时间，单位秒")
    private Integer pendingTimeout;

    @ApiModelProperty(value = "运行超时时间，单位秒")
    private Integer runningTimeout;

    @ApiModelProperty(value = "人工执行耗时（分钟）")
    private Integer procHandDoMin;

    /**
     * Minutes, so the documented upper bound of 100800 is 70 days; the setter applies no range
     * check.
     */
    @ApiModelProperty(value = "自动停止时长，分钟0~100800不进行自动停止")
    private Integer autoStopTime;

    @ApiModelProperty(value = "失败尝试次数")
    private Integer failTryTimes;

    @ApiModelProperty(value = "运行次数")
    private Integer runTimes;

    /**
     * Raw JSON text; it is neither parsed nor validated here, so malformed JSON only shows up
     * where it is read.
     */
    @ApiModelProperty(value = "调度参数，json表达式")
    private String parameter;

    /**
     * Values 0, 1 and 2 equal LEVEL_HIGH, LEVEL_COMM and LEVEL_LOW, and -1 has no constant here;
     * lower numbers are more urgent, so an ascending sort yields -1, 0, 1, 2.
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
     * Numeric duration column; pendingTimeDesc below is an unmapped display string, and neither is
     * derived from the other here.
     */
    @ApiModelProperty(value = "等待时长")
    private Long pendingTime;

    /**
     * Numeric seconds column; the unmapped runtime string below is separate, and this class
     * converts neither into the other.
     */
    @ApiModelProperty(value = "运行时长秒")
    private Long runTimeSec;

    @ApiModelProperty(value = "机器人开始时间")
    private Timestamp robotStartTime;


    /**
     * From here, exist = false marks properties with no column: MyBatis-Plus omits them from
     * generated insert, update and select statements, so they are null on a freshly loaded entity
     * unless a hand-written query or code fills them.
     */
    @ApiModelProperty(value = "部门名称")
    @TableField(exist = false)
    private String orgName;

    @ApiModelProperty(value = "部门名称")
    @TableField(exist = false)
    private Long orgId;

    @ApiModelProperty(value = "运行时长")
    @TableField(exist = false)
    private String runtime;

    @ApiModelProperty(value = "日志条数")
    @TableField(exist = false)
    private Long logTotal;

    @ApiModelProperty(value = "运行者类型返回值")
    @TableField(exist = false)
    private String typeDesc;

    @ApiModelProperty(value = "当前登录部门编号")
    @TableField(exist = false)
    private String logOrgCode;

    @ApiModelProperty(value = "使用者返回值")
    @TableField(exist = false)
    private String userMap;

    @ApiModelProperty(value = "icon")
    @TableField(exist = false)
    private String procIcon;

    @ApiModelProperty(value = "分享ID")
    @TableField(exist = false)
    private Long shareId;

    @ApiModelProperty(value = "密码")
    @TableField(exist = false)
    private String sharePasswd;
    @ApiModelProperty(value = "用户id")
    @TableField(exist = false)
    private Long sharUserId;

    @ApiModelProperty(value = "任务id")
    @TableField(exist = false)
    private Long shareJobId;

    @ApiModelProperty(value = "分享")
    @TableField(exist = false)
    private Integer share;

    /**
     * These computed dates are kept as strings, not Timestamps, so no date parsing or validation
     * happens in this class.
     */
    @ApiModelProperty(value = "计算开始时间（前天，昨天）")
    @TableField(exist = false)
    private String parseBeginDate;

    @ApiModelProperty(value = "计算结束时间（前天，昨天）")
    @TableField(exist = false)
    private String parseEndDate;

    @ApiModelProperty(value = "计算计划时间（前天，昨天）")
    @TableField(exist = false)
    private String parsePlanDate;

    @ApiModelProperty(value = "分享人")
    @TableField(exist = false)
    private String curName;

    @ApiModelProperty(value = "等待时长")
    @TableField(exist = false)
    private String pendingTimeDesc;

    @ApiModelProperty(value = "分享时间")
    @TableField(exist = false)
    private String shareStatus;
    @ApiModelProperty(value = "分享时间")
    @TableField(exist = false)
    private String shareTime;
    @ApiModelProperty(value = "有效期")
    @TableField(exist = false)
    private String expiryTime;
    @ApiModelProperty(value = "运行结果")
    @TableField(exist = false)
    private String statusMap;
    /**
     * Boolean wrappers have three states; null is neither true nor false, so using
     * getWhetherVideo() directly in an if throws NullPointerException when unset.
     */
    @ApiModelProperty(value = "是否录像")
    @TableField(exist = false)
    private Boolean whetherVideo;

    @ApiModelProperty(value = "是否实时监控")
    @TableField(exist = false)
    private Boolean realTimeMonitor;

    /**
     * Unlike the fields just above, this and every field below lack exist = false and so map to
     * columns of t_rpa_job, except fileDesc and procDesc.
     */
    @ApiModelProperty(value = "产生方式")
	private String produceType;

	@ApiModelProperty(value = "当前部门名称")
    private String curOrgName;

    /**
     * Typed as Object, so it can carry any structure to a client; the compiler checks nothing and
     * readers must cast.
     */
    @ApiModelProperty(value = "文件名称路径返回")
    @TableField(exist = false)
    private Object fileDesc;

    @ApiModelProperty(value = "流程描述")
    @TableField(exist = false)
    private String procDesc;

    /**
     * Expected values are SCH_TYPE_MANAGER and SCH_TYPE_UNMANAGER; the setter takes any string and
     * equals is case-sensitive, so "Manager" matches neither.
     */
    @ApiModelProperty(value = "调度类型 manager 管理者 unManager 非管理者")
    private String schType;

	@ApiModelProperty(value = "等待次数")
    private Integer waitTimes;

    @ApiModelProperty(value = "等待时段")
    private String waitTimeInterval;

    /**
     * Held as a String, not a number, so callers must parse it before doing arithmetic.
     */
    @ApiModelProperty(value = "等待时段")
    private String fileRelationCount;

    @ApiModelProperty(value = "终端系列标识")
    private String clientSeries;

    /**
     * BigDecimal equals counts scale, so 0.5 and 0.50 are not equal; compare progress values with
     * compareTo, which treats them as equal.
     */
    @ApiModelProperty(value = "任务进度")
    private BigDecimal jobProc;
    /**
     * The three business counts are independent; nothing here keeps success plus failure within
     * the total, so 10 total with 7 succeeded and 2 failed leaves 1 unaccounted and is not
     * flagged.
     */
    @ApiModelProperty(value = "业务总数")
    private Long jobBussAllnum;
    @ApiModelProperty(value = "业务处理成功数")
    private Long jobBussSucnum;
    @ApiModelProperty(value = "业务处理失败数")
    private Long jobBussFailnum;
    @ApiModelProperty(value = "进度处理者")
    private String jobBussHandler;
   // 系统环境:0:Windows、1:Linux
    @ApiModelProperty(value = "系统环境:0:Windows、1:Linux")
    private Integer operatingSystem;



    /**
     * Returns the raw Integer; null or values other than the two documented codes pass through
     * unchanged.
     */
    public Integer getOperatingSystem() {
        return operatingSystem;
    }

    public void setOperatingSystem(Integer operatingSystem) {
        this.operatingSystem = operatingSystem;
    }

    public BigDecimal getJobProc() {
        return jobProc;
    }

    public void setJobProc(BigDecimal jobProc) {
        this.jobProc = jobProc;
    }

    public Long getJobBussAllnum() {
        return jobBussAllnum;
    }

    public void setJobBussAllnum(Long jobBussAllnum) {
        this.jobBussAllnum = jobBussAllnum;
    }

    public Long getJobBussSucnum() {
        return jobBussSucnum;
    }

    public void setJobBussSucnum(Long jobBussSucnum) {
        this.jobBussSucnum = jobBussSucnum;
    }

    public Long getJobBussFailnum() {
        return jobBussFailnum;
    }

    public void setJobBussFailnum(Long jobBussFailnum) {
        this.jobBussFailnum = jobBussFailnum;
    }

    public String getJobBussHandler() {
        return jobBussHandler;
    }

    public void setJobBussHandler(String jobBussHandler) {
        this.jobBussHandler = jobBussHandler;
    }

    public String getClientSeries(){
        return clientSeries;
    }

    public void setClientSeries(String clientSeries) {
		this.clientSeries = clientSeries;
	}

    public String getFileRelationCount() {
        return fileRelationCount;
    }

    public void setFileRelationCount(String fileRelationCount) {
        this.fileRelationCount = fileRelationCount;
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

    public String getStatus() {
        return status;
    }

    /**
     * Stores the string as given, with no check against RpaJobStatus codes and no trimming, so "
     * running" with a leading space would not equal any code.
     */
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

    /**
     * No range check: 5 or null is stored exactly as passed.
     */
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

    public Timestamp getRobotStartTime() {
        return robotStartTime;
    }

    public void setRobotStartTime(Timestamp robotStartTime) {
        this.robotStartTime = robotStartTime;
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

    public String getRuntime() {
        return runtime;
    }

    public void setRuntime(String runtime) {
        this.runtime = runtime;
    }

    public Long getLogTotal() {
        return logTotal;
    }

    public void setLogTotal(Long logTotal) {
        this.logTotal = logTotal;
    }

    public String getTypeDesc() {
        return typeDesc;
    }

    public void setTypeDesc(String typeDesc) {
        this.typeDesc = typeDesc;
    }

    public String getLogOrgCode() {
        return logOrgCode;
    }

    public void setLogOrgCode(String logOrgCode) {
        this.logOrgCode = logOrgCode;
    }

    public String getUserMap() {
        return userMap;
    }

    public void setUserMap(String userMap) {
        this.userMap = userMap;
    }

    public String getProcIcon() {
        return procIcon;
    }

    public void setProcIcon(String procIcon) {
        this.procIcon = procIcon;
    }

    public Long getShareId() {
        return shareId;
    }

    public void setShareId(Long shareId) {
        this.shareId = shareId;
    }

    public String getSharePasswd() {
        return sharePasswd;
    }

    public void setSharePasswd(String sharePasswd) {
        this.sharePasswd = sharePasswd;
    }

    public Long getSharUserId() {
        return sharUserId;
    }

    public void setSharUserId(Long sharUserId) {
        this.sharUserId = sharUserId;
    }

    public Long getShareJobId() {
        return shareJobId;
    }

    public void setShareJobId(Long shareJobId) {
        this.shareJobId = shareJobId;
    }

    public Integer getShare() {
        return share;
    }

    public void setShare(Integer share) {
        this.share = share;
    }

    public String getParseBeginDate() {
        return parseBeginDate;
    }

    public void setParseBeginDate(String parseBeginDate) {
        this.parseBeginDate = parseBeginDate;
    }

    public String getParseEndDate() {
        return parseEndDate;
    }

    public void setParseEndDate(String parseEndDate) {
        this.parseEndDate = parseEndDate;
    }

    public String getParsePlanDate() {
        return parsePlanDate;
    }

    public void setParsePlanDate(String parsePlanDate) {
        this.parsePlanDate = parsePlanDate;
    }

    public String getCurName() {
        return curName;
    }

    public void setCurName(String curName) {
        this.curName = curName;
    }

    public String getPendingTimeDesc() {
        return pendingTimeDesc;
    }

    public void setPendingTimeDesc(String pendingTimeDesc) {
        this.pendingTimeDesc = pendingTimeDesc;
    }

    public String getShareStatus() {
        return shareStatus;
    }

    public void setShareStatus(String shareStatus) {
        this.shareStatus = shareStatus;
    }

    public String getShareTime() {
        return shareTime;
    }

    public void setShareTime(String shareTime) {
        this.shareTime = shareTime;
    }

    public String getExpiryTime() {
        return expiryTime;
    }

    public void setExpiryTime(String expiryTime) {
        this.expiryTime = expiryTime;
    }

    public String getStatusMap() {
        return statusMap;
    }

    public void setStatusMap(String statusMap) {
        this.statusMap = statusMap;
    }

    public Boolean getWhetherVideo() {
        return whetherVideo;
    }

    public void setWhetherVideo(Boolean whetherVideo) {
        this.whetherVideo = whetherVideo;
    }

	public Boolean getRealTimeMonitor() {
		return realTimeMonitor;
	}

	public void setRealTimeMonitor(Boolean realTimeMonitor) {
		this.realTimeMonitor = realTimeMonitor;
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

    public Object getFileDesc() {
        return fileDesc;
    }

    public void setFileDesc(Object fileDesc) {
        this.fileDesc = fileDesc;
    }

    public String getProcDesc() {
        return procDesc;
    }

    public void setProcDesc(String procDesc) {
        this.procDesc = procDesc;
    }

    public String getSchType() {
        return schType;
    }

    public void setSchType(String schType) {
        this.schType = schType;
    }

	public Integer getWaitTimes() {
		return waitTimes;
	}

	public void setWaitTimes(Integer waitTimes) {
		this.waitTimes = waitTimes;
	}

	public String getWaitTimeInterval() {
		return waitTimeInterval;
	}

	/**
	 * Stores the interval text as given; its format is not parsed or validated here.
	 */
	public void setWaitTimeInterval(String waitTimeInterval) {
		this.waitTimeInterval = waitTimeInterval;
	}




}
