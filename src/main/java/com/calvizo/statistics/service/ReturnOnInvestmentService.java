/*
 * Return-on-investment contract. Two methods read ROI figures for the same QueryRobotSituationDto
 * filter, either as one view object for display or as a list of rows for export. The other two
 * save cost configuration from a DTO and read it back by a use-type string.
 */
package com.calvizo.statistics.service;

import com.calvizo.common.ResultVo;
import com.calvizo.statistics.model.CostConfig;
import com.calvizo.statistics.model.dto.CostConfigDto;
import com.calvizo.statistics.model.dto.QueryRobotSituationDto;
import com.calvizo.statistics.model.vo.ReturnOnInvestmentListVo;
import com.calvizo.statistics.model.vo.ReturnOnInvestmentVo;

import java.util.List;

/**
 * Only the cost-configuration methods wrap results in ResultVo; the ROI queries return their
 * objects directly.
 */
public interface ReturnOnInvestmentService {
    /**
     * 获取ROI数据
     * @param queryParams
     * @return
     */
    ReturnOnInvestmentVo queryReturnOnInvestmentVoList(QueryRobotSituationDto queryParams);

    /**
     * 导出ROI数据
     * @param queryParams
     * @return
     */
    List<ReturnOnInvestmentListVo> exportReturnOnInvestmentVoList(QueryRobotSituationDto queryParams);

    /**
     * 保存/更新投资回报率配置
     * @param costConfigDto
     * @return
     */
    ResultVo<Void> costDefinition(CostConfigDto costConfigDto);

    /**
     * 查询投资回报率配置
     * @param useType
     * @return
     */
    ResultVo<CostConfig> queryCostDefinition(String useType);
}
