/*
 * Declares RPA job operations. They cover paged job listings in map form and open-API form,
 * creating a job for a process as a token user, and stopping, retrying and deleting jobs. A
 * further method saves a job built from a process version, process, robot and resource type.
 * Search behavior comes from ISearchService.
 */
package com.calvizo.oapi.oapione.service;

import com.calvizo.common.base.query.PageResult;
import com.calvizo.common.base.service.ISearchService;
import com.calvizo.common.interceptor.security.ApiOAuthSecurityHandler;
import com.calvizo.oapi.oapione.model.OapiProcesses;
import com.calvizo.oapi.oapione.model.OapiRobot;
import com.calvizo.oapi.oapione.model.OapiRpaJob;
import com.calvizo.oapi.oapione.model.vo.OapiJobListVo;
import com.calvizo.oapi.oapione.model.vo.OapiOpenJobVo;
import com.calvizo.oapi.oapione.model.vo.OapiPage;
import com.calvizo.rpa.model.ProcessesVers;

import java.util.Map;

public interface OapiRpaJobService extends ISearchService<OapiRpaJob>{

    PageResult<Map<String, Object>> getPageData(OapiJobListVo jobVo);

    /**
     * Jobs are addressed by a Long id here and in retry, but by a String in deleteJob.
     */
    void stoppingJob(Long juuId);

    /**
     * Creates a job for the given process id as the authenticated token user.
     */
    void create(ApiOAuthSecurityHandler.TokenAuthenticateVo tokenUser,Long procId);

    /**
     * 重试作业
     * @param uuid
     */
    void retry(Long uuid);

    /**
     * 删除作业
     * @param jobUid
     */
    void deleteJob(String jobUid);

    /**
     * openapi/v1/job
     * @param page
     * @return
     */
    PageResult<OapiOpenJobVo> openRecordJob(OapiPage page);

    /**
     * 保存定时计划作业
     * @return
     */
    Long saveSchedulerJob(ProcessesVers processesVers,OapiProcesses process,
                          OapiRobot oapiRobot,
                          ApiOAuthSecurityHandler.TokenAuthenticateVo tokenUser,
                          String jobResouceType);
}
