/*
 * Background worker that sends queued job-result alerts. addData pushes a JobRealRedoVo onto the
 * left of a Redis list. run walks the tenant hash, sets each tenant's context, and for a non-empty
 * list calls sendJobResult, which pops one item from the right and hands it to RobotSimpleService.
 * A static isRunning flag, guarded by the class lock, lets threadStart launch only one worker at a
 * time, and when run leaves its loop it clears the flag and starts a replacement.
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
import com.calvizo.rapi.service.RobotSimpleService;
import com.calvizo.tenant.model.TenantInfo;

import java.util.Map;

/**
 * @Description: 发送实时任务结果通知任务
 */
public class SendJobResultThread extends Thread {

    //是否已经启动为唯一启动原则
    private static boolean isRunning = false;

    private static Log log = LogFactory.get(SendJobResultThread.class);

    /**
     * Looked up once, when the class is initialised, so the Spring context must be ready before
     * this class is first used.
     */
    private static RedisUtils redisUtils = SpringUtils.getBean(RedisUtils.class);

    private boolean isContinute = true;

    //任务结果通知服务
    private RobotSimpleService robotSimpleService = SpringUtils.getBean(RobotSimpleService.class);

    @Override
    public void run() {
        try {
            while (isContinute) {
                // Nothing in the loop sets this to false, so every pass ends with a 500 ms pause,
                // however many alerts were sent.
                Boolean flag = true;
                Map<String, Object> keys = redisUtils.hashGet(RedisKeyItems.TENANT.getKey());
                if (keys != null && !keys.isEmpty()) {
                    // The try wraps the whole tenant loop, so the context is cleared once after
                    // all tenants have been visited; each tenant's id overwrites the one before
                    // it.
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
                            String key = RedisKeyItems.SEND_JOB_RESULT.getKey();
                            if (redisUtils.listNum(key) > 0) {
                                // Sends at most one alert per tenant per pass.
                                this.sendJobResult(key);
                            }
                        }
                    } catch (Exception ex) {
                        // Any failure ends run. The outer catch logs it and waits 500 ms, then
                        // finally starts a fresh worker.
                        throw new Exception(ex.getMessage());
                    } finally {
                        TenantContextHolder.clear();
                    }
                }
                //休眠
                if (flag) {
                    Thread.sleep(500);
                }
            }
        } catch (Exception ex) {
            log.warn(ex);
            ThreadUtil.sleep(500);
        } finally {
            // threadOver must come first, because threadStart starts a new worker only while
            // isRunning is false.
            threadOver();
            threadStart();
        }
    }

    /**
     * @param rpaJob
     * @Description 添加数据
     * @Param [rpaJob]
     * @return void
     */
    public static void addData(JobRealRedoVo rpaJob) {
        // Pushing on the left while sendJobResult pops from the right makes the list first-in,
        // first-out.
        redisUtils.leftPush(RedisKeyItems.SEND_JOB_RESULT.getKey(), rpaJob);
    }

    /**
     * @Description 启动该线程(保证某一个时刻该线程只有一个实例在运行)
     */
    public static synchronized void threadStart() {
        // 判断是否已经运行（同步）
        if (!isRunning) {
            try {
                isRunning = true;
                new SendJobResultThread().start();
            } catch (Exception ex) {
                log.warn(ex);
                isRunning = false;
            }
        }
    }

    /**
     * @Description 标记该线程已结束
     */
    public static synchronized void threadOver() {
        isRunning = false;
    }

    /**
     * @Description 发送任务通知
     * @param key 任务结果通知 Redis Key
     * @Param [key]
     * @return void
     */
    public void sendJobResult(String key) {
        // The item is removed before sending; if sending fails, the failure is logged and the item
        // is not pushed back.
        JobRealRedoVo rpaJob = (JobRealRedoVo) redisUtils.rightPop(key);
        try {
            robotSimpleService.sendJobResultAlert(rpaJob);
        } catch (Exception e) {
            log.warn("发送运行结果通知失败", e);
        }
    }
}
