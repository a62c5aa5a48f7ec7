/*
 * Builds console monitoring summaries from two mappers, passing the caller's query object
 * unchanged to each call. One method pairs robot status counts with task status counts and a
 * readable total run time. The other pairs the grouping of jobs not yet closed with a job list.
 */
package com.calvizo.statistics.service.impl;

import com.calvizo.common.util.ISearchUtils;
import com.calvizo.rpa.mapper.CdaAgentMapper;
import com.calvizo.rpa.mapper.RpaJobMapper;
import com.calvizo.rpa.model.dto.JobStatisticsDto;
import com.calvizo.statistics.model.dto.JobQueryDto;
import com.calvizo.statistics.model.dto.StatisticsLastRunTaskDto;
import com.calvizo.statistics.model.dto.StatisticsRobotsAndTasksDto;
import com.calvizo.statistics.service.ConsoleMonitorService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 控制台监控：机器人与任务（按用户可见的部门）
 */
@Service
public class ConsoleMonitorServiceImpl implements ConsoleMonitorService {

    @Autowired
    private CdaAgentMapper cdaAgentMapper;
    @Autowired
    private RpaJobMapper rpaJobMapper;

    @Override
    public StatisticsRobotsAndTasksDto statisticsRobotsAndTasks(JobQueryDto jobQuery) {
        StatisticsRobotsAndTasksDto dto = new StatisticsRobotsAndTasksDto();
        dto.setRobots(cdaAgentMapper.statisticsOfRobotsStatusGroup(jobQuery));
        JobStatisticsDto tasks = rpaJobMapper.statisticsJobStatusGroup(jobQuery);
        // The mapper result or its run-time total may be null, so the readable description is
        // filled only when a total exists; otherwise tasks is stored as returned, possibly null.
        if (null != tasks && null != tasks.getRunTimeTotal()) {
            tasks.setRunTimeTotalDesc(ISearchUtils.dateUnit(tasks.getRunTimeTotal()));
        }
        dto.setTasks(tasks);
        return dto;
    }

    /**
     * The not-closed status grouping is stored as the percentage part, and the listed jobs come
     * from the same query object.
     */
    @Override
    public StatisticsLastRunTaskDto statisticsLastRunTask(JobQueryDto jobQuery) {
        StatisticsLastRunTaskDto dto = new StatisticsLastRunTaskDto();
        dto.setPercentage(rpaJobMapper.statisticsJobNotCloseStatusGroup(jobQuery));
        dto.setJobs(rpaJobMapper.selectListByJobQueryDto(jobQuery));
        return dto;
    }
}
