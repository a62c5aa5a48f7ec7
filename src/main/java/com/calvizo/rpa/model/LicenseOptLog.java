/*
 * MyBatis-Plus entity for table t_license_optlog recording one license operation: the license and
 * terminal involved, the operator, the source department and, for transfers, the target license or
 * target department, plus type, reason, result and terminal type. The public constants supply
 * string codes for operation types and outcomes, but every field is a plain String or Long that
 * accepts any value. agentAlias is the only field declared here that is excluded from the table
 * mapping.
 */
package com.calvizo.rpa.model;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;
import com.calvizo.common.base.model.ISearchEntity;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(value = "许可操作记录")
@TableName("t_license_optlog")
public class LicenseOptLog extends ISearchEntity {

    private static final long serialVersionUID = 1L;

    /**
     * Four operation codes; setOptType does not check its input against them.
     */
    public static final String BIND_TYPE = "bind";
    public static final String UNBIND_TYPE = "unbind";
    public static final String CHANGE_LIC_TYPE = "changeLic";
    public static final String CHANGE_ORG_TYPE = "changeOrg";
    /**
     * Outcome codes; no field of this class is compared with them.
     */
    public static final String STATUS_FAILED = "failed";
    public static final String STATUS_SUCCESS = "success";


    /**
     * Empty no-argument constructor, so every field declared here starts as null.
     */
    public LicenseOptLog() {
    }

    @ApiModelProperty(value = "许可编号")
    private String licSn;

    @ApiModelProperty(value = "终端编号")
    private String agentNo;

    /**
     * Numeric id documented as the robot or designer id, kept next to the agentNo text; nothing
     * here keeps the two consistent.
     */
    @ApiModelProperty(value = "机器人、设计器id")
    private Long agentId;

    @ApiModelProperty(value = "机器人、设计器名称")
    @TableField(exist = false)
    private String agentAlias;

    @ApiModelProperty(value = "操作人ID")
    private Long userId;

    @ApiModelProperty(value = "操作人名称")
    private String userName;

    /**
     * Department code and name are stored separately and can disagree, because neither setter
     * updates the other.
     */
    @ApiModelProperty(value = "部门编号")
    private String orgCode;

    @ApiModelProperty(value = "部门名称")
    private String curOrgName;

    /**
     * Targets of a transfer, per their documentation: tgLicSn for a license change, tgOrgCode and
     * tgCurOrgName for a department change; they can be null for other operations.
     */
    @ApiModelProperty(value = "转许可的目标许可")
    private String tgLicSn;

    @ApiModelProperty(value = "转部门目标部门编号")
    private String tgOrgCode;

    @ApiModelProperty(value = "转部门目标部门名称")
    private String tgCurOrgName;

    @ApiModelProperty(value = "操作类型")
    private String optType;

    @ApiModelProperty(value = "转移原因")
    private String transReason;

    @ApiModelProperty(value = "转移结果")
    private String transResult;

    @ApiModelProperty(value = "终端类型")
    private String agentType;


    public String getLicSn() {
        return licSn;
    }

    public void setLicSn(String licSn) {
        this.licSn = licSn;
    }

    public Long getAgentId() {
        return agentId;
    }

    public void setAgentId(Long agentId) {
        this.agentId = agentId;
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

    public String getTgLicSn() {
        return tgLicSn;
    }

    public void setTgLicSn(String tgLicSn) {
        this.tgLicSn = tgLicSn;
    }

    public String getTgOrgCode() {
        return tgOrgCode;
    }

    public void setTgOrgCode(String tgOrgCode) {
        this.tgOrgCode = tgOrgCode;
    }

    public String getTgCurOrgName() {
        return tgCurOrgName;
    }

    public void setTgCurOrgName(String tgCurOrgName) {
        this.tgCurOrgName = tgCurOrgName;
    }

    public String getOptType() {
        return optType;
    }

    public void setOptType(String optType) {
        this.optType = optType;
    }

    public String getTransReason() {
        return transReason;
    }

    public void setTransReason(String transReason) {
        this.transReason = transReason;
    }

    public String getTransResult() {
        return transResult;
    }

    public void setTransResult(String transResult) {
        this.transResult = transResult;
    }

    public String getAgentType() {
        return agentType;
    }

    public void setAgentType(String agentType) {
        this.agentType = agentType;
    }
}
