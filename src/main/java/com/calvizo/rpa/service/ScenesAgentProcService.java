package com.calvizo.rpa.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.calvizo.common.ResultVo;
import com.calvizo.rpa.model.ScenesAgentProc;
import com.calvizo.rpa.model.vo.ScenesAgentProcVo;

/**
 * Scene and user IDs are Strings here while sibling services use Long IDs, so callers must
 * convert.
 */
public interface ScenesAgentProcService extends IService<ScenesAgentProc> {

    /**
     * @Description 应用情景绑定流程
     **/
    void bindProc(ScenesAgentProcVo scenesAgentProcVo);
    /**
     * @Description 应用情景解绑流程
     **/
    void unbindProc(String scenesId);
    /**
     * @Description 获取场景应用信息
     **/
    ResultVo<?> scenedetail(String code);

    /**
     * @param sceneId 应用情景ID
     * @param procCode 流程Code
     * @param schUserId 登录用户ID
     * @return true：已经拥有对应应用情景定时调度流程的权限  false：无权限
     */
    Boolean hasSceneProcGrant(String sceneId, String procCode, String schUserId);

    /**
     * Takes the same value object as bindProc, so one payload shape serves both binding and
     * changing.
     */
    void changeScenesSchProc(ScenesAgentProcVo scenesAgentProcVo);
}
