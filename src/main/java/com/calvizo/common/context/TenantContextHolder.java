package com.calvizo.common.context;

/**
 * The tenant of the current thread (request, websocket message or job).
 */
public class TenantContextHolder {

    /**
     * Inheritable, so threads started while a tenant is set get the same tenant; pooled threads
     * must call clear.
     */
    private static final ThreadLocal<String> CONTEXT = new InheritableThreadLocal<>();

    public static void setTenantId(String tenantId) {
        CONTEXT.set(tenantId);
    }

    public static String getTenantId() {
        return CONTEXT.get();
    }

    public static void clear() {
        CONTEXT.remove();
    }
}
