/*
 * Dashboard queries. Each takes one parameter map, whose keys the mapped statement reads, and
 * returns rows as column-to-value maps; an empty result comes back as an empty list, not null.
 * Every method carries @Permissions from the project's MyBatis interceptor package, so all of them
 * are flagged for that interceptor. The methods are independent of each other and share no state.
 */
package com.calvizo.rpa.mapper;

import com.calvizo.common.mybatisInterceptor.Permissions;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

@Repository
public interface DashBoardMapper {

    @Permissions
    List<Map<String, Object>> getBusyRobot(Map<String, Object> paramMap);
    @Permissions
    List<Map<String, Object>> getDeptRobotsCount(Map<String, Object> paramMap);
    @Permissions
    List<Map<String, Object>> getDeptProcWaitTime(Map<String, Object> paramMap);
    @Permissions
    List<Map<String, Object>> getRobotRunTime(Map<String, Object> paramMap);
    @Permissions
    List<Map<String, Object>> getTaskTrend(Map<String, Object> paramMap);
    @Permissions
    List<Map<String, Object>> getJobsByStatus(Map<String, Object> paramMap);
    @Permissions
    List<Map<String, Object>> getNoRobotTimes(Map<String, Object> paramMap);
    @Permissions
    List<Map<String, Object>> getJobGroupByException(Map<String, Object> paramMap);
    @Permissions
    List<Map<String, Object>> getJobGroupByRobot(Map<String, Object> paramMap);
    @Permissions
    List<Map<String, Object>> getJobGroupByDept(Map<String, Object> paramMap);
    @Permissions
    List<Map<String, Object>> getJobGroupByProc(Map<String, Object> paramMap);
}
