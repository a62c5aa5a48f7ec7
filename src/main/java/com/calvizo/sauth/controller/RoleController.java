/*
 * Exposes REST endpoints for role management: paging roles, creating or renaming a role, saving
 * menu authorization, building the caller's menu tree, deleting a role no user holds, reading
 * role-to-menu references and replacing a menu's button grants. Write endpoints record an
 * operation-log description through addDesc and addType from the PageController base, alongside
 * the @OperateLog annotation. The menu-tree endpoint resolves the caller from the accesstoken
 * header, loads visible menus, prunes them by platform type, localizes names recursively and
 * returns them keyed by menu id. Most endpoints catch exceptions and turn them into ResultVo error
 * results.
 */
package com.calvizo.sauth.controller;

import com.calvizo.common.ResultStatus;
import com.calvizo.common.ResultVo;
import com.calvizo.common.base.controller.PageController;
import com.calvizo.common.base.query.PageResult;
import com.calvizo.common.base.sys.license.LicenseCache;
import com.calvizo.common.exception.ISearchException;
import com.calvizo.common.operationLog.OperateLog;
import com.calvizo.common.util.SpringUtils;
import com.calvizo.config.i18n.I18nKeyEnums;
import com.calvizo.rpa.model.vo.QueryIdVo;
import com.calvizo.rpa.service.CdaAgentService;
import com.calvizo.sauth.model.Menu;
import com.calvizo.sauth.model.Role;
import com.calvizo.sauth.model.RoleMenuRef;
import com.calvizo.sauth.model.User;
import com.calvizo.sauth.model.vo.ButtonVo;
import com.calvizo.sauth.model.vo.RoleVo;
import com.calvizo.sauth.model.vo.UserDetailsVo;
import com.calvizo.sauth.service.MenuService;
import com.calvizo.sauth.service.RoleMenuRefService;
import com.calvizo.sauth.service.RoleService;
import com.calvizo.sauth.service.UserService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Mounted under a path prefix resolved from the apiprefix-sauth property; log, findUserInToken and
 * the log-description helpers are inherited from PageController.
 */
@Api(tags = "角色管理")
@RestController
@RequestMapping("/${apiprefix-sauth}/role")
public class RoleController extends PageController {

    /**
     * roleManageService and roleService have the same type; delete reads the role through
     * roleService, while every other service call here goes through roleManageService.
     */
    @Autowired
    private RoleService roleManageService;
    @Autowired
    private RoleMenuRefService roleMenuRefService;
    @Autowired
    private CdaAgentService cdaAgentService;
    @Autowired
    private UserService userService;
    @Autowired
    private MenuService menuService;
    @Autowired
    private RoleService roleService;
    /**
     * Supplies the platform type that decides whether the menu tree is cut down to the manager
     * entry.
     */
    @Autowired
    private LicenseCache licenseCache;

    /**
     * 角色列表,分页
     */
    @PostMapping("/list")
    @ApiOperation(value = "角色列表", notes = "角色列表")
    public ResultVo<PageResult<?>> getRoleList(RoleVo roleVo) {
        log.info("角色列表分页数据：{}", roleVo);
        try {
            // roleVo has no @RequestBody, so it binds from request parameters; paging and
            // filtering happen in the service.
            PageResult<Role> result = roleManageService.getPageData(roleVo);
            return ResultVo.ok(result);
        } catch (Exception e) {
            // Any failure is logged and answered with a generic error result instead of an
            // exception.
            log.warn(e);
            return ResultVo.error();
        }
    }
    /**
     * 新增、修改角色
     */
    @PostMapping
    @ApiOperation(value = "新增、修改角色", notes = "新增、修改角色")
    @OperateLog(module = OperateLog.Module.ROLE,type = OperateLog.Type.CREATE)
    public ResultVo<?> save(@RequestBody Role role){
        log.info("角色新增数据：{}",role);
        // A null id means creation; the log description is prepared before validation, so it is
        // set even when the save is later rejected.
        if (null == role.getId()){
            addDesc(OperateLog.Desc.NEW_ROLE.getDesc(),role.getRoleName());
        }
        else {
            Role dbRole = roleManageService.getById(role.getId());
            addType(OperateLog.Type.MODIFY.getType());
            // A rename logs both names, an unchanged name logs only the stored one; for example
            // stored "ops" saved as "ops2" uses MODIFY_ROLES_ONE with ("ops", "ops2").
            if (dbRole.getRoleName().equals(role.getRoleName()))
                addDesc(OperateLog.Desc.MODIFY_ROLES.getDesc(),dbRole.getRoleName());
            else
                addDesc(OperateLog.Desc.MODIFY_ROLES_ONE.getDesc(),dbRole.getRoleName(),role.getRoleName());
        }
        try{
            Long id = role.getId();
            String roleName = role.getRoleName();

            // Null, empty or whitespace-only names end with ROLE_NAME_NULL before the uniqueness
            // check runs.
            if(StringUtils.isBlank(roleName)){
                throw new ISearchException(ResultStatus.ROLE_NAME_NULL);
            }

            // checkName gets the name and the id, which is null on creation; a true result aborts
            // with ROLE_EXITS.
            if (roleManageService.checkName(roleName, id)) {
                throw new ISearchException(ResultStatus.ROLE_EXITS);
            }

            // One timestamp feeds both fields, so a new role gets equal create and modify times.
            Timestamp now = new Timestamp(Calendar.getInstance().getTimeInMillis());
            if (null == id){
                role.setCreateTime(now);
            }
            else{
                Role byId = roleManageService.getById(role.getId());
            }
            role.setModifyTime(now);
            roleManageService.saveOrUpdate(role);
            // The id is read from the role after saveOrUpdate rather than from the local id, which
            // is null on creation.
            return ResultVo.ok(role.getId());
       } catch (ISearchException e) {
            // Validation failures keep their specific result code; other errors fall to the
            // generic branch below.
            log.warn(e);
            return ResultVo.error(e.getResultCode());
        } catch (Exception e) {
            log.warn(e);
            return ResultVo.error();
        }
    }

    /**
     * 角色授权
     */
    @PostMapping("/edit")
    @OperateLog(module = OperateLog.Module.ROLE,type = OperateLog.Type.MODIFY)
    @ApiOperation(value = "角色授权", notes = "角色授权")
    public ResultVo<?> authorization(@RequestBody Map<String, Object> map) {
        log.info("角色授权数据：{}", map);
        addDesc(OperateLog.Desc.SAVE_AUTHORIZATION.getDesc());
        // The map goes to the service as received; nothing is caught here, so a failure leaves the
        // endpoint instead of becoming an error result.
        roleManageService.authorization(map);
        return ResultVo.ok();
    }

    @GetMapping("/menus")
    @ApiOperation(value = "获取菜单树", notes = "获取菜单树")
    public ResultVo<Map<Long, Menu>> menus(@RequestHeader(value = "accesstoken", required = true) String accessToken){
        try{
            // A null result means the token maps to no user and ends with TOKEN_NOT_EXITS.
            UserDetailsVo userDetails = findUserInToken(accessToken);
            if (null == userDetails){
                throw new ISearchException(ResultStatus.TOKEN_NOT_EXITS);
            }
            List<Menu> menuList = null;
            // The user named admin gets all non-hidden menus regardless of role; everyone else
            // gets only the menus of their role.
            if("admin".equals(userDetails.getUserName())){
                menuList = menuService.findAllMenus(Menu.HIDDEN_FALSE);
            }
            else {
                menuList = menuService.findMenusByRoleId(userDetails.getRoleId(),Menu.HIDDEN_FALSE);
            }

            Map<Long,Menu> idenMenuMap = new HashMap<>();
            // On any platform type other than factory, top-level menus not named manager are
            // dropped and menuLicenseList trims their children.
            if (!licenseCache.findPlatFormType().equals("factory")){
                // 非 factory 平台只保留 manager 顶级菜单
                menuList.removeIf(menuLic -> !menuLic.getMenuName().equals("manager"));
                menuLicenseList(menuList);
            }

            /* 菜单能力权限内容变更 */
            menuAbilityList(userDetails.getId(),menuList);

            /* 国际化支持 */
            menuNameMsg(menuList);
            // Keys are top-level menu ids with children nested inside; a later menu with the same
            // id overwrites an earlier one.
            for (Menu menu : menuList){
                idenMenuMap.put(menu.getId(),menu);
            }
            return ResultVo.ok(idenMenuMap);
        }catch(ISearchException e){
            log.warn(e);
            return ResultVo.error(e.getResultCode());
        }catch(Exception e){
            log.warn(e);
            return ResultVo.error();
        }
    }

    /**
     * 获取角色菜单
     */
    @GetMapping("/role-menu")
    @ApiOperation(value = "获取角色菜单", notes = "获取角色菜单")
    public ResultVo<Map<String, Object>> getRoleMenu(@RequestHeader("accesstoken") String accessToken, Long roleId) {
        try {
            UserDetailsVo userDetails = findUserInToken(accessToken);
            if (null == userDetails){
                throw new ISearchException(ResultStatus.TOKEN_NOT_EXITS);
            }
            // The caller's own role and the requested roleId both go to the service, which builds
            // the result map.
            Long curRoleId = userDetails.getRoleId();

            Map<String,Object> result = menuService.queryRoleSelMenus(curRoleId,roleId);
            return ResultVo.ok(result);
        } catch (Exception e) {
            // The token error thrown above also lands here, so a missing user yields the generic
            // error rather than TOKEN_NOT_EXITS.
            log.warn(e);
            return ResultVo.error();
        }

    }

    /**
     * 删除角色
     */
    @PostMapping("/del")
    @ApiOperation(value = "删除角色", notes = "删除角色")
    @OperateLog(module = OperateLog.Module.ROLE,type = OperateLog.Type.DELETE)
    public ResultVo<?> delete(@RequestBody QueryIdVo queryIdVo) {
        Long id = queryIdVo.getId();
        // A missing id is answered with NULL_PARAM before any lookup.
        if (null == id) {
            return ResultVo.error(ResultStatus.NULL_PARAM);
        }
        // A probe User with only roleId set finds users holding this role; any match blocks
        // deletion with ROLE_BIND_USER.
        User user = new User();
        user.setRoleId(id);
        List<User> userByRoleIdOrOrgId = userService.getUserByRoleIdOrOrgCode(user);
        if (!userByRoleIdOrOrgId.isEmpty()){
            return ResultVo.error(ResultStatus.ROLE_BIND_USER);
        }
        // The role is loaded before deletion so its name can go into the log description.
        Role role = roleService.getById(id);
        addDesc(OperateLog.Desc.DELETE_ROLES.getDesc(),role.getRoleName());
        roleManageService.deleteRole(id);
        return ResultVo.ok();
    }

    /**
     * 角色对菜单引用关系
     */
    @GetMapping("roleRef")
    @ApiOperation(value = "角色列表", notes = "角色列表")
    public ResultVo<?> getRoleRefList(RoleVo roleVo) {
        try{
            // An empty Role is passed as the filter, and only the first role returned contributes
            // its menu ids; with no roles the list stays empty.
            Role entity = new Role();

            List<Role> roleListByType = roleManageService.getRoleListByType(entity);
            List<Long> list = new ArrayList<>();
            if (null != roleListByType && roleListByType.size() > 0){
                RoleMenuRef roleMenuRef = new RoleMenuRef();
                roleMenuRef.setRoleId(roleListByType.get(0).getId());
                List<RoleMenuRef> roleMenuRefList = roleMenuRefService.getRoleMenuRefList(roleMenuRef);
                if (null != roleMenuRefList && roleMenuRefList.size() > 0){
                    for (RoleMenuRef ref : roleMenuRefList){
                        list.add(ref.getMenuId());
                    }
                }
            }
            return ResultVo.ok(list);
        }catch (Exception e){
            // Failures return a generic error without logging.
            return ResultVo.error();
        }

    }

    /**
     * 按钮授权保存
     */
    @PostMapping("/buttonSave")
    @ApiOperation(value = "按钮授权保存", notes = "按钮授权保存")
    public ResultVo<?> buttonAuthorization(@RequestBody ButtonVo button) {

        try {
            Long roleId = button.getRoleId();
            Long menuId = button.getMenuId();
            List<Long> buttons = button.getButtons();
            // A null button list is rejected, but an empty list passes and clears the menu's
            // buttons for the role without adding any.
            if (null == buttons) {
                return ResultVo.error(ResultStatus.NULL_PARAM);
            }
            Calendar cal = Calendar.getInstance();
            // The role must already reference the menu; otherwise ROLE_AUTHORIZE is returned and
            // nothing changes.
            int count = roleMenuRefService.getRoleMenuRefCount(menuId, roleId);
            if (count > 0) {
                // getMenuButton lists ids under menuId, and each is unlinked from this role, so
                // buttons missing from the request end up removed.
                List<Long> selectResult = roleMenuRefService.getMenuButton(menuId);
                for (int i=0; i<selectResult.size(); i++) {
                    Long id = selectResult.get(i);
                    roleMenuRefService.delRoleMenuRef(id, roleId);
                }
                // Each requested id becomes one reference row for the role with the same creation
                // time; for example buttons [11, 12] insert two rows.
                for (int j=0; j<buttons.size(); j++) {
                    Long bId = buttons.get(j);
                    RoleMenuRef ref = new RoleMenuRef();
                    ref.setRoleId(roleId);
                    ref.setMenuId(bId);
                    ref.setCreateTime(new Timestamp(cal.getTimeInMillis()));
                    roleMenuRefService.insertRef(ref);
                }
            } else {
                return ResultVo.error(ResultStatus.ROLE_AUTHORIZE);
            }
            return ResultVo.ok();
        } catch (Exception e) {
            log.warn(e);
            return ResultVo.error();
        }
    }

    /**
     * A null list is ignored; each entry is localized through the single-menu overload.
     */
    private void menuNameMsg(List<Menu> menuList){
        if (null == menuList){
            return;
        }
        for (Menu menu : menuList){
            menuNameMsg(menu);
        }
    }
    private void menuNameMsg(Menu menu){
        if (null == menu){
            return;
        }

        // Children are handled before the parent, so the whole subtree is localized depth-first.
        List<Menu> childMenuList = menu.getChildMenu();
        menuNameMsg(childMenuList);

        String key = menu.getMenuKey();
        // A missing key is filled from the name before translation, so the key keeps the
        // untranslated name.
        if (StringUtils.isBlank(key)){
            key = menu.getMenuName();
            menu.setMenuKey(key);
        }
        // Only keys starting with the HEAD_VO_STATUS prefix are looked up in the message source
        // and replace the name; other names keep their text.
        if (StringUtils.isNotBlank(key) && key.startsWith(I18nKeyEnums.HEAD_VO_STATUS.getKey())){
            menu.setMenuName(SpringUtils.getMessage(key));
        }
    }

    /**
     * Under every top-level menu, removes the sync-config entry below the system menu and the
     * first-level-log entry; matching uses raw names because this runs before menuNameMsg
     * translates them.
     */
    private void menuAbilityList(Long id, List<Menu> menuList){
        for (Menu menuTop : menuList){
            for (Menu menu : menuTop.getChildMenu()){
                if (menu.getMenuName().equals(I18nKeyEnums.HEAD_VO_STATUS.getKey() + "menu_system")){
                    menu.getChildMenu().removeIf(menuLic -> menuLic.getMenuName().equals(I18nKeyEnums.HEAD_VO_STATUS.getKey() + "menu_sync_config"));
                }
            }
            menuTop.getChildMenu().removeIf(menuLic -> menuLic.getMenuName().equals(I18nKeyEnums.HEAD_VO_STATUS.getKey() + "menu_first_level_log"));
        }
    }

    /**
     * Same traversal as menuAbilityList, but also removes the app-manager entry below the system
     * menu; it changes the list in place and returns that same list.
     */
    private List<Menu> menuLicenseList(List<Menu> menuList){
        for (Menu menuTop : menuList){
            for (Menu menu : menuTop.getChildMenu()){
                if (menu.getMenuName().equals(I18nKeyEnums.HEAD_VO_STATUS.getKey() + "menu_system")){
                    menu.getChildMenu().removeIf(menuLic -> menuLic.getMenuName().equals(I18nKeyEnums.HEAD_VO_STATUS.getKey() + "menu_app_manager"));
                    menu.getChildMenu().removeIf(menuLic -> menuLic.getMenuName().equals(I18nKeyEnums.HEAD_VO_STATUS.getKey() + "menu_sync_config"));
                }
            }
            menuTop.getChildMenu().removeIf(menuLic -> menuLic.getMenuName().equals(I18nKeyEnums.HEAD_VO_STATUS.getKey() + "menu_first_level_log"));
        }
        return menuList;
    }
}
