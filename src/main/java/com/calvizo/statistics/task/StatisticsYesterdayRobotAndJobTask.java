/*
 * Runs as a scheduled handler that computes robot-run and flow-task statistics for the previous
 * calendar day. It makes one pair of ReportFormStatisticsService calls with the same date.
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
 * 统计昨天机器人和任务执行信息
 */
@Component
public class StatisticsYesterdayRobotAndJobTask {
    private static final Logger log= LoggerFactory.getLogger(StatisticsYesterdayRobotAndJobTask.class);
    @Autowired
    private ReportFormStatisticsService reportFormStatisticsService;

    /**
     * 执行昨天的数据统计
     */
    @XxlJob("StatisticsYesterdayRobotAndJobTask")
    public void execute() {
        try {
            XxlJobHelper.log("StatisticsYesterdayRobotAndJobTask starting .....");
            Calendar calendar = Calendar.getInstance();
            //昨天时间
            calendar.add(Calendar.DATE, -1);
            //机器人昨天的统计
            reportFormStatisticsService.statisticsRobotByDay(calendar.getTime());
            //任务昨天的统计
            reportFormStatisticsService.statisticsFlowTasksByDay(calendar.getTime());
            XxlJobHelper.handleSuccess("StatisticsYesterdayRobotAndJobTask execute success ......");
        } catch (Exception e) {
            // Any exception skips the rest of the calls, is logged, and is reported to the
            // scheduler through handleFail.
            log.error(" execute error : {}", e);
            XxlJobHelper.handleFail("StatisticsYesterdayRobotAndJobTask execute failed ......");
        }
    }
}
