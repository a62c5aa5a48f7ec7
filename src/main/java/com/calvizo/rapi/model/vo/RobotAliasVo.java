/*
 * Carries only a robot alias, for requests or responses that need just that one value.
 */
package com.calvizo.rapi.model.vo;

import io.swagger.annotations.ApiModelProperty;

public class RobotAliasVo {
    @ApiModelProperty(value = "机器人别名")
    private String agentAlias;

    public String getAgentAlias() {
        return agentAlias;
    }

    public void setAgentAlias(String agentAlias) {
        this.agentAlias = agentAlias;
    }
}
