/*
 * Entity of one menu-table row, together with the fixed IDs and type codes used to build and check
 * the console menu tree. childMenu holds a node's children in memory, and the static has* helpers
 * test whether an ID is one of the four identity menus.
 */
package com.calvizo.sauth.model;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;
import com.calvizo.common.base.model.ISearchEntity;

import lombok.Data;
import lombok.EqualsAndHashCode;

import java.util.List;

/**
 * 菜单表 实体类（全局表，不分租户）。
 * 树：ROOT_ID(=CONSOLE) → 身份菜单(1 管理员, 2 开发者, 3 拥有者, 4 申请人) → 页面菜单 → 按钮。
 */
@TableName("t_menu")
@Data
@EqualsAndHashCode(callSuper = true)
public class Menu extends ISearchEntity {
    private static final long serialVersionUID = 1L;

    /** 控制台根节点（身份菜单的父节点） */
    public static final Long CONSOLE = 0L;
    /**
     * ROOT_ID is the same Long value as CONSOLE, so either can be compared with the parentMenuId
     * of identity menus.
     */
    public static final Long ROOT_ID = CONSOLE;

    /** 身份菜单 */
    public static final Long MANAGERS = 1L;
    public static final Long DEVELOPERS = 2L;
    public static final Long OWNERRS = 3L;
    public static final Long ASPPLY_USER = 4L;

    /** 带特殊按钮文案的页面菜单 */
    public static final Long ROBOT_MENU_ID = 1301L;
    public static final Long QUEUE_MENU_ID = 1401L;
    public static final Long DEP_MENU_ID = 1502L;
    public static final Long APP_MENU_ID = 1505L;
    public static final Long ASSEMBLY_MENU_ID = 2201L;
    public static final Long IMPORT_MENU_ID = 2202L;

    /**
     * Values for the hidden field.
     */
    public static final Boolean HIDDEN_TRUE = true;
    public static final Boolean HIDDEN_FALSE = false;

    /** 菜单类型：0 普通菜单，1 按钮，2 身份 */
    public static final Integer MENU_TYPE_COMMEN = 0;
    public static final Integer MENU_TYPE_BUT = 1;
    public static final Integer MENU_TYPE_IDEN = 2;

    private String menuName;

    private String menuKey;

    /**
     * Holds one of the MENU_TYPE_* codes.
     */
    private Integer menuType;

    private String menuUrl;

    private String menuIcon;

    private Integer menuLevel;

    private String component;

    private String redirect;

    private Integer butAuthFlg;

    /**
     * Identity menus point at CONSOLE (0) here.
     */
    private Long parentMenuId;

    private Integer showOrder;

    private Boolean hidden;

    /**
     * Not a table column, so MyBatis-Plus leaves it out of SQL and it stays null on rows read from
     * the table.
     */
    @TableField(exist = false)
    private List<Menu> childMenu;

    /**
     * Each has* helper compares with equals, so a null ID gives false and boxed Longs compare by
     * value, not by identity.
     */
    public static boolean hasManager(Long id) {
        return MANAGERS.equals(id);
    }

    public static boolean hasDeveloper(Long id) {
        return DEVELOPERS.equals(id);
    }

    public static boolean hasOwner(Long id) {
        return OWNERRS.equals(id);
    }

    public static boolean hasApplyUser(Long id) {
        return ASPPLY_USER.equals(id);
    }
}
