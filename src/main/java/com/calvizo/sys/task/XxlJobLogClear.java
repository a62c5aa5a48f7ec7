/*
 * Deletes xxl-job log rows whose trigger_time is older than a cutoff, and date-named log folders
 * under the console log root and three sibling roots. The cutoff in days comes from the expireDay
 * field of the JSON job parameter and defaults to 7. Any exception marks the job as failed.
 */
package com.calvizo.sys.task;

import cn.hutool.core.io.FileUtil;

import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.calvizo.common.util.DateUtils;
import com.calvizo.common.util.StringUtil;
import com.calvizo.sys.mapper.XxlJobLogMapper;
import com.calvizo.sys.model.XxlJobLog;
import com.xxl.job.core.context.XxlJobHelper;
import com.xxl.job.core.handler.annotation.XxlJob;

import java.io.File;
import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * xxl-job log清除
 *
 */
@Component
public class XxlJobLogClear {
    @Autowired
    private XxlJobLogMapper xxlJobLogMapper;

    @XxlJob("xxlJobLogClear")
    public void execute() {
        XxlJobHelper.log("[xxl任务日志表清理----开始]");
        try {
            String jobParam = XxlJobHelper.getJobParam();
            JSONObject jsonObject = JSONObject.parseObject(jobParam);
            // If the JSON has no expireDay, getString returns null and the -7 default below stays.
            // A non-numeric value throws and leads to handleFail.
            String expireDay = "7";
            if(null != jsonObject){
                expireDay = jsonObject.getString("expireDay");
            }

            Date flgDate = new Date(DateUtils.addDays(-7));
            if (StringUtil.isNotBlank(expireDay)) {
                // For example, expireDay "30" gives addDays(-30). The result goes to Date(long),
                // so it is a millisecond time.
                flgDate = new Date(DateUtils.addDays(-(Integer.valueOf(expireDay))));
            }
            XxlJobHelper.log("删除"+flgDate+"之前的数据");
            QueryWrapper<XxlJobLog> queryWrapper = new QueryWrapper<>();
            queryWrapper.le("trigger_time", flgDate);
            // The count runs before the delete and only goes to the job log.
            XxlJobHelper.log("删除数据 " + xxlJobLogMapper.selectCount(queryWrapper) + " 条!");
            xxlJobLogMapper.delete(queryWrapper);

            String jobLogFileName = XxlJobHelper.getJobLogFileName();
            //去掉日志文件名和日期目录，得到日志根目录
            String conPath = jobLogFileName.substring(0, jobLogFileName.lastIndexOf("/", jobLogFileName.lastIndexOf("/") - 1));
            String icPath = conPath.replace("/console/", "/ic/");
            String systemPath = conPath.replace("/console/", "/system/");
            String licPath = conPath.replace("/console/", "/license/");

            XxlJobHelper.log("删除 console 日志文件夹: " + conPath);
            XxlJobHelper.log("删除 ic 日志文件夹: " + icPath);
            XxlJobHelper.log("删除 system 日志文件夹: " + systemPath);
            XxlJobHelper.log("删除 license 日志文件夹: " + licPath);

            delFileByPath(flgDate, conPath);
            delFileByPath(flgDate, icPath);
            delFileByPath(flgDate, systemPath);
            delFileByPath(flgDate, licPath);

            XxlJobHelper.handleSuccess("xxl任务日志清理 执行成功");
        } catch (Exception e) {
            XxlJobHelper.handleFail("xxl任务日志表清理 执行失败");
        }finally {
            XxlJobHelper.log("[xxl任务日志表清理-----结束]");
        }
    }

    private void delFileByPath(Date flgDate, String filePath) {
        if (StringUtil.isNotEmpty(filePath)) {
            File file = FileUtil.file(filePath);
            if (file.exists()) {
                File[] files = file.listFiles();
                for (File path : files) {
                    String name = path.getName();
                    // Only entries named like yyyy-MM-dd are considered.
                    if (StringUtil.isNotBlank(name) && !name.contains("gluesource") && name.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}")) {
                        if (DateUtils.compareDate(flgDate, DateUtils.parseDateA(name))) {
                            XxlJobHelper.log("删除日志文件夹: " + path);
                            // Entries for which compareDate returns true are deleted along with
                            // their contents.
                            FileUtil.del(path);
                        }
                    }
                }
            }
        }
    }
}
