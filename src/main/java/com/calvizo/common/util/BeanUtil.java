package com.calvizo.common.util;

import org.springframework.beans.BeanUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Bean copies.
 */
public class BeanUtil {

    /** A new T per source element, with the properties of the same name copied. */
    public static <T> List<T> copyList(List<?> sources, Class<T> clazz) {
        List<T> list = new ArrayList<>();
        // A null list gives an empty list, never null.
        if (sources != null) {
            for (Object source : sources) {
                // The target class needs a no-argument constructor. Only properties of the same
                // name are copied, and nested objects are shared rather than copied.
                T target = BeanUtils.instantiateClass(clazz);
                BeanUtils.copyProperties(source, target);
                list.add(target);
            }
        }
        return list;
    }
}
