package com.calvizo.common.base;

import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import com.calvizo.common.context.TenantContextHolder;

/**
 * Base of the xxl-job handlers: init/destroy run when the executor starts and ends a handler's job thread.
 */
public abstract class BaseSchedule {

    private static final Log LOG = LogFactory.get(BaseSchedule.class);

    public void init() {
        LOG.info("xxl-job handler {} started", getClass().getSimpleName());
    }

    public void destroy() {
        TenantContextHolder.clear();
        LOG.info("xxl-job handler {} stopped", getClass().getSimpleName());
    }
}
