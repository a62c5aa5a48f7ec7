package com.calvizo.sys.uppkg.mapper;

import com.calvizo.common.base.mapper.ISearchMapper;
import com.calvizo.sys.uppkg.model.CdaAgentUppkg;

import org.apache.ibatis.annotations.Mapper;

/**
 * <p>
 * 升级包管理 Mapper 接口
 * </p>
 *
 */
@Mapper
public interface CdaAgentUppkgMapper extends ISearchMapper<CdaAgentUppkg> {

}
