/*
 * Marks a method with the field name used for permission handling, defaulting to orgCode. Runtime
 * retention lets it be read by reflection.
 */
package com.calvizo.common.mybatisInterceptor;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 权限处理
 * 默认 orgCode
 */
@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface Permissions {

    String fieldName() default "orgCode";

}
