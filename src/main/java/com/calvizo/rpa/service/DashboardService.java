package com.calvizo.rpa.service;

import com.calvizo.common.base.service.ISearchService;
import com.calvizo.rpa.model.RpaJob;
import com.calvizo.sauth.model.vo.UserDetailsVo;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

/**
 * Dashboard statistics over RpaJob. Every time window is passed as startTime and endTime strings.
 * Most queries are scoped by orgCode, but digitalSignage, getErrorRobot and getRunTime take the
 * whole UserDetailsVo. Only digitalSignage declares ExecutionException and InterruptedException,
 * so its callers must handle both checked exceptions; on InterruptedException, restore the
 * thread's interrupt flag. The limit arguments are boxed Integer, so a null can reach them.
 */
public interface DashboardService extends ISearchService<RpaJob> {
    /**
     * 数字化驾驶舱
     * @param startTime
     * @param endTime
     * @param user
     * @return
     * @throws ExecutionException
     * @throws InterruptedException
     */
    Map<String, Object> digitalSignage(String startTime, String endTime, UserDetailsVo user) throws ExecutionException, InterruptedException;

    /**
     * 繁忙机器人
     * @param startTime
     * @param endTime
     * @param orgCode
     * @param limit
     * @return
     */
    List<Map<String, Object>> getBusyRobot(String startTime, String endTime, String orgCode, Integer limit);

    /**
     * 异常机器人
     * @param user
     * @param limit
     * @return
     */
    List<Map<String, Object>> getErrorRobot(UserDetailsVo user, Integer limit);

    /**
     * 服务器负载统计
     * @param startTime
     * @param endTime
     * @param orgCode
     * @return
     */
    List<Map<String, Object>> getRobotsLoad(String startTime, String endTime, String orgCode);

    /**
     * 流程平均等待时长TOP10
     * @param startTime
     * @param endTime
     * @param orgCode
     * @return
     */
    List<Map<String, Object>> getProcWaitTime(String startTime, String endTime, String orgCode);

    /**
     * 机器人运行时长
     * @param startTime
     * @param endTime
     * @param orgCode
     * @return
     */
    List<Map<String, Object>> getRobotRunTime(String startTime, String endTime, String orgCode);

    /**
     * 任务执行状态
     * @param startTime
     * @param endTime
     * @param orgCode
     * @return
     */
    List<Map<String, Object>> getTaskTrend(String startTime, String endTime, String orgCode);

    /**
     * 成功任务次数
     * @param startTime
     * @param endTime
     * @param orgCode
     * @param temp
     * @return
     */
    List<Map<String, Object>> getSuccessJobs(String startTime, String endTime, String orgCode, int temp);

    /**
     * 失败告警次数
     * @param startTime
     * @param endTime
     * @param orgCode
     * @param temp
     * @return
     */
    List<Map<String, Object>> getErrorJobs(String startTime, String endTime, String orgCode, int temp);

    /**
     * 需要机器人TOP10
     * @param startTime
     * @param endTime
     * @param orgCode
     * @return
     */
    List<Map<String, Object>> getNoRobotTimes(String startTime, String endTime, String orgCode);

    /**
     * 任务总运行次数、任务执行成功率
     * @param startTime
     * @param endTime
     * @param orgCode
     * @param procCode
     * @return
     */
    List<Map<String, Object>> getJobsGroup(String startTime, String endTime, String orgCode, String procCode);

    /**
     * 运行总时长
     * @param startTime
     * @param endTime
     * @param user
     * @return
     */
    Long getRunTime(String startTime, String endTime, UserDetailsVo user);
}
