/*
 * Describes operation log entries and their search filters. It covers user name, business module,
 * action, department code, status, IP, identity, result description and input parameters. It also
 * holds the current department and user, export type, time type, and Chinese display texts for
 * action and result. It extends ISearchEntityVo and overrides getExportType. SUCCESS and FAIL hold
 * the texts success and fail for callers to compare against.
 */
package com.calvizo.rpa.model.vo;

import com.calvizo.common.base.model.vo.ISearchEntityVo;

import io.swagger.annotations.ApiModelProperty;

public class OperationLogVo extends ISearchEntityVo {

    /**
     * Compare with SUCCESS.equals(value) so that a null status gives false instead of a
     * NullPointerException.
     */
    public static final String SUCCESS = "success";
    public static final String FAIL = "fail";

    @ApiModelProperty("用户名")
    private String operateName;

    @ApiModelProperty("业务模块")
    private String businessModule;

    @ApiModelProperty("操作动作")
    private String operateAction;

    @ApiModelProperty("部门编号")
    private String orgCode;

    @ApiModelProperty("操作结果")
    private String status;
    @ApiModelProperty("操作ip")
    private String operateIp;

    @ApiModelProperty("身份")
    private String identity;

    public String getIdentity() {
        return identity;
    }

    public void setIdentity(String identity) {
        this.identity = identity;
    }

    @ApiModelProperty("结果描述")
    private String statusDesc;

    /**
     * Input parameters held as one String, so structured arguments must be turned into text before
     * being set.
     */
    @ApiModelProperty("入参")
    private String parameter;

    /**
     * Capitalised fields. Their setters assign without this., which works because the lower-case
     * parameter names do not shadow them; JSON names follow the accessors (logOrgCode, logUserId).
     */
    @ApiModelProperty("当前部门")
    private String LogOrgCode;

    @ApiModelProperty("当前用户id")
    private Long LogUserId;

    @ApiModelProperty("导出类型")
    private String exportType;

    @ApiModelProperty("时间类型")
    private String timeType;

    /**
     * Chinese display text kept in its own field, so operateAction and status keep their original
     * values alongside it.
     */
    @ApiModelProperty("操作动作中文")
    private String operateActionResult;

    @ApiModelProperty("操作结果中文")
    private String statusResult;


    public String getOperateActionResult() {
        return operateActionResult;
    }

    public void setOperateActionResult(String operateActionResult) {
        this.operateActionResult = operateActionResult;
    }

    public String getStatusResult() {
        return statusResult;
    }

    public void setStatusResult(String statusResult) {
        this.statusResult = statusResult;
    }

    public String getTimeType() {
        return timeType;
    }

    public void setTimeType(String timeType) {
        this.timeType = timeType;
    }

    /**
     * Overrides the parent's getExportType, so callers working through ISearchEntityVo get this
     * class's own exportType field.
     */
    @Override
    public String getExportType() {
        return exportType;
    }

    public void setExportType(String exportType) {
        this.exportType = exportType;
    }

    public String getLogOrgCode() {
        return LogOrgCode;
    }

    public void setLogOrgCode(String logOrgCode) {
        LogOrgCode = logOrgCode;
    }

    public Long getLogUserId() {
        return LogUserId;
    }

    public void setLogUserId(Long logUserId) {
        LogUserId = logUserId;
    }

    public String getOperateIp() {
        return operateIp;
    }

    public void setOperateIp(String operateIp) {
        this.operateIp = operateIp;
    }

    public String getOperateName() {
        return operateName;
    }

    public void setOperateName(String operateName) {
        this.operateName = operateName;
    }

    public String getBusinessModule() {
        return businessModule;
    }

    public void setBusinessModule(String businessModule) {
        this.businessModule = businessModule;
    }

    public String getOperateAction() {
        return operateAction;
    }

    public void setOperateAction(String operateAction) {
        this.operateAction = operateAction;
    }

    public String getOrgCode() {
        return orgCode;
    }

    public void setOrgCode(String orgCode) {
        this.orgCode = orgCode;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getStatusDesc() {
        return statusDesc;
    }

    public void setStatusDesc(String statusDesc) {
        this.statusDesc = statusDesc;
    }

    public String getParameter() {
        return parameter;
    }

    public void setParameter(String parameter) {
        this.parameter = parameter;
    }
}
