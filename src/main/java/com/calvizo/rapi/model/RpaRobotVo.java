/*
 * Describes a robot agent and its host machine, including identity codes, alias, organization,
 * host name, IP, operating system, version, login user and domain, and terminal type. The values
 * are bound from JSON by Jackson and carried through plain accessors with no validation. It
 * extends ISearchEntityVo and adds only fields and accessors of its own.
 */
package com.calvizo.rapi.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.calvizo.common.base.model.vo.ISearchEntityVo;

import io.swagger.annotations.ApiModelProperty;

/**
 * Unknown JSON properties are skipped instead of failing deserialization, so clients may send
 * extra fields, but a misspelled key is silently dropped rather than reported.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RpaRobotVo extends ISearchEntityVo {
    @ApiModelProperty("机器码")
    private String agentDcode;
    @ApiModelProperty("机器人别名")
    private String agentAlias;
    @ApiModelProperty("机器人部门编号")
    private String orgCode;
    /**
     * The Windows login user and domain here are held apart from the ad-domain user and domain
     * below, so both identities can be recorded for one agent.
     */
    @ApiModelProperty("机器人所在windows机器登录用户名")
    private String agentUser;
    @ApiModelProperty("机器人所在windows机器登录域名")
    private String agentDomain;
    @ApiModelProperty("机器人所在机器ip")
    private String agentIp;
    @ApiModelProperty("机器人所在机器主机名")
    private String agentName;
    @ApiModelProperty("机器人所在机器操作系统")
    private String agentOs;
    @ApiModelProperty("机器人版本")
    private String agentVersion;
    @ApiModelProperty("ad域用户名称")
    private String adUser;
    @ApiModelProperty("ad域域名")
    private String domain;
    @ApiModelProperty("uncode")
    private String agentUncode;
    /**
     * This is a free String; the three values listed in the annotation are not enforced here, so
     * any text is accepted.
     */
    @ApiModelProperty("终端类型:robot 机器人;scenes 场景机器人;studio 设计器")
    private String agentType;

    /**
     * A boxed Integer, so an absent value is null and stays distinct from 0, which the annotation
     * assigns to Windows; nothing limits the value to 0 or 1.
     */
    @ApiModelProperty("系统环境:0:Windows、1:Linux")
    private Integer operatingSystem;

    public Integer getOperatingSystem() {
        return operatingSystem;
    }

    public void setOperatingSystem(Integer operatingSystem) {
        this.operatingSystem = operatingSystem;
    }


    public String getAgentUncode() {
        return agentUncode;
    }

    public void setAgentUncode(String agentUncode) {
        this.agentUncode = agentUncode;
    }

    public String getAdUser() {
        return adUser;
    }

    public void setAdUser(String adUser) {
        this.adUser = adUser;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getAgentDcode() {
        return agentDcode;
    }

    public void setAgentDcode(String agentDcode) {
        this.agentDcode = agentDcode;
    }

    public String getAgentAlias() {
        return agentAlias;
    }

    public void setAgentAlias(String agentAlias) {
        this.agentAlias = agentAlias;
    }

    public String getAgentUser() {
        return agentUser;
    }

    public void setAgentUser(String agentUser) {
        this.agentUser = agentUser;
    }

    public String getAgentDomain() {
        return agentDomain;
    }

    public void setAgentDomain(String agentDomain) {
        this.agentDomain = agentDomain;
    }

    public String getAgentIp() {
        return agentIp;
    }

    public void setAgentIp(String agentIp) {
        this.agentIp = agentIp;
    }

    public String getAgentName() {
        return agentName;
    }

    public void setAgentName(String agentName) {
        this.agentName = agentName;
    }

    public String getAgentOs() {
        return agentOs;
    }

    public void setAgentOs(String agentOs) {
        this.agentOs = agentOs;
    }

    public String getAgentVersion() {
        return agentVersion;
    }

    public void setAgentVersion(String agentVersion) {
        this.agentVersion = agentVersion;
    }

    public String getOrgCode() {
        return orgCode;
    }

    public void setOrgCode(String orgCode) {
        this.orgCode = orgCode;
    }

    public String getAgentType() {
        return agentType;
    }

    public void setAgentType(String agentType) {
        this.agentType = agentType;
    }
}
