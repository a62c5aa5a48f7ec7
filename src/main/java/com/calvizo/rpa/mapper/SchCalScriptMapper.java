package com.calvizo.rpa.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.calvizo.rpa.model.SchCalScript;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;

/**
 * 计划关联流程表
 *
 */
public interface SchCalScriptMapper extends BaseMapper<SchCalScript> {
	
	/**
	 * 查询计划执行的流程数
	 * @param fields 店铺ID,节点ID,计划名称，关联计划ID
	 * @return List<Map<String, Object>>
	 */
	public List<Map<String, Object>> countScriptSch(Map<String, Object> fields);
	
	/**
	 * 查询计划执行的流程
	 * @param fields 店铺ID,节点ID,计划名称，关联计划ID
	 * @return List<SchCalScript>
	 */
	public List<SchCalScript> getScriptSch(Map<String, Object> fields);
	
	/**
	 * 根据计划ID与日历ID查询计划关联流程列表
	 * @param schId 计划ID
	 * @param calId 日历ID
	 * @return
	 */
	public List<SchCalScript> listSchScript(@Param("schId")Long schId,@Param("calId")Long calId);
}
