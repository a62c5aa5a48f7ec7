/*
 * Builds wait-time dashboards for scheduled job runs: summary totals, per-process,
 * per-organization and per-schedule rankings, and two time series for robot peaks and task waits.
 * Each public method first resolves the query window through buildQueryParam, then runs mapper
 * queries with the same QueryRobotSituationDto. That DTO is shared, mutable state: the ranking
 * loops write a code into it before each name lookup, and the code stays set for every later query
 * in the same call. Because of the class-level @Transactional, each public method runs inside a
 * transaction.
 */
package com.calvizo.statistics.service.impl;

import com.alibaba.fastjson.JSONObject;
import com.calvizo.common.ResultVo;
import com.calvizo.common.base.service.impl.ISearchServiceImpl;
import com.calvizo.common.util.DateUtils;
import com.calvizo.common.util.ISearchUtils;
import com.calvizo.common.util.StringUtil;
import com.calvizo.sauth.mapper.OrgDefMapper;
import com.calvizo.statistics.mapper.JobExecSummaryMapper;
import com.calvizo.statistics.mapper.RobotPeakValueMapper;
import com.calvizo.statistics.model.JobExecSummary;
import com.calvizo.statistics.model.dto.QueryRobotSituationDto;
import com.calvizo.statistics.model.vo.OrgAllNameVo;
import com.calvizo.statistics.model.vo.PeakValueChartVo;
import com.calvizo.statistics.model.vo.PeakValueVo;
import com.calvizo.statistics.model.vo.ProcessJobBasicDataVo;
import com.calvizo.statistics.model.vo.RobotPieChartVo;
import com.calvizo.statistics.model.vo.WaitAnalysisStatisticsVo;
import com.calvizo.statistics.service.WaitAnalysisService;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * <p>
 * 调度执行汇总表 服务实现类
 * </p>
 */

@Service(value="waitAnalysisService")
@Transactional
public class WaitAnalysisServiceImpl extends ISearchServiceImpl<JobExecSummaryMapper, JobExecSummary>
    implements WaitAnalysisService {

  @Resource
  protected OrgDefMapper orgDefMapper;
  /**
   * Supplies the summary totals, the three rankings and the per-code name lookups used by
   * waitAnalysisStatistics.
   */
  @Resource
  private JobExecSummaryMapper jobExecSummaryMapper;

  /**
   * Supplies the maximum and the series for both chart methods.
   */
  @Resource
  private RobotPeakValueMapper robotPeakValueMapper;

  @Override
  public ResultVo<WaitAnalysisStatisticsVo> waitAnalysisStatistics(QueryRobotSituationDto queryRobotSituationDto) {
    // Each section fills its own part of this object, so an empty section leaves only that part
    // empty or unset.
    WaitAnalysisStatisticsVo waitAnalysisStatisticsVo = new WaitAnalysisStatisticsVo();
    buildQueryParam(queryRobotSituationDto);
    log.info("queryRobotSituationDto param:{}", JSONObject.toJSONString(queryRobotSituationDto));
    // Durations from the mapper are treated as seconds, so dividing by 60 gives minutes and
    // dividing by 3600 gives hours.
    BigDecimal minuteUnit = new BigDecimal(60);
    //1.查询基本数据
    ProcessJobBasicDataVo basicDataVo = jobExecSummaryMapper.getJobExecBasicData(queryRobotSituationDto);
    // With no basic data, the totals and averages stay unset, but the three rankings below are
    // still built.
    if(null != basicDataVo){
      BigDecimal hourUnit = new BigDecimal(3600);
      //1.1 总的任务等待时间
      BigDecimal waitTimeSum;
      // Only totals strictly above 3600 switch to hours: 7200 gives 2.0000 hrs, while 3600 gives
      // 60.0000 min.
      if(basicDataVo.getPendingTime() > 3600){
        waitTimeSum = BigDecimal.valueOf(basicDataVo.getPendingTime()).divide(hourUnit,4,RoundingMode.HALF_UP);
        waitAnalysisStatisticsVo.setTaskWaitTimeSumUnit("hrs");
      }else {
        waitTimeSum = BigDecimal.valueOf(basicDataVo.getPendingTime()).divide(minuteUnit,4,RoundingMode.HALF_UP);
        waitAnalysisStatisticsVo.setTaskWaitTimeSumUnit("min");
      }
      waitAnalysisStatisticsVo.setTaskWaitTimeSum(waitTimeSum);
      waitAnalysisStatisticsVo.setTaskWaitTimeSumDesc(ISearchUtils.dateUnit(basicDataVo.getPendingTime()));
      //1.2 任务平均等待时间
      BigDecimal waitTimes = new BigDecimal(basicDataVo.getWaitTimes());
      // A zero count is replaced by 1, because BigDecimal.divide throws ArithmeticException on a
      // zero divisor; the average then equals the total.
      if(basicDataVo.getWaitTimes() == 0){
        waitTimes = new BigDecimal(1);
      }
      // The unit is chosen from a truncating long division, so 7201 seconds over 2 waits gives
      // 3600, which is not above 3600 and falls to minutes.
      if((basicDataVo.getPendingTime()/(basicDataVo.getWaitTimes() == 0?1:basicDataVo.getWaitTimes()))>3600){
        waitTimeSum = BigDecimal.valueOf(basicDataVo.getPendingTime()).divide(hourUnit, 4,RoundingMode.HALF_UP);
        // The total is rounded to 4 places before the division, so the average is rounded twice:
        // 9000 s over 2 waits gives 2.5000 hrs, then 1.2500 hrs.
        BigDecimal taskAvgWaitTime = waitTimeSum.divide(waitTimes,4,RoundingMode.HALF_UP);
        waitAnalysisStatisticsVo.setTaskAvgWaitTime(taskAvgWaitTime);
        waitAnalysisStatisticsVo.setTaskAvgWaitTimeUnit("hrs");
      }else {
        waitTimeSum = BigDecimal.valueOf(basicDataVo.getPendingTime()).divide(minuteUnit,4,RoundingMode.HALF_UP);
        BigDecimal taskAvgWaitTime = waitTimeSum.divide(waitTimes,4,RoundingMode.HALF_UP);
        waitAnalysisStatisticsVo.setTaskAvgWaitTime(taskAvgWaitTime);
        waitAnalysisStatisticsVo.setTaskAvgWaitTimeUnit("min");
      }
      // Truncated to whole seconds, and guarded against zero in the same way as the average above,
      // for the readable description.
      long avgPendingTime = basicDataVo.getPendingTime()/(basicDataVo.getWaitTimes() == 0?1:basicDataVo.getWaitTimes());
      waitAnalysisStatisticsVo.setTaskAvgWaitTimeDesc(ISearchUtils.dateUnit(avgPendingTime));
      //1.3 任务超时预警次数
      waitAnalysisStatisticsVo.setTaskWaitErrorCountSum(basicDataVo.getWaitTimeOutCount());
    }
    //2. 任务等待时间饼状图数据
    List<RobotPieChartVo> processWaitTimeList = jobExecSummaryMapper.getProcessJobWaitTimeRanking(queryRobotSituationDto);
    if (CollectionUtils.isNotEmpty(processWaitTimeList)){
      // Each entry is changed in place: value becomes minutes to 4 places, valueDesc gets a
      // readable duration, and name is fetched by one query per entry.
      processWaitTimeList.forEach(robotPieChartVo -> {
        BigDecimal longValueBig = BigDecimal.valueOf(robotPieChartVo.getLongValue());
        BigDecimal value = longValueBig.divide(minuteUnit,4,RoundingMode.HALF_UP);
        robotPieChartVo.setValue(value);
        robotPieChartVo.setValueDesc(ISearchUtils.dateUnit(robotPieChartVo.getLongValue()));
        //查询name
        queryRobotSituationDto.setProcCodeShow(robotPieChartVo.getCode());
        robotPieChartVo.setName(jobExecSummaryMapper.getProcName(queryRobotSituationDto));
      });
      waitAnalysisStatisticsVo.setProcessWaitTimeList(processWaitTimeList);
    }else {
      waitAnalysisStatisticsVo.setProcessWaitTimeList(Collections.emptyList());
    }

    // Keyed by short org name, in insertion order, to give duplicate short names distinct labels
    // while keeping ranking order.
    LinkedHashMap<String,RobotPieChartVo> map = new LinkedHashMap<>();
    List<RobotPieChartVo> orgWaitTimeList = jobExecSummaryMapper.getOrgWaitTimeRanking(queryRobotSituationDto);
    if(CollectionUtils.isNotEmpty(orgWaitTimeList)){
      //3. 机构等待时间
      orgWaitTimeList.forEach(robotPieChartVo -> {
        BigDecimal longValueBig = BigDecimal.valueOf(robotPieChartVo.getLongValue());
        BigDecimal value = longValueBig.divide(minuteUnit,4,RoundingMode.HALF_UP);
        robotPieChartVo.setValue(value);
        robotPieChartVo.setValueDesc(ISearchUtils.dateUnit(robotPieChartVo.getLongValue()));
        //查询机构name
        queryRobotSituationDto.setOrgCodeShow(robotPieChartVo.getCode());
        OrgAllNameVo orgAllNameVo = jobExecSummaryMapper.getOrgAllNameVo(queryRobotSituationDto);
        String orgName = orgAllNameVo.getOrgName();
        robotPieChartVo.setFullOrgName(orgAllNameVo.getFullOrgName());
        // When a short name appears again, the earlier entry is relabelled with its full name but
        // stays under the short key, and the new entry is stored under its full name. Example:
        // full names X/Branch and Y/Branch share the short name Branch, and the chart shows
        // X/Branch and Y/Branch. If two entries share a full name, the later put replaces the
        // earlier value in its original position.
        if(!map.containsKey(orgName)){
          robotPieChartVo.setName(orgName);
          map.put(orgName,robotPieChartVo);
        }else {
          //已存在将原始的修改
          RobotPieChartVo robotPieChartVoOld = map.get(orgName);
          robotPieChartVoOld.setName(robotPieChartVoOld.getFullOrgName());
          map.put(orgName,robotPieChartVoOld);
          String newOrgName = robotPieChartVo.getFullOrgName();
          robotPieChartVo.setName(newOrgName);
          map.put(newOrgName,robotPieChartVo);
        }
      });
      // The chart list is rebuilt from the map, so it can hold fewer entries than the query
      // returned.
      orgWaitTimeList = new ArrayList<>(map.values());
      log.info("orgWaitTimeList info:{}",JSONObject.toJSONString(orgWaitTimeList));
      waitAnalysisStatisticsVo.setOrgWaitTimeList(orgWaitTimeList);
    }else {
      waitAnalysisStatisticsVo.setOrgWaitTimeList(Collections.emptyList());
    }
    //4. 调度等待时间
    List<RobotPieChartVo> scheduleWaitTimeList = jobExecSummaryMapper.getScheduleWaitTimeRanking(queryRobotSituationDto);
    if(CollectionUtils.isNotEmpty(scheduleWaitTimeList)){
      scheduleWaitTimeList.forEach(robotPieChartVo -> {
        // Here the name is looked up before the value is converted, but the minute conversion is
        // the same as in the other rankings.
        queryRobotSituationDto.setScheduleIdShow(robotPieChartVo.getCode());
        robotPieChartVo.setName(jobExecSummaryMapper.getSchName(queryRobotSituationDto));
        BigDecimal longValueBig = BigDecimal.valueOf(robotPieChartVo.getLongValue());
        BigDecimal value = longValueBig.divide(minuteUnit,4,RoundingMode.HALF_UP);
        robotPieChartVo.setValue(value);
        robotPieChartVo.setValueDesc(ISearchUtils.dateUnit(robotPieChartVo.getLongValue()));
      });
      waitAnalysisStatisticsVo.setScheduleWaitTimeList(scheduleWaitTimeList);
    }else {
      waitAnalysisStatisticsVo.setScheduleWaitTimeList(Collections.emptyList());
    }
    return ResultVo.ok(waitAnalysisStatisticsVo);
  }

  @Override
  public ResultVo<PeakValueChartVo> getRobotPeakValueInfo(QueryRobotSituationDto queryRobotSituationDto) {
    PeakValueChartVo peakValueChartVo = new PeakValueChartVo();
    buildQueryParam(queryRobotSituationDto);
    // A ten-character date-only bound is widened to the whole day by adding a start-of-day time
    // here and an end-of-day time to the end bound. Longer strings pass through unchanged.
    if(StringUtil.isNotBlank(queryRobotSituationDto.getTimeStart()) && queryRobotSituationDto.getTimeStart().length()==10){
      queryRobotSituationDto.setTimeStart(queryRobotSituationDto.getTimeStart()+" 00:00:00");
    }
    if(StringUtil.isNotBlank(queryRobotSituationDto.getTimeEnd()) && queryRobotSituationDto.getTimeEnd().length()==10){
      queryRobotSituationDto.setTimeEnd(queryRobotSituationDto.getTimeEnd()+" 23:59:59");
    }
    Long maxRobotPeakValue=robotPeakValueMapper.getMaxRobotPeakValue(queryRobotSituationDto);
    // A null maximum, as when no rows match, is reported as 0.
    peakValueChartVo.setMaxValue((maxRobotPeakValue !=null)?maxRobotPeakValue:0L);
    List<PeakValueVo> robotPeakValueList= robotPeakValueMapper.getRobotPeakValueList(queryRobotSituationDto);
    // An empty or null result becomes Collections.emptyList(), which is immutable, so callers
    // always receive a list.
    if (CollectionUtils.isNotEmpty(robotPeakValueList)){
      peakValueChartVo.setPeakValueVoList(robotPeakValueList);
    }else {
      peakValueChartVo.setPeakValueVoList(Collections.emptyList());
    }
    return ResultVo.ok(peakValueChartVo);
  }

  @Override
  public ResultVo<PeakValueChartVo> getTaskWaitValueInfo(QueryRobotSituationDto queryRobotSituationDto){
    PeakValueChartVo peakValueChartVo = new PeakValueChartVo();

    buildQueryParam(queryRobotSituationDto);
    if(StringUtil.isNotBlank(queryRobotSituationDto.getTimeStart()) && queryRobotSituationDto.getTimeStart().length()==10){
      queryRobotSituationDto.setTimeStart(queryRobotSituationDto.getTimeStart()+" 00:00:00");
    }
    if(StringUtil.isNotBlank(queryRobotSituationDto.getTimeEnd()) && queryRobotSituationDto.getTimeEnd().length()==10){
      queryRobotSituationDto.setTimeEnd(queryRobotSituationDto.getTimeEnd()+" 23:59:59");
    }
    log.info("queryRobotSituationDto param:{}", JSONObject.toJSONString(queryRobotSituationDto));

    // Runs after the bounds have been widened, so the maximum and the list cover the same full-day
    // range.
    Long maxTaskWaitValue=robotPeakValueMapper.getMaxTaskWaitValue(queryRobotSituationDto);
    peakValueChartVo.setMaxValue((maxTaskWaitValue !=null)?maxTaskWaitValue:0L);
    List<PeakValueVo> taskWaitValueList = robotPeakValueMapper.getTaskWaitValueList(queryRobotSituationDto);
    if (CollectionUtils.isNotEmpty(taskWaitValueList)){
      peakValueChartVo.setPeakValueVoList(taskWaitValueList);
    }else {
      peakValueChartVo.setPeakValueVoList(Collections.emptyList());
    }
    return ResultVo.ok(peakValueChartVo);
  }

  /**
   * Resolves the query window in place on the DTO. A non-blank timeType replaces any given start
   * and end with the range from DateUtils.timeFrameDate. Without a timeType, the caller's own
   * start and end are kept, because they are set back to their current values.
   */
  private void buildQueryParam(QueryRobotSituationDto queryRobotSituationDto){
    if(StringUtil.isNotBlank(queryRobotSituationDto.getTimeType())){
      String[] dateTimeArray = DateUtils.timeFrameDate(queryRobotSituationDto.getTimeType());
      // A non-empty array is read at both index 0 and index 1, so it must hold the start first and
      // then the end. If the array is null or empty, the existing bounds are left unchanged.
      if(null != dateTimeArray && dateTimeArray.length>0){
        queryRobotSituationDto.setTimeStart(dateTimeArray[0]);
        queryRobotSituationDto.setTimeEnd(dateTimeArray[1]);
      }
    }else {
      queryRobotSituationDto.setTimeStart(queryRobotSituationDto.getTimeStart());
      queryRobotSituationDto.setTimeEnd(queryRobotSituationDto.getTimeEnd());
    }
  }
}
