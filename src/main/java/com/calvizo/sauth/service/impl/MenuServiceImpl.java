/*
 * Builds menu trees and role-based menu selections on top of MenuMapper. Root menus are fetched by
 * parent id, either with plain query wrappers or with the mapper's role-filtered query. Each root
 * is then expanded recursively by one of the two initChildMenus overloads, which attach children
 * through setChildMenu. queryRoleSelMenus walks such a tree to collect, for each top-level menu,
 * the ids to mark as checked and its first main-page menu, optionally limited to what the current
 * role may see. Public methods run in the class-level transaction.
 */
package com.calvizo.sauth.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.calvizo.common.base.service.impl.ISearchServiceImpl;
import com.calvizo.sauth.mapper.MenuMapper;
import com.calvizo.sauth.model.Menu;
import com.calvizo.sauth.model.Role;
import com.calvizo.sauth.model.RoleMenuRef;
import com.calvizo.sauth.service.MenuService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class MenuServiceImpl
						extends ISearchServiceImpl <MenuMapper , Menu> 
						implements MenuService {

	@Override
	public List <Menu> findAdminMenus() {

		QueryWrapper <Menu> menuQuery = new QueryWrapper<Menu>();
		// The and-lambda puts the two type tests in parentheses, so the query reads id = MANAGERS
		// AND (type = COMMEN OR type = IDEN) and the OR cannot escape the id condition.
		menuQuery.eq("id" , Menu.MANAGERS);
		menuQuery.and((wrapper) -> {
			wrapper.eq("menu_type" , Menu.MENU_TYPE_COMMEN).or()
			.eq("menu_type" , Menu.MENU_TYPE_IDEN);
		});
		List <Menu> menuList = baseMapper.selectList(menuQuery);

		if (null != menuList) {
			for (Menu menu : menuList) {
				// A null hidden makes every level load its visible children first and then append
				// its hidden children.
				initChildMenus(menu, null);
			}
		}

		return menuList;
	}

	@Override
	public List <Menu> findMenusByRoleId(Long roleId) {
		// Passes a null hidden, so the mapper receives null for the root level, and each child
		// level is expanded as visible children followed by hidden ones.
		return findMenusByRoleId(roleId, null);
	}
	
	@Override
	public List <Menu> findAllMenus(Boolean hidden) {
		// With a null hidden, findMenuByPid adds no hidden condition, so the root level includes
		// both visible and hidden menus.
		List <Menu> menuList = findMenuByPid(Menu.ROOT_ID, hidden);
		if (null != menuList) {
			for (Menu menu : menuList) {
				initChildMenus(menu, hidden);
			}
		}
		return menuList;
	}

	@Override
	public List <Menu> findMenusByRoleId(Long roleId, Boolean hidden) {

		Map <String, Object> param = new HashMap <String, Object>();
		param.put("parentId", Menu.ROOT_ID);
		param.put("roleId", roleId);
		param.put("hidden", hidden);
		List <Menu> menuList = baseMapper.findMenuByRolePid(param);

		if (null != menuList) {
			for (Menu menu : menuList) {
				initChildMenus(menu, roleId, hidden);
			}
		}
		return menuList;
	}

	@Override
	public List <Menu> findMenuByRole(Long roleId) {
		// For the admin role, an empty wrapper selects every menu row with no type filter. Other
		// roles go through the mapper's role query.
		if (Role.ADMIN_ROLE_ID.equals(roleId)) {
			QueryWrapper <Menu> queryWrapper = new QueryWrapper<Menu>();
			return baseMapper.selectList(queryWrapper);
		}
		return baseMapper.findMenuByRole(roleId);
	}

	@Override
	public List <Menu> getByMenuIds(List <Integer> ids) {
		return baseMapper.getByMenuIds(ids);
	}

	@Override
	public List <Menu> getMenuButton(Long menuId) {
		return baseMapper.getMenuButton(menuId);
	}

	@Override
	public List <Menu> queryButtonByMid(Long menuId) {

		QueryWrapper <Menu> menuQuery = new QueryWrapper<Menu>();
		menuQuery.eq("parent_menu_id" , menuId);
		// Selects only rows of the button type whose parent is menuId. These are exactly the rows
		// that findMenuByPid leaves out.
		menuQuery.eq("menu_type", Menu.MENU_TYPE_BUT);
		return baseMapper.selectList(menuQuery);
	}

	@Override
	public List <Menu> queryButtonByMRid(Long menuId , Long roleId) {
		return baseMapper.queryButtonByMRid(menuId, roleId);
	}

	@Override
	public List<Long> queryMainMenuIds(Role role) {
		// A missing role or role id yields an empty list rather than null, so callers can call
		// contains on the result.
		if (null != role && null != role.getId()) {
			Map<String, Object> param = new HashMap<String, Object>();
			param.put("isMainPage", RoleMenuRef.MAIN_PAGE_TRUE);
			param.put("roleId", role.getId());
			return baseMapper.queryMainMenuIds(param);
		} else {
			return new ArrayList<Long>();
		}
	}

	@Override
	public Map<String, Object> queryRoleSelMenus(Long curRoleId, Long roleId) {
		
		// Null for the admin role, meaning no restriction. Otherwise it holds the ids of every
		// visible menu of the current role.
		List <Long> authMenuIds = initCurSelMenus(curRoleId);
		
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("isMainPage", RoleMenuRef.MAIN_PAGE_TRUE);
		param.put("roleId", roleId);
		
		List<Long> mainIds = baseMapper.queryMainMenuIds(param);
		// Only visible menus of the target role. Each top-level entry becomes a key in the result
		// maps.
		List <Menu> selMenuList = findMenusByRoleId(roleId , Menu.HIDDEN_FALSE);
		
		Map <String, Object> result = new HashMap<String, Object>();
		
		Long defIdenMenuId = null;
		Map <Long, List <Long>> allCheckedMenu = new HashMap <Long, List <Long>>();
		Map <Long , Long> idenMainMenuIdMap = new HashMap<Long, Long>();
		
		for (Menu idenMenu : selMenuList) {
			
			Long idenMenuId = idenMenu.getId();
			// A menu the current role cannot see gets no entry in any result map.
			if (null != authMenuIds && !authMenuIds.contains(idenMenuId)) {
				continue;
			}
			
			// The first top-level menu in query order that is itself a main page becomes the
			// default; later main pages are ignored.
			if (null == defIdenMenuId && mainIds.contains(idenMenuId)) {
				defIdenMenuId = idenMenuId;
			}
			
			List <Long> selMenuIds = new ArrayList <Long>();
			List <Menu> commonMenuList = idenMenu.getChildMenu();
			
			// The top-level id always leads its own checked list.
			selMenuIds.add(idenMenuId);
			
			Long idenMainMenuId = null;
			
			if (null != commonMenuList) {
				idenMainMenuId = parseMenuIds(null, mainIds, selMenuIds, 
							commonMenuList , authMenuIds);
			}
			
			
			allCheckedMenu.put(idenMenuId, selMenuIds);
			// The stored value is null when no main page was found beneath this menu.
			idenMainMenuIdMap.put(idenMenuId, idenMainMenuId);
		}
		result.put("defIdenMenuId", defIdenMenuId);
		result.put("allCheckedMenu", allCheckedMenu);
		result.put("idenMainMenuIdMap", idenMainMenuIdMap);
		
		return result;
	}

	@Override
	public List <Menu> getRoleMenu(Long roleId) {
		return baseMapper.getRoleMenu(roleId);
	}

	/**
	 * 递归收集选中的菜单id，返回该层级下第一个主页菜单id
	 * 
	 * @param parentMenuId
	 * @param mainIds
	 * @param selMenuIds
	 * @param commonMenuList
	 * @param authMenuIds
	 * @return
	 */
	private Long parseMenuIds(Long parentMenuId,
			List<Long> mainIds, List<Long> selMenuIds, List<Menu> commonMenuList
			, List<Long> authMenuIds) {
		
		// The first main page in depth-first order wins. For example, with children A (whose child
		// A1 is a main page) followed by B (a main page), A1 is returned because A's subtree is
		// searched before B is reached.
		Long mainMenuId = null;
		boolean levelHasSel = false;
		
		for (Menu oneMenu : commonMenuList) {
			
			Long oneMenuId = oneMenu.getId();
			
			// 判断菜单是否在权限菜单范围内
			if (null != authMenuIds && !authMenuIds.contains(oneMenuId)) {
				continue;
			}
			
			//判断是否默认主页菜单id
			if (null == mainMenuId && mainIds.contains(oneMenuId)) {
				mainMenuId = oneMenuId;
			}
			
			List <Menu> childMenuList = oneMenu.getChildMenu();
			// A leaf is added directly. A non-leaf is added only through its own recursive call,
			// and only when at least one direct child is a leaf. For example, A with leaves A1 and
			// A2 yields A1, A2, A.
			if (null == childMenuList || childMenuList.isEmpty()) {
				selMenuIds.add(oneMenuId);
				levelHasSel = true;
			} else {
				//获得子级里的主页菜单id
				Long childMainMenuId = parseMenuIds(oneMenuId, mainIds , selMenuIds, childMenuList , authMenuIds);
				if (null == mainMenuId && null != childMainMenuId) {
					mainMenuId = childMainMenuId;
				}
			}
		}
		
		// At the top call parentMenuId is null, so the top-level id already added by
		// queryRoleSelMenus is not added a second time.
		if (levelHasSel && null != parentMenuId) {
			selMenuIds.add(parentMenuId);
		}
		
		return mainMenuId;
	}
	
	/**
	 * 初始化子菜单
	 * 
	 * @param menu
	 * @param hidden
	 */
	private void initChildMenus(Menu menu, Boolean hidden) {
		// When hidden is null, the query for this level asks for visible children only.
		List <Menu> menuList = findMenuByPid(menu.getId(), null == hidden ? Menu.HIDDEN_FALSE : hidden);
		if (null == menuList) {
			return;
		}
		for (Menu tmpMenu : menuList) {
			initChildMenus(tmpMenu, hidden);
		}
		
		List <Menu> hidMenuList = new ArrayList<Menu>();
		// Hidden children are appended only when hidden is null, after the visible ones, and each
		// is expanded with null as well.
		if (null == hidden) {
			List <Menu> tmpHidMenus = findMenuByPid(menu.getId(), Menu.HIDDEN_TRUE);
			if (null != tmpHidMenus) {
				for (Menu tmpHidMenu : tmpHidMenus) {
					initChildMenus(tmpHidMenu, hidden);
				}
				hidMenuList.addAll(tmpHidMenus);
			}
		}
		menuList.addAll(hidMenuList);
		// Replaces any child list already on the node with the freshly queried list.
		menu.setChildMenu(menuList);
	}

	/**
	 * 角色菜单：查询子菜单。不包含按钮信息
	 * 
	 * @param menu
	 * @param roleId
	 * @param hidden
	 */
	private void initChildMenus(Menu menu, Long roleId, Boolean hidden) {

		Map <String, Object> param = new HashMap <String, Object>();
		param.put("parentId", menu.getId());
		param.put("roleId", roleId);
		param.put("hidden", null == hidden ? Menu.HIDDEN_FALSE : hidden);
		List <Menu> menuList = baseMapper.findMenuByRolePid(param);
		if (null == menuList) {
			return;
		}
		for (Menu tmpMenu : menuList) {
			initChildMenus(tmpMenu, roleId, hidden);
		}
		
		List <Menu> hidMenuList = new ArrayList<Menu>();
		if (null == hidden) {
			// Hidden children are found by parent id alone, without the roleId, while their
			// subtrees are still expanded with the roleId.
			List <Menu> tmpHidMenus = findMenuByPid(menu.getId(), Menu.HIDDEN_TRUE);
			if (null != tmpHidMenus) {
				for (Menu tmpHidMenu : tmpHidMenus) {
					initChildMenus(tmpHidMenu, roleId, hidden);
				}
				hidMenuList.addAll(tmpHidMenus);
			}
		}
		menuList.addAll(hidMenuList);
		menu.setChildMenu(menuList);
	}

	/**
	 * 查询菜单子级。不包括按钮对象
	 * 
	 * @param pid
	 * @param isHidden
	 * @return
	 */
	private List <Menu> findMenuByPid(Long pid, Boolean isHidden) {
		
		QueryWrapper <Menu> menuQuery = new QueryWrapper<Menu>();
		// Restricting to the COMMEN and IDEN types leaves button rows out of the tree.
		menuQuery.eq("parent_menu_id" , pid);
		menuQuery.and((wrapper) -> {
			wrapper.eq("menu_type" , Menu.MENU_TYPE_COMMEN).or()
			.eq("menu_type" , Menu.MENU_TYPE_IDEN);
		});
		
		// A null isHidden leaves the hidden column unfiltered.
		if (null != isHidden) {
			menuQuery.eq("hidden" , isHidden);
		}
		return baseMapper.selectList(menuQuery);
	}

	/**
	 * 初始化当前登录用户的权限菜单集合
	 * 
	 * @param curRoleId 当前登录用户的角色id
	 * @return
	 */
	private List <Long> initCurSelMenus(Long curRoleId) {
		
		List <Long> menuIds = null;
		// 如果不是管理员角色，需要根据当前登录用户的角色来限定查询被选中的菜单
		if (!Role.ADMIN_ROLE_ID.equals(curRoleId)) {
			List <Menu> curMenuList = findMenusByRoleId(curRoleId , Menu.HIDDEN_FALSE);
			
			menuIds = new ArrayList <Long>();
			parseMenuListToIdList(menuIds, curMenuList);
		}
		return menuIds;
	}

	/**
	 * 递归解析菜单的id
	 * @param menuIds
	 * @param curMenuList
	 */
	private void parseMenuListToIdList(List <Long> menuIds, List <Menu> curMenuList) {
		
		// Stops at nodes whose child list is null or empty.
		if (null == curMenuList || curMenuList.isEmpty()) {
			return;
		} else {
			for (Menu menu : curMenuList) {
				// Preorder: a parent's id is added before its descendants' ids.
				menuIds.add(menu.getId());
				parseMenuListToIdList(menuIds, menu.getChildMenu());
			}
		}
	}
}
