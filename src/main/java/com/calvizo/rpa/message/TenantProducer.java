/*
 * Reads and writes tenant entries in one Redis hash. addDatas stores or replaces a TenantInfo
 * under its name, and checkExistsKey fetches one entry cast to TenantInfo. keys returns the whole
 * hash, and delVal removes one entry.
 */
package com.calvizo.rpa.message;

import com.calvizo.common.redis.RedisKeyItems;
import com.calvizo.common.redis.RedisUtils;
import com.calvizo.tenant.model.TenantInfo;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import java.util.Map;

/**
 * The tenants that the worker threads serve: the Redis hash TENANT, tenant name (or "default_tenant") to TenantInfo.
 */
@Component
public class TenantProducer {

    @Autowired
    private RedisUtils redisUtils;

    public void addDatas(String tenantName, TenantInfo tenantInfo) {
        redisUtils.hashSet(RedisKeyItems.TENANT.getKey(), tenantName, tenantInfo);
    }

    public Map<String, Object> keys() {
        // Returns the full map of names to values, not just the names.
        return redisUtils.hashGet(RedisKeyItems.TENANT.getKey());
    }

    public TenantInfo checkExistsKey(String tenantName) {
        return (TenantInfo) redisUtils.hashGet(RedisKeyItems.TENANT.getKey(), tenantName);
    }

    public void delVal(String tenantName) {
        redisUtils.hashDelete(RedisKeyItems.TENANT.getKey(), tenantName);
    }
}
