/*
 * Console monitoring queries: both methods take the same JobQueryDto filter and return a
 * statistics DTO directly, one for robot and task shares, one for the most recent task run.
 */
package com.calvizo.statistics.service;

import com.calvizo.statistics.model.dto.JobQueryDto;
import com.calvizo.statistics.model.dto.StatisticsLastRunTaskDto;
import com.calvizo.statistics.model.dto.StatisticsRobotsAndTasksDto;

public interface ConsoleMonitorService {
    /**
     * 查询机器人和任务占比，包含运行总时长
     * @param jobQuery
     * @return
     */
    StatisticsRobotsAndTasksDto statisticsRobotsAndTasks(JobQueryDto jobQuery);

    /**
     * 最近一次运行任务统计
     * @param jobQuery
     * @return
     */
    StatisticsLastRunTaskDto statisticsLastRunTask(JobQueryDto jobQuery);


}
