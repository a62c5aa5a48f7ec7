/*
 * Carries one process version for version queries built on the ISearchEntityVo search fields: its
 * code, file path, version string, developer, activity flag, publish time, workflow status and
 * name, plus the requesting user id, an owner id and a login department code. Every value is
 * stored and returned as is; no accessor checks or converts it.
 */
package com.calvizo.rpa.model.vo;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.calvizo.common.base.model.vo.ISearchEntityVo;

import io.swagger.annotations.ApiModelProperty;

import java.sql.Timestamp;

public class ProcessesVersVo extends ISearchEntityVo {
    /**
     *流程编号
     */
    @ApiModelProperty(value = "流程编号")
    private String procCode;

    /**
     *流程文件路径
     */
    @ApiModelProperty(value = "流程文件路径")
    private String procFile;

    /**
     *流程版本
     */
    @ApiModelProperty(value = "流程版本")
    private String procVer;

    /**
     *开发者用户名
     */
    @ApiModelProperty(value = "开发者用户名")
    private String developerUser;

    /**
     *是否活动true/false
     */
    @ApiModelProperty(value = "是否活动true/false")
    private Boolean isActivity;

    /**
     *版本发布时间
     */
    @ApiModelProperty(value = "版本发布时间")
    @JsonFormat(pattern="yyyy-MM-dd HH:mm:ss", timezone="GMT+8")
    private Timestamp publishTime;

    @ApiModelProperty(value = "排序字段")
    private String procDesc;

    @ApiModelProperty(value = "状态（工作流状态） edit编辑中 pre_release待发布 release已发布deleted已删除")
    private String workStatus;

    @ApiModelProperty(value = "流程名称")
    private String procName;

    @ApiModelProperty(value = "用户id")
    private Long userId;

    /**
     * owberUserId shares the annotation text of userId, but the two are separate fields and
     * setting one never changes the other.
     */
    @ApiModelProperty(value = "用户id")
    private Long owberUserId;

    /**
     * Among the version objects here, only this class carries loginOrgCode; it is stored as given
     * and is not derived from userId or owberUserId.
     */
    @ApiModelProperty(value = "部门编号")
    private String loginOrgCode;

    public Long getOwberUserId() {
        return owberUserId;
    }

    public void setOwberUserId(Long owberUserId) {
        this.owberUserId = owberUserId;
    }

    public String getLoginOrgCode() {
        return loginOrgCode;
    }

    public void setLoginOrgCode(String loginOrgCode) {
        this.loginOrgCode = loginOrgCode;
    }

    /**
     * getActivity/setActivity and getIsActivity/setIsActivity all read or write the same
     * isActivity field, so the bean exposes two properties, activity and isActivity, that always
     * hold the same value; a JSON body that sets both keeps whichever setter runs last.
     */
    public Boolean getActivity() {
        return isActivity;
    }

    public void setActivity(Boolean activity) {
        isActivity = activity;
    }

    public String getDeveloperUser() {
        return developerUser;
    }

    public void setDeveloperUser(String developerUser) {
        this.developerUser = developerUser;
    }

    public Boolean getIsActivity() {
        return isActivity;
    }

    public void setIsActivity(Boolean activity) {
        isActivity = activity;
    }

    public String getProcCode() {
        return procCode;
    }

    public void setProcCode(String procCode) {
        this.procCode = procCode;
    }

    public String getProcFile() {
        return procFile;
    }

    public void setProcFile(String procFile) {
        this.procFile = procFile;
    }

    public String getProcVer() {
        return procVer;
    }

    public void setProcVer(String procVer) {
        this.procVer = procVer;
    }

    public String getProcDesc() {
        return procDesc;
    }

    public void setProcDesc(String procDesc) {
        this.procDesc = procDesc;
    }

    /**
     * Jackson renders this value with the pattern and GMT+8 zone declared on the field, so a
     * moment at 00:00:00 UTC appears with the time 08:00:00.
     */
    public Timestamp getPublishTime() {
        return publishTime;
    }

    public void setPublishTime(Timestamp publishTime) {
        this.publishTime = publishTime;
    }

    public String getWorkStatus() {
        return workStatus;
    }

    public void setWorkStatus(String workStatus) {
        this.workStatus = workStatus;
    }

    public String getProcName() {
        return procName;
    }

    public void setProcName(String procName) {
        this.procName = procName;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }
}
