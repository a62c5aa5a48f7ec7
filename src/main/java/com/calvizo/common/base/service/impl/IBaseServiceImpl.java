package com.calvizo.common.base.service.impl;

import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;
import com.calvizo.common.base.service.IBaseService;

/**
 * Base of the services that are not tied to one entity.
 */
public abstract class IBaseServiceImpl implements IBaseService {

    /**
     * getClass() is the concrete service, so log lines carry its name.
     */
    protected Log log = LogFactory.get(getClass());
}
