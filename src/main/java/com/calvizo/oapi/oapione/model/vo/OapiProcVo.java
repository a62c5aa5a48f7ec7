/*
 * Carries the search conditions for listing processes: a process name, developer and owner user
 * names and a department code, added to the paging fields inherited from OapiPage. Each field is a
 * plain string with no validation or default, so any of them can be null.
 */
package com.calvizo.oapi.oapione.model.vo;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(description = "流程列表搜索条件")
public class OapiProcVo extends OapiPage {

	private static final long serialVersionUID = -4788101110382099611L;


	@ApiModelProperty("流程名称")
	private String procName;

	@ApiModelProperty("开发者用户名")
	private String deveUserName;

	@ApiModelProperty("所有者用户名")
	private String ownUserName;

	@ApiModelProperty("部门编号")
	private String orgCode;

	public String getProcName() {
		return procName;
	}

	public void setProcName(String procName) {
		this.procName = procName;
	}

	public String getDeveUserName() {
		return deveUserName;
	}

	public void setDeveUserName(String deveUserName) {
		this.deveUserName = deveUserName;
	}

	public String getOwnUserName() {
		return ownUserName;
	}

	public void setOwnUserName(String ownUserName) {
		this.ownUserName = ownUserName;
	}

	public String getOrgCode() {
		return orgCode;
	}

	public void setOrgCode(String orgCode) {
		this.orgCode = orgCode;
	}
}
