/*
 * Scans every value of every request parameter and refuses with 400 INVALID_PARAM at the first
 * value that looks like script. Parameter names and headers are not examined.
 */
package com.calvizo.common.interceptor.security;

import com.calvizo.common.ResultStatus;

import java.io.IOException;
import java.util.Map;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 通用字段值规则：拒绝参数值中带脚本的请求（&lt;script、javascript:、onxxx=）。
 */
public class SpecialFieldRuleSecurityHandler extends SecurityHandler {

    /**
     * Case-insensitive, and find() searches anywhere in the value. The \b means "button=" does not
     * match while "x onclick =" does. A plain value such as "one=1" also matches, because it
     * starts a word with "on".
     */
    private static final Pattern SCRIPT = Pattern.compile("(?i)(<\\s*script|javascript:|\\bon\\w+\\s*=)");

    @Override
    protected boolean check(HttpServletRequest request, HttpServletResponse response, Object handler) throws IOException {
        for (Map.Entry<String, String[]> entry : request.getParameterMap().entrySet()) {
            for (String value : entry.getValue()) {
                // A null entry inside a parameter's value array is skipped rather than tested.
                if (null != value && SCRIPT.matcher(value).find()) {
                    return refuse(response, HttpServletResponse.SC_BAD_REQUEST, ResultStatus.INVALID_PARAM);
                }
            }
        }
        return true;
    }
}
