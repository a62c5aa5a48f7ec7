package com.calvizo.common.base;

import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import com.calvizo.common.context.TenantContextHolder;
import com.calvizo.common.util.SpringUtils;
import com.calvizo.config.TenantProperties;

/**
 * Base of the xxl-job handlers: init/destroy run when the executor starts and ends a handler's job thread;
 * the job thread works in the default tenant unless the handler names another.
 */
public abstract class BaseSchedule {

    private static final Log LOG = LogFactory.get(BaseSchedule.class);

    public void init() {
        // Each job thread starts in the configured default tenant; a handler working for another
        // tenant must set it itself.
        TenantContextHolder.setTenantId(SpringUtils.getBean(TenantProperties.class).getDefaultTenant());
        LOG.info("xxl-job handler {} started", getClass().getSimpleName());
    }

    public void destroy() {
        // Clearing on stop keeps the tenant from outliving the handler on that thread.
        TenantContextHolder.clear();
        LOG.info("xxl-job handler {} stopped", getClass().getSimpleName());
    }
}
