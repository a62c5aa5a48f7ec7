/*
 * Describes one robot terminal as both search criteria and listing row, built on the paging and
 * sorting hooks of ISearchEntityVo. It replaces the inherited page and size accessors with its own
 * fields that start at 1 and 30, and reports agent_no as the default sort column. The other
 * members are plain properties that Jackson reads and writes through their getters and setters.
 * The licence expiry date is formatted as a day in GMT+8 in both directions.
 */
package com.calvizo.rpa.model.vo;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.calvizo.common.base.model.vo.ISearchEntityVo;

import io.swagger.annotations.ApiModelProperty;

import java.util.Date;

public class CdaAgentVo extends ISearchEntityVo {

	/**
	 * Fixed version number for Java serialization, so recompiling after adding or removing fields
	 * does not by itself change the UID that deserialization checks.
	 */
	private static final long serialVersionUID = 4475413950079158463L;

	/**
	 * Plain string constants; compare them to incoming values with equals, since a string built
	 * from a request is a different instance and == would be false.
	 */
	public static final String DATA_STATUS_ALL = "all";
	public static final String IS_AGENT_YES = "yes";

	/**
	 * Boxed Integer holding 1; compare it to isManager with equals, because == between two Integer
	 * objects tests identity and only holds for values the Integer cache shares.
	 */
	public static final Integer IS_MANAGER_STATUS = 1;


	@ApiModelProperty(value = "机器人终端编号")
	private String agentNo;
	@ApiModelProperty(value = "绑定方式（manager管理者绑定；personal个人绑定）")
	private String bindType;
	@ApiModelProperty(value = "机器码")
	private String agentDcode;
	@ApiModelProperty(value = "uncode")
	private String agentUncode;
	@ApiModelProperty(value = "终端IP")
	private String agentIp;
	@ApiModelProperty(value = "页面查询的名称")
	private String queryName;
	@ApiModelProperty(value = "终端别名")
	private String agentAlias;

	@ApiModelProperty(value = "终端系统登录用户名")
	private String userName;

	@ApiModelProperty(value = "终端系统域名")
	private String userDomain;

	@ApiModelProperty(value = "机器人名称")
	private String agentName;

	@ApiModelProperty(value = "终端类型:robot 机器人;scenes 场景机器人;studio 设计器")
	private String agentType;

	@ApiModelProperty(value = "是否是机器人查询")
	private String isAgent;

	@ApiModelProperty(value = "部门Id")
	private Long orgId;



	@ApiModelProperty(value = "部门名称")
	private String orgName;

	@ApiModelProperty(value = "部门编码")
	private String orgCode;

	@ApiModelProperty(value = "RPA系统用户名 登录机器人的RPA账号")
	private String rpaUserName;


	@ApiModelProperty(value = "终端操作系统")
	private String agentOs;

	@ApiModelProperty(value = "终端机器人版本")
	private String agentVersion;

	@ApiModelProperty(value = "桌面类型")
	private String desktopType;

	/**
	 * Kept as text, so no date pattern or time zone is applied; whatever string the sender
	 * supplies is stored and returned unchanged.
	 */
	@ApiModelProperty(value = "上次心跳时刻")
	private String lastHeartTime;

	@ApiModelProperty(value = "描述信息")
	private String description;

	@ApiModelProperty(value = "下次动作（nothing,stop,start,restart,uninstall,upgrade）")
	private String nextAction;
	@ApiModelProperty(value = "机器人状态（free、running、offline、unbound）")
	private String dataStatus;


	/**
	 * licenseStatus and licStatus below are separate properties, so setting one does not change
	 * the other.
	 */
	@ApiModelProperty(value = "许可状态（all全部；invalid无效；valid有效）")
	private String licenseStatus;

	/**
	 * Boxed so a request can omit it and leave null, which is distinct from both 0 and 1.
	 */
	@ApiModelProperty(value = "机器人启停状态（0启动1停用）")
	private Integer status;

	@ApiModelProperty(value = "RDP端口")
	private Integer rdpPort;

	@ApiModelProperty(value = "是否管理者绑定")
	private Integer isManager;
	@ApiModelProperty(value = "通信token")
	private String commToken;

	@ApiModelProperty(value = "许可编号")
	private String licSn;

	@ApiModelProperty(value = "许可状态")
	private String licStatus;


	/**
	 * The documented values are the characters 0 and 1 held as a String, so tests must compare
	 * against "1", not the number 1.
	 */
	@ApiModelProperty(value = "是否是列表查询 0 否 1是")
	private String listType;

	/**
	 * Jackson writes this Date as year-month-day in GMT+8 and reads that form back as midnight
	 * GMT+8; an instant at 20:00 UTC therefore prints as the following calendar day, and any time
	 * of day is lost on the way in.
	 */
	@ApiModelProperty(value = "license到期日期")
	@JsonFormat(pattern = "yyyy-MM-dd", timezone ="GMT+8")
	private Date licDateExpiry;

	@ApiModelProperty(value = "是否绑定许可")
	private String hastLic;
	
	private String isUserOrg; // 是否是用户所在机构（查询 本机构和下级机构用到）

    /**
     * Primitive ints, so they are never null: when a request leaves them out they stay 1 and 30.
     * Neither setter checks the value, so 0 or a negative number is stored as given.
     */
    private int page = 1;
    private int size = 30;

    @ApiModelProperty(value = "终端类型 robot/win")
	private String clientType;

    @ApiModelProperty(value = "桌面状态：已连接、未连接、连接失败、未绑定管家")
	private String winStatus;

    /**
     * Boxed Boolean, so it has three states: true, false, and null when never set.
     */
    @ApiModelProperty(value = "是否绑定管家，true/false")
	private Boolean underManagerment;

    @ApiModelProperty(value = "连接失败原因")
	private String conFailedMsg;

    @ApiModelProperty(value = "是否连接")
	private String conStatus;

    /**
     * Boxed Long, so an absent value is null rather than 0.
     */
    @ApiModelProperty(value = "连接时间（终端本地时间）")
	private Long conClientTime;

	@ApiModelProperty(value = "管家id")
	private Long hkId;

	@ApiModelProperty(value = "身份")
    private Long identity;

	@ApiModelProperty(value = "系统环境:0:Windows、1:Linux")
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

	public Long getHkId() {
		return hkId;
	}

	public void setHkId(Long hkId) {
		this.hkId = hkId;
	}

	public String getClientType() {
		return clientType;
	}

	public void setClientType(String clientType) {
		this.clientType = clientType;
	}

	public String getConFailedMsg() {
		return conFailedMsg;
	}

	public void setConFailedMsg(String conFailedMsg) {
		this.conFailedMsg = conFailedMsg;
	}

	public String getConStatus() {
		return conStatus;
	}

	public void setConStatus(String conStatus) {
		this.conStatus = conStatus;
	}

	public Long getConClientTime() {
		return conClientTime;
	}

	public void setConClientTime(Long conClientTime) {
		this.conClientTime = conClientTime;
	}

	/**
	 * Reads only the page field declared in this class, so callers going through the base type
	 * still get this class's page, starting at 1.
	 */
	@Override
	public int getPage() {
        return page;
    }

    @Override
    public void setPage(int page) {
        this.page = page;
    }

    @Override
    public int getSize() {
        return size;
    }

    @Override
    public void setSize(int size) {
        this.size = size;
    }

    public String getBindType() {
		return bindType;
	}

	public void setBindType(String bindType) {
		this.bindType = bindType;
	}

	public String getListType() {
		return listType;
	}

	public void setListType(String listType) {
		this.listType = listType;
	}

	public String getIsAgent() {
		return isAgent;
	}

	public void setIsAgent(String isAgent) {
		this.isAgent = isAgent;
	}

	/**
	 * Returns a snake_case column-style name, not the camelCase property agentNo, so renaming the
	 * property leaves this string as it is.
	 */
	@Override
	public String defaultSortField() {
		return "agent_no";
	}

	public String getAgentNo() {
		return agentNo;
	}

	public void setAgentNo(String agentNo) {
		this.agentNo = agentNo;
	}

	public String getLicenseStatus() {
		return licenseStatus;
	}

	public void setLicenseStatus(String licenseStatus) {
		this.licenseStatus = licenseStatus;
	}

	public String getAgentType() {
		return agentType;
	}

	public void setAgentType(String agentType) {
		this.agentType = agentType;
	}

	public Integer getIsManager() {
		return isManager;
	}

	public void setIsManager(Integer isManager) {
		this.isManager = isManager;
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

	public String getQueryName() {
		return queryName;
	}

	public void setQueryName(String queryName) {
		this.queryName = queryName;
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

	public String getLastHeartTime() {
		return lastHeartTime;
	}

	public void setLastHeartTime(String lastHeartTime) {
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

	public String getDataStatus() {
		return dataStatus;
	}

	public void setDataStatus(String dataStatus) {
		this.dataStatus = dataStatus;
	}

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

	public String getLicStatus() {
		return licStatus;
	}

	public void setLicStatus(String licStatus) {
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

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public Date getLicDateExpiry() {
		return licDateExpiry;
	}

	public void setLicDateExpiry(Date licDateExpiry) {
		this.licDateExpiry = licDateExpiry;
	}

	/**
	 * Jackson derives the JSON key hastLic from this getter's name, so renaming the method or
	 * field changes the key clients must send and read.
	 */
	public String getHastLic() {
		return hastLic;
	}

	public void setHastLic(String hastLic) {
		this.hastLic = hastLic;
	}

	public String getIsUserOrg() {
		return isUserOrg;
	}

	public void setIsUserOrg(String isUserOrg) {
		this.isUserOrg = isUserOrg;
	}

	public String getWinStatus() {
		return winStatus;
	}

	public void setWinStatus(String winStatus) {
		this.winStatus = winStatus;
	}

	/**
	 * The Boolean getter uses the get prefix, which Jackson accepts for boxed types, giving the
	 * key underManagerment; an is prefix would only be recognised for a primitive boolean.
	 */
	public Boolean getUnderManagerment() {
		return underManagerment;
	}

	public void setUnderManagerment(Boolean underManagerment) {
		this.underManagerment = underManagerment;
	}

	public Long getIdentity() {
		return identity;
	}

	public void setIdentity(Long identity) {
		this.identity = identity;
	}
}
