/*
 * Declares robot operations on top of MyBatis-Plus CRUD. They cover paged robot and run-log
 * listings, reading and editing a robot, finding a robot by number, checking an agent's parent,
 * and looking up an agent's alias.
 */
package com.calvizo.oapi.oapione.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.calvizo.common.base.query.PageResult;
import com.calvizo.oapi.oapione.model.OapiRobot;
import com.calvizo.oapi.oapione.model.RobotRunLog;
import com.calvizo.oapi.oapione.model.vo.RobotEditVo;
import com.calvizo.oapi.oapione.model.vo.RobotInfo;
import com.calvizo.oapi.oapione.model.vo.RobotLogQuery;
import com.calvizo.oapi.oapione.model.vo.RobotQuery;

public interface OapiRobotService extends IService<OapiRobot> {

    PageResult<OapiRobot> getRobotList(RobotQuery robotQuery, OapiRobot robot);

    RobotInfo getRobotDetail(Long id);

    void editRobot(RobotEditVo robotEditVo);

    /**
     * Despite its name, this returns the OapiRobot found for robotNo rather than a boolean.
     */
    OapiRobot isRobot(String robotNo);

    boolean isParent(String agentNo, String parentNo);

    PageResult<RobotRunLog> getRobotRunLogList(RobotLogQuery robotLogQuery);

    String queryAgentAlias(String agentNo);
}
