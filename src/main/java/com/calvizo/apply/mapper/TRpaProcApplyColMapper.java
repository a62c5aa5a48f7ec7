/*
 * Gives the favourites entity the generic MyBatis-Plus CRUD operations through BaseMapper and adds
 * no custom queries.
 */
package com.calvizo.apply.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.calvizo.apply.model.TRpaProcApplyCol;

import org.springframework.stereotype.Repository;

@Repository
public interface TRpaProcApplyColMapper extends BaseMapper<TRpaProcApplyCol> {
}
