/*
 * Job data access for RpaJob: job lists, record and monitor maps, job lookups per agent and per
 * process, log cleanup by date, statistics DTOs, and tenant-wide administration statements.
 * Methods marked @InterceptorIgnore(tenantLine = "true") tell the MyBatis-Plus tenant interceptor
 * not to add its tenant condition, and several of them take an explicit tenantId instead. The
 * statistics and listing methods with @Permissions are flagged for the project's own interceptor.
 * The methods share no state.
 */
package com.calvizo.rpa.mapper;

import com.baomidou.mybatisplus.annotation.InterceptorIgnore;
import com.calvizo.common.base.mapper.ISearchMapper;
import com.calvizo.common.mybatisInterceptor.Permissions;
import com.calvizo.rpa.model.RpaJob;
import com.calvizo.rpa.model.dto.JobRunDto;
import com.calvizo.rpa.model.dto.JobRunOfPercentageStatisticsDto;
import com.calvizo.rpa.model.dto.JobStatisticsDto;
import com.calvizo.rpa.model.vo.RpaJobVo;
import com.calvizo.sauth.model.Role;
import com.calvizo.statistics.model.dto.JobQueryDto;
import com.calvizo.sys.model.vo.CreateSqlVo;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface RpaJobMapper extends ISearchMapper<RpaJob> {

    List<RpaJob> getPageData(RpaJobVo rpaJobVo);

    List<RpaJob> getTaskBysScheduleId(Map<String, Object> pamaMap);

    Map<String, Object> getRpaJobMap(Map<String, Object> pamaMap);

    List<Map<String, Object>> getRecordsMap(Map<String, Object> pamaMap);

    List<Map<String, Object>> getTrigger(Map<String, Object> pamaMap);

    List<Map<String, Object>> getRecordsMap9(Map<String, Object> pamaMap);

    List<Map<String, Object>> getMonitorMap(Map<String, Object> pamaMap);

    String getCdaLogPathByJobNo(String jobNo);

    List<RpaJob> selectJobList(@Param("agentNo") String agentNo,@Param("clientSeries") String clientSeries);

    List<RpaJob> jobProcCodeList(@Param("procCode") String procCode,@Param("procVer") String procVer);

    List<RpaJob> pendingJobList(RpaJobVo rpaJobVo);

    List<RpaJob> selectJobStatus(String jobNo);

    List<RpaJob> openRecordJobList(RpaJobVo rpaJobVo);

    /**
     * Takes the same RpaJobVo type as openRecordJobList. As a boxed Integer, the result can be
     * null when the statement yields no row.
     */
    Integer openRecordJobListCount(RpaJobVo rpaJobVo);

    int exceptionJob(@Param("procCode") String procCode,@Param("procVer") String procVer);

    @Permissions(fieldName = "logOrgCode")
    List<RpaJob> shareRecordsList(RpaJobVo entity);

    List<RpaJob> jobList(RpaJobVo entity);

    List<Map<String, Object>> geProcessesRunTopPro(Map<String, Object> paramMap);
    List<Map<String, Object>> geProcessesRunTopUser(Map<String, Object> paramMap);

    String earlyDate(String pastDay);

    void deleteIntervalDay(List<String> dateList);
    /**
     * @Description: 统计流程的执行次数
     * @Param: [rpaJobVo]
     */
    @InterceptorIgnore(tenantLine = "true")
    Integer frequency(RpaJobVo rpaJobVo);

    /**
     * 创建ddl语句
     * @param createSqlVo
     */
    @InterceptorIgnore(tenantLine = "true")
    void createDDLSql(CreateSqlVo createSqlVo);

    /**
     * With tenant-line filtering skipped, only the statement's own use of tenantId can narrow the
     * roles returned.
     */
    @InterceptorIgnore(tenantLine = "true")
    List<Role> selectRoles(@Param("tenantId") String tenantId);

    /**
     * 设置租户数据状态
     * @param tenantId
     */
    @InterceptorIgnore(tenantLine = "true")
    void updateJobStatus(@Param("tenantId") String tenantId, @Param("jobStatus") Integer jobStatus);

    /**
     * 统计所有流程执行状态
     *
     * @param jobQueryDto
     * @return
     */
    @Permissions
    JobStatisticsDto statisticsJobStatusGroup(JobQueryDto jobQueryDto);

    /**
     * 统计所有未结束流程脚本进度
     *
     * @param jobQueryDto
     * @return
     */
    @Permissions
    JobRunOfPercentageStatisticsDto statisticsJobNotCloseStatusGroup(JobQueryDto jobQueryDto);

    @InterceptorIgnore(tenantLine = "true")
    Long selectLinkerId(@Param("tenantId") String tenantId,  @Param("linkerName")String linkerName);

    /**
     * Takes a primitive long linkerId, so passing the nullable Long from selectLinkerId unchecked
     * throws NullPointerException on unboxing when that lookup matched no row.
     */
    @InterceptorIgnore(tenantLine = "true")
    Long selectLinkerVersionId(@Param("tenantId") String tenantId, @Param("linkerId")long linkerId);

    /**
     * 查询进程运行表格
     *
     * @param jobQueryDto
     * @return
     */
    @Permissions
    List<JobRunDto> selectListByJobQueryDto(JobQueryDto jobQueryDto);

    List<RpaJob> selectStopList(@Param("extendAgentNo") String extendAgentNo, @Param("jobNo") String jobNo);

    @InterceptorIgnore(tenantLine = "true")
    String selectUrl(@Param("tenantId") String tenantId);
}
