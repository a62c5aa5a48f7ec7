/*
 * True for any non-null object, including empty strings or collections.
 */
package com.calvizo.common.util;

/**
 * Object checks.
 */
public class ObjectUtil {

    public static boolean isNotNull(Object object) {
        return object != null;
    }
}
