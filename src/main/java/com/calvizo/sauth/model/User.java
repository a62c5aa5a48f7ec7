package com.calvizo.sauth.model;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;
import com.calvizo.common.base.model.ISearchEntity;
import com.fasterxml.jackson.annotation.JsonIgnore;

import io.swagger.annotations.ApiModelProperty;

import lombok.Data;
import lombok.EqualsAndHashCode;

import java.sql.Timestamp;
import java.util.Map;

/**
 * 用户表 实体类
 */
@TableName("t_user")
@Data
@EqualsAndHashCode(callSuper = true)
public class User extends ISearchEntity {
    /**
     * The parent's equals and hashCode are part of this class's own, so two users with equal
     * fields but different inherited fields are not equal.
     */
    private static final long serialVersionUID = 1L;

    /** 用户状态：正常 */
    public static final Integer STATUS_OK = 0;
    /** 用户状态：锁定 */
    public static final Integer STATUS_LOCKED = 1;
    /** 是否需要修改密码 */
    public static final Integer IS_MODIFY_PWD_TRUE = 1;
    public static final Integer IS_MODIFY_PWD_FALSE = 0;
    /** 开发者身份菜单ID */
    public static final Long DEVELOP_IDENTITY = Menu.DEVELOPERS;

    @ApiModelProperty("用户名")
    private String userName;
    @ApiModelProperty("用户密码")
    @JsonIgnore
    private String userPassword;
    @ApiModelProperty("真实姓名")
    private String userAlias;
    @ApiModelProperty("用户角色")
    private Long roleId;
    /**
     * Fields with exist = false are no columns of t_user: MyBatis-Plus leaves them out of its
     * generated SQL, so only custom queries or code fill them.
     */
    @ApiModelProperty("角色名称")
    @TableField(exist = false)
    private String roleName;
    @ApiModelProperty("部门编号")
    private String orgCode;
    @ApiModelProperty("部门名称")
    @TableField(exist = false)
    private String orgName;
    /**
     * Holds IS_MODIFY_PWD_TRUE or IS_MODIFY_PWD_FALSE.
     */
    @ApiModelProperty("是否需要修改密码（0不需要，1需要）")
    private Integer isNeedModifyPwd;
    /**
     * Holds STATUS_OK or STATUS_LOCKED.
     */
    @ApiModelProperty("用户状态（0正常，1锁定）")
    private Integer status;
    @ApiModelProperty("密码最后修改时间")
    private Timestamp pwdModifyDate;
    @ApiModelProperty("上次登录时间")
    private Timestamp lastLoginTime;
    @ApiModelProperty("备注")
    private String description;
    @ApiModelProperty("用户来源（sys，ad，third）")
    private String userSource;
    @ApiModelProperty("登录来源 web、robot、studio")
    private String loginSource;
    @ApiModelProperty("登录失败次数")
    private Integer loginFailureTimes;
    @ApiModelProperty("是否手动锁定")
    private Boolean handLock;
    @ApiModelProperty("AD同步锁定")
    private Boolean adLock;
    @ApiModelProperty("邮箱")
    private String email;
    @ApiModelProperty("电话")
    private String phone;
    @ApiModelProperty("是否接受邮件")
    private Boolean isReceMail;
    /**
     * The column is named explicitly because camel-case mapping of handStudioAuth would give
     * HAND_STUDIO_AUTH, not IS_HAND_STUDIO_AUTH.
     */
    @ApiModelProperty("是否已手动绑定studio许可")
    @TableField("IS_HAND_STUDIO_AUTH")
    private Boolean handStudioAuth;
    /**
     * Named explicitly for the same reason as handStudioAuth.
     */
    @ApiModelProperty("是否已手动绑定assistant许可")
    @TableField("IS_HAND_ASST_AUTH")
    private Boolean handAsstAuth;

    /**
     * Primitive, so false unless set; Lombok names its getter isAdministrators().
     */
    @TableField(exist = false)
    private boolean administrators;
    @TableField(exist = false)
    private Map<String, String> licSnAndBundType;
    @ApiModelProperty("是否有管理员身份")
    @TableField(exist = false)
    private Boolean hasManager;
    @ApiModelProperty("身份菜单ID，逗号分隔")
    @TableField(exist = false)
    private String idesMenu;
    @ApiModelProperty("是否可一键发布")
    @TableField(exist = false)
    private Boolean oneClickRelease;
    @ApiModelProperty("平台类型")
    @TableField(exist = false)
    private String platformType;
    @ApiModelProperty("是否开机启动")
    @TableField(exist = false)
    private Boolean startUp;
}
