/*
 * Background worker that drains a Redis queue of agent status changes and applies them through
 * CdaAgentService. Each pass reads the tenant map from a Redis hash, sets each tenant's id in
 * TenantContextHolder, and pops one queued AgentChangeBean per tenant with a backlog. It then
 * sleeps 500 ms. A failed update is pushed back with a raised failure count until it passes the
 * limit. threadStart launches a worker only when the shared isRunning flag is clear, and a worker
 * that exits for any reason starts its successor.
 */
package com.calvizo.rpa.message;

import cn.hutool.core.thread.ThreadUtil;
import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import com.calvizo.common.context.TenantContextHolder;
import com.calvizo.common.redis.RedisKeyItems;
import com.calvizo.common.redis.RedisUtils;
import com.calvizo.common.util.SpringUtils;
import com.calvizo.rpa.service.CdaAgentService;
import com.calvizo.tenant.model.TenantInfo;

import java.util.Map;

/**
 * 类名: AgentChangeThread </br>
 * 描述: rpa心跳处理 </br>
 */
public class AgentChangeThread extends Thread {


    /**
     * The highest failure count at which a popped change is still attempted; a change whose count
     * exceeds it is dropped.
     */
    private final static Integer MAX_FAILED_TIMES = 10;

    /**
     * 是否处于运行
     */
    private static boolean isRunning = false;
    /**
     * 日志
     */
    private static Log log = LogFactory.get(AgentChangeThread.class);
    /**
     * redis对象
     */
    private static RedisUtils redisUtils = SpringUtils.getBean(RedisUtils.class);
    /**
     * 线程是否持续
     */
    private boolean isContinute = true;

    /**
     * Agent对象
     */
    private CdaAgentService cdaAgentService;

    public AgentChangeThread() {
        super();
        cdaAgentService = SpringUtils.getBean(CdaAgentService.class);
    }

    @Override
    public void run() {
        try {
            while (isContinute) {
                Boolean flag = true;
                //读取所有配置信息
                Map<String, Object> keys = redisUtils.hashGet(RedisKeyItems.TENANT.getKey());
                if (keys != null && !keys.isEmpty()) {

                    for (Map.Entry<String, Object> entry : keys.entrySet()) {
                        try {
                            String tenantName = entry.getKey();
                            if ("default_tenant".equals(tenantName)) {
                                continue;
                            }
                            TenantInfo tenantInfo = (TenantInfo) entry.getValue();
                            if (tenantInfo == null) {
                                continue;
                            }
                            // Set before the queue read so the pop and the status update run with
                            // this tenant's id; the finally clears it before the next entry.
                            TenantContextHolder.setTenantId(tenantInfo.getTenantId());
                            String key = RedisKeyItems.ROBOT_STATUS_MODIFY.getKey();
                            if (redisUtils.listNum(key) > 0) {
                                changeStatus(key);
                            }
                        } catch (Exception e) {
                            // Rethrowing leaves the polling loop; the outer catch logs and waits
                            // 500 ms, and the outer finally starts a replacement worker.
                            throw new Exception(e.getMessage());
                        } finally {
                            TenantContextHolder.clear();
                        }
                    }
                }

                if (flag) {
                    // One change per tenant per pass: with one tenant and a steady backlog, this
                    // drains at most about two changes a second.
                    sleep(500);
                }
            }
        } catch (Exception e) {
            log.warn(e);
            ThreadUtil.sleep(500);
        } finally {
            // Clears isRunning first so that the threadStart call that follows is not blocked by
            // this worker's own flag.
            threadOver();
            threadStart();
        }
    }

    /**
     * 启动
     */
    public static synchronized void threadStart() {
        if (!isRunning) {
            AgentChangeThread thread;
            try {
                isRunning = true;
                thread = new AgentChangeThread();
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
     * 处理队列中的一条状态变更，失败时放回队列
     * @param key
     */
    public void changeStatus(String key) {
        AgentChangeBean cacheBean = (AgentChangeBean) redisUtils.rightPop(key);
        cacheBean.getAgentId();
        cacheBean.getLastHeartTime();
        cacheBean.getDataStatus();
        // The count rises on every pop, before the attempt: a change already at 10 reaches 11 here
        // and is dropped without an update.
        cacheBean.addFailedTimes();
        int failedTimes = cacheBean.getFailedTimes();
        boolean isTrue = false;
        try {
            if (failedTimes > MAX_FAILED_TIMES) {
                //超过最多次数i不处理
                isTrue = true;
                return;
            }
            cdaAgentService.updateStatus(cacheBean);
            isTrue = true;
        } catch (Exception e) {
            log.warn(e);
        } finally {
            if (failedTimes <= MAX_FAILED_TIMES && !isTrue) {
                redisUtils.leftPush(key, cacheBean);
            }
        }
    }

}
