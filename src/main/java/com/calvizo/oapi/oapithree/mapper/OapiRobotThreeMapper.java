/*
 * Mapper for robot (agent) records built on the project's ISearchMapper rather than BaseMapper. It
 * adds a studio-based agent list and an alias lookup.
 */
package com.calvizo.oapi.oapithree.mapper;

import com.calvizo.common.base.mapper.ISearchMapper;
import com.calvizo.oapi.oapione.model.OapiRobot;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface OapiRobotThreeMapper extends ISearchMapper<OapiRobot> {

    /**
     * 根据设计器查询智能体列表
     */
    List<OapiRobot> getAgentListByStudio3(OapiRobot oApiRobot);

    String getAgentAlias(@Param("agentNo")String agentNo);
}
