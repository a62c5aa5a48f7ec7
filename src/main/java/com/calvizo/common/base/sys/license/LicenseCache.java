/*
 * Keeps, for each tenant, a map from licence serial number to License, plus a platform licence
 * derived from those licences. Lookups and writes go through current(), which rebuilds a tenant's
 * snapshot from licenseMapper.queryAll when the snapshot is missing or older than RELOAD_MILLIS.
 * Writes replace single entries and usually recompute the platform licence. Licences are handed
 * out as BeanUtils copies, so callers cannot change the cached objects.
 */
package com.calvizo.common.base.sys.license;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.calvizo.common.context.TenantContextHolder;
import com.calvizo.sys.mapper.LicenseMapper;
import com.calvizo.sys.model.License;

import java.sql.Date;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 许可内存缓存（按租户）。数据以 t_license 为准：首次使用及每隔一分钟从数据库重新加载，
 * 集群中其他服务器的修改因此也能看到；本机的修改由调用方保存后写入缓存。
 * 平台许可为有效许可的汇总，只有存在包含平台许可（isIncludePlatform=yes）的有效许可时才有。
 */
@Component
public class LicenseCache {

    /**
     * 60,000 ms is one minute, measured from when a snapshot was built, not from its last use.
     */
    private static final long RELOAD_MILLIS = 60_000L;

    @Autowired
    private LicenseMapper licenseMapper;

    private final Map<String, TenantLicenses> tenants = new ConcurrentHashMap<>();

    /**
     * loadedAt is fixed at construction, so cacheLicense writes do not extend a snapshot's life.
     * After a minute the whole snapshot, including any local writes, is replaced by what the
     * database holds.
     */
    private static class TenantLicenses {
        final Map<String, License> licenses = new ConcurrentHashMap<>();
        /**
         * volatile lets other threads see a newly assigned platform licence without locking.
         */
        volatile License platLic;
        final long loadedAt = System.currentTimeMillis();
    }

    public License findLicense(String licSn) {
        if (StringUtils.isBlank(licSn)) {
            return null;
        }
        TenantLicenses cache = current();
        License license = cache.licenses.get(licSn);
        // On a miss the database is asked for this single serial, which catches licences added
        // since the last reload. A serial that is not found is not cached, so each later lookup of
        // it queries the database again.
        if (license == null) {
            license = licenseMapper.selectOne(new QueryWrapper<License>().eq("LIC_SN", licSn).last("LIMIT 1"));
            if (license == null) {
                return null;
            }
            cache.licenses.put(licSn, license);
            cache.platLic = buildPlatLic(cache.licenses.values());
        }
        // Callers get a copy, so changing it does not touch the cache.
        return copy(license);
    }

    /** 许可状态，许可不存在时为无效 */
    public Integer findLicStatus(String licSn) {
        License license = findLicense(licSn);
        // An unknown serial reports LIC_STATUS_INVALID instead of null.
        return license == null ? License.LIC_STATUS_INVALID : license.getStatus();
    }

    public boolean isValid(String licSn) {
        // Validity follows the same status and date rules used for capacity and the platform
        // licence.
        return isValid(findLicense(licSn));
    }

    public void cacheLicense(License license) {
        cacheLicense(license, true);
    }

    /**
     * @param withPlat 是否同时重算平台许可
     */
    public void cacheLicense(License license, boolean withPlat) {
        // A null licence or a blank serial is ignored without an error.
        if (license == null || StringUtils.isBlank(license.getLicSn())) {
            return;
        }
        TenantLicenses cache = current();
        // A copy is stored, so later changes the caller makes to its own object do not reach the
        // cache.
        cache.licenses.put(license.getLicSn(), copy(license));
        // Passing false defers the platform recomputation; cacheBatchLicense uses this to
        // recompute once at the end.
        if (withPlat) {
            cache.platLic = buildPlatLic(cache.licenses.values());
        }
    }

    public void cacheBatchLicense(Collection<License> licenses, boolean withPlat) {
        // Each licence is cached without recomputation, then one cachePlatLic runs, so n licences
        // cost one buildPlatLic instead of n.
        for (License license : licenses) {
            cacheLicense(license, false);
        }
        if (withPlat) {
            cachePlatLic();
        }
    }

    /** 许可删除后移出缓存 */
    public void removeLicense(String licSn) {
        TenantLicenses cache = current();
        // Removing an unknown serial is harmless; the platform licence is still recomputed. A null
        // serial makes ConcurrentHashMap throw NullPointerException.
        cache.licenses.remove(licSn);
        cache.platLic = buildPlatLic(cache.licenses.values());
    }

    /** 重算平台许可 */
    public void cachePlatLic() {
        TenantLicenses cache = current();
        cache.platLic = buildPlatLic(cache.licenses.values());
    }

    public License findPlatLic() {
        // A copy, or null when no valid licence includes the platform.
        return copy(current().platLic);
    }

    public boolean platIsActive() {
        // Active means at least one valid licence includes the platform.
        return current().platLic != null;
    }

    /** 平台类型：factory（旗舰）或 common（专业；无平台许可时也是 common） */
    public String findPlatFormType() {
        License platLic = current().platLic;
        return platLic == null ? License.PLATFORM_TYPE_COMMON : platLic.getPlatformType();
    }

    public List<License> queryAvailRobotLic() {
        return queryAvail(License::getTotalRobots, License::getUsedRobots);
    }

    public List<License> queryAvailScenesLic() {
        return queryAvail(License::getTotalScenes, License::getUsedScenes);
    }

    public List<License> queryAvailStudioLic() {
        return queryAvail(License::getTotalStudios, License::getUsedStudios);
    }

    public List<License> queryAvailAssistsLic() {
        return queryAvail(License::getTotalAssistants, License::getUsedAssistants);
    }

    /** 有空余数量的有效许可，按 LicenseComparator 排序 */
    private List<License> queryAvail(Function<License, Integer> total, Function<License, Integer> used) {
        // Only valid licences that still have free capacity are kept. For example, a valid licence
        // with totalRobots 10 and usedRobots 10 is excluded, and a null total counts as 0, so that
        // licence is also excluded.
        return current().licenses.values().stream()
                .filter(l -> isValid(l) && num(total.apply(l)) > num(used.apply(l)))
                .sorted(new LicenseComparator())
                .map(LicenseCache::copy)
                .collect(Collectors.toCollection(ArrayList::new));
    }

    private TenantLicenses current() {
        // String.valueOf turns a null tenant id into the key null, so calls with no tenant share
        // one snapshot.
        String tenantId = String.valueOf(TenantContextHolder.getTenantId());
        TenantLicenses cache = tenants.get(tenantId);
        // A snapshot is rebuilt when it is missing or more than one minute old; rebuilding
        // replaces it whole rather than merging.
        if (cache == null || System.currentTimeMillis() - cache.loadedAt > RELOAD_MILLIS) {
            cache = new TenantLicenses();
            for (License license : licenseMapper.queryAll()) {
                // Rows straight from the database are stored uncopied; a repeated serial keeps the
                // last row.
                cache.licenses.put(license.getLicSn(), license);
            }
            cache.platLic = buildPlatLic(cache.licenses.values());
            tenants.put(tenantId, cache);
        }
        return cache;
    }

    /** 有效：状态有效且在有效期内 */
    private static boolean isValid(License license) {
        if (license == null || !License.LIC_STATUS_VALID.equals(license.getStatus())) {
            return false;
        }
        // today is the local date at midnight. A start date after today means not yet valid, and
        // an expiry date before today means expired, so the start day and the expiry day both
        // count as valid, and a null date leaves that side open.
        Date today = Date.valueOf(LocalDate.now());
        return (license.getDateStart() == null || !license.getDateStart().after(today))
                && (license.getDateExpiry() == null || !license.getDateExpiry().before(today));
    }

    private static License buildPlatLic(Collection<License> licenses) {
        // Every valid licence counts toward the totals below, while only the ones that include the
        // platform decide whether a platform licence exists and what its type, customer and dates
        // are.
        List<License> valid = licenses.stream().filter(LicenseCache::isValid).collect(Collectors.toList());
        List<License> platform = valid.stream().filter(l -> License.INCLUDE_PLAT_TRUE.equals(l.getIsIncludePlatform()))
                .sorted(new LicenseComparator()).collect(Collectors.toList());
        if (platform.isEmpty()) {
            return null;
        }
        License plat = new License();
        plat.setStatus(License.LIC_STATUS_VALID);
        plat.setIsIncludePlatform(License.INCLUDE_PLAT_TRUE);
        // The platform type is factory if any platform licence is factory; the licence type is
        // official if any is official, and trial otherwise.
        plat.setPlatformType(platform.stream().anyMatch(l -> License.PLATFORM_TYPE_FACTORY.equals(l.getPlatformType()))
                ? License.PLATFORM_TYPE_FACTORY : License.PLATFORM_TYPE_COMMON);
        plat.setLicType(platform.stream().anyMatch(l -> License.TYPE_OFFICIAL.equals(l.getLicType()))
                ? License.TYPE_OFFICIAL : License.TYPE_TRIAL);
        // The customer name comes from the first platform licence in LicenseComparator order.
        plat.setCustName(platform.get(0).getCustName());
        // The platform licence runs from the earliest start to the latest expiry among the
        // platform licences, ignoring nulls; if all are null the result is null.
        plat.setDateStart(platform.stream().map(License::getDateStart).filter(d -> d != null).min(Date::compareTo).orElse(null));
        plat.setDateExpiry(platform.stream().map(License::getDateExpiry).filter(d -> d != null).max(Date::compareTo).orElse(null));
        // For example, two valid licences with 5 and 3 robots, only one of which includes the
        // platform, still give totalRobots 8.
        plat.setTotalRobots(sum(valid, License::getTotalRobots));
        plat.setTotalScenes(sum(valid, License::getTotalScenes));
        plat.setTotalStudios(sum(valid, License::getTotalStudios));
        plat.setTotalAssistants(sum(valid, License::getTotalAssistants));
        plat.setUsedRobots(sum(valid, License::getUsedRobots));
        plat.setUsedScenes(sum(valid, License::getUsedScenes));
        plat.setUsedStudios(sum(valid, License::getUsedStudios));
        plat.setUsedAssistants(sum(valid, License::getUsedAssistants));
        plat.setManagerRobots(sum(valid, License::getManagerRobots));
        plat.setPersonalRobots(sum(valid, License::getPersonalRobots));
        return plat;
    }

    private static int sum(List<License> licenses, Function<License, Integer> field) {
        // A null count adds 0.
        return licenses.stream().mapToInt(l -> num(field.apply(l))).sum();
    }

    private static int num(Integer value) {
        return value == null ? 0 : value;
    }

    private static License copy(License license) {
        if (license == null) {
            return null;
        }
        License copy = new License();
        // BeanUtils copies properties shallowly, so the copy's Date fields refer to the same
        // objects as the cached licence.
        BeanUtils.copyProperties(license, copy);
        return copy;
    }
}
