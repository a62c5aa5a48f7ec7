package com.calvizo.common.interceptor.security;

import com.calvizo.common.ResultStatus;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Placeholder until the licence check of the open API is built (a later issue fills this class, with the licence
 * cache): it cannot yet check the licence, so it refuses every request it covers.
 */
public class LicenseTypeHandler extends SecurityHandler {

    @Override
    protected boolean check(HttpServletRequest request, HttpServletResponse response, Object handler) throws IOException {
        return refuse(response, HttpServletResponse.SC_FORBIDDEN, ResultStatus.NO_LICENSE);
    }
}
