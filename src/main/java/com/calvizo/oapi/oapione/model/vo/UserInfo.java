/*
 * Describes a user account: identity, role and department, password and login bookkeeping, lock
 * and status flags, contact details and audit timestamps. It holds no logic or validation. Each
 * field is a nullable wrapper or reference reached through a plain getter and setter, and the
 * Swagger annotations give the documented meaning of each value.
 */
package com.calvizo.oapi.oapione.model.vo;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.sql.Timestamp;

@ApiModel("用户信息")
public class UserInfo {
	/**
	 * id, createTime and modifyTime are protected rather than private, so subclasses and classes
	 * in this package can set them directly without the setters.
	 */
	@ApiModelProperty("主键ID")
	protected Long id;
	@ApiModelProperty("用户名")
	private String userName;
	@ApiModelProperty("真实姓名")
	private String userAlias;
	@ApiModelProperty("用户角色Id")
	private Long roleId;
	@ApiModelProperty("部门编号")
	private String orgCode;
	/**
	 * Stored as an Integer, not a Boolean, and nothing here limits it to 0 or 1 or stops it being
	 * null, so compare it with equals rather than unboxing it.
	 */
	@ApiModelProperty("是否需要修改密码（0不需要，1需要）")
	private Integer isNeedModifyPwd;
	/**
	 * As with the flag above, the documented codes are not enforced; any Integer or null can be
	 * set.
	 */
	@ApiModelProperty("用户状态（0正常，1停用锁定，2过期，3证书过期.2、3暂时不使用）")
	private Integer status;
	@ApiModelProperty("密码最后修改时间")
	private Timestamp pwdModifyDate;
	@ApiModelProperty("上次登录时间")
	private Timestamp lastLoginTime;
	@ApiModelProperty("备注")
	private String description;
	@ApiModelProperty("用户来源（sys，ad，thrid）")
	private String userSource;
	@ApiModelProperty("登录来源 web、robot、studio")
	private String loginSource;
	/**
	 * May be null until set; code that increments the count must handle that case before unboxing,
	 * or a NullPointerException follows.
	 */
	@ApiModelProperty("登录失败次数")
	private Integer loginFailureTimes;
	@ApiModelProperty("是否手动锁定")
	private Boolean handLock;
	@ApiModelProperty("邮箱")
	private String email;
	@ApiModelProperty("电话")
	private String phone;
	/**
	 * Boolean wrapper fields such as this one and handLock can be null, so a test like if
	 * (getIsReceMail()) throws NullPointerException on an unset value.
	 */
	@ApiModelProperty("是否接受邮件")
	private Boolean isReceMail;
	@ApiModelProperty("创建时间")
	protected Timestamp createTime;
	@ApiModelProperty("修改时间")
	protected Timestamp modifyTime;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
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

	public Integer getIsNeedModifyPwd() {
		return isNeedModifyPwd;
	}

	public void setIsNeedModifyPwd(Integer isNeedModifyPwd) {
		this.isNeedModifyPwd = isNeedModifyPwd;
	}

	public Integer getStatus() {
		return status;
	}

	public void setStatus(Integer status) {
		this.status = status;
	}

	/**
	 * Timestamp is mutable and the getters return the stored instance, so changing the returned
	 * object changes this UserInfo too; the setters likewise keep the caller's object rather than
	 * a copy.
	 */
	public Timestamp getPwdModifyDate() {
		return pwdModifyDate;
	}

	public void setPwdModifyDate(Timestamp pwdModifyDate) {
		this.pwdModifyDate = pwdModifyDate;
	}

	public Timestamp getLastLoginTime() {
		return lastLoginTime;
	}

	public void setLastLoginTime(Timestamp lastLoginTime) {
		this.lastLoginTime = lastLoginTime;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getUserSource() {
		return userSource;
	}

	public void setUserSource(String userSource) {
		this.userSource = userSource;
	}

	public String getLoginSource() {
		return loginSource;
	}

	public void setLoginSource(String loginSource) {
		this.loginSource = loginSource;
	}

	public Integer getLoginFailureTimes() {
		return loginFailureTimes;
	}

	public void setLoginFailureTimes(Integer loginFailureTimes) {
		this.loginFailureTimes = loginFailureTimes;
	}

	public Boolean getHandLock() {
		return handLock;
	}

	public void setHandLock(Boolean handLock) {
		this.handLock = handLock;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public Boolean getIsReceMail() {
		return isReceMail;
	}

	public void setIsReceMail(Boolean isReceMail) {
		this.isReceMail = isReceMail;
	}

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
