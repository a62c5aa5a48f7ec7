/*
 * Search conditions for process users: lists of user ids and department codes, a single user value
 * and a process code, on top of ISearchEntityVo.
 */
package com.calvizo.rpa.model.vo;

import com.calvizo.common.base.model.vo.ISearchEntityVo;

import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;

public class UsedConditionVo extends ISearchEntityVo {
	
	@ApiModelProperty(value = "用户id集合")
	private List<Long> userIdList =new ArrayList<>();
	
	@ApiModelProperty(value = "部门集合")
	private List<String> orgCodeList = new ArrayList<>();
	
	@ApiModelProperty(value = "使用者")
	private String applyUser;
	
	@ApiModelProperty(value = "流程code")
	private String procCode;

	public List<Long> getUserIdList() {
		return userIdList;
	}

	public void setUserIdList(List<Long> userIdList) {
		this.userIdList = userIdList;
	}

	public List<String> getOrgCodeList() {
		return orgCodeList;
	}

	public void setOrgCodeList(List<String> orgCodeList) {
		this.orgCodeList = orgCodeList;
	}

	public String getApplyUser() {
		return applyUser;
	}

	public void setApplyUser(String applyUser) {
		this.applyUser = applyUser;
	}

	public String getProcCode() {
		return procCode;
	}

	public void setProcCode(String procCode) {
		this.procCode = procCode;
	}

}
