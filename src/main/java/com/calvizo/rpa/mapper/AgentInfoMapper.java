/*
 * MyBatis lookups of agent data by agent number: one yields a list of AgentVo, the other a single
 * AgentVo.
 */
package com.calvizo.rpa.mapper;

import com.calvizo.rpa.model.vo.AgentVo;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface AgentInfoMapper {

    List<AgentVo> selectAgentInfo(@Param("agentNo") String agentNo);

    AgentVo selectRobotInfo(@Param("agentNo")String agentNo);

}
