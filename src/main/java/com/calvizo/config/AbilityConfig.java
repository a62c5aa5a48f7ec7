package com.calvizo.config;

import org.apache.commons.lang3.StringUtils;

/**
 * Optional abilities of this build, and the client series of a studio version.
 */
public class AbilityConfig {

    public static boolean HAS_SPDB_ABILITY = false;

    public static boolean HAS_SERVER_ABILITY = false;

    public static boolean HAS_NINE_ABILITY = false;

    public static boolean HAS_TEN_ABILITY = false;

    /**
     * The series of a studio version, or null when it is unknown.
     */
    public static String parseSeriesWithSupport(String studioVer) {
        return parseSeriesWithSupport(studioVer, true);
    }

    /**
     * The series of a studio version: RPA9 for 9.x, RPA&lt;major&gt;.&lt;minor&gt; from 10 on; an unknown version gives
     * null when support is checked, else RPAUN.
     */
    public static String parseSeriesWithSupport(String studioVer, boolean checkSupport) {
        String unknown = checkSupport ? null : "RPAUN";
        if (StringUtils.isBlank(studioVer)) {
            return unknown;
        }
        String[] parts = studioVer.trim().replaceAll("^[^0-9]+", "").split("\\.");
        if (parts.length == 0 || !StringUtils.isNumeric(parts[0])) {
            return unknown;
        }
        int major = Integer.parseInt(parts[0]);
        if (major == 9) {
            return "RPA9";
        }
        if (major >= 10 && parts.length > 1 && StringUtils.isNumeric(parts[1])) {
            return "RPA" + major + "." + parts[1];
        }
        return unknown;
    }
}
