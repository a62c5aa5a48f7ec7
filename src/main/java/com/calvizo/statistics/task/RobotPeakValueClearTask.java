/*
 * Runs as a scheduled XXL-JOB handler that asks ReportFormStatisticsService to delete statistics
 * older than a fixed number of months. It reports the result back to the scheduler through
 * handleSuccess or handleFail. Because it extends BaseSchedule and names init and destroy in the
 * annotation, the job's lifecycle hooks run the base class logic.
 */
package com.calvizo.statistics.task;

import com.calvizo.common.base.BaseSchedule;
import com.calvizo.statistics.service.ReportFormStatisticsService;
import com.xxl.job.core.context.XxlJobHelper;
import com.xxl.job.core.handler.annotation.XxlJob;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 机器人峰值数据清理任务
 */
@Component
public class RobotPeakValueClearTask extends BaseSchedule {
    private static final Logger log= LoggerFactory.getLogger(RobotPeakValueClearTask.class);
    @Autowired
    private ReportFormStatisticsService reportFormStatisticsService;

    /**
     * 清理6个月之前的数据
     */
    @XxlJob(value = "statisticsRobotPeakValueClear", init = "init", destroy = "destroy")
    public void execute() {
        try {
            XxlJobHelper.log("statisticsRobotPeakValueClear starting .....");
            // This is the retention age passed to cleanHistoryData. The handler reads no job
            // parameter, so changing retention means changing this literal.
            int month = 6;
            //清理6个月之前的数据
            reportFormStatisticsService.cleanHistoryData(month);
            XxlJobHelper.handleSuccess("statisticsRobotPeakValueClear execute success ......");
        } catch (Exception e) {
            // Any exception from the cleanup is caught here, so the scheduler records a failed run
            // through handleFail instead of receiving a thrown exception.
            log.error(" execute error : {}", e);
            XxlJobHelper.handleFail("statisticsRobotPeakValueClear execute failed ......");
        }
    }

    @Override
    public void init() {
        super.init();
    }

    @Override
    public void destroy() {
        super.destroy();
    }
}
