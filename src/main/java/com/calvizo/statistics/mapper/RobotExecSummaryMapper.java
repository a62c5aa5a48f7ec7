/*
 * Declares the MyBatis statements for robot statistics. These cover paged run-situation lists,
 * robot counts and total run time, online counts, pie data for idle, busy, offline and failed
 * robots, health timelines, and the daily aggregation and maintenance of RobotExecSummary rows.
 * The query methods take QueryRobotSituationDto, which the controllers here fill with the header
 * tenant and the user's departments. Every method skips the MyBatis-Plus tenant-line interceptor,
 * so tenant scoping rests on the parameters. From statisticsRobotByDay down, methods also skip the
 * dynamic-table-name interceptor. getRobotOnLineTimeByDate and getRobotOffLineTimeByDate are the
 * only DTO queries without @Permissions.
 */
package com.calvizo.statistics.mapper;

import com.baomidou.mybatisplus.annotation.InterceptorIgnore;
import com.calvizo.common.base.mapper.ISearchMapper;
import com.calvizo.common.mybatisInterceptor.Permissions;
import com.calvizo.rpa.model.CdaAgent;
import com.calvizo.statistics.model.RobotExecSummary;
import com.calvizo.statistics.model.dto.QueryRobotSituationDto;
import com.calvizo.statistics.model.vo.OrgAllNameVo;
import com.calvizo.statistics.model.vo.PieChartDataModelVo;
import com.calvizo.statistics.model.vo.RobotCountAndSumRunTimeVo;
import com.calvizo.statistics.model.vo.RobotHealthTimeChartVo;
import com.calvizo.statistics.model.vo.RobotHealthTimeLineVo;
import com.calvizo.statistics.model.vo.RobotOnLineCountVo;
import com.calvizo.statistics.model.vo.RobotPieChartVo;
import com.calvizo.statistics.model.vo.RobotStatisticsVo;

import java.util.Date;
import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

/**
 * 机器人运行统计表 Mapper 接口
 */
@Mapper
public interface RobotExecSummaryMapper extends ISearchMapper<RobotExecSummary> {

	/**
	 * 机器人运行情况列表 总条数
	 * @param queryRobotSituationDto
	 * @return
	 */
	@Permissions
	@InterceptorIgnore(tenantLine = "true")
	int queryRobotRunSituationCount(QueryRobotSituationDto queryRobotSituationDto);
	
	/**
	 * 机器人运行情况列表 (分页)
	 * @param queryRobotSituationDto
	 * @return
	 */
	@Permissions
	@InterceptorIgnore(tenantLine = "true")
    List<RobotExecSummary> queryRobotRunSituation(QueryRobotSituationDto queryRobotSituationDto);

	/**
	 * 机器人总数，总运行时长
	 * @param queryRobotSituationDto
	 * @return
	 */
	@Permissions
	@InterceptorIgnore(tenantLine = "true")
	RobotCountAndSumRunTimeVo getRobotCountAndSumRunTime(QueryRobotSituationDto queryRobotSituationDto);

	/**
	 * 在线机器人数
	 * @param queryRobotSituationDto
	 * @return
	 */
	@Permissions
	@InterceptorIgnore(tenantLine = "true")
	RobotOnLineCountVo getOnLineRobotCount(QueryRobotSituationDto queryRobotSituationDto);

	/**
	 * 被运行流程占比分布
	 * @param queryRobotSituationDto
	 * @return
	 */
	@Permissions
	@InterceptorIgnore(tenantLine = "true")
	List<PieChartDataModelVo>  getRobotDivisionDistributionList(QueryRobotSituationDto queryRobotSituationDto);

	/**
	 * 查询空闲机器人图表数据
	 * @param queryRobotSituationDto
	 * @return
	 */
	@Permissions
	@InterceptorIgnore(tenantLine = "true")
	List<RobotPieChartVo> getFreeRobotDistributionList(QueryRobotSituationDto queryRobotSituationDto);
	
	/**
	 * 查询繁忙机器人图表数据
	 * @param queryRobotSituationDto
	 * @return
	 */
	@Permissions
	@InterceptorIgnore(tenantLine = "true")
	List<RobotPieChartVo> getBusyRobotDistributionList(QueryRobotSituationDto queryRobotSituationDto);
	
	/**
	 * 查询脱机机器人图表数据
	 * @param queryRobotSituationDto
	 * @return
	 */
	@Permissions
	@InterceptorIgnore(tenantLine = "true")
	List<RobotPieChartVo> getOffLineRobotDistributionList(QueryRobotSituationDto queryRobotSituationDto);
	
	/**
	 * 故障机器人分布列表
	 * @param queryRobotSituationDto
	 * @return
	 */
	@Permissions
	@InterceptorIgnore(tenantLine = "true")
	List<RobotExecSummary> queryFailedRobotDistributionList(QueryRobotSituationDto queryRobotSituationDto);
	
	/**
	 * 查询图表数据
	 * @param queryRobotSituationDto
	 * @return
	 */
	@Permissions
	@InterceptorIgnore(tenantLine = "true")
	List<RobotHealthTimeChartVo> getRobotHealthTimeChartVo(QueryRobotSituationDto queryRobotSituationDto);

	/**
	 * 查询机器人健状态表数据
	 * @param queryRobotSituationDto
	 * @return
	 */
	@InterceptorIgnore(tenantLine = "true")
	List<RobotHealthTimeLineVo> getRobotOnLineTimeByDate(QueryRobotSituationDto queryRobotSituationDto);
	
	/**
	 * 查询机器人健状态表数据
	 * @param queryRobotSituationDto
	 * @return
	 */
	@InterceptorIgnore(tenantLine = "true")
	List<RobotHealthTimeLineVo> getRobotOffLineTimeByDate(QueryRobotSituationDto queryRobotSituationDto);
	
	
	/**
	 * Single String result: null when no robot matches, and MyBatis throws if the statement
	 * returns several rows.
	 */
	@Permissions
	@InterceptorIgnore(tenantLine = "true")
	String getRobotAlias(QueryRobotSituationDto queryRobotSituationDto);
	
	/**
	 * Yields one OrgAllNameVo per call, with the same null and too-many-rows behaviour as
	 * getRobotAlias.
	 */
	@Permissions
	@InterceptorIgnore(tenantLine = "true")
	OrgAllNameVo getOrgAllNameVo(QueryRobotSituationDto queryRobotSituationDto);
	

	/**
	 * 统计机器人部署
	 * @param tenantId
	 * @param date
	 * @return List<RobotStatisticsVo>
	 */
	@InterceptorIgnore(tenantLine = "true", dynamicTableName = "true")
	List<RobotStatisticsVo> statisticsRobotByDay(@Param("tenantId")String tenantId, @Param("date")Date date);

	/**
	 * 按日期查询机器人
	 */
	@InterceptorIgnore(tenantLine = "true", dynamicTableName = "true")
	List<CdaAgent> selectAgentList(@Param("date")Date date);

	/**
	 * Returns every row matching the example entity, as a list that may be empty or hold several
	 * rows.
	 */
	@InterceptorIgnore(tenantLine = "true", dynamicTableName = "true")
	List<RobotExecSummary> selectByRobotExecSummary(RobotExecSummary execSummary);

	@InterceptorIgnore(tenantLine = "true", dynamicTableName = "true")
    List<RobotExecSummary> selectListByNotUpdateTime(@Param(value = "tenantId")String tenantId, @Param(value = "execDate")String execDate, @Param(value = "lastUpdateTime")Date lastUpdateTime);

	/**
	 * Returns the number of deleted rows, which is 0 if nothing matched.
	 */
	@InterceptorIgnore(tenantLine = "true", dynamicTableName = "true")
	int deleteByRobotExecSummary(RobotExecSummary execSummary);

	/**
	 * Has no return value, so an id that matches no row goes unreported to the caller.
	 */
	@InterceptorIgnore(tenantLine = "true", dynamicTableName = "true")
	void updateRobotExecSummaryStatisticsById(RobotExecSummary robotExecSummary);
}
