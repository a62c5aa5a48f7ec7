/*
 * Service over SystemServer records, adding one paged query whose criteria come from a
 * SystemServerVo.
 */
package com.calvizo.sys.service;

import com.calvizo.common.base.query.PageResult;
import com.calvizo.common.base.service.ISearchService;
import com.calvizo.sys.model.SystemServer;
import com.calvizo.sys.model.vo.SystemServerVo;

public interface SystemServerService extends ISearchService<SystemServer> {
    PageResult<SystemServer> getPageData(SystemServerVo systemServerVo);
}
