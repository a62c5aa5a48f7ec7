/*
 * Represents one process row in t_rpa_process: its code, name, file and version, owner and
 * department, timing limits in minutes and retry count. It also carries the workflow status and
 * when that status last changed, plus client settings such as designer version, compatibility mode
 * and target operating system. Every field except curName is a table column; curName is marked
 * exist = false, so MyBatis-Plus never reads or writes it. Only procName and procDesc have length
 * limits, and those apply only under the AddGroup validation group. Each method just stores or
 * returns one field, so nothing keeps related fields such as workStatus and statusCtime in step.
 */
package com.calvizo.oapi.oapione.model;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;
import com.calvizo.common.base.model.OapiEntity;
import com.calvizo.common.validator.group.AddGroup;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.sql.Timestamp;

import org.hibernate.validator.constraints.Length;

/**
 * 
 * 流程表
 * 
 *
 */

@TableName("t_rpa_process")
@ApiModel(value="流程表")
public class OapiProcesses extends OapiEntity{
    /**
     * Upper-case snake-case forms of procCode, procName, orgCode and workStatus, matching the
     * column names that MyBatis-Plus's default camel-case mapping would derive from those fields.
     */
    public static final String PROC_CODE = "PROC_CODE";
    public static final String PROC_NAME = "PROC_NAME";
    public static final String ORG_CODE = "ORG_CODE";
    public static final String WORK_STATUS = "WORK_STATUS";
    @ApiModelProperty(value="流程编号")
    private String procCode;
    @ApiModelProperty(value="流程名")
    @Length(max = 64,message = "procName长度不能超过64",groups = AddGroup.class)
    private String procName;
    @ApiModelProperty(value="流程文件")
    private String procFile;
    @ApiModelProperty(value="流程版本")
    private String procVer;
    @ApiModelProperty(value="开发者用户名")
    private String developerUser;
    /**
     * owberUserId and owberUser are stored separately, so setting one leaves the other unchanged
     * and callers must keep the pair consistent.
     */
    @ApiModelProperty(value="所有者用户id")
    private Long owberUserId;
    @ApiModelProperty(value="所有者用户名")
    private String owberUser;
    @ApiModelProperty(value="所属部门编号")
    private String orgCode;
    /**
     * curOrgName is a stored column, while curName below is transient and stays null on any loaded
     * row until code sets it.
     */
    @ApiModelProperty(value="所属部门名称")
    private String curOrgName;
    @TableField(exist = false)
    @ApiModelProperty(value="所属部门")
    private String curName;
    @ApiModelProperty(value="版本发布时间")
    private Timestamp publishTime;
    /**
     * Limit of 254 here against 64 for procName. Both count String.length() units and apply only
     * under AddGroup.
     */
    @ApiModelProperty(value="流程描述")
    @Length(max = 254, message = "procDesc长度不能超过254", groups = AddGroup.class)
    private String procDesc;
    /**
     * The four duration fields are Integer minutes, may be null, and are neither converted nor
     * bounded here. For example, pendingTimeout 30 means thirty minutes, which a caller would
     * multiply by 60000 to get 1800000 milliseconds.
     */
    @ApiModelProperty(value="等待超时时长(分钟）")
    private Integer pendingTimeout;
    @ApiModelProperty(value="运行超时时长(分钟）")
    private Integer runningTimeout;
    @ApiModelProperty(value="人工执行耗时，分钟")
    private Integer handDoMin;
    @ApiModelProperty(value="自动停止市场，分钟")
    private Integer autoStopTime;
    @ApiModelProperty(value="失败重试次数")
    private Integer failTryTimes;
    @ApiModelProperty(value="图标名称")
    private String procIcon;
    /**
     * Keywords are one space-separated string; the setter stores it as given, without trimming or
     * splitting.
     */
    @ApiModelProperty(value="关键字多个用空格")
    private String keyWords;

    /**
     * The class defines no constants for the status words in the description, so comparisons must
     * match those exact lower-case strings.
     */
    @ApiModelProperty(value="状态（工作流状态） edit编辑中 pre_release待发布 release已发布deleted已删除")
    private String workStatus;
    /**
     * setWorkStatus does not touch this timestamp, so code that changes the status must also set
     * statusCtime itself.
     */
    @ApiModelProperty(value="状态上次修改时间")
    private Timestamp  statusCtime;
    /**
     * Long-valued flags rather than booleans, so a value may be null and checks must compare
     * numbers with equals.
     */
    @ApiModelProperty(value="是否助手")
    private Long  isAssistant;
    @ApiModelProperty(value="是否开机启动")
    private Long  isStartUp;
    @ApiModelProperty(value="设计器版本")
    private String  studioVer;
    @ApiModelProperty(value="设计器版本系列标识")
    private String  clientSeries;
    /**
     * Integer codes with no constants in this class; null is distinct from both documented codes.
     */
    @ApiModelProperty(value="是否兼容模式,0:兼容,1:严格")
    private Integer compliant;
    @ApiModelProperty(value="系统环境:0:Windows、1:Linux")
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

    public String getProcVer() {
        return procVer;
    }

    public void setProcVer(String procVer) {
        this.procVer = procVer;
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

    public Long getOwberUserId() {
        return owberUserId;
    }

    public void setOwberUserId(Long owberUserId) {
        this.owberUserId = owberUserId;
    }

    public String getCurOrgName() {
        return curOrgName;
    }

    public void setCurOrgName(String curOrgName) {
        this.curOrgName = curOrgName;
    }

    public Long getIsAssistant() {
        return isAssistant;
    }

    public void setIsAssistant(Long isAssistant) {
        this.isAssistant = isAssistant;
    }

    public Long getIsStartUp() {
        return isStartUp;
    }

    public void setIsStartUp(Long isStartUp) {
        this.isStartUp = isStartUp;
    }

    public String getStudioVer() {
        return studioVer;
    }

    public void setStudioVer(String studioVer) {
        this.studioVer = studioVer;
    }

    public String getClientSeries() {
        return clientSeries;
    }

    public void setClientSeries(String clientSeries) {
        this.clientSeries = clientSeries;
    }
}
