/*
 * Declares MyBatis query methods that read menus and their buttons by role, parent or menu ID, on
 * top of the generic searches inherited from ISearchMapper. The methods are independent statements
 * that share no state and need no call order.
 */
package com.calvizo.sauth.mapper;

import com.calvizo.common.base.mapper.ISearchMapper;
import com.calvizo.sauth.model.Menu;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface MenuMapper extends ISearchMapper<Menu> {
    /**
     * 根据ParentId父菜单获取子菜单
     */
    List<Menu> findMenuByRolePid(Map<String, Object> param);

    /**
     * 根据角色ID获取角色权限下所有的菜单
     */
    List<Menu> findMenuByRole(@Param("roleId") Long roleId);


    List<Menu> getByMenuIds(List<Integer> menuIds);


    /**
     * 根据角色ID和菜单ID获取按钮信息
     *
     * @param menuId
     * @param roleId
     */
    List<Menu> queryButtonByMRid(Long menuId,Long roleId);

    List<Menu> getMenuButton(@Param("menuId") Long menuId);

    /**
     * 根据条件获取主菜单Id数组
     */
    List<Long> queryMainMenuIds(Map<String, Object> params);


    /**
     * 根据角色ID获取角色所有权限
     */
    List<Menu> getRoleMenu(@Param("roleId")Long roleId);


    List<Menu> queryIdensByRole(@Param("roleId") Long id);

}
