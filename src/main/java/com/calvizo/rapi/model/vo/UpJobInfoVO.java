/*
 * Pairs a task id with a terminal's unique code; the two are set independently, either may be
 * null, and nothing here checks that they match.
 */
package com.calvizo.rapi.model.vo;

import io.swagger.annotations.ApiModelProperty;

public class UpJobInfoVO {
    @ApiModelProperty(value = "终端唯一标识")
    private String agentUncode;
    @ApiModelProperty(value = "任务id")
    private Long upJobId;

    public Long getUpJobId() {
        return upJobId;
    }

    public void setUpJobId(Long upJobId) {
        this.upJobId = upJobId;
    }

    public String getAgentUncode() {
        return agentUncode;
    }

    public void setAgentUncode(String agentUncode) {
        this.agentUncode = agentUncode;
    }
}
