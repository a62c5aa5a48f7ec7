/*
 * Builds robot statistics for a dashboard and a paged run-status table from mapper queries,
 * reshaping raw second counts into hour values and display text. Both public entry points first
 * resolve the date range in the shared query DTO through buildQueryParam. They then run a fixed
 * series of mapper calls and enrich each row with org names or robot aliases. Each enrichment
 * lookup works by writing a key (orgCodeShow or agentNoShow) into that same DTO just before the
 * call. So the DTO is mutable shared state, and each key must be set right before its lookup.
 */
package com.calvizo.statistics.service.impl;

import com.alibaba.fastjson.JSONObject;
import com.calvizo.common.ResultVo;
import com.calvizo.common.base.query.PageResult;
import com.calvizo.common.base.service.impl.ISearchServiceImpl;
import com.calvizo.common.util.DateUtils;
import com.calvizo.common.util.ISearchUtils;
import com.calvizo.common.util.StringUtil;
import com.calvizo.sauth.mapper.OrgDefMapper;
import com.calvizo.statistics.mapper.RobotExecSummaryMapper;
import com.calvizo.statistics.model.RobotExecSummary;
import com.calvizo.statistics.model.dto.QueryRobotSituationDto;
import com.calvizo.statistics.model.vo.OrgAllNameVo;
import com.calvizo.statistics.model.vo.PieChartDataModelVo;
import com.calvizo.statistics.model.vo.RobotChartStatisticsVo;
import com.calvizo.statistics.model.vo.RobotCountAndSumRunTimeVo;
import com.calvizo.statistics.model.vo.RobotHealthTimeChartVo;
import com.calvizo.statistics.model.vo.RobotHealthTimeLineVo;
import com.calvizo.statistics.model.vo.RobotHealthTimeVo;
import com.calvizo.statistics.model.vo.RobotOnLineCountVo;
import com.calvizo.statistics.model.vo.RobotPieChartVo;
import com.calvizo.statistics.service.RobotExecSummaryService;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("robotExecSummaryService")
@Transactional
public class RobotExecSummaryServiceImpl extends ISearchServiceImpl<RobotExecSummaryMapper, RobotExecSummary> implements RobotExecSummaryService {

    @Resource
    protected OrgDefMapper orgDefMapper;

    /**
     * Holds every statistics query and lookup used below; orgDefMapper is injected alongside it
     * but not read in this class.
     */
    @Resource
    protected RobotExecSummaryMapper robotExecSummaryMapper;


    /**
     * Fills one RobotChartStatisticsVo section by section: totals, online count, department pie,
     * health line chart, free/busy/offline pies and the failure list. An empty or null query
     * result leaves its section unset or sets an empty list, so the UI never receives a null list
     * for the pie sections.
     */
    @Override
    public ResultVo<RobotChartStatisticsVo> robotChartStatistics(QueryRobotSituationDto queryRobotSituationDto) {
        // The date range must be resolved before any query, because every mapper call below
        // filters on timeStart/timeEnd.
        this.buildQueryParam(queryRobotSituationDto);
        log.info("queryRobotSituationDto param:{}", JSONObject.toJSONString(queryRobotSituationDto));
        RobotChartStatisticsVo robotChartStatisticsVo = new RobotChartStatisticsVo();

        RobotCountAndSumRunTimeVo robotCountAndSumRunTimeVo = robotExecSummaryMapper.getRobotCountAndSumRunTime(queryRobotSituationDto);
        if (null != robotCountAndSumRunTimeVo) {
            robotChartStatisticsVo.setRobotCount(robotCountAndSumRunTimeVo.getRobotCount());
            // Seconds to hours at 4 decimals, HALF_UP; e.g. 7200 s gives 2.0000 and 5000 s gives
            // 1.3889.
            BigDecimal sumRunTime = new BigDecimal(robotCountAndSumRunTimeVo.getSumRunTime().longValue());
            BigDecimal hourUnit = new BigDecimal(3600);
            BigDecimal sumRunTimeBig = sumRunTime.divide(hourUnit, 4, RoundingMode.HALF_UP);
            robotChartStatisticsVo.setSumRunTime(sumRunTimeBig);
            //秒换算  秒->时分秒
            robotChartStatisticsVo.setSumRunTimeDesc(ISearchUtils.dateUnit(robotCountAndSumRunTimeVo.getSumRunTime()));

            // Adds 1 so the range counts both end days. If until returns -1, the zero guard on the
            // next line falls back to 1 and avoids a divide-by-zero.
            long dayInterval = DateUtils.until(queryRobotSituationDto.getTimeStart(), queryRobotSituationDto.getTimeEnd()) + 1;
            long dateInterval = dayInterval == 0L ? 1L : dayInterval;
            // Example: 7200 s over a two-day range gives 2.0000 / 2 = 1.0000 hours per day.
            BigDecimal avgDayRunTimeBig = sumRunTimeBig.divide(BigDecimal.valueOf(dateInterval), 4, RoundingMode.HALF_UP);
            robotChartStatisticsVo.setAvgDayRunTime(avgDayRunTimeBig);
            // Integer division in seconds here, so the text can differ slightly from the rounded
            // hour value above; e.g. 7201 / 2 = 3600 s.
            robotChartStatisticsVo.setAvgDayRunTimeDesc(ISearchUtils.dateUnit(robotCountAndSumRunTimeVo.getSumRunTime() / dateInterval));
        }

        //在线机器人数
        RobotOnLineCountVo robotOnLineCountVo = robotExecSummaryMapper.getOnLineRobotCount(queryRobotSituationDto);
        if (null != robotOnLineCountVo) {
            robotChartStatisticsVo.setOnLineRobotCount(robotOnLineCountVo.getOnLineRobotCount());
        }

        //所有的部门以及机器人数 最多展示十项
        // key:部门名称 重名时为全称
        LinkedHashMap<String, PieChartDataModelVo> map = new LinkedHashMap<>();
        // Each department row carries a code and a robot count (value); the rows are re-keyed by
        // display name so that clashing short names can be told apart.
        List<PieChartDataModelVo> robotDivisionDistributionList = robotExecSummaryMapper.getRobotDivisionDistributionList(queryRobotSituationDto);
        if (CollectionUtils.isNotEmpty(robotDivisionDistributionList)) {
            //全称 合并
            robotDivisionDistributionList.forEach(robotPieChartVo -> {
                // The DTO field is the lookup key for getOrgAllNameVo, so it is overwritten on
                // each row.
                queryRobotSituationDto.setOrgCodeShow(robotPieChartVo.getCode());
                OrgAllNameVo orgAllNameVo = robotExecSummaryMapper.getOrgAllNameVo(queryRobotSituationDto);
                // If the lookup returns null, the getters here fail, so each code returned by the
                // distribution query must resolve to a name.
                String orgName = orgAllNameVo.getOrgName();
                robotPieChartVo.setFullOrgName(orgAllNameVo.getFullOrgName());
                //部门名称未重复
                if (!map.containsKey(orgName)) {
                    robotPieChartVo.setName(orgName);
                    map.put(orgName, robotPieChartVo);
                } else {
                    // On a name clash the earlier entry is relabelled with its full name but stays
                    // under the short key, keeping its insertion position. The new entry goes in
                    // under its own full name. Example: two "Sales" departments become labels
                    // "A/Sales" and "B/Sales".
                    PieChartDataModelVo pieChartDataModelVoOld = map.get(orgName);
                    pieChartDataModelVoOld.setName(pieChartDataModelVoOld.getFullOrgName());
                    map.put(orgName, pieChartDataModelVoOld);

                    String newOrgName = robotPieChartVo.getFullOrgName();
                    robotPieChartVo.setName(newOrgName);
                    map.put(newOrgName, robotPieChartVo);
                }
            });
            // LinkedHashMap keeps the mapper's row order, so the pie slices follow the query's
            // ordering.
            robotDivisionDistributionList = new ArrayList<>(map.values());
            log.info("robotDivisionDistributionList info:{}", JSONObject.toJSONString(robotDivisionDistributionList));
            //构造UI数据
            //超过10条时 第10条起全部归为剩余部门
            if (robotDivisionDistributionList.size() <= 10) {
                // Ten or fewer departments are shown as they are.
                robotChartStatisticsVo.setRobotDivisionDistributionList(robotDivisionDistributionList);
            } else {
                //0,9
                List<PieChartDataModelVo> newRobotDivisionDistributionList = robotDivisionDistributionList.subList(0, 9);
                // With more than ten, the first nine stay and indices 9 to the end are summed into
                // one bucket. So 15 departments give 9 slices plus one "剩余部门" slice holding the
                // total of the last 6.
                List<PieChartDataModelVo> otherRobotDivisionDistributionList = robotDivisionDistributionList.subList(9, robotDivisionDistributionList.size());
                PieChartDataModelVo otherPieChartDataModelVo = new PieChartDataModelVo();
                otherPieChartDataModelVo.setName("剩余部门");
                Long otherRobotPieChartVoValue = 0L;
                for (PieChartDataModelVo pieChartDataModelVo : otherRobotDivisionDistributionList) {
                    otherRobotPieChartVoValue = otherRobotPieChartVoValue + pieChartDataModelVo.getValue();
                }
                otherPieChartDataModelVo.setValue(otherRobotPieChartVoValue);

                // The bucket is appended to the subList view, which is what the VO receives.
                newRobotDivisionDistributionList.add(otherPieChartDataModelVo);

                robotChartStatisticsVo.setRobotDivisionDistributionList(newRobotDivisionDistributionList);
            }

        } else {
            robotChartStatisticsVo.setRobotDivisionDistributionList(Collections.emptyList());
        }

        //健康状态统计
        RobotHealthTimeVo robotHealthTimeVo = queryRobotHealthTimeChartVo(queryRobotSituationDto);
        // The health chart can come back with no data lists set when every day's online and
        // offline time is zero.
        robotChartStatisticsVo.setRobotHealthTimeVo(robotHealthTimeVo);

        // 空闲状态统计
        List<RobotPieChartVo> freeRobotDistributionList = robotExecSummaryMapper.getFreeRobotDistributionList(queryRobotSituationDto);
        if (CollectionUtils.isNotEmpty(freeRobotDistributionList)) {
            freeRobotDistributionList.forEach(robotPieChartVo -> {
                // Sets the alias lookup key; the same pattern repeats for the busy, offline and
                // failed lists.
                queryRobotSituationDto.setAgentNoShow(robotPieChartVo.getAgentNo());
                robotPieChartVo.setName(robotExecSummaryMapper.getRobotAlias(queryRobotSituationDto));
                //别名为空时以机器人号作为名称
                if (StringUtil.isNotBlank(robotPieChartVo.getName())) {
                    // Example: alias "Bot1" on agent 007 becomes "Bot1(007)"; a blank alias falls
                    // back to just "007".
                    robotPieChartVo.setName(robotPieChartVo.getName() + "(" + robotPieChartVo.getAgentNo() + ")");
                } else {
                    robotPieChartVo.setName(robotPieChartVo.getAgentNo());
                }
                // longValue holds seconds; value becomes hours at 4 decimals, and valueDesc is
                // built from the raw seconds.
                BigDecimal longValue = new BigDecimal(robotPieChartVo.getLongValue().longValue());
                BigDecimal hourUnit = new BigDecimal(3600);
                BigDecimal value = longValue.divide(hourUnit, 4, RoundingMode.HALF_UP);
                robotPieChartVo.setValueDesc(ISearchUtils.dateUnit(robotPieChartVo.getLongValue()));
                robotPieChartVo.setValue(value);
            });
            robotChartStatisticsVo.setFreeRobotDistributionList(freeRobotDistributionList);
        } else {
            robotChartStatisticsVo.setFreeRobotDistributionList(Collections.emptyList());
        }

        // 忙碌状态
        List<RobotPieChartVo> busyRobotDistributionList = robotExecSummaryMapper.getBusyRobotDistributionList(queryRobotSituationDto);
        // Same enrichment as the free list, applied to busy time per robot.
        if (CollectionUtils.isNotEmpty(busyRobotDistributionList)) {
            busyRobotDistributionList.forEach(robotPieChartVo -> {
                queryRobotSituationDto.setAgentNoShow(robotPieChartVo.getAgentNo());
                robotPieChartVo.setName(robotExecSummaryMapper.getRobotAlias(queryRobotSituationDto));
                //别名为空时以机器人号作为名称
                if (StringUtil.isNotBlank(robotPieChartVo.getName())) {
                    robotPieChartVo.setName(robotPieChartVo.getName() + "(" + robotPieChartVo.getAgentNo() + ")");
                } else {
                    robotPieChartVo.setName(robotPieChartVo.getAgentNo());
                }
                BigDecimal longValue = new BigDecimal(robotPieChartVo.getLongValue().longValue());
                BigDecimal hourUnit = new BigDecimal(3600);
                BigDecimal value = longValue.divide(hourUnit, 4, RoundingMode.HALF_UP);
                robotPieChartVo.setValueDesc(ISearchUtils.dateUnit(robotPieChartVo.getLongValue()));
                robotPieChartVo.setValue(value);
            });
            robotChartStatisticsVo.setBusyRobotDistributionList(busyRobotDistributionList);
        } else {
            robotChartStatisticsVo.setBusyRobotDistributionList(Collections.emptyList());
        }

        //离线状态
        List<RobotPieChartVo> offLineRobotDistributionList = robotExecSummaryMapper.getOffLineRobotDistributionList(queryRobotSituationDto);
        // Same enrichment again, for offline time per robot.
        if (CollectionUtils.isNotEmpty(offLineRobotDistributionList)) {
            offLineRobotDistributionList.forEach(robotPieChartVo -> {
                queryRobotSituationDto.setAgentNoShow(robotPieChartVo.getAgentNo());
                robotPieChartVo.setName(robotExecSummaryMapper.getRobotAlias(queryRobotSituationDto));
                //别名为空时以机器人号作为名称
                if (StringUtil.isNotBlank(robotPieChartVo.getName())) {
                    robotPieChartVo.setName(robotPieChartVo.getName() + "(" + robotPieChartVo.getAgentNo() + ")");
                } else {
                    robotPieChartVo.setName(robotPieChartVo.getAgentNo());
                }
                BigDecimal longValue = new BigDecimal(robotPieChartVo.getLongValue().longValue());
                BigDecimal hourUnit = new BigDecimal(3600);
                BigDecimal value = longValue.divide(hourUnit, 4, RoundingMode.HALF_UP);
                robotPieChartVo.setValueDesc(ISearchUtils.dateUnit(robotPieChartVo.getLongValue()));
                robotPieChartVo.setValue(value);
            });
            robotChartStatisticsVo.setOffLineRobotDistributionList(offLineRobotDistributionList);
        } else {
            robotChartStatisticsVo.setOffLineRobotDistributionList(Collections.emptyList());
        }

        //异常状态
        List<RobotExecSummary> failedRobotDistributionList = robotExecSummaryMapper.queryFailedRobotDistributionList(queryRobotSituationDto);
        // Failure rows get a display serial number from 0 plus their alias; the id set here is a
        // list position, not a stored key.
        if (CollectionUtils.isNotEmpty(failedRobotDistributionList)) {
            for (int i = 0; i < failedRobotDistributionList.size(); i++) {
                RobotExecSummary robotExecSummary = failedRobotDistributionList.get(i);
                //序列号
                robotExecSummary.setId((long) i);
                queryRobotSituationDto.setAgentNoShow(robotExecSummary.getAgentNo());
                robotExecSummary.setAgentAlias(robotExecSummaryMapper.getRobotAlias(queryRobotSituationDto));
            }
            robotChartStatisticsVo.setFailedRobotDistributionList(failedRobotDistributionList);
        } else {
            robotChartStatisticsVo.setFailedRobotDistributionList(Collections.emptyList());
        }

        // Always returns an ok result; sections with no data hold empty lists or stay unset.
        return ResultVo.ok(robotChartStatisticsVo);
    }

    //折线图
    private RobotHealthTimeVo queryRobotHealthTimeChartVo(QueryRobotSituationDto queryRobotSituationDto) {
        // Starts empty, and this empty object is returned both when there are no rows and when all
        // rows are zero.
        RobotHealthTimeVo robotHealthTimeVo = new RobotHealthTimeVo();
        //查询在线和离线的时长
        List<RobotHealthTimeChartVo> robotHealthTimeChartVoList = robotExecSummaryMapper.getRobotHealthTimeChartVo(queryRobotSituationDto);
        if (CollectionUtils.isNotEmpty(robotHealthTimeChartVoList)) {
            //是否有真实的数据 如果都为0则表示没有数据 返回空
            boolean dataIsZero = false;
            // The flag ends true only if every row has zero online and zero offline time. The
            // first row with a non-zero value breaks out with false.
            for (RobotHealthTimeChartVo item : robotHealthTimeChartVoList) {
                // compareTo on the Long getters throws if the mapper returns a null time.
                if (item.getOnLineTime().compareTo(0L) != 0 || item.getOffLineTime().compareTo(0L) != 0) {
                    dataIsZero = false;
                    break;
                }
                dataIsZero = true;
            }
            if (dataIsZero) {
                return robotHealthTimeVo;
            }

            // One point per day in each series; both lists are filled together, so they stay
            // index-aligned with xAxisArray.
            List<RobotHealthTimeLineVo> onLineData = new ArrayList<>(robotHealthTimeChartVoList.size());
            List<RobotHealthTimeLineVo> offLineData = new ArrayList<>(robotHealthTimeChartVoList.size());
            //base on day
            robotHealthTimeChartVoList.forEach(item -> {
                //构造在线时长
                RobotHealthTimeLineVo onLineDataVo = new RobotHealthTimeLineVo();
                onLineDataVo.setName(item.getDate());
                Long onLineTime = item.getOnLineTime();
                BigDecimal bigOnTime = new BigDecimal(onLineTime.longValue());
                BigDecimal hourUnit = new BigDecimal(3600);
                // Example: 5400 s online gives 1.5000 hours.
                BigDecimal hOnTime = bigOnTime.divide(hourUnit, 4, RoundingMode.HALF_UP);
                onLineDataVo.setValue(hOnTime);
                onLineDataVo.setValueDesc(ISearchUtils.dateUnit(onLineTime));
                onLineData.add(onLineDataVo);

                //离线时长
                Long offLineTime = item.getOffLineTime();
                BigDecimal bigOffTime = new BigDecimal(offLineTime.longValue());
                BigDecimal hourOffUnit = new BigDecimal(3600);
                // Same conversion for offline seconds, 4 decimals HALF_UP.
                BigDecimal hOffTime = bigOffTime.divide(hourOffUnit, 4, RoundingMode.HALF_UP);

                RobotHealthTimeLineVo offLineDataVo = new RobotHealthTimeLineVo();
                offLineDataVo.setName(item.getDate());
                offLineDataVo.setValue(hOffTime);
                offLineDataVo.setValueDesc(ISearchUtils.dateUnit(offLineTime));
                offLineData.add(offLineDataVo);
            });
            robotHealthTimeVo.setOnLineData(onLineData);
            robotHealthTimeVo.setOffLineData(offLineData);
            //构造xAxisArray数据 时间轴 base on day
            List<String> xAxisArray = robotHealthTimeChartVoList.stream().map(r -> {
                // The x-axis uses the same date strings as the point names, in the mapper's order.
                return r.getDate();
            }).collect(Collectors.toList());
            robotHealthTimeVo.setXAxisArray(xAxisArray);
            return robotHealthTimeVo;
        }
        // Reached only when the mapper returned no rows.
        return robotHealthTimeVo;
    }

    /**
     * Returns one page of run-status rows with a total count. The page number is turned into a row
     * offset before the query params are built.
     */
    @Override
    public PageResult<RobotExecSummary> robotRunSituation(QueryRobotSituationDto queryRobotSituationDto) {
        //计算分页
        int page = (queryRobotSituationDto.getPage() - 1) * queryRobotSituationDto.getSize();
        // The DTO's page field now holds the offset, not the page number. Example: page 3, size 10
        // gives offset 20. Calling this twice with the same DTO would convert it again.
        queryRobotSituationDto.setPage(page);
        // The range is resolved after the offset, and both the count and list queries depend on
        // it.
        this.buildQueryParam(queryRobotSituationDto);

        log.info("queryRobotSituationDto param:{}", JSONObject.toJSONString(queryRobotSituationDto));
        //查询总数
        int total = robotExecSummaryMapper.queryRobotRunSituationCount(queryRobotSituationDto);
        // Skips the list query and all per-row lookups when nothing matches, returning an empty
        // page with total 0.
        if (total > 0) {
            List<RobotExecSummary> robotExecSummaryList = robotExecSummaryMapper.queryRobotRunSituation(queryRobotSituationDto);
            //数据完善 机器人名称 运行时长 部门名称 部门全称
            BigDecimal hourUnit = new BigDecimal(3600);
            // Each row takes two extra mapper calls (alias and org names), so the cost grows with
            // page size.
            for (int i = 0; i < robotExecSummaryList.size(); i++) {
                RobotExecSummary robotExecSummary = robotExecSummaryList.get(i);
                //序列号
                robotExecSummary.setId((long) page + i);
                // The alias key must be set before getRobotAlias, and the org key further down
                // must be set before getOrgAllNameVo.
                queryRobotSituationDto.setAgentNoShow(robotExecSummary.getAgentNo());
                robotExecSummary.setAgentAlias(robotExecSummaryMapper.getRobotAlias(queryRobotSituationDto));
                // runTimeSec is in seconds; it is converted to hours at 4 decimals for
                // runTimeSecValue.
                BigDecimal longValue = new BigDecimal(robotExecSummary.getRunTimeSec().longValue());
                BigDecimal value = longValue.divide(hourUnit, 4, RoundingMode.HALF_UP);
                robotExecSummary.setRunTimeSecValue(value);
                robotExecSummary.setRunTimeSecValueDesc(ISearchUtils.dateUnit(robotExecSummary.getRunTimeSec()));
                //所属部门
                queryRobotSituationDto.setOrgCodeShow(robotExecSummary.getOrgCode());
                // A null result here would fail on the next line, so every row's orgCode must
                // resolve.
                OrgAllNameVo orgAllNameVo = robotExecSummaryMapper.getOrgAllNameVo(queryRobotSituationDto);
                robotExecSummary.setOrgName(orgAllNameVo.getOrgName());
                robotExecSummary.setFullOrgName(orgAllNameVo.getFullOrgName());
            }

            // Serial ids continue across pages; on page 3 of size 10 they run from 20 to 29.
            return new PageResult<>(robotExecSummaryList, total);
        }
        return new PageResult<>(Collections.emptyList(), 0L);
    }

    //主体数据查询公共参数
    private void buildQueryParam(QueryRobotSituationDto queryRobotSituationDto) {
        // A non-blank timeType picks a preset range from DateUtils.timeFrameDate, which replaces
        // any explicit start/end.
        if (StringUtil.isNotBlank(queryRobotSituationDto.getTimeType())) {
            String[] dateTimeArray = DateUtils.timeFrameDate(queryRobotSituationDto.getTimeType());
            // Index 1 is read too, so a non-null result is expected to hold both start and end. A
            // null or empty result leaves the existing range untouched.
            if (dateTimeArray != null && dateTimeArray.length > 0) {
                queryRobotSituationDto.setTimeStart(dateTimeArray[0]);
                queryRobotSituationDto.setTimeEnd(dateTimeArray[1]);
            }
        } else {
            // Without a timeType, the caller's own start and end stay in force unchanged.
            queryRobotSituationDto.setTimeStart(queryRobotSituationDto.getTimeStart());
            queryRobotSituationDto.setTimeEnd(queryRobotSituationDto.getTimeEnd());
        }
    }

}
