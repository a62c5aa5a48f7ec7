/*
 * Declares menu lookups on top of the generic Menu search service: whole menu trees, menus a role
 * can reach, and the button entries under a menu.
 */
package com.calvizo.sauth.service;

import com.calvizo.common.base.service.ISearchService;
import com.calvizo.sauth.model.Menu;
import com.calvizo.sauth.model.Role;

import java.util.List;
import java.util.Map;

public interface MenuService extends ISearchService<Menu> {

    List<Menu> findAdminMenus();

    List<Menu> findMenusByRoleId(Long roleId);

    List<Menu> findAllMenus(Boolean isAll);

    // 补充最顶级点
    List<Menu> findMenusByRoleId(Long roleId, Boolean addTopMenu);

    List<Menu> findMenuByRole(Long roleId);

    List<Menu> getByMenuIds(List<Integer> menuIds);

    List<Menu> queryButtonByMid(Long menuId);

    List<Menu> queryButtonByMRid(Long menuId, Long roleId);

    List<Menu> getMenuButton(Long menuId);

    List<Long> queryMainMenuIds(Role role);

    /**
     * Takes a role id and a separate agency role id, and returns its result as an untyped
     * string-keyed map.
     */
    Map<String, Object> queryRoleSelMenus(Long roleId, Long agencyRoleId);

    List<Menu> getRoleMenu(Long agencyRoleId);
}
