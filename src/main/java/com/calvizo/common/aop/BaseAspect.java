package com.calvizo.common.aop;

import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

/**
 * Base of the program's aspects.
 */
public abstract class BaseAspect {

    /**
     * getClass() is the concrete aspect, so log lines carry the subclass name.
     */
    protected Log log = LogFactory.get(getClass());
}
