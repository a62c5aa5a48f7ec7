/*
 * Runs the /sauth/user endpoints as admin or as a fixture user and checks outcomes directly in
 * t_user, mostly through the stored password hash, STATUS and USER_ALIAS. The tests cover the full
 * add-to-delete cycle, changing and resetting passwords, and locking accounts. They also cover
 * department grants with the owner and developer lookups. The password-rule test requires every
 * refused change to leave the stored hash as it was. Fixture users start with the password
 * Passw0rd1 from the base class.
 */
package com.calvizo.sauth;

import com.alibaba.fastjson.JSONObject;
import com.calvizo.common.ResultStatus;
import com.calvizo.common.util.SecretUtil;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

/**
 * /sauth/user: the console's user jobs, and the password rules.
 */
class UserControllerTest extends SauthTestBase {

    /**
     * Returns the stored hash, which the tests compare with SecretUtil.md5Encode of the expected
     * plain text.
     */
    private String password(String userName) {
        return jdbc.queryForObject("SELECT USER_PASSWORD FROM t_user WHERE USER_NAME = ?", String.class, userName);
    }

    @Test
    void addListShowModifyAndDelete() throws Exception {
        long roleId = role(unique("role"), 1, 2, 3);
        String name = unique("u");
        assertOk(call("admin", post("/sauth/user/add").param("userName", name).param("userPassword", "Passw0rd1")
                .param("roleId", String.valueOf(roleId)).param("orgCode", "-HQ-")));
        // The password is kept as an MD5 hash of the plain text, not as the text itself.
        assertEquals(SecretUtil.md5Encode("Passw0rd1"), password(name));
        long id = jdbc.queryForObject("SELECT ID FROM t_user WHERE USER_NAME = ?", Long.class, name);

        JSONObject list = call("admin", post("/sauth/user/list").param("userName", name)).getJSONObject("result");
        assertEquals(1, list.getLongValue("total"));
        // Org code -HQ- is listed under the name Headquarters.
        assertEquals("Headquarters", list.getJSONArray("items").getJSONObject(0).getString("orgName"));

        JSONObject info = call("admin", get("/sauth/user/userInfo").param("id", String.valueOf(id))).getJSONObject("result");
        assertEquals(name, info.getString("userName"));
        // idenList holds the role's identity menus, here 1, 2 and 3 as the role was given.
        assertTrue(info.getJSONArray("idenList").containsAll(java.util.List.of(1, 2, 3)));

        assertOk(call("admin", post("/sauth/user/modify").param("id", String.valueOf(id)).param("userName", name)
                .param("userAlias", "Renamed").param("roleId", String.valueOf(roleId)).param("orgCode", "-HQ-")));
        assertEquals("Renamed", jdbc.queryForObject("SELECT USER_ALIAS FROM t_user WHERE ID = ?", String.class, id));

        assertOk(call("admin", post("/sauth/user/del").contentType(MediaType.APPLICATION_JSON).content("{\"ids\":\"" + id + "\"}")));
        assertEquals(0, jdbc.queryForObject("SELECT COUNT(*) FROM t_user WHERE ID = ?", Integer.class, id));
    }

    @Test
    void changeResetLockAndUnlock() throws Exception {
        String name = unique("u");
        long id = user(name, role(unique("role"), 1));
        // The user changes the password in their own name, sending the old and new plain text.
        assertOk(call(name, post("/sauth/user/password").param("id", String.valueOf(id))
                .param("oldPassWord", "Passw0rd1").param("newPassWord", "Changed99")));
        assertEquals(SecretUtil.md5Encode("Changed99"), password(name));

        String message = call("admin", post("/sauth/user/resetPwd").param("userId", String.valueOf(id))).getString("result");
        // The reset result is the ROLE_RESET_PASSWORD message followed directly by the new
        // password, so cutting off the message's length leaves only the password.
        String generated = message.substring(ResultStatus.ROLE_RESET_PASSWORD.getMsg().length());
        assertEquals(SecretUtil.md5Encode(generated), password(name));

        // STATUS ends as the opposite of the status parameter: 0 gives a stored 1, and 1 gives a
        // stored 0.
        assertOk(call("admin", post("/sauth/user/unlock").param("userId", String.valueOf(id)).param("status", "0")));
        assertEquals(1, jdbc.queryForObject("SELECT STATUS FROM t_user WHERE ID = ?", Integer.class, id));
        assertOk(call("admin", post("/sauth/user/unlock").param("userId", String.valueOf(id)).param("status", "1")));
        assertEquals(0, jdbc.queryForObject("SELECT STATUS FROM t_user WHERE ID = ?", Integer.class, id));
    }

    @Test
    void departmentGrantsIdentityListsAndInfo() throws Exception {
        String owner = unique("o");
        long ownerId = user(owner, role(unique("role"), 3));
        String dev = unique("d");
        user(dev, role(unique("role"), 2));

        // Admin grants department 1 to the owner, and selectOrg then lists exactly [1].
        assertOk(call("admin", post("/sauth/user/authorizeSave").param("userId", String.valueOf(ownerId)).param("orgId", "1")));
        assertEquals(java.util.List.of(1), call("admin", post("/sauth/user/selectOrg").param("userId", String.valueOf(ownerId))).getJSONArray("result"));

        // The owner lookup is tried by POST with a JSON body and by GET with parameters, and both
        // must find the user by name.
        String owners = call("admin", post("/sauth/user/owbers").contentType(MediaType.APPLICATION_JSON)
                .content("{\"orgFlag\":false,\"queryName\":\"" + owner + "\",\"page\":1,\"size\":10}")).toJSONString();
        assertTrue(owners.contains(owner));
        assertTrue(call("admin", get("/sauth/user/owbers").param("orgFlag", "false").param("queryName", owner)
                .param("page", "1").param("size", "10")).toJSONString().contains(owner));
        String devs = call("admin", post("/sauth/user/developUser").contentType(MediaType.APPLICATION_JSON)
                .content("{\"queryName\":\"" + dev + "\",\"page\":1,\"size\":10}")).toJSONString();
        // The developer lookup returns the role-2 user and leaves out the role-3 owner.
        assertTrue(devs.contains(dev) && !devs.contains(owner));

        JSONObject info = call(owner, post("/sauth/user/info")).getJSONObject("result");
        assertEquals(owner, info.getString("userName"));
        // idesMenu holds the identity ids as text, here 3 from the owner's role.
        assertEquals("3", info.getString("idesMenu"));
        // clearCookie is called without sign-in headers and still returns code 0.
        assertOk(call(null, post("/sauth/user/clearCookie").header("Host", "localhost")));
    }

    @Test
    void passwordRules() throws Exception {
        // Four inputs, one per level: 4 characters; 8 lowercase letters; 8 letters and digits; and
        // 9 characters mixing upper case, lower case, digits and a symbol.
        assertEquals(ResultStatus.PASSWORD_lt_EIGHT.getCode(), checkComplexity("Ab1!"));
        assertEquals(ResultStatus.PASSWORD_IS_LOW.getCode(), checkComplexity("abcdefgh"));
        assertEquals(ResultStatus.PASSWORD_IS_MEDIUM.getCode(), checkComplexity("abcd1234"));
        assertEquals(ResultStatus.PASSWORD_IS_HIGH.getCode(), checkComplexity("Abcd1234!"));

        String name = unique("u");
        long id = user(name, role(unique("role"), 1));
        // Three changes are refused: a wrong old password, a new password equal to the old one,
        // and a new password equal to the user name reversed.
        assertEquals(ResultStatus.OLDPASSWORD_NO_MATCHING.getCode(), changePassword(name, id, "Wrong0000", "Changed99"));
        assertEquals(ResultStatus.NEWPASSWORD_NO_MATCHING.getCode(), changePassword(name, id, "Passw0rd1", "Passw0rd1"));
        assertEquals(ResultStatus.PASSWORD_NO_MATCHING.getCode(), changePassword(name, id, "Passw0rd1", new StringBuilder(name).reverse().toString()));
        // None of the refusals changed the stored hash.
        assertEquals(SecretUtil.md5Encode("Passw0rd1"), password(name));
        // Adding a user whose password is the user name plus x is refused with the same code.
        assertEquals(ResultStatus.PASSWORD_NO_MATCHING.getCode(), call("admin", post("/sauth/user/add").param("userName", name + "x")
                .param("userPassword", name + "x").param("roleId", "0").param("orgCode", "-HQ-")).getIntValue("code"));
    }

    /**
     * Posts the candidate as the JSON field psw and returns only the reply code.
     */
    private int checkComplexity(String psw) throws Exception {
        return call("admin", post("/sauth/user/checkpswcomp").contentType(MediaType.APPLICATION_JSON)
                .content("{\"psw\":\"" + psw + "\"}")).getIntValue("code");
    }

    /**
     * Calls as the user themself and returns only the reply code.
     */
    private int changePassword(String name, long id, String oldPassword, String newPassword) throws Exception {
        return call(name, post("/sauth/user/password").param("id", String.valueOf(id))
                .param("oldPassWord", oldPassword).param("newPassWord", newPassword)).getIntValue("code");
    }
}
