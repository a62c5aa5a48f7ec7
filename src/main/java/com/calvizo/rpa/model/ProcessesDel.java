/*
 * Holds one row of the t_rpa_process_del table: the persisted fields of a deleted process, plus
 * display-only fields that MyBatis-Plus skips because they are marked exist = false. buildFromVer
 * is the only logic. It copies the persisted fields of a Processes object into a new instance, and
 * leaves version counts, run statistics and the department name for callers to fill through
 * setters. Length checks apply only when validation runs with AddGroup. Timestamps serialize to
 * JSON as yyyy-MM-dd HH:mm:ss in GMT+8.
 */
package com.calvizo.rpa.model;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;
import com.fasterxml.jackson.annotation.JsonFormat;
import com.calvizo.common.base.model.ISearchEntity;
import com.calvizo.common.util.DateUtils;
import com.calvizo.common.validator.group.AddGroup;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.sql.Timestamp;
import java.util.List;

import org.hibernate.validator.constraints.Length;

/**
 * 流程删除表
 */
@TableName("t_rpa_process_del")
@ApiModel(value = "流程删除表")
public class ProcessesDel extends ISearchEntity {

    @ApiModelProperty("流程编号")
    private String procCode;

    /**
     * Hibernate Validator caps this at 30 characters, but only when validation is run with the
     * AddGroup group; validation under any other group accepts any length.
     */
    @ApiModelProperty("流程名")
    @Length(max = 30, message = "流程名长度不能超过30", groups = AddGroup.class)
    private String procName;

    @ApiModelProperty("流程文件")
    private String procFile;

    @ApiModelProperty("开发者用户名")
    private String developerUser;

    @ApiModelProperty("所有者用户id")
    private Long owberUserId;

    @ApiModelProperty("所有者用户名")
    private String owberUser;

    @ApiModelProperty("所属部门编号")
    private String orgCode;

    /**
     * Not a column, so MyBatis-Plus neither selects nor writes it. buildFromVer does not copy it,
     * so it stays null until a caller sets it.
     */
    @ApiModelProperty("所属部门")
    @TableField(exist = false)
    private String curName;

    /**
     * Jackson writes this in GMT+8 at whole-second precision, so fractional seconds held in the
     * Timestamp do not reach the JSON.
     */
    @ApiModelProperty("版本发布时间")
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    private Timestamp publishTime;

    /**
     * Limited to 254 characters, and only under AddGroup, just like procName.
     */
    @ApiModelProperty("流程描述")
    @Length(max = 254, message = "流程简介长度不能超过254", groups = AddGroup.class)
    private String procDesc;

    /**
     * Boxed Integer, so a null from Processes is carried over as null rather than turning into
     * zero.
     */
    @ApiModelProperty("等待超时时长(分钟）")
    private Integer pendingTimeout;

    @ApiModelProperty("运行超时时长(分钟）")
    private Integer runningTimeout;

    @ApiModelProperty("人工执行耗时，分钟")
    private Integer handDoMin;

    @ApiModelProperty("自动停止市场，分钟")
    private Integer autoStopTime;

    @ApiModelProperty("失败重试次数")
    private Integer failTryTimes;

    @ApiModelProperty("图标名称")
    private String procIcon;

    /**
     * Several keywords share this one string, separated by spaces. The 254-character limit covers
     * the whole string, not each keyword.
     */
    @ApiModelProperty("关键字多个用空格")
    @Length(max = 254, message = "关键字长度不能超过254", groups = AddGroup.class)
    private String keyWords;

    /**
     * A plain String rather than an enum, so nothing here stops values outside edit, pre_release,
     * release and deleted.
     */
    @ApiModelProperty("状态（工作流状态） edit编辑中 pre_release待发布 release已发布deleted已删除")
    private String workStatus;

    @ApiModelProperty("状态上次修改时间")
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    private Timestamp statusCtime;

    /**
     * Defaults to FALSE. buildFromVer does not copy it, so a copied record always has FALSE here
     * even if the source process differs.
     */
    @ApiModelProperty("是否助手")
    private Boolean isAssistant = Boolean.FALSE;

    /**
     * Same as isAssistant: starts as FALSE and is left at that by buildFromVer.
     */
    @ApiModelProperty("是否开机启动")
    private Boolean isStartUp = Boolean.FALSE;

    @ApiModelProperty("版本说明")
    @TableField(exist = false)
    private String verExplain;

    /**
     * Despite its name, this holds a list of RpaProcessSchedule objects, not a number. It is not a
     * column and is null until set.
     */
    @TableField(exist = false)
    private List<RpaProcessSchedule> scheduleCount;

    /**
     * Primitive int, so when it is never set it reads and serializes as 0, never null. The same
     * holds for the two counts below.
     */
    @ApiModelProperty("流程对应版本数量")
    @TableField(exist = false)
    private int verCount;

    @ApiModelProperty("未发布版本数量")
    @TableField(exist = false)
    private int preReleaseVerCount;

    @ApiModelProperty("发布版本数量")
    @TableField(exist = false)
    private int releaseVerCount;

    @ApiModelProperty("最新版本号")
    @TableField(exist = false)
    private String maxVersion;

    /**
     * Starts at 14 rather than 0, so an instance whose caller never calls setRunCount reports 14
     * runs.
     */
    @ApiModelProperty("运行次数")
    @TableField(exist = false)
    private int runCount=14;

    /**
     * Starts at 3, so without a setErrorCount call the record reports 3 errors.
     */
    @ApiModelProperty("异常次数")
    @TableField(exist = false)
    private int errorCount=3;

    /**
     * Kept as a String, unlike verPublishTime, so Jackson outputs whatever text was stored and
     * applies no date pattern.
     */
    @TableField(exist = false)
    @ApiModelProperty("版本时间")
    private String verTime;

    @ApiModelProperty("版本发布时间")
    @TableField(exist = false)
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    private Timestamp verPublishTime;

    /**
     * Filled at construction from DateUtils.getTimestamp(), so an instance built by buildFromVer
     * carries that value here instead of null.
     */
    @ApiModelProperty("最近一次流程任务运行时间")
    @TableField(exist = false)
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    private Timestamp lastRunTime = DateUtils.getTimestamp();

    /**
     * Initialized the same way as lastRunTime, at construction.
     */
    @ApiModelProperty("最后一次异常时间")
    @TableField(exist = false)
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    private Timestamp lastErrTime = DateUtils.getTimestamp();

    @ApiModelProperty("流程版本")
    @TableField(exist = false)
    private String procVer;

    @ApiModelProperty("版本")
    @TableField(exist = false)
    private String vers;

    @ApiModelProperty("是否最新")
    @TableField(exist = false)
    private Boolean isNew;

    /**
     * Makes a field-by-field copy of the column fields of a Processes object. The copy takes
     * procCode, names, owner, orgCode, timing limits, icon, keywords, status and the inherited
     * create and modify times. curName, the version and statistics fields, isAssistant and
     * isStartUp are not copied; they keep their field defaults.
     */
    public static ProcessesDel buildFromVer(Processes proc) {
        // A null source gives null instead of an empty instance, so callers must check the result
        // before using it.
        if (null == proc) {
            return null;
        }

        ProcessesDel procDel = new ProcessesDel();
        procDel.setProcCode(proc.getProcCode());
        procDel.setProcName(proc.getProcName());
        procDel.setProcFile(proc.getProcFile());
        procDel.setDeveloperUser(proc.getDeveloperUser());
        // Both the owner id and the owner name are copied, so the two stay paired as they were on
        // the source process.
        procDel.setOwberUserId(proc.getOwberUserId());


        procDel.setOwberUser(proc.getOwberUser());
        procDel.setOrgCode(proc.getOrgCode());

        procDel.setPublishTime(proc.getPublishTime());
        procDel.setProcDesc(proc.getProcDesc());

        // The timeouts are copied as boxed values, so a source with no limit set keeps null on
        // both.
        procDel.setPendingTimeout(proc.getPendingTimeout());
        procDel.setRunningTimeout(proc.getRunningTimeout());

        procDel.setHandDoMin(proc.getHandDoMin());
        procDel.setAutoStopTime(proc.getAutoStopTime());
        procDel.setFailTryTimes(proc.getFailTryTimes());

        procDel.setProcIcon(proc.getProcIcon());
        procDel.setKeyWords(proc.getKeyWords());
        // workStatus is copied as it is; this method does not set it to deleted or to any other
        // value.
        procDel.setWorkStatus(proc.getWorkStatus());


        procDel.setStatusCtime(proc.getStatusCtime());
        // setCreateTime and setModifyTime are not declared here and come from ISearchEntity. The
        // copy therefore keeps the source's original timestamps and does not get fresh ones.
        procDel.setCreateTime(proc.getCreateTime());
        procDel.setModifyTime(proc.getModifyTime());

        return procDel;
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

    public String getDeveloperUser() {
        return developerUser;
    }

    public void setDeveloperUser(String developerUser) {
        this.developerUser = developerUser;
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

    public Timestamp getPublishTime() {
        return publishTime;
    }

    public void setPublishTime(Timestamp publishTime) {
        this.publishTime = publishTime;
    }

    public String getProcDesc() {
        return procDesc;
    }

    public void setProcDesc(String procDesc) {
        this.procDesc = procDesc;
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

    public String getProcIcon() {
        return procIcon;
    }

    public void setProcIcon(String procIcon) {
        this.procIcon = procIcon;
    }

    public String getKeyWords() {
        return keyWords;
    }

    public void setKeyWords(String keyWords) {
        this.keyWords = keyWords;
    }

    public String getWorkStatus() {
        return workStatus;
    }

    public void setWorkStatus(String workStatus) {
        this.workStatus = workStatus;
    }

    public Timestamp getStatusCtime() {
        return statusCtime;
    }

    public void setStatusCtime(Timestamp statusCtime) {
        this.statusCtime = statusCtime;
    }

    public String getVerExplain() {
        return verExplain;
    }

    public void setVerExplain(String verExplain) {
        this.verExplain = verExplain;
    }

    /**
     * Returns the list itself, not a copy, so changes made through the result show up in this
     * object.
     */
    public List<RpaProcessSchedule> getScheduleCount() {
        return scheduleCount;
    }

    public void setScheduleCount(List<RpaProcessSchedule> scheduleCount) {
        this.scheduleCount = scheduleCount;
    }

    public int getVerCount() {
        return verCount;
    }

    public void setVerCount(int verCount) {
        this.verCount = verCount;
    }

    public int getPreReleaseVerCount() {
        return preReleaseVerCount;
    }

    public void setPreReleaseVerCount(int preReleaseVerCount) {
        this.preReleaseVerCount = preReleaseVerCount;
    }

    public int getReleaseVerCount() {
        return releaseVerCount;
    }

    public void setReleaseVerCount(int releaseVerCount) {
        this.releaseVerCount = releaseVerCount;
    }

    public String getMaxVersion() {
        return maxVersion;
    }

    public void setMaxVersion(String maxVersion) {
        this.maxVersion = maxVersion;
    }

    /**
     * Returns 14 unless setRunCount was called, because of the field initializer.
     */
    public int getRunCount() {
        return runCount;
    }

    public void setRunCount(int runCount) {
        this.runCount = runCount;
    }

    public int getErrorCount() {
        return errorCount;
    }

    public void setErrorCount(int errorCount) {
        this.errorCount = errorCount;
    }

    public String getVerTime() {
        return verTime;
    }

    public void setVerTime(String verTime) {
        this.verTime = verTime;
    }

    public Timestamp getVerPublishTime() {
        return verPublishTime;
    }

    public void setVerPublishTime(Timestamp verPublishTime) {
        this.verPublishTime = verPublishTime;
    }

    /**
     * Returns the value set at construction unless a caller replaced it, so a non-null result does
     * not show that a run happened.
     */
    public Timestamp getLastRunTime() {
        return lastRunTime;
    }

    public void setLastRunTime(Timestamp lastRunTime) {
        this.lastRunTime = lastRunTime;
    }

    public Timestamp getLastErrTime() {
        return lastErrTime;
    }

    public void setLastErrTime(Timestamp lastErrTime) {
        this.lastErrTime = lastErrTime;
    }

    public String getProcVer() {
        return procVer;
    }

    public void setProcVer(String procVer) {
        this.procVer = procVer;
    }

    public String getVers() {
        return vers;
    }

    public void setVers(String vers) {
        this.vers = vers;
    }

    /**
     * Because of this getter and setter pair, JavaBean-based tools such as Jackson see the
     * property as new, not isNew.
     */
    public Boolean getNew() {
        return isNew;
    }

    public void setNew(Boolean aNew) {
        isNew = aNew;
    }

    /**
     * Named getIsAssistant, so bean tools expose the property as isAssistant, which matches the
     * field name.
     */
    public Boolean getIsAssistant() {
        return isAssistant;
    }

    public void setIsAssistant(Boolean isAssistant) {
        this.isAssistant = isAssistant;
    }

    public Boolean getIsStartUp() {
        return isStartUp;
    }

    public void setIsStartUp(Boolean isStartUp) {
        this.isStartUp = isStartUp;
    }
}
