package com.calvizo.common.redis;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.Cursor;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.ScanOptions;
import org.springframework.stereotype.Component;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Redis access with Java object values (RedisConfig's template). Lists are used as FIFO queues:
 * leftPush to add, rightPop to take.
 */
@Component
public class RedisUtils {

    @Autowired
    private RedisTemplate<String, Object> redisTemplate;

    public Object get(String key) {
        return redisTemplate.opsForValue().get(key);
    }

    public void set(String key, Object value) {
        redisTemplate.opsForValue().set(key, value);
    }

    /** Sets the value with an expiry in seconds (none when seconds is not positive). */
    public void set(String key, Object value, long seconds) {
        if (seconds > 0) {
            redisTemplate.opsForValue().set(key, value, seconds, TimeUnit.SECONDS);
        } else {
            set(key, value);
        }
    }

    public void delete(String key) {
        redisTemplate.delete(key);
    }

    public boolean hasKey(String key) {
        return Boolean.TRUE.equals(redisTemplate.hasKey(key));
    }

    /** The keys that match the pattern, found with SCAN. */
    public Set<String> getScan(String pattern) {
        Set<String> keys = new HashSet<>();
        // The count of 1000 is a per-round hint, not a limit. SCAN may return a key twice, and the
        // set collapses duplicates.
        try (Cursor<String> cursor = redisTemplate.scan(ScanOptions.scanOptions().match(pattern).count(1000).build())) {
            cursor.forEachRemaining(keys::add);
        }
        return keys;
    }

    public Map<String, Object> hashGet(String key) {
        Map<String, Object> map = new LinkedHashMap<>();
        // Hash fields become strings through String.valueOf, in the order Redis returned them.
        redisTemplate.opsForHash().entries(key).forEach((k, v) -> map.put(String.valueOf(k), v));
        return map;
    }

    public Object hashGet(String key, String item) {
        return redisTemplate.opsForHash().get(key, item);
    }

    public void hashSet(String key, Map<String, ?> map) {
        redisTemplate.opsForHash().putAll(key, map);
    }

    public void hashSet(String key, String item, Object value) {
        redisTemplate.opsForHash().put(key, item, value);
    }

    public void hashDelete(String key, Object... items) {
        redisTemplate.opsForHash().delete(key, items);
    }

    public Long leftPush(String key, Object value) {
        return redisTemplate.opsForList().leftPush(key, value);
    }

    public Long leftPushAll(String key, Collection<?> values) {
        // Pushes in collection order, so the first element ends at the tail and rightPop takes it
        // first; this keeps FIFO.
        return redisTemplate.opsForList().leftPushAll(key, values.toArray());
    }

    public Long rightPush(String key, Object value) {
        // Pushes onto the tail, so rightPop returns this value next, ahead of everything queued.
        return redisTemplate.opsForList().rightPush(key, value);
    }

    public Object rightPop(String key) {
        return redisTemplate.opsForList().rightPop(key);
    }

    /** Takes up to count elements from the right (oldest first). */
    @SuppressWarnings("unchecked")
    public <T> List<T> rightPopCount(String key, long count) {
        List<T> list = new ArrayList<>();
        // Pops one element at a time, not atomically, so other consumers may take elements between
        // pops. A count of zero or less returns an empty list.
        for (long i = 0; i < count; i++) {
            Object value = rightPop(key);
            if (value == null) {
                break;
            }
            // Unchecked cast; a wrong T only fails later, at the caller.
            list.add((T) value);
        }
        return list;
    }

    /** The length of the list (0 when missing). */
    public Long listNum(String key) {
        Long size = redisTemplate.opsForList().size(key);
        return size == null ? 0L : size;
    }

    public List<Object> getList(String key) {
        // Returns the whole list from head to tail, which under leftPush is newest first.
        return redisTemplate.opsForList().range(key, 0, -1);
    }

    /** The element that rightPop would take next, left in place. */
    public Object queueGetFirst(String key) {
        // Returns null when the list is empty or missing.
        return redisTemplate.opsForList().index(key, -1);
    }

    /** Replaces the element that rightPop would take next. */
    public void queueLSetFirst(String key, Object value) {
        // Fails with a Redis error when the list is empty or missing, since index -1 does not
        // exist.
        redisTemplate.opsForList().set(key, -1, value);
    }

    /** Removes count occurrences of the value (0: all). */
    public Long removeList(String key, long count, Object value) {
        // A negative count removes occurrences starting from the tail.
        return redisTemplate.opsForList().remove(key, count, value);
    }
}
