/*
 * Servlet filter that replaces the request with a BodyHttpRequestWrapper only for non-GET,
 * non-OPTIONS requests whose Content-Type mentions application/json, and passes every other
 * request unchanged down the chain. Multipart requests are tested first, so they are never
 * wrapped.
 */
package com.calvizo.common.filter;

import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import com.calvizo.common.base.BodyHttpRequestWrapper;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.annotation.WebFilter;
import javax.servlet.http.HttpServletRequest;

import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

/**
 * Wrapper filter，getBody() can be called multiple times
 */
@Component
@WebFilter(urlPatterns = {"/**"},filterName = "BodyHttpRequestFilter")
@Order(2)
public class BodyHttpRequestFilter implements Filter {
    Log log = LogFactory.get(this.getClass());

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
    	HttpServletRequest httpServletRequest = (HttpServletRequest) servletRequest;
    	// The header may be null when the client sends no Content-Type. Every branch that reads it
    	// checks for null first, so such a request falls through to the method checks and, if it
    	// is not GET or OPTIONS, reaches the unwrapped final branch.
    	String multipartStr = httpServletRequest.getHeader("Content-Type");
        if (multipartStr != null && multipartStr.contains("multipart/form-data")) {
            // cannot be wrapper
            filterChain.doFilter(servletRequest, servletResponse);
        } else if ("OPTIONS".equals(httpServletRequest.getMethod())){
        	filterChain.doFilter(servletRequest, servletResponse);
        }else if("GET".equals(httpServletRequest.getMethod())){
        	filterChain.doFilter(servletRequest, servletResponse);
        }else if (multipartStr != null && multipartStr.contains("application/json")){
        	ServletRequest requestWrapper = new BodyHttpRequestWrapper((HttpServletRequest) servletRequest);
        	filterChain.doFilter(requestWrapper, servletResponse);
        } else {
        	filterChain.doFilter(servletRequest, servletResponse);
        }
    }

    @Override
    public void destroy() {
    }
}
