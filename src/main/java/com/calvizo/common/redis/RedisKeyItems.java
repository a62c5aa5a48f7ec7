package com.calvizo.common.redis;

import com.calvizo.common.context.TenantContextHolder;

/**
 * Redis keys. The job queues that the worker threads drain tenant by tenant (they set the tenant, then read the
 * key) end with ":" + the current tenant id; the other keys are the same for every tenant.
 * DATA_CLEAR_RETENTION_TIME is also the sys_config key of the data retention days.
 */
public enum RedisKeyItems {

    /**
     * Used only as the tenant separator in getKey.
     */
    KEY_SPLIT(":", false),
    TENANT("calvizo:tenant", false),
    BREAKPOINT_DOWNLOAD_KEY("calvizo:download:zip", false),
    DATA_CLEAR_RETENTION_TIME("dataClearRetentionTime", false),
    FILE_REAL_TYPE("calvizo:file:realType", false),
    FILE_STORAGE("calvizo:file:storage", false),
    KEY_ALERT("calvizo:alert:queue", false),
    // no ":" inside: PreRobotRunOuttimeJob reads the robot and the job from the 2nd and 3rd parts of the key
    PENDING_ROBOT_JOB("PENDING_ROBOT_JOB", false),
    PENDING_ROBOT_JOB_LIST("calvizo:pending:list", false),
    QUEUEH("calvizo:queue:high", false),
    QUEUEN("calvizo:queue:normal", false),
    QUEUEL("calvizo:queue:low", false),
    QUEUE_ITEM_STATUS("calvizo:queue:itemStatus", false),
    /**
     * Ends with ":" so that a suffix can be appended directly.
     */
    RULE_PROC_("calvizo:rule:proc:", false),
    RULE_RULE_("calvizo:rule:rule:", false),
    RULE_USER_("calvizo:rule:user:", false),
    UPPKGCODE("calvizo:uppkg:code:", false),
    UPPKGJOB("calvizo:uppkg:job", false),
    /**
     * Per tenant: with tenant t1 set, this becomes "calvizo:job:stop:t1"; without a tenant, it is
     * the bare key.
     */
    HEARTBEAT_JOB_STOP_KEY("calvizo:job:stop", true),
    JOB_REDO_DATA_KEY("calvizo:job:redo", true),
    JOB_STATUS_CACHE_DATAKEY("calvizo:job:status", true),
    ROBOT_STATUS_MODIFY("calvizo:robot:statusModify", true),
    SEND_JOB_RESULT("calvizo:job:result", true);

    private final String key;

    private final boolean perTenant;

    RedisKeyItems(String key, boolean perTenant) {
        this.key = key;
        this.perTenant = perTenant;
    }

    public String getKey() {
        // The tenant is read from the calling thread's context, so a worker must set it before
        // asking for the key.
        String tenantId = perTenant ? TenantContextHolder.getTenantId() : null;
        return tenantId == null || tenantId.isEmpty() ? key : key + KEY_SPLIT.key + tenantId;
    }
}
