/*
 * Central process data access: process pages and lists, version records, schedules and jobs tied
 * to processes, developer and department links, and job counts by day or range for account
 * summaries. It inherits BaseMapper CRUD for Processes and adds statements that take a
 * ProcessesVo, a parameter map or @Param-named scalars. Only getPageData carries @Permissions. The
 * methods share no state and can be called in any order.
 */
package com.calvizo.rpa.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.calvizo.common.mybatisInterceptor.Permissions;
import com.calvizo.rpa.model.Processes;
import com.calvizo.rpa.model.ProcessesVers;
import com.calvizo.rpa.model.RpaJob;
import com.calvizo.rpa.model.RpaProcessSchedule;
import com.calvizo.rpa.model.vo.ProcessesVo;
import com.calvizo.sauth.model.User;

import java.sql.Timestamp;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface ProcessesMapper extends BaseMapper<Processes> {
    @Permissions
    List<Processes> getPageData(ProcessesVo processesVo);

    List<Map<String, Object>> getAgentList(@Param("orgCode") String orgCode);

    List<ProcessesVers> procVersList(@Param("procId") Long procId,@Param("verId") Long verId);

    /**
     * Takes the version id, its process id and the new status, each bound by name for the update.
     */
    void upProcVersStatus(@Param("id") Long id,@Param("procId") Long procId,@Param("status") String status);

    ProcessesVers getProVersById(@Param("id") Long id);

    RpaProcessSchedule getSchedulesById(@Param("id") Long id);

    /**
     * The boxed Integer result is null, not zero, when the statement yields no row, so a caller
     * that unboxes it must check for null first.
     */
    Integer getProcessVerCount(Map<String, Object> procMap);

    Processes getProcessesById(@Param("id") Long id);

    Processes getProcessByProcFile(@Param("procFile") String procFile);

    List<Processes> devProcList(ProcessesVo processesVo);

    /**
     * Returns a single Processes keyed by user and organization. If the statement matches several
     * rows, MyBatis throws rather than choosing one.
     */
    Processes getProcessesList(@Param("userId") Long userId,@Param("orgCode") String orgCode);

    /**
     * Fetches one version for a process code and status; it returns null when none matches.
     */
    ProcessesVers getNewVers(@Param("procCode") String procCode,@Param("status") String status);

    ProcessesVers getIsNew(@Param("procCode") String procCode);

    ProcessesVers getPreReleaseNewVers(@Param("procCode") String procCode);

    /**
     * Takes a primitive long userId, so a null Long from a caller throws on unboxing before the
     * query runs.
     */
    List<Map<String, Object>> getWaitProcessVers(@Param("userId") long userId);

    RpaJob getRpaJob(Map<String, Object> pamaMap);

    List<Processes> processList(ProcessesVo processesVo);

    boolean procVerAudit(Map<String, Object> pamaMap);

    List<Map<String, Object>> getProcUsersOrUserDepts(Map<String, Object> pamaMap);

    List<Map<String, Object>> getProcList(ProcessesVo processesVo);

    void updateProcVerWorkStatus(@Param("procCode") String procCode, @Param("now") Timestamp now);

    List<Processes> schProcList(ProcessesVo processesVo);

    //进程下流程脚本关联的开发者，部门
    List<Map<String, Object>> getProUsersOrUserDepts(@Param("procCode") String procCode, @Param("type") String type);

    //根据用户、平台版本、操作系统选取流程
    List<Processes> selectDistProcs(@Param("user") User user,@Param("clientVer") String clientVer,
                            @Param("os") Integer os);

    /**
     * 根据流程编码查询流程的创建人，时间，组织机构
     *
     * @param procCode
     * @return
     */
    List<Map<String, Object>> getOrgCodeUserName(@Param("procCode") String procCode);

    /**
     * @description: 账户总览 执行成功的流程数
     */
    int getJobCountSucc(ProcessesVo vo);

    /**
     * @description: 账户总览 执行失败的流程数
     */
    int getJobCountFail(ProcessesVo vo);

    /**
     * @description: 查询时间段内全部的记录数
     * @param begDate 开始时间
     * @param endDate 结束时间
     */
    int jobCount(@Param("begDate") String begDate, @Param("endDate") String endDate, @Param("orgCode") String orgCode);
    /**
     * @description: 记录一天执行成功的流程数
     */
    int successCount(@Param("begDate") String begDate, @Param("endDate") String endDate, @Param("orgCode") String orgCode);
    /**
     * @description: 记录一天执行失败的流程数
     */
    int failedCount(@Param("begDate") String begDate, @Param("endDate") String endDate, @Param("orgCode") String orgCode);
    /**
     * @description: 一天的记录
     */
    List<Map<String, Object>> record(@Param("userId") Long userId, @Param("begin") String begin, @Param("end") String end,
                                     @Param("status") String status);

    List<Map<String, Object>> getPreRelease(@Param("procCode") String procCode,@Param("workStatus") String workStatus);

    /**
     * ProcessesVersMapper has delProcVerDeveloperUser, which takes the same userName argument for
     * version records.
     */
    void delProcDeveloperUser(@Param("userName") String userName);

}
