/*
 * Serves the logged-in user's menus and button permissions, and lists the buttons and Kibana
 * report links tied to a menu. findUserMenus resolves the user details cached for the access token
 * and picks the requested identity (or the current one). It then trims the menus by license state
 * and platform type, then by user id and ability flags, and finally localizes the names.
 * findMenuButList filters and localizes the button keys stored per menu in the same details
 * object. The filtering helpers change the lists and menus passed to them in place instead of
 * copying them.
 */
package com.calvizo.sauth.controller;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.calvizo.common.ResultStatus;
import com.calvizo.common.ResultVo;
import com.calvizo.common.base.controller.PageController;
import com.calvizo.common.base.sys.license.LicenseCache;
import com.calvizo.common.util.SpringUtils;
import com.calvizo.config.AbilityConfig;
import com.calvizo.config.i18n.I18nKeyEnums;
import com.calvizo.rpa.model.KibanaUrl;
import com.calvizo.rpa.service.KibanaUrlService;
import com.calvizo.sauth.model.Menu;
import com.calvizo.sauth.model.OrgDef;
import com.calvizo.sauth.model.Role;
import com.calvizo.sauth.model.RoleMenuRef;
import com.calvizo.sauth.model.User;
import com.calvizo.sauth.model.vo.UserDetailsVo;
import com.calvizo.sauth.service.MenuService;
import com.calvizo.sauth.service.RoleMenuRefService;
import com.calvizo.sauth.service.UserService;

import io.swagger.annotations.ApiOperation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * <p>
 * 菜单表 前端控制器
 * </p>
 *
 */
@RestController
@RequestMapping("/${apiprefix-sauth}/menu")
public class MenuController extends PageController {
    @Autowired
    private MenuService menuService;
    @Autowired
    private UserService userService;
    @Autowired
    private RoleMenuRefService roleMenuRefService;
    @Autowired
    private KibanaUrlService kibanaUrlService;
    /**
     * Asked on every menu and button request whether the platform license is active and which
     * platform type it has; "factory" is the only type that skips the trimming.
     */
    @Autowired
    private LicenseCache licenseCache;

    /**
     * 根据token获取用户菜单信息
     *
     * @param accessToken
     * @param idenMenuId 身份菜单ID，为空时使用当前身份
     * @return
     */
    @ResponseBody
    @PostMapping("/usermenu")
    @ApiOperation(value = "根据token获取用户信息", notes = "根据token获取用户信息")
    public ResultVo<Map<String, Object>> findUserMenus(@RequestHeader(value = "accesstoken", required = true) String accessToken, Long idenMenuId) {

        log.info("根据token获取用户信息。");
        // Any exception in the block below is logged, and the request then gets the generic error
        // result at the end of the method.
        try {
            Map<String, Object> result = new HashMap<>();
            // A null result means the token no longer maps to a logged-in user.
            UserDetailsVo userVo = findUserInToken(accessToken);
            // token已失效
            if (null == userVo) {
                return ResultVo.error(ResultStatus.TOKEN_NOT_EXITS);
            }

            User user = new User();
            // Only properties whose names match between the details object and User are copied
            // into the response user.
            BeanUtils.copyProperties(userVo, user);

            //当前菜单
            Menu oldCurIden = userVo.getCurIdenMenu();
            if (oldCurIden == null) {
                return ResultVo.error(ResultStatus.IDENTITY_MENU_ADMIN);
            }
            // With no identity id in the request, the current identity's id is used, so the map
            // lookups below return that identity's menus and main menu.
            if (null == idenMenuId) {
                idenMenuId = oldCurIden.getId();
            }
            Map<Long, List<Menu>> ideMenuMap = userVo.getIdenMenuMap();
            List<Menu> menuList = ideMenuMap.get(idenMenuId);
            Role role = userVo.getRole();
            OrgDef ordDef = userVo.getOrgDef();
            Map<Long, Menu> idenMainMenuMap = userVo.getIdenMainMenuMap();
            Menu mainMenu = idenMainMenuMap.get(idenMenuId);
            List<Menu> idenList = userVo.getIdenMenuList();
            // A linear scan in which the last identity with a matching id wins; curIden stays null
            // if the id is absent from the identity list.
            Menu curIden = null;
            if (idenMenuId.equals(oldCurIden.getId())) {
                curIden = oldCurIden;
            } else {
                for (Menu idenMenu : idenList) {
                    if (idenMenu.getId().equals(idenMenuId)) {
                        curIden = idenMenu;
                    }
                }
            }
            userVo.setCurIdenMenu(curIden);
            //新增license判断
            String license = null;
            //判断license是否存在
            Boolean licenseType = licenseCache.platIsActive();
            // With no active license, the menus become just the license page plus the personal
            // center, the main menu is rewritten into the license page, and only manager
            // identities stay selectable.
            if (licenseType == false) {
                menuList = menuList(menuList);
                mainMenu = mainMenu(mainMenu);
                idenList = idenList(idenList);
            } else {
                //平台属性
                license = licenseCache.findPlatFormType();
                // Non-factory platforms lose two system submenus and also keep only manager
                // identities; a factory platform keeps everything at this step.
                if (!license.equals("factory")) {
                    //根据属性判断过滤项
                    menuLicenseList(menuList);
                    idenList = idenList(idenList);
                }
            }
            //根据是否授权进行显示
            menuAbilityList(userVo.getId(), menuList);
            //将菜单名国际化
            menuNameMsg(menuList);
            menuNameMsg(mainMenu);
            menuNameMsg(idenList);
            menuNameMsg(curIden);
            result.put("user", user);
            result.put("role", role);
            result.put("ordDef", ordDef);
            // Stays null when the license is inactive, because the platform type is only read in
            // the active branch.
            result.put("platformType", license);
            result.put("menuList", menuList);
            result.put("mainMenu", mainMenu);
            result.put("idenList", idenList);
            result.put("curIden", curIden);
            /**license是否存在**/
            result.put("licenseType", licenseType);
            return ResultVo.ok(result);
        } catch (Exception e) {
            log.warn(e);
        }
        return ResultVo.error();
    }

    /**
     * 根据token获取该用户该页面的按钮权限
     *
     * @param accessToken
     * @param menuId 菜单ID
     * @return
     */
    @PostMapping("/userbutton")
    @ApiOperation(value = "页面按钮列表", notes = "页面按钮列表")
    public ResultVo<Map<String, Object>> findMenuButList(@RequestHeader("accesstoken") String accessToken, Long menuId) {

        log.info("获取页面按钮权限列表。");
        try {
            if (null == menuId) {
                return ResultVo.error(ResultStatus.NULL_PARAM);
            }
            UserDetailsVo userVo = findUserInToken(accessToken);
            // token已失效
            if (null == userVo) {
                return ResultVo.error(ResultStatus.TOKEN_NOT_EXITS);
            }
            Map<Long, List<String>> menuButtonMap = userVo.getMenuButtonMap();
            // Button keys are taken from the per-menu map in the user details, keyed by the
            // requested menu id.
            List<String> buttonList = menuButtonMap.get(menuId);
            //根据license判断是否存在，过滤按钮列表
            List<String> buttonLists = menuButtonList(buttonList, menuId);
            //国际化处理
            Map<String, Object> result = new HashMap<>();
            // If localization throws, menuButton returns null and the response carries a null
            // button map.
            Map<String, String> button = menuButton(buttonLists, menuId);
            result.put("buttonList", button);
            return ResultVo.ok(result);
        } catch (Exception e) {
            log.warn("", e);
        }
        return ResultVo.error();
    }


    /***
     *
     *按钮授权列表
     *
     */
    @GetMapping("/button")
    @ApiOperation(value = "按钮授权列表", notes = "按钮授权列表")
    public ResultVo<?> buttonAuthorization(Long menuId) {
        try {
            List<Menu> result = menuService.getMenuButton(menuId);
            Long orgMuneId = 150201L;
            // Removal goes through the ListIterator so entries can be dropped during the walk
            // without a ConcurrentModificationException.
            ListIterator<Menu> it = result.listIterator();
            while (it.hasNext()) {
                Long muneId = (Long) it.next().getId();
                if (muneId.equals(orgMuneId)) {
                    it.remove();
                }
            }
            menuNameMsg(result);
            return ResultVo.ok(result);
        } catch (Exception e) {
            log.warn(e);
        }
        return ResultVo.error();
    }

    /***
     * 回显已选中授权按钮
     * @param menuId 菜单ID
     * @param roleId 角色id
     * @return
     */
    @GetMapping("/feedback")
    @ApiOperation(value = "回显已选中授权按钮", notes = "回显已选中授权按钮")
    public ResultVo<?> feedbackButton(Long menuId, Long roleId) {
        List<Long> menuIds = new ArrayList<Long>();
        try {
            List<Menu> menuList = menuService.getMenuButton(menuId);
            if (null != menuList) {
                // For each button menu under menuId, every role-menu link of roleId is added, so
                // the result is one flat list of menu ids in which repeated links stay repeated.
                for (int i = 0; i < menuList.size(); i++) {
                    Long id = menuList.get(i).getId();
                    List<RoleMenuRef> roleMenuList = roleMenuRefService.getRoleMenuButton(id, roleId);

                    for (RoleMenuRef roleMenuRef : roleMenuList) {

                        menuIds.add(roleMenuRef.getMenuId());
                    }
                }
            }
            return ResultVo.ok(menuIds);
        } catch (Exception e) {
            log.warn(e);
        }
        return ResultVo.error();

    }

    /***
     * kibana报表URL获取
     * @param menuId 菜单ID
     * @return
     */
    @PostMapping("/kibana")
    @ApiOperation(value = "kibana报表url获取", notes = "kibana报表url获取")
    public ResultVo<?> kibana(@RequestHeader("accesstoken") String accessToken, Long menuId) {
        if (null == menuId) {
            return ResultVo.error(ResultStatus.NULL_PARAM);
        }
        Menu menu = menuService.getById(menuId);
        //菜单ID不存在
        if (null == menu) {
            return ResultVo.error(ResultStatus.MENU_ID_NULL);
        }
        // The resolved details are passed to getKibanaUrl for each row; the token is not checked
        // for null here, unlike the other endpoints.
        UserDetailsVo user = findUserInToken(accessToken);
        // Selects the report rows of this menu in ascending SHOW_ORDER.
        QueryWrapper<KibanaUrl> queryWrapper = new QueryWrapper<>();
        queryWrapper.eq("MENU_ID", menuId);
        queryWrapper.orderByAsc("SHOW_ORDER");
        List<KibanaUrl> list = kibanaUrlService.list(queryWrapper);
        for (KibanaUrl kibanaUrl : list) {
            String url = kibanaUrlService.getKibanaUrl(kibanaUrl, user);
            kibanaUrl.setKibanaUrl(url);
            //多语言
            kibanaUrl.setMenuName(SpringUtils.getMessage(kibanaUrl.getMenuName()));
        }
        return ResultVo.ok(list);
    }

    /**
     * 将菜单名国际化
     *
     * @param menuList
     */
    private void menuNameMsg(List<Menu> menuList) {
        // A null list is skipped quietly, which also ends the recursion for menus that have no
        // children.
        if (null == menuList) {
            return;
        }
        for (Menu menu : menuList) {
            menuNameMsg(menu);
        }
    }

    /**
     * 将菜单名国际化
     *
     * @param menu
     */
    private void menuNameMsg(Menu menu) {
        if (null == menu) {
            return;
        }

        // Children are localized first, so the whole tree below this menu is handled by one call.
        List<Menu> childMenuList = menu.getChildMenu();
        menuNameMsg(childMenuList);
        String key = menu.getMenuKey();
        // With no key set, the raw name becomes the key and is saved, so a second call keeps using
        // the untranslated key instead of the already translated name.
        if (StringUtils.isBlank(key)) {
            key = menu.getMenuName();
            menu.setMenuKey(key);
        }
        // Only keys with the status prefix are translated; other names are left exactly as stored.
        if (StringUtils.isNotBlank(key) && key.startsWith(I18nKeyEnums.HEAD_VO_STATUS.getKey())) {
            menu.setMenuName(SpringUtils.getMessage(key));
        }
    }

    /**
     * 按钮国际化
     *
     * @param buttonList
     * @param menuId
     * @return
     */
    private Map<String, String> menuButton(List<String> buttonList, Long menuId) {
        try {
            Map<String, String> button = new HashMap<String, String>();
            //根据msg_menu_button_key国际化
            for (String buttonKey : buttonList) {
                // Some button and menu pairs use the HEAD_BUTTON_ONE or HEAD_BUTTON_TWO prefix and
                // all others use HEAD_MENU_BUTTON; for example, "import" on DEP_MENU_ID looks up
                // HEAD_BUTTON_TWO plus "import", while on ROBOT_MENU_ID it looks up
                // HEAD_BUTTON_ONE plus "import".
                if (buttonKey.equals("del") && menuId.equals(Menu.ASSEMBLY_MENU_ID)) {
                    button.put(buttonKey, SpringUtils.getMessage(I18nKeyEnums.HEAD_BUTTON_ONE.getKey() + buttonKey));
                } else if (buttonKey.equals("clear") && menuId.equals(Menu.ROBOT_MENU_ID)) {
                    button.put(buttonKey, SpringUtils.getMessage(I18nKeyEnums.HEAD_BUTTON_ONE.getKey() + buttonKey));
                } else if (buttonKey.equals("export") && menuId.equals(Menu.ASSEMBLY_MENU_ID) || buttonKey.equals("export") && menuId.equals(Menu.DEP_MENU_ID)) {
                    button.put(buttonKey, SpringUtils.getMessage(I18nKeyEnums.HEAD_BUTTON_ONE.getKey() + buttonKey));
                } else if (buttonKey.equals("upload") && menuId.equals(Menu.ASSEMBLY_MENU_ID)) {
                    button.put(buttonKey, SpringUtils.getMessage(I18nKeyEnums.HEAD_BUTTON_ONE.getKey() + buttonKey));
                } else if (buttonKey.equals("import") && menuId.equals(Menu.ROBOT_MENU_ID)) {
                    button.put(buttonKey, SpringUtils.getMessage(I18nKeyEnums.HEAD_BUTTON_ONE.getKey() + buttonKey));
                } else if (buttonKey.equals("import") && menuId.equals(Menu.DEP_MENU_ID)) {
                    button.put(buttonKey, SpringUtils.getMessage(I18nKeyEnums.HEAD_BUTTON_TWO.getKey() + buttonKey));
                } else if (buttonKey.equals("import") && menuId.equals(Menu.IMPORT_MENU_ID)) {
                    button.put(buttonKey, SpringUtils.getMessage(I18nKeyEnums.HEAD_BUTTON_TWO.getKey() + buttonKey));
                } else if (buttonKey.equals("view") && menuId.equals(Menu.QUEUE_MENU_ID)) {
                    button.put(buttonKey, SpringUtils.getMessage(I18nKeyEnums.HEAD_BUTTON_TWO.getKey() + buttonKey));
                } else if (buttonKey.equals("view") && menuId.equals(Menu.APP_MENU_ID)) {
                    button.put(buttonKey, SpringUtils.getMessage(I18nKeyEnums.HEAD_BUTTON_ONE.getKey() + buttonKey));
                } else {
                    button.put(buttonKey, SpringUtils.getMessage(I18nKeyEnums.HEAD_MENU_BUTTON.getKey() + buttonKey));
                }
            }
            return button;
        } catch (Exception e) {
            log.warn("按钮国际化失败", e);
            return null;
        }

    }

    /**
     * license菜单栏
     *
     * @param mainMenu
     * @return
     */
    private Menu mainMenu(Menu mainMenu) {
        // Overwrites the fields of the object it receives, so the identity's main menu itself
        // becomes the license page entry with id 17, parent 1 and level 2.
        mainMenu.setId(17l);
        mainMenu.setMenuName(SpringUtils.getMessage(I18nKeyEnums.HEAD_VO_STATUS.getKey() + I18nKeyEnums.LICENSE.getKey()));
        mainMenu.setMenuKey(I18nKeyEnums.HEAD_VO_STATUS.getKey() + I18nKeyEnums.LICENSE.getKey());
        mainMenu.setMenuType(0);
        mainMenu.setMenuUrl("/manager/license");
        mainMenu.setComponent("manager/agent/licenseExpired");
        mainMenu.setRedirect(null);
        mainMenu.setButAuthFlg(null);
        mainMenu.setMenuIcon("icongailan");
        mainMenu.setMenuLevel(2);
        mainMenu.setParentMenuId(1l);
        mainMenu.setShowOrder(1);
        mainMenu.setHidden(false);
        return mainMenu;
    }

    /**
     * license菜单栏
     *
     * @param menuList
     * @return
     */
    private List<Menu> menuList(List<Menu> menuList) {
        // Builds a new list whose first entry is the same license page entry that mainMenu
        // produces.
        List<Menu> menus = new ArrayList<>();
        Menu childMenu = new Menu();
        childMenu.setId(17l);
        childMenu.setMenuName(SpringUtils.getMessage(I18nKeyEnums.HEAD_VO_STATUS.getKey() + I18nKeyEnums.LICENSE.getKey()));
        childMenu.setMenuKey(I18nKeyEnums.HEAD_VO_STATUS.getKey() + I18nKeyEnums.LICENSE.getKey());
        childMenu.setMenuType(0);
        childMenu.setMenuUrl("/manager/license");
        childMenu.setComponent("manager/agent/licenseExpired");
        childMenu.setRedirect(null);
        childMenu.setButAuthFlg(null);
        childMenu.setMenuIcon("icongailan");
        childMenu.setMenuLevel(2);
        childMenu.setParentMenuId(1l);
        childMenu.setShowOrder(1);
        childMenu.setHidden(false);
        menus.add(childMenu);
        // Only top-level menus whose raw name equals the personal center key are kept; for
        // example, a list holding the system menu and the personal center yields the license entry
        // and the personal center.
        for (Menu menu : menuList) {
            if (menu.getMenuName().equals(I18nKeyEnums.HEAD_VO_STATUS.getKey() + "menu_personal_center")) {
                menus.add(menu);
            }
        }
        return menus;
    }

    /**
     * license身份选择
     *
     * @return
     */
    private List<Menu> idenList(List<Menu> idenList) {
        // Returns a new list of only those identities for which Menu.hasManager is true, in their
        // original order.
        List<Menu> menus = new ArrayList<>();
        for (Menu Aiden : idenList) {
            if (Menu.hasManager(Aiden.getId())) {
                menus.add(Aiden);
            }
        }
        return menus;
    }

    /**
     * Works in place on the system menu's children; the returned list is the same one passed in,
     * and the caller ignores it.
     */
    private List<Menu> menuLicenseList(List<Menu> menuList) {
        for (Menu menu : menuList) {
            if (menu.getMenuName().equals(I18nKeyEnums.HEAD_VO_STATUS.getKey() + "menu_system")) {
                menu.getChildMenu().removeIf(menuLic -> menuLic.getMenuName().equals(I18nKeyEnums.HEAD_VO_STATUS.getKey() + "menu_app_manager"));
                menu.getChildMenu().removeIf(menuLic -> menuLic.getMenuName().equals(I18nKeyEnums.HEAD_VO_STATUS.getKey() + "menu_sync_config"));
            }
        }
        return menuList;
    }

    /**
     * 服务号显示菜单栏
     *
     * @param id 用户ID
     * @param menuList
     */
    private void menuAbilityList(Long id, List<Menu> menuList) {
        // The sync config submenu is kept only when the user id equals Menu.MANAGERS and the
        // server ability is on; otherwise it is removed from the system menu.
        if (!id.equals(Menu.MANAGERS) || !AbilityConfig.HAS_SERVER_ABILITY) {
            for (Menu menu : menuList) {
                if (menu.getMenuName().equals(I18nKeyEnums.HEAD_VO_STATUS.getKey() + "menu_system")) {
                    menu.getChildMenu().removeIf(menuLic -> menuLic.getMenuName().equals(I18nKeyEnums.HEAD_VO_STATUS.getKey() + "menu_sync_config"));
                }
            }
        }
        // In the same way, the first-level log menu stays only for the MANAGERS id with the SPDB
        // ability; a manager with the server ability but without SPDB keeps sync config but loses
        // the log menu.
        if (!id.equals(Menu.MANAGERS) || !AbilityConfig.HAS_SPDB_ABILITY) {
            menuList.removeIf(menu -> menu.getMenuName().equals(I18nKeyEnums.HEAD_VO_STATUS.getKey() + "menu_first_level_log"));
        }
    }

    /**
     * 根据属性过滤按钮
     */
    private List<String> menuButtonList(List<String> buttonList, Long menuId) {
        // The platform type is read again here, so button filtering follows the current license
        // cache and not the state seen when the menus were built.
        if (!(licenseCache.findPlatFormType()).equals("factory")) {
            //非厂家过滤
            if (menuId.longValue() == 1301) {
                // For example, on a non-factory platform menu 1301 with [add, usage, assign] is
                // left with [add].
                buttonList.removeIf(button -> button.equals("usage") || button.equals("assign"));
            }
            if (menuId.longValue() == 1302) {
                buttonList.removeIf(button -> button.equals("usage") || button.equals("modify"));
            }
            if (menuId.longValue() == 1601) {
                buttonList.removeIf(button -> button.equals("robot"));
            }
        } else {
            //厂家
            if (menuId.longValue() == 1301) {
                // On a factory platform only menu 1301 is filtered, and it loses the run buttons
                // instead.
                buttonList.removeIf(button -> button.equals("localRun") || button.equals("plantRun"));
            }
        }

        return buttonList;
    }
}
