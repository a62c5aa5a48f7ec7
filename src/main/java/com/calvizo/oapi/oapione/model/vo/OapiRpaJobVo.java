/*
 * Holds the filters for searching RPA jobs. It extends ISearchEntityVo with process name, status,
 * a from/to time range, department code, robot id, process code and version.
 */
package com.calvizo.oapi.oapione.model.vo;

import com.calvizo.common.base.model.vo.ISearchEntityVo;

import io.swagger.annotations.ApiModelProperty;

public class OapiRpaJobVo extends ISearchEntityVo {

    @ApiModelProperty("流程名称")
    private String procName;

    /**
     * Status is a free string. The documented values are running, pending, success, failed,
     * stopping, stopped and pendout, and nothing in this class checks the value.
     */
    @ApiModelProperty("状态：running:正在运行pending:待执行success:运行成功failed:已经失败stopping:准备停止stopped:已停止pendout:等待超时")
    private String status;

    /**
     * The range bounds are kept as strings, so their format is left to whatever code parses them.
     */
    @ApiModelProperty("开始时间")
    private String from;

    @ApiModelProperty("结束时间")
    private String to;

    @ApiModelProperty("流程部门编号")
    private String orgCode;

    /**
     * This field and the two after it carry no Swagger annotation, so they do not appear in the
     * generated API model. They can still be set through their setters.
     */
    private Long robotId;

    private String procCode;

    private String procVer;

    public String getProcName() {
        return procName;
    }

    public void setProcName(String procName) {
        this.procName = procName;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public String getOrgCode() {
        return orgCode;
    }

    public void setOrgCode(String orgCode) {
        this.orgCode = orgCode;
    }

    public String getProcCode() {
        return procCode;
    }

    public void setProcCode(String procCode) {
        this.procCode = procCode;
    }

    public String getProcVer() {
        return procVer;
    }

    public void setProcVer(String procVer) {
        this.procVer = procVer;
    }

    public Long getRobotId() {
        return robotId;
    }

    public void setRobotId(Long robotId) {
        this.robotId = robotId;
    }
}
