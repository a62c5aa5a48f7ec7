package com.calvizo.rpa.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.calvizo.rpa.model.SchCalLog;

import org.apache.ibatis.annotations.Param;

/**
 * 计划关联表
 *
 */
public interface SchCalLogMapper extends BaseMapper<SchCalLog> {
	/**
	 * 查询计划关联
	 * @param schId 计划ID
	 * @param calId 日历ID
	 * @return
	 */
	public SchCalLog findSchCalLogs(@Param("schId")Long schId,@Param("calId")Long calId);
}
