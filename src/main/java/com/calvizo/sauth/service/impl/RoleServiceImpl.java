/*
 * Manages roles and their role-menu grants. getPageData pages roles and gives each one its menu
 * ids and a comma-joined, localized menu-name string. authorization rebuilds a role's grants from
 * a request map: it builds the new rows, refuses to drop identities that agents still use, then
 * deletes every old row and inserts the new ones, adding child buttons for newly granted menus.
 * The platform type from LicenseCache picks the paging query and, outside "factory", replaces
 * identity entries "2", "3" and "4". The class-level @Transactional makes each public method one
 * transaction, so a thrown ISearchException also rolls back deletes already made.
 */
package com.calvizo.sauth.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.UpdateWrapper;
import com.github.pagehelper.PageHelper;
import com.github.pagehelper.PageInfo;
import com.calvizo.common.ResultStatus;
import com.calvizo.common.base.query.PageResult;
import com.calvizo.common.base.service.impl.ISearchServiceImpl;
import com.calvizo.common.base.sys.license.LicenseCache;
import com.calvizo.common.exception.ISearchException;
import com.calvizo.common.util.DateUtils;
import com.calvizo.common.util.MapRemoveUtils;
import com.calvizo.common.util.SpringUtils;
import com.calvizo.config.i18n.I18nKeyEnums;
import com.calvizo.rpa.mapper.CdaAgentMapper;
import com.calvizo.sauth.mapper.MenuMapper;
import com.calvizo.sauth.mapper.RoleMapper;
import com.calvizo.sauth.mapper.RoleMenuRefMapper;
import com.calvizo.sauth.mapper.UserMapper;
import com.calvizo.sauth.model.Menu;
import com.calvizo.sauth.model.Role;
import com.calvizo.sauth.model.RoleMenuRef;
import com.calvizo.sauth.model.vo.RoleVo;
import com.calvizo.sauth.service.MenuService;
import com.calvizo.sauth.service.RoleService;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.annotation.Resource;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 角色管理后台service实现类
 *
 */
@Service
@Transactional
public class RoleServiceImpl extends ISearchServiceImpl<RoleMapper, Role> implements RoleService {

    @Resource
    private RoleMenuRefMapper roleMenuRefMapper;

    @Resource
    private MenuMapper menuMapper;

    @Resource
    private UserMapper userMapper;

    @Resource
    private CdaAgentMapper cdaAgentMapper;

    /**
     * Its platform type picks the paging query and decides whether authorization overwrites
     * identity keys "2", "3" and "4".
     */
    @Resource
    private LicenseCache licenseCache;

    @Resource
    private MenuService menuService;

    @Override
    public PageResult<Role> getPageData(RoleVo roleVo) {
        // PageHelper pages only the next query run on this thread, so startPage must stay right
        // before the role query; the per-role menu lookups below run after it and are not paged.
        PageHelper.startPage(roleVo.getPage(), roleVo.getSize());
        List<Role> roleList = null;
        // The constant is placed first, so a null platform type simply falls through to the common
        // query.
        if ("factory".equals(licenseCache.findPlatFormType())) {
            roleList = baseMapper.getPageData(roleVo);
        } else {
            roleList = baseMapper.getPageDataCommon(roleVo);
        }

        for (int i = 0; i < roleList.size(); i++) {
            StringBuffer menuNames = new StringBuffer();
            List<Long> idenList = new ArrayList<>();
            Long roleId = roleList.get(i).getId();
            List<Menu> roleMenuRefList = menuMapper.getRoleMenu(roleId);
            for (int j = 0; j < roleMenuRefList.size(); j++) {
                String menuName = roleMenuRefList.get(j).getMenuName();
                // Names that start with the HEAD_VO_STATUS key prefix are message keys and are
                // replaced by their localized text; other names are kept as stored.
                if (StringUtils.isNotBlank(menuName) && menuName.startsWith(I18nKeyEnums.HEAD_VO_STATUS.getKey())) {
                    menuName = SpringUtils.getMessage(menuName);
                }
                if (StringUtils.isNotEmpty(menuName)) {
                    menuNames.append(menuName);
                    menuNames.append(",");
                }
                // Every menu id is collected, even when its name is blank and left out of the name
                // string.
                Long menuId = roleMenuRefList.get(j).getId();
                idenList.add(menuId);
            }
            roleList.get(i).setIdenList(idenList);
            // Drops the trailing comma: names "A" and "B" build "A,B," and become "A,B". A role
            // with no named menus gets an empty string rather than null.
            if (StringUtils.isNotEmpty(menuNames)) {
                roleList.get(i).setMenuName(menuNames.substring(0, menuNames.length() - 1));
            } else {
                roleList.get(i).setMenuName("");
            }
        }
        // PageInfo reads the total from the paged list returned by the query, so roleList must be
        // that same list and not a copy.
        PageInfo<Role> pageInfo = new PageInfo<>(roleList);
        return new PageResult<Role>(roleList, pageInfo.getTotal());
    }

    /**
     * 角色授权
     *
     * @param map
     */
    @Override
    public void authorization(Map<String, Object> map) {
        // Expected keys are roleId, defIdenMenuId, allCheckedMenu (identity key to a list of menu
        // ids) and idenMainMenuIdMap (values are main-page menu ids); each missing one throws its
        // own status before anything is written.
        if (null == map || map.isEmpty()) {
            throw new ISearchException(ResultStatus.NULL_PARAM);
        }
        Long roleId = MapUtils.getLong(map, "roleId");
        if (null == roleId) {
            throw new ISearchException(ResultStatus.ROLE_ID_NULL);
        }
        Long defIdenMenuId = MapUtils.getLong(map, "defIdenMenuId");
        if (null == defIdenMenuId) {
            throw new ISearchException(ResultStatus.NULL_PARAM);
        }
        Map<Object, Object> allCheckedMenu = (Map<Object, Object>) MapUtils.getMap(map, "allCheckedMenu");
        if (null == allCheckedMenu) {
            throw new ISearchException(ResultStatus.ROLE_ID_CHECKED_NULL);
        }
        Map<?, ?> idenMainMenuIdMap = MapUtils.getMap(map, "idenMainMenuIdMap");
        if (null == idenMainMenuIdMap) {
            throw new ISearchException(ResultStatus.IDEN_MAIN_MENU_ID_OBJ_NULL);
        }

        // Main-page ids are the default identity menu plus every value of idenMainMenuIdMap that
        // parses as a long; null or non-numeric values are skipped, so {a:"12", b:"x"} with
        // default 7 yields [7, 12].
        List<Long> mainMenuIds = new ArrayList<>();
        mainMenuIds.add(defIdenMenuId);
        for (Entry<?, ?> entry : idenMainMenuIdMap.entrySet()) {
            Object mainMenuIdObj = entry.getValue();
            if (null == mainMenuIdObj) {
                continue;
            }
            try {
                Long mainMenuId = Long.parseLong(mainMenuIdObj.toString());
                mainMenuIds.add(mainMenuId);
            } catch (NumberFormatException e) {
                log.debug("");
            }
        }
        Timestamp now = new Timestamp(Calendar.getInstance().getTimeInMillis());

        // This must run before the old rows are deleted below, because buildRoleButtonRef copies
        // the role's existing button rows. It may also reset keys "2" to "4" of allCheckedMenu,
        // which changes the key set used next.
        List<RoleMenuRef> newRefList = buildRoleMenuRef(mainMenuIds, roleId, now, allCheckedMenu);

        MapRemoveUtils.removeNullEntry(allCheckedMenu);

        // 获取旧身份集合，比对出已经删除的身份，判断删除的身份是否有被机器人所使用,如果有则不能删除
        List<Map<?, ?>> identity = roleMenuRefMapper.IdentityCollection(roleId);

        // Old identity ids are compared as strings against the raw keys of allCheckedMenu;
        // whatever remains after removeAll is an identity the role is losing.
        Set<String> oldSet = new HashSet<>();
        for (Map<?, ?> identityRow : identity) {
            oldSet.add(identityRow.get("menuId").toString());
        }
        Set<?> newSet = allCheckedMenu.keySet();

        oldSet.removeAll(newSet);

        // The check finishes before any row is deleted, so a refusal leaves the role's grants
        // unchanged. An id that is not numeric is logged and skipped rather than blocking the
        // save.
        for (Object oldId : oldSet) {
            try {
                Long identityId = Long.valueOf(oldId.toString());
                // 判断身份是否被机器人使用，如果使用，不允许删除
                if (cdaAgentMapper.selectRoleIdenCount(roleId, identityId) > 0) {
                    throw new ISearchException(ResultStatus.ROLE_USER_ROBOT_NO_MODIFY);
                }
            } catch (NumberFormatException e) {
                log.warn("身份id转long型错误，不影响校验", e);
            }
        }

        // 获取目前的权限
        List<RoleMenuRef> oldRefList = roleMenuRefMapper.getMenuIdByRoleId(roleId);
        // 删除原来权限
        UpdateWrapper<RoleMenuRef> wrapper = new UpdateWrapper<>();
        // Every existing grant of the role, button rows included, is removed; the role's full set
        // is then rewritten from newRefList.
        wrapper.eq("role_id", roleId);
        roleMenuRefMapper.delete(wrapper);

        // A ref counts as new when oldRefList holds no equal RoleMenuRef, so this depends on
        // RoleMenuRef equality. For such menus, each child button from getMenuButton gets its own
        // row before the menu row is inserted.
        for (RoleMenuRef ref : newRefList) {
            // 判断是否是新增菜单，如果是新菜单，则将子级按钮也加上，避免角色下的子级按钮展示不正确
            if (!oldRefList.contains(ref)) {
                List<Menu> buttons = menuMapper.getMenuButton(ref.getMenuId());
                for (int j = 0; j < buttons.size(); j++) {
                    Long bId = buttons.get(j).getId();
                    RoleMenuRef buttonRef = new RoleMenuRef();
                    buttonRef.setRoleId(roleId);
                    buttonRef.setMenuId(bId);
                    buttonRef.setCreateTime(DateUtils.getTimestamp());
                    roleMenuRefMapper.insert(buttonRef);
                }
            }
            // 插入新权限
            roleMenuRefMapper.insert(ref);
        }

    }

    /**
     * Builds the menu tree below pid for the role by recursion. Each child becomes a one-entry map
     * from its id to its own child list, so pid 1 with children 2 and 3, where 2 has child 4,
     * gives [{2=[{4=[]}]}, {3=[]}]. Recursion stops when a level returns no rows.
     */
    public List<Object> getChildrenId(Long pid, Long roleId) {
        List<Object> list = new ArrayList<Object>();
        List<Map<String, Object>> treeMenu = roleMenuRefMapper.selectMenuByPid(pid, roleId);
        for (Map<String, Object> menu : treeMenu) {
            Map<Long, Object> map = new HashMap<Long, Object>();
            map.put(Long.parseLong(menu.get("id").toString()), getChildrenId(Long.parseLong(menu.get("id").toString()), roleId));
            list.add(map);
        }
        return list;
    }

    @Override
    public void deleteRole(Long roleId) {
        // Removes the role row and then its menu grants in the same transaction, so a failure in
        // the second delete also undoes the first.
        this.baseMapper.deleteById(roleId);
        QueryWrapper<RoleMenuRef> wrapper = new QueryWrapper<RoleMenuRef>();
        wrapper.eq("ROLE_ID", roleId);
        roleMenuRefMapper.delete(wrapper);
    }

    @Override
    public List<Role> getRoleListByType(Role role) {
        return baseMapper.getRoleListByType(role);
    }

    @Override
    public boolean checkName(String roleName, Long id) {
        boolean isExist = false;
        QueryWrapper<Role> queryWrapper = new QueryWrapper<Role>();
        queryWrapper.eq("role_name", roleName);
        // Passing the role's own id excludes that role, so keeping a role's current name is not a
        // clash; a null id checks against all roles, as when creating one.
        if (null != id) {
            queryWrapper.ne("id", id);
        }
        Long num = this.baseMapper.selectCount(queryWrapper);
        if (num > 0) {
            isExist = true;
        }
        return isExist;
    }

    /**
     * Turns every non-null, numeric menu id in allCheckedMenu into a RoleMenuRef with shared
     * create and modify times, marked as main page when its id is in mainMenuIds, then appends
     * copies of existing button rows under the chosen menus.
     */
    private List<RoleMenuRef> buildRoleMenuRef(List<Long> mainMenuIds, Long roleId, Timestamp now,
                                               Map<Object, Object> allCheckedMenu) {
        // 非工厂版时，将allCheckedMenu中的二、三、四项重置为对应身份的全部菜单及其子菜单
        allCheckedMenu(allCheckedMenu);

        List<RoleMenuRef> refList = new ArrayList<>();
        List<Long> menuIdList = new ArrayList<Long>();
        for (Entry<?, ?> entry : allCheckedMenu.entrySet()) {
            Object idListObj = entry.getValue();
            if (null == idListObj) {
                continue;
            }
            List<?> idList = (List<?>) idListObj;
            for (Object tmpMenuIdObj : idList) {
                if (null == tmpMenuIdObj) {
                    continue;
                }
                try {
                    Long menuId = Long.parseLong(tmpMenuIdObj.toString());
                    RoleMenuRef roleMenuRef = new RoleMenuRef();
                    roleMenuRef.setRoleId(roleId);
                    roleMenuRef.setMenuId(menuId);
                    if (mainMenuIds.contains(menuId)) {
                        roleMenuRef.setIsMainPage(RoleMenuRef.MAIN_PAGE_TRUE);
                    } else {
                        roleMenuRef.setIsMainPage(RoleMenuRef.MAIN_PAGE_FALSE);
                    }
                    roleMenuRef.setCreateTime(now);
                    roleMenuRef.setModifyTime(now);
                    refList.add(roleMenuRef);
                    menuIdList.add(menuId);
                } catch (NumberFormatException e) {
                    log.debug("");
                }
            }
        }
        // Button rows are kept only when their parent menu is still granted: a button under menu
        // 30 survives only if 30 appears in menuIdList.
        buildRoleButtonRef(roleId, menuIdList, refList, now);
        return refList;
    }

    /**
     * 非工厂版时，将allCheckedMenu中的二、三、四项重置为对应身份的全部菜单及其子菜单
     *
     * @param allCheckedMenu
     */
    private void allCheckedMenu(Map<Object, Object> allCheckedMenu) {
        // For any platform other than "factory", the caller's lists under "2", "3" and "4" are
        // discarded and rebuilt from all non-hidden menus.
        if (!licenseCache.findPlatFormType().equals("factory")) {
            allCheckedMenu.remove("2");
            allCheckedMenu.remove("3");
            allCheckedMenu.remove("4");
            List<Menu> menuList = menuService.findAllMenus(Menu.HIDDEN_FALSE);
            List<Integer> mapTwoKey = new ArrayList<Integer>();
            List<Integer> mapThreeKey = new ArrayList<Integer>();
            List<Integer> mapFourKey = new ArrayList<Integer>();
            for (Menu menu : menuList) {
                // A top menu that passes Menu.hasDeveloper adds itself and its direct children to
                // key "2"; hasOwner fills "3" and hasApplyUser fills "4", and one menu may land in
                // several lists. Deeper levels below the direct children are not added.
                if (Menu.hasDeveloper(menu.getId())) {
                    // Ids are stored as Integer here; buildRoleMenuRef parses each value back
                    // through toString, so this works there.
                    mapTwoKey.add(Integer.valueOf(menu.getId().intValue()));
                    for (Menu two : menu.getChildMenu()) {
                        mapTwoKey.add(Integer.valueOf(two.getId().intValue()));
                    }
                }

                if (Menu.hasOwner(menu.getId())) {
                    mapThreeKey.add(Integer.valueOf(menu.getId().intValue()));
                    for (Menu three : menu.getChildMenu()) {
                        mapThreeKey.add(Integer.valueOf(three.getId().intValue()));
                    }
                }

                if (Menu.hasApplyUser(menu.getId())) {
                    mapFourKey.add(Integer.valueOf(menu.getId().intValue()));
                    for (Menu four : menu.getChildMenu()) {
                        mapFourKey.add(Integer.valueOf(four.getId().intValue()));
                    }
                }

            }
            allCheckedMenu.put("2", mapTwoKey);
            allCheckedMenu.put("3", mapThreeKey);
            allCheckedMenu.put("4", mapFourKey);
        }
    }

    private void buildRoleButtonRef(Long roleId, List<Long> menuIdList, List<RoleMenuRef> refList, Timestamp now) {
        // A null result from the mapper means nothing is carried over, and refList is left as it
        // is.
        List<RoleMenuRef> butRefList = roleMenuRefMapper.queryButRefByRoleId(roleId);
        if (null == butRefList) {
            return;
        }
        for (RoleMenuRef roleButtonRef : butRefList) {
            if (menuIdList.contains(roleButtonRef.getParentMenuId())) {
                // Clearing the id makes the insert create a fresh row, since the original row is
                // deleted before the insert. The create time is kept from the old row and only the
                // modify time is reset.
                roleButtonRef.setId(null);
                roleButtonRef.setModifyTime(now);
                refList.add(roleButtonRef);
            }
        }
    }

}
