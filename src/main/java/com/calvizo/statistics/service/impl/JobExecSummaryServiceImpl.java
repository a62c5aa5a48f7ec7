/*
 * Builds dashboard statistics for job executions over a time range: headline counts, rates and
 * durations, top-10 charts, trend series, per-department rankings, failure lists, and a paged list
 * of failed jobs. Each public entry resolves the time range through buildQueryParam, then runs a
 * series of queries on JobExecSummaryMapper and reshapes the rows in memory. That reshaping turns
 * counts into percentages and seconds into hours, tells apart departments that share a short name,
 * folds long pie charts and groups daily rows into seven-row buckets. The one
 * QueryRobotSituationDto passed in is changed throughout and also carries the codes for per-row
 * name lookups, so the order of each set-then-query step matters. Rates and hours use BigDecimal
 * with four decimals and HALF_UP rounding, and zero counts used as divisors are replaced by 1.
 */
package com.calvizo.statistics.service.impl;

import cn.hutool.core.collection.ListUtil;

import com.alibaba.fastjson.JSONObject;
import com.github.pagehelper.PageHelper;
import com.github.pagehelper.PageInfo;
import com.calvizo.common.ResultVo;
import com.calvizo.common.base.query.PageResult;
import com.calvizo.common.base.service.impl.ISearchServiceImpl;
import com.calvizo.common.util.DateUtils;
import com.calvizo.common.util.ISearchUtils;
import com.calvizo.common.util.StringUtil;
import com.calvizo.rpa.model.RpaJob;
import com.calvizo.sauth.mapper.OrgDefMapper;
import com.calvizo.statistics.mapper.JobExecSummaryMapper;
import com.calvizo.statistics.model.JobExecSummary;
import com.calvizo.statistics.model.dto.QueryRobotSituationDto;
import com.calvizo.statistics.model.vo.ErrorProcessJobListVo;
import com.calvizo.statistics.model.vo.OrgAllNameVo;
import com.calvizo.statistics.model.vo.PieChartDataModelVo;
import com.calvizo.statistics.model.vo.ProcessErrorJobChartStatisticsVo;
import com.calvizo.statistics.model.vo.ProcessJobBasicDataVo;
import com.calvizo.statistics.model.vo.ProcessJobChartStatisticsVo;
import com.calvizo.statistics.model.vo.ProcessJobMostRunChartVo;
import com.calvizo.statistics.model.vo.ProcessJobMostRunTimeChartVo;
import com.calvizo.statistics.model.vo.ProcessJobRunTrendChartVo;
import com.calvizo.statistics.model.vo.ProcessJobRunTrendVo;
import com.calvizo.statistics.model.vo.RobotHealthTimeLineVo;
import com.calvizo.statistics.model.vo.RobotPieChartVo;
import com.calvizo.statistics.service.JobExecSummaryService;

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

/**
 * 任务执行情况
 */
@Service("jobExecSummaryService")
@Transactional
public class JobExecSummaryServiceImpl extends ISearchServiceImpl<JobExecSummaryMapper, JobExecSummary> implements JobExecSummaryService {

    @Resource
    protected OrgDefMapper orgDefMapper;

    /**
     * Runs every query in this class: aggregates, top-N lists, trend series and the per-row
     * organisation and process name lookups.
     */
    @Resource
    protected JobExecSummaryMapper jobExecSummaryMapper;


    /**
     * Assembles the job statistics chart payload. The time range is resolved first because every
     * later query, including the trend interval, reads timeStart and timeEnd from the DTO. List
     * sections with no rows become empty lists rather than null, while the three chart objects
     * stay as freshly created objects. The caller's DTO comes back changed: timeStart, timeEnd,
     * statisticsDateType, orgCodeShow, procCodeShow, sortField and sortType may all differ from
     * what was passed in.
     */
    @Override
    public ResultVo<ProcessJobChartStatisticsVo> jobStatistics(QueryRobotSituationDto queryRobotSituationDto) {
        buildQueryParam(queryRobotSituationDto);
        // Logged after range resolution, so the log shows the effective range rather than the raw
        // request.
        log.info("queryRobotSituationDto param:{}", JSONObject.toJSONString(queryRobotSituationDto));
        ProcessJobChartStatisticsVo processJobChartStatisticsVo = new ProcessJobChartStatisticsVo();
        // A single aggregate row; when it is null none of the headline fields are set and the
        // sections below still run.
        ProcessJobBasicDataVo processJobBasicDataVo = jobExecSummaryMapper.getJobExecBasicData(queryRobotSituationDto);
        // Multiplier that turns a four-decimal fraction into a percentage, shared with the
        // failure-rate loop further down.
        BigDecimal percentageValue = new BigDecimal(100);
        if (null != processJobBasicDataVo) {
            // 总执行次数
            long taskCount = processJobBasicDataVo.getTaskCount();
            processJobChartStatisticsVo.setProcessJobExecCount(taskCount);
            // 成功执行次数
            long execSuccess = processJobBasicDataVo.getExecSuccess();
            // 总执行成功率
            BigDecimal longValue = new BigDecimal(execSuccess);
            // A zero task count becomes 1 so divide never throws ArithmeticException; the same
            // divisor is reused for both averages below.
            BigDecimal taskCountBig = new BigDecimal(taskCount == 0 ? 1 : taskCount);
            // Example: 37 successes out of 40 tasks gives 37/40 = 0.9250, times 100 = 92.5000. The
            // fraction is rounded to four places before multiplying, so the percentage keeps only
            // two meaningful decimals.
            BigDecimal jobExecSuccessRate = longValue.divide(taskCountBig, 4, RoundingMode.HALF_UP).multiply(percentageValue);
            processJobChartStatisticsVo.setProcessJobExecSuccessRate(jobExecSuccessRate);
            // 总执行耗时
            long runTimeSec = processJobBasicDataVo.getRunTimeSec();
            BigDecimal runTimeSecBig = new BigDecimal(runTimeSec);
            // 3600 秒
            BigDecimal hourUnit = new BigDecimal(3600);
            // Seconds become hours at four decimals, e.g. 5400 s / 3600 = 1.5000 h.
            BigDecimal jobExecSumTime = runTimeSecBig.divide(hourUnit, 4, RoundingMode.HALF_UP);
            // 总执行耗时
            processJobChartStatisticsVo.setProcessJobExecSumTime(jobExecSumTime);
            // The readable total is formatted from the raw seconds, not from the rounded hour
            // value.
            processJobChartStatisticsVo.setProcessJobExecSumTimeDesc(ISearchUtils.dateUnit(runTimeSec));
            // 平均执行耗时(小时计算)
            BigDecimal jobExecAvgTime = jobExecSumTime.divide(taskCountBig, 4, RoundingMode.HALF_UP);
            // Average hours are derived from the already rounded total, e.g. 1.5000 h / 4 tasks =
            // 0.3750 h.
            processJobChartStatisticsVo.setProcessJobExecAvgTime(jobExecAvgTime);
            // 平均执行耗时(时间换算描述)
            BigDecimal jobExecAvgTimeDesc = runTimeSecBig.divide(taskCountBig, 4, RoundingMode.HALF_UP);
            // The described average comes from raw seconds instead: 5400 / 4 = 1350.0000, cut to
            // 1350 s by longValue before formatting.
            processJobChartStatisticsVo.setProcessJobExecAvgTimeDesc(ISearchUtils.dateUnit(jobExecAvgTimeDesc.longValue()));

            // 等待次数
            long waitTimes = processJobBasicDataVo.getWaitTimes();
            // 等待时长(秒)
            long pendingTime = processJobBasicDataVo.getPendingTime();
            // Wait figures follow the run-time ones but divide by the wait count instead of the
            // task count.
            BigDecimal pendingTimeBig = new BigDecimal(pendingTime);
            // 等待耗时总时长
            BigDecimal processJobWaitTime = pendingTimeBig.divide(hourUnit, 4, RoundingMode.HALF_UP);
            // 等待耗时平均时长
            BigDecimal processJobCountBig = new BigDecimal(waitTimes == 0 ? 1 : waitTimes);
            BigDecimal jobWaitAvgTime = processJobWaitTime.divide(processJobCountBig, 4, RoundingMode.HALF_UP);
            processJobChartStatisticsVo.setProcessJobWaitAvgTime(jobWaitAvgTime);
            BigDecimal jobWaitAvgDesc = pendingTimeBig.divide(processJobCountBig, 4, RoundingMode.HALF_UP);
            // Example: 900 s pending over 3 waits gives 0.2500 h / 3 = 0.0833 h for the hour
            // average, while the description uses 900 / 3 = 300 s. A zero wait count becomes 1.
            processJobChartStatisticsVo.setProcessJobWaitAvgTimeDesc(ISearchUtils.dateUnit(jobWaitAvgDesc.longValue()));
        }

        // 运行次数 最多的任务 Top10 (图层)
        processJobChartStatisticsVo.setMostRunProcessJobVo(this.getMostRunProcessJob(queryRobotSituationDto));

        // 任务运行趋势
        processJobChartStatisticsVo.setProcessJobRunTrendVo(this.queryProcessJobRunTrend(queryRobotSituationDto));

        // 运行时长最多的任务 Top10 (图层)
        processJobChartStatisticsVo.setMostRunTimeProcessJobVo(this.getMostRunTimeProcessJob(queryRobotSituationDto));

        // 任务部署分布
        LinkedHashMap<String, PieChartDataModelVo> map = new LinkedHashMap<>();
        // Department distribution rows; each carries an organisation code that is resolved to
        // names one row at a time.
        List<PieChartDataModelVo> processJobDivisionDistributionList = jobExecSummaryMapper.getProcessJobDivisionDistributionList(queryRobotSituationDto);
        if (CollectionUtils.isNotEmpty(processJobDivisionDistributionList)) {

            // Rows are keyed by short organisation name in an insertion-ordered map, so the
            // query's row order survives. When two departments share a short name, the earlier
            // entry is renamed to its full name but keeps its short-name key, and the newer one is
            // stored under its full name. Example: Finance with full name A/Finance, then Finance
            // with full name B/Finance, ends as two entries named A/Finance and B/Finance. A newer
            // row whose full name equals an existing key replaces that entry.
            processJobDivisionDistributionList.forEach(robotPieChartVo -> {
                // The lookup takes the whole DTO, so the code to resolve is passed by setting
                // orgCodeShow right before the call; after the loop the DTO still holds the last
                // row's code.
                queryRobotSituationDto.setOrgCodeShow(robotPieChartVo.getCode());
                OrgAllNameVo orgAllNameVo = jobExecSummaryMapper.getOrgAllNameVo(queryRobotSituationDto);
                String orgName = orgAllNameVo.getOrgName();
                robotPieChartVo.setFullOrgName(orgAllNameVo.getFullOrgName());
                if (!map.containsKey(orgName)) {
                    robotPieChartVo.setName(orgName);
                    map.put(orgName, robotPieChartVo);
                } else {
                    PieChartDataModelVo pieChartDataModelVoOld = map.get(orgName);
                    pieChartDataModelVoOld.setName(pieChartDataModelVoOld.getFullOrgName());
                    map.put(orgName, pieChartDataModelVoOld);
                    String newOrgName = robotPieChartVo.getFullOrgName();
                    robotPieChartVo.setName(newOrgName);
                    map.put(newOrgName, robotPieChartVo);
                }
            });

            // The list is rebuilt from the map values, so a row replaced under a colliding key
            // drops out here.
            processJobDivisionDistributionList = new ArrayList<>(map.values());
            log.info("processJobDivisionDistributionList info:{}", JSONObject.toJSONString(processJobDivisionDistributionList));

            // 超过10个时，保留前9个，其余合并为剩余部门
            if (processJobDivisionDistributionList.size() <= 10) {
                // Up to 10 slices pass through unchanged.
                processJobChartStatisticsVo.setProcessJobDivisionDistributionList(processJobDivisionDistributionList);
            } else {
                // With more than 10 departments the first nine are kept and the rest fold into one
                // 剩余部门 slice, giving exactly 10 slices. Example: 13 departments keep indices 0 to
                // 8, and the values at 9 to 12 are summed into the tenth. Both lists are subList
                // views of the rebuilt ArrayList, so the add below writes into that backing list,
                // and the second view must not be read after it.
                List<PieChartDataModelVo> newProcessJobDivisionDistributionList = processJobDivisionDistributionList.subList(0, 9);
                List<PieChartDataModelVo> otherProcessJobDivisionDistributionList = processJobDivisionDistributionList.subList(9, processJobDivisionDistributionList.size());
                PieChartDataModelVo otherPieChartDataModelVo = new PieChartDataModelVo();
                otherPieChartDataModelVo.setName("剩余部门");
                Long otherRobotPieChartVoValue = 0L;
                for (PieChartDataModelVo pieChartDataModelVo : otherProcessJobDivisionDistributionList) {
                    // Which departments get folded depends only on the order the mapper returns
                    // them in.
                    otherRobotPieChartVoValue += pieChartDataModelVo.getValue();
                }
                otherPieChartDataModelVo.setValue(otherRobotPieChartVoValue);
                newProcessJobDivisionDistributionList.add(otherPieChartDataModelVo);
                processJobChartStatisticsVo.setProcessJobDivisionDistributionList(newProcessJobDivisionDistributionList);
            }
        } else {
            // An empty list rather than null when the query returns nothing.
            processJobChartStatisticsVo.setProcessJobDivisionDistributionList(Collections.emptyList());
        }

        // 每个部门运行次数  最多的任务 Top10
        map.clear();
        // The department map is cleared and reused with the same name handling as above, but this
        // list is not cut down to 10 slices.
        List<PieChartDataModelVo> mostRunProcessJobByOrgList = jobExecSummaryMapper.getMostRunProcessJobByOrgList(queryRobotSituationDto);
        if (CollectionUtils.isNotEmpty(mostRunProcessJobByOrgList)) {

            mostRunProcessJobByOrgList.forEach(robotPieChartVo -> {
                queryRobotSituationDto.setOrgCodeShow(robotPieChartVo.getCode());
                OrgAllNameVo orgAllNameVo = jobExecSummaryMapper.getOrgAllNameVo(queryRobotSituationDto);
                String orgName = orgAllNameVo.getOrgName();
                robotPieChartVo.setFullOrgName(orgAllNameVo.getFullOrgName());
                // Each count also gets a formatted valueDesc before the name handling.
                robotPieChartVo.setValueDesc(ISearchUtils.numberUnit(robotPieChartVo.getValue()));
                if (!map.containsKey(orgName)) {
                    robotPieChartVo.setName(orgName);
                    map.put(orgName, robotPieChartVo);
                } else {
                    PieChartDataModelVo pieChartDataModelVoOld = map.get(orgName);
                    pieChartDataModelVoOld.setName(pieChartDataModelVoOld.getFullOrgName());
                    map.put(orgName, pieChartDataModelVoOld);
                    String newOrgName = robotPieChartVo.getFullOrgName();
                    robotPieChartVo.setName(newOrgName);
                    map.put(newOrgName, robotPieChartVo);
                }
            });

            mostRunProcessJobByOrgList = new ArrayList<>(map.values());
            log.info("mostRunProcessJobByOrgList info:{}", JSONObject.toJSONString(mostRunProcessJobByOrgList));
            processJobChartStatisticsVo.setMostRunProcessJobByOrgList(mostRunProcessJobByOrgList);
        } else {
            processJobChartStatisticsVo.setMostRunProcessJobByOrgList(Collections.emptyList());
        }

        // 每个部门运行时长  最多的任务 Top10
        LinkedHashMap<String, RobotPieChartVo> robotPieChartVoMap = new LinkedHashMap<>();
        // Per-department run time uses RobotPieChartVo, whose value holds BigDecimal hours, so it
        // has its own map.
        List<RobotPieChartVo> mostRunTimeProcessJobByOrgList = jobExecSummaryMapper.getMostRunTimeProcessJobByOrgList(queryRobotSituationDto);
        if (CollectionUtils.isNotEmpty(mostRunTimeProcessJobByOrgList)) {

            mostRunTimeProcessJobByOrgList.forEach(robotPieChartVo -> {
                // 运行时长换算为小时
                BigDecimal longValue1 = new BigDecimal(robotPieChartVo.getLongValue());
                BigDecimal hourUnit1 = new BigDecimal(3600);
                // Raw seconds in longValue become hours in value, e.g. 7200 gives 2.0000, while
                // valueDesc is formatted from the raw seconds.
                BigDecimal value = longValue1.divide(hourUnit1, 4, RoundingMode.HALF_UP);
                robotPieChartVo.setValue(value);
                robotPieChartVo.setValueDesc(ISearchUtils.dateUnit(robotPieChartVo.getLongValue()));

                queryRobotSituationDto.setOrgCodeShow(robotPieChartVo.getCode());
                OrgAllNameVo orgAllNameVo = jobExecSummaryMapper.getOrgAllNameVo(queryRobotSituationDto);
                String orgName = orgAllNameVo.getOrgName();
                robotPieChartVo.setFullOrgName(orgAllNameVo.getFullOrgName());
                if (!robotPieChartVoMap.containsKey(orgName)) {
                    robotPieChartVo.setName(orgName);
                    robotPieChartVoMap.put(orgName, robotPieChartVo);
                } else {
                    RobotPieChartVo robotPieChartVoOld = robotPieChartVoMap.get(orgName);
                    robotPieChartVoOld.setName(robotPieChartVoOld.getFullOrgName());
                    robotPieChartVoMap.put(orgName, robotPieChartVoOld);
                    String newOrgName = robotPieChartVo.getFullOrgName();
                    robotPieChartVo.setName(newOrgName);
                    robotPieChartVoMap.put(newOrgName, robotPieChartVo);
                }
            });

            mostRunTimeProcessJobByOrgList = new ArrayList<>(robotPieChartVoMap.values());
            log.info("mostRunTimeProcessJobByOrgList info:{}", JSONObject.toJSONString(mostRunTimeProcessJobByOrgList));
            processJobChartStatisticsVo.setMostRunTimeProcessJobByOrgList(mostRunTimeProcessJobByOrgList);
        } else {
            processJobChartStatisticsVo.setMostRunTimeProcessJobByOrgList(Collections.emptyList());
        }

        // 任务运行失败记录前10，排序字段和排序方式只允许固定取值
        String sortField = queryRobotSituationDto.getSortField();
        // Only the listed names reach the failure query, each in camelCase or snake_case and
        // always passed on as the snake_case column; any other non-blank value is cleared to null.
        // A blank value is left as it is.
        if (StringUtil.isNoneBlank(sortField)) {
            if (sortField.equals("org_name") || sortField.equals("orgName")) {
                queryRobotSituationDto.setSortField("org_name");
            } else if (sortField.equals("task_count") || sortField.equals("taskCount")) {
                queryRobotSituationDto.setSortField("task_count");
            } else if (sortField.equals("exec_failed") || sortField.equals("execFailed")) {
                queryRobotSituationDto.setSortField("exec_failed");
            } else if (sortField.equals("exec_failed_rate") || sortField.equals("execFailedRate")) {
                queryRobotSituationDto.setSortField("exec_failed_rate");
            } else {
                queryRobotSituationDto.setSortField(null);
            }
        }

        // A sort direction survives only as asc or desc, in any letter case; anything else becomes
        // null.
        if (StringUtil.isNoneBlank(queryRobotSituationDto.getSortType())) {
            if (!queryRobotSituationDto.getSortType().equalsIgnoreCase("asc")
                    && !queryRobotSituationDto.getSortType().equalsIgnoreCase("desc")) {
                queryRobotSituationDto.setSortType(null);
            }
        }

        // The sorted failure list; each row then gets a process name, a failure percentage and
        // organisation names through per-row lookups, each preceded by setting procCodeShow or
        // orgCodeShow on the DTO.
        List<JobExecSummary> execFailedProcessJobList = jobExecSummaryMapper.getTop10ExecFailedProcessJobList(queryRobotSituationDto);
        if (CollectionUtils.isNotEmpty(execFailedProcessJobList)) {
            execFailedProcessJobList.forEach(jobExecSummary -> {
                queryRobotSituationDto.setProcCodeShow(jobExecSummary.getProcCode());
                jobExecSummary.setProcName(jobExecSummaryMapper.getProcName(queryRobotSituationDto));
                BigDecimal execFailedValue = new BigDecimal(jobExecSummary.getExecFailed());
                BigDecimal taskCount1 = new BigDecimal(jobExecSummary.getTaskCount() == 0 ? 1 : jobExecSummary.getTaskCount());
                // Example: 3 failures in 12 runs gives 3/12 = 0.2500, times 100 = 25.0000; a zero
                // run count divides by 1.
                BigDecimal value = execFailedValue.divide(taskCount1, 4, RoundingMode.HALF_UP).multiply(percentageValue);
                jobExecSummary.setExecFailedRate(value);
                queryRobotSituationDto.setOrgCodeShow(jobExecSummary.getOrgCode());
                OrgAllNameVo orgAllNameVo = jobExecSummaryMapper.getOrgAllNameVo(queryRobotSituationDto);
                jobExecSummary.setOrgName(orgAllNameVo.getOrgName());
                jobExecSummary.setFullOrgName(orgAllNameVo.getFullOrgName());
            });

            processJobChartStatisticsVo.setExecFailedProcessJobList(execFailedProcessJobList);
        } else {
            processJobChartStatisticsVo.setExecFailedProcessJobList(Collections.emptyList());
        }

        // Wrapped as ok whenever no exception escapes, even when every section is empty.
        return ResultVo.ok(processJobChartStatisticsVo);
    }

    /**
     * 运行次数最多的任务 Top10 (图层)
     */
    private ProcessJobMostRunChartVo getMostRunProcessJob(QueryRobotSituationDto queryRobotSituationDto) {
        // Builds the top-run chart as series that line up with the x axis: job names on the axis,
        // run counts, and success percentages. Names are resolved first because all three series
        // read them. When the query returns nothing, the chart object comes back with no axis or
        // series set.
        ProcessJobMostRunChartVo mostRunProcessJob = new ProcessJobMostRunChartVo();
        List<ProcessJobBasicDataVo> mostRunProcessJobList = jobExecSummaryMapper.getMostRunProcessJob(queryRobotSituationDto);
        if (CollectionUtils.isNotEmpty(mostRunProcessJobList)) {
            mostRunProcessJobList.forEach(processJobBasicDataVo -> {
                // procCodeShow carries each row's code into getProcName, overwriting the previous
                // row's value.
                queryRobotSituationDto.setProcCodeShow(processJobBasicDataVo.getCode());
                processJobBasicDataVo.setName(jobExecSummaryMapper.getProcName(queryRobotSituationDto));
            });

            // The axis follows the query's row order, and both series below are built in the same
            // order, so index i of each refers to the same job.
            List<String> xAxisArray = mostRunProcessJobList.stream().map(ProcessJobBasicDataVo::getName).collect(Collectors.toList());
            mostRunProcessJob.setXAxisArray(xAxisArray);

            List<PieChartDataModelVo> runCountList = new ArrayList<>(mostRunProcessJobList.size());
            List<RobotHealthTimeLineVo> runSuccessRateList = new ArrayList<>(mostRunProcessJobList.size());
            for (ProcessJobBasicDataVo item : mostRunProcessJobList) {
                PieChartDataModelVo pieChartDataModelVo = new PieChartDataModelVo();
                pieChartDataModelVo.setName(item.getName());
                pieChartDataModelVo.setValue(item.getTaskCount());
                runCountList.add(pieChartDataModelVo);
                RobotHealthTimeLineVo healthTimeLineVo = new RobotHealthTimeLineVo();
                healthTimeLineVo.setName(item.getName());

                BigDecimal longValue = new BigDecimal(item.getExecSuccess());
                BigDecimal taskCount = new BigDecimal(item.getTaskCount() == 0 ? 1 : item.getTaskCount());
                // Success percentage per job, e.g. 45 of 50 runs gives 0.9000 times 100 = 90.0000;
                // a zero task count divides by 1.
                BigDecimal value = longValue.divide(taskCount, 4, RoundingMode.HALF_UP).multiply(BigDecimal.valueOf(100L));
                healthTimeLineVo.setValue(value);
                runSuccessRateList.add(healthTimeLineVo);
            }
            mostRunProcessJob.setRunCountList(runCountList);
            mostRunProcessJob.setRunSuccessRateList(runSuccessRateList);
        }

        return mostRunProcessJob;
    }

    /**
     * 运行时长最多的任务 Top10 (图层)
     */
    private ProcessJobMostRunTimeChartVo getMostRunTimeProcessJob(QueryRobotSituationDto queryRobotSituationDto) {
        // Same shape as the run-count chart, but the main series is run time in hours with a
        // readable description, paired with run counts in the same axis order.
        ProcessJobMostRunTimeChartVo mostRunTimeProcessJob = new ProcessJobMostRunTimeChartVo();
        List<ProcessJobBasicDataVo> mostRunTimeProcessJobList = jobExecSummaryMapper.getMostRunTimeProcessJob(queryRobotSituationDto);
        if (CollectionUtils.isNotEmpty(mostRunTimeProcessJobList)) {
            mostRunTimeProcessJobList.forEach(processJobBasicDataVo -> {
                queryRobotSituationDto.setProcCodeShow(processJobBasicDataVo.getCode());
                processJobBasicDataVo.setName(jobExecSummaryMapper.getProcName(queryRobotSituationDto));
            });

            List<String> xAxisArray = mostRunTimeProcessJobList.stream().map(ProcessJobBasicDataVo::getName).collect(Collectors.toList());
            mostRunTimeProcessJob.setXAxisArray(xAxisArray);

            List<RobotHealthTimeLineVo> runMostRunTimeList = new ArrayList<>(mostRunTimeProcessJobList.size());
            List<PieChartDataModelVo> runCountList = new ArrayList<>(mostRunTimeProcessJobList.size());
            for (ProcessJobBasicDataVo item : mostRunTimeProcessJobList) {
                RobotHealthTimeLineVo healthTimeLineVo = new RobotHealthTimeLineVo();
                healthTimeLineVo.setName(item.getName());

                BigDecimal longValue = new BigDecimal(item.getRunTimeSec());
                BigDecimal hourUnit = new BigDecimal(3600);
                // Example: 9000 s / 3600 = 2.5000 h; the description is formatted from the raw
                // 9000 s.
                BigDecimal value = longValue.divide(hourUnit, 4, RoundingMode.HALF_UP);
                healthTimeLineVo.setValue(value);
                healthTimeLineVo.setValueDesc(ISearchUtils.dateUnit(item.getRunTimeSec()));
                runMostRunTimeList.add(healthTimeLineVo);

                PieChartDataModelVo pieChartDataModelVo = new PieChartDataModelVo();
                pieChartDataModelVo.setName(item.getName());
                pieChartDataModelVo.setValue(item.getTaskCount());
                runCountList.add(pieChartDataModelVo);
            }
            mostRunTimeProcessJob.setRunMostRunTimeList(runMostRunTimeList);
            mostRunTimeProcessJob.setRunCountList(runCountList);
        }

        return mostRunTimeProcessJob;
    }


    /**
     * 任务运行趋势
     * 30天以内按日统计，90天以内按每7天汇总，超过90天按自然月份统计
     */
    private ProcessJobRunTrendVo queryProcessJobRunTrend(QueryRobotSituationDto queryRobotSituationDto) {
        // Picks the granularity from the interval DateUtils.until returns for timeStart and
        // timeEnd. Up to 30 gives daily rows, above 30 up to 90 gives daily rows grouped into
        // seven-row buckets, and anything larger gives monthly rows. statisticsDateType is written
        // onto the DTO that the trend query receives, and it stays set after return.
        ProcessJobRunTrendVo processJobRunTrendVo = new ProcessJobRunTrendVo();
        long dayInterval = DateUtils.until(queryRobotSituationDto.getTimeStart(), queryRobotSituationDto.getTimeEnd());
        boolean sevenDayFlag = false;
        // Both thresholds are inclusive: an interval of exactly 30 stays daily, and exactly 90 is
        // still bucketed by seven.
        if (dayInterval <= 30) {
            queryRobotSituationDto.setStatisticsDateType("day");
        } else if (dayInterval <= 90) {
            queryRobotSituationDto.setStatisticsDateType("day");
            sevenDayFlag = true;
        } else {
            // 大于90 按自然月份维度统计
            queryRobotSituationDto.setStatisticsDateType("month");
        }

        // The row shape depends on statisticsDateType, which is set just above.
        List<ProcessJobRunTrendChartVo> processJobRunTrendChartVoList = jobExecSummaryMapper.queryProcessJobRunTrend(queryRobotSituationDto);
        if (CollectionUtils.isNotEmpty(processJobRunTrendChartVoList)) {
            // dataIsZero ends true only if every row has zero successes and zero failures; the
            // first row with any non-zero count clears it and stops the scan. An all-zero series
            // returns the trend object with nothing set, the same as when no rows come back.
            boolean dataIsZero = false;
            for (ProcessJobRunTrendChartVo item : processJobRunTrendChartVoList) {
                if (!(item.getExecSuccess() == 0) || !(item.getExecFailed() == 0)) {
                    dataIsZero = false;
                    break;
                }
                dataIsZero = true;
            }
            if (dataIsZero) {
                return processJobRunTrendVo;
            }
            List<PieChartDataModelVo> runSuccessList;
            List<PieChartDataModelVo> runFailedList;
            if (sevenDayFlag) {
                // Hutool's split cuts the daily rows into consecutive chunks of seven, the last
                // possibly shorter; for example, 60 rows make eight chunks of seven and one of
                // four. Each chunk becomes one point labelled first date 至 last date, with
                // successes and failures summed over it. Buckets follow row positions, not
                // calendar weeks.
                List<List<ProcessJobRunTrendChartVo>> newProcessJobRunTrendChartVoList = ListUtil.split(processJobRunTrendChartVoList, 7);

                List<String> xAxisArray = new ArrayList<>(newProcessJobRunTrendChartVoList.size());
                runSuccessList = new ArrayList<>(newProcessJobRunTrendChartVoList.size());
                runFailedList = new ArrayList<>(newProcessJobRunTrendChartVoList.size());
                for (List<ProcessJobRunTrendChartVo> item : newProcessJobRunTrendChartVoList) {
                    String date = item.get(0).getDate() + "至" + item.get(item.size() - 1).getDate();

                    PieChartDataModelVo runSuccessVo = new PieChartDataModelVo();
                    runSuccessVo.setName(date);
                    runSuccessVo.setValue(item.stream().mapToLong(ProcessJobRunTrendChartVo::getExecSuccess).sum());
                    runSuccessList.add(runSuccessVo);

                    PieChartDataModelVo runFailedVo = new PieChartDataModelVo();
                    runFailedVo.setName(date);
                    runFailedVo.setValue(item.stream().mapToLong(ProcessJobRunTrendChartVo::getExecFailed).sum());
                    runFailedList.add(runFailedVo);
                    xAxisArray.add(date);
                }

                processJobRunTrendVo.setXAxisArray(xAxisArray);

            } else {
                runSuccessList = new ArrayList<>(processJobRunTrendChartVoList.size());
                runFailedList = new ArrayList<>(processJobRunTrendChartVoList.size());
                // Daily or monthly rows map one to one onto points named by the row's date.
                for (ProcessJobRunTrendChartVo item : processJobRunTrendChartVoList) {
                    PieChartDataModelVo runSuccessVo = new PieChartDataModelVo();
                    runSuccessVo.setName(item.getDate());
                    runSuccessVo.setValue(item.getExecSuccess());
                    runSuccessList.add(runSuccessVo);

                    PieChartDataModelVo runFailedVo = new PieChartDataModelVo();
                    runFailedVo.setName(item.getDate());
                    runFailedVo.setValue(item.getExecFailed());
                    runFailedList.add(runFailedVo);
                }

                List<String> xAxisArray = processJobRunTrendChartVoList.stream().map(ProcessJobRunTrendChartVo::getDate).collect(Collectors.toList());
                processJobRunTrendVo.setXAxisArray(xAxisArray);
            }

            processJobRunTrendVo.setRunSuccessList(runSuccessList);
            processJobRunTrendVo.setRunFailedList(runFailedList);

            return processJobRunTrendVo;
        }

        return processJobRunTrendVo;
    }


    /**
     * Assembles the error-job dashboard. Order matters here: the headline counts, the trend and
     * both top-10 lists use the range as buildQueryParam leaves it. Only after them are
     * time-of-day suffixes appended, for the pie chart query alone. Moving the suffix steps
     * earlier would change what DateUtils.until and those queries receive.
     */
    @Override
    public ResultVo<ProcessErrorJobChartStatisticsVo> errorJobStatistics(QueryRobotSituationDto queryRobotSituationDto) {
        buildQueryParam(queryRobotSituationDto);
        log.info("queryRobotSituationDto param:{}", JSONObject.toJSONString(queryRobotSituationDto));
        ProcessErrorJobChartStatisticsVo processErrorJobChartStatisticsVo = new ProcessErrorJobChartStatisticsVo();
        // The mapper returns its aggregate already in the response type; only the three counts are
        // copied and the rate is computed here.
        ProcessErrorJobChartStatisticsVo basicData = jobExecSummaryMapper.getProcessErrorJobBasicData(queryRobotSituationDto);
        if (null != basicData) {
            // 总执行次数
            processErrorJobChartStatisticsVo.setProcessJobExecCount(basicData.getProcessJobExecCount());
            // 总执行成功次数
            processErrorJobChartStatisticsVo.setProcessJobExecSuccessCount(basicData.getProcessJobExecSuccessCount());
            // 总执行错误次数
            processErrorJobChartStatisticsVo.setProcessJobExecErrorCount(basicData.getProcessJobExecErrorCount());

            BigDecimal jobExecErrorCountBig = new BigDecimal(basicData.getProcessJobExecErrorCount());
            BigDecimal jobExecCountBig = new BigDecimal(basicData.getProcessJobExecCount() == 0 ? 1 : basicData.getProcessJobExecCount());
            // Example: 5 errors in 200 runs gives 0.0250 times 100 = 2.5000; with no runs the
            // divisor becomes 1.
            BigDecimal jobExecErrorRate = jobExecErrorCountBig.divide(jobExecCountBig, 4, RoundingMode.HALF_UP).multiply(new BigDecimal(100));
            processErrorJobChartStatisticsVo.setProcessJobExecErrorRate(jobExecErrorRate);
        } else {
            // With no aggregate row, all four headline values are zero instead of null.
            processErrorJobChartStatisticsVo.setProcessJobExecCount(0L);
            processErrorJobChartStatisticsVo.setProcessJobExecSuccessCount(0L);
            processErrorJobChartStatisticsVo.setProcessJobExecErrorCount(0L);
            processErrorJobChartStatisticsVo.setProcessJobExecErrorRate(new BigDecimal(0));
        }

        // 异常任务趋势
        processErrorJobChartStatisticsVo.setErrorProcessJobTrendList(this.queryErrorProcessJobTrendList(queryRobotSituationDto));
        // 执行错误最多的任务 Top10
        List<PieChartDataModelVo> mostErrorProcessJobList = jobExecSummaryMapper.getMostErrorProcessJobList(queryRobotSituationDto);
        if (CollectionUtils.isNotEmpty(mostErrorProcessJobList)) {
            // Each top error job gets its process name through procCodeShow and a formatted count
            // in valueDesc.
            mostErrorProcessJobList.forEach(pieChartDataModelVo1 -> {
                queryRobotSituationDto.setProcCodeShow(pieChartDataModelVo1.getCode());
                pieChartDataModelVo1.setName(jobExecSummaryMapper.getProcName(queryRobotSituationDto));
                pieChartDataModelVo1.setValueDesc(ISearchUtils.numberUnit(pieChartDataModelVo1.getValue()));
            });

            processErrorJobChartStatisticsVo.setMostErrorProcessJobList(mostErrorProcessJobList);
        } else {
            processErrorJobChartStatisticsVo.setMostErrorProcessJobList(Collections.emptyList());
        }

        // 每个部门执行错误最多的任务 Top10
        LinkedHashMap<String, PieChartDataModelVo> map = new LinkedHashMap<>();
        List<PieChartDataModelVo> mostErrorProcessJobByOrgList = jobExecSummaryMapper.getMostErrorProcessJobByOrgList(queryRobotSituationDto);
        if (CollectionUtils.isNotEmpty(mostErrorProcessJobByOrgList)) {
            // Same short-name and full-name handling as the department lists in jobStatistics,
            // including replacement when a full name matches an existing key.
            mostErrorProcessJobByOrgList.forEach(pieChartDataModelVo1 -> {
                queryRobotSituationDto.setOrgCodeShow(pieChartDataModelVo1.getCode());
                OrgAllNameVo orgAllNameVo = jobExecSummaryMapper.getOrgAllNameVo(queryRobotSituationDto);
                String orgName = orgAllNameVo.getOrgName();
                pieChartDataModelVo1.setFullOrgName(orgAllNameVo.getFullOrgName());
                pieChartDataModelVo1.setValueDesc(ISearchUtils.numberUnit(pieChartDataModelVo1.getValue()));
                if (!map.containsKey(orgName)) {
                    pieChartDataModelVo1.setName(orgName);
                    map.put(orgName, pieChartDataModelVo1);
                } else {
                    PieChartDataModelVo pieChartDataModelVoOld = map.get(orgName);
                    pieChartDataModelVoOld.setName(pieChartDataModelVoOld.getFullOrgName());
                    map.put(orgName, pieChartDataModelVoOld);
                    String newOrgName = pieChartDataModelVo1.getFullOrgName();
                    pieChartDataModelVo1.setName(newOrgName);
                    map.put(newOrgName, pieChartDataModelVo1);
                }
            });

            mostErrorProcessJobByOrgList = new ArrayList<>(map.values());
            log.info("mostErrorProcessJobByOrgList info:{}", JSONObject.toJSONString(mostErrorProcessJobByOrgList));
            processErrorJobChartStatisticsVo.setMostErrorProcessJobByOrgList(mostErrorProcessJobByOrgList);
        } else {
            processErrorJobChartStatisticsVo.setMostErrorProcessJobByOrgList(Collections.emptyList());
        }

        // The suffixes turn the range into whole-day bounds, e.g. a start S becomes S 00:00:00 and
        // an end E becomes E 23:59:59. They are appended to whatever buildQueryParam produced and
        // remain on the DTO after return.
        queryRobotSituationDto.setTimeStart(queryRobotSituationDto.getTimeStart() + " 00:00:00");
        queryRobotSituationDto.setTimeEnd(queryRobotSituationDto.getTimeEnd() + " 23:59:59");

        // 异常任务组成  获取处理饼状图
        List<PieChartDataModelVo> errorProcessJobPieChartList = jobExecSummaryMapper.getErrorProcessJobPieChartList(queryRobotSituationDto);
        if (CollectionUtils.isNotEmpty(errorProcessJobPieChartList)) {

            // Up to 10 exception categories pass through; more are cut to nine plus one 其他 slice
            // holding the sum of the rest, 10 in total, using the same subList views as the
            // department chart.
            if (errorProcessJobPieChartList.size() <= 10) {
                processErrorJobChartStatisticsVo.setErrorProcessJobPieChartList(errorProcessJobPieChartList);
            } else {
                List<PieChartDataModelVo> newRobotDivisionDistributionList = errorProcessJobPieChartList.subList(0, 9);
                List<PieChartDataModelVo> otherRobotDivisionDistributionList = errorProcessJobPieChartList.subList(9, errorProcessJobPieChartList.size());
                PieChartDataModelVo otherPieChartDataModelVo = new PieChartDataModelVo();
                otherPieChartDataModelVo.setName("其他");
                Long otherRobotPieChartVoValue = 0L;
                for (PieChartDataModelVo pieChartDataModelVo : otherRobotDivisionDistributionList) {
                    otherRobotPieChartVoValue += pieChartDataModelVo.getValue();
                }
                otherPieChartDataModelVo.setValue(otherRobotPieChartVoValue);
                newRobotDivisionDistributionList.add(otherPieChartDataModelVo);
                processErrorJobChartStatisticsVo.setErrorProcessJobPieChartList(newRobotDivisionDistributionList);
            }

        } else {
            processErrorJobChartStatisticsVo.setErrorProcessJobPieChartList(Collections.emptyList());
        }

        return ResultVo.ok(processErrorJobChartStatisticsVo);
    }


    /**
     * Returns one page of failed jobs. PageHelper paginates the next MyBatis query run on the same
     * thread, so startPage has to come first and no other mapper query may run before
     * errorJobList. The sort checks, buildQueryParam and logging in between make no mapper call.
     */
    @Override
    public PageResult<ErrorProcessJobListVo> errorJobList(QueryRobotSituationDto queryRobotSituationDto) {
        PageHelper.startPage(queryRobotSituationDto.getPage(), queryRobotSituationDto.getSize());
        String sortField = queryRobotSituationDto.getSortField();
        // proc_name in any letter case is redirected to PROC_CODE. Any other non-blank value must
        // start with a letter or underscore, followed only by letters, digits, underscores or
        // dots, or it is cleared; e.g. end_time passes, while end time or end_time desc does not.
        if(StringUtil.isNotBlank(sortField) && "proc_name".equalsIgnoreCase(sortField)){
            queryRobotSituationDto.setSortField("PROC_CODE");
        } else if (StringUtil.isNotBlank(sortField) && !sortField.matches("[A-Za-z_][A-Za-z0-9_.]*")) {
            queryRobotSituationDto.setSortField(null);
        }
        String sortType = queryRobotSituationDto.getSortType();
        // The direction is kept only when it is asc or desc, ignoring case.
        if (StringUtil.isNotBlank(sortType)
                && !sortType.equalsIgnoreCase("asc")
                && !sortType.equalsIgnoreCase("desc")) {
            queryRobotSituationDto.setSortType(null);
        }
        // The range is resolved after the sort checks, then given whole-day suffixes the same way
        // as for the error pie chart.
        buildQueryParam(queryRobotSituationDto);
        queryRobotSituationDto.setTimeStart(queryRobotSituationDto.getTimeStart() + " 00:00:00");
        queryRobotSituationDto.setTimeEnd(queryRobotSituationDto.getTimeEnd() + " 23:59:59");
        log.info("queryRobotSituationDto param:{}", JSONObject.toJSONString(queryRobotSituationDto));
        List<RpaJob> errorJobList = jobExecSummaryMapper.errorJobList(queryRobotSituationDto);
        if (CollectionUtils.isNotEmpty(errorJobList)) {
            List<ErrorProcessJobListVo> errorProcessJobListVoList = new ArrayList<>();
            // Each RpaJob is copied field by field into a list view object, keeping the query's
            // order.
            for (RpaJob rpaJob : errorJobList) {
                ErrorProcessJobListVo errorProcessJobListVo = new ErrorProcessJobListVo();
                errorProcessJobListVo.setId(rpaJob.getId());
                // 任务代码
                errorProcessJobListVo.setProcCode(rpaJob.getProcCode());
                // 任务名称
                errorProcessJobListVo.setProcName(rpaJob.getProcName());
                // 所属部门
                errorProcessJobListVo.setCurOrgName(rpaJob.getCurOrgName());
                // 运行机器人
                errorProcessJobListVo.setCurrRobotNo(rpaJob.getCurrRobotNo());
                // 开发人员
                errorProcessJobListVo.setDeveloperUser(rpaJob.getDeveloperUser());
                // 异常类型
                errorProcessJobListVo.setExceptionName(rpaJob.getExceptionName());
                // 结束时间
                errorProcessJobListVo.setEndTime(rpaJob.getEndTime());
                // 开始时间
                errorProcessJobListVo.setStartTime(rpaJob.getStartTime());
                errorProcessJobListVoList.add(errorProcessJobListVo);
            }

            // The total comes from the original query result, which holds PageHelper's count, not
            // from the size of the converted list.
            PageInfo<RpaJob> pageInfo = new PageInfo<>(errorJobList);
            return new PageResult<>(errorProcessJobListVoList, pageInfo.getTotal());
        }
        // No rows gives an empty page with a total of 0.
        return new PageResult<>(Collections.emptyList(), 0L);
    }

    /**
     * 异常任务趋势
     * 30天以内按日统计，90天以内按每7天汇总，超过90天按自然月份统计
     */
    private List<PieChartDataModelVo> queryErrorProcessJobTrendList(QueryRobotSituationDto queryRobotSituationDto) {
        // Uses the same 30 and 90 thresholds as the run trend to choose daily, seven-row or
        // monthly granularity, here over failure counts only. It returns an empty list both when
        // the query finds nothing and when every count is zero. Otherwise it returns the rows
        // themselves or their seven-row sums.
        long dayInterval = DateUtils.until(queryRobotSituationDto.getTimeStart(), queryRobotSituationDto.getTimeEnd());
        boolean sevenDayFlag = false;
        if (dayInterval <= 30) {
            queryRobotSituationDto.setStatisticsDateType("day");
        } else if (dayInterval <= 90) {
            queryRobotSituationDto.setStatisticsDateType("day");
            sevenDayFlag = true;
        } else {
            // 大于90 按自然月份维度统计
            queryRobotSituationDto.setStatisticsDateType("month");
        }

        // 失败
        List<PieChartDataModelVo> processJobRunTrendFailedList = jobExecSummaryMapper.queryProcessJobRunTrendFailed(queryRobotSituationDto);
        if (CollectionUtils.isNotEmpty(processJobRunTrendFailedList)) {
            boolean dataIsZero = false;
            // The scan stops at the first non-zero value; dataIsZero stays true only when all
            // values are 0.
            for (PieChartDataModelVo item : processJobRunTrendFailedList) {
                if (item.getValue() != 0L) {
                    dataIsZero = false;
                    break;
                }
                dataIsZero = true;
            }
            if (dataIsZero) {
                return Collections.emptyList();
            }
            if (sevenDayFlag) {
                // Each chunk is labelled first name 至 last name and holds the summed failures; 45
                // daily rows become six chunks of seven and one of three.
                List<List<PieChartDataModelVo>> failedPieChartDataModelVos = ListUtil.split(processJobRunTrendFailedList, 7);
                List<PieChartDataModelVo> processJobRunTrendFailedListWeek = new ArrayList<>(failedPieChartDataModelVos.size());
                for (List<PieChartDataModelVo> item : failedPieChartDataModelVos) {
                    PieChartDataModelVo pieChartDataModelVo = new PieChartDataModelVo();
                    pieChartDataModelVo.setName(item.get(0).getName() + "至" + item.get(item.size() - 1).getName());
                    pieChartDataModelVo.setValue(item.stream().mapToLong(PieChartDataModelVo::getValue).sum());
                    processJobRunTrendFailedListWeek.add(pieChartDataModelVo);
                }
                return processJobRunTrendFailedListWeek;
            }
            // Daily or monthly rows are returned as the mapper built them.
            return processJobRunTrendFailedList;
        } else {
            return Collections.emptyList();
        }

    }

    /**
     * 存在时间类型就重新解析成时间段
     */
    private void buildQueryParam(QueryRobotSituationDto queryRobotSituationDto) {
        // A non-blank timeType overrides any explicit range with the start and end that
        // DateUtils.timeFrameDate derives from it. When that yields null or an empty array, the
        // existing values stay. Without a timeType, the caller's timeStart and timeEnd are kept as
        // they are.
        if (StringUtil.isNotBlank(queryRobotSituationDto.getTimeType())) {
            String[] dateTimeArray = DateUtils.timeFrameDate(queryRobotSituationDto.getTimeType());
            // Index 0 is read as the start and index 1 as the end.
            if (dateTimeArray != null && dateTimeArray.length > 0) {
                queryRobotSituationDto.setTimeStart(dateTimeArray[0]);
                queryRobotSituationDto.setTimeEnd(dateTimeArray[1]);
            }
        }else{
            queryRobotSituationDto.setTimeStart(queryRobotSituationDto.getTimeStart());
            queryRobotSituationDto.setTimeEnd(queryRobotSituationDto.getTimeEnd());
        }
    }
}
