/*
 * Declares the MyBatis statements behind process-execution statistics. These cover dashboard
 * aggregates, top-N rankings, trend and pie data, error lists, wait-time rankings and
 * return-on-investment figures, most of them driven by a QueryRobotSituationDto. The interface
 * also holds statements that aggregate, read, count, delete and update JobExecSummary rows by
 * tenant and date. MyBatis binds statements to methods by name, so renaming a method breaks its
 * mapping. Most methods carry @InterceptorIgnore(tenantLine = "true"), which stops MyBatis-Plus
 * from adding its tenant condition. getErrorProcessJobPieChartList, errorJobListCount and
 * errorJobList do not. Paged data comes as a count statement and a list statement over the same
 * parameter object.
 */
package com.calvizo.statistics.mapper;

import com.baomidou.mybatisplus.annotation.InterceptorIgnore;
import com.calvizo.common.base.mapper.ISearchMapper;
import com.calvizo.common.mybatisInterceptor.Permissions;
import com.calvizo.rpa.model.RpaJob;
import com.calvizo.rpa.model.RpaProcessSchedule;
import com.calvizo.statistics.model.JobExecSummary;
import com.calvizo.statistics.model.dto.QueryRobotSituationDto;
import com.calvizo.statistics.model.vo.OrgAllNameVo;
import com.calvizo.statistics.model.vo.PieChartDataModelVo;
import com.calvizo.statistics.model.vo.ProcessErrorJobChartStatisticsVo;
import com.calvizo.statistics.model.vo.ProcessJobBasicDataVo;
import com.calvizo.statistics.model.vo.ProcessJobRunTrendChartVo;
import com.calvizo.statistics.model.vo.ProcessJobStatisticsVo;
import com.calvizo.statistics.model.vo.ReturnOnInvestmentListVo;
import com.calvizo.statistics.model.vo.ReturnOnInvestmentVo;
import com.calvizo.statistics.model.vo.RobotPieChartVo;

import java.util.Date;
import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

/**
 * <p>
 * 流程执行统计 Mapper 接口
 * </p>
 */
@Mapper
public interface JobExecSummaryMapper extends ISearchMapper<JobExecSummary> {

	/**
	 * 获取流程执行基础数据
	 *
	 * @param queryParam
	 * @return
	 */
	@Permissions
	@InterceptorIgnore(tenantLine = "true")
	ProcessJobBasicDataVo getJobExecBasicData(QueryRobotSituationDto queryParam);

	/**
	 * 流程数量(流程库)
	 *
	 * @param queryRobotSituationDto
	 * @return
	 */
	@InterceptorIgnore(tenantLine = "true")
	Long getProcessJobCount(QueryRobotSituationDto queryRobotSituationDto);

	/**
	 * Top5执行流程
	 * @param queryRobotSituationDto
	 * @return
	 */
	@Permissions
	@InterceptorIgnore(tenantLine = "true")
	List<ProcessJobBasicDataVo> getMostRunProcessJob(QueryRobotSituationDto queryRobotSituationDto);

	/**
	 * 查询流程执行情况趋势
	 * @param queryParam
	 * @return
	 */
	@Permissions
	@InterceptorIgnore(tenantLine = "true")
	List<ProcessJobRunTrendChartVo> queryProcessJobRunTrend(QueryRobotSituationDto queryParam);

	/**
	 * 查询流程执行情况趋势(失败)
	 * @param queryParam
	 * @return
	 */
	@Permissions
	@InterceptorIgnore(tenantLine = "true")
	List<PieChartDataModelVo> queryProcessJobRunTrendFailed(QueryRobotSituationDto queryParam);

	/**
	 * 执行时间最高的Top 5流程
	 * @param queryRobotSituationDto
	 * @return
	 */
	@Permissions
	@InterceptorIgnore(tenantLine = "true")
	List<ProcessJobBasicDataVo> getMostRunTimeProcessJob(QueryRobotSituationDto queryRobotSituationDto);

	/**
	 * 各时间段流程分布
	 * @param queryRobotSituationDto
	 * @return
	 */
	@Permissions
	@InterceptorIgnore(tenantLine = "true")
	List<PieChartDataModelVo> getProcessJobDivisionDistributionList(QueryRobotSituationDto queryRobotSituationDto);

	/**
	 * 流程数量排名近10 所属部门
	 * @param queryRobotSituationDto
	 * @return
	 */
	@Permissions
	@InterceptorIgnore(tenantLine = "true")
	List<PieChartDataModelVo> getMostRunProcessJobByOrgList(QueryRobotSituationDto queryRobotSituationDto);

	/**
	 * 总运行时长TOP10所属机构
	 * @param queryRobotSituationDto
	 * @return
	 */
	@Permissions
	@InterceptorIgnore(tenantLine = "true")
	List<RobotPieChartVo> getMostRunTimeProcessJobByOrgList(QueryRobotSituationDto queryRobotSituationDto);

	/**
	 * 执行失败top10
	 *
	 * @param queryRobotSituationDto
	 * @return
	 */
	@Permissions
	@InterceptorIgnore(tenantLine = "true")
	List<JobExecSummary> getTop10ExecFailedProcessJobList(QueryRobotSituationDto queryRobotSituationDto);

	/**
	 * 流程执行异常 基础 统计数据
	 * @param queryRobotSituationDto
	 * @return
	 */
	@Permissions
	@InterceptorIgnore(tenantLine = "true")
	ProcessErrorJobChartStatisticsVo getProcessErrorJobBasicData(QueryRobotSituationDto queryRobotSituationDto);

	/**
	 * 异常最多top5流程
	 * @param queryRobotSituationDto
	 * @return
	 */
	@Permissions
	@InterceptorIgnore(tenantLine = "true")
	List<PieChartDataModelVo> getMostErrorProcessJobList(QueryRobotSituationDto queryRobotSituationDto);

	/**
	 * 异常最多top5机构
	 * @param queryRobotSituationDto
	 * @return
	 */
	@Permissions
	@InterceptorIgnore(tenantLine = "true")
	List<PieChartDataModelVo> getMostErrorProcessJobByOrgList(QueryRobotSituationDto queryRobotSituationDto);

	/**
	 * 异常等级 饼图
	 *
	 * @param queryRobotSituationDto
	 * @return
	 */
	@Permissions
	List<PieChartDataModelVo> getErrorProcessJobPieChartList(QueryRobotSituationDto queryRobotSituationDto);

	/**
	 * 异常列表 总数
	 * @param queryRobotSituationDto
	 * @return
	 */
	@Permissions
	int errorJobListCount(QueryRobotSituationDto queryRobotSituationDto);

	/**
	 * 异常列表 数据
	 * @param queryRobotSituationDto
	 * @return
	 */
	@Permissions
	List<RpaJob> errorJobList(QueryRobotSituationDto queryRobotSituationDto);

	/**
	 * 流程等待时长 top10
	 * @param queryParam
	 * @return
	 */
	@Permissions
	@InterceptorIgnore(tenantLine = "true")
	List<RobotPieChartVo> getProcessJobWaitTimeRanking(QueryRobotSituationDto queryParam);

	/**
	 * 机构等待时长 top10
	 * @param queryParam
	 * @return
	 */
	@Permissions
	@InterceptorIgnore(tenantLine = "true")
	List<RobotPieChartVo> getOrgWaitTimeRanking(QueryRobotSituationDto queryParam);

	/**
	 * 每个时段等待时长 top10
	 * @param queryParam
	 * @return
	 */
	@Permissions
	@InterceptorIgnore(tenantLine = "true")
	List<RobotPieChartVo> getScheduleWaitTimeRanking(QueryRobotSituationDto queryParam);

	/**
	 * 投资回报数据查询 总条数
	 * @param queryParam
	 * @return
	 */
	@Permissions
	@InterceptorIgnore(tenantLine = "true")
	int queryReturnOnInvestmentVoListCount(QueryRobotSituationDto queryParam);

	/**
	 * 投资回报数据查询
	 * @param queryParam
	 * @return
	 */
	@Permissions
	@InterceptorIgnore(tenantLine = "true")
	List<ReturnOnInvestmentListVo> queryReturnOnInvestmentVoList(QueryRobotSituationDto queryParam);

	/**
	 * 投资回报数据查询 汇总
	 * @param queryParam
	 * @return
	 */
	@Permissions
	@InterceptorIgnore(tenantLine = "true")
	ReturnOnInvestmentVo queryReturnOnInvestmentSumData(QueryRobotSituationDto queryParam);

	/**
	 * Declared as a single String, so no matching row yields null and more than one row makes
	 * MyBatis throw TooManyResultsException.
	 */
	@Permissions
	@InterceptorIgnore(tenantLine = "true")
	String getProcName(QueryRobotSituationDto queryParam);

	/**
	 * Same single-value contract as getProcName, for the schedule name matching the DTO's filter.
	 */
	@Permissions
	@InterceptorIgnore(tenantLine = "true")
	String getSchName(QueryRobotSituationDto queryParam);

	/**
	 * Maps at most one row onto OrgAllNameVo; zero rows give null and several rows make MyBatis
	 * throw. RobotExecSummaryMapper declares a method of the same name, bound to its own
	 * namespace's statement.
	 */
	@Permissions
	@InterceptorIgnore(tenantLine = "true")
	OrgAllNameVo getOrgAllNameVo(QueryRobotSituationDto queryParam);

	/**
	 * 统计流程执行情况
	 * @param tenantId
	 * @param date
	 * @return List<ProcessJobStatisticsVo>
	 */
	@InterceptorIgnore(tenantLine = "true", dynamicTableName = "true")
	List<ProcessJobStatisticsVo> statisticsProcessJobByDay(@Param("tenantId") String tenantId, @Param("date") Date date);

	/**
	 * Despite the name, returns every matching row as a list, so callers must handle an empty list
	 * and more than one row. This statement also skips the dynamic-table-name interceptor, as does
	 * each one from statisticsProcessJobByDay down, so its table name is used as written in the
	 * statement.
	 */
	@InterceptorIgnore(tenantLine = "true", dynamicTableName = "true")
	List<JobExecSummary> selectOneByJobExecSummary(JobExecSummary jobExecSummary);

	/**
	 * The return type is a primitive long, so the statement has to produce a value. A null result
	 * would make MyBatis throw instead of returning 0.
	 */
	@InterceptorIgnore(tenantLine = "true", dynamicTableName = "true")
	long selectCountByExecDate(JobExecSummary jobExecSummary);

	/**
	 * Returns the number of rows deleted, which is 0 when the example entity matches nothing.
	 */
	@InterceptorIgnore(tenantLine = "true", dynamicTableName = "true")
	int deleteByJobExecSummary(JobExecSummary jobExecSummary);

	/**
	 * Returns nothing, so the caller cannot tell whether any row with that id was updated.
	 */
	@InterceptorIgnore(tenantLine = "true", dynamicTableName = "true")
	void updateJobExecSummaryStatisticsById(JobExecSummary jobExecSummary);

	/**
	 * The tenant-line interceptor is skipped here, so the tenantId bound under that name is the
	 * only tenant value the statement receives.
	 */
	@InterceptorIgnore(tenantLine = "true", dynamicTableName = "true")
	List<RpaProcessSchedule> getRpaProcessSchedule(@Param("tenantId") String tenantId);

}
