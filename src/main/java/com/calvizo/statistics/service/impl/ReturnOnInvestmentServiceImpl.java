/*
 * Stores each tenant's cost settings (a labor cost and a time multiple) and turns job-execution
 * summaries into return-on-investment figures: time saved, human-equivalent time and money saved.
 * Both the paged query and the export first resolve the date range in buildQueryParam, count
 * matching rows, load the tenant's cost settings and pass them to queryReturnOnInvestmentList.
 * That method fills defaults, writes the settings into the shared query DTO and then rewrites each
 * row. The DTO is mutated along the way (offset, range, cost values, per-row codes), so the order
 * of these calls matters.
 */
package com.calvizo.statistics.service.impl;

import com.alibaba.fastjson.JSONObject;
import com.calvizo.common.ResultVo;
import com.calvizo.common.base.query.PageResult;
import com.calvizo.common.util.DateUtils;
import com.calvizo.common.util.ISearchUtils;
import com.calvizo.common.util.StringUtil;
import com.calvizo.sauth.mapper.OrgDefMapper;
import com.calvizo.statistics.mapper.CostConfigMapper;
import com.calvizo.statistics.mapper.JobExecSummaryMapper;
import com.calvizo.statistics.model.CostConfig;
import com.calvizo.statistics.model.dto.CostConfigDto;
import com.calvizo.statistics.model.dto.QueryRobotSituationDto;
import com.calvizo.statistics.model.vo.OrgAllNameVo;
import com.calvizo.statistics.model.vo.ReturnOnInvestmentListVo;
import com.calvizo.statistics.model.vo.ReturnOnInvestmentVo;
import com.calvizo.statistics.service.ReturnOnInvestmentService;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 投资回报
 */
@Service("returnOnInvestmentService")
@Transactional
public class ReturnOnInvestmentServiceImpl implements ReturnOnInvestmentService {

    private static final Logger log = LoggerFactory.getLogger(ReturnOnInvestmentServiceImpl.class);
    @Resource
    protected OrgDefMapper orgDefMapper;
    @Resource
    private JobExecSummaryMapper jobExecSummaryMapper;
    @Resource
    private CostConfigMapper costConfigMapper;

    /**
     * Five minutes expressed in hours: 5/60 rounded to four places gives 0.0833, the same scale
     * the rows use for their hour values.
     */
    private static final BigDecimal FIVE_MIN = BigDecimal.valueOf(5).divide(BigDecimal.valueOf(60), 4, BigDecimal.ROUND_HALF_UP);

    /**
     * 功能描述：成本定义
     */
    @Override
    public ResultVo<Void> costDefinition(CostConfigDto costConfigDto) {
        // The entity is built only from the DTO's tenant, labor cost and time multiple, so any
        // other entity fields are left unset on both insert and update.
        CostConfig costConfig = new CostConfig();
        costConfig.setTenantId(costConfigDto.getTenantId());
        costConfig.setLaborCost(costConfigDto.getLaborCost());
        costConfig.setTimeMultiple(costConfigDto.getTimeMultiple());
        //新增
        if (costConfigDto.getId() == null) {
            costConfigMapper.addCostConfig(costConfig);
        } else {
            costConfig.setId(costConfigDto.getId());
            costConfig.setModifyTime(new Date());
            costConfigMapper.updateCostConfig(costConfig);
        }
        return ResultVo.ok();
    }

    /**
     * 查询成本定义默认倍数为110 人力成本默认15000
     */
    @Override
    public ResultVo<CostConfig> queryCostDefinition(String tenantId) {
        // The defaulted object has no id, so if a client sends it back unchanged, costDefinition
        // takes the insert path.
        CostConfig costConfig = costConfigMapper.queryCostDefinition(tenantId);
        if (costConfig == null) {
            costConfig = new CostConfig();
            costConfig.setTimeMultiple(110);
            costConfig.setLaborCost(15000L);
        }
        return ResultVo.ok(costConfig);
    }

    /**
     * 查询总节约的时间
     *
     */
    @Override
    public ReturnOnInvestmentVo queryReturnOnInvestmentVoList(QueryRobotSituationDto queryRobotSituationDto) {
        ReturnOnInvestmentVo returnOnInvestmentVo = new ReturnOnInvestmentVo();
        // Converts the 1-based page number into a row offset and stores it back in the same field,
        // e.g. page 3 with size 20 gives offset 40.
        int page = (queryRobotSituationDto.getPage() - 1) * (queryRobotSituationDto.getSize());
        queryRobotSituationDto.setPage(page);
        buildQueryParam(queryRobotSituationDto);
        log.info("queryRobotSituationDto param:{}", JSONObject.toJSONString(queryRobotSituationDto));
        Integer total = jobExecSummaryMapper.queryReturnOnInvestmentVoListCount(queryRobotSituationDto);
        PageResult<ReturnOnInvestmentListVo> pageResult;
        if (total > 0) {
            //成本定义
            CostConfig costConfig = costConfigMapper.queryCostDefinition(queryRobotSituationDto.getTenantId());
            if (costConfig == null) {
                costConfig = new CostConfig();
                costConfig.setTimeMultiple(110);
                costConfig.setLaborCost(15000L);
            }
            // The cost values are put on the DTO before the sum query so the mapper can use them
            // in its calculation.
            queryRobotSituationDto.setTimeMultiple(costConfig.getTimeMultiple());
            queryRobotSituationDto.setLaborCost(costConfig.getLaborCost());

            // Replaces the empty VO created above with the mapper's aggregate result; the page
            // result is attached to it afterwards.
            returnOnInvestmentVo = jobExecSummaryMapper.queryReturnOnInvestmentSumData(queryRobotSituationDto);
            //查询总体的节约时间
            returnOnInvestmentVo.setSumTimeSavingsDesc(ISearchUtils.dateUnit(returnOnInvestmentVo.getRunTimeSec()));
            //根据成本定义查询列表
            List<ReturnOnInvestmentListVo> returnOnInvestmentListVoList = queryReturnOnInvestmentList(costConfig, queryRobotSituationDto);

            pageResult = new PageResult(returnOnInvestmentListVoList, total);
        } else {
            // With no matching rows, the totals are set to zero explicitly instead of being read
            // from the database.
            returnOnInvestmentVo.setSumTimeSavings(new BigDecimal(0));
            returnOnInvestmentVo.setSumTimeSavingsDesc("0");
            returnOnInvestmentVo.setSumCostSavings(new BigDecimal(0));
            pageResult = new PageResult(Collections.emptyList(), 0);
        }
        returnOnInvestmentVo.setReturnOnInvestmentListVoPageResult(pageResult);
        return returnOnInvestmentVo;
    }

    /**
     * 根据成本定义查询列表
     */
    public List<ReturnOnInvestmentListVo> queryReturnOnInvestmentList(CostConfig costConfig, QueryRobotSituationDto queryRobotSituationDto) {
        // Fills a missing settings object or missing fields with the same defaults used elsewhere
        // (multiple 110, labor cost 15000), so the calculations below always have both values.
        if (costConfig == null) {
            costConfig = new CostConfig();
            costConfig.setTimeMultiple(110);
            costConfig.setLaborCost(15000L);
        }
        if (costConfig.getTimeMultiple() == null) {
            costConfig.setTimeMultiple(110);
        }
        if (costConfig.getLaborCost() == null) {
            costConfig.setLaborCost(15000L);
        }
        queryRobotSituationDto.setTimeMultiple(costConfig.getTimeMultiple());
        queryRobotSituationDto.setLaborCost(costConfig.getLaborCost());
        List<ReturnOnInvestmentListVo> list = jobExecSummaryMapper.queryReturnOnInvestmentVoList(queryRobotSituationDto);
        for (ReturnOnInvestmentListVo investmentListVo : list) {
            //总耗时
            BigDecimal runTimeSum = investmentListVo.getRunTimeSum();
            // Each duration column arrives in seconds; the original value is saved in a local
            // first, because the field is overwritten with hours (four decimals) while the
            // description is formatted from the seconds.
            investmentListVo.setRunTimeSum(investmentListVo.getRunTimeSum().divide(BigDecimal.valueOf(3600L), 4, RoundingMode.HALF_UP));
            investmentListVo.setRunTimeSumDesc(ISearchUtils.dateUnit(runTimeSum.longValue()));

            //总耗时转小时
            BigDecimal runTimeJS = runTimeSum.divide(BigDecimal.valueOf(3600L), 10, RoundingMode.HALF_UP);

            //日均耗时
            BigDecimal runAvgDayTime = investmentListVo.getRunAvgDayTime();
            investmentListVo.setRunAvgDayTime(investmentListVo.getRunAvgDayTime().divide(BigDecimal.valueOf(3600L), 4, RoundingMode.HALF_UP));
            investmentListVo.setRunAvgDayTimeDesc(ISearchUtils.dateUnit(runAvgDayTime.longValue()));

            //单次耗时
            BigDecimal runAvgTime = investmentListVo.getRunAvgTime();
            investmentListVo.setRunAvgTime(investmentListVo.getRunAvgTime().divide(BigDecimal.valueOf(3600L), 4, RoundingMode.HALF_UP));
            investmentListVo.setRunAvgTimeDesc(ISearchUtils.dateUnit(runAvgTime.longValue()));
            if (costConfig == null) {
                investmentListVo.setArtificialRunTime(BigDecimal.ZERO);
                investmentListVo.setArtificialRunTimeDesc("0");
                investmentListVo.setCostSavings(BigDecimal.ZERO);
                investmentListVo.setLaborCost(0L);
                investmentListVo.setTimeMultiple(0);
            } else {
                // A labor cost of zero yields zero cost savings and a reported labor cost of 0.
                if (costConfig.getLaborCost() == null || costConfig.getLaborCost() == 0l) {
                    investmentListVo.setCostSavings(BigDecimal.ZERO);
                    investmentListVo.setLaborCost(0L);
                } else {
                    investmentListVo.setLaborCost(costConfig.getLaborCost());
                }
                if (costConfig.getTimeMultiple() == null || costConfig.getTimeMultiple() == 0) {
                    investmentListVo.setArtificialRunTime(BigDecimal.ZERO);
                    investmentListVo.setArtificialRunTimeDesc("0");
                    investmentListVo.setTimeMultiple(0);
                } else {
                    //人力耗时 成本定义加了人力耗时的计算 (平均单次耗时 * 成本定义人力耗时倍数=人力耗时)
                    investmentListVo.setTimeMultiple(costConfig.getTimeMultiple());
                    // This relies on runAvgTime already holding hours (set above): e.g. 60 seconds
                    // becomes 0.0167 h, times 110 gives 1.8370 h. The description instead
                    // multiplies the seconds, 60 × 110 = 6600.
                    investmentListVo.setArtificialRunTime(investmentListVo.getRunAvgTime().multiply
                            (BigDecimal.valueOf(costConfig.getTimeMultiple())).setScale(4, RoundingMode.HALF_UP));

                    Long artRunTime = runAvgTime.longValue() * costConfig.getTimeMultiple();
                    investmentListVo.setArtificialRunTimeDesc(ISearchUtils.dateUnit(artRunTime));
                }
                //判断是否为空
                if (costConfig.getLaborCost() != null || costConfig.getLaborCost() != 0l && costConfig.getTimeMultiple() != null && costConfig.getTimeMultiple() != 0) {
                    //节约成本 人力总耗时转小时 * 成本定义人力耗时的转换倍数 * ( 成本定义人力成本/174小时)
                    BigDecimal costSavings = runTimeJS.multiply(BigDecimal.valueOf(costConfig.getTimeMultiple()))
                            .multiply((BigDecimal.valueOf(costConfig.getLaborCost().longValue()).divide(BigDecimal.valueOf(174), 6, RoundingMode.HALF_UP)))
                            .setScale(0, RoundingMode.HALF_UP);
                    investmentListVo.setCostSavings(costSavings);
                }
                //如果人力耗时 小于五分钟的话 展示是五分钟
                BigDecimal artificialRunTime = investmentListVo.getArtificialRunTime();
                // Any human-equivalent time below 0.0833 h, including the zero set when the
                // multiple is 0, is raised to that floor, with the description built from 300
                // seconds.
                if(artificialRunTime.compareTo(FIVE_MIN) < 0){
                    investmentListVo.setArtificialRunTime(FIVE_MIN);
                    investmentListVo.setArtificialRunTimeDesc(ISearchUtils.dateUnit(300l));
                }
            }
            //查询流程  机构 数据
            queryRobotSituationDto.setProcCodeShow(investmentListVo.getProcCode());
            investmentListVo.setProcName(jobExecSummaryMapper.getProcName(queryRobotSituationDto));

            queryRobotSituationDto.setOrgCodeShow(investmentListVo.getOrgCode());
            OrgAllNameVo orgAllNameVo = jobExecSummaryMapper.getOrgAllNameVo(queryRobotSituationDto);
            // When no organization record is found, the row's organization name is left as the
            // mapper returned it.
            if (orgAllNameVo != null) {
                investmentListVo.setOrgName(orgAllNameVo.getOrgName());
            }
        }
        return list;
    }

    /**
     * 导出列表
     */
    @Override
    public List<ReturnOnInvestmentListVo> exportReturnOnInvestmentVoList(QueryRobotSituationDto queryRobotSituationDto) {
        // The export starts at offset 0 with a size of 10000 rather than using the caller's
        // paging, so it is meant to return everything up to that size in one call.
        queryRobotSituationDto.setPage(0);
        queryRobotSituationDto.setSize(10000);
        buildQueryParam(queryRobotSituationDto);
        log.info("queryRobotSituationDto param:{}", JSONObject.toJSONString(queryRobotSituationDto));
        Integer total = jobExecSummaryMapper.queryReturnOnInvestmentVoListCount(queryRobotSituationDto);
        if (total > 0) {
            // Adding one makes the interval count both the start day and the end day of the
            // resolved range; the same value is then written to every row.
            long dayInterval = DateUtils.until(queryRobotSituationDto.getTimeStart(), queryRobotSituationDto.getTimeEnd()) + 1;
            // The settings may be null here; queryReturnOnInvestmentList applies the defaults
            // itself.
            CostConfig costConfig = costConfigMapper.queryCostDefinition(queryRobotSituationDto.getTenantId());
            List<ReturnOnInvestmentListVo> returnOnInvestmentListVoList = queryReturnOnInvestmentList(costConfig, queryRobotSituationDto);
            returnOnInvestmentListVoList.forEach(returnOnInvestmentListVo -> {
                returnOnInvestmentListVo.setTimeInterval(dayInterval);
            });
            return returnOnInvestmentListVoList;
        }
        return Collections.emptyList();
    }

    /**
     * Resolves the date range in place on the DTO: a non-blank time type is mapped by DateUtils to
     * a start and end string, which replace any caller-supplied range; otherwise the caller's
     * start and end are kept.
     */
    private void buildQueryParam(QueryRobotSituationDto queryRobotSituationDto) {
        if (StringUtil.isNotBlank(queryRobotSituationDto.getTimeType())) {
            String[] dateTimeArray = DateUtils.timeFrameDate(queryRobotSituationDto.getTimeType());
            // If the time type yields no array or an empty one, the existing start and end stay as
            // they were.
            if (dateTimeArray != null && dateTimeArray.length > 0) {
                queryRobotSituationDto.setTimeStart(dateTimeArray[0]);
                queryRobotSituationDto.setTimeEnd(dateTimeArray[1]);
            }
        } else {
            queryRobotSituationDto.setTimeStart(queryRobotSituationDto.getTimeStart());
            queryRobotSituationDto.setTimeEnd(queryRobotSituationDto.getTimeEnd());
        }
    }

}
