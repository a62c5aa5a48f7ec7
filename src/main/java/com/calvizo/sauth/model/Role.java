/*
 * Maps a row of t_role to a role with a name and a description. It also carries request data that
 * has no column: menu IDs, a menu name and a list of Long values. It holds shared constants as
 * well, for role keys, the admin role ID and column names.
 */
package com.calvizo.sauth.model;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;
import com.calvizo.common.base.model.ISearchEntity;

import java.util.List;

/**
 * <p>
 *  角色表 实体类。
 * </p>
 *
 */
@TableName("t_role")
public class Role extends ISearchEntity {
    /**
     * Fixes the serialized form, so changing it makes previously serialized Role objects fail to
     * deserialize.
     */
    private static final long serialVersionUID = 2456265996757382654L;

    /**
     * 超级管理员ID
     */
    public static final Long ADMIN_ROLE_ID = 0L;

    /** 角色等级 */
    public static final String MAP_TWO_KAY = "2";
    public static final String MAP_THREE_KAY = "3";
    public static final String MAP_FOUR_KAY = "4";

    public static final String ROLE_NAME = "ROLE_NAME";

    /** 租户ID */
    public static final String ROLE_TENANT = "TENANT_ID";

    /**
     * OWNER-BE部门经理角色key
     */
    public static final String ROLE_MANAGER = "manager";

    /**
     * OWNER-BE开发者角色key
     */
    public static final String ROLE_DEVELOPER = "developer";

    /**
     * OWNER-BE拥有者
     */
    public static final String ROLE_OWNER = "owner";

    /**
     * OWNER-BE管理员
     */
    public static final String ROLE_APPLY = "apply";

    /**
     * OWNER-BE所有
     */
    public static final String ROLE_ALL = "all";

    /**
     * OWNER-BE全部
     */
    public static final String DEVANDAPP = "devAndApp";

    /**
     * 角色名称
     */
    @TableField(value = ROLE_NAME)
    private String roleName;

    /**
     * 描述
     */
    @TableField(value = "DESCRIPTION")
    private String description;

    /**
     * Not a column: exist = false makes MyBatis-Plus leave this field out of generated SQL. Like
     * menuName and idenList, it only carries data in memory.
     */
    @TableField(exist = false)
    private List<Integer> menuIds;

    @TableField(exist = false)
    private String menuName;

    @TableField(exist = false)
    private List<Long> idenList;

    public List<Long> getIdenList() {
        return idenList;
    }

    public void setIdenList(List<Long> idenList) {
        this.idenList = idenList;
    }

    public String getRoleName() {
        return roleName;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public List<Integer> getMenuIds() {
        return menuIds;
    }

    public void setMenuIds(List<Integer> menuIds) {
        this.menuIds = menuIds;
    }

    public String getMenuName() {
        return menuName;
    }

    public void setMenuName(String menuName) {
        this.menuName = menuName;
    }
}
