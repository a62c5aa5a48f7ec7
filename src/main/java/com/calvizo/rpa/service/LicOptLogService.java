/*
 * Declares two paged license-log queries on top of ISearchService: one filtered by the current
 * user and a LicOptLogVo, and one that returns a per-license usage summary as untyped maps.
 */
package com.calvizo.rpa.service;

import com.calvizo.common.base.query.PageResult;
import com.calvizo.common.base.service.ISearchService;
import com.calvizo.rpa.model.LicenseOptLog;
import com.calvizo.rpa.model.vo.LicOptLogVo;
import com.calvizo.rpa.model.vo.UsedConditionVo;
import com.calvizo.sauth.model.vo.UserDetailsVo;

import java.util.Map;

public interface LicOptLogService extends ISearchService<LicenseOptLog> {
    /**
     * 根据条件动态查询操作日志
     * @param user
     * @param logVo
     * @return
     */
    PageResult<LicenseOptLog> getLicOpgLogList(UserDetailsVo user, LicOptLogVo logVo);

    /**
     * 查询各个授权码使用情况
     * @param conditionVo
     * @return
     */
    PageResult<Map<String, Object>> getUsedConditionList(UsedConditionVo conditionVo);
}
