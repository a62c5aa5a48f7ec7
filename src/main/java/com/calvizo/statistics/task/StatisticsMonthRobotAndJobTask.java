/*
 * Runs as a scheduled handler that rebuilds daily robot-run and flow-task statistics for each of
 * the 30 days before today, one day at a time. Each day goes through ReportFormStatisticsService.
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
 * 统计过去30天的机器人和任务执行信息
 */
@Component
public class StatisticsMonthRobotAndJobTask {
    private static final Logger log= LoggerFactory.getLogger(StatisticsMonthRobotAndJobTask.class);
    @Autowired
    private ReportFormStatisticsService reportFormStatisticsService;

    @XxlJob("StatisticsMonthRobotAndJobTask")
    public void execute() {
        try {
            XxlJobHelper.log("StatisticsMonthRobotAndJobTask starting .....");
            Calendar calendar = Calendar.getInstance();
            // This is the number of past days to rebuild. Today is excluded because the date is
            // moved back before the first call.
            int day = 30;
            //统计前30天信息
            for (int i = 0; i < day; i++) {
                // The same Calendar is moved back before each pair of calls, so iteration 0
                // handles yesterday and iteration 29 handles the day 30 days ago. Both statistics
                // for one iteration receive the same date.
                calendar.add(Calendar.DATE, -1);
                //机器人执行次数
                reportFormStatisticsService.statisticsRobotByDay(calendar.getTime());
                //任务执行次数
                reportFormStatisticsService.statisticsFlowTasksByDay(calendar.getTime());
            }
            XxlJobHelper.handleSuccess("StatisticsMonthRobotAndJobTask execute success ......");
        } catch (Exception e) {
            // An exception on any day stops the loop, so the remaining older days are not
            // processed in this run.
            log.error(" execute error : {}", e);
            XxlJobHelper.handleFail("StatisticsMonthRobotAndJobTask execute failed ......");
        }
    }
}
