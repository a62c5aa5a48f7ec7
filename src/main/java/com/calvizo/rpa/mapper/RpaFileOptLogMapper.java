/*
 * File-operation log access on ISearchMapper, with an earliest-date lookup and deletion by a list
 * of dates. Its single-argument methods carry no @Param, which MyBatis allows for a lone argument.
 */
package com.calvizo.rpa.mapper;

import com.calvizo.common.base.mapper.ISearchMapper;
import com.calvizo.rpa.model.RpaFileOptLog;

import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * <p>
 * 文件操作记录 Mapper 接口
 * </p>
 *
 */
@Repository
public interface RpaFileOptLogMapper extends ISearchMapper<RpaFileOptLog> {

    String earlyDate(String pastDay);

    void deleteIntervalDay(List<String> dateList);
}
