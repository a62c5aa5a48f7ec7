/*
 * Spring service for role-to-menu links: each public method forwards to one RoleMenuRefMapper
 * query, delete or insert, inside a class-level transaction. A private helper can nest Menu rows
 * into a tree by parent id.
 */
package com.calvizo.sauth.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.calvizo.sauth.mapper.MenuMapper;
import com.calvizo.sauth.mapper.RoleMenuRefMapper;
import com.calvizo.sauth.model.Menu;
import com.calvizo.sauth.model.RoleMenuRef;
import com.calvizo.sauth.service.RoleMenuRefService;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * <p>
 * 服务实现类
 * </p>
 */
@Service
@Transactional
public class RoleMenuRefServiceImpl extends ServiceImpl<RoleMenuRefMapper, RoleMenuRef> implements RoleMenuRefService {

    @Resource
    private RoleMenuRefMapper roleMenuRefMapper;

    @Resource
    private MenuMapper menuMapper;

    @Override
    public List<RoleMenuRef> getRoleMenuRefList(RoleMenuRef roleMenuRef) {
        // Only roleId is read from the argument; its other fields do not narrow the query.
        return roleMenuRefMapper.getRoleMenuRefList(roleMenuRef.getRoleId());
    }

    @Override
    public int getRoleMenuRefCount(Long menuId, Long roleId) {
        return roleMenuRefMapper.getRoleMenuRefCount(menuId,roleId);
    }

    @Override
    public List<Long> getMenuButton(Long menuId) {
        return roleMenuRefMapper.getMenuButton(menuId);
    }

    @Override
    public void delRoleMenuRef(Long id, Long roleId) {
        roleMenuRefMapper.delRoleMenuRef(id,roleId);
    }

    @Override
    public int insertRef(RoleMenuRef ref) {
        return roleMenuRefMapper.insert(ref);
    }

    @Override
    public List<RoleMenuRef> getRoleMenuButton(Long menuId, Long roleId) {
        return roleMenuRefMapper.getRoleMenuButton(menuId, roleId);
    }

    /**
     * Nests menus in place: each menu in oneMenuList gets, as childMenu, every entry of
     * allMenuList whose parentMenuId equals its id, and the same then runs on those children. A
     * menu with no children keeps its existing childMenu value. The input list is returned, now
     * holding the tree, after one full scan of allMenuList per node.
     */
    private List<Menu> createTreeMunu(List<Menu> oneMenuList,List<Menu> allMenuList){
        for(Menu menu : oneMenuList){
            List<Menu> menuList = new ArrayList<>();
            for(Menu menu1 : allMenuList){
                if (menu.getId().equals(menu1.getParentMenuId())){
                    menuList.add(menu1);
                }
            }
            if (CollectionUtils.isNotEmpty(menuList)){
                menu.setChildMenu(menuList);
                createTreeMunu(menuList,allMenuList);
            }
        }
        return oneMenuList;
    }
}
