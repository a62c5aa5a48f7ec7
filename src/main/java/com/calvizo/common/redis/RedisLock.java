package com.calvizo.common.redis;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Component;

import java.util.concurrent.TimeUnit;

/**
 * A simple Redis lock: SET NX with an expiry.
 */
@Component
public class RedisLock {

    @Autowired
    private RedisTemplate<String, Object> redisTemplate;

    /** Takes the lock for the given milliseconds; false when someone holds it. */
    public boolean lockTimeOut(String key, String value, long timeMillis) {
        // Atomic set-if-absent with an expiry, so a holder that dies frees the lock after
        // timeMillis. A null reply counts as not locked.
        return Boolean.TRUE.equals(redisTemplate.opsForValue().setIfAbsent(key, value, timeMillis, TimeUnit.MILLISECONDS));
    }

    public void unlock(String key) {
        redisTemplate.delete(key);
    }
}
