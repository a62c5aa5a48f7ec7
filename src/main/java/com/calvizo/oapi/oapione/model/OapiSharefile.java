/*
 * Holds one shared-file record of the t_rpa_share_file table for MyBatis-Plus, and publishes each
 * column's meaning to Swagger through @ApiModelProperty. Each field is reached only through a
 * plain getter and setter pair. There are no checks, derived values or required call order, so
 * callers own all validation. fileSizeString is the one field kept out of the table, and isThird
 * starts at 0 on every new instance.
 */
package com.calvizo.oapi.oapione.model;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;
import com.calvizo.common.base.model.OapiEntity;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;

/**
 * 共享文件表
 * @TableName t_rpa_share_file
 */
@ApiModel("共享文件表")
@TableName(value ="t_rpa_share_file")
public class OapiSharefile extends OapiEntity {
    /**
     * Fixed string values kept as public constants; no field of this class is typed or checked
     * against them.
     */
    public static final String OFFICIAL = "official";
    public static final String TEST = "test";

    /**
     * 文件文件夹名
     */
    @ApiModelProperty(value = "文件文件夹名")
    private String fileName;

    /**
     * 文件大小，字节
     */
    @ApiModelProperty(value = "文件大小，字节")
    private Long fileSize;

    /**
     * 文件大小，字节(字符串)
     */
    @TableField(exist = false)
    private String fileSizeString;

    /**
     * 文件描述
     */
    @ApiModelProperty(value = "文件描述")
    private String fileDesc;

    /**
     * 文件类型 指文件后缀名 目录和无后缀名则空
     */
    @ApiModelProperty(value = "文件类型 指文件后缀名 目录和无后缀名则空")
    private String flieType;

    /**
     * 创建人ID
     */
    @ApiModelProperty(value = "创建人ID")
    private Long createUserId;

    /**
     * 创建人用户名
     */
    @ApiModelProperty(value = "创建人用户名")
    private String createUserName;

    /**
     * 任务编号
     */
    @ApiModelProperty(value = "任务编号")
    private String jobNo;

    /**
     * 调度名称
     */
    @ApiModelProperty(value = "调度名称")
    private String schName;

    /**
     * 流程编号
     */
    @ApiModelProperty(value = "流程编号")
    private String procCode;

    /**
     * 流程名称
     */
    @ApiModelProperty(value = "流程名称")
    private String procName;

    /**
     * 使用者信息 - 部门编号 -, -用户名 - 多个逗号分隔
     */
    @ApiModelProperty(value = "使用者信息 - 部门编号 -, -用户名 - 多个逗号分隔")
    private String applyUsers;

    /**
     * 机器人编号
     */
    @ApiModelProperty(value = "机器人编号")
    private String agentNo;

    /**
     * 机器人别名
     */
    @ApiModelProperty(value = "机器人别名")
    private String agentAlias;

    /**
     * 相对路径
     */
    @ApiModelProperty(value = "相对路径")
    private String fileAllPath;

    /**
     * 最后操作类型 webCreate：服务器新建 , webCover：服务器覆盖 , webModDesc：服务器修改描述 , webDel：服务器删除
     robCreate：客户端新建（手动运行）, robCover：客户端覆盖（手动运行）, robModDesc：客户端修改描述（手动运行）, robDel：客户端删除（手动运行）
     thirdCreate：第三方新建, thirdCover：第三方覆盖, thirdModDesc：第三方修改描述, thirdDel：第三方删除
     */
    @ApiModelProperty(value = "最后操作类型   webCreate：服务器新建 , webCover：服务器覆盖 , webModDesc：服务器修改描述 , webDel：服务器删除" +
            ", robCreate：客户端新建（手动运行）, robCover：客户端覆盖（手动运行）, robModDesc：客户端修改描述（手动运行）, robDel：客户端删除（手动运行）" +
            ", thirdCreate：第三方新建, thirdCover：第三方覆盖, thirdModDesc：第三方修改描述, thirdDel：第三方删除 ")
    private String lastOperType;

    /**
     * 最后操作时间
     */
    @ApiModelProperty(value = "最后操作时间")
    private Date lastOperTime;

    /**
     * 当前部门名称
     */
    @ApiModelProperty(value = "当前部门名称")
    private String curOrgName;

    /**
     * 部门编码
     */
    @ApiModelProperty(value = "部门编码")
    private String orgCode;

    /**
     * 是否是第三方
     */
    @ApiModelProperty(value = "是否是第三方")
    private Integer isThird = 0;

    /**
     * 标签
     */
    @ApiModelProperty(value = "标签")
    private String fileTag;

    /**
     * 产生环境
     */
    @ApiModelProperty(value = "产生环境")
    private String makeType;

    /**
     * makeType is free-form text, so nothing here limits it to OFFICIAL, TEST or any other value;
     * it stays null until a setter or the mapper fills it.
     */
    public String getMakeType() {
        return makeType;
    }

    public void setMakeType(String makeType) {
        this.makeType = makeType;
    }

    public String getFileTag() {
        return fileTag;
    }

    public void setFileTag(String fileTag) {
        this.fileTag = fileTag;
    }

    public String getCurOrgName() {
        return curOrgName;
    }

    public void setCurOrgName(String curOrgName) {
        this.curOrgName = curOrgName;
    }

    public String getOrgCode() {
        return orgCode;
    }

    public void setOrgCode(String orgCode) {
        this.orgCode = orgCode;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /**
     * The return is a boxed Long that is null until set, so unboxing it to long without a check
     * throws NullPointerException.
     */
    public Long getFileSize() {
        return fileSize;
    }

    public void setFileSize(Long fileSize) {
        this.fileSize = fileSize;
    }

    public String getFileSizeString() {
        return fileSizeString;
    }

    /**
     * Any text is accepted; nothing here keeps it in step with fileSize, so a caller that changes
     * one must also change the other for both to agree.
     */
    public void setFileSizeString(String fileSizeString) {
        this.fileSizeString = fileSizeString;
    }

    public String getFileDesc() {
        return fileDesc;
    }

    public void setFileDesc(String fileDesc) {
        this.fileDesc = fileDesc;
    }

    /**
     * The accessor names repeat the field's spelling flieType, so bean-based mapping and Jackson
     * both see a property named flieType; renaming only one side breaks that match.
     */
    public String getFlieType() {
        return flieType;
    }

    public void setFlieType(String flieType) {
        this.flieType = flieType;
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

    /**
     * The value comes back as one raw string; splitting the comma-separated entries is left to the
     * caller.
     */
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

    public String getFileAllPath() {
        return fileAllPath;
    }

    public void setFileAllPath(String fileAllPath) {
        this.fileAllPath = fileAllPath;
    }

    /**
     * lastOperType is a plain String, so any of the listed codes, or any other text, passes
     * through unchecked.
     */
    public String getLastOperType() {
        return lastOperType;
    }

    public void setLastOperType(String lastOperType) {
        this.lastOperType = lastOperType;
    }

    public Date getLastOperTime() {
        return lastOperTime;
    }

    /**
     * The caller's Date reference is stored as given, so later changes to that Date object also
     * change this record's value.
     */
    public void setLastOperTime(Date lastOperTime) {
        this.lastOperTime = lastOperTime;
    }

    /**
     * isThird starts at 0 from its field initializer, so a freshly built record reads 0 rather
     * than null until setIsThird runs.
     */
    public Integer getIsThird() {
        return isThird;
    }

    /**
     * Null is accepted too, and it replaces the default 0.
     */
    public void setIsThird(Integer isThird) {
        this.isThird = isThird;
    }


}
