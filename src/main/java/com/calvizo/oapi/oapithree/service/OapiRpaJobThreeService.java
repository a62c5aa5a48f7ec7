/*
 * Service contract for RPA jobs. It lists jobs page by page, stops, retries and deletes them, and
 * starts jobs from a process version. It also creates scheduler jobs from a cron expression.
 * Starting and scheduling both take the token authentication value object from
 * ApiOAuthSecurityHandler. IService adds generic CRUD on OapiRpaJob.
 */
package com.calvizo.oapi.oapithree.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.calvizo.common.base.query.PageResult;
import com.calvizo.common.interceptor.security.ApiOAuthSecurityHandler;
import com.calvizo.oapi.oapione.model.OapiProcesses;
import com.calvizo.oapi.oapione.model.OapiRobot;
import com.calvizo.oapi.oapione.model.OapiRpaJob;
import com.calvizo.oapi.oapione.model.vo.OapiOpenJobVo;
import com.calvizo.oapi.oapione.model.vo.OapiPage;
import com.calvizo.oapi.oapithree.model.OapiJobListV3Vo;
import com.calvizo.rpa.model.ProcessesVers;

import java.util.Map;

public interface OapiRpaJobThreeService extends IService<OapiRpaJob> {
    /**
     * 获取任务分页集合
     */
    PageResult<Map<String, Object>> getPageData(OapiJobListV3Vo oApiJobListVo);

    /**
     * 停止运行任务
     */
    String stoppingJob(Long jobId);

    /**
     * 从流程版本运行一个任务
     */
    void create(ApiOAuthSecurityHandler.TokenAuthenticateVo oApiJobVo, Long lastPublishVersionId);

    void retry(Long jobId);

    /**
     * Takes its ids as a single String, unlike the Long id that retry and stoppingJob accept. The
     * string's format is left to the implementation.
     */
    void deleteJob(String ids);

    PageResult<OapiOpenJobVo> openRecordJob(OapiPage oapiPage);

    /**
     * 新增任务
     */
    Long saveSchedulerJob(ProcessesVers processes, OapiProcesses aiuoRobot, OapiRobot oApiRobot, ApiOAuthSecurityHandler.TokenAuthenticateVo oApiJobVo, String cronExpression);
}
