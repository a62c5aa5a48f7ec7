/*
 * Describes one version of a process as a search object with the ISearchEntityVo paging fields:
 * its code, file path, version string, developer, activity flag, publish time, workflow status and
 * name. It has the same fields as ProcessesVersVo except the owner id and login department code,
 * and it exposes the activity flag only through getActivity and setActivity.
 */
package com.calvizo.rpa.model.vo;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.calvizo.common.base.model.vo.ISearchEntityVo;

import io.swagger.annotations.ApiModelProperty;

import java.sql.Timestamp;

public class ProcessesVersDelVo extends ISearchEntityVo {


    @ApiModelProperty(value = "流程编号")
    private String procCode;

    @ApiModelProperty(value = "流程文件路径")
    private String procFile;

    @ApiModelProperty(value = "流程版本")
    private String procVer;

    @ApiModelProperty(value = "开发者用户名")
    private String developerUser;

    @ApiModelProperty(value = "是否活动true/false")
    private Boolean isActivity;

    @ApiModelProperty(value = "版本发布时间")
    @JsonFormat(pattern="yyyy-MM-dd HH:mm:ss", timezone="GMT+8")
    private Timestamp publishTime;

    @ApiModelProperty(value = "排序字段")
    private String procDesc;

    /**
     * workStatus is a free string; nothing in this class limits it to the values the annotation
     * lists.
     */
    @ApiModelProperty(value = "状态（工作流状态） edit编辑中 pre_release待发布 release已发布deleted已删除")
    private String workStatus;

    @ApiModelProperty(value = "流程名称")
    private String procName;

    @ApiModelProperty(value = "用户id")
    private Long userId;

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

    public String getDeveloperUser() {
        return developerUser;
    }

    public void setDeveloperUser(String developerUser) {
        this.developerUser = developerUser;
    }

    /**
     * Because the accessors are named getActivity and setActivity, the bean property, and with it
     * the JSON key under Jackson's default naming, is activity rather than isActivity.
     */
    public Boolean getActivity() {
        return isActivity;
    }

    public void setActivity(Boolean activity) {
        isActivity = activity;
    }

    public Timestamp getPublishTime() {
        return publishTime;
    }

    public void setPublishTime(Timestamp publishTime) {
        this.publishTime = publishTime;
    }

    public String getProcDesc() {
        return procDesc;
    }

    public void setProcDesc(String procDesc) {
        this.procDesc = procDesc;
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
