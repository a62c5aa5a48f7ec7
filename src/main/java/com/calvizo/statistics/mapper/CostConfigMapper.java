/*
 * Provides per-tenant lookup, insert and update of CostConfig on top of ISearchMapper, each exempt
 * from MyBatis-Plus tenant-line injection.
 */
package com.calvizo.statistics.mapper;

import com.baomidou.mybatisplus.annotation.InterceptorIgnore;
import com.calvizo.common.base.mapper.ISearchMapper;
import com.calvizo.statistics.model.CostConfig;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface CostConfigMapper extends ISearchMapper<CostConfig> {

	/**
	 * Single-row result, so MyBatis returns null when nothing matches and throws when several rows
	 * match.
	 */
	@InterceptorIgnore(tenantLine = "true")
	CostConfig queryCostDefinition(@Param(value = "tenantId")String tenantId);
	
	@InterceptorIgnore(tenantLine = "true")
	void addCostConfig(CostConfig costConfig);

	@InterceptorIgnore(tenantLine = "true")
	void updateCostConfig(CostConfig costConfig);

}
