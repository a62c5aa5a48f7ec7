/*
 * Service over HookAlertsConf records that lists the alert types tied to an org id and returns a
 * single license-days entry for that id.
 */
package com.calvizo.sys.service;

import com.calvizo.common.base.service.ISearchService;
import com.calvizo.sys.model.HookAlertsConf;
import com.calvizo.sys.model.vo.AlertsTypeBase;

import java.util.List;

public interface HookAlertConfService  extends ISearchService<HookAlertsConf> {
    List<AlertsTypeBase> queryByHookId(Long orgId);

    AlertsTypeBase getLicDays(Long orgId);
}
