/*
 * Records an operation-log row for each method annotated with @OperateLog: one after a normal
 * return and one after an exception. Both advices read the current thread's request, take the
 * client IP and the user from headers, drop servlet request and response arguments, serialise the
 * rest to JSON, and fill module and action labels from message keys. Description and action text
 * come first from the target's getOperaDesc and getOperaType methods, found by reflection. Any
 * Exception while building or saving the log is caught and logged, so logging does not change the
 * intercepted call's result or exception.
 */
package com.calvizo.common.aop;

import cn.hutool.core.codec.Base64;
import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONUtil;

import com.alibaba.fastjson.JSONObject;
import com.calvizo.common.ResultStatus;
import com.calvizo.common.ResultVo;
import com.calvizo.common.exception.ISearchException;
import com.calvizo.common.operationLog.OperateLog;
import com.calvizo.common.util.DateUtils;
import com.calvizo.common.util.SpringUtils;
import com.calvizo.config.i18n.I18nKeyEnums;
import com.calvizo.rpa.model.OperationLog;
import com.calvizo.rpa.service.OperationLogService;
import com.calvizo.sauth.model.vo.UserDetailsVo;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.Signature;
import org.aspectj.lang.annotation.AfterThrowing;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.reflect.MethodSignature;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.annotation.Order;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * 日志切面
 */
@Aspect
@Component
@Order(3)
public class LogAspect extends BaseAspect {

    /**
     * 获取指定字段方法
     */
    public static final String METHOD_GET_OPERA_DESC = "getOperaDesc";

    /**
     * 获取指定字段方法
     */
    public static final String METHOD_GET_OPERA_TYPE = "getOperaType";
    @Autowired
    private OperationLogService logService;

    /**
     * 添加日志切点
     */
    @Pointcut("@annotation(com.calvizo.common.operationLog.OperateLog)")
    public void operaLogCut() {
    }

    /**
     * 操作成功，添加日志记录
     *
     * @param point 切点
     * @return 结果
     * @throws Throwable 异常信息
     */
    @Around("operaLogCut()")
    public Object doAroundLog(ProceedingJoinPoint point) throws Throwable {
        //执行方法
        Object result = point.proceed();

        // Everything after proceed() is wrapped so a logging failure is swallowed and the business
        // result is still returned. Outside a web request, requireNonNull throws, and that also
        // lands in this catch.
        try {
            //http请求信息
            HttpServletRequest request = ((ServletRequestAttributes) Objects.requireNonNull(RequestContextHolder.getRequestAttributes())).getRequest();

            //方法上的注解
            MethodSignature methodSignature = (MethodSignature) point.getSignature();
            Method method = methodSignature.getMethod();

            //ip地址
            String ip = getRealIp(request);
            //获取用户信息
            UserDetailsVo userInfo = getUserInfo(request);
            // 获取方法入参
            Object[] args = point.getArgs() != null ? point.getArgs() : new Object[1];
            // Servlet request and response objects are filtered out before the arguments are
            // serialised. If getArgs() is null, a one-element array is used, so the list then
            // holds a single null.
            List<Object> objectList = new ArrayList<>();
            for (Object arg : args) {
                if (!(arg instanceof HttpServletResponse) && !(arg instanceof HttpServletRequest)) {
                    objectList.add(arg);
                }
            }

            //注解中的模块和类型
            OperateLog annotation = method.getAnnotation(OperateLog.class);
            // Module and type feed only the message-key lookups below. The module key is always
            // looked up; the type key is used only when the target returns no action text.
            OperateLog.Module module = annotation.module();
            OperateLog.Type type = annotation.type();

            //反射加入的方法
            Object instance = point.getTarget();
            // getMethod requires the target class to expose public no-argument getOperaDesc and
            // getOperaType methods. If either is missing, NoSuchMethodException is caught below
            // and no log row is written.
            Method descMethod = instance.getClass().getMethod(METHOD_GET_OPERA_DESC);
            Object descObj = descMethod.invoke(instance);
            String operaDesc = descObj != null ? descObj.toString() : null;
            Method typeMethod = instance.getClass().getMethod(METHOD_GET_OPERA_TYPE);
            Object typeObj = typeMethod.invoke(instance);
            // A null from getOperaType falls back to the localized label whose key is the
            // HEAD_LOG_TYPE prefix followed by type.getType().
            String operaType = typeObj == null ? SpringUtils.getMessage(I18nKeyEnums.HEAD_LOG_TYPE.getKey() + type.getType()) : typeObj.toString();

//            添加操作日志
            OperationLog log = new OperationLog();
            // userInfo is an empty UserDetailsVo when the user header is absent, so these fields
            // may be null.
            log.setOperateName(userInfo.getUserName());
            log.setBusinessModule(SpringUtils.getMessage(I18nKeyEnums.HEAD_LOG_MODULE.getKey() + module.getModule()));
            log.setOperateAction(operaType);
            log.setOrgCode(userInfo.getOrgCode());
            log.setParameter(JSONUtil.toJsonStr(objectList));
            log.setStatusDesc(operaDesc);
            log.setOperateIp(ip);
            log.setRoleId(userInfo.getRoleId());
            log.setCreateTime(DateUtils.getTimestamp());

            // 根据返回值确定操作状态，无返回值时视为成功
            ResultVo<?> vo = null;
            Signature signature = point.getSignature();
            // For a signature such as 'public void com.x.Svc.run()', splitting on spaces puts the
            // return type at index 1. Void methods are therefore logged as success without
            // inspecting any result.
            if ("void".equals(signature.toLongString().split(" ")[1])) {
                log.setStatus(ResultStatus.SUCCESS.getMsg());
            } else {
                // A ResultVo is found either directly or as the body of a ResponseEntity; any
                // other return value leaves vo null.
                if (result instanceof ResponseEntity) {
                    ResponseEntity<?> entity = (ResponseEntity<?>) result;
                    Object body = entity.getBody();
                    if (body instanceof ResultVo) {
                        vo = (ResultVo<?>) body;
                    }
                } else if (result instanceof ResultVo) {
                    vo = (ResultVo<?>) result;
                }
                if (null != vo) {
                    // Status is success only when the code equals ResultStatus.SUCCESS's code. The
                    // ResultVo message fills the description only if the target supplied none.
                    if (ResultStatus.SUCCESS.getCode() == vo.getCode()) {
                        log.setStatus(ResultStatus.SUCCESS.getMsg());
                    } else {
                        log.setStatus(ResultStatus.FAIL.getMsg());
                    }
                    if (StringUtils.isBlank(log.getStatusDesc())) {
                        log.setStatusDesc(vo.getMsg());
                    }
                } else {
                    // Non-void results that carry no ResultVo count as success, and the
                    // description defaults to the success message itself.
                    log.setStatus(ResultStatus.SUCCESS.getMsg());
                    if (StringUtils.isBlank(log.getStatusDesc())) {
                        log.setStatusDesc(log.getStatus());
                    }
                }
            }

            // 保存日志
            logService.save(log);

        } catch (Exception ex) {
            log.info(ex, "添加日志异常, e = {}", ex);
        }
        return result;
    }

    /**
     * 异常通知
     *
     * @param point 切点
     * @param e     异常信息
     */
    @AfterThrowing(throwing = "e", pointcut = "operaLogCut()")
    public void doThrowOperaLog(JoinPoint point, Throwable e) {
        try {
            //http请求信息
            HttpServletRequest request = ((ServletRequestAttributes) Objects.requireNonNull(RequestContextHolder.getRequestAttributes())).getRequest();
            //方法上的注解
            MethodSignature methodSignature = (MethodSignature) point.getSignature();
            Method method = methodSignature.getMethod();

            //ip地址
            String ip = getRealIp(request);

            //获取用户信息
            UserDetailsVo userInfo = getUserInfo(request);

            // 获取方法入参
            Object[] args = point.getArgs() != null ? point.getArgs() : new Object[1];
            // Copies all arguments, then removes the servlet objects. remove(Object) deletes the
            // first equal element on each call, so each matching argument is removed once.
            List<Object> objectList = new ArrayList<>(Arrays.asList(args));
            for (Object arg : args) {
                if (arg instanceof HttpServletResponse || arg instanceof HttpServletRequest) {
                    objectList.remove(arg);
                }
            }

            //注解中的模块和类型
            OperateLog annotation = method.getAnnotation(OperateLog.class);
            OperateLog.Module module = annotation.module();
            OperateLog.Type type = annotation.type();

            //反射加入的方法
            Object instance = point.getTarget();
            Method descMethod = instance.getClass().getMethod(METHOD_GET_OPERA_DESC);
            Object descObj = descMethod.invoke(instance);
            String operaDesc = descObj != null ? descObj.toString() : null;
            // A blank target description is replaced by the exception's message when it is an
            // ISearchException, and otherwise by the generic failure message.
            if (StringUtils.isBlank(operaDesc)) {
                if (e instanceof ISearchException) {
                    ISearchException ise = (ISearchException) e;
                    operaDesc = ise.getMsg();
                } else {
                    operaDesc = ResultStatus.FAIL.getMsg();
                }
            }
            Method typeMethod = instance.getClass().getMethod(METHOD_GET_OPERA_TYPE);
            Object typeObj = typeMethod.invoke(instance);
            String operaType = typeObj == null ? SpringUtils.getMessage(I18nKeyEnums.HEAD_LOG_TYPE.getKey() + type.getType()) : typeObj.toString();

//            添加操作日志
            OperationLog log = new OperationLog();
            log.setOperateName(userInfo.getUserName());
            log.setBusinessModule(SpringUtils.getMessage(I18nKeyEnums.HEAD_LOG_MODULE.getKey() + module.getModule()));
            log.setOperateAction(operaType);
            log.setOrgCode(userInfo.getOrgCode());
            log.setParameter(JSONUtil.toJsonStr(objectList));
            log.setOperateIp(ip);
            log.setRoleId(userInfo.getRoleId());
            log.setCreateTime(DateUtils.getTimestamp());

            // 保存日志
            log.setStatus(ResultStatus.FAIL.getMsg());
            log.setStatusDesc(operaDesc);
            logService.save(log);
        } catch (Exception ex) {
            log.info(ex, "添加日志异常, e = {}", ex);
        }
    }

    /**
     * <pre>
     * 获取真实IP地址
     * </pre>
     *
     * @param request request
     * @return
     */
    private String getRealIp(HttpServletRequest request) {
        String ip;
        if (request.getHeader("X-Real-IP") != null) {
            ip = request.getHeader("X-Real-IP");
        } else if (request.getHeader("x-forwarded-for") == null) {
            ip = request.getRemoteAddr();
        } else {
            ip = request.getHeader("x-forwarded-for");
            String[] split = ip.split(",");
            if (split.length > 0) {
                ip = split[0];
            }
        }
        if ("127.0.0.1".equals(ip)) {
            //获取本机真正的ip地址
            try {
                ip = InetAddress.getLocalHost().getHostAddress();
            } catch (Exception e) {
                log.warn(e.getMessage());
            }
        }
        return ip;
    }

    /**
     * <pre>
     * 获取登录用户
     * </pre>
     *
     * @param request HttpServletRequest
     * @return UserDetailsVo
     */
    protected UserDetailsVo getUserInfo(HttpServletRequest request) {
        // Starts from an empty object, so callers still get a value when the user header is
        // missing or blank.
        UserDetailsVo userDetailsVo = new UserDetailsVo();
        String user = request.getHeader("user");
        if (StrUtil.isNotBlank(user)) {
            // The header holds Base64-encoded JSON, which is decoded to a string and bound onto
            // UserDetailsVo. Malformed content throws, and the calling advices catch it.
            String json = Base64.decodeStr(user);
            userDetailsVo = JSONObject.parseObject(json, UserDetailsVo.class);
        }
        return userDetailsVo;
    }
}
