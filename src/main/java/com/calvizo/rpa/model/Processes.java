/*
 * Carries one process record of the t_rpa_process table through MyBatis-Plus, along with many
 * extra fields marked @TableField(exist = false) that the persistence layer skips and that other
 * code fills for display, such as version counts, last-run and last-error data, job state and user
 * flags. Jackson drops unknown JSON properties on input and writes the Timestamp fields using the
 * pattern in each @JsonFormat, in GMT+8. The @Length limits are checked only when a validator runs
 * with the AddGroup group, so the setters themselves accept any length. The upper-case string
 * constants match the underscore form of the persisted field names.
 */
package com.calvizo.rpa.model;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;
import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.calvizo.common.base.model.ISearchEntity;
import com.calvizo.common.validator.group.AddGroup;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.sql.Timestamp;
import java.util.List;
import java.util.Map;

import org.hibernate.validator.constraints.Length;

/**
 * <p>
 * 流程表
 * </p>
 *
 */
@TableName("t_rpa_process")
@ApiModel(value="流程表")
@JsonIgnoreProperties(ignoreUnknown = true)
public class Processes extends ISearchEntity {

    /**
     * Fixed serialization id, so instances serialized before a change to this class can still be
     * read back, as long as the value stays the same.
     */
    private static final long serialVersionUID = 1721890696713408357L;

    /**
     * Underscore form of orgCode; keep it in step with that field if either is renamed.
     */
    public static final String ORG_CODE = "ORG_CODE";

    public static final String DEVELOPER_USER = "DEVELOPER_USER";

    /**
     * Must match the field owberUserId spelled exactly as it stands, since the constant is its
     * underscore form; renaming only one of them breaks the pairing.
     */
    public static final String OWBER_USER_ID = "OWBER_USER_ID";

    public static final String PROC_CODE = "PROC_CODE";

    /**
     * Name for workStatus, whose values per its own doc are edit, pre_release, release and
     * deleted; nothing in this class limits it to those.
     */
    public static final String WORK_STATUS = "WORK_STATUS";

    public static final String CREATE_USER_NAME = "CREATE_USER_NAME";

    /**
     * Underscore form of isStartUp, the Boolean that defaults to false on a new object.
     */
    public static final String IS_START_UP = "IS_START_UP";

    //设计器版本
    public static final String STUDIO_VER = "STUDIO_VER";

    //设计器版本系列标识
    public static final String CLIENT_SERIES = "CLIENT_SERIES";

    //是否兼容模式
    public static final String COMPLIANT = "compliant";

    //系统环境 0:Windows,1:Linux
    public static final String OPERATING_SYSTEM  = "operating_system";

    /**
     * 流程编号
     */
    @ApiModelProperty(value = "流程编号")
    private String procCode;

    /**
     * 流程名
     */
    @ApiModelProperty(value = "流程名")
    @Length(max = 30, message = "流程名长度不能超过30", groups = AddGroup.class)
    private String procName;

    /**
     * 流程文件
     */
    @ApiModelProperty(value = "流程文件")
    private String procFile;

    /**
     * 开发者用户名
     */
    @ApiModelProperty(value = "开发者用户名")
    private String developerUser;

    /**
     * 所有者用户id
     */
    @ApiModelProperty(value = "所有者用户id")
    private Long owberUserId;

    /**
     * 所有者用户名
     */
    @ApiModelProperty(value = "所有者用户名")
    private String owberUser;

    /**
     * 所属部门编号
     */
    @ApiModelProperty(value = "所属部门编号")
    private String orgCode;

    /**
     * 所属部门名称
     */
    @ApiModelProperty(value = "所属部门名称")
    private String curOrgName;
    /**
     * 所属部门
     */
    @ApiModelProperty(value = "所属部门")
    @TableField(exist = false)
    private String curName;

    /**
     * 版本发布时间
     */
    @ApiModelProperty(value = "版本发布时间")
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    private java.sql.Timestamp publishTime;

    /**
     * 流程描述
     */
    @ApiModelProperty(value = "流程描述")
    @Length(max = 254, message = "流程简介长度不能超过254", groups = AddGroup.class)
    private String procDesc;

    /**
     * 等待超时时长(分钟）
     */
    @ApiModelProperty(value = "等待超时时长(分钟）")
    private Integer pendingTimeout;

    /**
     * 运行超时时长(分钟）
     */
    @ApiModelProperty(value = "运行超时时长(分钟）")
    private Integer runningTimeout;

    /**
     * 人工执行耗时，分钟
     */
    @ApiModelProperty(value = "人工执行耗时，分钟")
    private Integer handDoMin;

    /**
     * 自动停止市场，分钟
     */
    @ApiModelProperty(value = "自动停止市场，分钟")
    private Integer autoStopTime;

    /**
     * 失败重试次数
     */
    @ApiModelProperty(value = "失败重试次数")
    private Integer failTryTimes;

    /**
     * 图标名称
     */
    @ApiModelProperty(value = "图标名称")
    private String procIcon;

    /**
     * 关键字多个用空格
     */
    @ApiModelProperty(value = "关键字多个用空格")
    @Length(max = 254, message = "关键字长度不能超过254", groups = AddGroup.class)
    private String keyWords;

    /**
     * 状态（工作流状态） edit编辑中 pre_release待发布  release已发布
     * deleted已删除
     */
    @ApiModelProperty(value = "状态（工作流状态） edit编辑中 pre_release待发布 release已发布deleted已删除")
    private String workStatus;

    /**
     * 状态上次修改时间
     */
    @ApiModelProperty(value = "状态上次修改时间")
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    private java.sql.Timestamp statusCtime;

    /**
     * 是否助手
     */
    @ApiModelProperty(value = "是否助手")
    private Boolean isAssistant = false;

    /**
     * 是否开机启动
     */
    @ApiModelProperty(value = "是否开机启动")
    private Boolean isStartUp = false;

    /**
     * 版本说明
     */
    @ApiModelProperty(value = "版本说明")
    @TableField(exist = false)
    private String verExplain;

    /**
     * Despite the name, this holds a list of RpaProcessSchedule objects, not a number; it is not
     * persisted and stays null unless other code sets it, so a count must come from the list size
     * after a null check.
     */
    @TableField(exist = false)
    private List<RpaProcessSchedule> scheduleCount;

    /**
     * 流程对应版本数量
     */
    @ApiModelProperty(value = "流程对应版本数量")
    @TableField(exist = false)
    private int verCount;

    /**
     * 未发布版本数量
     */
    @ApiModelProperty(value = "未发布版本数量")
    @TableField(exist = false)
    private int preReleaseVerCount;

    /**
     * 发布版本数量
     */
    @ApiModelProperty(value = "发布版本数量")
    @TableField(exist = false)
    private int releaseVerCount;

    /**
     * 最新版本号
     */
    @ApiModelProperty(value = "最新版本号")
    @TableField(exist = false)
    private String maxVersion;

    /**
     * 运行次数
     */
    @ApiModelProperty(value = "运行次数")
    @TableField(exist = false)
    private int runCount;

    /**
     * 异常次数
     */
    @ApiModelProperty(value = "异常次数")
    @TableField(exist = false)
    private int errorCount;

    /**
     * 版本时间
     */
    @TableField(exist = false)
    @ApiModelProperty(value = "版本时间")
    private String verTime;

    /**
     * 流程管理者部门和用户集合
     */
    @ApiModelProperty(value = "流程管理者部门和用户集合")
    @TableField(exist = false)
    private Map<String, Object> users;
    
    /**
     * 版本发布时间
     */
    @ApiModelProperty(value = "版本发布时间")
    @TableField(exist = false)
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    private java.sql.Timestamp verPublishTime;

    /**
     * 最近一次流程任务运行时间
     */
    @ApiModelProperty(value = "最近一次流程任务运行时间")
    @TableField(exist = false)
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    private java.sql.Timestamp lastRunTime;

    /**
     * 最后一次异常时间
     */
    @ApiModelProperty(value = "最后一次异常时间")
    @TableField(exist = false)
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    private java.sql.Timestamp lastErrTime;

    /**
     * 流程版本
     */
    @ApiModelProperty(value = "流程版本")
    private String procVer;

    /**
     * 设计器修改时间
     */
    @ApiModelProperty(value = "设计器修改时间")
    @TableField(exist = false)
    private String proChange;

    /**
     * 版本
     */
    @ApiModelProperty(value = "版本")
    @TableField(exist = false)
    private String vers;

    /**
     * 是否最新
     */
    @ApiModelProperty(value = "是否最新")
    @TableField(exist = false)
    private Boolean isNew;

    /**
     * 最新版本
     */
    @ApiModelProperty(value = "最新版本")
    @TableField(exist = false)
    private String newVer;

    /**
     * 保存类型（流程： devAdd、devAddRel）
     */
    @ApiModelProperty(value = "保存类型（流程： devAdd、devAddRel）")
    @TableField(exist = false)
    private String saveType;

    /**
     * 最近一次流程操作的记录状态
     */
    @ApiModelProperty(value = "最近一次流程操作的记录状态")
    @TableField(exist = false)
    private String lastOptType;

    /**
     * 是否可以新增调度
     */
    @ApiModelProperty(value = "是否可以新增调度")
    @TableField(exist = false)
    private Boolean addSch;

    /**
     * 流程与用户的关联列表
     */
    @ApiModelProperty(value = "是否可以新增调度")
    @TableField(exist = false)
    private List<ProcUserMap> procUserMap;

    /**
     * 最后运行时间
     */
    @ApiModelProperty(value = "最后运行时间")
    @TableField(exist = false)
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    private String lastRunDate;

    /**
     * 状态返回值
     */
    @ApiModelProperty(value = "状态返回值")
    @TableField(exist = false)
    private String statusMap;

    /**
     * 是否收藏
     */
    @ApiModelProperty(value = "是否收藏")
    @TableField(exist = false)
    private Boolean collect;

    /**
     * 是否录像
     */
    @ApiModelProperty(value = "是否录像")
    @TableField(exist = false)
    private Boolean whetherVideo;

    /**
     * 任务状态
     */
    @ApiModelProperty(value = "任务状态")
    @TableField(exist = false)
    private String jobStatus;

    /**
     * 日志条数
     */
    @ApiModelProperty(value = "日志条数")
    @TableField(exist = false)
    private Long logTotal;

    /**
     * 是否实时监控
     */
    @ApiModelProperty(value = "是否实时监控")
    @TableField(exist = false)
    private Boolean realTimeMonitor;

    /**
     * 任务id
     */
    @ApiModelProperty(value = "任务id")
    @TableField(exist = false)
    private Long jobId;

    /**
     * 是否审核退回
     */
    @ApiModelProperty(value = "是否审核退回")
    @TableField(exist = false)
    private Boolean reviewReturn;

    /**
     * 是否退回
     */
    @ApiModelProperty(value = "是否退回")
    @TableField(exist = false)
    private Boolean procReturn;

    /**
     * 最后任务时间
     */
    @ApiModelProperty(value = "最后任务时间")
    @TableField(exist = false)
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    private java.sql.Timestamp lastJobTime;

    /**
     * 最后任务时间
     */
    @ApiModelProperty(value = "最后任务时间")
    @TableField(exist = false)
    @JsonFormat(pattern = "MM-dd HH:mm:ss", timezone = "GMT+8")
    private java.sql.Timestamp lastJobTimes;

    /**
     * 最后任务状态
     */
    @ApiModelProperty(value = "最后任务状态")
    @TableField(exist = false)
    private String lastJobStatus;

    /**
     * 最后任务id
     */
    @ApiModelProperty(value = "最后任务id")
    @TableField(exist = false)
    private Long lastJobId;

    /**
     * 是否第三方接口调用
     */
    @ApiModelProperty(value = "是否第三方接口调用")
    @TableField(exist = false)
    private Boolean oapiUse;

    /**
     * 设计器版本
     */
    @ApiModelProperty(value = "设计器版本")
    private String studioVer;

    /**
     * 设计器版本系列标识
     */
    @ApiModelProperty(value = "设计器版本系列标识")
    private String clientSeries;

    /**
     * 是否兼容模式,0:兼容,1:严格
     */
    @ApiModelProperty(value = "是否兼容模式,0:兼容,1:严格")
    private Integer compliant;

    /**
     * 系统环境:0:Windows、1:Linux
     */
    @ApiModelProperty(value = "系统环境:0:Windows、1:Linux")
    private Integer operatingSystem;

    //组件集合
    @ApiModelProperty(value = "组件集合")
    @TableField(exist = false)
    private Object flows;

    //流程数
    @ApiModelProperty(value = "流程数")
    @TableField(exist = false)
    private Object totalFlowsCount;

    //流程组件总数
    @ApiModelProperty(value = "流程组件总数")
    @TableField(exist = false)
    private Object totalNodesCount;
    
    //流程包大小
    @ApiModelProperty(value = "流程包大小")
    @TableField(exist = false)
    private String fileSizeStr;
    
    /**
     * Size text exactly as the caller formatted it; no byte count is kept here, so it can't be
     * recomputed from this object.
     */
    public String getFileSizeStr() {
		return fileSizeStr;
	}

	public void setFileSizeStr(String fileSizeStr) {
		this.fileSizeStr = fileSizeStr;
	}

	/**
	 * Typed as Object, so any structure can be set and serialized; readers must know the real type
	 * and cast it.
	 */
	public Object getFlows() {
        return flows;
    }

    public void setFlows(Object flows) {
        this.flows = flows;
    }

    /**
     * Object rather than a number type, so the value is returned exactly as set, whether Integer,
     * Long or text.
     */
    public Object getTotalFlowsCount() {
        return totalFlowsCount;
    }

    public void setTotalFlowsCount(Object totalFlowsCount) {
        this.totalFlowsCount = totalFlowsCount;
    }

    public Object getTotalNodesCount() {
        return totalNodesCount;
    }

    public void setTotalNodesCount(Object totalNodesCount) {
        this.totalNodesCount = totalNodesCount;
    }

    /**
     * Not range-checked: per the field doc 0 means Windows and 1 Linux, but the setter stores any
     * Integer, including null.
     */
    public Integer getOperatingSystem() {
        return operatingSystem;
    }

    public void setOperatingSystem(Integer operatingSystem) {
        this.operatingSystem = operatingSystem;
    }

    /**
     * Same as operatingSystem, with no checks: 0 is compatible mode and 1 is strict, yet any
     * Integer or null is stored as given.
     */
    public Integer getCompliant() {
        return compliant;
    }

    public void setCompliant(Integer compliant) {
        this.compliant = compliant;
    }

    /**
     * Written to JSON with the full year-to-seconds pattern; lastJobTimes holds the same kind of
     * value but omits the year.
     */
    public java.sql.Timestamp getLastJobTime() {
        return lastJobTime;
    }

    public void setLastJobTime(java.sql.Timestamp lastJobTime) {
        this.lastJobTime = lastJobTime;
    }

    /**
     * Its pattern is month-day and time with no year, so a client that needs the year must read
     * lastJobTime; the two are set separately and are not kept in sync.
     */
    public java.sql.Timestamp getLastJobTimes() {
        return lastJobTimes;
    }

    public void setLastJobTimes(java.sql.Timestamp lastJobTimes) {
        this.lastJobTimes = lastJobTimes;
    }

    public String getLastJobStatus() {
        return lastJobStatus;
    }

    public void setLastJobStatus(String lastJobStatus) {
        this.lastJobStatus = lastJobStatus;
    }

    public Long getLastJobId() {
        return lastJobId;
    }

    public void setLastJobId(Long lastJobId) {
        this.lastJobId = lastJobId;
    }

    /**
     * Separate from procReturn; each is set on its own and neither setter touches the other.
     */
    public Boolean getReviewReturn() {
        return reviewReturn;
    }

    public void setReviewReturn(Boolean reviewReturn) {
        this.reviewReturn = reviewReturn;
    }

    public Boolean getProcReturn() {
        return procReturn;
    }

    public void setProcReturn(Boolean procReturn) {
        this.procReturn = procReturn;
    }

    public Long getJobId() {
        return jobId;
    }

    public void setJobId(Long jobId) {
        this.jobId = jobId;
    }

    public Boolean getRealTimeMonitor() {
        return realTimeMonitor;
    }

    public void setRealTimeMonitor(Boolean realTimeMonitor) {
        this.realTimeMonitor = realTimeMonitor;
    }

    /**
     * A wrapper Long, so null means the count was never filled, which differs from a real 0.
     */
    public Long getLogTotal() {
        return logTotal;
    }

    public void setLogTotal(Long logTotal) {
        this.logTotal = logTotal;
    }

    public String getJobStatus() {
        return jobStatus;
    }

    public void setJobStatus(String jobStatus) {
        this.jobStatus = jobStatus;
    }

    public Boolean getWhetherVideo() {
        return whetherVideo;
    }

    public void setWhetherVideo(Boolean whetherVideo) {
        this.whetherVideo = whetherVideo;
    }

    public Boolean getCollect() {
        return collect;
    }

    public void setCollect(Boolean collect) {
        this.collect = collect;
    }

    public String getStatusMap() {
        return statusMap;
    }

    public void setStatusMap(String statusMap) {
        this.statusMap = statusMap;
    }

    /**
     * Holds text rather than a Timestamp, so the value is returned exactly as stored; formatting
     * is up to whoever sets it.
     */
    public String getLastRunDate() {
        return lastRunDate;
    }

    public void setLastRunDate(String lastRunDate) {
        this.lastRunDate = lastRunDate;
    }

    /**
     * Despite the name, this is a list of ProcUserMap links between the process and users, not a
     * Map; it is not persisted and is null until filled.
     */
    public List<ProcUserMap> getProcUserMap() {
        return procUserMap;
    }

    public void setProcUserMap(List<ProcUserMap> procUserMap) {
        this.procUserMap = procUserMap;
    }

    public java.sql.Timestamp getLastErrTime() {
        return lastErrTime;
    }

    public void setLastErrTime(java.sql.Timestamp lastErrTime) {
        this.lastErrTime = lastErrTime;
    }

    public String getProChange() {
        return proChange;
    }

    public void setProChange(String proChange) {
        this.proChange = proChange;
    }

    public Boolean getAddSch() {
        return addSch;
    }

    public void setAddSch(Boolean addSch) {
        this.addSch = addSch;
    }

    public String getNewVer() {
        return newVer;
    }

    public void setNewVer(String newVer) {
        this.newVer = newVer;
    }

    /**
     * Not persisted, so the save type exists only on the object passed in, and a reloaded record
     * returns null here.
     */
    public String getSaveType() {
        return saveType;
    }

    public void setSaveType(String saveType) {
        this.saveType = saveType;
    }

    /**
     * With no default, this returns null when unset; Jackson reads this getter as the JSON
     * property isNew.
     */
    public Boolean getIsNew() {
        return isNew;
    }

    public void setIsNew(Boolean isNew) {
        this.isNew = isNew;
    }

    /**
     * Key meanings are not defined in this class; the map is stored and returned as the same
     * reference, so changes by a caller show here.
     */
    public Map<String, Object> getUsers() {
        return users;
    }

    public void setUsers(Map<String, Object> users) {
        this.users = users;
    }

    public java.sql.Timestamp getVerPublishTime() {
        return verPublishTime;
    }

    public void setVerPublishTime(java.sql.Timestamp verPublishTime) {
        this.verPublishTime = verPublishTime;
    }

    /**
     * A primitive int, so an unfilled count reads as 0 rather than null, and JSON output cannot
     * tell "none" from "not loaded".
     */
    public int getVerCount() {
        return verCount;
    }

    public void setVerCount(int verCount) {
        this.verCount = verCount;
    }

    /**
     * Also a primitive int that defaults to 0; this class does not check it against verCount or
     * releaseVerCount.
     */
    public int getPreReleaseVerCount() {
        return preReleaseVerCount;
    }

    public void setPreReleaseVerCount(int preReleaseVerCount) {
        this.preReleaseVerCount = preReleaseVerCount;
    }

    /**
     * Defaults to 0 like the other version counts; it is filled from outside and never derived
     * here.
     */
    public int getReleaseVerCount() {
        return releaseVerCount;
    }

    public void setReleaseVerCount(int releaseVerCount) {
        this.releaseVerCount = releaseVerCount;
    }

    /**
     * A String, so ordering versions by text would put "10" before "9"; this class only stores the
     * value and does no comparison.
     */
    public String getMaxVersion() {
        return maxVersion;
    }

    /**
     * Primitive int that defaults to 0 when other code does not fill it.
     */
    public int getRunCount() {
		return runCount;
	}

	public void setRunCount(int runCount) {
		this.runCount = runCount;
	}

	/**
	 * Defaults to 0; it is set separately from runCount, so this class does not keep it at or
	 * below the run count.
	 */
	public int getErrorCount() {
		return errorCount;
	}

	public void setErrorCount(int errorCount) {
		this.errorCount = errorCount;
	}

	public void setMaxVersion(String maxVersion) {
        this.maxVersion = maxVersion;
    }

    public java.sql.Timestamp getLastRunTime() {
        return lastRunTime;
    }

    /**
     * Not persisted; the value is filled from outside and set apart from lastRunDate, which holds
     * text.
     */
    public void setLastRunTime(java.sql.Timestamp lastRunTime) {
        this.lastRunTime = lastRunTime;
    }

    public String getProcIcon() {
        return procIcon;
    }

    public void setProcIcon(String procIcon) {
        this.procIcon = procIcon;
    }

    /**
     * Per its doc, several keywords share one string separated by spaces; the setter does not
     * split it, and the 254-character limit applies only under AddGroup validation.
     */
    public String getKeyWords() {
        return keyWords;
    }

    public void setKeyWords(String keyWords) {
        this.keyWords = keyWords;
    }

    /**
     * Free text with no checks; setting a new status does not update statusCtime, so code that
     * changes the status must also set that time.
     */
    public String getWorkStatus() {
        return workStatus;
    }

    public void setWorkStatus(String workStatus) {
        this.workStatus = workStatus;
    }

    /**
     * Must be set by the caller along with workStatus, since no setter here records the time of a
     * status change.
     */
    public java.sql.Timestamp getStatusCtime() {
        return statusCtime;
    }

    public void setStatusCtime(java.sql.Timestamp statusCtime) {
        this.statusCtime = statusCtime;
    }

    public String getVerExplain() {
        return verExplain;
    }

    public void setVerExplain(String verExplain) {
        this.verExplain = verExplain;
    }

    /**
     * Persisted under the name PROC_CODE.
     */
    public String getProcCode() {
        return procCode;
    }

    public void setProcCode(String procCode) {
        this.procCode = procCode;
    }

    /**
     * Accepts any length here; the 30-character limit is only enforced when AddGroup validation
     * runs before the save.
     */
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

    public String getDeveloperUser() {
        return developerUser;
    }

    public void setDeveloperUser(String developerUser) {
        this.developerUser = developerUser;
    }

    public String getOwberUser() {
        return owberUser;
    }

    public void setOwberUser(String owberUser) {
        this.owberUser = owberUser;
    }

    public String getOrgCode() {
        return orgCode;
    }

    public void setOrgCode(String orgCode) {
        this.orgCode = orgCode;
    }

    public String getCurName() {
        return curName;
    }

    public void setCurName(String curName) {
        this.curName = curName;
    }

    /**
     * Persisted, unlike verPublishTime, which is a separate display-only field; the two are not
     * linked.
     */
    public java.sql.Timestamp getPublishTime() {
        return publishTime;
    }

    public void setPublishTime(java.sql.Timestamp publishTime) {
        this.publishTime = publishTime;
    }

    /**
     * Limited to 254 characters only during AddGroup validation; other paths can store longer
     * text.
     */
    public String getProcDesc() {
        return procDesc;
    }

    public void setProcDesc(String procDesc) {
        this.procDesc = procDesc;
    }

    /**
     * Minutes, as an Integer that may be null; no lower or upper bound is checked.
     */
    public Integer getPendingTimeout() {
        return pendingTimeout;
    }

    public void setPendingTimeout(Integer pendingTimeout) {
        this.pendingTimeout = pendingTimeout;
    }

    /**
     * Minutes, null allowed; stored apart from pendingTimeout with no check of how the two relate.
     */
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

    /**
     * Minutes, per the field doc; any Integer or null is stored as given.
     */
    public Integer getAutoStopTime() {
        return autoStopTime;
    }

    public void setAutoStopTime(Integer autoStopTime) {
        this.autoStopTime = autoStopTime;
    }

    /**
     * Retry count as an Integer; null and negative values are stored without checks.
     */
    public Integer getFailTryTimes() {
        return failTryTimes;
    }

    public void setFailTryTimes(Integer failTryTimes) {
        this.failTryTimes = failTryTimes;
    }

    public List<RpaProcessSchedule> getScheduleCount() {
        return scheduleCount;
    }

    public void setScheduleCount(List<RpaProcessSchedule> scheduleCount) {
        this.scheduleCount = scheduleCount;
    }

	/**
	 * Holds the owner's id, while owberUser holds the name; they are set on their own and never
	 * matched against each other.
	 */
	public Long getOwberUserId() {
		return owberUserId;
	}

	public void setOwberUserId(Long owberUserId) {
		this.owberUserId = owberUserId;
	}

	public String getProcVer() {
		return procVer;
	}

	public void setProcVer(String procVer) {
		this.procVer = procVer;
	}

	public String getVerTime() {
		return verTime;
	}

	public void setVerTime(String verTime) {
		this.verTime = verTime;
	}

	public String getVers() {
		return vers;
	}

	public void setVers(String vers) {
		this.vers = vers;
	}

	/**
	 * Persisted, unlike curName, which holds a display-only department text and is null on a
	 * loaded record until filled.
	 */
	public String getCurOrgName() {
		return curOrgName;
	}

	public void setCurOrgName(String curOrgName) {
		this.curOrgName = curOrgName;
	}

	/**
	 * Starts as false on a new object, but the setter accepts null; Jackson maps this getter to
	 * the JSON property isAssistant.
	 */
	public Boolean getIsAssistant() {
		return isAssistant;
	}

	public void setIsAssistant(Boolean isAssistant) {
		this.isAssistant = isAssistant;
	}

	/**
	 * Starts as false on a new object and is persisted under IS_START_UP; passing null replaces
	 * that default.
	 */
	public Boolean getIsStartUp() {
		return isStartUp;
	}

	public void setIsStartUp(Boolean isStartUp) {
		this.isStartUp = isStartUp;
	}

	public String getLastOptType() {
        return lastOptType;
    }

    public void setLastOptType(String lastOptType) {
        this.lastOptType = lastOptType;
    }

	/**
	 * Not persisted; it is null unless other code sets it for the current response.
	 */
	public Boolean getOapiUse() {
		return oapiUse;
	}

	public void setOapiUse(Boolean oapiUse) {
		this.oapiUse = oapiUse;
	}

	/**
	 * Persisted, with STUDIO_VER as its name; the text is stored without format checks.
	 */
	public String getStudioVer() {
		return studioVer;
	}

	public void setStudioVer(String studioVer) {
		this.studioVer = studioVer;
	}

	/**
	 * Persisted under CLIENT_SERIES and set apart from studioVer, with no check that the two fit
	 * together.
	 */
	public String getClientSeries() {
		return clientSeries;
	}

	public void setClientSeries(String clientSeries) {
		this.clientSeries = clientSeries;
	}
}
