/*
 * Log-row access through the MyBatis-Plus BaseMapper CRUD, plus an earliest-date lookup and a
 * delete over a list of dates.
 */
package com.calvizo.rpa.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.calvizo.rpa.model.CdaLog;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface CdaLogMapper extends BaseMapper<CdaLog> {

    String earlyDate(@Param("pastDay")String pastDay);

    void deleteIntervalDay(List<String> dateList);
}
