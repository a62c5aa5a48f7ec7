/*
 * Describes operation log entries tied to license numbers and terminals. It extends
 * ISearchEntityVo with fields for license number, terminal number and type, operator, login user
 * and department, a department code or list of codes, operation type, user, and transfer reason
 * and result. Each method only reads or writes its own field.
 */
package com.calvizo.rpa.model.vo;

import com.calvizo.common.base.model.vo.ISearchEntityVo;

import io.swagger.annotations.ApiModelProperty;

import java.util.List;

/**
 * <p>
 * 操作日志Vo表
 * </p>
 */

public class LicOptLogVo extends ISearchEntityVo {

    @ApiModelProperty("许可编号")
    private String licSn;

    @ApiModelProperty("终端编号")
    private String agentNo;

    /**
     * Capitalised field name. The setter assigns it without this., which works because the
     * lower-case parameter does not shadow the field; JSON names follow the accessors
     * (loginUserId).
     */
    @ApiModelProperty("登录人ID")
    private Long LoginUserId;

    @ApiModelProperty("操作人名称")
    private String userName;

    /**
     * Login user's department code, kept apart from orgCode and orgCodeList; it follows the same
     * capitalised-field pattern as LoginUserId.
     */
    @ApiModelProperty("登录人部门编号")
    private String LoginOrgCode;

    public String getLicSn() {
        return licSn;
    }

    public void setLicSn(String licSn) {
        this.licSn = licSn;
    }

    public String getAgentNo() {
        return agentNo;
    }

    public void setAgentNo(String agentNo) {
        this.agentNo = agentNo;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    /**
     * Reads orgCode, which is declared further down the class; Java lets methods use fields
     * declared later.
     */
    public String getOrgCode() {
        return orgCode;
    }

    public void setOrgCode(String orgCode) {
        this.orgCode = orgCode;
    }

    public String getLoginOrgCode() {
        return LoginOrgCode;
    }

    public void setLoginOrgCode(String loginOrgCode) {
        LoginOrgCode = loginOrgCode;
    }

    public Long getLoginUserId() {
        return LoginUserId;
    }

    public void setLoginUserId(Long loginUserId) {
        LoginUserId = loginUserId;
    }

    @ApiModelProperty("部门编号")
    private String orgCode;

    @ApiModelProperty("操作类型")
    private String optType;

    public String getOptType() {
        return optType;
    }

    public void setOptType(String optType) {
        this.optType = optType;
    }

    /**
     * Several department codes, held as a list alongside the single orgCode. It is null until set.
     */
    @ApiModelProperty("部门集合")
    private List<String> orgCodeList;

    @ApiModelProperty("使用者")
    private String applyUser;

    /**
     * Transfer reason and result are free text Strings with no fixed set of values enforced here.
     */
    @ApiModelProperty("转移原因")
    private String transReason;
    @ApiModelProperty("转移结果")
    private String transResult;
    @ApiModelProperty("终端类型")
    private String agentType;


    public List<String> getOrgCodeList() {
        return orgCodeList;
    }

    public void setOrgCodeList(List<String> orgCodeList) {
        this.orgCodeList = orgCodeList;
    }

    public String getApplyUser() {
        return applyUser;
    }

    public void setApplyUser(String applyUser) {
        this.applyUser = applyUser;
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
