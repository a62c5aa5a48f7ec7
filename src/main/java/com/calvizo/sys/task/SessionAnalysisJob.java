/*
 * Scheduled job that loads, per run, up to 1000 offline session records whose STATUS is "upover",
 * oldest create_time first, and passes each to dealSessionOffline. Records past the first 1000 are
 * not read in that run.
 */
package com.calvizo.sys.task;

import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.core.metadata.OrderItem;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.calvizo.common.base.BaseSchedule;
import com.calvizo.session.model.CdaSessionOffLine;
import com.calvizo.session.service.CdaSessionOffLineService;
import com.xxl.job.core.context.XxlJobHelper;
import com.xxl.job.core.handler.annotation.XxlJob;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 描述：话务数据处理
 */
@Component
public class SessionAnalysisJob extends BaseSchedule {

    private Log log = LogFactory.get(this.getClass());
    @Autowired
    private CdaSessionOffLineService cdaSessionOffLineService;

    @XxlJob(value = "SessionAnalysisJob", init = "init", destroy = "destroy")
    public void execute() {
        log.info("sessionAnalysisJob start...");
        XxlJobHelper.log("sessionAnalysisJob start...");
        try {
            QueryWrapper<CdaSessionOffLine> queryWrapper = new QueryWrapper<>();
            queryWrapper.eq("STATUS", "upover");
            // First page only, 1000 rows; the order is added on the page, not on the query
            // wrapper.
            Page<CdaSessionOffLine> page = new Page<>(1, 1000);
            page.addOrder(OrderItem.asc("create_time"));
            IPage<CdaSessionOffLine> pageInfo = cdaSessionOffLineService.page(page, queryWrapper);
            List<CdaSessionOffLine> dataList = pageInfo.getRecords();
            // An empty result is still reported as success.
            if (null == dataList || dataList.isEmpty()){
                log.info("sessionOfflines list is empty.");
                XxlJobHelper.log("sessionOfflines list is empty.");
                XxlJobHelper.handleSuccess("SessionAnalysisJob 任务执行成功");
                return;
            }

            // Records are handled one by one; an exception stops the loop, leaves the remaining
            // records for a later run and marks the job failed.
            for (CdaSessionOffLine sessionOffline : dataList){
                cdaSessionOffLineService.dealSessionOffline(sessionOffline);
            }
            XxlJobHelper.handleSuccess("SessionAnalysisJob 任务执行成功");
        } catch (Exception e) {
            // Only the exception message reaches XXL-Job; the full stack trace goes to the local
            // log.
            XxlJobHelper.handleFail("SessionAnalysisJob exception..." + e.getMessage());
            log.warn(e);
        }
    }

    @Override
    public void init() {
        super.init();
    }

    @Override
    public void destroy() {
        super.destroy();
    }
}
