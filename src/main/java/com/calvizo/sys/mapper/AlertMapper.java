/*
 * MyBatis-Plus BaseMapper for Alerts with extra statements: listing filtered by AlarmsVo, a
 * map-parameter update, type listing, and lookup or deletion by day strings.
 */
package com.calvizo.sys.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.calvizo.rpa.model.vo.AlarmsVo;
import com.calvizo.sys.model.Alerts;

import java.util.List;
import java.util.Map;

/**
 * <p>
 *  Mapper 接口
 * </p>
 *
 */
public interface AlertMapper extends BaseMapper<Alerts> {
    List<Alerts> getPageData(AlarmsVo alarmsVo);

    /**
     * Returns the number of rows the update statement changed.
     */
    int alertUpdate(Map<String,Object> alertMapper);

    List<String> alertType();

    String earlyDate(String dayOfSTamp);

    void deleteIntervalDay(List<String> validday);
}
