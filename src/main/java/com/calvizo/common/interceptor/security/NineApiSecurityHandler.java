/*
 * Refuses every covered request with 401 and the UNAUTHORIZED result without reading it. Requests
 * outside its path patterns never reach check, because SecurityHandler.isSecurity lets them pass
 * first.
 */
package com.calvizo.common.interceptor.security;

import com.calvizo.common.ResultStatus;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 9.x 接口（/rapi/call.action、/wservice.action）的签名/时间戳校验。SecurityInterceptor 固定不启用它（isSignBase="false"），
 * 程序中也没有这些接口的签名算法，所以它不能校验任何请求：覆盖到的请求一律拒绝。
 */
public class NineApiSecurityHandler extends SecurityHandler {

    @Override
    protected boolean check(HttpServletRequest request, HttpServletResponse response, Object handler) throws IOException {
        // refuse writes the JSON body and returns false, so the chain stops here.
        return refuse(response, HttpServletResponse.SC_UNAUTHORIZED, ResultStatus.UNAUTHORIZED);
    }
}
