/*
 * Orders licenses so the most recently imported comes first, then the one expiring later, then the
 * higher id. A null in any key sorts after every non-null value.
 */
package com.calvizo.common.base.sys.license;

import com.calvizo.sys.model.License;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Comparator;

/**
 * 许可的优先顺序：最新导入的许可优先（与按 create_time 倒序取许可的做法一致），其次到期晚的优先。
 */
public class LicenseComparator implements Comparator<License>, Serializable {

    private static final long serialVersionUID = 1L;

    private static final Comparator<License> ORDER = Comparator
            .comparing(LicenseComparator::importTime, Comparator.nullsLast(Comparator.reverseOrder()))
            .thenComparing(License::getDateExpiry, Comparator.nullsLast(Comparator.reverseOrder()))
            .thenComparing(License::getId, Comparator.nullsLast(Comparator.reverseOrder()));

    @Override
    public int compare(License a, License b) {
        return ORDER.compare(a, b);
    }

    private static Timestamp importTime(License license) {
        // A license without licTime is ranked by its createTime.
        return license.getLicTime() != null ? license.getLicTime() : license.getCreateTime();
    }
}
