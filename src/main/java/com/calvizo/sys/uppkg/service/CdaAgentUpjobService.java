/*
 * Service contract for upgrade jobs: paged listing, a save and info round trip through UppkgJobVO,
 * disabling and deleting, and agent-facing calls that fetch upgrade info by robot id, resolve a
 * package download as a String and take a reported upgrade result.
 */
package com.calvizo.sys.uppkg.service;

import com.calvizo.common.base.query.PageResult;
import com.calvizo.common.base.service.ISearchService;
import com.calvizo.rapi.model.vo.UpResultVO;
import com.calvizo.rpa.model.CdaAgent;
import com.calvizo.sys.uppkg.model.CdaAgentUpjob;
import com.calvizo.sys.uppkg.model.vo.AgentSearchVO;
import com.calvizo.sys.uppkg.model.vo.JobDisableVO;
import com.calvizo.sys.uppkg.model.vo.JobInfoResult;
import com.calvizo.sys.uppkg.model.vo.UppkgJobResult;
import com.calvizo.sys.uppkg.model.vo.UppkgJobVO;
import com.calvizo.sys.uppkg.model.vo.UppkgVO;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

/**
 * <p>
 * 升级任务 服务类
 * </p>
 *
 */
public interface CdaAgentUpjobService extends ISearchService<CdaAgentUpjob> {

    PageResult<UppkgJobResult> pageList(UppkgVO uppkg);

    void jobSave(UppkgJobVO job);

    List<CdaAgent> agentList(AgentSearchVO agentSearchVO);

    /**
     * Declares the checked reflection exceptions, so every caller must catch or rethrow them.
     */
    UppkgJobVO jobInfo(Long id) throws InvocationTargetException, IllegalAccessException;

    void jobDisable(JobDisableVO upJobDisable);

    void jobDel(Long id);

    /**
     * 根据机器人id获取升级信息
     */
    JobInfoResult getInfo(String id);

    /**
     * 升级包下载
     */
    String pkgdown(Long id);

    void upResult(UpResultVO upResultVO);
}
