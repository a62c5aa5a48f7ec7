package com.calvizo.common.interceptor.security;

import com.calvizo.common.ResultStatus;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Placeholder until the API request signature (headers timestamp and signature) is built (a later issue fills this
 * class): it cannot yet check a signature, so it refuses every request it covers.
 */
public class ApiSignatureSecurityHandler extends SecurityHandler {

    @Override
    protected boolean check(HttpServletRequest request, HttpServletResponse response, Object handler) throws IOException {
        return refuse(response, HttpServletResponse.SC_UNAUTHORIZED, ResultStatus.UNAUTHORIZED);
    }
}
