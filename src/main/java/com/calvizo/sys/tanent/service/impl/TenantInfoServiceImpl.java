/*
 * Implements the tenant service: job-status updates go straight to RpaJobMapper, and
 * initialization fans out to AsyncExecutorIniTenant. IniInfo starts the DDL, DML and Elasticsearch
 * tasks before waiting on any of them, then checks their results in that fixed order. The first
 * task that returns false, is interrupted or fails with an exception ends the method with the
 * matching TENANT_*_FAIL status, and results after it are not checked.
 */
package com.calvizo.sys.tanent.service.impl;

import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import com.calvizo.common.ResultStatus;
import com.calvizo.common.base.service.impl.ISearchServiceImpl;
import com.calvizo.common.exception.ISearchException;
import com.calvizo.rpa.mapper.RpaJobMapper;
import com.calvizo.rpa.mapper.TenantMapper;
import com.calvizo.sys.tanent.service.TenantInfoService;
import com.calvizo.tenant.model.TenantInfo;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TenantInfoServiceImpl extends ISearchServiceImpl<TenantMapper, TenantInfo> implements TenantInfoService {
    protected Log log = LogFactory.get(this.getClass());

    @Autowired
    private AsyncExecutorIniTenant asyncExecutorIniTenant;

    @Autowired
    private RpaJobMapper rpaJobMapper;

    @Override
    public void IniInfo(String tenantId) {
        // All three calls return futures right away, so the tasks can run side by side on the
        // async executor.
        Future<Boolean> ddlFuture = asyncExecutorIniTenant.initDDL(tenantId);
        Future<Boolean> dmlFuture = asyncExecutorIniTenant.initDML(tenantId);
        Future<Boolean> elasticFuture = asyncExecutorIniTenant.initElastic(tenantId);

        //对执行结果进行校验
        try {
            // get blocks until the DDL task ends, and an exception thrown inside the task arrives
            // here wrapped in ExecutionException.
            boolean result = ddlFuture.get();
            if (!result) {
                throw new ISearchException(ResultStatus.TENANT_DDL_FAIL);
            }
        } catch (InterruptedException e) {
            log.warn("租户管理：DDL初始化线程已被中断：" + e);
            throw new ISearchException(ResultStatus.TENANT_DDL_FAIL);
        } catch (ExecutionException e) {
            log.warn("租户管理：DDL初始化线程执行异常" + e);
            throw new ISearchException(ResultStatus.TENANT_DDL_FAIL);
        }

        try {
            boolean result = dmlFuture.get();
            if (!result) {
                throw new ISearchException(ResultStatus.TENANT_DML_FAIL);
            }
        } catch (InterruptedException e) {
            log.warn("租户管理：DML初始化线程已被中断：" + e);
            throw new ISearchException(ResultStatus.TENANT_DML_FAIL);
        } catch (ExecutionException e) {
            log.warn("租户管理：DML初始化线程执行异常" + e);
            throw new ISearchException(ResultStatus.TENANT_DML_FAIL);
        }

        try {
            // Reached only after DDL and DML have succeeded; the Elasticsearch task reports its
            // own failures as false rather than throwing.
            boolean result = elasticFuture.get();
            if (!result) {
                throw new ISearchException(ResultStatus.TENANT_ELASTIC_FAIL);
            }
            return;
        } catch (InterruptedException e) {
            log.warn("租户管理：elastic初始化线程已被中断：" + e);
            throw new ISearchException(ResultStatus.TENANT_ELASTIC_FAIL);
        } catch (ExecutionException e) {
            log.warn("租户管理：elastic初始化线程执行异常" + e);
            throw new ISearchException(ResultStatus.TENANT_ELASTIC_FAIL);
        }
    }

    @Override
    public void updateJobStatus(String tenantId, Integer jobStatus) {
        // Passes the status through unchanged; no check on whether the tenant exists or on the
        // status range is made here.
        rpaJobMapper.updateJobStatus(tenantId, jobStatus);
    }
}
