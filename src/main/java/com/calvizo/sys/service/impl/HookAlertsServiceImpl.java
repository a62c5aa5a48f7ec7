/*
 * Fetches the alerts of one hook that are still unsent. It packs the hook id and the UNSENT status
 * code into a parameter map and hands it to the mapper query.
 */
package com.calvizo.sys.service.impl;

import com.calvizo.common.base.service.impl.ISearchServiceImpl;
import com.calvizo.common.enums.AlertStatusEnum;
import com.calvizo.sys.mapper.HookAlertsMapper;
import com.calvizo.sys.model.HookAlerts;
import com.calvizo.sys.service.HookAlertsService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class HookAlertsServiceImpl extends ISearchServiceImpl<HookAlertsMapper, HookAlerts> implements HookAlertsService {


    @Autowired
    private HookAlertsMapper hookAlertsMapper;

    /**
     * 根据hookId获取其下未发送的告警
     *
     * @param hookId hookId
     * @return 未发送的告警列表
     */
    @Override
    public List<HookAlerts> getAltersByHookId(Long hookId) {
        // The keys "hookId" and "alertStatus" must match the parameter names the mapper query
        // reads.
        Map<String, Object> param = new HashMap<>();
        param.put("hookId", hookId);
        // The enum's code, not the enum itself, goes into the map, so the query compares against
        // the stored status code.
        param.put("alertStatus", AlertStatusEnum.UNSENT.getCode());
        return hookAlertsMapper.queryAltersByHookId(param);
    }
}
