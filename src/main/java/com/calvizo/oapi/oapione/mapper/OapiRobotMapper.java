/*
 * Robot mapper on the shared search mapper, adding a filtered robot list and an alias lookup by
 * agent number.
 */
package com.calvizo.oapi.oapione.mapper;

import com.calvizo.common.base.mapper.ISearchMapper;
import com.calvizo.oapi.oapione.model.OapiRobot;

import java.util.List;

import org.apache.ibatis.annotations.Param;

/**
 * 虚拟机管理
 * 
 */
public interface OapiRobotMapper extends ISearchMapper<OapiRobot> {

	/**
	 * 查询机器人
	 * @param params
	 * @return
	 */
	List<OapiRobot> getAgentListByStudio(OapiRobot params);

	String getAgentAlias(@Param("agentNo") String agentNo);

	
}
