/*
 * Sends /sauth/user/info three times and expects 401 each time: with no headers, with an unissued
 * token, and with a real token paired with an altered user header. The first two refusals are told
 * apart by their ResultStatus code. A properly signed-in call must then return the admin user.
 */
package com.calvizo.sauth;

import com.alibaba.fastjson.JSONObject;
import com.calvizo.common.ResultStatus;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpHeaders;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

/**
 * OAuthSecurityHandler: a console call passes only with a token the sign-in gateway issued and the user header issued with it.
 */
class ConsoleSignInTest extends SauthTestBase {

    @Test
    void consoleCallsNeedAnIssuedToken() throws Exception {
        // Without any header the reply code is TOKEN_NOT_EXITS, which differs from the code for
        // the unissued token below.
        mvc.perform(post("/sauth/user/info"))
                .andExpect(status().isUnauthorized()).andExpect(jsonPath("$.code").value(ResultStatus.TOKEN_NOT_EXITS.getCode()));
        mvc.perform(post("/sauth/user/info").header("accesstoken", "not-issued").header("user", "e30="))
                .andExpect(status().isUnauthorized()).andExpect(jsonPath("$.code").value(ResultStatus.ACCESSTOKEN_INVALID_LOGIN.getCode()));

        HttpHeaders admin = signIn("admin");
        HttpHeaders forged = new HttpHeaders();
        forged.set("accesstoken", admin.getFirst("accesstoken"));
        // The token comes from one sign-in and the header from another, with an x appended, so
        // signIn never stored this pair together.
        forged.set("user", signIn("admin").getFirst("user") + "x");
        mvc.perform(post("/sauth/user/info").headers(forged)).andExpect(status().isUnauthorized());

        JSONObject reply = call("admin", post("/sauth/user/info"));
        assertEquals("admin", reply.getJSONObject("result").getString("userName"));
    }
}
