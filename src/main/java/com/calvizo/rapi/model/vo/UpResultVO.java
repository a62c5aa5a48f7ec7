/*
 * Reports the outcome of a task for one terminal: the task id, the terminal code and a result
 * string.
 */
package com.calvizo.rapi.model.vo;

import io.swagger.annotations.ApiModelProperty;

public class UpResultVO {
    /**
     * upResult is a plain String not tied to these constants, so test it with
     * SUCCESS.equals(getUpResult()), which returns false rather than throwing when the result is
     * null.
     */
    public static final String SUCCESS = "success";
    public static final String FAILED = "failed";
    @ApiModelProperty(value = "任务id")
    private Long upJobId;
    @ApiModelProperty(value = "升级结果  success:成功，failed：失败")
    private String upResult;
    @ApiModelProperty(value = "终端唯一标识")
    private String agentUncode;

    public String getAgentUncode() {
        return agentUncode;
    }

    public void setAgentUncode(String agentUncode) {
        this.agentUncode = agentUncode;
    }

    public Long getUpJobId() {
        return upJobId;
    }

    public void setUpJobId(Long upJobId) {
        this.upJobId = upJobId;
    }

    public String getUpResult() {
        return upResult;
    }

    public void setUpResult(String upResult) {
        this.upResult = upResult;
    }
}
