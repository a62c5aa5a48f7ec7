package com.calvizo.rpa.service;

import com.calvizo.common.ResultVo;
import com.calvizo.common.base.query.PageResult;
import com.calvizo.common.base.service.ISearchService;
import com.calvizo.rpa.model.RpaJob;
import com.calvizo.rpa.model.vo.JobDetailsVo;
import com.calvizo.rpa.model.vo.JobIdVo;
import com.calvizo.rpa.model.vo.RpaJobShareVo;
import com.calvizo.rpa.model.vo.RpaJobVo;
import com.calvizo.sauth.model.vo.UserDetailsVo;

import java.util.List;
import java.util.Map;

/**
 *  RPA流程任务服务类
 */
public interface RpaJobService extends ISearchService<RpaJob> {

    /**
     * Filters arrive in an untyped Map, so key names and value types are not checked at compile
     * time.
     */
    List<RpaJob> getTaskBysScheduleId(Map<String, Object> params);

    /**
     *  任务重做
     * @param jobId
     * @param user
     */
    void redoJob(Long jobId,UserDetailsVo user);

    /**
     * 查看任务记录
     * @param jobNo
     * @return
     */
    ResultVo<?> records(Long jobNo);

    /**
     * Takes the same jobNo and returns the same ResultVo type as records, so only the method name
     * tells callers which one they get.
     */
    ResultVo<?> records9(Long jobNo);

    /**
     * 任务监控
     */
    ResultVo<?> monitor(Long jobNo);

    /**
     * 根据jobNo查找机器人执行过该job最大的日志序号
     * @param jobNo CDA生成日志名称
     * @return 往返参数为：$jobNo_0.log
     */
    String getCdaLogPathByJobNo(String jobNo);

    /**
     * 根据流程编号或组织编号查询任务列表
     * @param jobCode
     * @param orgCode
     * @return
     */
    List<RpaJob> selectJobList(String jobCode, String orgCode);

    /**
     * Same parameters and element type as selectJobList, so only the method name tells the two
     * apart.
     */
    List<RpaJob> jobProcCodeList(String jobCode, String orgCode);

    /**
     * 查询待办任务列表
     * @param jobVo
     * @return
     */
    PageResult<RpaJob> pendingJobList(RpaJobVo jobVo);

    /**
     * Takes only a job code, with no org scope, unlike selectJobList and jobProcCodeList.
     */
    List<RpaJob> selectJobStatus(String jobCode);

    /**
     * 查询打开记录列表
     * @param jobVo
     * @return
     */
    PageResult<RpaJob> openRecordJobList(RpaJobVo jobVo);

    /**
     * 查询打开记录列表(开放api)
     * @param jobVo
     * @return
     */
    PageResult<RpaJob> openRecordJobLists(RpaJobVo jobVo);

    /**
     * Takes a JobIdVo and returns a JobDetailsVo, the same types as getJobDetails.
     */
    JobDetailsVo recordJobList(JobIdVo job);

    /**
     * 查询分享记录列表
     * @param jobVo
     * @return
     */
    PageResult<RpaJob> jobList(RpaJobVo jobVo);

    /**
     * 查询添加分享记录列表
     * @param jobVo
     * @return
     */
    Map<String, Object> shareJobList(RpaJobVo jobVo);

    /**
     * 分享记录有效期：备注60天，无期限
     * @param shareVo
     * @return
     */
    String shareValidity(RpaJobShareVo shareVo);

    /**
     * 分享记录是否加密: true Y false N
     * @param shareVo
     * @return
     */
    String shareCipher(RpaJobShareVo shareVo);

    /**
     * 查询分享记录列表
     * @param jobVo
     * @return
     */
    PageResult<RpaJob> shareRecordsList(RpaJobVo jobVo);

    /**
     * 取消分享
     * @param jobCode
     * @param passwd
     */
    void cancelSharing(String jobCode, String passwd);

    /**
     * 关闭分享
     * @param jobCode
     */
    void closeShare(String jobCode);

    /**
     * 打开分享
     * @param jobCode
     */
    void openShare(String jobCode);

    /**
     * 判断有效期
     * @param jobShareVo
     * @return
     */
    Map<String, Object> tokenValidity(RpaJobShareVo jobShareVo);

    /**
     * 判断分享设置密码
     * @param jobShareVo
     * @return
     */
    Map<String, Object> passwdValidity(RpaJobShareVo jobShareVo);

    /**
     * 获取流程的次数和时长
     * @param userDetailsVo
     * @return
     */
    Map<String, Object> getProcessesRunTop(UserDetailsVo userDetailsVo);

    /**
     * 根据任务编码查询任务信息
     * @param job
     * @return
     */
    RpaJob findJobByNo(String job);

    /**
     * 创建流程任务
     * @param job  任务
     * @param code  流程编码
     * @param status  执行状态
     * @param version  流程版本
     * @param runMode  运行方式
     */
    void addJob(RpaJob job, String code, String status, Integer version, Integer runMode);

    /**
     * 按照创建时间分页查询执行失败的任务
     * @param pageNum
     * @param pageSize
     * @param name
     * @return
     */
    List<RpaJob> pageFindStatusJobs(int pageNum, Integer pageSize, String name);

    /**
     * 查找运行中的失败任务
     * @return
     */
    List<RpaJob> pageFindPendingJobs(int pageNum, Integer pageSize);

    /**
     * 展示日志记录列表详情
     * @param jobVo
     * @return
     */
    JobDetailsVo getJobDetails(JobIdVo jobVo);

    /**
     * 任务执行频率分页查询
     * @param userDetailsVo
     * @param jobVo
     * @return
     */
    PageResult<RpaJob> pageQueryResult(UserDetailsVo userDetailsVo, RpaJobVo jobVo);

    /**
     * 初始化任务执行频率
     * @param jobVo
     * @return
     */
    Integer frequency(RpaJobVo jobVo);

    /**
     * 查询流程执行总次数
     * @param code
     */
    void judge(Integer code);
}
