package com.calvizo.common.aop;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method whose same call may not be repeated within lockTime seconds.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface NoRepeatSubmit {

    /**
     * In seconds; the aspect multiplies by 1000 for the lock timeout, so the default gives 5000
     * ms.
     */
    long lockTime() default 5L;
}
