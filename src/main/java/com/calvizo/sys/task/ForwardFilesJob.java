/*
 * An XXL-JOB handler that takes the pending shared-file records held in Redis through
 * RuleRedisUtils and passes each one to AsyncService. It logs the batch size and then reports
 * success to the scheduler.
 */
package com.calvizo.sys.task;

import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import com.calvizo.common.base.BaseSchedule;
import com.calvizo.owner.service.AsyncService;
import com.calvizo.owner.utils.RuleRedisUtils;
import com.calvizo.rpa.model.TRpaShareFile;
import com.xxl.job.core.context.XxlJobHelper;
import com.xxl.job.core.handler.annotation.XxlJob;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ForwardFilesJob extends BaseSchedule{

    private Log log = LogFactory.get(this.getClass());

    @Autowired
    private RuleRedisUtils ruleRedisUtils;
    @Autowired
    private AsyncService asyncService;

    @XxlJob(value = "ForwardFilesJob", init = "init", destroy = "destroy")
    public void execute() {
        List<TRpaShareFile> list = ruleRedisUtils.getFileStorage();
        log.info("ForwardFilesJob......................本次任务处理"+list.size()+"条");
        XxlJobHelper.log("ForwardFilesJob......................本次任务处理"+list.size()+"条");
        for (TRpaShareFile fileStorage : list) {
            // Each record is handed over one by one. The result of each hand-off is not checked,
            // so the success reported below only means every record was passed on.
            asyncService.executeAsync(fileStorage);
        }
        XxlJobHelper.handleSuccess("ForwardFilesJob execute success ........");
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
