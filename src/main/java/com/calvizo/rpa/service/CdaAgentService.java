package com.calvizo.rpa.service;

import com.calvizo.common.base.query.PageResult;
import com.calvizo.common.base.service.ISearchService;
import com.calvizo.rapi.model.RpaRobot;
import com.calvizo.rapi.model.RpaRobotVo;
import com.calvizo.rpa.message.AgentChangeBean;
import com.calvizo.rpa.model.CdaAgent;
import com.calvizo.rpa.model.ProcessesVers;
import com.calvizo.rpa.model.vo.AgentSelectVo;
import com.calvizo.rpa.model.vo.CdaAgentVo;
import com.calvizo.rpa.model.vo.ProcessesVo;
import com.calvizo.sauth.model.vo.UserDetailsVo;
import com.calvizo.sys.model.License;

import java.util.List;
import java.util.Map;

/**
 * Agent service over CdaAgent records. Most lookups key on the agent number as a String, a few
 * take the numeric agentId, and getHkByAgentId takes both. Paged queries return PageResult; the
 * rest return plain lists or untyped maps.
 */
public interface CdaAgentService extends ISearchService<CdaAgent> {

    /**
     * Returns a single CdaAgent for the agent number, not a list; a caller that needs every
     * matching agent must use one of the list queries.
     */
    CdaAgent getByAgentNo(String agentNo);

    /**
     * Takes the same agent-number argument as getByAgentNo under a different name; the interface
     * does not declare the two interchangeable.
     */
    CdaAgent queueByAgentNO(String agentNO);

    /**
     * Filtered by license type as a String, the same userLicType that transformOrgDef takes with
     * the resulting agent list.
     */
    List<CdaAgent> selectAgentList(String userLicType);

    /**
     * 查询机器人列表
     * @param agentVo
     * @return
     */
    PageResult<CdaAgent> getAgentList(CdaAgentVo agentVo);

    /**
     * 查询机器人所拥有的授权码列表
     * @param agentId
     * @param hkId
     * @param userId
     * @param runMode
     * @param licType
     * @return
     */
    List<License> licList(Long agentId, Long hkId, Long userId, Long runMode, String licType);

    /**
     * 设置各个授权码使用情况
     * @param cdaAgents
     * @param userLicType
     * @param user
     */
    void transformOrgDef(List<CdaAgent> cdaAgents, String userLicType, UserDetailsVo user);

    /**
     * 保存并记录操作日志
     * @param cdaAgent
     */
    void saveLicOPgLog(CdaAgent cdaAgent, UserDetailsVo user, String optSrc, String note,  String allocationType, String reOrgCode);

    /**
     *  机器人列表点击房主查询相关机器人
     * @param agentVo
     * @return
     */
    PageResult<CdaAgent> getAgentListFromHk(CdaAgentVo agentVo);

    /**
     *  查询机器人是否绑定过房主
     * @param agentId
     * @param agentNO
     * @return
     */
    int getHkByAgentId(Long agentId, String agentNO);

    /**
     *  查询房主列表
     * @param agentId
     * @return
     */
    List<Map<String, Object>> getHouseKeeperList(Long agentId);

    /**
     * 查询机器人各个标识码
     * @param agentNo
     * @return
     */
    List<Map<String, Object>> getRobotIdentitys(String agentNo);

    /**
     *  指定机器人
     * @param cdaAgent
     * @param userDetails
     * @param rpaRobot
     * @return
     */
    RpaRobot saveAssistant(CdaAgent cdaAgent,UserDetailsVo userDetails, RpaRobotVo rpaRobot);

    /**
     * 总控、流程详情，机器人选择分页查询
     * @param userDetails
     * @param choices
     * @return
     */
    PageResult<CdaAgent> agentSelectQuery(UserDetailsVo userDetails, AgentSelectVo choices);

    /**
     * 根据代理编号获取流程版本列表
     * @param userDetails
     * @param agentNo
     * @return
     */
    List<String> agentVersionsQuery(UserDetailsVo userDetails,CdaAgentVo agentNo);

    /**
     * 修改agentService状态
     * @param changeBean
     */
    void updateStatus(AgentChangeBean changeBean);

    /**
     * 获取流程列表
     * @param procVo
     * @return
     */
    PageResult<ProcessesVers> studioProcList(ProcessesVo procVo);
}
