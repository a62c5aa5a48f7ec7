/*
 * Builds a JobStatusCacheBean from a claimed job and the robot that claimed it, then pushes it
 * onto one shared Redis list.
 */
package com.calvizo.rpa.jobstatus.utils;

import com.calvizo.common.redis.RedisKeyItems;
import com.calvizo.common.redis.RedisUtils;

import java.sql.Timestamp;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 机器人领取任务后，把任务放入运行状态缓存队列，由 JobStatusCacheThread 改为运行状态
 */
@Component
public class JobStatusCacheOffer {

    @Autowired
    private RedisUtils redisUtils;

    public void addDatas(Long jobId, String jobNo, String extendAgentNo, String agentAlias, Timestamp jobTime, Timestamp startTime) {
        JobStatusCacheBean bean = new JobStatusCacheBean();
        bean.setJobId(jobId);
        bean.setJobNo(jobNo);
        bean.setExtendAgentNo(extendAgentNo);
        bean.setAgentAlias(agentAlias);
        bean.setJobTime(jobTime);
        bean.setStartTime(startTime);
        // The key comes straight from RedisKeyItems, with no queue number or tenant suffix added
        // here. failedTimes is left at its default of 0.
        redisUtils.leftPush(RedisKeyItems.JOB_STATUS_CACHE_DATAKEY.getKey(), bean);
    }
}
