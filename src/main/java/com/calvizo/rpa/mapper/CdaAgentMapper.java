/*
 * Maps agent queries and updates to MyBatis statements: lookups by agent number or uncode, license
 * listings, house-keeper bindings, studio and assistant counts, and a status statistic. The
 * interface holds no state, and its methods need no call order. Methods with several arguments
 * name each one with @Param so the statement can refer to it by that name. Methods that take a
 * single bean, such as CdaAgentVo or JobQueryDto, expose its properties directly.
 */
package com.calvizo.rpa.mapper;

import com.calvizo.common.base.mapper.ISearchMapper;
import com.calvizo.common.mybatisInterceptor.Permissions;
import com.calvizo.rpa.message.AgentChangeBean;
import com.calvizo.rpa.model.CdaAgent;
import com.calvizo.rpa.model.dto.RobotStatisticsDto;
import com.calvizo.rpa.model.vo.CdaAgentVo;
import com.calvizo.statistics.model.dto.JobQueryDto;
import com.calvizo.sys.model.License;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Update;
import org.springframework.stereotype.Repository;

@Repository
public interface CdaAgentMapper extends ISearchMapper<CdaAgent> {

    void updateBindCount(@Param("licSn") String licSn);


    /**
     * Returns one CdaAgent, or null when no row matches. If more than one row matches, MyBatis
     * throws rather than picking one.
     */
    CdaAgent getByAgentNo(@Param("agentNo") String agentNo);

    List<CdaAgent> selectAgentList(@Param("date") String date);

    List<CdaAgent> getAgentList(CdaAgentVo cdaAgentVo);

    List<License> licList(@Param("selRobotNums") Long selRobotNums,
                          @Param("selScenesNums") Long selScenesNums,
                          @Param("selStudioNums") Long selStudioNums,
                          @Param("selAssistsNums") Long selAssistsNums,
                          @Param("licSn") String licSn);
    /**
     * 根据房管员id 获取机器人
     *
     * @param cdaAgentVo
     * @return
     */
    List<CdaAgent> getAgentListFromHk(CdaAgentVo cdaAgentVo);

    /**
     * 查询这个用户下 有没有绑定过房管员
     *
     * @param agentId
     * @param userName
     * @return
     */
    int getHkByAgentId(@Param("agentId") Long agentId, @Param("userName") String userName);

    /**
     * 获取房管员列表
     *
     * @param agentId
     * @return
     */
    List<Map<String, Object>> getHouseKeeperList(@Param("agentId") Long agentId);

    /**
     * 查询机器人身份
     *
     * @param agentNo
     * @return
     */
    List<Map<String, Object>> getRobotIdentitys(@Param("agentNo") String agentNo);


    /**
     * The inline SQL clears COMM_TOKEN on the row of t_cda_agent whose id matches. Because the
     * parameter is a primitive long, a null Long passed here throws NullPointerException on
     * unboxing before any SQL runs.
     */
    @Update("update t_cda_agent  set COMM_TOKEN=null  where id=#{id}")
    void deleteRobotCommontoken(@Param("id") long id);


    int countStudio(@Param("agentNo") String agentNo);

    int countAssistant(@Param("agentNo") String agentNo);

    int selectRoleIdenCount(@Param("roleId")Long roleId,@Param("identityId") Long identityId);


    List<CdaAgent> selectUppkgJobList(@Param("search")String search,@Param("orgCode")String orgCode);

    CdaAgent selectAgentByUncode(@Param("uncode") String uncode);

    /**
     * 机器人状态统计
     *
     * @param jobQueryDto
     * @return
     */
    @Permissions
    RobotStatisticsDto statisticsOfRobotsStatusGroup(JobQueryDto jobQueryDto);

    void updatStatus( AgentChangeBean changeBean);
}
