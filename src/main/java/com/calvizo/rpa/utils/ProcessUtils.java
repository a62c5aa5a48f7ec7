/*
 * Helpers for saving processes: one keeps a process's operating system consistent with its stored
 * record, the other packs flow statistics into a JSON string.
 */
package com.calvizo.rpa.utils;

import com.alibaba.fastjson.JSONObject;
import com.calvizo.common.ResultStatus;
import com.calvizo.common.exception.ISearchException;
import com.calvizo.rpa.model.Processes;

public class ProcessUtils {

    public static void setOperatingSystem(Processes oldDbrocesses, Processes processes, Integer os) {

        // A null os changes nothing; a stored record without an os takes the new one.
        if ((oldDbrocesses == null || oldDbrocesses.getOperatingSystem() == null) && os != null) {
            processes.setOperatingSystem(os);
        } else if (oldDbrocesses != null && oldDbrocesses.getOperatingSystem() != null && os != null) {
            if (!oldDbrocesses.getOperatingSystem().equals(os)) {
                // Once stored, the os cannot be changed to a different value.
                throw new ISearchException(ResultStatus.RPOC_OS_ERROR);
            }
        }
    }

    public static String getFlowsStr(Object flows, Object totalFlowsCount, Object totalNodesCount) {
        JSONObject flowsJsonObj = new JSONObject();
        if (flows != null)
            flowsJsonObj.put("flows", flows);
        if (totalFlowsCount != null)
            flowsJsonObj.put("totalFlowsCount", totalFlowsCount);
        if (totalNodesCount != null)
            flowsJsonObj.put("totalNodesCount", totalNodesCount);
        String fl = "";
        // When all three arguments are null the result is an empty string rather than {}.
        if (!flowsJsonObj.isEmpty()) {
            fl = flowsJsonObj.toString();
        }
        return fl;
    }

}
