/*
 * Plain data holder for a robot's role, organization, licence, applicant, customer and device
 * details, exposed to Swagger through ApiModelProperty annotations. Fields are read and written
 * only through getters and setters, with no logic in between. Every value except the organization
 * id and the manager flag is a String, so times, dates and licence codes pass through without
 * parsing or validation.
 */
package com.calvizo.rapi.model;

import io.swagger.annotations.ApiModelProperty;

public class RpaRobot {
    @ApiModelProperty("身份名称集合")
    private String agentRoleName;
    @ApiModelProperty("是否管理者")
    private boolean isManager;
    @ApiModelProperty("机器人别名")
    private String agentAlias;
    @ApiModelProperty("部门id")
    private Long orgId;
    @ApiModelProperty("部门编号")
    private String orgCode;
    @ApiModelProperty("当前部门名称")
    private String orgName;
    /**
     * The raw licence code and its localized text are set separately, and nothing here keeps them
     * consistent, so callers must update both together.
     */
    @ApiModelProperty("许可类型国际化后描述正式、试用")
    private String licTypeDesc;
    @ApiModelProperty("许可类型（trial，official）")
    private String licType;
    /**
     * This is kept as text in whatever format the producer wrote; nothing here parses or orders
     * it.
     */
    @ApiModelProperty("申请时间")
    private String applyTime;
    @ApiModelProperty("申请人")
    private String applyUser;
    @ApiModelProperty("代理商")
    private String custAgentName;
    @ApiModelProperty("客户名称")
    private String custName;
    @ApiModelProperty("机器码")
    private String deviceCode;
    @ApiModelProperty("支持模块")
    private String procudtModel;
    /**
     * This is stored as a String as well, so comparing it with other dates needs parsing
     * elsewhere.
     */
    @ApiModelProperty("试用结束日期")
    private String trialEndDate;
    @ApiModelProperty("commtoken值")
    private String commtoken;

    public String getAgentRoleName() {
        return agentRoleName;
    }

    public void setAgentRoleName(String agentRoleName) {
        this.agentRoleName = agentRoleName;
    }

    /**
     * Because the getter is named getIsManager, bean-based serializers such as Jackson expose the
     * property as isManager, and renaming this pair changes the external property name.
     */
    public boolean getIsManager() {
        return isManager;
    }

    public void setIsManager(boolean manager) {
        isManager = manager;
    }

    public String getAgentAlias() {
        return agentAlias;
    }

    public void setAgentAlias(String agentAlias) {
        this.agentAlias = agentAlias;
    }

    /**
     * A boxed Long can be null when the organization is unknown, unlike the manager flag, which
     * always has a value.
     */
    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getOrgCode() {
        return orgCode;
    }

    public void setOrgCode(String orgCode) {
        this.orgCode = orgCode;
    }

    public String getOrgName() {
        return orgName;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

    public String getLicTypeDesc() {
        return licTypeDesc;
    }

    public void setLicTypeDesc(String licTypeDesc) {
        this.licTypeDesc = licTypeDesc;
    }

    public String getLicType() {
        return licType;
    }

    public void setLicType(String licType) {
        this.licType = licType;
    }

    public String getApplyTime() {
        return applyTime;
    }

    public void setApplyTime(String applyTime) {
        this.applyTime = applyTime;
    }

    public String getApplyUser() {
        return applyUser;
    }

    public void setApplyUser(String applyUser) {
        this.applyUser = applyUser;
    }

    public String getCustAgentName() {
        return custAgentName;
    }

    public void setCustAgentName(String custAgentName) {
        this.custAgentName = custAgentName;
    }

    public String getCustName() {
        return custName;
    }

    public void setCustName(String custName) {
        this.custName = custName;
    }

    public String getDeviceCode() {
        return deviceCode;
    }

    public void setDeviceCode(String deviceCode) {
        this.deviceCode = deviceCode;
    }

    public String getProcudtModel() {
        return procudtModel;
    }

    public void setProcudtModel(String procudtModel) {
        this.procudtModel = procudtModel;
    }

    public String getTrialEndDate() {
        return trialEndDate;
    }

    public void setTrialEndDate(String trialEndDate) {
        this.trialEndDate = trialEndDate;
    }

    public String getCommtoken() {
        return commtoken;
    }

    public void setCommtoken(String commtoken) {
        this.commtoken = commtoken;
    }
}
