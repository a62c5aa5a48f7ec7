/*
 * Carries one process version's id, code, version string, workflow status and a reason text, along
 * with the ISearchEntityVo search fields.
 */
package com.calvizo.rpa.model.vo;

import com.calvizo.common.base.model.vo.ISearchEntityVo;

import io.swagger.annotations.ApiModelProperty;

public class ReturnVersVo extends ISearchEntityVo {

    @ApiModelProperty(value = "版本id")
    private Long id;

    @ApiModelProperty(value = "流程编号")
    private String procCode;

    @ApiModelProperty(value = "版本号")
    private String procVer;

    @ApiModelProperty(value = "状态")
    private String workStatus;

    @ApiModelProperty(value = "原因描述")
    private String reasonDesc;


    /**
     * getId and setId are overridden to use this class's own id field, and Java dispatch sends
     * every call here, including calls made through an ISearchEntityVo reference. The inherited
     * getter and setter are bypassed, so a value set through setId is kept only in this field.
     */
    @Override
    public Long getId() {
        return id;
    }

    @Override
    public void setId(Long id) {
        this.id = id;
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

    public String getWorkStatus() {
        return workStatus;
    }

    public void setWorkStatus(String workStatus) {
        this.workStatus = workStatus;
    }

    public String getReasonDesc() {
        return reasonDesc;
    }

    public void setReasonDesc(String reasonDesc) {
        this.reasonDesc = reasonDesc;
    }
}
