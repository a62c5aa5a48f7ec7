/*
 * Job execution statistics contract over JobExecSummary records. Every method takes one
 * QueryRobotSituationDto. The two chart queries wrap their result in ResultVo, while the error-job
 * table returns a PageResult for paging.
 */
package com.calvizo.statistics.service;

import com.calvizo.common.ResultVo;
import com.calvizo.common.base.query.PageResult;
import com.calvizo.common.base.service.ISearchService;
import com.calvizo.statistics.model.JobExecSummary;
import com.calvizo.statistics.model.dto.QueryRobotSituationDto;
import com.calvizo.statistics.model.vo.ErrorProcessJobListVo;
import com.calvizo.statistics.model.vo.ProcessErrorJobChartStatisticsVo;
import com.calvizo.statistics.model.vo.ProcessJobChartStatisticsVo;

/**
 * Extending ISearchService typed to JobExecSummary adds the generic search operations to these
 * three queries.
 */
public interface JobExecSummaryService extends ISearchService<JobExecSummary> {

    /**
     * 作业图表统计
     * @param queryParams 查询参数
     * @return
     */
    ResultVo<ProcessJobChartStatisticsVo> jobStatistics(QueryRobotSituationDto queryParams);

    /**
     * 错误作业图表统计
     * @param queryParams 查询参数
     * @return
     */
    ResultVo<ProcessErrorJobChartStatisticsVo> errorJobStatistics(QueryRobotSituationDto queryParams);

    /**
     * 错误流程作业表格数据展示
     * @param queryParams 查询参数
     * @return
     */
    PageResult<ErrorProcessJobListVo> errorJobList(QueryRobotSituationDto queryParams);
}
