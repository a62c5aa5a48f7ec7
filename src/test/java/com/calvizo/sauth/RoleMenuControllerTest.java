/*
 * Exercises the role and menu endpoints, mostly as admin, and checks the results directly in
 * t_role_menu_ref, t_role and t_operate_log. Roles come either from /sauth/role or from the base
 * class's role helper with fixed menu ids. Users built on those roles then call as themselves to
 * see their menu tree, their buttons and their report links. Without a licence, the admin's menu
 * is reduced to the licence page, which two tests check from different sides.
 */
package com.calvizo.sauth;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calvizo.common.ResultStatus;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

/**
 * /sauth/role and /sauth/menu: roles with their menu and button grants, and what a user is shown.
 */
class RoleMenuControllerTest extends SauthTestBase {

    /**
     * Every menu id granted to the role, whether it is an identity, a page or a button.
     */
    private List<Long> grants(long roleId) {
        return jdbc.queryForList("SELECT MENU_ID FROM t_role_menu_ref WHERE ROLE_ID = ?", Long.class, roleId);
    }

    @Test
    void addListGrantAndDelete() throws Exception {
        String name = unique("role");
        long id = call("admin", post("/sauth/role").contentType(MediaType.APPLICATION_JSON)
                .content("{\"roleName\":\"" + name + "\"}")).getLongValue("result");
        JSONArray items = call("admin", post("/sauth/role/list").param("roleName", name)).getJSONObject("result").getJSONArray("items");
        assertEquals(name, items.getJSONObject(0).getString("roleName"));

        // The edit checks identity 1 with menus 1, 15 and 1501 and makes 1501 the identity's main
        // menu.
        assertOk(call("admin", post("/sauth/role/edit").contentType(MediaType.APPLICATION_JSON).content("{\"roleId\":" + id
                + ",\"defIdenMenuId\":1,\"allCheckedMenu\":{\"1\":[1,15,1501]},\"idenMainMenuIdMap\":{\"1\":1501}}")));
        // Granting page 1501 also stored button ids 150101 and 150107, while sibling page 1502,
        // which was never checked, stays out.
        assertTrue(grants(id).containsAll(List.of(1L, 15L, 1501L, 150101L, 150107L)));
        assertFalse(grants(id).contains(1502L));
        JSONObject selected = call("admin", get("/sauth/role/role-menu").param("roleId", String.valueOf(id))).getJSONObject("result");
        assertEquals(1L, selected.getLongValue("defIdenMenuId"));
        assertTrue(selected.getJSONObject("allCheckedMenu").getJSONArray("1").contains(1501));

        assertOk(call("admin", post("/sauth/role/buttonSave").contentType(MediaType.APPLICATION_JSON)
                .content("{\"roleId\":" + id + ",\"menuId\":1501,\"buttons\":[150101]}")));
        // After buttonSave keeps only 150101 for page 1501, the role's feedback for that page
        // lists just that one button.
        assertEquals(List.of(150101), call("admin", get("/sauth/menu/feedback").param("menuId", "1501")
                .param("roleId", String.valueOf(id))).getJSONArray("result"));
        JSONArray buttons = call("admin", get("/sauth/menu/button").param("menuId", "1502")).getJSONArray("result");
        // This listing takes a menu id and no role, so 1502 shows five buttons even though this
        // role was never granted it.
        assertEquals(5, buttons.size());

        assertOk(call("admin", post("/sauth/role/del").contentType(MediaType.APPLICATION_JSON).content("{\"id\":" + id + "}")));
        // Deleting the role removes its grants as well as its own row.
        assertTrue(grants(id).isEmpty());
        assertEquals(0, jdbc.queryForObject("SELECT COUNT(*) FROM t_role WHERE ID = ?", Integer.class, id));
    }

    @Test
    void roleCreationLeavesAnAuditRow() throws Exception {
        String name = unique("audited");
        call("admin", post("/sauth/role").contentType(MediaType.APPLICATION_JSON).content("{\"roleName\":\"" + name + "\"}"));
        // The unique role name is matched inside the logged parameters; queryForMap needs exactly
        // one such row.
        Map<String, Object> row = jdbc.queryForMap("SELECT OPERATE_NAME, STATUS, PARAMETER FROM t_operate_log WHERE PARAMETER LIKE ?", "%" + name + "%");
        assertEquals("admin", row.get("OPERATE_NAME"));
        assertEquals(ResultStatus.SUCCESS.getMsg(), row.get("STATUS"));
    }

    @Test
    void withoutLicenceTheConsoleOffersTheLicencePage() throws Exception {
        JSONObject menus = call("admin", post("/sauth/menu/usermenu")).getJSONObject("result");
        assertFalse(menus.getBooleanValue("licenseType"));
        // Menu 17 is both the main menu and the first entry of the list.
        assertEquals(17, menus.getJSONObject("mainMenu").getIntValue("id"));
        assertEquals(17, menus.getJSONArray("menuList").getJSONObject(0).getIntValue("id"));
    }

    @Test
    void aRoleWithUsersIsKept() throws Exception {
        long roleId = role(unique("role"), 1);
        user(unique("u"), roleId);
        // The refusal is seen only through the reply code; the role row itself is not queried.
        assertEquals(ResultStatus.ROLE_BIND_USER.getCode(), call("admin", post("/sauth/role/del")
                .contentType(MediaType.APPLICATION_JSON).content("{\"id\":" + roleId + "}")).getIntValue("code"));
    }

    @Test
    void aUserSeesOnlyGrantedMenusAndButtons() throws Exception {
        String name = unique("u");
        // The role grants identity 1, page 15, page 1501 and button 150101.
        user(name, role(unique("role"), 1, 15, 1501, 150101));
        // The tree is keyed by identity id; under 1 only the granted page 15 remains, and beneath
        // it only 1501.
        JSONObject manager = call(name, get("/sauth/role/menus")).getJSONObject("result").getJSONObject("1");
        JSONArray pages = manager.getJSONArray("childMenu");
        assertEquals(1, pages.size());
        assertEquals(15, pages.getJSONObject(0).getIntValue("id"));
        JSONArray system = pages.getJSONObject(0).getJSONArray("childMenu");
        assertEquals(1, system.size());
        assertEquals(1501, system.getJSONObject(0).getIntValue("id"));
        assertEquals("1", call(name, post("/sauth/user/info")).getJSONObject("result").getString("idesMenu"));
        JSONObject buttons = call(name, post("/sauth/menu/userbutton").param("menuId", "1501")).getJSONObject("result").getJSONObject("buttonList");
        // Buttons come back keyed by menu key, and button 150101 is the one keyed add.
        assertEquals(java.util.Set.of("add"), buttons.keySet());
    }

    @Test
    void withoutALicenceTheMenuIsCutToTheLicencePage() throws Exception {
        JSONObject menus = call("admin", post("/sauth/menu/usermenu")).getJSONObject("result");
        assertFalse(menus.getBooleanValue("licenseType"));
        JSONArray menuList = menus.getJSONArray("menuList");
        assertEquals(17, menuList.getJSONObject(0).getIntValue("id"));
        // Two entries remain, and the main menu is the one pointing at /manager/license.
        assertEquals(2, menuList.size());
        assertEquals("/manager/license", menus.getJSONObject("mainMenu").getString("menuUrl"));
    }

    @Test
    void kibanaLinksOfAMenu() throws Exception {
        jdbc.update("INSERT INTO t_kibana_url (MENU_ID, KIBANA_URL, MENU_NAME, SHOW_ORDER, TENANT_ID) VALUES (18, 'http://127.0.0.1:5601/app?q=#user#', 'report', 1, 'default')");
        // MAX(ID) is taken to be the row just inserted, which holds as long as nothing else
        // inserts into t_kibana_url in between.
        long urlId = jdbc.queryForObject("SELECT MAX(ID) FROM t_kibana_url", Long.class);
        // The placeholder #user# is tied to the userName field, so for a user named u1x the link's
        // q=#user# becomes q=u1x.
        jdbc.update("INSERT INTO t_kibana_placeholder (KIBANA_URL_ID, PLACE_HOLDER, ADMIN_PLACE, OBJ_FIELD, TENANT_ID) VALUES (?, '#user#', '#user#', 'userName', 'default')", urlId);
        String name = unique("u");
        user(name, role(unique("role"), 1, 18));
        JSONArray links = call(name, post("/sauth/menu/kibana").param("menuId", "18")).getJSONArray("result");
        assertTrue(links.toJSONString().contains("q=" + name));
        // For menu 99 the reply carries the MENU_ID_NULL code instead of a list of links.
        assertEquals(ResultStatus.MENU_ID_NULL.getCode(), call(name, post("/sauth/menu/kibana").param("menuId", "99")).getIntValue("code"));
    }
}
