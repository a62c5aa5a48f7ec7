/*
 * Serializable Lombok @Data holder that returns BigDecimal and Long totals, a text description and
 * one page of ReturnOnInvestmentListVo rows together.
 */
package com.calvizo.statistics.model.vo;

import com.calvizo.common.base.query.PageResult;
import lombok.Data;

import java.io.Serializable;
import java.math.BigDecimal;

@Data
public class ReturnOnInvestmentVo implements Serializable {

    private static final long serialVersionUID = 1L;

    private BigDecimal sumTimeSavings;

    private Long runTimeSec;

    private String sumTimeSavingsDesc;

    private BigDecimal sumCostSavings;

    private PageResult<ReturnOnInvestmentListVo> returnOnInvestmentListVoPageResult;

    /**
     * Kept as a BigDecimal, unlike the Long runTimeSec field.
     */
    private BigDecimal runTimeSecEt;

}
