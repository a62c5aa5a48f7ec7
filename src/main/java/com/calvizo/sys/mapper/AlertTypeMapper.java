/*
 * Search mapper for AlertType dictionary rows that adds lookups of type ids for one user and of
 * types chosen through the idStr string.
 */
package com.calvizo.sys.mapper;

import com.calvizo.common.base.mapper.ISearchMapper;
import com.calvizo.sys.model.AlertType;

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
public interface AlertTypeMapper extends ISearchMapper<AlertType> {

    List<Long> alertTypeIds(@Param("userId") Long userId);//用户

    List<AlertType> getAlertType(@Param("idStr") String idStr);
}
