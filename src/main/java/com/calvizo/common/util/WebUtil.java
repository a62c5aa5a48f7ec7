package com.calvizo.common.util;

import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpResponse;
import cn.hutool.http.HttpUtil;
import cn.hutool.http.Method;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import javax.servlet.http.HttpServletRequest;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;

/**
 * HTTP helpers.
 */
public class WebUtil {

    /**
     * In milliseconds, as hutool's timeout expects: 30 seconds.
     */
    private static final int TIMEOUT = 30000;

    /** True for an XMLHttpRequest or a request that accepts JSON. */
    public static boolean isAjaxRequest(HttpServletRequest request) {
        // Header names are case-insensitive in the servlet API, so "accept" also finds "Accept".
        String accept = request.getHeader("accept");
        // A plain substring check: "application/json" anywhere in a list of accepted types is
        // enough.
        return "XMLHttpRequest".equalsIgnoreCase(request.getHeader("X-Requested-With"))
                || (accept != null && accept.contains("application/json"));
    }

    /** POSTs the JSON and returns the response body. */
    public static String sendPostRequest(String url, String json) {
        return HttpRequest.post(url).body(json, "application/json;charset=UTF-8").timeout(TIMEOUT).execute().body();
    }

    /**
     * Sends a request ("get", "post", "put", "delete" ...) with the headers, the query parameters (may be null)
     * and the body. Returns {"code": HTTP status, "result": the body, parsed when it is JSON}.
     */
    public static JSONObject executeRequest(String url, String method, Map<String, String> headers,
                                            Map<String, Object> params, String body, int timeoutMs) {
        // Parameters are URL-encoded in UTF-8 and appended as a query string. With none, the URL
        // is used as given.
        String target = params == null || params.isEmpty() ? url : HttpUtil.urlWithForm(url, params, StandardCharsets.UTF_8, true);
        // Locale.ROOT keeps "delete" upper-casing to "DELETE" in any locale. An unknown name makes
        // Method.valueOf throw IllegalArgumentException.
        HttpRequest request = HttpUtil.createRequest(Method.valueOf(method.toUpperCase(Locale.ROOT)), target).timeout(timeoutMs);
        if (headers != null) {
            headers.forEach(request::header);
        }
        if (body != null) {
            request.body(body);
        }
        // try-with-resources closes the response after the body has been read.
        try (HttpResponse response = request.execute()) {
            String text = response.body();
            JSONObject result = new JSONObject();
            result.put("code", response.getStatus());
            Object parsed;
            try {
                parsed = JSON.parse(text);
            } catch (Exception e) {
                parsed = text;
            }
            // Text that is not JSON is kept as a string. If parsing gives null, the raw text is
            // stored instead.
            result.put("result", parsed == null ? text : parsed);
            return result;
        }
    }
}
