/*
 * Authenticates a console request by looking up its accesstoken header in Redis and comparing the
 * stored value with the user header. A blank token, an unknown token and a user mismatch each end
 * in 401, and each has its own result code. Only a full match returns true. The Redis template is
 * taken from the Spring context the first time it is needed.
 */
package com.calvizo.common.interceptor.security;

import com.calvizo.common.ResultStatus;
import com.calvizo.common.util.SpringUtils;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.springframework.data.redis.core.StringRedisTemplate;

/**
 * 控制台鉴权：请求头 accesstoken 必须是登录网关签发的令牌（Redis 键 signin:token:&lt;令牌&gt;，值为该令牌的 user 头），
 * 且请求头 user 必须与签发时的一致。
 */
public class OAuthSecurityHandler extends SecurityHandler {

    /** 登录网关写入的令牌键前缀 */
    public static final String TOKEN_KEY_PREFIX = "signin:token:";

    /**
     * Stays null until redis() first runs, which then caches the bean here.
     */
    private StringRedisTemplate redisTemplate;

    @Override
    protected boolean check(HttpServletRequest request, HttpServletResponse response, Object handler) throws IOException {
        String token = request.getHeader("accesstoken");
        if (StringUtils.isBlank(token)) {
            return refuse(response, HttpServletResponse.SC_UNAUTHORIZED, ResultStatus.TOKEN_NOT_EXITS);
        }
        // A null value means the key was never written or has already expired.
        String user = redis().opsForValue().get(TOKEN_KEY_PREFIX + token);
        if (null == user) {
            return refuse(response, HttpServletResponse.SC_UNAUTHORIZED, ResultStatus.ACCESSTOKEN_INVALID_LOGIN);
        }
        // The comparison is called on the stored value, so a missing user header (null) fails
        // equals and is refused rather than throwing.
        if (!user.equals(request.getHeader("user"))) {
            return refuse(response, HttpServletResponse.SC_UNAUTHORIZED, ResultStatus.UNAUTHORIZED);
        }
        return true;
    }

    /**
     * Looks the template up only while the field is still null, then reuses it.
     */
    private StringRedisTemplate redis() {
        if (null == redisTemplate) {
            redisTemplate = SpringUtils.getBean(StringRedisTemplate.class);
        }
        return redisTemplate;
    }
}
