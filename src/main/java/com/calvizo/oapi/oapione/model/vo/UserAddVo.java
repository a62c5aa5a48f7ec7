/*
 * Request body for creating a user, with Bean Validation constraints on the fields that must be
 * present or well formed. The constraints act only when a validator checks the object, and each
 * message is a key in braces looked up in the validation message bundle.
 */
package com.calvizo.oapi.oapione.model.vo;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;
import javax.validation.constraints.Size;

@ApiModel(description = "新增用户信息")
public class UserAddVo {

	@ApiModelProperty(value = "用户名", required = true)
	@NotBlank(message = "{user.userName.null}")
	@Pattern(regexp = "^[a-zA-Z][a-zA-Z0-9@_/.-]{2,49}$", message = "{user.userName.patten}")
	private String userName;
	@ApiModelProperty(value = "用户密码", required = true)
	@NotBlank(message = "{user.userPassword.null}")
	private String userPassword;
	@ApiModelProperty(value = "真实姓名")
	private String userAlias;
	@ApiModelProperty(value = "用户角色", required = true)
	@NotNull(message = "{user.roleId.null}")
	private Long roleId;
	@ApiModelProperty(value = "部门编号", required = true)
	@NotBlank(message = "{user.orgCode.null}")
	private String orgCode;
	@ApiModelProperty(value = "备注")
	@Size(max=126, message = "{user.description.size}")
	private String description;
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

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getUserPassword() {
		return userPassword;
	}

	public void setUserPassword(String userPassword) {
		this.userPassword = userPassword;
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

}
