/*
 * Callable that runs RpaJobService.frequency for one RpaJobVo under a given tenant, so the count
 * can be submitted to an executor thread.
 */
package com.calvizo.rpa.message;

import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import com.calvizo.common.context.TenantContextHolder;
import com.calvizo.rpa.model.vo.RpaJobVo;
import com.calvizo.rpa.service.RpaJobService;

import java.util.concurrent.Callable;

public class JobCountCallable implements Callable<Integer> {
    protected Log log = LogFactory.get(getClass());

    private RpaJobVo jobVo;

    private RpaJobService rpaJobService;

    private String tenantId;

    @Override
    public Integer call() throws Exception {
        try {
            // jobVo, rpaJobService and tenantId must all be set through the setters before
            // submission. The tenant id is installed on the executing thread and cleared in
            // finally, even when frequency throws.
            TenantContextHolder.setTenantId(tenantId);
            Integer integer = rpaJobService.frequency(jobVo);
            return integer;
        } finally {
            TenantContextHolder.clear();
        }
    }

    public RpaJobVo getJobVo() {
        return jobVo;
    }

    public void setJobVo(RpaJobVo jobVo) {
        this.jobVo = jobVo;
    }

    public RpaJobService getRpaJobService() {
        return rpaJobService;
    }

    public void setRpaJobService(RpaJobService rpaJobService) {
        this.rpaJobService = rpaJobService;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }
}
