/*
 * Spreads job status changes over threadNum Redis lists, keyed by queue number and tenant.
 * chacheStatus picks the list from the job id. popCahche and queueNum let a consumer work through
 * one list, and cacheRedo pushes a failed change back onto it. getJobStatusConfigs gives that
 * consumer the thread count and the polling pause, so it knows how many lists to read and how long
 * to wait.
 */
package com.calvizo.rpa.jobstatus;

import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import com.calvizo.common.context.TenantContextHolder;
import com.calvizo.common.redis.RedisKeyItems;
import com.calvizo.common.redis.RedisUtils;
import com.calvizo.rpa.jobstatus.model.vo.JobStatusFullInfoVo;
import com.calvizo.rpa.jobstatus.utils.JobStatusFullInofBuilder;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * 任务状态缓存：状态变更按任务 id 分到 threadNum 个 Redis 队列（同一任务总在同一队列，保持先后顺序），
 * 由 JobStatusChangeJob 启动的 JobStatusDo 线程逐个取出并写入数据库。
 */
@Component
public class JobStatusCache {

    private static final String QUEUE_KEY = "calvizo:job:statusQueue";

    private Log log = LogFactory.get(this.getClass());

    @Autowired
    private RedisUtils redisUtils;

    @Value("${jobstatus.thread-num:4}")
    private Integer threadNum;

    @Value("${jobstatus.query-sleep-millis:1000}")
    private Long querySleepMinSec;

    public void chacheStatus(JobStatusFullInfoVo fullInfo, String src) {
        // A null id counts as 0. With threadNum 4, id 10 gives 10 % 4 = 2, and id -7 gives abs(-3)
        // = 3, so the index stays in 0..threadNum-1 and one job always lands on the same list.
        int queue = (int) Math.abs((fullInfo.getId() == null ? 0L : fullInfo.getId()) % threadNum);
        log.info("{} 缓存任务{}的状态{}到队列{}", src, fullInfo.getJobNo(), fullInfo.getStatus(), queue);
        redisUtils.leftPush(queueKey(queue), fullInfo);
    }

    public void chacheStatus(Long id, String jobNo, String status, String src) {
        chacheStatus(JobStatusFullInofBuilder.newBuilder(id, jobNo, status).build(), src);
    }

    /** 手动操作（停止、取消）的状态变更 */
    public void handChacheStatus(Long id, String jobNo, String status, String src) {
        // Takes exactly the same path as an automatic change, so manual stops and cancels share
        // the queue of that job id.
        chacheStatus(id, jobNo, status, src);
    }

    public JobStatusFullInfoVo popCahche(int queue) {
        // The cast holds because chacheStatus and cacheRedo only ever push JobStatusFullInfoVo
        // objects onto these keys.
        return (JobStatusFullInfoVo) redisUtils.rightPop(queueKey(queue));
    }

    /** 处理失败的变更放回队列，稍后重做 */
    public void cacheRedo(int queue, JobStatusFullInfoVo fullInfo) {
        // Uses the same push call as new changes, on the queue number the consumer passes in, not
        // on one recomputed from the id.
        redisUtils.leftPush(queueKey(queue), fullInfo);
    }

    public Long queueNum(int queue) {
        return redisUtils.listNum(queueKey(queue));
    }

    public JobStatusConfigs getJobStatusConfigs() {
        JobStatusConfigs configs = new JobStatusConfigs();
        configs.setThreadNum(threadNum);
        configs.setQuerySleepMinSec(querySleepMinSec);
        return configs;
    }

    /**
     * Builds QUEUE_KEY, the split, the queue number, and then the split and tenant id when a
     * tenant is set. Push and pop must run under the same tenant context, or they address
     * different lists.
     */
    private String queueKey(int queue) {
        String tenantId = TenantContextHolder.getTenantId();
        return QUEUE_KEY + RedisKeyItems.KEY_SPLIT.getKey() + queue
                + (tenantId == null || tenantId.isEmpty() ? "" : RedisKeyItems.KEY_SPLIT.getKey() + tenantId);
    }
}
