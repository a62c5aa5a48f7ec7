/*
 * Request body naming a process by its code, which is marked required in the API docs, plus an
 * optional version string. No validation happens here, so either value may arrive null.
 */
package com.calvizo.oapi.oapione.model.vo;

import io.swagger.annotations.ApiModelProperty;

public class OapiParamsVo {

    @ApiModelProperty(value = "流程编号", required = true)
    private String procCode;
    @ApiModelProperty("流程版本号")
    private String procVer;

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
}
