/*
 * Keeps pending robot jobs in Redis. Each job is stored under a key built from the pending-job
 * prefix, the agent number and the job number, and each agent has an index list holding those job
 * keys. pushJob writes both. popJob takes a job by its exact key and leaves the index entry in
 * place. popLikeJob prunes index entries whose job key no longer exists. checkHasJob and listKeys
 * match keys by pattern.
 */
package com.calvizo.rapi.utils;

import com.calvizo.common.redis.RedisKeyItems;
import com.calvizo.common.redis.RedisUtils;
import com.calvizo.common.util.DateUtils;
import com.calvizo.rpa.message.JobQueueBean;

import java.sql.Timestamp;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class RobotPendingJobCache {

    @Autowired
    private RedisUtils redisUtils;

    /**
     * 根据机器人编码 和 任务编码 获取任务，并删除任务
     */
    public JobQueueBean popJob(String extendAgentNo,String jobNo) {
        // The key is built the same way as in pushJob; for example, agent R1 and job J9 give the
        // prefix, separator, R1, separator, J9.
        return (JobQueueBean) this.redisUtils.rightPop(RedisKeyItems.PENDING_ROBOT_JOB.getKey() + RedisKeyItems.KEY_SPLIT.getKey() + extendAgentNo + RedisKeyItems.KEY_SPLIT.getKey() + jobNo);
    }

    /**
     * First tries the exact job key; failing that, it returns the first job in the agent's index
     * whose key still exists.
     */
    public JobQueueBean popLikeJob(String extendAgentNo,String jobNo,Timestamp nowStamp) {
        JobQueueBean bean = null;

        //先直接根据key获取相关信息
        bean = (JobQueueBean)this.redisUtils.rightPop(RedisKeyItems.PENDING_ROBOT_JOB.getKey() + RedisKeyItems.KEY_SPLIT.getKey() + extendAgentNo + RedisKeyItems.KEY_SPLIT.getKey() + jobNo);
        if (null != bean) {
            return bean;
        }


        List<Object> keys = this.redisUtils.getList(RedisKeyItems.PENDING_ROBOT_JOB_LIST.getKey() + RedisKeyItems.KEY_SPLIT.getKey() + extendAgentNo);
        try {
            if(CollectionUtils.isNotEmpty(keys)) {
                for (Object keyObject : keys) {
                    if(keyObject == null){
                        continue;
                    }
                    String key = (String) keyObject;

                    // Here the job is read and kept, not removed. Its start time is set to
                    // nowStamp and written back, so it stays pending.
                    boolean b = this.redisUtils.hasKey(key);
                    if (b == true) {
                        bean = (JobQueueBean) redisUtils.queueGetFirst(key);
                        bean.setJobStartTime(nowStamp);
                        redisUtils.queueLSetFirst(key, bean);
                        return bean;
                    } else {
                        // 从任务列表中删除已失效的key
                        redisUtils.removeList(RedisKeyItems.PENDING_ROBOT_JOB_LIST.getKey() + RedisKeyItems.KEY_SPLIT.getKey() + extendAgentNo, 0L, key);
                    }
                }
            }
        }catch (Exception e){
            bean = null;
        }

        return bean;
    }

    /**
     * 放入新的任务
     */
    public void pushJob(String extendAgentNo, String robotName,String jobNo,JobQueueBean pendingJob,Timestamp nowStamp) {
        // A null nowStamp leaves the put time and start time unset.
        if(null != nowStamp){
            pendingJob.setRobotPendingPutTime(DateUtils.timeStampToDate(nowStamp.getTime()));
            pendingJob.setJobStartTime(nowStamp);
        }

        pendingJob.setRobotName(robotName);

        this.redisUtils.leftPush(RedisKeyItems.PENDING_ROBOT_JOB.getKey() + RedisKeyItems.KEY_SPLIT.getKey() + extendAgentNo + RedisKeyItems.KEY_SPLIT.getKey() + jobNo, pendingJob);

        // The index stores the full job key so that popLikeJob can test and read it directly.
        this.redisUtils.leftPush(RedisKeyItems.PENDING_ROBOT_JOB_LIST.getKey() + RedisKeyItems.KEY_SPLIT.getKey() + extendAgentNo, RedisKeyItems.PENDING_ROBOT_JOB.getKey() + RedisKeyItems.KEY_SPLIT.getKey() + extendAgentNo + RedisKeyItems.KEY_SPLIT.getKey() + jobNo);
    }





        /**
         * 检测缓存中是否存在该任务
         * @param jobNo 任务编码
         * @param extendAgentNo 机器人编码，为空时匹配所有机器人
         * @return 是否存在
         */
        public boolean checkHasJob (String jobNo, String extendAgentNo){
            // Without an agent number, a wildcard is used for the agent segment, so the job
            // matches under any agent; a null scan result counts as absent.
            if (StringUtils.isBlank(extendAgentNo)) {
                Set<String> keys = this.redisUtils.getScan(RedisKeyItems.PENDING_ROBOT_JOB.getKey() + RedisKeyItems.KEY_SPLIT.getKey() + "*" + RedisKeyItems.KEY_SPLIT.getKey() + jobNo);
                if (null == keys) {
                    return false;
                }
                return !keys.isEmpty();
            }
            return this.redisUtils.hasKey(RedisKeyItems.PENDING_ROBOT_JOB.getKey() + RedisKeyItems.KEY_SPLIT.getKey() + extendAgentNo + RedisKeyItems.KEY_SPLIT.getKey() + jobNo);
        }

        /**
         * Returns every key that starts with the pending-job prefix.
         */
        public Set<String> listKeys () {
            return this.redisUtils.getScan(RedisKeyItems.PENDING_ROBOT_JOB.getKey() + "*");
        }

    }
