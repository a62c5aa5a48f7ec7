/*
 * Checks the timestamp window first, then recomputes the signature and compares it with the
 * header; either failure is refused with 401.
 */
package com.calvizo.common.interceptor.security;

import com.calvizo.common.ResultStatus;
import com.calvizo.signature.Signature;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * 接口请求签名校验（signature.api 为 false 时不启用）：请求头 timestamp 为调用时刻（毫秒），与服务器时间相差不得超过
 * 5 分钟；请求头 signature 为 {@link Signature} 对请求参数、令牌与 timestamp 的签名。令牌：/oapi 为请求头 accesstoken，
 * 其余（/api、/assistant）为请求头 commtoken。
 */
public class ApiSignatureSecurityHandler extends SecurityHandler {

    /** 时间戳有效期（毫秒） */
    public static final long TIMESTAMP_VALIDITY = 5 * 60 * 1000L;

    @Override
    protected boolean check(HttpServletRequest request, HttpServletResponse response, Object handler) throws IOException {
        String timestamp = request.getHeader("timestamp");
        // A missing or non-numeric timestamp parses as 0 and fails; timestamps up to 5 minutes in
        // the future also pass.
        if (Math.abs(System.currentTimeMillis() - NumberUtils.toLong(timestamp, 0L)) > TIMESTAMP_VALIDITY) {
            return refuse(response, HttpServletResponse.SC_UNAUTHORIZED, ResultStatus.EXPIRED);
        }
        String tokenName = path(request).startsWith("/oapi/") ? "accesstoken" : "commtoken";
        String expected = Signature.of(request, tokenName, request.getHeader(tokenName), timestamp).sign();
        // Ignores case and surrounding whitespace in the header; a missing header becomes empty
        // and fails.
        if (!expected.equalsIgnoreCase(StringUtils.trimToEmpty(request.getHeader("signature")))) {
            return refuse(response, HttpServletResponse.SC_UNAUTHORIZED, ResultStatus.UNAUTHORIZED);
        }
        return true;
    }
}
