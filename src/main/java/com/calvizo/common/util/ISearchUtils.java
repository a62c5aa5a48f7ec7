package com.calvizo.common.util;

import java.util.LinkedHashSet;
import java.util.UUID;

/**
 * Small helpers: ids and display units.
 */
public class ISearchUtils {

    /** A random UUID without dashes. */
    public static String uuid() {
        // 32 hexadecimal characters.
        return UUID.randomUUID().toString().replace("-", "");
    }

    /** A duration in seconds as text, as DateUtils.secondFormateTime. */
    public static String dateUnit(Number seconds) {
        // Null is shown as "0s".
        return DateUtils.secondFormateTime(seconds == null ? 0 : seconds);
    }

    /** A count as text: as it is below 10,000, else with K or M. */
    public static String numberUnit(Number value) {
        if (value == null) {
            return "0";
        }
        double v = value.doubleValue();
        if (Math.abs(v) < 10000) {
            return value.toString();
        }
        // 12345 gives "12.3K" and 2500000 gives "2.5M". Formatting uses the default locale.
        return Math.abs(v) < 1000000 ? String.format("%.1fK", v / 1000) : String.format("%.1fM", v / 1000000);
    }

    /** The values without repeats, in first-seen order, joined with commas. */
    public static Object oneClear(String[] values) {
        LinkedHashSet<String> set = new LinkedHashSet<>();
        if (values != null) {
            for (String v : values) {
                // Trimmed before de-duplication, so " a" and "a" count once. A null or empty array
                // gives "".
                set.add(v.trim());
            }
        }
        return String.join(",", set);
    }
}
