/*
 * Carries the queue count and polling pause that JobStatusCache.getJobStatusConfigs copies from
 * its properties.
 */
package com.calvizo.rpa.jobstatus;

import lombok.Data;

/**
 * 任务状态队列的配置：队列（处理线程）数量与轮询间隔（毫秒）
 */
@Data
public class JobStatusConfigs {

    private Integer threadNum;

    private Long querySleepMinSec;
}
