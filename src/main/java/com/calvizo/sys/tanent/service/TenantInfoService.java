/*
 * Service contract for tenant records that adds tenant initialization and job-status updates to
 * the inherited search operations.
 */
package com.calvizo.sys.tanent.service;

import com.calvizo.common.base.service.ISearchService;
import com.calvizo.tenant.model.TenantInfo;

public interface TenantInfoService extends ISearchService<TenantInfo> {

    /**
     * 租户初始化相关信息
     */
    void IniInfo(String tenantId);

    void updateJobStatus(String tenantId, Integer jobStatus);
}
