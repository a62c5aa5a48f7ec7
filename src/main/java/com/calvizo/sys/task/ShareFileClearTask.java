/*
 * Deletes files under the configured zip path whose names begin with the yyyyMMdd date of one of
 * the last seven days, running one rm command per day. Today's files are kept, and files dated
 * more than seven days back are not matched by any run of this job.
 */
package com.calvizo.sys.task;

import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import com.calvizo.common.base.BaseSchedule;
import com.calvizo.common.util.CommandUtil;
import com.calvizo.common.util.DateUtils;
import com.calvizo.config.FileConfig;
import com.xxl.job.core.context.XxlJobHelper;
import com.xxl.job.core.handler.annotation.XxlJob;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ShareFileClearTask extends BaseSchedule {

    private Log log = LogFactory.get(this.getClass());

    @Autowired
    private FileConfig fileConfig;
    @XxlJob(value = "ShareFileClearTask", init = "init", destroy = "destroy")
    public void execute() {
        XxlJobHelper.log("ShareFileClearTask start...");
        log.info("ShareFileClearTask start...");
        // 清理共享文件路径下的文件
        String shareFilePath = fileConfig.getFileZipPath();
        // i runs from 1 (yesterday) to 7 (seven days ago).
        for(int i = 1; i <= 7; i++) {
            // 获取n天前日期yyyyMMdd
            String fileDateStr = com.calvizo.common.util.DateUtils.getNDayBeforeCurrentDate(i);
            // 删除以该天日期开头的全部文件
            CommandUtil.exec(" rm -rf " + shareFilePath + fileDateStr + "*");
        }
        log.info("文件批量下载临时文件清理成功");
        XxlJobHelper.handleSuccess("ShareFileClearTask execute success ...");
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
