/*
 * Request body holding a single process code, with a plain getter and setter and no validation.
 */
package com.calvizo.apply.model.vo;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(description = "我的机器人和机器人工厂，是否有可用机器人")
public class FacAgentVo {

    @ApiModelProperty(value = "流程编号")
    private String procCode;

    public String getProcCode() {
        return procCode;
    }

    public void setProcCode(String procCode) {
        this.procCode = procCode;
    }
}
