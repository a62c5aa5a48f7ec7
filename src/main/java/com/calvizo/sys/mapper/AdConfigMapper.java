package com.calvizo.sys.mapper;

import com.calvizo.common.base.mapper.ISearchMapper;
import com.calvizo.sys.model.AdConfig;

import org.apache.ibatis.annotations.Mapper;

/**
 * <p>
 * AD配置表 Mapper 接口
 * </p>
 *
 */
@Mapper
public interface AdConfigMapper extends ISearchMapper<AdConfig> {

}
