package com.calvizo.statistics.mapper;

import com.baomidou.mybatisplus.annotation.InterceptorIgnore;
import com.calvizo.common.base.mapper.ISearchMapper;
import com.calvizo.statistics.model.RobotPeakValue;
import com.calvizo.statistics.model.dto.OrgDefDto;
import com.calvizo.statistics.model.dto.QueryRobotSituationDto;
import com.calvizo.statistics.model.vo.PeakValueVo;

import java.util.List;

import javax.websocket.server.PathParam;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

/**
 * <p>
 * 机器人负载统计接口 Mapper 接口
 * </p>
 */
@Mapper
public interface RobotPeakValueMapper extends ISearchMapper<RobotPeakValue> {

	RobotPeakValue statisticsRobotPeakValue();

	/**
	 * 判断机器人最新的数据是否存在
	 * @param tenantId
	 * @param agentNo
	 * @param execDate
	 * @return
	 */
	@InterceptorIgnore(tenantLine = "true", dynamicTableName = "true")
	int checkRobotExists(@Param("tenantId") String tenantId, @Param("agentNo") String agentNo, @Param("execDate") String execDate);

	/**
	 * 查询机器人负载统计列表
	 * @param queryParam
	 * @return
	 */
	List<PeakValueVo> getRobotPeakValueList(QueryRobotSituationDto queryParam);

	/**
	 * 查询机器人接口峰值
	 *
	 * @param queryParam
	 * @return
	 */
	Long getMaxRobotPeakValue(QueryRobotSituationDto queryParam);

	/**
	 * 查询任务等待峰值 list
	 *
	 * @param queryParam
	 * @return
	 */
	List<PeakValueVo> getTaskWaitValueList(QueryRobotSituationDto queryParam);

	/**
	 * 查询任务等待峰值
	 *
	 * @param queryParam
	 * @return
	 */
	Long getMaxTaskWaitValue(QueryRobotSituationDto queryParam);

	/**
	 * 查询租户机构表数据
	 *
	 * @param tenantId
	 * @return
	 */
	@InterceptorIgnore(tenantLine = "true", dynamicTableName = "true")
	List<OrgDefDto> getTenantOrgDef(@Param(value = "tenantId")String tenantId);

	/**
	 * 清理历史数据
	 *
	 * @param month
	 */
	void cleanHistoryData(@PathParam("month") int month);
}
