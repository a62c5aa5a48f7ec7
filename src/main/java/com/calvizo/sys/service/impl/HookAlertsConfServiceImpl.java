/*
 * Reads the alert configuration tied to one hook id, passing each call straight to the mapper with
 * no added logic and no transaction annotation of its own.
 */
package com.calvizo.sys.service.impl;

import com.calvizo.common.base.service.impl.ISearchServiceImpl;
import com.calvizo.sys.mapper.HookAlertsConfMapper;
import com.calvizo.sys.model.HookAlertsConf;
import com.calvizo.sys.model.vo.AlertsTypeBase;
import com.calvizo.sys.service.HookAlertConfService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class HookAlertsConfServiceImpl extends ISearchServiceImpl<HookAlertsConfMapper, HookAlertsConf> implements HookAlertConfService {

    @Autowired
    private HookAlertsConfMapper hookAlertsConfMapper;

    @Override
    public List<AlertsTypeBase> queryByHookId(Long hookId) {
        return hookAlertsConfMapper.queryByHookId(hookId);
    }

    @Override
    public AlertsTypeBase getLicDays(Long hookId) {
        // Returns one AlertsTypeBase for the hook, as produced by the mapper query.
        return hookAlertsConfMapper.getLicDays(hookId);
    }
}
