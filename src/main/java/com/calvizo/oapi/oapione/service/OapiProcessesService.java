/*
 * Declares process operations on top of MyBatis-Plus CRUD: a paged process query, paged version
 * information for a process, and removal of a process by its puuid.
 */
package com.calvizo.oapi.oapione.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.calvizo.common.base.query.PageResult;
import com.calvizo.oapi.oapione.model.OapiProcesses;
import com.calvizo.oapi.oapione.model.OapiProcessesVers;
import com.calvizo.oapi.oapione.model.vo.OapiProcVo;
import com.calvizo.oapi.oapione.model.vo.ProcVerInfo;

public interface OapiProcessesService extends IService<OapiProcesses> {

    PageResult<OapiProcesses> pageQuery(OapiProcVo procVo);

    PageResult<ProcVerInfo> versionPageData(OapiProcessesVers vers, int page, int size);

    void deleteProcess(Long puuid);
}
