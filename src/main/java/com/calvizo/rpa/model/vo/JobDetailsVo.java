/*
 * Carries one job's details for display by extending ISearchEntity and adding job and process
 * fields, each with a plain getter and setter. Fields marked @TableField(exist = false) are not
 * table columns, so MyBatis-Plus leaves them out of the SQL it generates from this class. That
 * covers the description, waiting time, relative-day date texts, log count, file description and
 * icon. Only the unmarked fields are treated as columns: version, current department name, owner,
 * produce type, job number, developer and robot aliases.
 */
package com.calvizo.rpa.model.vo;

import com.baomidou.mybatisplus.annotation.TableField;
import com.calvizo.common.base.model.ISearchEntity;

import io.swagger.annotations.ApiModelProperty;

public class JobDetailsVo extends ISearchEntity {

    /**
     * Used by Java serialization as the class version id; it is kept fixed so that adding or
     * removing fields does not change it.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Process description; it is not a column, so inserts and updates built from this class never
     * write it.
     */
    @ApiModelProperty("流程描述")
    @TableField(exist = false)
    private String procDesc;

    @ApiModelProperty("流程版本")
    private String procVer;

    @ApiModelProperty("当前部门名称")
    private String curOrgName;

    /**
     * Owner's user name. The field keeps the spelling owberUser and the accessors
     * getOwberUser/setOwberUser match it, so the JSON property name is owberUser too.
     */
    @ApiModelProperty("所有者用户名")
    private String owberUser;

    @ApiModelProperty("产生方式")
    private String produceType;

    /**
     * Waiting duration as display text, not a number, and not a column.
     */
    @ApiModelProperty("等待时长")
    @TableField(exist = false)
    private String pendingTimeDesc;

    /**
     * Plan time worded relative to today, as the annotation puts it (the day before yesterday,
     * yesterday). It is a String, so it holds display text rather than a date value.
     */
    @ApiModelProperty("计算计划时间（前天，昨天）")
    @TableField(exist = false)
    private String parsePlanDate;

    /**
     * Number of log entries. It is a boxed Long, so it stays null until set, which is different
     * from a count of 0.
     */
    @ApiModelProperty("日志条数")
    @TableField(exist = false)
    private Long logTotal;

    @ApiModelProperty("计算开始时间（前天，昨天）")
    @TableField(exist = false)
    private String parseBeginDate;

    /**
     * Typed Object so it can hold whatever structure of file names and paths is assigned to it;
     * serializers render it by its runtime type.
     */
    @ApiModelProperty("文件名称路径返回")
    @TableField(exist = false)
    private Object fileDesc;

    @ApiModelProperty("任务编号")
    private String jobNo;

    @ApiModelProperty("开发者用户名")
    private String developerUser;

    /**
     * Candidate robot aliases in one string, several separated by commas per the annotation; split
     * on commas to get the individual aliases.
     */
    @ApiModelProperty("候选机器人别名（逗号分隔多个）")
    private String execRobotsAlias;

    @ApiModelProperty("计算结束时间（前天，昨天）")
    @TableField(exist = false)
    private String parseEndDate;

    @ApiModelProperty("icon")
    @TableField(exist = false)
    private String procIcon;

    public Object getFileDesc() {
        return fileDesc;
    }

    public void setFileDesc(Object fileDesc) {
        this.fileDesc = fileDesc;
    }

    public String getJobNo() {
        return jobNo;
    }

    public void setJobNo(String jobNo) {
        this.jobNo = jobNo;
    }

    public String getDeveloperUser() {
        return developerUser;
    }

    public void setDeveloperUser(String developerUser) {
        this.developerUser = developerUser;
    }

    public String getExecRobotsAlias() {
        return execRobotsAlias;
    }

    public void setExecRobotsAlias(String execRobotsAlias) {
        this.execRobotsAlias = execRobotsAlias;
    }

    public String getParseEndDate() {
        return parseEndDate;
    }

    public void setParseEndDate(String parseEndDate) {
        this.parseEndDate = parseEndDate;
    }

    public String getProcIcon() {
        return procIcon;
    }

    public void setProcIcon(String procIcon) {
        this.procIcon = procIcon;
    }

    public String getProcDesc() {
        return procDesc;
    }

    public void setProcDesc(String procDesc) {
        this.procDesc = procDesc;
    }

    public String getProcVer() {
        return procVer;
    }

    public void setProcVer(String procVer) {
        this.procVer = procVer;
    }

    public String getCurOrgName() {
        return curOrgName;
    }

    public void setCurOrgName(String curOrgName) {
        this.curOrgName = curOrgName;
    }

    public String getOwberUser() {
        return owberUser;
    }

    public void setOwberUser(String owberUser) {
        this.owberUser = owberUser;
    }

    public String getProduceType() {
        return produceType;
    }

    public void setProduceType(String produceType) {
        this.produceType = produceType;
    }

    public String getPendingTimeDesc() {
        return pendingTimeDesc;
    }

    public void setPendingTimeDesc(String pendingTimeDesc) {
        this.pendingTimeDesc = pendingTimeDesc;
    }

    public String getParsePlanDate() {
        return parsePlanDate;
    }

    public void setParsePlanDate(String parsePlanDate) {
        this.parsePlanDate = parsePlanDate;
    }

    public Long getLogTotal() {
        return logTotal;
    }

    public void setLogTotal(Long logTotal) {
        this.logTotal = logTotal;
    }

    public String getParseBeginDate() {
        return parseBeginDate;
    }

    public void setParseBeginDate(String parseBeginDate) {
        this.parseBeginDate = parseBeginDate;
    }
}
