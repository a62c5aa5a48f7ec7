/*
 * Carries the data sent when a robot terminal is bound to a licence: the licence serial, robot
 * number, the host machine's Windows user, domain, IP, host name and OS, robot version, desktop
 * type, alias, department and a manager-binding flag. Every Bean Validation constraint here sits
 * in the AddGroup group. They are checked only when validation runs with AddGroup, and a
 * default-group check applies none of them.
 */
package com.calvizo.rpa.model.vo;

import com.calvizo.common.validator.group.AddGroup;

import io.swagger.annotations.ApiModelProperty;

import javax.validation.constraints.NotBlank;

import org.hibernate.validator.constraints.Length;

public class BindCdaAgentVo {

    /**
     * Blank covers null, empty or whitespace-only values; under AddGroup validation each of these
     * rejects the binding with the given message.
     */
    @ApiModelProperty(value = "待绑定的license编号")
    @NotBlank(message = "license编号不能为空", groups = {AddGroup.class})
    private String lic_sn;

    /**
     * Both constraints apply: a blank robot number fails NotBlank, while a 129-character one
     * passes NotBlank but fails the 128 maximum.
     */
    @ApiModelProperty(value = "机器人编号")
    @NotBlank(message = "机器人编号为空", groups = {AddGroup.class})
    @Length(max = 128, message = "机器人编号过长", groups = {AddGroup.class})
    private String robot_no;

    /**
     * Length on its own treats null as valid, so the user, domain, IP and OS fields may be left
     * out; only values longer than 128 characters are rejected.
     */
    @ApiModelProperty(value = "机器人所在windows机器登录用户名")
    @Length(max = 128, message = "机器人windows用户名过长", groups = {AddGroup.class})
    private String agent_user;

    @ApiModelProperty(value = "机器人所在windows机器登录域名")
    @Length(max = 128, message = "机器人windows域名过长", groups = {AddGroup.class})
    private String agent_domain;

    @ApiModelProperty(value = "机器人所在机器ip")
    @Length(max = 128, message = "机器人机器ip过长", groups = {AddGroup.class})
    private String agent_ip;

    /**
     * Unlike the fields around them, host name, alias and department have no constraints, so any
     * length, or null, passes validation.
     */
    @ApiModelProperty(value = "机器人所在机器主机名")
    private String agent_name;

    @ApiModelProperty(value = "机器人所在机器操作系统")
    @Length(max = 128, message = "机器人操作系统名称过长", groups = {AddGroup.class})
    private String agent_os;

    /**
     * Version is required and capped at 32 characters; a 33-character version fails even though it
     * is not blank.
     */
    @ApiModelProperty(value = "机器人版本")
    @NotBlank(message = "机器人版本为空", groups = {AddGroup.class})
    @Length(max = 32, message = "机器人版本号过长", groups = {AddGroup.class})
    private String agent_version;

    @ApiModelProperty(value = "机器人所在机器桌面类型")
    @Length(max = 32, message = "机器人所在机器桌面类型过长", groups = {AddGroup.class})
    private String desktop_type;

    @ApiModelProperty(value = "终端别名")
    private String agent_alias;

    @ApiModelProperty(value = "部门编码")
    private String org_code;

    @ApiModelProperty(value = "是否管理者绑定")
    private Boolean isManager;

    /**
     * The flag is a boxed Boolean, so an absent value is null, neither true nor false, and
     * unboxing it without a null check throws.
     */
    public Boolean getIsManager() {
        return isManager;
    }

    public void setIsManager(Boolean isManager) {
        this.isManager = isManager;
    }

    public String getAgent_alias() {
        return agent_alias;
    }

    public void setAgent_alias(String agent_alias) {
        this.agent_alias = agent_alias;
    }

    public String getOrg_code() {
        return org_code;
    }

    public void setOrg_code(String org_code) {
        this.org_code = org_code;
    }

    public String getLic_sn() {
        return lic_sn;
    }

    public void setLic_sn(String lic_sn) {
        this.lic_sn = lic_sn;
    }

    public String getRobot_no() {
        return robot_no;
    }

    public void setRobot_no(String robot_no) {
        this.robot_no = robot_no;
    }

    public String getAgent_user() {
        return agent_user;
    }

    public void setAgent_user(String agent_user) {
        this.agent_user = agent_user;
    }

    public String getAgent_domain() {
        return agent_domain;
    }

    public void setAgent_domain(String agent_domain) {
        this.agent_domain = agent_domain;
    }

    public String getAgent_ip() {
        return agent_ip;
    }

    public void setAgent_ip(String agent_ip) {
        this.agent_ip = agent_ip;
    }

    public String getAgent_name() {
        return agent_name;
    }

    public void setAgent_name(String agent_name) {
        this.agent_name = agent_name;
    }

    public String getAgent_os() {
        return agent_os;
    }

    public void setAgent_os(String agent_os) {
        this.agent_os = agent_os;
    }

    public String getAgent_version() {
        return agent_version;
    }

    public void setAgent_version(String agent_version) {
        this.agent_version = agent_version;
    }

    public String getDesktop_type() {
        return desktop_type;
    }

    public void setDesktop_type(String desktop_type) {
        this.desktop_type = desktop_type;
    }
}
