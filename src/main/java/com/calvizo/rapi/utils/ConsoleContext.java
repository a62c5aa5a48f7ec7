/*
 * Caches agent and process display names in memory, loading each one from the database through the
 * agent and process services the first time it is asked for. Entries are never refreshed. They are
 * dropped only by clearAgent or clearProcess, so a rename in the database shows up only after the
 * matching clear call.
 */
package com.calvizo.rapi.utils;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.calvizo.rpa.model.CdaAgent;
import com.calvizo.rpa.model.Processes;
import com.calvizo.rpa.service.CdaAgentService;
import com.calvizo.rpa.service.ProcessesService;

import java.util.concurrent.ConcurrentHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 上下文
 *
 */
@Component
public class ConsoleContext {

    /**
     * 机器人编号：机器人类型（Robot 或 assistant）：机器人名称
     */
    private final Map<String, Map<String, String>> robotsCache = new ConcurrentHashMap<>();

    /**
     * 流程编号:流程名称
     */
    private final Map<String, String> procsCache = new ConcurrentHashMap<>();


    @Autowired
    private CdaAgentService cdaAgentService;


    @Autowired
    private ProcessesService processesService;

    /**
     * 根据 Robot或助手编号和Robot或助手 获取 Robot或助手名称
     */
    public String getAgentName(String agentNo, String agentType) {

        // A blank agent number returns an empty string and caches nothing.
        if(StringUtils.isBlank(agentNo)){
            return "";
        }

        // A missing type is looked up as "robot".
        if(StringUtils.isBlank(agentType)){
            agentType = "robot";
        }
        // The cache is keyed by the agent number as given, before hyphens are removed.
        Map<String, String> typeNameMap = this.robotsCache.computeIfAbsent(agentNo, map -> new ConcurrentHashMap<>());

        String robotName = typeNameMap.get(agentType);
        if (StringUtils.isNotBlank(robotName)) {
            return robotName;
        }


        // Hyphens are removed only for the query; for example, "ab-12" is looked up as "ab12" but
        // cached under "ab-12".
        agentNo = agentNo.replace("-", "");

        QueryWrapper<CdaAgent> queryWrapper = new QueryWrapper<>();
        queryWrapper.eq("agent_no", agentNo);
        queryWrapper.eq("agent_type", agentType);
        List<CdaAgent> agentList = (List<CdaAgent>) this.cdaAgentService.list(queryWrapper);
        if (!agentList.isEmpty()) {
            CdaAgent agent = agentList.get(0);
            robotName = agent.getAgentAlias();
            if (StringUtils.isBlank(robotName)) {
                robotName = agentNo;
            }
        } else {
            // The fallback number is cached too, so an agent created later keeps showing its
            // number until clearAgent is called.
            robotName = agentNo;
        }
        typeNameMap.put(agentType, robotName);
        return robotName;
    }

    /**
     * 获取流程名称
     */
    public String getProcName(String procCode) {
        if (StringUtils.isNotBlank(procCode)) {
            String procName = this.procsCache.get(procCode);
            // An empty string is a cache hit here; only null triggers a query.
            if (null == procName) {
                QueryWrapper<Processes> queryWrapper = new QueryWrapper<>();
                queryWrapper.eq("proc_code", procCode);

                Processes process = this.processesService.getOne(queryWrapper);
                // When no process row matches, nothing is cached and null is returned, so the next
                // call queries again.
                if (null != process) {
                    procName = process.getProcName();
                    if (StringUtils.isBlank(procName)) {
                        // A blank name is cached as "" so later calls skip the query.
                        procName = "";
                    }
                    this.procsCache.put(procCode, procName);
                }
            }
            return procName;
        } else {

            return "";
        }
    }

    /**
     * 清除机器人缓存
     */
    public void clearAgent() {

        this.robotsCache.clear();
    }

    /**
     * 清除流程缓存
     */
    public void clearProcess() {

        this.procsCache.clear();
    }


}
