/*
 * Runs around each method annotated with NoRepeatSubmit. It hashes the access token header, the
 * request URI and the JSON of the arguments into one key, then asks RedisLock to hold that key for
 * lockTime. The method proceeds only when lockTimeOut returns true; otherwise the call is refused
 * with RepeatedSubmitFormException. Nothing here releases the key afterwards.
 */
package com.calvizo.common.aop;

import cn.hutool.crypto.SecureUtil;
import com.alibaba.fastjson.JSON;
import com.calvizo.common.exception.RepeatedSubmitFormException;
import com.calvizo.common.redis.RedisLock;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

import javax.servlet.http.HttpServletRequest;
import java.util.Arrays;

/**
 * The same call of a {@link NoRepeatSubmit} method (same caller token, URL and arguments) is refused for lockTime
 * seconds after the first one.
 */
@Aspect
@Component
public class NoRepeatSubmitAspect extends BaseAspect {

    @Autowired
    private RedisLock redisLock;

    @Around("@annotation(noRepeatSubmit)")
    public Object around(ProceedingJoinPoint point, NoRepeatSubmit noRepeatSubmit) throws Throwable {
        // currentRequestAttributes throws IllegalStateException when no request is bound, so
        // annotated methods must be called on a request thread.
        HttpServletRequest request = ((ServletRequestAttributes) RequestContextHolder.currentRequestAttributes()).getRequest();
        // Servlet request and response arguments are left out because they differ on every call
        // and are not meant for JSON serialisation.
        String args = JSON.toJSONString(Arrays.stream(point.getArgs()).filter(arg -> !(arg instanceof javax.servlet.ServletRequest)
                && !(arg instanceof javax.servlet.ServletResponse)).toArray());
        // MD5 gives a key of fixed length whatever the argument size; a missing accesstoken header
        // adds the text null to the hashed string.
        String key = "noRepeatSubmit:" + SecureUtil.md5(request.getHeader("accesstoken") + request.getRequestURI() + args);
        // lockTime is in seconds and the lock takes milliseconds, so the default of 5 becomes
        // 5000.
        if (!redisLock.lockTimeOut(key, request.getRequestURI(), noRepeatSubmit.lockTime() * 1000)) {
            log.warn("repeated submission refused: " + request.getRequestURI());
            throw new RepeatedSubmitFormException();
        }
        return point.proceed();
    }
}
