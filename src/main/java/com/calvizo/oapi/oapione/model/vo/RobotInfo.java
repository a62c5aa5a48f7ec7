/*
 * Describes one terminal, a robot or a designer according to agentType, for API responses. It
 * holds identity and network details, the operating-system login, department, version and desktop
 * type, heartbeat and login times, a pending action, run and enable states, RDP port,
 * communication token and license details. Every field is a plain property; nothing here checks
 * the documented value sets or derives one field from another. Times use java.sql.Timestamp, while
 * the license expiry uses java.sql.Date, a calendar date.
 */
package com.calvizo.oapi.oapione.model.vo;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.sql.Date;
import java.sql.Timestamp;

@ApiModel(description="机器人信息")
public class RobotInfo {
    /**
     * Protected primary key, readable directly by subclasses and same-package classes.
     */
    @ApiModelProperty(value="主键ID")
    protected Long id;

    /**
     * 机器人终端编号
     */
    @ApiModelProperty(value="机器人终端编号")
    private String agentNo;

    /**
     * 机器码
     */
    @ApiModelProperty(value="机器码")
    private String agentDcode;

    /**
     * 终端IP
     */
    @ApiModelProperty(value="终端IP")
    private String agentIp;

    /**
     * 是否管理者绑定
     */
    @ApiModelProperty(value="是否管理者绑定")
    private Boolean isManager;

    /**
     * 类型  robot 机器人  studio 设计器
     */
    @ApiModelProperty(value="类型  robot 机器人  studio 设计器")
    private String agentType;

    /**
     * 终端别名
     */
    @ApiModelProperty(value="终端别名")
    private String agentAlias;

    /**
     * 终端系统登录用户名
     */
    @ApiModelProperty(value="终端系统登录用户名")
    private String userName;

    /**
     * 终端系统域名
     */
    @ApiModelProperty(value="终端系统域名")
    private String userDomain;

    /**
     * 机器人名称
     */
    @ApiModelProperty(value="机器人名称")
    private String agentName;

    /**
     * 部门编码
     */
    @ApiModelProperty(value="部门编码")
    private String orgCode;

    /**
     * 当前部门名称
     */
    @ApiModelProperty(value="当前部门名称")
    private String curOrgName;

    /**
     * RPA系统用户名 登录机器人的RPA账号
     */
    @ApiModelProperty(value="RPA系统用户名 登录机器人的RPA账号")
    private String rpaUserName;

    /**
     * 终端操作系统
     */
    @ApiModelProperty(value="终端操作系统")
    private String agentOs;

    /**
     * 终端机器人版本
     */
    @ApiModelProperty(value="终端机器人版本")
    private String agentVersion;

    /**
     * 桌面类型
     */
    @ApiModelProperty(value="桌面类型")
    private String desktopType;

    /**
     * 上次心跳时刻
     */
    @ApiModelProperty(value="上次心跳时刻")
    private Timestamp lastHeartTime;

    /**
     * 描述信息
     */
    @ApiModelProperty(value="描述信息")
    private String description;

    /**
     * 下次动作（nothing,stop,start,restart,uninstall,upgrade）
     */
    @ApiModelProperty(value="下次动作（nothing,stop,start,restart,uninstall,upgrade）")
    private String nextAction;

    /**
     * 机器人状态（free、running、offline、unbound）
     */
    @ApiModelProperty(value="机器人状态（free、running、offline、unbound）")
    private String dataStatus;

    /**
     * 机器人启停状态（0启动1停用）
     */
    @ApiModelProperty(value="机器人启停状态（0启动1停用）")
    private Integer status;

    /**
     * RDP端口
     */
    @ApiModelProperty(value="RDP端口")
    private Integer rdpPort;

    /**
     * 通信token
     */
    @ApiModelProperty(value="通信token")
    private String commToken;

    /**
     * 许可编号
     */
    @ApiModelProperty(value="许可编号")
    private String licSn;

    /**
     * 许可状态
     */
    @ApiModelProperty(value="许可状态")
    private Integer licStatus;

    /**
     * license到期日期
     */
    @ApiModelProperty(value="license到期日期")
    private Date licDateExpiry;

    /**
     * 上传登录时间
     */
    @ApiModelProperty(value="上传登录时间")
    private Timestamp lastLoginTime;

    /***
     * 创建时间
     */
    @ApiModelProperty(value="创建时间")
    protected Timestamp createTime;

    /***
     * 修改时间
     */
    @ApiModelProperty(value="修改时间")
    protected Timestamp modifyTime;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /**
     * agentNo is the terminal number; agentDcode, the machine code, is stored separately and
     * neither is computed from the other.
     */
    public String getAgentNo() {
        return agentNo;
    }

    public void setAgentNo(String agentNo) {
        this.agentNo = agentNo;
    }

    public String getAgentDcode() {
        return agentDcode;
    }

    public void setAgentDcode(String agentDcode) {
        this.agentDcode = agentDcode;
    }

    public String getAgentIp() {
        return agentIp;
    }

    public void setAgentIp(String agentIp) {
        this.agentIp = agentIp;
    }

    /**
     * Boolean wrapper for whether a manager did the binding; null is possible besides true and
     * false.
     */
    public Boolean getIsManager() {
        return isManager;
    }

    public void setIsManager(Boolean isManager) {
        this.isManager = isManager;
    }

    /**
     * Documented values are robot and studio (the designer), but any String is accepted.
     */
    public String getAgentType() {
        return agentType;
    }

    public void setAgentType(String agentType) {
        this.agentType = agentType;
    }

    /**
     * Alias for the terminal, held apart from agentName, so both can be set independently.
     */
    public String getAgentAlias() {
        return agentAlias;
    }

    public void setAgentAlias(String agentAlias) {
        this.agentAlias = agentAlias;
    }

    /**
     * userName is the terminal's operating-system login, while rpaUserName is the RPA account
     * signed into the robot; the two are unrelated fields.
     */
    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserDomain() {
        return userDomain;
    }

    public void setUserDomain(String userDomain) {
        this.userDomain = userDomain;
    }

    public String getAgentName() {
        return agentName;
    }

    public void setAgentName(String agentName) {
        this.agentName = agentName;
    }

    public String getOrgCode() {
        return orgCode;
    }

    public void setOrgCode(String orgCode) {
        this.orgCode = orgCode;
    }

    /**
     * Department name paired with orgCode; each is set separately.
     */
    public String getCurOrgName() {
        return curOrgName;
    }

    public void setCurOrgName(String curOrgName) {
        this.curOrgName = curOrgName;
    }

    public String getRpaUserName() {
        return rpaUserName;
    }

    public void setRpaUserName(String rpaUserName) {
        this.rpaUserName = rpaUserName;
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

    public String getDesktopType() {
        return desktopType;
    }

    public void setDesktopType(String desktopType) {
        this.desktopType = desktopType;
    }

    /**
     * Last heartbeat moment. This class does not derive the offline state in dataStatus from it;
     * both are stored as given.
     */
    public Timestamp getLastHeartTime() {
        return lastHeartTime;
    }

    public void setLastHeartTime(Timestamp lastHeartTime) {
        this.lastHeartTime = lastHeartTime;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Documented actions are nothing, stop, start, restart, uninstall and upgrade; the value is
     * free text.
     */
    public String getNextAction() {
        return nextAction;
    }

    public void setNextAction(String nextAction) {
        this.nextAction = nextAction;
    }

    /**
     * Documented states are free, running, offline and unbound, kept apart from the numeric enable
     * state in status.
     */
    public String getDataStatus() {
        return dataStatus;
    }

    public void setDataStatus(String dataStatus) {
        this.dataStatus = dataStatus;
    }

    /**
     * Per its description 0 means enabled and 1 disabled. As an Integer it may also be null.
     */
    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    /**
     * Integer wrapper with no range check, so any int or null can be stored.
     */
    public Integer getRdpPort() {
        return rdpPort;
    }

    public void setRdpPort(Integer rdpPort) {
        this.rdpPort = rdpPort;
    }

    /**
     * Communication token kept as a plain String, exposed through a public getter like every other
     * field.
     */
    public String getCommToken() {
        return commToken;
    }

    public void setCommToken(String commToken) {
        this.commToken = commToken;
    }

    public String getLicSn() {
        return licSn;
    }

    public void setLicSn(String licSn) {
        this.licSn = licSn;
    }

    /**
     * Integer license state; this class documents no meaning for its codes.
     */
    public Integer getLicStatus() {
        return licStatus;
    }

    public void setLicStatus(Integer licStatus) {
        this.licStatus = licStatus;
    }

    /**
     * java.sql.Date, a calendar date, unlike the Timestamp fields around it.
     */
    public Date getLicDateExpiry() {
        return licDateExpiry;
    }

    public void setLicDateExpiry(Date licDateExpiry) {
        this.licDateExpiry = licDateExpiry;
    }

    /**
     * Last login moment of the terminal, stored separately from the heartbeat time.
     */
    public Timestamp getLastLoginTime() {
        return lastLoginTime;
    }

    public void setLastLoginTime(Timestamp lastLoginTime) {
        this.lastLoginTime = lastLoginTime;
    }

    /**
     * createTime and modifyTime are protected, so subclasses can set them without the setters.
     */
    public Timestamp getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Timestamp createTime) {
        this.createTime = createTime;
    }

    public Timestamp getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(Timestamp modifyTime) {
        this.modifyTime = modifyTime;
    }



}
