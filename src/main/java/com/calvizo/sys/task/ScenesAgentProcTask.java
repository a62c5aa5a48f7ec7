/*
 * Scheduled job that keeps the producer's per-robot cache of scene agent processes in step with
 * the ScenesAgentProc table. The first pass walks the table in ascending id order, 20 rows at a
 * time, and writes a robot's "procCode_procVer" pair when the stored value is blank or different.
 * The second pass reads every cached key back, splits it into robot, process and version, and
 * deletes entries that no longer match a row. A static flag makes a trigger return at once while
 * another run is in progress.
 */
package com.calvizo.sys.task;

import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.github.pagehelper.page.PageMethod;
import com.calvizo.common.base.BaseSchedule;
import com.calvizo.rpa.mapper.ScenesAgentProcMapper;
import com.calvizo.rpa.message.ScenesAgentProcProducer;
import com.calvizo.rpa.model.ScenesAgentProc;
import com.xxl.job.core.context.XxlJobHelper;
import com.xxl.job.core.handler.annotation.XxlJob;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 描述：定时同步场景代理流程数据到缓存，并清理数据库中已不存在的缓存项
 *
 */

@Component
public class ScenesAgentProcTask extends BaseSchedule {
    @Autowired
    private ScenesAgentProcMapper scenesAgentProcMapper;
    @Autowired
    private ScenesAgentProcProducer scenesAgentProcProducer;
    private Log log = LogFactory.get(this.getClass());


    /**
     * Static, so every instance shares it; it is set for the whole run and cleared again in
     * finally.
     */
    private static Boolean lock = false;

    @XxlJob(value = "ScenesAgentProcTask", init = "init",
            destroy = "destroy")
    public void execute() {
        XxlJobHelper.log("ScenesAgentProcTask start ........");
        // This early return skips the try, so it reports neither success nor failure to XXL-Job.
        if (lock) {
            return;
        }
        try {
            lock = true;
            checkScenesAgentProc();
        } catch (Exception e) {
            // finally still runs after this return, so the run is marked successful and the flag
            // is cleared again even after an exception.
            lock = false;
            XxlJobHelper.log("ScenesAgentProcTask exeception ",
                    e.getMessage());
            log.warn(e, "");
            return;
        } finally {
            XxlJobHelper.handleSuccess("ScenesAgentProcTask execute success ......");
            lock = false;
        }
    }

    private void checkScenesAgentProc() {
        // minId holds the largest id seen so far; each page asks only for ids above it.
        Long minId = 0l;
        List<ScenesAgentProc> scenesAgentProcs;
        while ((scenesAgentProcs = pageScenesAgentProc(minId)) != null && !scenesAgentProcs.isEmpty()) {
            Iterator<ScenesAgentProc> iterator = scenesAgentProcs.iterator();
            while (iterator.hasNext()) {
                ScenesAgentProc sap = iterator.next();
                Long id = sap.getId();
                String robotsNo = sap.getRobotsNo();
                String procCode = sap.getProcCode();
                String procVer = sap.getProcVer();
                String key = procCode+"_"+procVer;
                String redisKey;
                // A write happens only when the robot has no cached value or the cached value
                // differs. For example, a row (R1, ORDER, 2) against a cached "ORDER_1" is written
                // again, but a cached "ORDER_2" is left alone.
                if(StringUtils.isBlank(redisKey = scenesAgentProcProducer.checkExistsKey(robotsNo)) || !key.equals(redisKey)){
                    QueryWrapper<ScenesAgentProc> queryWrapper = new QueryWrapper<>();
                    queryWrapper.eq("ROBOTS_NO", robotsNo);
                    queryWrapper.eq("PROC_CODE", procCode);
                    queryWrapper.eq("PROC_VER", procVer);
                    // The row is counted again so that only combinations still present at this
                    // moment are cached.
                    Integer cc = Math.toIntExact(scenesAgentProcMapper.selectCount(queryWrapper));
                    if(cc > 0){
                        scenesAgentProcProducer.addDatas(robotsNo, sap.getProcCode(), sap.getProcVer());
                    }
                }
                // minId moves forward so the next page starts after this row.
                if(id.compareTo(minId) > 0){
                    minId = id;
                }
            }
        }

        Set<String> keys = scenesAgentProcProducer.keys();
        if(null != keys && !keys.isEmpty()){
            Iterator<String> iterator = keys.iterator();
            while(iterator.hasNext()){
                String key = iterator.next();
                String procVer = scenesAgentProcProducer.getVal(key);
                // A key with a blank value is removed outright.
                if(StringUtils.isBlank(procVer)){
                    scenesAgentProcProducer.delVal(key);
                    continue;
                }
                // The robot number is the key without its "scenesAgentProc:" prefix.
                String robotNo = key.replace("scenesAgentProc:", "");
                // The value is split at its last underscore, so "ORDER_SYNC_3" gives process
                // "ORDER_SYNC" and version "3". A value with no underscore makes substring throw,
                // which ends the run in execute's catch.
                String proc = procVer.substring(0, procVer.lastIndexOf("_"));
                String ver = procVer.substring(procVer.lastIndexOf("_")+1);

                QueryWrapper<ScenesAgentProc> queryWrapper = new QueryWrapper<>();
                queryWrapper.eq("ROBOTS_NO", robotNo);
                queryWrapper.eq("PROC_CODE", proc);
                queryWrapper.eq("PROC_VER", ver);
                Integer cc = Math.toIntExact(scenesAgentProcMapper.selectCount(queryWrapper));
                // The cache entry goes when no row matches its robot, process and version.
                if(cc <= 0){
                    scenesAgentProcProducer.delVal(key);
                }

            }
        }

    }

    private List<ScenesAgentProc> pageScenesAgentProc(Long minId) {
        QueryWrapper<ScenesAgentProc> queryWrapper = new QueryWrapper<>();
        queryWrapper.gt("id",minId);
        queryWrapper.orderByAsc("id");
        // startPage applies only to the next query. The id filter plus ascending order make page 1
        // of size 20 walk the whole table, and the loop ends when a page comes back empty.
        PageMethod.startPage(1, 20);
        List<ScenesAgentProc> scenesAgentProcs = scenesAgentProcMapper.selectList(queryWrapper);
        return scenesAgentProcs;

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
