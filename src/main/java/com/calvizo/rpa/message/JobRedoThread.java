/*
 * Background worker that replays queued job redo requests through RobotApiService.realRedo.
 * addData pushes a JobRealRedoVo onto the left of a Redis list and redoJob pops from the right, so
 * requests are handled oldest first. Each 500 ms pass walks the tenant map from a Redis hash, sets
 * each tenant's id in TenantContextHolder and handles one request per tenant with a backlog.
 * threadStart and threadOver share the static isRunning flag, and a worker that leaves its loop
 * starts a replacement.
 */
package com.calvizo.rpa.message;

import cn.hutool.core.thread.ThreadUtil;
import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import com.calvizo.common.context.TenantContextHolder;
import com.calvizo.common.redis.RedisKeyItems;
import com.calvizo.common.redis.RedisUtils;
import com.calvizo.common.util.SpringUtils;
import com.calvizo.rapi.model.vo.JobRealRedoVo;
import com.calvizo.rapi.service.RobotApiService;
import com.calvizo.tenant.model.TenantInfo;

import java.util.Map;

/**
 * 类名: JobRedoThread </br>
 * 描述: 任务重做处理 </br>
 */
public class JobRedoThread extends Thread {

    /**
     * 是否处于运行
     */
    private static boolean isRunning = false;
    /**
     * 日志
     */
    private static Log log = LogFactory.get(JobRedoThread.class);
    /**
     * redis对象
     */
    private static RedisUtils redisUtils = SpringUtils.getBean(RedisUtils.class);
    /**
     * 线程是否持续
     */
    private boolean isContinute = true;


    /**
     * robot对象
     */
    private RobotApiService robotApiService;

    public JobRedoThread() {
        super();
        robotApiService = SpringUtils.getBean(RobotApiService.class);
    }

    @Override
    public void run() {
        try {
            while (isContinute) {
                Boolean flag = true;
                //读取所有配置信息
                Map<String, Object> keys = redisUtils.hashGet(RedisKeyItems.TENANT.getKey());
                if (keys != null && !keys.isEmpty()) {
                    // This try covers the whole tenant loop. The context is cleared once after all
                    // tenants rather than after each, and an error for one tenant ends the pass
                    // for the rest.
                    try {
                        for (Map.Entry<String, Object> entry : keys.entrySet()) {
                            String tenantName = entry.getKey();
                            if ("default_tenant".equals(tenantName)) {
                                continue;
                            }
                            TenantInfo tenantInfo = (TenantInfo) entry.getValue();
                            if (tenantInfo == null) {
                                continue;
                            }
                            TenantContextHolder.setTenantId(tenantInfo.getTenantId());
                            String key = RedisKeyItems.JOB_REDO_DATA_KEY.getKey();
                            if (redisUtils.listNum(key) > 0) {
                                redoJob(key);
                            }
                        }
                    } catch (Exception e) {
                        // Rethrowing leaves the loop; the outer catch logs and waits, then the
                        // finally starts a new worker.
                        throw new Exception(e.getMessage());
                    } finally {
                        TenantContextHolder.clear();
                    }
                }

                if (flag) {
                    sleep(500);
                }
            }
        } catch (Exception e) {
            log.warn(e);
            ThreadUtil.sleep(500);
        } finally {
            // isRunning must be cleared before threadStart; otherwise the restart would see the
            // flag still set and do nothing.
            threadOver();
            threadStart();
        }
    }

    public static void addData(JobRealRedoVo rpaJob) {
        redisUtils.leftPush(RedisKeyItems.JOB_REDO_DATA_KEY.getKey(), rpaJob);
    }

    /**
     * 启动
     */
    public static synchronized void threadStart() {
        if (!isRunning) {
            JobRedoThread thread;
            try {
                // The flag is set before start and reset if creating or starting the thread
                // throws, so a failed launch does not block the next call.
                isRunning = true;
                thread = new JobRedoThread();
                thread.start();
            } catch (Exception e) {
                log.warn(e);
                //停止启动
                isRunning = false;
            }
        }
    }

    /**
     * 结束
     */
    public static synchronized void threadOver() {
        isRunning = false;
    }

    /**
     * 取出队列中的一条任务并重做
     * @param key
     */
    public void redoJob(String key) {
        JobRealRedoVo rpaJob = (JobRealRedoVo) redisUtils.rightPop(key);

        try {
            robotApiService.realRedo(rpaJob);
        } catch (Exception e) {
            // A failed redo is logged and not pushed back, so that request is gone from the queue.
            log.warn("任务重做失败", e);
        }

    }

}
