/*
 * Base class for the security chain's handlers. Include and exclude Ant patterns are collected
 * through chained builder calls. isSecurity then tests the request path, with the context path
 * removed, against those patterns, and only covered requests reach the subclass's check.
 * Subclasses reject through the shared refuse helpers, which set the status, write the JSON body
 * and report false so the caller can stop. The pattern lists are plain ArrayLists, so they are
 * meant to be filled before requests are served.
 */
package com.calvizo.common.interceptor.security;

import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import com.alibaba.fastjson.JSON;
import com.calvizo.common.IResultCode;
import com.calvizo.common.ResultVo;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.util.AntPathMatcher;
import org.springframework.util.PathMatcher;

/**
 * 安全链中的一环：只作用于 addPathPatterns 命中且 excludePathPatterns 未命中的请求（Ant 路径，不含 context path），
 * 其余请求直接放行。拒绝时写出 ResultVo JSON 并返回 false。
 */
public abstract class SecurityHandler {

    /**
     * getClass() runs on the actual instance, so the logger is named after the concrete subclass.
     */
    protected final Log log = LogFactory.get(getClass());

    /**
     * A single matcher, shared by every handler instance.
     */
    private static final PathMatcher PATH_MATCHER = new AntPathMatcher();

    private final List<String> includePatterns = new ArrayList<>();

    private final List<String> excludePatterns = new ArrayList<>();

    /**
     * Appends to any earlier patterns instead of replacing them, and returns this so calls can be
     * chained.
     */
    public SecurityHandler addPathPatterns(String... patterns) {
        includePatterns.addAll(Arrays.asList(patterns));
        return this;
    }

    public SecurityHandler excludePathPatterns(String... patterns) {
        excludePatterns.addAll(Arrays.asList(patterns));
        return this;
    }

    /**
     * @return true 放行；false 已拒绝并写出响应
     */
    public boolean isSecurity(HttpServletRequest request, HttpServletResponse response, Object handler) throws IOException {
        // Short-circuits: for an uncovered path check is never called, so subclasses only ever see
        // requests inside their patterns.
        return !covers(path(request)) || check(request, response, handler);
    }

    /**
     * 对本处理器覆盖的请求做校验
     */
    protected abstract boolean check(HttpServletRequest request, HttpServletResponse response, Object handler) throws IOException;

    protected boolean covers(String path) {
        return includePatterns.stream().anyMatch(p -> PATH_MATCHER.match(p, path))
                && excludePatterns.stream().noneMatch(p -> PATH_MATCHER.match(p, path));
    }

    protected static String path(HttpServletRequest request) {
        String uri = request.getRequestURI();
        String contextPath = request.getContextPath();
        // Example: URI "/app/api/x" with context path "/app" gives "/api/x". With the root context
        // "" the URI is returned whole.
        return null != contextPath && uri.startsWith(contextPath) ? uri.substring(contextPath.length()) : uri;
    }

    protected boolean refuse(HttpServletResponse response, int httpStatus, IResultCode resultCode) throws IOException {
        return refuse(response, httpStatus, new ResultVo<>(resultCode));
    }

    /**
     * Writes the body as UTF-8 bytes and flushes, which commits the response. Returning false lets
     * subclasses write "return refuse(...)" to end their check.
     */
    protected boolean refuse(HttpServletResponse response, int httpStatus, ResultVo<?> body) throws IOException {
        response.setStatus(httpStatus);
        response.setContentType("application/json;charset=UTF-8");
        response.getOutputStream().write(JSON.toJSONString(body).getBytes(StandardCharsets.UTF_8));
        response.flushBuffer();
        return false;
    }
}
