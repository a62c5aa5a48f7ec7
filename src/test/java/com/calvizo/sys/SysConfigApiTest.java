/*
 * Calls the settings endpoints as admin through the inherited call helper and checks each reply's
 * result field: the platform licence endpoint answers "common", and both ability endpoints answer
 * with no result.
 */
package com.calvizo.sys;

import com.alibaba.fastjson.JSONObject;
import com.calvizo.sauth.SauthTestBase;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

/** The settings API: without a platform licence the platform type is "common", and no upgrade ability is switched on. */
class SysConfigApiTest extends SauthTestBase {

    @Test
    void platformTypeAndAbilityFlags() throws Exception {
        JSONObject type = call("admin", post("/sysconfapi/platformLicense"));
        assertOk(type);
        assertEquals("common", type.getString("result"));
        for (String flag : new String[]{"/sysconfapi/hasability", "/sysconfapi/hasspdbability"}) {
            JSONObject reply = call("admin", get(flag));
            assertOk(reply);
            // assertNull passes whether result is absent from the reply or present as JSON null.
            assertNull(reply.get("result"));
        }
    }
}
