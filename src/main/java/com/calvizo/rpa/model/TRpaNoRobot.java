/*
 * Maps one row of t_rpa_no_robot through MyBatis-Plus and documents it for Swagger. Each row
 * records a process request that found no available robot: the user who made it, the process code,
 * name and version, the trigger type, and the department by code and by name. Every field is
 * private and exposed through a getter and setter with no checks, so any value, including null, is
 * stored as given.
 */
package com.calvizo.rpa.model;

import com.baomidou.mybatisplus.annotation.TableName;
import com.calvizo.common.base.model.ISearchEntity;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * <p>
 * 无可用机器人记录表
 * </p>
 */
@TableName("t_rpa_no_robot")
@ApiModel("无可用机器人记录表")
public class TRpaNoRobot extends ISearchEntity {
	/**
	 * As a static field, "back" belongs to the class, not to a record, so Jackson leaves it out of
	 * the JSON for an instance.
	 */
	public static final String BACK="back";
    @ApiModelProperty(value ="执行用户id")
    private Long userId;

    @ApiModelProperty(value ="执行用户名")
    private String userName;

    /**
     * Kept as a Long, not text. Its property name follows the getUserInde and setUserInde
     * accessors exactly as spelled.
     */
    @ApiModelProperty(value ="用户身份")
    private Long userInde;

    @ApiModelProperty(value ="流程编号")
    private String procCode;

    @ApiModelProperty(value ="流程名称")
    private String procName;

    @ApiModelProperty(value ="流程版本")
    private String procVer;

    @ApiModelProperty(value ="触发方式")
    private String doType;

    /**
     * orgCode and curOrgName are set independently, so nothing here keeps the name in step with
     * the code.
     */
    @ApiModelProperty(value ="部门编号")
    private String orgCode;

    @ApiModelProperty(value = "部门名称")
    private String curOrgName;

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public Long getUserInde() {
        return userInde;
    }

    public void setUserInde(Long userInde) {
        this.userInde = userInde;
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

    public String getProcVer() {
        return procVer;
    }

    public void setProcVer(String procVer) {
        this.procVer = procVer;
    }

    public String getDoType() {
        return doType;
    }

    public void setDoType(String doType) {
        this.doType = doType;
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
}
