/*
 * At application startup, runs InitQueueThread on a new thread so loading queue data into Redis
 * does not block startup.
 */
package com.calvizo.sys.task;

import com.calvizo.api.apione.queueitemstatus.InitQueueThread;

import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.stereotype.Component;

/**
 * 启动时在后台线程中初始化队列数据到redis
 */
@Component
public class InitQueueToRedis implements ApplicationRunner {
    public void run(ApplicationArguments args) throws Exception {
        //拉取队列数据到redis
        InitQueueThread run = new InitQueueThread();
        // The thread is started and then left alone, and its outcome is not checked.
        Thread thread = new Thread(run);
        thread.start();
    }
}
