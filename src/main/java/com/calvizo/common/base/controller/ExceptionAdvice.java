/*
 * Turns exceptions thrown from controller handlers into ResultVo JSON bodies, with one handler per
 * exception family and a catch-all for Exception. Spring picks the handler for the most specific
 * matching type. For example, HttpMessageNotReadableException reaches its own handler, not the
 * HttpMessageConversionException one it extends. Most handlers answer HTTP 200 with the error code
 * in the body. Missing parameters, repeated submissions, ValidateException and
 * MethodArgumentNotValidException answer 400. The four validation-related handlers also rotate a
 * form token on AJAX requests: a new UUID is stored in the session as "tokenForm" and echoed in
 * the X-Refresh-Token-Form header. Field details are reduced to the first error by extractMsg or
 * getJsonMappingException.
 */
package com.calvizo.common.base.controller;

import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.exc.InvalidFormatException;
import com.fasterxml.jackson.databind.exc.UnrecognizedPropertyException;
import com.calvizo.common.ResultStatus;
import com.calvizo.common.ResultVo;
import com.calvizo.common.exception.BizException;
import com.calvizo.common.exception.ISearchException;
import com.calvizo.common.exception.RepeatedSubmitFormException;
import com.calvizo.common.exception.ValidateException;
import com.calvizo.common.util.WebUtil;
import com.calvizo.config.FileSizeConfig;

import java.util.List;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.validation.ConstraintViolationException;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.HttpMessageConversionException;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.validation.BindException;
import org.springframework.validation.BindingResult;
import org.springframework.validation.FieldError;
import org.springframework.web.bind.MethodArgumentNotValidException;
import org.springframework.web.bind.MissingServletRequestParameterException;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.multipart.MaxUploadSizeExceededException;

/**
 * <p>全局异常处理</p>
 */
@ControllerAdvice
public class ExceptionAdvice{
    
    Log log = LogFactory.get(ExceptionAdvice.class);
    
    /**
     * 文件大小配置
     */
    @Autowired
    private FileSizeConfig fileSizeConfig;
    
    
    /**
     * <p>处理业务基础异常</p>
     *
     * @param ex
     * @return {@link ResponseEntity <ResultVo< ?>>}
     */
    @ExceptionHandler(ISearchException.class)
    public ResponseEntity<ResultVo<?>> handleBaseException(final ISearchException ex) {
        // Both branches log the message at warn level. Only codes other than COMMTOKEN_INVALID
        // also log the exception at debug level.
        if(ex.getCode() == ResultStatus.COMMTOKEN_INVALID.getCode()){
            log.warn(ex.getMsg());
        }else{
            log.warn(ex.getMsg());
            log.debug(ex);
        }
        // The body carries getMessage() while the log uses getMsg(), and the data field is null.
        return ResponseEntity.status(HttpStatus.OK).body(new ResultVo<>(ex.getCode(), ex.getMessage(), null));
    }
    
    /**
     * 处理上传文件超出大小限制
     *
     * @param ex MaxUploadSizeExceededException
     * @return ResponseEntity
     */
    @ExceptionHandler({MaxUploadSizeExceededException.class})
    public ResponseEntity<ResultVo> handleMaxUploadSizeExceededException(MaxUploadSizeExceededException ex) {
        // The reply is HTTP 200 with an explicit JSON content type. Its message is the
        // MAX_FILE_UPLOAD_SIZE_EXCEEDED text with the configured limit appended.
        log.warn("\u8d85\u51fa\u6587\u4ef6\u5927\u5c0f\u9650\u5236\u5f02\u5e38 : {}", fileSizeConfig.getMaxFileSize());
        HttpHeaders headers = new HttpHeaders();
        headers.set("Content-Type", "application/json;charset=UTF-8");
        return ResponseEntity.ok().headers(headers)
                .body(ResultVo.error(ResultStatus.MAX_FILE_UPLOAD_SIZE_EXCEEDED.getCode(), ResultStatus.MAX_FILE_UPLOAD_SIZE_EXCEEDED.getMsg() + fileSizeConfig.getMaxFileSize()));
    }

    /**
     * <p>处理请求体不可读</p>
     *
     * @param ex
     * @return {@link ResponseEntity <ResultVo< ?>>}
     */
    @ExceptionHandler(HttpMessageNotReadableException.class)
    public ResponseEntity<ResultVo<?>> handleBaseException(final HttpMessageNotReadableException ex) {
        // Any unreadable request body maps to INVALID_PARAM with no field detail.
        log.warn(ex.getMessage());
        log.debug(ex);
        return ResponseEntity.status(HttpStatus.OK).body(ResultVo.error(ResultStatus.INVALID_PARAM));
    }
    
    /**
     * <p>处理业务异常</p>
     *
     * @param ex
     * @return {@link ResponseEntity <ResultVo< ?>>}
     */
    @ExceptionHandler(BizException.class)
    public ResponseEntity<ResultVo<?>> handleBizException(final BizException ex) {
        // Handled in the same shape as ISearchException: the exception's own code and message, and
        // no data.
        log.warn(ex.getMsg());
        log.debug(ex);
        return ResponseEntity.status(HttpStatus.OK).body(new ResultVo<>(ex.getCode(), ex.getMessage(), null));
    }
    
    /**
     * <p>处理其余异常</p>
     *
     * @param request
     * @param ex
     * @return {@link ResponseEntity <ResultVo< ?>>}
     */
    @ExceptionHandler(Exception.class)
    public ResponseEntity<ResultVo<?>> handleAllException(HttpServletRequest request, Exception ex) {
        // Reached only when no more specific handler matches. The client gets the generic FAIL
        // result, and the detail appears only in the logs.
        log.warn(ex.getMessage());
        log.debug(ex);
        
        return ResponseEntity.status(HttpStatus.OK).body(ResultVo.error(ResultStatus.FAIL));
        
    }
    
    /**
     * <p>处理缺少请求参数</p>
     *
     * @param ex
     * @return {@link ResponseEntity <ResultVo< ?>>}
     */
    @ExceptionHandler(MissingServletRequestParameterException.class)
    public ResponseEntity<ResultVo<?>> handleMissingServletRequestParameterException(final MissingServletRequestParameterException ex) {
        log.warn(ex.getMessage());
        log.debug(ex);
        // One of the few handlers that sets HTTP 400 instead of 200.
        return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(ResultVo.error(ResultStatus.INVALID_PARAM));
    }
    
    /**
     * <p>处理表单重复提交</p>
     *
     * @param request
     * @param response
     * @return
     */
    @ExceptionHandler({RepeatedSubmitFormException.class})
    public ResponseEntity<ResultVo<?>> handleBindExceptionException(final RepeatedSubmitFormException ex, final HttpServletRequest request, final HttpServletResponse response) {
        log.warn(ex.getMessage());
        log.debug(ex);
        // Uses the exception's own code and message with the two-argument ResultVo, so no data is
        // returned.
        return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(new ResultVo<>(ex.getCode(), ex.getMsg()));
    }
    
    /**
     * <p>处理校验异常</p>
     *
     * @param ex
     * @param request
     * @return
     */
    @ExceptionHandler(ValidateException.class)
    public ResponseEntity<ResultVo<?>> handleConstraintViolationException(final ValidateException ex, final HttpServletRequest request, final HttpServletResponse response) {
        // The token is rotated only for AJAX requests. getSession(false) means no session is
        // created, so without an existing session nothing is set.
        if (WebUtil.isAjaxRequest(request)) {
            String uuid = UUID.randomUUID().toString();
            HttpSession session = request.getSession(false);
            if (null != session) {
                session.setAttribute("tokenForm", uuid);
                response.setHeader("X-Refresh-Token-Form", uuid);
            }
        }
        log.warn(" code:{} msg:{} errors{} ", ex.getCode(), ex.getMsg(), ex.getErrors());
        // The validation errors are returned as the data field with status 400.
        return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(new ResultVo<>(ex.getCode(), ex.getMsg(), ex.getErrors()));
    }

    /**
     * <p>处理参数绑定异常</p>
     *
     * @param ex
     * @param request
     * @param response
     * @return {@link ResponseEntity <ResultVo< ?>>}
     */
    @ExceptionHandler({BindException.class})
    public ResponseEntity<ResultVo<?>> handleBindExceptionException(final BindException ex, final HttpServletRequest request, final HttpServletResponse response) {
        if (WebUtil.isAjaxRequest(request)) {
            String uuid = UUID.randomUUID().toString();
            HttpSession session = request.getSession(false);
            if (null != session) {
                session.setAttribute("tokenForm", uuid);
                response.setHeader("X-Refresh-Token-Form", uuid);
            }

        }
        // Unlike the other validation handlers, a binding failure answers 200, with only the first
        // field error.
        return ResponseEntity.status(HttpStatus.OK).body(extractMsg(ex.getBindingResult()));
    }

    /**
     * 处理 json 转换异常
     *
     * @param ex HttpMessageConversionException
     * @return ResponseEntity
     */
    @ExceptionHandler({HttpMessageConversionException.class})
    public ResponseEntity<ResultVo> handleHttpMessageConversionException(HttpMessageConversionException ex, HttpServletRequest request, HttpServletResponse response) {
        // The Jackson cause decides the message: a wrongly typed value gives the type-illegal
        // text, and an unknown JSON property gives the not-required text. Both carry the
        // VALIDATION_PARAMETER_TYPE_ILLEGAL code. Any other cause returns the localized exception
        // message directly.
        if (ex.getCause() instanceof InvalidFormatException) {
            InvalidFormatException  propertyException = (InvalidFormatException)ex.getCause();
            String errrMsg = ResultStatus.VALIDATION_PARAMETER_TYPE_ILLEGAL.getMsg();
            return getJsonMappingException(propertyException.getPath(),errrMsg);
        }

        if(ex.getCause() instanceof UnrecognizedPropertyException){
            UnrecognizedPropertyException  propertyException = (UnrecognizedPropertyException)ex.getCause();
            String errrMsg = ResultStatus.PARAMETER_NOT_REQUIRED.getMsg();
            return getJsonMappingException(propertyException.getPath(),errrMsg);
        }

        return ResponseEntity.status(HttpStatus.OK).body(ResultVo.error(ex.getLocalizedMessage()));

    }

    /**
     * <p>按出错字段生成错误响应</p>
     *
     * @param references
     * @param errrMsg
     * @return {@link ResponseEntity < ResultVo>}
     */
    private ResponseEntity<ResultVo> getJsonMappingException(List<JsonMappingException.Reference> references, String errrMsg) {
        if (CollectionUtils.isNotEmpty(references)) {
            // Jackson's path runs from the root, so for {"user":{"age":"x"}} the path is [user,
            // age] and the message begins with "user".
            JsonMappingException.Reference fe = references.get(0);
            String msg = fe.getFieldName() + " " + errrMsg;
            return ResponseEntity.status(HttpStatus.OK).body(ResultVo.error(ResultStatus.VALIDATION_PARAMETER_TYPE_ILLEGAL.getCode(), msg));
        }
        // An empty path cannot name a field, so the generic VALIDATION_FAIL result is used.
        return ResponseEntity.status(HttpStatus.OK).body(ResultVo.error(ResultStatus.VALIDATION_FAIL));
    }

    /**
     * <p>处理方法参数校验异常</p>
     *
     * @param ex
     * @param request
     * @return
     */
    @ExceptionHandler(MethodArgumentNotValidException.class)
    public ResponseEntity<ResultVo<?>> handleMethodArgumentException(final MethodArgumentNotValidException ex, final HttpServletRequest request, final HttpServletResponse response) {
        if (WebUtil.isAjaxRequest(request)) {
            String uuid = UUID.randomUUID().toString();
            HttpSession session = request.getSession(false);
            if (null != session) {
                session.setAttribute("tokenForm", uuid);
                response.setHeader("X-Refresh-Token-Form", uuid);
            }
        }
        return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(extractMsg(ex.getBindingResult()));
    }

    /**
     * <p>处理约束校验异常</p>
     *
     * @param ex
     * @param request
     * @return
     */
    @ExceptionHandler(ConstraintViolationException.class)
    public ResponseEntity<ResultVo<?>> handleConstraintViolationException(final ConstraintViolationException ex, final HttpServletRequest request, final HttpServletResponse response) {
        // The exception is wrapped to reuse ValidateException's code, message and error list.
        // Unlike the ValidateException handler, this one replies 200.
        ValidateException vex = new ValidateException(ex);
        if (WebUtil.isAjaxRequest(request)) {
            String uuid = UUID.randomUUID().toString();
            HttpSession session = request.getSession(false);
            if (null != session) {
                session.setAttribute("tokenForm", uuid);
                response.setHeader("X-Refresh-Token-Form", uuid);
            }
        }
        log.warn(" code:{} msg:{} errors{} ", vex.getCode(), vex.getMsg(), vex.getErrors());


        return ResponseEntity.status(HttpStatus.OK).body(new ResultVo<>(vex.getCode(), vex.getMsg(), vex.getErrors()));
    }



    /***
     * <p>提取第一个字段错误信息</p>
     *
     * @param bindingResult
     * @return
     */
    private ResultVo extractMsg(BindingResult bindingResult) {
        // This fresh ValidateException only supplies the default code and message.
        ValidateException vex = new ValidateException();
        if (bindingResult.hasFieldErrors()) {
            List<FieldError> errors = bindingResult.getFieldErrors();
            if (!errors.isEmpty()) {
                FieldError fieldError = errors.get(0);
                // A binding failure means the value could not be converted. For example, age="abc"
                // for a numeric field yields "age" followed by the type-illegal message. Otherwise
                // the constraint's default message is returned.
                if (fieldError.isBindingFailure()) {
                    log.warn("\u65b9\u6cd5\u53c2\u6570\u65e0\u6548\u5f02\u5e38 {} {}", fieldError.getField(), "\u53c2\u6570\u7c7b\u578b\u4e0d\u5408\u6cd5");
                    return ResultVo.error(vex.getCode(), fieldError.getField() + ResultStatus.VALIDATION_PARAMETER_TYPE_ILLEGAL.getMsg());
                }
                log.warn("\u65b9\u6cd5\u53c2\u6570\u65e0\u6548\u5f02\u5e38 {}", fieldError.getField(), fieldError.getDefaultMessage());
                return ResultVo.error(vex.getCode(), errors.get(0).getDefaultMessage());
            }
        }
        // Reached when there are only global errors and no field errors.
        return ResultVo.error(vex.getCode(), vex.getMsg());
    }
    
    
}
