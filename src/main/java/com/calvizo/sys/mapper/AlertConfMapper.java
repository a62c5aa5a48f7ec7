/*
 * MyBatis mapper for AlertsConf rows that adds a per-user alert type query returning raw rows and
 * a listing of every type as AlertTypeVo.
 */
package com.calvizo.sys.mapper;

import com.calvizo.common.base.mapper.ISearchMapper;
import com.calvizo.sys.model.AlertsConf;
import com.calvizo.sys.model.vo.AlertTypeVo;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;
import org.springframework.stereotype.Repository;

/**
 * <p>
 *  Mapper 接口
 * </p>
 *
 */
@Repository
public interface AlertConfMapper extends ISearchMapper<AlertsConf> {
    /**
     * Each map holds one result row keyed by column name or alias.
     */
    List<Map<String,Object>> alertType(@Param("userId") Long userId);

    List<AlertTypeVo> queryAll();
}
