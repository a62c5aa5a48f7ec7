/*
 * Runs as the XXL-JOB handler "SessionJob". It fetches sessions through
 * CdaSessionMapper.querySessionList and hands each one to SessionHander.thumbnail. That method is
 * @Async and called on another bean, so the loop only dispatches work. Success is therefore
 * reported once every session is queued, not when its thumbnail exists, and failures inside
 * thumbnail do not reach this job.
 */
package com.calvizo.snapshot;

import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import com.calvizo.common.base.BaseSchedule;
import com.calvizo.rpa.session.mapper.CdaSessionMapper;
import com.calvizo.rpa.session.model.CdaSession;
import com.xxl.job.core.context.XxlJobHelper;
import com.xxl.job.core.handler.annotation.XxlJob;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SessionJob extends BaseSchedule {

    private Log log = LogFactory.get(SessionJob.class);

    @Autowired
    private SessionHander sessionHander;

    @Autowired
    private CdaSessionMapper cdaSessionMapper;

    @XxlJob(value = "SessionJob", init = "init", destroy = "destroy")
    public void makeThumbnail() {
        XxlJobHelper.log("makeThumbnail start...........");
        log.info("==============makeThumbnail start===========");
        // 查询会话列表
        List<CdaSession> sessionList = cdaSessionMapper.querySessionList();
        for (CdaSession cdaSession : sessionList) {
            // 异步操作
            sessionHander.thumbnail(cdaSession);
        }
        XxlJobHelper.handleSuccess("makeThumbnail execute success .........");
    }

    @Override
    public void init() {
        super.init();
    }

    @Override
    public void destroy() {
        super.destroy();
    }
}
