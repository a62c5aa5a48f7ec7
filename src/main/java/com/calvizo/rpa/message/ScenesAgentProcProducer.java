/*
 * Keeps one plain Redis string per scenes robot, holding its bound process code and version joined
 * by an underscore. JobQueueProducer.popJob reads it through checkExistsKey to limit that robot's
 * jobs.
 */
package com.calvizo.rpa.message;

import com.calvizo.common.redis.RedisUtils;

import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 场景机器人绑定的流程（Redis：scenesAgentProc:-终端编号- = 流程编号_版本号）
 */
@Component
public class ScenesAgentProcProducer {

    private static final String KEY = "scenesAgentProc:";

    @Autowired
    private RedisUtils redisUtils;

    public void addDatas(String robotsNo, String procCode, String procVer) {
        // Overwrites any earlier binding. robotsNo must be in the form popJob looks up, which is
        // getExtendAgentNo.
        redisUtils.set(KEY + robotsNo, procCode + "_" + procVer);
    }

    public void removeDatas(String robotsNo) {
        redisUtils.delete(KEY + robotsNo);
    }

    /** 删除绑定了该流程版本的所有场景机器人记录 */
    public void removeDatas(String procCode, String procVer) {
        // Scans every scenesAgentProc: key and deletes those whose value matches. For example,
        // code P1 with version 2 removes every key holding P1_2.
        String val = procCode + "_" + procVer;
        for (String key : keys()) {
            if (val.equals(getVal(key))) {
                delVal(key);
            }
        }
    }

    /** 机器人绑定的 流程编号_版本号，没有时为 null */
    public String checkExistsKey(String robotsNo) {
        return getVal(KEY + robotsNo);
    }

    public Set<String> keys() {
        return redisUtils.getScan(KEY + "*");
    }

    public String getVal(String key) {
        Object val = redisUtils.get(key);
        // A missing key gives null, not the text "null".
        return val == null ? null : val.toString();
    }

    public void delVal(String key) {
        redisUtils.delete(key);
    }
}
