/*
 * Binds the application.* properties and registers two interceptors on every path, in order: the
 * first sets the request's tenant and the second is SecurityInterceptor. checkClientVersion
 * compares a studio version with newClientVersion one number at a time.
 */
package com.calvizo.config;

import com.calvizo.common.context.TenantContextHolder;
import com.calvizo.common.interceptor.SecurityInterceptor;
import lombok.Data;
import org.apache.commons.lang3.StringUtils;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The application's name and version, and the web interceptors: the tenant of each request, then the security chain.
 */
@Data
@Configuration
@ConfigurationProperties(prefix = "application")
public class ApplicationConfig implements WebMvcConfigurer {

    private String description;

    private String version;

    /**
     * The first studio version whose packages carry the new package description.
     */
    private String newClientVersion;

    private final TenantProperties tenantProperties;

    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        registry.addInterceptor(new HandlerInterceptor() {
            @Override
            public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) {
                String tenantId = request.getHeader("tenantId");
                // A blank or missing tenantId header falls back to the configured default tenant.
                TenantContextHolder.setTenantId(StringUtils.isNotBlank(tenantId) ? tenantId : tenantProperties.getDefaultTenant());
                return true;
            }

            @Override
            public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex) {
                // The tenant is cleared after every request whose preHandle returned true,
                // including failed ones, so a pooled thread does not carry it into its next
                // request.
                TenantContextHolder.clear();
            }
        }).addPathPatterns("/**");
        registry.addInterceptor(new SecurityInterceptor()).addPathPatterns("/**");
    }

    /**
     * Whether a package made by this studio version is of the new kind.
     */
    public boolean checkClientVersion(String proStudio) {
        // newClientVersion must be set, because compareVersion splits it without a null check.
        return StringUtils.isNotBlank(proStudio) && compareVersion(proStudio, newClientVersion) >= 0;
    }

    private static int compareVersion(String left, String right) {
        String[] l = left.split("\\.");
        String[] r = right.split("\\.");
        // Missing parts count as 0, so 2.1 equals 2.1.0. For example, 2.10 against 2.9 compares 10
        // with 9 and returns 1.
        for (int i = 0; i < Math.max(l.length, r.length); i++) {
            int a = i < l.length ? parse(l[i]) : 0;
            int b = i < r.length ? parse(r[i]) : 0;
            if (a != b) {
                return Integer.compare(a, b);
            }
        }
        return 0;
    }

    private static int parse(String part) {
        // Non-digit characters are dropped, so "3b" reads as 3 and "rc" as 0.
        String digits = part.replaceAll("\\D", "");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }
}
