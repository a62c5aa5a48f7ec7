/*
 * Holds designer-terminal search data as plain String fields on top of ISearchEntityVo: an alias,
 * the terminal's system login name, its IP, and the RPA account used to sign in to the designer.
 * It overrides no sort method, and nothing is validated, so clientIp can hold any text.
 */
package com.calvizo.rpa.model.vo;

import com.calvizo.common.base.model.vo.ISearchEntityVo;

import io.swagger.annotations.ApiModelProperty;

public class RpaStudioVo extends ISearchEntityVo {

	@ApiModelProperty(value = "别名")
	private String stuAlias; // 别名

	@ApiModelProperty(value = "终端系统登录用户名")
	private String userName; // 用户名

	@ApiModelProperty(value = "终端IP")
	private String clientIp; // 终端IP

	@ApiModelProperty(value = "RPA系统用户名  登录设计器的RPA账号")
	private String rpaUserName; // RPA系统用户名  登录设计器的RPA账号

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


	public String getClientIp() {
		return clientIp;
	}

	public String getRpaUserName() {
		return rpaUserName;
	}

	public void setRpaUserName(String rpaUserName) {
		this.rpaUserName = rpaUserName;
	}

	/**
	 * The setter sits after the rpaUserName accessors but pairs with getClientIp; the order of
	 * members has no effect.
	 */
	public void setClientIp(String clientIp) {
		this.clientIp = clientIp;
	}

}
