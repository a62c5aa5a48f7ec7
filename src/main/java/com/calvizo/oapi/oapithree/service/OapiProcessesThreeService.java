/*
 * Service contract for processes. It offers a filtered paged query, paged listing of a process's
 * versions, and deletion by id. IService supplies generic CRUD.
 */
package com.calvizo.oapi.oapithree.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.calvizo.common.base.query.PageResult;
import com.calvizo.oapi.oapione.model.OapiProcesses;
import com.calvizo.oapi.oapione.model.OapiProcessesVers;
import com.calvizo.oapi.oapione.model.vo.OapiProcVo;
import com.calvizo.oapi.oapione.model.vo.ProcVerInfo;

public interface OapiProcessesThreeService extends IService<OapiProcesses> {

    PageResult<OapiProcesses> pageQuery(OapiProcVo oApiProcVo);

    /**
     * @Description  获取流程版本分页信息
     * @Param 分页参数
     * @return 分页集合
     **/
    PageResult<ProcVerInfo> versionPageData(OapiProcessesVers oapiProcessesVers, int pageNum, int pageSize);


    /**
     * @Description 删除流程
     */
    void deleteProcess(Long processId);
}
