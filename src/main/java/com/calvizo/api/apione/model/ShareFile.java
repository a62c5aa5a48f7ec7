/*
 * Describes one shared file record mapped to t_rpa_share_file. It covers the file's identity and
 * size, its origin, creator and department, the job, schedule, process and agent it came from, its
 * relative path and its last operation. No field is marked TableField(exist = false), so
 * MyBatis-Plus treats every instance field as a column of that table. ShareFileMapper's delete
 * reads id, lastOperType and fileAllPath from this object and stamps the time in SQL. Its job
 * lookup returns columns that match jobNo, schName, procCode, procName, applyUsers, agentNo and
 * agentAlias here.
 */
package com.calvizo.api.apione.model;

import com.baomidou.mybatisplus.annotation.TableName;
import com.calvizo.common.base.model.ISearchEntity;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.sql.Timestamp;

/**
 * <p>
 * 文件实体类
 * </p>
 */
@ApiModel(value = "文件实体类")
@TableName(value = "t_rpa_share_file")
public class ShareFile extends ISearchEntity {

    /**
     * Java serialization rejects stored forms whose version differs, so changing this number
     * breaks reading earlier serialized ShareFiles.
     */
    private static final long serialVersionUID = 799283912003702296L;

    /**
     * 文件名
     */
    @ApiModelProperty(value = "文件名")
    private String fileName;

    /**
     * 文件大小，字节
     */
    @ApiModelProperty(value = "文件大小，字节")
    private Long fileSize;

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
     * 是否第三方文件
     */
    @ApiModelProperty(value = "是否第三方文件")
    private Boolean isThird;

    /**
     * 产生环境
     */
    @ApiModelProperty(value = "产生环境")
    private String makeType;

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
     * 部门编码
     */
    @ApiModelProperty(value = "部门编码")
    private String orgCode;

    /**
     * 当前部门名称
     */
    @ApiModelProperty(value = "当前部门名称")
    private String curOrgName;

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
     * 终端类型
     */
    @ApiModelProperty(value = "终端类型")
    private String agentType;

    /**
     * 相对路径
     */
    @ApiModelProperty(value = "相对路径")
    private String fileAllPath;

    /**
     * 最后操作类型
     */
    @ApiModelProperty(value = "最后操作类型")
    private String lastOperType;

    /**
     * 最后操作时间
     */
    @ApiModelProperty(value = "最后操作时间")
    private Timestamp lastOperTime;


    /**
     * 文件创建类型 0 原始文件  1 手动复制文件
     */
    @ApiModelProperty(value = "文件创建类型 0 原始文件  1 手动复制文件")
    private int fileCreateType;


    /**
     * 文件标签
     */
    @ApiModelProperty(value = "文件标签")
    private String fileTag;

    /**
     * 文件来源用户ID
     */
    @ApiModelProperty(value = "文件来源用户ID")
    private String sourceUserId;

    /**
     * 操作描述
     */
    @ApiModelProperty(value = "操作描述")
    private String optDesc;

    /**
     * 文件来源流程
     */
    @ApiModelProperty(value = "文件来源流程")
    private String sourProcCode;

    /**
     * 第三方应用名称
     */
    @ApiModelProperty(value = "第三方应用名称")
    private String appName;

    /**
     * 操作人
     */
    @ApiModelProperty(value = "操作人")
    private String operator;


    /**
     * 文件名
     *
     * @return
     */
    public String getFileName() {
        return fileName;
    }

    /**
     * 文件名
     *
     * @param fileName
     */
    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /**
     * 文件大小，字节
     *
     * @return
     */
    public Long getFileSize() {
        // Size in bytes as a nullable Long, e.g. 2048 for a 2 KB file. Null means unknown, which
        // is not the same as zero.
        return fileSize;
    }

    /**
     * 文件大小，字节
     *
     * @param fileSize
     */
    public void setFileSize(Long fileSize) {
        this.fileSize = fileSize;
    }

    /**
     * 文件描述
     *
     * @return
     */
    public String getFileDesc() {
        return fileDesc;
    }

    /**
     * 文件描述
     *
     * @param fileDesc
     */
    public void setFileDesc(String fileDesc) {
        this.fileDesc = fileDesc;
    }

    /**
     * 文件类型 指文件后缀名 目录和无后缀名则空
     *
     * @return
     */
    public String getFlieType() {
        // The description says empty for directories and names without a suffix, but the setter
        // also accepts null, so tests for "no suffix" should cover both.
        return flieType;
    }

    /**
     * 文件类型 指文件后缀名 目录和无后缀名则空
     *
     * @param flieType
     */
    public void setFlieType(String flieType) {
        this.flieType = flieType;
    }

    /**
     * 是否第三方文件
     *
     * @return
     */
    public Boolean getIsThird() {
        // A Boolean wrapper, so an unset flag is null, and using it directly in a condition throws
        // on unboxing.
        return isThird;
    }

    /**
     * 是否第三方文件
     *
     * @param isThird
     */
    public void setIsThird(Boolean isThird) {
        this.isThird = isThird;
    }

    /**
     * 产生环境
     *
     * @return
     */
    public String getMakeType() {
        return makeType;
    }

    /**
     * 产生环境
     *
     * @param makeType
     */
    public void setMakeType(String makeType) {
        this.makeType = makeType;
    }

    /**
     * 创建人
     *
     * @return
     */
    public Long getCreateUserId() {
        // Numeric creator ID, while sourceUserId holds a user ID as a String, so comparing the two
        // needs a conversion.
        return createUserId;
    }

    /**
     * 创建人
     *
     * @param createUserId
     */
    public void setCreateUserId(Long createUserId) {
        this.createUserId = createUserId;
    }

    public String getCreateUserName() {
        return createUserName;
    }

    public void setCreateUserName(String createUserName) {
        this.createUserName = createUserName;
    }

    /**
     * 部门编码
     *
     * @return
     */
    public String getOrgCode() {
        return orgCode;
    }

    /**
     * 部门编码
     *
     * @param orgCode
     */
    public void setOrgCode(String orgCode) {
        this.orgCode = orgCode;
    }

    /**
     * Stored beside orgCode, and nothing here keeps the name in step with the code.
     */
    public String getCurOrgName() {
        return curOrgName;
    }

    public void setCurOrgName(String curOrgName) {
        this.curOrgName = curOrgName;
    }

    /**
     * 任务编号
     *
     * @return
     */
    public String getJobNo() {
        // Matches the JOB_NO the mapper's job lookup filters on, and that lookup's result supplies
        // the schedule, process, user and agent fields.
        return jobNo;
    }

    /**
     * 任务编号
     *
     * @param jobNo
     */
    public void setJobNo(String jobNo) {
        this.jobNo = jobNo;
    }

    /**
     * 调度名称
     *
     * @return
     */
    public String getSchName() {
        return schName;
    }

    /**
     * 调度名称
     *
     * @param schName
     */
    public void setSchName(String schName) {
        this.schName = schName;
    }


    /**
     * 流程编号
     *
     * @return
     */
    public String getProcCode() {
        return procCode;
    }

    /**
     * 流程编号
     *
     * @param procCode
     */
    public void setProcCode(String procCode) {
        this.procCode = procCode;
    }

    /**
     * 流程名称
     *
     * @return
     */
    public String getProcName() {
        return procName;
    }

    /**
     * 流程名称
     *
     * @param procName
     */
    public void setProcName(String procName) {
        this.procName = procName;
    }

    /**
     * Comma-separated, dash-wrapped entries for departments and users, e.g. -D01-,-user1-. The
     * string is neither parsed nor validated here.
     */
    public String getApplyUsers() {
        return applyUsers;
    }

    public void setApplyUsers(String applyUsers) {
        this.applyUsers = applyUsers;
    }

    /**
     * Bare agent number, without the dashes that the job table puts around CURR_ROBOT_NO: A01 here
     * pairs with -A01- there.
     */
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

    /**
     * 相对路径
     *
     * @return
     */
    public String getFileAllPath() {
        // The mapper's delete writes this value back to FILE_ALL_PATH. Whatever it holds at that
        // call, including null, is what gets stored.
        return fileAllPath;
    }

    /**
     * 相对路径
     *
     * @param fileAllPath
     */
    public void setFileAllPath(String fileAllPath) {
        this.fileAllPath = fileAllPath;
    }

    /**
     * 最后操作类型
     *
     * @return
     */
    public String getLastOperType() {
        // Also written by the delete, and the set of operation types is not defined in this class.
        return lastOperType;
    }

    /**
     * 最后操作类型
     *
     * @param lastOperType
     */
    public void setLastOperType(String lastOperType) {
        this.lastOperType = lastOperType;
    }

    /**
     * 最后操作时间
     *
     * @return
     */
    public Timestamp getLastOperTime() {
        // The delete stamps the column with now() in SQL, so this field is neither used by that
        // call nor refreshed after it.
        return lastOperTime;
    }

    /**
     * 最后操作时间
     *
     * @param lastOperTime
     */
    public void setLastOperTime(Timestamp lastOperTime) {
        this.lastOperTime = lastOperTime;
    }

    /**
     * 文件创建类型 0 原始文件  1 手动复制文件
     *
     * @return
     */
    public int getFileCreateType() {
        // 0 means original file and 1 a manual copy. As a primitive int, an unset value reads 0
        // and looks the same as an original.
        return this.fileCreateType;
    }

    /**
     * 文件创建类型 0 原始文件  1 手动复制文件
     *
     * @param fileCreateType
     */
    public void setFileCreateType(int fileCreateType) {
        this.fileCreateType = fileCreateType;
    }

    /**
     * 文件标签
     *
     * @return
     */
    public String getFileTag() {
        return fileTag;
    }

    /**
     * 文件标签
     *
     * @param fileTag
     */
    public void setFileTag(String fileTag) {
        this.fileTag = fileTag;
    }

    public String getSourceUserId() {
        return sourceUserId;
    }

    public void setSourceUserId(String sourceUserId) {
        this.sourceUserId = sourceUserId;
    }

    /**
     * 操作描述
     *
     * @return
     */
    public String getOptDesc() {
        return optDesc;
    }

    /**
     * 操作描述
     *
     * @param optDesc
     */
    public void setOptDesc(String optDesc) {
        this.optDesc = optDesc;
    }


    /**
     * 文件来源流程
     *
     * @return
     */
    public String getSourProcCode() {
        // The process a file came from, kept separate from procCode, which the job lookup fills
        // with the job's own process.
        return sourProcCode;
    }

    /**
     * 文件来源流程
     *
     * @param sourProcCode
     */
    public void setSourProcCode(String sourProcCode) {
        this.sourProcCode = sourProcCode;
    }

    /**
     * 第三方应用名称
     *
     * @return
     */
    public String getAppName() {
        // Name of the third-party app, read alongside isThird. This class does not require one
        // when the flag is true.
        return appName;
    }

    /**
     * 第三方应用名称
     *
     * @param appName
     */
    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getOperator() {
        return operator;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }
}
