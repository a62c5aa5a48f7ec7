package com.calvizo.common.util;

import java.util.Map;

/**
 * Map clean-up.
 */
public class MapRemoveUtils {

    /** Removes, in place, the entries whose key or value is null. */
    public static void removeNullEntry(Map<?, ?> map) {
        if (map != null) {
            // The map must allow removal, since it is changed in place.
            map.entrySet().removeIf(e -> e.getKey() == null || e.getValue() == null);
        }
    }
}
