/*
 * Carries the filters for looking up which users or departments are mapped to a process: a process
 * code, a cascaded department code and one id, on top of the search fields inherited from
 * ISearchEntityVo.
 */
package com.calvizo.rpa.model.vo;

import com.calvizo.common.base.model.vo.ISearchEntityVo;

import io.swagger.annotations.ApiModelProperty;

public class ProcUserMapVo extends ISearchEntityVo {

	@ApiModelProperty(value = "流程编号")
	private String procCode;

	@ApiModelProperty(value = "部门编号级联")
	private String orgCode;

	@ApiModelProperty(value = "使用者id。可能是用户id 或者部门id")
	private Long userId;

	public String getProcCode() {
		return procCode;
	}

	public void setProcCode(String procCode) {
		this.procCode = procCode;
	}

	public String getOrgCode() {
		return orgCode;
	}

	public void setOrgCode(String orgCode) {
		this.orgCode = orgCode;
	}

	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}
}
