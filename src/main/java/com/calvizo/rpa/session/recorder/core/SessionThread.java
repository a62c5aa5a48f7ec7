/*
 * Links a recording session to its job once the job row exists. The thread looks the job number up
 * a fixed number of times, sleeping between tries, and on the first hit stores the job ID on the
 * session row and on that session's triggers that have no key yet.
 */
package com.calvizo.rpa.session.recorder.core;

import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.UpdateWrapper;
import com.calvizo.common.util.SpringUtils;
import com.calvizo.rpa.model.RpaJob;
import com.calvizo.rpa.service.RpaJobService;
import com.calvizo.rpa.session.mapper.CdaSessionMapper;
import com.calvizo.rpa.session.mapper.CdaSessionTriggerMapper;
import com.calvizo.rpa.session.model.CdaSession;
import com.calvizo.rpa.session.model.CdaSessionTrigger;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * 新增录像的任务关联：录像解析时任务（JOB_NO）尚未入库的，等待任务入库后把录像及其触发事件关联到任务
 */
public class SessionThread extends Thread {

    private static final Log log = LogFactory.get(SessionThread.class);

    /** 等待任务入库的次数及间隔 */
    private static final int TRIES = 10;
    private static final long INTERVAL_MS = 3000L;

    private final String jobNo;

    private final Long sessionId;

    /**
     * The thread name carries the session ID, for example session-42.
     */
    public SessionThread(String jobNo, Long sessionId) {
        super("session-" + sessionId);
        this.jobNo = jobNo;
        this.sessionId = sessionId;
    }

    @Override
    public void run() {
        // Without a job number or session ID there is nothing to look up, so the thread ends at
        // once.
        if (StringUtils.isBlank(jobNo) || sessionId == null) {
            return;
        }
        try {
            RpaJobService rpaJobService = SpringUtils.getBean(RpaJobService.class);
            // It sleeps after every miss, the last included, so an absent job costs 10 × 3000 ms,
            // about 30 s, before the info log.
            for (int i = 0; i < TRIES; i++) {
                QueryWrapper<RpaJob> query = new QueryWrapper<>();
                query.eq("JOB_NO", jobNo);
                List<RpaJob> jobs = rpaJobService.list(query);
                // If several jobs share the job number, the first one returned is used.
                if (!jobs.isEmpty()) {
                    link(jobs.get(0).getId());
                    return;
                }
                Thread.sleep(INTERVAL_MS);
            }
            log.info("session {}: no job {} found", sessionId, jobNo);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            log.warn(e, "session {}: linking job {} failed", sessionId, jobNo);
        }
    }

    /**
     * Does nothing if the session row is gone. Only triggers of this session whose TRIGGER_PK is
     * null get the job ID, as a string, and triggers that came with their own pk keep it.
     */
    private void link(Long jobId) {
        CdaSessionMapper sessionMapper = SpringUtils.getBean(CdaSessionMapper.class);
        CdaSession session = sessionMapper.selectById(sessionId);
        if (session == null) {
            return;
        }
        session.setJobId(jobId);
        sessionMapper.updateById(session);
        UpdateWrapper<CdaSessionTrigger> update = new UpdateWrapper<>();
        update.eq("SESSION_NO", session.getSessionNo());
        update.isNull("TRIGGER_PK");
        update.set("TRIGGER_PK", String.valueOf(jobId));
        SpringUtils.getBean(CdaSessionTriggerMapper.class).update(null, update);
        log.info("session {} linked to job {}", sessionId, jobId);
    }
}
