/*
 * Describes one entry of a shared folder, mapped to table t_rpa_share_file through MyBatis-Plus
 * and documented for Swagger. Persisted fields record the file's name, type, size, tags and
 * description, its creator and source, the job, schedule, process, robot and department it relates
 * to, and its last operation. Fields marked exist = false (fileSizeString, createTimeDesc,
 * lastOperTimeDesc, operatorDesc) carry display text that is never read from or written to the
 * table. Public constants gather column names, option values, separators and length limits for
 * code that queries or checks these records.
 */
package com.calvizo.rpa.model;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;
import com.fasterxml.jackson.annotation.JsonFormat;
import com.calvizo.common.base.model.ISearchEntity;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.sql.Timestamp;

/**
 * <p>
 * 共享文件夹
 * </p>
 */
@ApiModel("共享文件夹")
@TableName("t_rpa_share_file")
public class TRpaShareFile extends ISearchEntity {

    /**
     * Read back by the static getSerialVersionUID accessor further down.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Snake-case forms of field names. FILE_TYPE reads flie_type so that it matches the flieType
     * field as spelled.
     */
    public static final String FILE_TYPE = "flie_type";
    public static final String MAKE_TYPE = "make_type";

    public static final String FILE_NAME = "file_name";
    public static final String CREATE_USER_ID = "create_user_id";
    public static final String CREATE_USER_NAME = "create_user_name";
    public static final String PROC_CODE = "proc_code";
    public static final String FILE_TAG = "file_tag";
    public static final String LAST_OPER_TIME="last_oper_time";
    public static final String LAST_OPER_TYPE="last_oper_type";
    public static final String JOB_NO="job_no";

    /**
     * These camel-case values match no field of this class, unlike the snake-case strings above.
     */
    public static final String WEB_DEL = "webDel";
    public static final String ROB_DEL = "robDel";
    public static final String THIRD_DEL = "thirdDel";

    /**
     * Text values for options kept as strings. Any comparison must match the exact lower-case
     * text, so "Yes" does not equal OVERWRITE_YES.
     */
    public static final String UP_TYPE_USER = "user";
    public static final String UP_TYPE_PROC = "proc";

    public static final String FILE_TYPE_FORMAL = "official";
    public static final String FILE_TYPE_TEST = "test";

    public static final String OVERWRITE_YES = "yes";
    public static final String OVERWRITE_NO = "no";

    /**
     * These are int codes for fileCreateType, which is a Long, so the form of comparison matters.
     * For a stored 1L, getFileCreateType() == FILE_CREATE_TYPE_COPY unboxes and is true.
     * getFileCreateType().equals(FILE_CREATE_TYPE_COPY) is false, because the int boxes to
     * Integer. The == form throws NullPointerException when the field is null.
     */
    public static final int FILE_CREATE_TYPE_SOURCE = 0;
    public static final int FILE_CREATE_TYPE_COPY = 1;

    /**
     * setFileDesc and setFileTag accept text of any length, so these bounds hold only where
     * callers compare against them.
     */
    public static final int DESC_MAX_LEN = 200;

    public static final int FILE_TAG_MAX_LEN = 500;
    /**
     * Read together with FILE_TAG_SPLIT below. A tag string such as "a,b,c" split on the comma
     * gives three parts, within the count of five.
     */
    public static final int FILE_TAG_NUM = 5;

    public static final String FILE_TAG_SPLIT = ",";
    /**
     * A literal dot. String.split takes a regular expression, where a bare "." matches every
     * character, so "a.b".split(FILE_TYPE_SPLIT) returns an empty array unless the dot is quoted.
     */
    public static final String FILE_TYPE_SPLIT = ".";

    /**
     * Bare parentheses also have regex meaning. Passing them unescaped to split or replaceAll
     * throws PatternSyntaxException.
     */
    public static final String INDEX_LEFT = "(";
    public static final String INDEX_RIGHT = ")";

    @ApiModelProperty("文件名")
    private String fileName;

    @ApiModelProperty("文件类型")
    private String flieType;//文件类型

    @ApiModelProperty("文件大小，字节")
    private Long fileSize;//文件大小，字节

    @ApiModelProperty("文件描述")
    private String fileDesc;

    @ApiModelProperty("创建人ID")
    private Long createUserId;

    @ApiModelProperty("创建人用户名")
    private String createUserName;

    @ApiModelProperty("任务编号")
    private String jobNo;

    @ApiModelProperty("调度名称")
    private String schName;

    @ApiModelProperty("流程编号")
    private String procCode;

    @ApiModelProperty("流程名称")
    private String procName;//流程名称

    /**
     * One string, not a list, so several users would have to be packed into this text.
     */
    @ApiModelProperty("使用者信息")
    private String applyUsers;

    @ApiModelProperty("机器人编号")
    private String agentNo;

    @ApiModelProperty("机器人别名")
    private String agentAlias;

    @ApiModelProperty("完整路径")
    private String fileAllPath;

    @ApiModelProperty("最后操作类型")
    private String lastOperType;

    @ApiModelProperty("当前部门名称")
    private String curOrgName;

    @ApiModelProperty("部门编码")
    private String orgCode;

    /**
     * A boxed Boolean, so null stays distinct from false. Unboxing a null getIsThird() in a
     * condition throws NullPointerException.
     */
    @ApiModelProperty("是否第三方文件")
    private Boolean isThird;

    /**
     * Jackson writes and reads this value with the given pattern in GMT+8, whatever the JVM's
     * default zone is. Text in any other layout fails to parse.
     */
    @ApiModelProperty("最后操作时间")
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    private Timestamp lastOperTime;

    /**
     * Display form of fileSize, not a column. Both setters work independently, so calling
     * setFileSize later leaves this text stale until it is recomputed.
     */
    @ApiModelProperty("转换后的文件大小")
    @TableField(exist = false)
    private String fileSizeString;

    @ApiModelProperty("文件复制标记，0原始文件，1复制的文件")
    private Long fileCreateType;

    @ApiModelProperty("文件标签")
    private String fileTag;

    @ApiModelProperty("终端类型")
    private String agentType;

    @ApiModelProperty("文件来源用户id")
    private Long sourceUserId;

    @ApiModelProperty("操作描述")
    private String optDesc;

    @ApiModelProperty("产生环境")
    private String makeType;

    @ApiModelProperty("文件来源流程")
    private String sourProcCode;//文件来源流程

    @ApiModelProperty("第三方应用名称")
    private String appName;

    /**
     * Not a column: MyBatis-Plus skips it on insert, update and select, so it is empty unless set
     * in memory.
     */
    @TableField(exist = false)
    @ApiModelProperty("创建时间描述")
    private String createTimeDesc;

    @TableField(exist = false)
    @ApiModelProperty("最后操作时间描述")
    private String lastOperTimeDesc;


    /**
     * operator is the persisted id. operatorDesc below is display-only text beside it, and setting
     * one never changes the other.
     */
    @ApiModelProperty("操作人")
    private Long operator;

    @TableField(exist = false)
    @ApiModelProperty("操作人")
    private String operatorDesc;

    public Long getOperator() {
        return operator;
    }

    public void setOperator(Long operator) {
        this.operator = operator;
    }

    public String getOperatorDesc() {
        return operatorDesc;
    }

    public void setOperatorDesc(String operatorDesc) {
        this.operatorDesc = operatorDesc;
    }

    /**
     * Static, so Jackson and bean tools do not treat it as an instance property. It always returns
     * 1.
     */
    public static long getSerialVersionUID() {
        return serialVersionUID;
    }

    public String getCreateTimeDesc() {
        return createTimeDesc;
    }

    public void setCreateTimeDesc(String createTimeDesc) {
        this.createTimeDesc = createTimeDesc;
    }

    public String getLastOperTimeDesc() {
        return lastOperTimeDesc;
    }

    public void setLastOperTimeDesc(String lastOperTimeDesc) {
        this.lastOperTimeDesc = lastOperTimeDesc;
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

    public String getMakeType() {
        return makeType;
    }

    public void setMakeType(String makeType) {
        this.makeType = makeType;
    }

    public String getAgentType() {
        return agentType;
    }

    public void setAgentType(String agentType) {
        this.agentType = agentType;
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

    public String getFlieType() {
        return flieType;
    }

    public void setFlieType(String flieType) {
        this.flieType = flieType;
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

    public String getLastOperType() {
        return lastOperType;
    }

    public void setLastOperType(String lastOperType) {
        this.lastOperType = lastOperType;
    }

    public Timestamp getLastOperTime() {
        return lastOperTime;
    }

    public void setLastOperTime(Timestamp lastOperTime) {
        this.lastOperTime = lastOperTime;
    }

    public String getFileSizeString() {
        return fileSizeString;
    }

    public void setFileSizeString(String fileSizeString) {
        this.fileSizeString = fileSizeString;
    }

    public Boolean getIsThird() {
        return isThird;
    }

    public void setIsThird(Boolean isThird) {
        this.isThird = isThird;
    }

    public Long getFileCreateType() {
        return fileCreateType;
    }

    public void setFileCreateType(Long fileCreateType) {
        this.fileCreateType = fileCreateType;
    }

    public String getFileTag() {
        return fileTag;
    }

    public void setFileTag(String fileTag) {
        this.fileTag = fileTag;
    }

    public Long getSourceUserId() {
        return sourceUserId;
    }

    public void setSourceUserId(Long sourceUserId) {
        this.sourceUserId = sourceUserId;
    }

    public String getOptDesc() {
        return optDesc;
    }

    public void setOptDesc(String optDesc) {
        this.optDesc = optDesc;
    }
}
