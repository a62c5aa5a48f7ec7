package com.calvizo.common.util;

import com.calvizo.rpa.model.CdaAgent;
import org.springframework.stereotype.Component;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The robots (CdaAgent) known by their communication token, so that robot API calls need not read the database.
 */
@Component
public class RobotApiCache {

    /**
     * ConcurrentHashMap allows no null keys or values, which is why put, get and remove check for
     * null first.
     */
    private final Map<String, CdaAgent> agents = new ConcurrentHashMap<>();

    public void put(String commToken, CdaAgent agent) {
        if (commToken != null && agent != null) {
            agents.put(commToken, agent);
        }
    }

    public CdaAgent get(String commToken) {
        return commToken == null ? null : agents.get(commToken);
    }

    public void remove(String commToken) {
        if (commToken != null) {
            agents.remove(commToken);
        }
    }
}
