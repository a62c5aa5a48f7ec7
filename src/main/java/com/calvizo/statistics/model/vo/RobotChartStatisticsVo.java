/*
 * Serializable Lombok @Data holder that combines robot counts, run-time totals with text
 * descriptions, a RobotHealthTimeVo and several per-robot distribution lists for chart display.
 */
package com.calvizo.statistics.model.vo;

import com.calvizo.statistics.model.RobotExecSummary;
import lombok.Data;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;

@Data
public class RobotChartStatisticsVo implements Serializable {
    private static final long serialVersionUID = 1L;
    private Long robotCount;
    private Long onLineRobotCount;
    private BigDecimal sumRunTime;
    private String sumRunTimeDesc;
    private BigDecimal avgDayRunTime;
    private String avgDayRunTimeDesc;
    private List<PieChartDataModelVo> robotDivisionDistributionList;

    RobotHealthTimeVo robotHealthTimeVo;
    private List<RobotPieChartVo> freeRobotDistributionList;
    private List<RobotPieChartVo> busyRobotDistributionList;
    private List<RobotPieChartVo> offLineRobotDistributionList;
    /**
     * Unlike the three RobotPieChartVo lists above, this list holds RobotExecSummary model
     * objects.
     */
    private List<RobotExecSummary> failedRobotDistributionList;
}
