package com.calvizo.common.util;

import java.util.Map;

/**
 * Reads typed values out of maps.
 */
public class MapObjectParseUtil {

    /** The value of the key as a Long; 0 when missing or not a number. */
    public static Long findMapLongZreo(Map<String, ?> map, String key) {
        Object value = map == null ? null : map.get(key);
        if (value instanceof Number) {
            // Decimals are truncated: 3.9 gives 3. The text "3.9" gives 0 because parseLong
            // rejects it.
            return ((Number) value).longValue();
        }
        try {
            return value == null ? 0L : Long.parseLong(value.toString().trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }
}
