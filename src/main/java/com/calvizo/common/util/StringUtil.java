/*
 * Thin static wrappers over the commons-lang StringUtils checks, plus a test of whether text
 * parses with fastjson into a JSON object or array.
 */
package com.calvizo.common.util;

import com.alibaba.fastjson.JSON;
import org.apache.commons.lang3.StringUtils;

/**
 * String checks.
 */
public class StringUtil {

    public static boolean isBlank(CharSequence cs) {
        return StringUtils.isBlank(cs);
    }

    public static boolean isNotBlank(CharSequence cs) {
        return StringUtils.isNotBlank(cs);
    }

    public static boolean isEmpty(CharSequence cs) {
        return StringUtils.isEmpty(cs);
    }

    public static boolean isNotEmpty(CharSequence cs) {
        return StringUtils.isNotEmpty(cs);
    }

    public static boolean isNoneBlank(CharSequence... css) {
        return StringUtils.isNoneBlank(css);
    }

    /** True when the text is not a JSON object or array. */
    public static boolean isNotJSON(String text) {
        try {
            // A parse result that is neither an object nor an array gives true, so a scalar such
            // as "5" or "true" counts as not JSON; text that fails to parse is caught and also
            // gives true.
            Object json = JSON.parse(text);
            return !(json instanceof com.alibaba.fastjson.JSONObject || json instanceof com.alibaba.fastjson.JSONArray);
        } catch (Exception e) {
            return true;
        }
    }
}
