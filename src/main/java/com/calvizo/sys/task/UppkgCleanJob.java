/*
 * Scheduled job that wraps the configured temporary upload-package path in a list and passes it to
 * CdaAgentUppkgService.delGarbage, which does the actual cleanup.
 */
package com.calvizo.sys.task;

import com.calvizo.common.base.BaseSchedule;
import com.calvizo.config.FileConfig;
import com.calvizo.sys.uppkg.service.CdaAgentUppkgService;
import com.xxl.job.core.context.XxlJobHelper;
import com.xxl.job.core.handler.annotation.XxlJob;

import java.util.ArrayList;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class UppkgCleanJob extends BaseSchedule {
    @Autowired
    private CdaAgentUppkgService cdaAgentUppkgService;
    @Autowired
    private FileConfig fileConfig;

    @XxlJob(value = "UppkgCleanJob", init = "init", destroy = "destroy")
    public void execute() {
        XxlJobHelper.log("UppkgCleanJob start ......");
        String filePath = fileConfig.getUppkgTemporaryFile();
        // The single path goes in a list because delGarbage takes a list.
        ArrayList<String> files = new ArrayList<>();
        files.add(filePath);
        cdaAgentUppkgService.delGarbage(files);
        // Success is reported only after delGarbage returns; if it throws, the exception leaves
        // execute and this line is not reached.
        XxlJobHelper.handleSuccess("UppkgCleanJob execute success ......");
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
