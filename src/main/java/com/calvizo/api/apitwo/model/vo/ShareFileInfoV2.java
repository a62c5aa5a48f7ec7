/*
 * Describes a file for the API with the same properties as ShareFileV2, plus an ID, a creation
 * time and a modification time declared directly. Unlike ShareFileV2 it has no @TableName and no
 * superclass, so nothing here binds it to a table; it stays a plain bean read and written through
 * its getters and setters. Its other field names and types match ShareFileV2 one for one, so a
 * copy by property name carries every ShareFileV2 value across.
 */
package com.calvizo.api.apitwo.model.vo;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.sql.Timestamp;

/**
 * A plain class whose implicit public no-argument constructor lets Jackson build it from JSON.
 */
@ApiModel(value = "文件信息")
public class ShareFileInfoV2 {

    /**
     * Protected, like createTime and modifyTime, so subclasses and classes in this package can
     * reach it directly, while the file fields stay private.
     */
    @ApiModelProperty(value = "主键ID")
    protected Long id;

    /**
     * 参数信息
     */
    @ApiModelProperty(value = "文件名")
    private String fileName;

    /**
     * Long rather than long, so a missing size serializes as null rather than 0.
     */
    @ApiModelProperty(value = "文件大小，字节")
    private Long fileSize;

    @ApiModelProperty(value = "文件描述")
    private String fileDesc;

    /**
     * The property name is flieType, spelled as declared, in the getter and in any JSON built from
     * it.
     */
    @ApiModelProperty(value = "文件类型 指文件后缀名,无后缀名则空")
    private String flieType;

    /**
     * Boxed so that an unknown third-party flag stays null; its getter getIsThird yields a bean
     * property named isThird.
     */
    @ApiModelProperty(value = "是否第三方文件")
    private Boolean isThird;

    @ApiModelProperty(value = "产生环境")
    private String makeType;

    @ApiModelProperty(value = "创建人ID")
    private Long createUserId;

    @ApiModelProperty(value = "创建人用户名")
    private String createUserName;

    @ApiModelProperty(value = "部门编码")
    private String orgCode;

    @ApiModelProperty(value = "当前部门名称")
    private String curOrgName;

    /**
     * Job number through robot alias match, by name, the columns the mapper's job lookup returns;
     * when that lookup's join finds no agent, the agent columns come back null.
     */
    @ApiModelProperty(value = "任务编号")
    private String jobNo;

    @ApiModelProperty(value = "调度名称")
    private String schName;


    @ApiModelProperty(value = "流程编号")
    private String procCode;

    @ApiModelProperty(value = "流程名称")
    private String procName;

    @ApiModelProperty(value = "使用者信息 - 部门编号 -, -用户名 - 多个逗号分隔")
    private String applyUsers;

    @ApiModelProperty(value = "机器人编号")
    private String agentNo;

    @ApiModelProperty(value = "机器人别名")
    private String agentAlias;

    @ApiModelProperty(value = "终端类型")
    private String agentType;

    /**
     * Path, last operation type and last operation time correspond to the three columns the
     * mapper's update writes at once.
     */
    @ApiModelProperty(value = "相对路径")
    private String fileAllPath;

    @ApiModelProperty(value = "最后操作类型")
    private String lastOperType;

    @ApiModelProperty(value = "最后操作时间")
    private Timestamp lastOperTime;

    /**
     * Primitive, so it is 0 unless set; an int cannot express "unknown" the way the boxed fields
     * can.
     */
    @ApiModelProperty(value = "文件创建类型 0 原始文件  1 手动复制文件")
    private  int fileCreateType;

    @ApiModelProperty(value = "文件标签")
    private String fileTag;

    @ApiModelProperty(value = "文件来源用户ID")
    private String sourceUserId;

    @ApiModelProperty(value = "操作描述")
    private String optDesc;

    @ApiModelProperty(value = "文件来源流程")
    private String sourProcCode;

    @ApiModelProperty(value = "第三方应用名称")
    private String appName;

    @ApiModelProperty(value = "操作人")
    private String operator;


    /**
     * Both timestamps are declared here rather than inherited, because this class has no
     * superclass; like id, they are protected.
     */
    @ApiModelProperty(value = "创建时间")
    protected Timestamp createTime;

    @ApiModelProperty(value = "修改时间")
    protected Timestamp modifyTime;

    /**
     * Returns null until an ID is set, because the field is a boxed Long.
     */
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public Long getFileSize() {
        return fileSize;
    }

    public void setFileSize(Long fileSize) {
        this.fileSize = fileSize;
    }

    public String getFileDesc() {
        return fileDesc;
    }

    public void setFileDesc(String fileDesc) {
        this.fileDesc = fileDesc;
    }

    public String getFlieType() {
        return flieType;
    }

    public void setFlieType(String flieType) {
        this.flieType = flieType;
    }

    public Boolean getIsThird() {
        return isThird;
    }

    public void setIsThird(Boolean isThird) {
        this.isThird = isThird;
    }

    public String getMakeType() {
        return makeType;
    }

    public void setMakeType(String makeType) {
        this.makeType = makeType;
    }

    public Long getCreateUserId() {
        return createUserId;
    }

    public void setCreateUserId(Long createUserId) {
        this.createUserId = createUserId;
    }

    public String getCreateUserName() {
        return createUserName;
    }

    public void setCreateUserName(String createUserName) {
        this.createUserName = createUserName;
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

    public String getJobNo() {
        return jobNo;
    }

    public void setJobNo(String jobNo) {
        this.jobNo = jobNo;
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

    public String getProcName() {
        return procName;
    }

    public void setProcName(String procName) {
        this.procName = procName;
    }

    public String getApplyUsers() {
        return applyUsers;
    }

    public void setApplyUsers(String applyUsers) {
        this.applyUsers = applyUsers;
    }

    public String getAgentNo() {
        return agentNo;
    }

    public void setAgentNo(String agentNo) {
        this.agentNo = agentNo;
    }

    public String getAgentAlias() {
        return agentAlias;
    }

    public void setAgentAlias(String agentAlias) {
        this.agentAlias = agentAlias;
    }

    public String getAgentType() {
        return agentType;
    }

    public void setAgentType(String agentType) {
        this.agentType = agentType;
    }

    public String getFileAllPath() {
        return fileAllPath;
    }

    public void setFileAllPath(String fileAllPath) {
        this.fileAllPath = fileAllPath;
    }

    public String getLastOperType() {
        return lastOperType;
    }

    public void setLastOperType(String lastOperType) {
        this.lastOperType = lastOperType;
    }

    /**
     * Returns the stored Timestamp object, not a copy.
     */
    public Timestamp getLastOperTime() {
        return lastOperTime;
    }

    public void setLastOperTime(Timestamp lastOperTime) {
        this.lastOperTime = lastOperTime;
    }

    /**
     * Returns 0 for an instance whose creation type was never set.
     */
    public int getFileCreateType() {
        return fileCreateType;
    }

    public void setFileCreateType(int fileCreateType) {
        this.fileCreateType = fileCreateType;
    }

    public String getFileTag() {
        return fileTag;
    }

    public void setFileTag(String fileTag) {
        this.fileTag = fileTag;
    }

    public String getSourceUserId() {
        return sourceUserId;
    }

    public void setSourceUserId(String sourceUserId) {
        this.sourceUserId = sourceUserId;
    }

    public String getOptDesc() {
        return optDesc;
    }

    public void setOptDesc(String optDesc) {
        this.optDesc = optDesc;
    }

    public String getSourProcCode() {
        return sourProcCode;
    }

    public void setSourProcCode(String sourProcCode) {
        this.sourProcCode = sourProcCode;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getOperator() {
        return operator;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    /**
     * Returns the Timestamp object itself, so a caller that changes it with setTime also changes
     * this instance.
     */
    public Timestamp getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Timestamp createTime) {
        this.createTime = createTime;
    }

    public Timestamp getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(Timestamp modifyTime) {
        this.modifyTime = modifyTime;
    }
}
