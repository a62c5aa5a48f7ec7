/*
 * Gives every subclass a Hutool logger named after its concrete class.
 */
package com.calvizo.common.base;

import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

/**
 * 控制器基类的上层：提供日志对象
 */
public abstract class I18nMessageSupport {

    protected final Log logger = LogFactory.get(this.getClass());
}
