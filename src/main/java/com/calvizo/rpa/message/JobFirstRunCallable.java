/*
 * Callable that fetches the most recent RpaJob for one process code within a JOB_TIME range, under
 * a given tenant, so the lookup can run on an executor thread. The service, the code, both dates
 * and the tenant id must be set through the setters before submission.
 */
package com.calvizo.rpa.message;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.calvizo.common.context.TenantContextHolder;
import com.calvizo.rpa.model.RpaJob;
import com.calvizo.rpa.service.RpaJobService;

import java.util.List;
import java.util.concurrent.Callable;

public class JobFirstRunCallable implements Callable<List<RpaJob>> {

    private RpaJobService rpaJobService;

    private String procCode;

    private String startDate;

    private String endDate;

    private String tenantId;

    public JobFirstRunCallable() {


    }

    @Override
    public List<RpaJob> call() throws Exception {
        try {
            // The tenant id is set on the executing thread and cleared in finally, whether or not
            // the query succeeds.
            TenantContextHolder.setTenantId(tenantId);
            //截至时间
            QueryWrapper<RpaJob> queryWrapperLast = new QueryWrapper<>();
            queryWrapperLast.eq("PROC_CODE", procCode);
            queryWrapperLast.between("JOB_TIME", startDate, endDate);
            // last() appends its text to the end of the SQL whatever the call order, so the limit
            // lands after the ORDER BY. The list therefore holds at most the single newest job,
            // with the higher ID winning a JOB_TIME tie; an empty list means no job in range.
            queryWrapperLast.last("limit 1");
            queryWrapperLast.orderByDesc("JOB_TIME", "ID");
            List<RpaJob> jobsList = rpaJobService.list(queryWrapperLast);
            return jobsList;
        } finally {
            TenantContextHolder.clear();
        }
    }

    public String getProcCode() {
        return procCode;
    }

    public void setProcCode(String procCode) {
        this.procCode = procCode;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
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
