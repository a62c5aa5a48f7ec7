/*
 * Clears two temporary areas. Under the icon image path it removes yesterday's temp/yyyyMMdd
 * folder with everything in it. Under the ipkg path it empties and removes the temp/yyyyMMdd
 * folders for each of the 30 days before today.
 */
package com.calvizo.sys.task;

import com.calvizo.common.base.BaseSchedule;
import com.calvizo.common.util.DateUtils;
import com.calvizo.config.FileConfig;
import com.xxl.job.core.context.XxlJobHelper;
import com.xxl.job.core.handler.annotation.XxlJob;

import java.io.File;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.io.FileUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 描述：删除前一天的图标临时文件夹及前30天的Ipkg临时文件夹
 */
@Component
public class TempIconTask extends BaseSchedule {

    @Autowired
    private FileConfig fileConfig;

    @XxlJob(value = "TempIconTask", init = "init", destroy = "destroy")
    public void execute() {
        XxlJobHelper.log("TempIconTask start ......");
        //获取图标所在路径
        String ipkgPath = fileConfig.getIconImagePath();
        // A trailing slash is added so "temp" becomes a subfolder; the ipkg path gets no such step
        // and must end with a separator itself.
        if(!ipkgPath.endsWith("/")){
            ipkgPath = ipkgPath+"/";
        }
        //删除前一天的日期文件夹
        String newUrl = ipkgPath+"temp"+"/"+ DateUtils.formatDate(DateUtils.addDays(new Date(), -1), "yyyyMMdd")+"/";
        File file = new File(newUrl);
        if(file.exists()){
            // deleteQuietly removes the folder recursively and does not throw on failure.
            FileUtils.deleteQuietly(file);
        }

        Calendar cal = Calendar.getInstance();//使用日历类
        String ipkg = fileConfig.getIpkgPath();
        for (int i = 0; i <30; i++)
        {//从昨天起向前推算30天
            // The day is moved back before use, so the dates run from yesterday to 30 days ago;
            // lenient Calendar carries day 0 over into the previous month.
            cal.set(Calendar.DATE, cal.get(Calendar.DATE) - 1);//逐次往前推1天
            File files = new File(ipkg+"temp"+"/"+ DateUtils.formatDate(cal.getTime(), "yyyyMMdd"));
            if(files.isDirectory())//判断是否为文件夹，防止空指针
            {
                // File.delete removes only files and empty folders, and its result is not checked,
                // so a folder that still holds a non-empty subfolder is left in place.
                for(File cFile : files.listFiles()){
                    cFile.delete();
                }
                files.delete();
            }
        }
        XxlJobHelper.handleSuccess("TempIconTask 任务执行成功！");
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
