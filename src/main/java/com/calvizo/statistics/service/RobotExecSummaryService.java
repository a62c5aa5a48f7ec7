/*
 * Robot execution statistics contract over RobotExecSummary records, extending ISearchService.
 * From one QueryRobotSituationDto it returns chart data wrapped in ResultVo, or a PageResult of
 * the summary records themselves for the run-situation table.
 */
package com.calvizo.statistics.service;

import com.calvizo.common.ResultVo;
import com.calvizo.common.base.query.PageResult;
import com.calvizo.common.base.service.ISearchService;
import com.calvizo.statistics.model.RobotExecSummary;
import com.calvizo.statistics.model.dto.QueryRobotSituationDto;
import com.calvizo.statistics.model.vo.RobotChartStatisticsVo;

public interface RobotExecSummaryService extends ISearchService<RobotExecSummary> {

    /**
     * 机器人图表统计
     * @param queryParams 查询参数
     * @return
     */
    ResultVo<RobotChartStatisticsVo> robotChartStatistics(QueryRobotSituationDto queryParams);

    /**
     * 机器人运行情况
     * @param queryParams 查询参数
     * @return
     */
    PageResult<RobotExecSummary> robotRunSituation(QueryRobotSituationDto queryParams);

}
