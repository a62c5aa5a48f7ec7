/*
 * Boots the whole application on a random port and checks three shared behaviours. Unknown URLs
 * and servlet errors come back as a JSON body carrying a code. Controller exceptions are mapped by
 * the autowired ExceptionAdvice to a code, message and HTTP status. A mapper query given a
 * regular-expression scope returns only rows whose ORG_CODE matches. The first two tests build
 * standalone MockMvc instances around single beans; the last writes rows with JdbcTemplate and
 * reads them back through ScopeTestMapper under a tenant set on TenantContextHolder.
 */
package com.calvizo.common.base;

import com.calvizo.common.ResultStatus;
import com.calvizo.common.base.controller.ExceptionAdvice;
import com.calvizo.common.base.controller.GlobalErrorController;
import com.calvizo.common.context.TenantContextHolder;
import com.calvizo.common.exception.BizException;
import com.calvizo.common.exception.ISearchException;
import com.calvizo.common.exception.RepeatedSubmitFormException;
import com.calvizo.common.mybatisInterceptor.mapper.ScopeTestMapper;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.client.TestRestTemplate;
import com.alibaba.fastjson.JSONObject;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import java.util.Arrays;
import javax.servlet.RequestDispatcher;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

/**
 * The program starts against MariaDB and Redis; errors become the ResultVo JSON; @Permissions cuts rows by org.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@AutoConfigureMockMvc
class FoundationTest {

    /**
     * TestRestTemplate goes through the real server on the random port, so an unmapped URL reaches
     * the container's error handling rather than a mocked dispatcher.
     */
    @Autowired
    private TestRestTemplate rest;
    @Autowired
    private ExceptionAdvice exceptionAdvice;
    @Autowired
    private GlobalErrorController errorController;
    @Autowired
    private JdbcTemplate jdbc;
    @Autowired
    private ScopeTestMapper scopeTestMapper;

    /**
     * Each kind value throws one exception type, so one request per kind exercises one branch of
     * the advice. Every path throws, so the String return is never produced.
     */
    @RestController
    static class FailingController {
        @GetMapping("/fail")
        public String fail(@RequestParam String kind) {
            switch (kind) {
                case "search": throw new ISearchException(ResultStatus.ASSET_NOT_EXIST);
                case "biz": throw new BizException(ResultStatus.ASSET_NAME_EXIST);
                case "repeat": throw new RepeatedSubmitFormException();
                default: throw new IllegalStateException("boom");
            }
        }
    }

    @Test
    void unknownUrlAnswersWithTheErrorJson() throws Exception {
        // The body is read as a plain String and parsed, so the code is checked in the JSON
        // whatever HTTP status the server sent.
        JSONObject reply = JSONObject.parseObject(rest.getForObject("/no/such/url", String.class));
        assertEquals(ResultStatus.HTTP_STATUS_404.getCode(), reply.getIntValue("code"));
        // an error other than not-found keeps its status
        MockMvcBuilders.standaloneSetup(errorController).build()
                .perform(get("/error").requestAttr(RequestDispatcher.ERROR_STATUS_CODE, 500))
                .andExpect(status().isInternalServerError()).andExpect(jsonPath("$.code").value(500));
    }

    @Test
    void exceptionsBecomeTheirResultVo() throws Exception {
        // setControllerAdvice plugs the application's own advice bean into a standalone setup, so
        // FailingController does not have to be registered in the context.
        MockMvc failing = MockMvcBuilders.standaloneSetup(new FailingController()).setControllerAdvice(exceptionAdvice).build();
        // Search and business exceptions answer with HTTP 200; the failure shows only in the
        // body's code and message.
        failing.perform(get("/fail").param("kind", "search")).andExpect(status().isOk())
                .andExpect(jsonPath("$.code").value(ResultStatus.ASSET_NOT_EXIST.getCode()))
                .andExpect(jsonPath("$.msg").value(ResultStatus.ASSET_NOT_EXIST.getMsg()));
        failing.perform(get("/fail").param("kind", "biz")).andExpect(status().isOk())
                .andExpect(jsonPath("$.code").value(ResultStatus.ASSET_NAME_EXIST.getCode()));
        // Repeated submission is the one custom exception here that is answered with 400.
        failing.perform(get("/fail").param("kind", "repeat")).andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.code").value(ResultStatus.REPEAT_SUBMIT.getCode()));
        // An IllegalStateException has no mapping of its own, so it falls back to FAIL, still with
        // 200.
        failing.perform(get("/fail").param("kind", "other")).andExpect(status().isOk())
                .andExpect(jsonPath("$.code").value(ResultStatus.FAIL.getCode()));
        // Missing kind gives 400 with INVALID_PARAM, from the binding failure rather than from
        // fail().
        failing.perform(get("/fail")).andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.code").value(ResultStatus.INVALID_PARAM.getCode()));
    }

    @Test
    void permissionsKeepOnlyTheGrantedOrgs() {
        // Rows left by an earlier run would raise the counts of 4 checked below, so they are
        // removed first.
        jdbc.update("DELETE FROM t_operate_log WHERE OPERATE_NAME = 'scope-test'");
        // Two of the codes share the prefix 001, one matches no granted pattern, and one matches
        // the second pattern.
        for (String org : Arrays.asList("001", "001002", "002", "003")) {
            jdbc.update("INSERT INTO t_operate_log (OPERATE_NAME, ORG_CODE, TENANT_ID) VALUES ('scope-test', ?, 'default')", org);
        }
        // The rows carry TENANT_ID default, and the same tenant is set for the mapper calls; the
        // finally block clears it so it does not carry into later tests.
        TenantContextHolder.setTenantId("default");
        try {
            // Tracing ^001|^003: 001 and 001002 match the first branch, 003 the second, and 002
            // neither, giving three codes.
            List<String> granted = scopeTestMapper.orgCodes(new ScopeTestMapper.Scope("^001|^003"));
            assertEquals(Arrays.asList("001", "001002", "003"), granted);
            // [0-9]* can match zero characters, so it matches every row and all four come back.
            assertEquals(4, scopeTestMapper.orgCodes(new ScopeTestMapper.Scope("[0-9]*")).size());
            // A null scope applies no cut, giving the same four rows.
            assertEquals(4, scopeTestMapper.orgCodes(new ScopeTestMapper.Scope(null)).size());
        } finally {
            TenantContextHolder.clear();
        }
    }
}
