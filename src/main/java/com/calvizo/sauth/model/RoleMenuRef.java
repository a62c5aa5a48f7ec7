/*
 * Entity linking one role to one menu, with a flag that marks the role's default page.
 */
package com.calvizo.sauth.model;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;
import com.calvizo.common.base.model.ISearchEntity;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 角色菜单关系表 实体类。同一角色、同一菜单视为同一授权（equals 只比较 roleId、menuId）。
 */
@TableName("t_role_menu_ref")
@Data
@EqualsAndHashCode(callSuper = false, of = {"roleId", "menuId"})
public class RoleMenuRef extends ISearchEntity {
    private static final long serialVersionUID = 1L;

    /** 是否默认主页 */
    public static final Integer MAIN_PAGE_TRUE = 1;
    public static final Integer MAIN_PAGE_FALSE = 0;

    // Because equality uses only roleId and menuId, a HashSet keeps one ref per role and menu,
    // whatever its id or isMainPage.
    private Long roleId;

    private Long menuId;

    /** 菜单的父菜单ID（查询时关联菜单表得到） */
    @TableField(exist = false)
    private Long parentMenuId;

    // Holds MAIN_PAGE_TRUE or MAIN_PAGE_FALSE.
    private Integer isMainPage;
}
