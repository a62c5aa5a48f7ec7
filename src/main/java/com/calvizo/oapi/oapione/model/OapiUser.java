/*
 * Describes one user row of the t_user table for MyBatis-Plus and Swagger, and also carries extra
 * in-memory values. The fields marked @TableField(exist = false) are not columns: roleName,
 * orgName, the administrator flag, loginOrgCode, the old and new password pair and
 * licSnAndBundType. They stay null or false after a query until code fills them. The stored
 * password carries @JsonIgnore, so it stays out of Jackson output and input. All members are plain
 * accessors with no checks or required call order.
 */
package com.calvizo.oapi.oapione.model;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.calvizo.common.base.model.OapiEntity;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.sql.Timestamp;
import java.util.Map;

@ApiModel("用户管理")
@TableName("t_user")
public class OapiUser extends OapiEntity {
    /**
     * A fixed serialization id means Java serialization does not compute one from the class shape;
     * change it only when older serialized forms must be rejected.
     */
    private static final long serialVersionUID = 1L;
    @ApiModelProperty("用户名")
    private String userName;
    @ApiModelProperty("用户密码")
    @JsonIgnore
    private String userPassword;
    @ApiModelProperty("真实姓名")
    private String userAlias;
    @ApiModelProperty("用户角色")
    private Long roleId;
    @ApiModelProperty("角色名称")
    @TableField(exist = false)
    private String roleName;
    @ApiModelProperty("部门编号")
    private String orgCode;
    @ApiModelProperty("部门名称")
    @TableField(exist = false)
    private String orgName;
    @ApiModelProperty("是否需要修改密码（0不需要，1需要）")
    private Integer isNeedModifyPwd;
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
     * This is a boxed counter that is null until set, so incrementing it needs a null check first.
     */
    @ApiModelProperty("登录失败次数")
    private Integer loginFailureTimes;
    @ApiModelProperty("是否手动锁定")
    private Boolean handLock;
    @ApiModelProperty("邮箱")
    private String email;
    @ApiModelProperty("电话")
    private String phone;
    @ApiModelProperty("是否接受邮件")
    private Boolean isReceMail;
    //是不是管理员
    @TableField(exist = false)
    private boolean administrators;

    @ApiModelProperty("登录部门")
    @TableField(exist = false)
    private String loginOrgCode;
    @ApiModelProperty("旧密码")
    @TableField(exist = false)
    private String lodePass;
    @ApiModelProperty("新密码")
    @TableField(exist = false)
    private String newPass;
    /**
     * This map is held only in memory; the getter returns the same Map object the setter stored,
     * so changes made through either reference are shared.
     */
    @TableField(exist = false)
    private Map<String, String> licSnAndBundType;
    //是否已经手动绑定studio的证书
    private Boolean isHandStudioAuth;
    //是否已经手动绑定assistant的证书
    private Boolean isHandAsstAuth;

    public Map<String, String> getLicSnAndBundType() {
        return licSnAndBundType;
    }

    public void setLicSnAndBundType(Map<String, String> licSnAndBundType) {
        this.licSnAndBundType = licSnAndBundType;
    }

    /**
     * The getter is named getIsHandStudioAuth rather than isHandStudioAuth so the bean property
     * name stays isHandStudioAuth, matching the field; isHandAsstAuth and isReceMail follow the
     * same pattern.
     */
    public Boolean getIsHandStudioAuth() {
        return isHandStudioAuth;
    }

    public void setIsHandStudioAuth(Boolean handStudioAuth) {
        isHandStudioAuth = handStudioAuth;
    }

    public Boolean getIsHandAsstAuth() {
        return isHandAsstAuth;
    }

    public void setIsHandAsstAuth(Boolean handAsstAuth) {
        isHandAsstAuth = handAsstAuth;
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

    public String getLoginOrgCode() {
        return loginOrgCode;
    }

    public void setLoginOrgCode(String loginOrgCode) {
        this.loginOrgCode = loginOrgCode;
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

    public String getRoleName() {
        return roleName;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    public String getOrgCode() {
        return orgCode;
    }

    public void setOrgCode(String orgCode) {
        this.orgCode = orgCode;
    }

    public String getOrgName() {
        return orgName;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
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
     * Timestamp references are stored and returned as given, not copied.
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

    /**
     * handLock is a boxed Boolean, so it may be null as well as true or false; using it directly
     * in a condition throws NullPointerException when null.
     */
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

    /**
     * The same nullable Boolean caveat applies to isReceMail.
     */
    public Boolean getIsReceMail() {
        return isReceMail;
    }

    public void setIsReceMail(Boolean receMail) {
        isReceMail = receMail;
    }

    /**
     * administrators is a primitive boolean kept out of the table, so it is false on every new or
     * loaded instance until setAdministrators(true) is called; the is-prefixed getter exposes it
     * as the bean property administrators.
     */
    public boolean isAdministrators() {
        return administrators;
    }

    public void setAdministrators(boolean administrators) {
        this.administrators = administrators;
    }

}
