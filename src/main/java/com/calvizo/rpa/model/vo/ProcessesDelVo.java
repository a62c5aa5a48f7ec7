/*
 * Plain request object for searching processes. A caller fills in whichever name, status, code,
 * department, developer, owner and time-type filters it needs. Every unset field stays null except
 * the two flags, which start as false. Values pass in and out only through the getters and
 * setters, and the paging and search fields come from ISearchEntityVo.
 */
package com.calvizo.rpa.model.vo;

import com.calvizo.common.base.model.vo.ISearchEntityVo;

import io.swagger.annotations.ApiModelProperty;

public class ProcessesDelVo extends ISearchEntityVo {
    @ApiModelProperty(value = "流程名")
    private String procName;

    @ApiModelProperty(value = "流程状态")
    private String workStatus;

    @ApiModelProperty(value = "流程编号")
    private String procCode;

    @ApiModelProperty(value = "所属部门编号")
    private String orgCode;

    @ApiModelProperty(value = "开发者用户名")
    private String developerUser;

    /**
     * owberUserId holds the owner's numeric id and owberUser the owner's name; they are set
     * separately and nothing here keeps them in step.
     */
    @ApiModelProperty(value = "所有者用户Id")
    private Long owberUserId;

    @ApiModelProperty(value = "所有者用户名")
    private String owberUser;

    @ApiModelProperty(value = "时间类型")
    private String timeType;

    /**
     * curName, userName and userId carry no ApiModelProperty, so the generated Swagger model lists
     * them without a description.
     */
    private String curName;

    private String userName;

    private Long userId;

    @ApiModelProperty(value = "是否助手")
    private Boolean isAssistant = Boolean.FALSE;

    @ApiModelProperty(value = "是否开机启动")
    private Boolean isStartUp = Boolean.FALSE;

    public String getProcName() {
        return procName;
    }

    public void setProcName(String procName) {
        this.procName = procName;
    }

    public String getWorkStatus() {
        return workStatus;
    }

    public void setWorkStatus(String workStatus) {
        this.workStatus = workStatus;
    }

    public String getProcCode() {
        return procCode;
    }

    public void setProcCode(String procCode) {
        this.procCode = procCode;
    }

    public String getOrgCode() {
        return orgCode;
    }

    public void setOrgCode(String orgCode) {
        this.orgCode = orgCode;
    }

    public String getDeveloperUser() {
        return developerUser;
    }

    public void setDeveloperUser(String developerUser) {
        this.developerUser = developerUser;
    }

    public Long getOwberUserId() {
        return owberUserId;
    }

    public void setOwberUserId(Long owberUserId) {
        this.owberUserId = owberUserId;
    }

    public String getOwberUser() {
        return owberUser;
    }

    public void setOwberUser(String owberUser) {
        this.owberUser = owberUser;
    }

    public String getTimeType() {
        return timeType;
    }

    public void setTimeType(String timeType) {
        this.timeType = timeType;
    }

    public String getCurName() {
        return curName;
    }

    public void setCurName(String curName) {
        this.curName = curName;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    /**
     * The getter name gives the bean property the name isAssistant, matching the field, even
     * though the setter parameter is called assistant; isStartUp follows the same pattern.
     */
    public Boolean getIsAssistant() {
        return isAssistant;
    }

    public void setIsAssistant(Boolean assistant) {
        isAssistant = assistant;
    }

    public Boolean getIsStartUp() {
        return isStartUp;
    }

    public void setIsStartUp(Boolean startUp) {
        isStartUp = startUp;
    }
}
