/*
 * Runs as a scheduled handler that computes robot-run and flow-task statistics for the current
 * date. Both calls use one Calendar taken when the job starts.
 */
package com.calvizo.statistics.task;

import com.calvizo.statistics.service.ReportFormStatisticsService;
import com.xxl.job.core.context.XxlJobHelper;
import com.xxl.job.core.handler.annotation.XxlJob;

import java.util.Calendar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 统计当天机器人和任务执行信息
 */
@Component
public class StatisticsRobotAndJobTask {
    private static final Logger log= LoggerFactory.getLogger(StatisticsRobotAndJobTask.class);
    @Autowired
    private ReportFormStatisticsService reportFormStatisticsService;

    @XxlJob("StatisticsRobotAndJobTask")
    public void execute() {
        try {
            XxlJobHelper.log("StatisticsRobotAndJobTask starting .....");
            // The Calendar is captured once and never changed, so both service calls get Dates
            // holding the same instant.
            Calendar calendar = Calendar.getInstance();
            //当天机器人执行信息
            reportFormStatisticsService.statisticsRobotByDay(calendar.getTime());
            //当天流程执行信息
            reportFormStatisticsService.statisticsFlowTasksByDay(calendar.getTime());
            XxlJobHelper.handleSuccess("StatisticsRobotAndJobTask execute success ......");
        } catch (Exception e) {
            // Exceptions from either call are logged and reported through handleFail. If the robot
            // call throws, the flow-task call is skipped for this run.
            log.error(" execute error : {}", e);
            XxlJobHelper.handleFail("StatisticsRobotAndJobTask execute failed ......");
        }
    }
}
