/*
 * Declares the operation-log service on top of ISearchService: a paged query, a login entry
 * recorded from an HTTP request and user name, and a filtered download.
 */
package com.calvizo.rpa.service;

import com.calvizo.common.base.query.PageResult;
import com.calvizo.common.base.service.ISearchService;
import com.calvizo.rpa.model.OperationLog;
import com.calvizo.rpa.model.vo.OperationLogVo;

import javax.servlet.http.HttpServletRequest;

public interface OperationLogService extends ISearchService<OperationLog> {
    /**
     * 操作日志
     *
     * @param query
     * @return
     */
    PageResult<OperationLog> pageQuery(OperationLogVo query);

    /**
     * 生成操作日志
     *
     * @param request
     * @param userName
     */
    void loginLog(HttpServletRequest request, String userName);

    /**
     * The first argument is typed HttpServletRequest; time range, user, org code, operation name
     * and a nullable Boolean process flag are passed as separate values.
     */
    void downLoadLog(HttpServletRequest response, String start, String end, String userName, String orgCode, String opName, Boolean isProcess);
}
