/*
 * Service over HookAlerts records, adding a lookup that returns every alert tied to an org id.
 */
package com.calvizo.sys.service;

import com.calvizo.common.base.service.ISearchService;
import com.calvizo.sys.model.HookAlerts;

import java.util.List;

public interface HookAlertsService extends ISearchService<HookAlerts> {
    List<HookAlerts> getAltersByHookId(Long orgId);
}
