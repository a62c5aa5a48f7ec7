/*
 * Answers every covered path with 404 and the HTTP_STATUS_404 result, so blocked pages look
 * absent. Uncovered paths pass through the base class untouched.
 */
package com.calvizo.common.interceptor.security;

import com.calvizo.common.ResultStatus;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 屏蔽的页面（接口文档页）一律回 404
 */
public class SimpleUri404Handler extends SecurityHandler {

    @Override
    protected boolean check(HttpServletRequest request, HttpServletResponse response, Object handler) throws IOException {
        return refuse(response, HttpServletResponse.SC_NOT_FOUND, ResultStatus.HTTP_STATUS_404);
    }
}
