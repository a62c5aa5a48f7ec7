/*
 * Refuses every covered request with 401 and UNAUTHORIZED without inspecting it. Only the path
 * patterns decide which requests that is.
 */
package com.calvizo.common.interceptor.security;

import com.calvizo.common.ResultStatus;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 控制台请求签名。SecurityInterceptor 固定不启用它（isSignBase="false"），程序也未定义控制台的签名算法，
 * 所以它不能校验任何请求：覆盖到的请求一律拒绝。
 */
public class SignatureSecurityHandler extends SecurityHandler {

    @Override
    protected boolean check(HttpServletRequest request, HttpServletResponse response, Object handler) throws IOException {
        return refuse(response, HttpServletResponse.SC_UNAUTHORIZED, ResultStatus.UNAUTHORIZED);
    }
}
