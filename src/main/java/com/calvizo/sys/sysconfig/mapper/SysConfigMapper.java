/*
 * Mapper for SysConfig rows that adds nothing to the operations inherited from ISearchMapper.
 */
package com.calvizo.sys.sysconfig.mapper;

import com.calvizo.common.base.mapper.ISearchMapper;
import com.calvizo.sys.sysconfig.model.SysConfig;

import org.springframework.stereotype.Repository;

@Repository
public interface SysConfigMapper extends ISearchMapper<SysConfig> {
}
