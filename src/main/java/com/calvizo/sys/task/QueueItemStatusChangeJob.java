/*
 * Scheduled XXL-JOB handler that runs QueueItemStatusDo on a new thread through a FutureTask and
 * waits for its Boolean result. A true result ends the wait. A false one leads to 1 ms pauses
 * until the counter passes 600. An interruption, or an exception thrown by the task, is logged.
 * Success is reported to XXL-JOB in every case.
 */
package com.calvizo.sys.task;

import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import com.calvizo.api.apione.queueitemstatus.QueueItemStatusDo;
import com.calvizo.common.base.BaseSchedule;
import com.xxl.job.core.context.XxlJobHelper;
import com.xxl.job.core.handler.annotation.XxlJob;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import org.springframework.stereotype.Component;

@Component
public class QueueItemStatusChangeJob extends BaseSchedule {

    private Log log = LogFactory.get(getClass());

    @XxlJob(value = "QueueItemStatusChangeJob",init = "init",destroy = "destroy")
    public void execute(){
        XxlJobHelper.log("QueueItemStatusChangeJob starting ......");
        QueueItemStatusDo task = new QueueItemStatusDo();
        // FutureTask wraps the task so that its return value, or the exception it throws, can be
        // read back on this thread.
        FutureTask<Boolean> futureTask = new FutureTask<>(task);
        new Thread(futureTask).start();
        try {
            int sleepTime = 0;
            for (;;) {
                // get() blocks until the task has finished and then returns the same result on
                // every pass; an exception from the task arrives as ExecutionException.
                Boolean result = futureTask.get();
                if (result) {
                    XxlJobHelper.log("队列项更新线程处理结束");
                    this.log.info("队列项更新线程处理结束");
                    break;
                }
                // Example: with false results, sleepTime reaches 601 after 601 pauses of 1 ms, and
                // the loop stops here.
                if (sleepTime > 600) {
                    XxlJobHelper.log("队列项更新线程异常无返回结果");
                    this.log.warn("队列项更新线程异常无返回结果");
                    break;
                }
                Thread.sleep(1);
                sleepTime ++;
            }
        } catch (InterruptedException | ExecutionException e) {
            XxlJobHelper.log("队列项更新线程异常");
            this.log.warn("队列项更新线程异常");
        }
        // Success is reported after the failure branches as well.
        XxlJobHelper.handleSuccess("QueueItemStatusChangeJob execute success  ..........");
    }

    /**
     * 初始化方法
     */
    @Override
    public void init() {
        super.init();
    }

    /**
     * 销毁方法
     */
    @Override
    public void destroy() {
        super.destroy();
    }
}
