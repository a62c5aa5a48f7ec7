/*
 * Job form that adds an all-agents flag and two agent collections to the job columns; jobSave
 * takes it in and jobInfo returns it. The getter is named getAllAgent, so the bean property is
 * still allAgent.
 */
package com.calvizo.sys.uppkg.model.vo;

import com.calvizo.sys.uppkg.model.CdaAgentUpjob;

import java.util.List;
import java.util.Map;

public class UppkgJobVO extends CdaAgentUpjob {
    private boolean allAgent;
    private List<String> agentUncodeList;
    private List<Map<String,String>> agentUncode;

    public boolean getAllAgent() {
        return allAgent;
    }

    public void setAllAgent(boolean allAgent) {
        this.allAgent = allAgent;
    }

    public List<String> getAgentUncodeList() {
        return agentUncodeList;
    }

    public void setAgentUncodeList(List<String> agentUncodeList) {
        this.agentUncodeList = agentUncodeList;
    }

    public List<Map<String, String>> getAgentUncode() {
        return agentUncode;
    }

    public void setAgentUncode(List<Map<String, String>> agentUncode) {
        this.agentUncode = agentUncode;
    }
}
