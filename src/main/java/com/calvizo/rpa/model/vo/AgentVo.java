/*
 * Maps one row of the t_cda_agent table to a plain bean for MyBatis-Plus, with each field's
 * @TableField naming its column. Only id, name, alias, type and number carry Swagger descriptions.
 * There is no behavior beyond getters and setters, so every field stays null until it is set or
 * loaded.
 */
package com.calvizo.rpa.model.vo;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel("数据空间项机器人部分")
@TableName("t_cda_agent")
public class AgentVo {

    /**
     * 机器ID
     */
    @TableField("ID")
    @ApiModelProperty(value = "机器ID")
    private Long id;

    /**
     * 机器人名称
     */
    @ApiModelProperty(value = "机器人名称")
    @TableField("AGENT_NAME")
    private String agentName;

    /**
     * 终端别名
     */
    @ApiModelProperty(value = "终端别名")
    @TableField("AGENT_ALIAS")
    private String agentAlias;

    /**
     * 终端类型
     */
    @ApiModelProperty(value = "终端类型")
    @TableField("AGENT_TYPE")
    private String agentType;

    /**
     * 机器人编号
     */
    @ApiModelProperty(value = "机器人编号")
    @TableField("AGENT_NO")
    private String agentNo;

    @TableField("ORG_CODE")
    private String orgCode;

    @TableField("AGENT_VERSION")
    private String agentVersion;

    @TableField("CLIENT_SERIES")
    private String clientSeries;

    /**
     * The client series is kept as a plain string, and no format or allowed values are checked
     * here.
     */
    public String getClientSeries() {
        return clientSeries;
    }

    public void setClientSeries(String clientSeries) {
        this.clientSeries = clientSeries;
    }

    public String getAgentName() {
        return agentName;
    }

    public void setAgentName(String agentName) {
        this.agentName = agentName;
    }

    public String getAgentAlias() {
        return agentAlias;
    }

    public void setAgentAlias(String agentAlias) {
        this.agentAlias = agentAlias;
    }

    public String getAgentType() {
        return agentType;
    }

    public void setAgentType(String agentType) {
        this.agentType = agentType;
    }

    public String getAgentNo() {
        return agentNo;
    }

    public void setAgentNo(String agentNo) {
        this.agentNo = agentNo;
    }

    public String getOrgCode() {
        return orgCode;
    }

    public void setOrgCode(String orgCode) {
        this.orgCode = orgCode;
    }

    public String getAgentVersion() {
        return agentVersion;
    }

    public void setAgentVersion(String agentVersion) {
        this.agentVersion = agentVersion;
    }

    /**
     * The id is a boxed Long, so an unloaded or unset id reads as null; check for null before
     * unboxing it into a long.
     */
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }
}
