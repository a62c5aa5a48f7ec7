/*
 * Stores one studio terminal in t_rpa_studio: its number and alias, the login user and domain, IP,
 * operating system, device code, version and department. It also records the last login time and a
 * licence number with its status. agentUncode is the only field marked exist = false, so generated
 * SQL never writes it and it holds a value only when set in code. lastLoginTime is written to JSON
 * in a fixed GMT+8 pattern, and LIC_SN names the licence column as text.
 */
package com.calvizo.rpa.model;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;
import com.fasterxml.jackson.annotation.JsonFormat;
import com.calvizo.common.base.model.ISearchEntity;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.sql.Timestamp;

@ApiModel("studio表")
@TableName("t_rpa_studio")
public class RpaStudio extends ISearchEntity {

	private static final long serialVersionUID = 1L;
	/**
	 * Upper-case form of the licSn column name under the default camel-to-snake mapping; it must
	 * change with licSn if that field is renamed.
	 */
	public static final String LIC_SN = "LIC_SN";
	/**
	 * 设计器编号
	 */
	@ApiModelProperty("设计器编号")
	private String custNo;
	/**
	 * 别名
	 */
	@ApiModelProperty("别名")
	private String stuAlias;
	/**
	 * 终端系统登录用户名
	 */
	@ApiModelProperty("终端系统登录用户名")
	private String userName;
	/**
	 * 终端系统域名
	 */
	@ApiModelProperty("终端系统域名")
	private String userDomain;
	/**
	 * 终端IP
	 */
	@ApiModelProperty("终端IP")
	private String clientIp;
	/**
	 * 终端操作系统
	 */
	@ApiModelProperty("终端操作系统")
	private String clientOs;
	/**
	 * 机器码
	 */
	@ApiModelProperty("机器码")
	private String deviceCode;

	/**
	 * 版本号
	 */
	@ApiModelProperty("版本号")
	private String agentVersion;
	/**
	 * 所属部门编号
	 */
	@ApiModelProperty("所属部门编号")
	private String orgCode;

	/**
	 * 上传登录时间
	 */
	@ApiModelProperty("上传登录时间")
	@JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss" , timezone="GMT+8")
	private Timestamp lastLoginTime;
	/**
	 * 许可编号
	 */
	@ApiModelProperty("许可编号")
	private String licSn;
	/**
	 * 许可状态
	 */
	@ApiModelProperty("许可状态")
	private Integer licStatus;
	/**
	 * 终端唯一编号
	 */
	@ApiModelProperty("终端唯一编号")
	@TableField(exist = false)
	private String agentUncode;

	/**
	 * Null unless set in code, because no column backs this field.
	 */
	public String getAgentUncode() {
		return agentUncode;
	}

	public void setAgentUncode(String agentUncode) {
		this.agentUncode = agentUncode;
	}

	public String getAgentVersion() {
		return agentVersion;
	}

	public void setAgentVersion(String agentVersion) {
		this.agentVersion = agentVersion;
	}

	public String getCustNo() {
		return custNo;
	}

	public void setCustNo(String custNo) {
		this.custNo = custNo;
	}

	public String getStuAlias() {
		return stuAlias;
	}

	public void setStuAlias(String stuAlias) {
		this.stuAlias = stuAlias;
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

	public String getClientIp() {
		return clientIp;
	}

	public void setClientIp(String clientIp) {
		this.clientIp = clientIp;
	}

	public String getClientOs() {
		return clientOs;
	}

	public void setClientOs(String clientOs) {
		this.clientOs = clientOs;
	}

	public Timestamp getLastLoginTime() {
		return lastLoginTime;
	}

	public void setLastLoginTime(Timestamp lastLoginTime) {
		this.lastLoginTime = lastLoginTime;
	}

	public String getLicSn() {
		return licSn;
	}

	public void setLicSn(String licSn) {
		this.licSn = licSn;
	}

	/**
	 * Boxed Integer with no range check here, so any number or null can be stored.
	 */
	public Integer getLicStatus() {
		return licStatus;
	}

	public void setLicStatus(Integer licStatus) {
		this.licStatus = licStatus;
	}

	public String getDeviceCode() {
		return deviceCode;
	}

	public void setDeviceCode(String deviceCode) {
		this.deviceCode = deviceCode;
	}

	public String getOrgCode() {
		return orgCode;
	}

	public void setOrgCode(String orgCode) {
		this.orgCode = orgCode;
	}
	
	
}
