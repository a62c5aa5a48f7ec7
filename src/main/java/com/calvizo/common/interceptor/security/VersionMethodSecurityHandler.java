/*
 * Lets every method except PUT and DELETE through. Those two are allowed only on paths matching
 * the v1/v2 prefix pattern, and anything else gets 405 with a plain message. The path excludes the
 * context path, so the pattern sees "/api/v1/..." whatever the deployment prefix.
 */
package com.calvizo.common.interceptor.security;

import com.calvizo.common.ResultVo;

import java.io.IOException;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * v1v2method.base=true 时启用：PUT、DELETE 只允许用于 v1/v2 接口（/api/v1、/api/v2、/oapi/v1、/oapi/v2 下），其余路径只接受 GET、POST、HEAD。
 */
public class VersionMethodSecurityHandler extends SecurityHandler {

    /**
     * Requires a slash after the version: "/api/v1/x" matches, but "/api/v1" and "/api/v10/x" do
     * not.
     */
    private static final Pattern V1V2_PATH = Pattern.compile("^/(api|oapi)/v[12]/.*");

    @Override
    protected boolean check(HttpServletRequest request, HttpServletResponse response, Object handler) throws IOException {
        String method = request.getMethod();
        // The comparison is exact and case-sensitive.
        if (!"PUT".equals(method) && !"DELETE".equals(method)) {
            return true;
        }
        if (V1V2_PATH.matcher(path(request)).matches()) {
            return true;
        }
        return refuse(response, HttpServletResponse.SC_METHOD_NOT_ALLOWED,
                new ResultVo<>(HttpServletResponse.SC_METHOD_NOT_ALLOWED, "Method not allowed"));
    }
}
