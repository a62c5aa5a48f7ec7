/*
 * Serves the servlet error path by reading the error attributes Spring Boot recorded for the
 * failed request. It logs the caller's address with the status, path and formatted time, then
 * turns the status into a ResultVo body. A known status other than 404 keeps its HTTP code and
 * reason phrase; every other case answers 200 with the 404 result.
 */
package com.calvizo.common.base.controller;

import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import com.calvizo.common.ResultStatus;
import com.calvizo.common.ResultVo;
import com.calvizo.common.util.DateUtils;

import java.util.Date;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.web.servlet.error.AbstractErrorController;
import org.springframework.boot.web.error.ErrorAttributeOptions;
import org.springframework.boot.web.servlet.error.ErrorAttributes;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * <p>全局错误处理</p>
 */
@Controller
public class GlobalErrorController extends AbstractErrorController {

    private final Log log = LogFactory.get(GlobalErrorController.class);

    private static final String ERROR_PATH = "/error";

    @Autowired
    public GlobalErrorController(ErrorAttributes errorAttributes){
        super(errorAttributes);
    }

    @RequestMapping(ERROR_PATH)
    public ResponseEntity<?> error(HttpServletRequest request) {
        // Default options leave out the optional attributes such as the exception, message and
        // stack trace, so only basics like status, timestamp and path are read.
        ErrorAttributeOptions options = ErrorAttributeOptions.defaults();
        Map<String, Object> errorAttributes = getErrorAttributes(request, options);
        Integer status = (Integer) errorAttributes.get("status");
        String timestamp = DateUtils.formatDate((Date)errorAttributes.get("timestamp"));
        String path = (String) errorAttributes.get("path");
        log.warn("\u8bf7\u6c42\u8005{}\uff0c\u8bf7\u6c42\u5730\u5740\u4e0d\u5b58\u5728: status = {}, path = {}, time = {}", request.getRemoteAddr(), status, path, timestamp);
        // resolve returns null for a code with no HttpStatus constant, e.g. 299, which then falls
        // through to the 404 reply.
        HttpStatus httpStatus = status == null ? null : HttpStatus.resolve(status);
        if (httpStatus != null && httpStatus != HttpStatus.NOT_FOUND) {
            return ResponseEntity.status(httpStatus).body(new ResultVo<>(status, httpStatus.getReasonPhrase()));
        }
        // Reached for 404, for an unresolved code or for a missing status: the client sees HTTP
        // 200 with ResultStatus.HTTP_STATUS_404 in the body.
        return ResponseEntity.ok(new ResultVo<>(ResultStatus.HTTP_STATUS_404));
    }

    /**
     * Exposes the mapped error path as a static value.
     */
    public static String getErrorPath() {
        return ERROR_PATH;
    }
}
