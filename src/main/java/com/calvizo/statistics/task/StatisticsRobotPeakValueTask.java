/*
 * Runs as a scheduled handler that triggers the robot peak-value statistics for the current moment
 * and reports the outcome to XXL-JOB. Extending BaseSchedule, and naming init and destroy in the
 * annotation, ties the job's lifecycle hooks to the base class.
 */
package com.calvizo.statistics.task;

import com.calvizo.common.base.BaseSchedule;
import com.calvizo.statistics.service.ReportFormStatisticsService;
import com.xxl.job.core.context.XxlJobHelper;
import com.xxl.job.core.handler.annotation.XxlJob;

import java.util.Calendar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 统计机器人峰值
 */
@Component
public class StatisticsRobotPeakValueTask extends BaseSchedule {
    private static final Logger log= LoggerFactory.getLogger(StatisticsRobotPeakValueTask.class);
    @Autowired
    private ReportFormStatisticsService reportFormStatisticsService;

    /**
     * 统计机器人峰值
     */
    @XxlJob(value = "statisticsRobotPeakValue", init = "init", destroy = "destroy")
    public void execute() {
        try {
            XxlJobHelper.log("statisticsRobotPeakValue starting .....");
            // The full current time is passed, not a date truncated to midnight. How that instant
            // is grouped is left to statisticsRobotPeakValue.
            Calendar calendar = Calendar.getInstance();
            //统计机器人峰值
            reportFormStatisticsService.statisticsRobotPeakValue(calendar.getTime());

            XxlJobHelper.handleSuccess("statisticsRobotPeakValue execute success ......");
        } catch (Exception e) {
            // A failure is logged and reported through handleFail, so the exception never reaches
            // the scheduler.
            log.error(" execute error : {}", e);
            XxlJobHelper.handleFail("statisticsRobotPeakValue execute failed ......");
        }
    }

    /**
     * This hook is named by the annotation's init attribute and only delegates to BaseSchedule, as
     * destroy does below.
     */
    @Override
    public void init() {
        super.init();
    }

    @Override
    public void destroy() {
        super.destroy();
    }
}
