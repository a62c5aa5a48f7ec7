/*
 * Turns free-form client version strings into a major/minor pair, then derives the series name and
 * an older-than test from that pair.
 */
package com.calvizo.rpa.utils;

import org.apache.commons.lang3.StringUtils;

/**
 * 客户端（设计器、机器人）版本与系列：9.x 为 RPA9；10 起为 RPA&lt;主版本&gt;.&lt;次版本&gt;，按年编号的版本取年份后两位
 * （2020.3.x 与 20.3.x 都是 RPA20.3）；无法识别的为 RPAUN。
 */
public class ClientVerUtils {

    public static final String SERIES_NINE = "RPA9";

    public static final String SERIES_UNKNOWN = "RPAUN";

    /**
     * 版本号所属的客户端系列
     */
    public static String parseClientSeries(String version) {
        // For example, "V2021.2.3" parses to [21, 2], so the series is "RPA21.2".
        int[] ver = parseVersion(version);
        if (ver == null) {
            return SERIES_UNKNOWN;
        }
        if (ver[0] == 9) {
            return SERIES_NINE;
        }
        // Majors 1 to 8, and a major of 10 or more with no numeric minor (such as "10"), give
        // RPAUN.
        return ver[0] >= 10 && ver[1] >= 0 ? "RPA" + ver[0] + "." + ver[1] : SERIES_UNKNOWN;
    }

    /**
     * 是否企业版系列（RPA9 与未知系列以外的系列）
     */
    public static boolean isEnterpriseRpa(String series) {
        // A blank series counts as not enterprise.
        return StringUtils.isNotBlank(series) && !SERIES_NINE.equals(series) && !SERIES_UNKNOWN.equals(series);
    }

    /**
     * 版本是否低于给定版本的系列（如 "2021.2"）；无法识别的版本不算低
     */
    public static boolean isLtClientSeries(String version, String seriesVersion) {
        int[] ver = parseVersion(version);
        int[] series = parseVersion(seriesVersion);
        if (ver == null || series == null) {
            return false;
        }
        // Majors decide first, then minors; a missing minor is -1 and so is below any given minor.
        // For example, "20.3.1" against "2021.2" compares 20 < 21 and gives true.
        return ver[0] != series[0] ? ver[0] < series[0] : ver[1] < series[1];
    }

    /**
     * 主版本（年份取后两位）与次版本（没有时为 -1），无法识别时为 null
     */
    private static int[] parseVersion(String version) {
        if (StringUtils.isBlank(version)) {
            return null;
        }
        // Leading non-digits such as "V" are stripped; an all-text string leaves parts[0] empty,
        // which fails the numeric test.
        String[] parts = version.trim().replaceAll("^[^0-9]+", "").split("\\.");
        // Majors longer than four digits are rejected, for example "12345.1".
        if (!StringUtils.isNumeric(parts[0]) || parts[0].length() > 4) {
            return null;
        }
        int major = Integer.parseInt(parts[0]);
        // A non-numeric minor, or one of five or more digits, becomes -1.
        int minor = parts.length > 1 && StringUtils.isNumeric(parts[1]) && parts[1].length() < 5 ? Integer.parseInt(parts[1]) : -1;
        // Majors of 2000 and above are years and keep their last two digits: 2020 becomes 20.
        return new int[]{major >= 2000 ? major % 100 : major, minor};
    }
}
