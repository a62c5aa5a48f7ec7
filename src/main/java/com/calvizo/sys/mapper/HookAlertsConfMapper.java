/*
 * Search mapper for HookAlertsConf rows returning AlertsTypeBase views for one hook: queryByHookId
 * yields every matching row, getLicDays a single row.
 */
package com.calvizo.sys.mapper;

import com.calvizo.common.base.mapper.ISearchMapper;
import com.calvizo.sys.model.HookAlertsConf;
import com.calvizo.sys.model.vo.AlertsTypeBase;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.springframework.stereotype.Repository;

/**
 * <p>
 *  Mapper 接口
 * </p>
 *
 */
@Repository
public interface HookAlertsConfMapper extends ISearchMapper<HookAlertsConf> {
    List<AlertsTypeBase> queryByHookId(@Param("hookId") Long hookId);

    AlertsTypeBase getLicDays(@Param("hookId") Long hookId);
}
