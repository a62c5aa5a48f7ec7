/*
 * Runs once at application startup as a CommandLineRunner, with order 1 among the runners. It
 * first starts five message-handling threads through their static threadStart methods. It then
 * asks the xxl-job admin service for jobs matching "ClusterStatusTask" and triggers each one once,
 * passing the job's own executor parameter. A failed trigger is logged and skipped, but an
 * exception from starting the threads or from the job query leaves run and stops startup.
 */
package com.calvizo.sys.start;

import cn.hutool.core.collection.CollectionUtil;

import com.calvizo.common.xxljob.ScheduleXxljobApi;
import com.calvizo.rpa.jobstatus.utils.JobStatusCacheThread;
import com.calvizo.rpa.message.AgentChangeThread;
import com.calvizo.rpa.message.JobRedoThread;
import com.calvizo.rpa.message.JobStopThread;
import com.calvizo.rpa.message.SendJobResultThread;
import com.calvizo.xxljobadminsdk.service.XxlJobService;
import com.calvizo.xxljobadminsdk.vo.JobInfoPageItem;
import com.calvizo.xxljobadminsdk.vo.JobInfoPageResult;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.CommandLineRunner;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

@Component
@Order(value = 1)
public class CacheDatasRunner implements CommandLineRunner {
    private Log log = LogFactory.getLog(getClass());

    @Autowired
    private XxlJobService xxlJobService;

    @Autowired
    private ScheduleXxljobApi scheduleXxljobApi;


    @Override
    public void run(String... args) throws Exception {
        //启动作业状态消息处理线程
        JobStatusCacheThread.threadStart();
        //agent变更通过消息处理线程
        AgentChangeThread.threadStart();

        // 作业停止消息处理
        JobStopThread.threadStart();

        // 作业重做消息处理线程
        JobRedoThread.threadStart();

        // 作业运行结果推送消息处理
        SendJobResultThread.threadStart();
        /*
         * 项目启动执行集群定时任务
         */
        log.info(">>>>>>>>>>>执行集群定时任务开始");
        // The first two arguments are the offset 0 and a page length of 50, so at most the first
        // 50 matching jobs are triggered.
        JobInfoPageResult jobInfoPageResult = xxlJobService.pageList(0, 50, 4, -1, null, "ClusterStatusTask", null);
        List<JobInfoPageItem> itemList = jobInfoPageResult.getData();
        log.info("itemList条数:" + itemList.size());
        if (CollectionUtil.isNotEmpty(itemList)) {
            for (JobInfoPageItem jobInfoPageItem : itemList) {
                // Each trigger is caught on its own, so one failing job does not stop the
                // remaining jobs from being triggered.
                try {
                    log.info("jobinfo:" + jobInfoPageItem.getId() + jobInfoPageItem.getExecutorParam());
                    scheduleXxljobApi.triggerJob(jobInfoPageItem.getId(), jobInfoPageItem.getExecutorParam());
                } catch (Exception e) {
                    log.info("error<<<<<<<" + e.getMessage() + e.getCause());
                }
            }
        }
    }
}
