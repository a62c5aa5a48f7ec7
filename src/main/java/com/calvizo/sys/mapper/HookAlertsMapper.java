/*
 * Search mapper for HookAlerts rows; queryAltersByHookId takes its SQL parameters from the map, so
 * keys must match the names the statement reads.
 */
package com.calvizo.sys.mapper;

import com.calvizo.common.base.mapper.ISearchMapper;
import com.calvizo.sys.model.HookAlerts;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

/**
 * <p>
 *  Mapper 接口
 * </p>
 *
 */
@Repository
public interface HookAlertsMapper extends ISearchMapper<HookAlerts> {
    List<HookAlerts> queryAltersByHookId(Map<String, Object> map);
}
