/*
 * Pushes a JobStopBean, with the robot's extended number and a job number, onto the one
 * HEARTBEAT_JOB_STOP_KEY Redis list. failedTimes starts at 0.
 */
package com.calvizo.rpa.message;

import com.calvizo.common.redis.RedisKeyItems;
import com.calvizo.common.redis.RedisUtils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 机器人空闲或领取任务时放入停止队列，由 JobStopThread 结束该机器人其它未结束的任务
 */
@Component
public class JobStopOffer {

    @Autowired
    private RedisUtils redisUtils;

    public void addDatas(String extendAgentNo, String jobNo) {
        JobStopBean bean = new JobStopBean();
        bean.setExtendAgentNo(extendAgentNo);
        bean.setJobNo(jobNo);
        redisUtils.leftPush(RedisKeyItems.HEARTBEAT_JOB_STOP_KEY.getKey(), bean);
    }
}
