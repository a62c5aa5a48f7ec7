/*
 * Maps one row of table t_cda_agent, a robot or designer terminal, onto a MyBatis-Plus entity that
 * extends OapiEntity and is documented for Swagger. Besides getter and setter pairs, it holds
 * string constants for some column names (comm_token, agent_no, lic_sn, lic_status, agent_alias)
 * and the separators and status codes that go with its fields, so query code can use these by
 * name. Fields marked exist = false (orgId, orgName, licDateExpiry) live only on the object and
 * are skipped by persistence. licSn and licStatus are marked to be filled automatically on update.
 */
package com.calvizo.oapi.oapione.model;

import com.baomidou.mybatisplus.annotation.FieldFill;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;
import com.calvizo.common.base.model.OapiEntity;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.sql.Date;
import java.sql.Timestamp;

/**
 * <p>
 * 机器人表
 * </p>
 *
 */
@ApiModel(value="机器人表")
@TableName("t_cda_agent")
public class OapiRobot extends OapiEntity {


    /**
     * Fixed serialization id; keep it unchanged so that instances serialized before a change still
     * deserialize into this class.
     */
    private static final long serialVersionUID = 5570670624988757441L;

    /**不唯一标志符的拼接*/
    public static final String UNIQUE_FLG_SPLIT = "@";
    /**不唯一标志符*/
    public static final String UNIQUE_FLG = "-";
    /**搜索多个终端编号、多个机器人编号拼接字符*/
    public static final String MULTI_SPLIT = ",";


    /**机器人token，唯一标识符*/
    public static final String COMM_TOKEN = "comm_token";
    /**机器人终端编号字段*/
    public static final String AGENT_NO = "agent_no";

    /**机器人所使用的许可号，用来管理机器人所绑定的许可证*/
    public static final String LIC_SN = "lic_sn";
    /**机器人所使用的许可状态，用来管理机器人所绑定的许可证*/
    public static final String LIC_STATUS = "lic_status";

    /**机器人表中的终端别名字段*/
    public static final String AGENT_ALIAS = "agent_alias";

    /**机器人状态：0启用*/
    public static final int STATUS_ENABLE = 0;
    /**机器人状态：1停用*/
    public static final int STATUS_DIS_ENABLE = 1;
    /**机器人状态：offline*/
    public static final String DATE_STATUS_OFFLINE = "offline";


    /**机器人*/
    public static final String ROBOT = "robot";
    /**设计器*/
    public static final String STUDIO = "studio";


    //机器人终端编号
    @ApiModelProperty(value= "机器人终端编号")
    private String agentNo;
    //机器人机器码
    @ApiModelProperty(value= "机器码")
    private String agentDcode;
    
    
    //地址
    @ApiModelProperty(value= "终端IP")
    private String agentIp;
    /**
     * A boxed Boolean, so it can be null as well as true or false; its accessors are getIsManager
     * and setIsManager, so bean-based mappers see a property named isManager.
     */
    @ApiModelProperty(value= "是否管理者绑定")
    private Boolean isManager;
    //机器人类型(robot(机器人),studio(设计器))
    @ApiModelProperty(value= "类型  robot 机器人  studio 设计器")
    private String agentType;
    //机器人别名
    @ApiModelProperty(value= "终端别名")
    private String agentAlias;

    
    //登录机器的系统账号
    @ApiModelProperty(value= "终端系统登录用户名")
    private String userName;
    //机器的域
    @ApiModelProperty(value= "终端系统域名")
    private String userDomain;
    //机器人名称
    @ApiModelProperty(value= "机器人名称")
    private String agentName;
    //临时存放部门id
    @TableField(exist = false)
    @ApiModelProperty(value= "部门Id")
    private Long orgId;
    //临时存放部门名称
    @TableField(exist = false)
    @ApiModelProperty(value= "部门名称")
    private String orgName;
    /**
     * Unlike orgId and orgName above, orgCode has no exist = false marker, so it is mapped to a
     * column and persisted.
     */
    @ApiModelProperty(value= "部门编码")
    private String orgCode;
    //当前部门名称
    @ApiModelProperty(value= "当前部门名称")
    private String curOrgName;
	/**
	 * Separate from userName, which per its annotation is the operating-system login on the
	 * terminal; this holds the RPA account used to log in to the robot.
	 */
	@ApiModelProperty(value= "RPA系统用户名 登录机器人的RPA账号")
    private String rpaUserName;



    //终端操作系统
    @ApiModelProperty(value= "终端操作系统")
    private String agentOs;
    //机器人客户端版本
    @ApiModelProperty(value= "终端机器人版本")
    private String agentVersion;
    //桌面类型
    @ApiModelProperty(value= "桌面类型")
    private String desktopType;
    //上传状态信息最后时间，robot
    @ApiModelProperty(value= "上次心跳时刻")
    private Timestamp lastHeartTime;
    @ApiModelProperty(value= "描述信息")
    private String description;
    //下次动作（nothing,stop,start,restart,uninstall,upgrade）
    @ApiModelProperty(value= "下次动作（nothing,stop,start,restart,uninstall,upgrade）")
    private String nextAction;
    //机器人状态
    @ApiModelProperty(value= "机器人状态（free、running、offline、unbound）")
    private String dataStatus;
    //启用;0启用;1停用
    @ApiModelProperty(value= "机器人启停状态（0启动1停用）")
    private Integer status;


    //远程桌面端口
    @ApiModelProperty(value= "RDP端口")
    private Integer rdpPort;
    //机器人客户端token
    @ApiModelProperty(value= "通信token")
    private String commToken;



    //机器人绑定的许可编号
    @ApiModelProperty(value= "许可编号")
    @TableField(fill= FieldFill.UPDATE)
    private String licSn;
    //机器人绑定的许可状态
    @ApiModelProperty(value= "许可状态")
    @TableField(fill= FieldFill.UPDATE)
    private Integer licStatus;
    //机器人绑定的许可设备到期日
    @ApiModelProperty(value= "license到期日期")
    @TableField(exist = false)
    private Date licDateExpiry;
    /**
     * Kept as java.sql.Timestamp like lastHeartTime, so the time of day is stored; licDateExpiry
     * uses java.sql.Date for a value that has only a day.
     */
    @ApiModelProperty(value= "上传登录时间")
    private Timestamp lastLoginTime;
    /**终端类型标识*/
    @ApiModelProperty(value= "终端类型标识")
    private String clientSeries;

	public String getClientSeries() {
		return clientSeries;
	}
	public void setClientSeries(String clientSeries) {
		this.clientSeries = clientSeries;
	}
	public Boolean getIsManager() {
		return isManager;
	}
	public void setIsManager(Boolean isManager) {
		this.isManager = isManager;
	}
	public String getCurOrgName() {
		return curOrgName;
	}
	public void setCurOrgName(String curOrgName) {
		this.curOrgName = curOrgName;
	}
	/**
	 * AGENT_NO holds this field's column name, agent_no, so query conditions can name the column
	 * without repeating the literal.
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
	public String getAgentAlias() {
		return agentAlias;
	}
	public void setAgentAlias(String agentAlias) {
		this.agentAlias = agentAlias;
	}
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
	public String getNextAction() {
		return nextAction;
	}
	public void setNextAction(String nextAction) {
		this.nextAction = nextAction;
	}
	/**
	 * The value "offline" is also defined as DATE_STATUS_OFFLINE, so comparisons can use that
	 * constant instead of a literal.
	 */
	public String getDataStatus() {
		return dataStatus;
	}
	public void setDataStatus(String dataStatus) {
		this.dataStatus = dataStatus;
	}
	/**
	 * Pairs with STATUS_ENABLE (0) and STATUS_DIS_ENABLE (1); as an Integer it is null when unset,
	 * so auto-unboxing it to int would throw NullPointerException.
	 */
	public Integer getStatus() {
		return status;
	}
	public void setStatus(Integer status) {
		this.status = status;
	}
	public Integer getRdpPort() {
		return rdpPort;
	}
	public void setRdpPort(Integer rdpPort) {
		this.rdpPort = rdpPort;
	}
	/**
	 * COMM_TOKEN names this field's column for query conditions.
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
	/**
	 * licSn is declared with FieldFill.UPDATE, so a MyBatis-Plus meta-object handler, if one is
	 * registered, can supply it when the entity is updated.
	 */
	public void setLicSn(String licSn) {
		this.licSn = licSn;
	}
	public Integer getLicStatus() {
		return licStatus;
	}
	/**
	 * The same update fill applies here; LIC_STATUS names the column, and no constants for its
	 * integer values are defined in this class.
	 */
	public void setLicStatus(Integer licStatus) {
		this.licStatus = licStatus;
	}
	public String getOrgName() {
		return orgName;
	}
	public void setOrgName(String orgName) {
		this.orgName = orgName;
	}
	public String getRpaUserName() {
		return rpaUserName;
	}
	public void setRpaUserName(String rpaUserName) {
		this.rpaUserName = rpaUserName;
	}
	/**
	 * Not a column (exist = false): it holds a value only if code sets one on the object, and
	 * setting it never reaches the table.
	 */
	public Date getLicDateExpiry() {
		return licDateExpiry;
	}
	public void setLicDateExpiry(Date licDateExpiry) {
		this.licDateExpiry = licDateExpiry;
	}
	public Long getOrgId() {
		return orgId;
	}
	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}
	/**
	 * The expected values match the ROBOT ("robot") and STUDIO ("studio") constants.
	 */
	public String getAgentType() {
		return agentType;
	}
	public void setAgentType(String agentType) {
		this.agentType = agentType;
	}
	public Timestamp getLastLoginTime() {
		return lastLoginTime;
	}
	public void setLastLoginTime(Timestamp lastLoginTime) {
		this.lastLoginTime = lastLoginTime;
	}



}
