package com.calvizo.statistics.service;

import com.calvizo.common.ResultVo;
import com.calvizo.common.base.service.ISearchService;
import com.calvizo.statistics.model.JobExecSummary;
import com.calvizo.statistics.model.dto.QueryRobotSituationDto;
import com.calvizo.statistics.model.vo.PeakValueChartVo;
import com.calvizo.statistics.model.vo.WaitAnalysisStatisticsVo;

/**
 * @description: 等待分析
 */
public interface WaitAnalysisService extends ISearchService<JobExecSummary> {

    /**
     * 等待分析图表统计
     * @param queryParams 查询参数
     * @return
     */
    ResultVo<WaitAnalysisStatisticsVo> waitAnalysisStatistics(QueryRobotSituationDto queryParams);

    /**
     * 机器人峰值
     * @param queryParams
     * @return
     */
    ResultVo<PeakValueChartVo> getRobotPeakValueInfo(QueryRobotSituationDto queryParams);

    /**
     * 任务等待值
     * @param queryParams
     * @return
     */
    ResultVo<PeakValueChartVo> getTaskWaitValueInfo(QueryRobotSituationDto queryParams);
}
