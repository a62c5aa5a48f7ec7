/*
 * Holds the search fields for RPA process schedules: process name, schedule name, priority,
 * department code and schedule id. Each field has a plain getter and setter with no checks.
 * Swagger annotations describe each field for the generated API docs.
 */
package com.calvizo.oapi.oapione.model.vo;

import com.calvizo.common.base.model.vo.ISearchEntityVo;

import io.swagger.annotations.ApiModelProperty;

public class OapiRpaProcessScheduleVo extends ISearchEntityVo {

    @ApiModelProperty(value = "流程名称")
    private String procName;
    @ApiModelProperty(value = "调度名称")
    private String schName;
    /**
     * Priority is kept as a String, not a number. The documented codes are "0" urgent, "1" normal
     * and "2" low, and nothing here limits a value to those.
     */
    @ApiModelProperty(value = "优先级：0 紧急、1普通、2低级")
    private String priority;
    @ApiModelProperty(value = "部门编号")
    private String orgCode;
    /**
     * Long wrapper, so a schedule id that is not given stays null rather than 0.
     */
    @ApiModelProperty(value = "调度id")
    private Long schId;

    public String getProcName() {
        return procName;
    }

    public void setProcName(String procName) {
        this.procName = procName;
    }

    public String getSchName() {
        return schName;
    }

    public void setSchName(String schName) {
        this.schName = schName;
    }

    public String getOrgCode() {
        return orgCode;
    }

    public void setOrgCode(String orgCode) {
        this.orgCode = orgCode;
    }

    public String getPriority() {
        return priority;
    }

    public void setPriority(String priority) {
        this.priority = priority;
    }

    public Long getSchId() {
        return schId;
    }

    public void setSchId(Long schId) {
        this.schId = schId;
    }
}
