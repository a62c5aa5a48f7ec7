/*
 * Request body for updating an existing user, with profile fields plus an optional old and new
 * password pair. Apart from the 126-character cap on description, no field carries a validation
 * constraint.
 */
package com.calvizo.oapi.oapione.model.vo;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import javax.validation.constraints.Size;

@ApiModel(description = "修改用户信息")
public class UserEditVo {
	/**
	 * Marked required only in the API docs; no constraint rejects a null id, so the caller must
	 * check it.
	 */
	@ApiModelProperty(value = "用户Id", required = true)
	private Long id;
	@ApiModelProperty(value = "真实姓名")
	private String userAlias;
	@ApiModelProperty(value = "用户角色")
	private Long roleId;
	@ApiModelProperty(value = "部门编号")
	private String orgCode;
	@ApiModelProperty(value = "备注")
	@Size(max=126, message = "{user.description.size}")
	private String description;
	// 旧密码
	@ApiModelProperty(value = "旧密码")
	private String lodePass;
	// 新密码
	@ApiModelProperty(value = "新密码")
	private String newPass;
	/**
	 * studioAuth and asstAuth are required only in the docs and, unlike the add form, have no
	 * check of any kind, so either may arrive null.
	 */
	@ApiModelProperty(value = "允许使用设计器", required = true)
	private Boolean studioAuth;
	@ApiModelProperty(value = "允许使用前台机器人", required = true)
	private Boolean asstAuth;
	
	
	
	public Boolean getStudioAuth() {
		return studioAuth;
	}

	public void setStudioAuth(Boolean studioAuth) {
		this.studioAuth = studioAuth;
	}

	public Boolean getAsstAuth() {
		return asstAuth;
	}

	public void setAsstAuth(Boolean asstAuth) {
		this.asstAuth = asstAuth;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getUserAlias() {
		return userAlias;
	}

	public void setUserAlias(String userAlias) {
		this.userAlias = userAlias;
	}

	public Long getRoleId() {
		return roleId;
	}

	public void setRoleId(Long roleId) {
		this.roleId = roleId;
	}

	public String getOrgCode() {
		return orgCode;
	}

	public void setOrgCode(String orgCode) {
		this.orgCode = orgCode;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getLodePass() {
		return lodePass;
	}

	public void setLodePass(String lodePass) {
		this.lodePass = lodePass;
	}

	public String getNewPass() {
		return newPass;
	}

	public void setNewPass(String newPass) {
		this.newPass = newPass;
	}
}
