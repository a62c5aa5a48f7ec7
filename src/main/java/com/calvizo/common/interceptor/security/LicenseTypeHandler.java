/*
 * Lets a request pass only while LicenseCache reports the platform licence active; otherwise
 * answers 403 with NO_LICENSE.
 */
package com.calvizo.common.interceptor.security;

import com.calvizo.common.ResultStatus;
import com.calvizo.common.base.sys.license.LicenseCache;
import com.calvizo.common.util.SpringUtils;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 开放接口的许可控制：没有有效的平台许可时拒绝（许可导入除外，见 SecurityInterceptor），与控制台无许可时只提供许可页一致。
 */
public class LicenseTypeHandler extends SecurityHandler {

    @Override
    protected boolean check(HttpServletRequest request, HttpServletResponse response, Object handler) throws IOException {
        if (SpringUtils.getBean(LicenseCache.class).platIsActive()) {
            return true;
        }
        return refuse(response, HttpServletResponse.SC_FORBIDDEN, ResultStatus.NO_LICENSE);
    }
}
