package com.calvizo.rapi.service;

import com.calvizo.common.base.service.IBaseService;
import com.calvizo.rpa.model.CdaAgent;

import java.util.List;
import java.util.Map;

/**
 * <p>
 * rapi服务类
 * </p>
 *
 */
public interface HKRobotService extends IBaseService {

    /**
     * 更新信息
     * @param cdaAgents
     * @param param
     */
    public void actionUpdate(List<CdaAgent> cdaAgents, Map<String, Object> param);

    /**
     * 获取信息
     * @param cdaAgents
     * @param param
     * @return
     */
    public Map<String, Object> getAgentInfo(List<CdaAgent> cdaAgents, Map<String, Object> param);
}
