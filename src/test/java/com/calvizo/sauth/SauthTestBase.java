package com.calvizo.sauth;

import cn.hutool.core.codec.Base64;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.calvizo.common.context.TenantContextHolder;
import com.calvizo.common.interceptor.security.OAuthSecurityHandler;
import com.calvizo.sauth.mapper.MenuMapper;
import com.calvizo.sauth.mapper.OrgDefMapper;
import com.calvizo.sauth.mapper.RoleMenuRefMapper;
import com.calvizo.sauth.mapper.UserMapper;
import com.calvizo.sauth.model.Menu;
import com.calvizo.sauth.model.OrgDef;
import com.calvizo.sauth.model.RoleMenuRef;
import com.calvizo.sauth.model.User;
import com.calvizo.sauth.model.vo.UserDetailsVo;
import com.calvizo.sauth.service.MenuService;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.http.HttpHeaders;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Console calls through MockMvc carrying the headers the sign-in gateway gives a user (accesstoken, and user = Base64 of
 * the UserDetailsVo JSON), the token registered where OAuthSecurityHandler looks it up. Fixtures go in with plain SQL.
 * A real server port, since the websocket endpoints need the servlet container.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@AutoConfigureMockMvc
public abstract class SauthTestBase {

    @Autowired
    protected MockMvc mvc;
    @Autowired
    protected JdbcTemplate jdbc;
    @Autowired
    private StringRedisTemplate redis;
    @Autowired
    private UserMapper userMapper;
    @Autowired
    private OrgDefMapper orgDefMapper;
    @Autowired
    private MenuMapper menuMapper;
    @Autowired
    private RoleMenuRefMapper roleMenuRefMapper;
    @Autowired
    private MenuService menuService;

    /** The headers of a signed-in user, built as the gateway builds them. */
    protected HttpHeaders signIn(String userName) {
        TenantContextHolder.setTenantId("default");
        try {
            User user = userMapper.getByUserName(userName);
            UserDetailsVo vo = new UserDetailsVo();
            BeanUtils.copyProperties(user, vo);
            vo.setUserPassword(null);
            OrgDef org = orgDefMapper.getByOrgId(user.getOrgCode());
            vo.setOrgDef(org);
            vo.setOrgName(null == org ? null : org.getCurName());
            List<Menu> idens = menuService.findMenusByRoleId(user.getRoleId(), Menu.HIDDEN_FALSE);
            if ("admin".equals(userName)) {
                idens.removeIf(m -> !Menu.hasManager(m.getId()));
            }
            Map<Long, List<Menu>> idenMenuMap = new HashMap<>();
            Map<Long, Menu> idenMainMenuMap = new HashMap<>();
            for (Menu iden : idens) {
                idenMenuMap.put(iden.getId(), iden.getChildMenu());
                Menu main = iden;
                while (null != main.getChildMenu() && !main.getChildMenu().isEmpty()) {
                    main = main.getChildMenu().get(0);
                }
                idenMainMenuMap.put(iden.getId(), main);
                iden.setChildMenu(null);
            }
            Map<Long, List<String>> buttons = new HashMap<>();
            for (RoleMenuRef ref : roleMenuRefMapper.queryButRefByRoleId(user.getRoleId())) {
                buttons.computeIfAbsent(ref.getParentMenuId(), k -> new ArrayList<>()).add(menuMapper.selectById(ref.getMenuId()).getMenuKey());
            }
            vo.setIdenMenuList(idens);
            vo.setIdenMenuMap(idenMenuMap);
            vo.setIdenMainMenuMap(idenMainMenuMap);
            vo.setMenuButtonMap(buttons);
            String header = Base64.encode(JSON.toJSONString(vo), StandardCharsets.UTF_8);
            String token = UUID.randomUUID().toString();
            redis.opsForValue().set(OAuthSecurityHandler.TOKEN_KEY_PREFIX + token, header, Duration.ofMinutes(30));
            HttpHeaders headers = new HttpHeaders();
            headers.set("accesstoken", token);
            headers.set("user", header);
            return headers;
        } finally {
            TenantContextHolder.clear();
        }
    }

    /** Performs the call as the user and returns the ResultVo body; the HTTP status must be 200. */
    protected JSONObject call(String userName, MockHttpServletRequestBuilder request) throws Exception {
        String body = mvc.perform(null == userName ? request : request.headers(signIn(userName)))
                .andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
        return JSON.parseObject(body);
    }

    protected static void assertOk(JSONObject reply) {
        assertEquals(0, reply.getIntValue("code"), reply.toJSONString());
    }

    /** A role holding the given menus (identities, pages and buttons); returns its id. */
    protected long role(String name, long... menuIds) {
        jdbc.update("INSERT INTO t_role (ROLE_NAME, CREATE_TIME, TENANT_ID) VALUES (?, NOW(), 'default')", name);
        long id = jdbc.queryForObject("SELECT ID FROM t_role WHERE ROLE_NAME = ? AND TENANT_ID = 'default'", Long.class, name);
        for (long menuId : menuIds) {
            jdbc.update("INSERT INTO t_role_menu_ref (ROLE_ID, MENU_ID, IS_MAIN_PAGE, TENANT_ID) VALUES (?, ?, 0, 'default')", id, menuId);
        }
        return id;
    }

    /** A user of the root department with the password "Passw0rd1" (stored as the program stores it); returns its id. */
    protected long user(String name, long roleId) {
        jdbc.update("INSERT INTO t_user (USER_NAME, USER_PASSWORD, USER_ALIAS, ROLE_ID, ORG_CODE, STATUS, USER_SOURCE, IS_NEED_MODIFY_PWD, "
                + "HAND_LOCK, CREATE_TIME, TENANT_ID) VALUES (?, MD5('Passw0rd1'), ?, ?, '-HQ-', 0, 'sys', 0, 0, NOW(), 'default')", name, name, roleId);
        return jdbc.queryForObject("SELECT ID FROM t_user WHERE USER_NAME = ? AND TENANT_ID = 'default'", Long.class, name);
    }

    protected static String unique(String prefix) {
        return prefix + Long.toString(System.nanoTime(), 36);
    }
}
