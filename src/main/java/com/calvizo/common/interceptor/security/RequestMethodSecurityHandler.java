/*
 * Passes a request only when its HTTP method is one of six fixed names. Any other method gets 405
 * with a ResultVo built from that status code and a plain message.
 */
package com.calvizo.common.interceptor.security;

import com.calvizo.common.ResultVo;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 请求方法白名单：只允许程序的接口用到的方法（OPTIONS 已由 SecurityInterceptor 放行），拒绝 TRACE、PATCH、CONNECT 等。
 */
public class RequestMethodSecurityHandler extends SecurityHandler {

    /**
     * The match is exact and case-sensitive, so a lower-case "get" is refused.
     */
    private static final List<String> ALLOWED = Arrays.asList("GET", "POST", "PUT", "DELETE", "HEAD", "OPTIONS");

    @Override
    protected boolean check(HttpServletRequest request, HttpServletResponse response, Object handler) throws IOException {
        if (ALLOWED.contains(request.getMethod())) {
            return true;
        }
        return refuse(response, HttpServletResponse.SC_METHOD_NOT_ALLOWED,
                new ResultVo<>(HttpServletResponse.SC_METHOD_NOT_ALLOWED, "Method not allowed"));
    }
}
