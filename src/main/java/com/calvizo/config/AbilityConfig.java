package com.calvizo.config;

import com.calvizo.rpa.utils.ClientVerUtils;

/**
 * Optional abilities of this build, and the client series of a studio version.
 */
public class AbilityConfig {

    /**
     * Public and not final, so these can be changed at run time; each is false until something
     * sets it.
     */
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
     * The series of a studio version (ClientVerUtils.parseClientSeries); an unknown version gives null when support is
     * checked, else RPAUN.
     */
    public static String parseSeriesWithSupport(String studioVer, boolean checkSupport) {
        String series = ClientVerUtils.parseClientSeries(studioVer);
        // An unknown version gives null when support is checked, and SERIES_UNKNOWN otherwise.
        return checkSupport && ClientVerUtils.SERIES_UNKNOWN.equals(series) ? null : series;
    }
}
