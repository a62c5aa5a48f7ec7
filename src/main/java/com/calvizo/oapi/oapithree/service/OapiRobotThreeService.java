/*
 * Service contract for robots (agents). It lists robots page by page, returns and edits details,
 * and lists run logs. It also looks up a robot by serial, checks a parent relation and resolves an
 * agent's alias. IService adds generic CRUD on OapiRobot.
 */
package com.calvizo.oapi.oapithree.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.calvizo.common.base.query.PageResult;
import com.calvizo.oapi.oapione.model.OapiRobot;
import com.calvizo.oapi.oapione.model.RobotRunLog;
import com.calvizo.oapi.oapione.model.vo.RobotEditVo;
import com.calvizo.oapi.oapione.model.vo.RobotInfo;
import com.calvizo.oapi.oapione.model.vo.RobotLogQuery;
import com.calvizo.oapi.oapione.model.vo.RobotQuery;

public interface OapiRobotThreeService extends IService<OapiRobot> {
    // 查询 智能代理列表
    PageResult<OapiRobot> getRobotList(RobotQuery query, OapiRobot oApiRobot);
    // 获取 智能代理详情
    RobotInfo getRobotDetail(Long id);
    // 智能代理 编辑
    void editRobot(RobotEditVo vo);
    /**
     * Returns the robot entity for a serial number, not a boolean.
     */
    OapiRobot isRobot(String robotSN);
    boolean isParent(String agentNo,String expressions);
    /**
     * 查询 智能代理任务列表
     */
    PageResult<RobotRunLog> getRobotRunLogList(RobotLogQuery vo);

    /**
     * Keyed by agent number, the same key the robot mapper's getAgentAlias takes.
     */
    String queryAgentAlias(String agentNo);
}
