package com.calvizo.rapi.service;

import com.calvizo.common.base.service.IBaseService;
import com.calvizo.rapi.model.vo.BaseRapiResultVo;
import com.calvizo.rapi.model.vo.JobRealRedoVo;
import com.calvizo.rpa.model.CdaAgent;

/**
 * RobotSimpleService 简单服务类
 *
 */
public interface RobotSimpleService extends IBaseService {

    /**
     * 查询是否存在该客户端
     * @param agentUuid 机器人UUID
     * @return 机器人信息
     */
    CdaAgent checkCommToken(String agentUuid);

    /**
     * Overload of checkCommToken(String) with an extra flag; appType is a boxed Boolean, so a
     * caller may pass null.
     */
    CdaAgent checkCommToken(String agentUuid, Boolean appType);

    /**
     * 记录是任务结果
     * @param cdaAgent 机器人信息
     * @param jobNo 任务编号
     */
    void robotsJobResult(CdaAgent cdaAgent, JobRealRedoVo job, String jobNo, String procCode, String resultCode,
                         String resultDesc, String status, String startTimeStr);

    void sendJobResultAlert(JobRealRedoVo job);

    /**
     * Returns the job in the same vo form that robotsJobResult and sendJobResultAlert take.
     */
    JobRealRedoVo getRpaJob(String rrsRpaProcessQueueJobNo);

    /**
     * rpai/robots/heart/new接口
     * @param robot 机器人信息
     * @param infoValue 机器人网络信息
     * @param version 机器人版本号
     * @return 业务处理结果
     */
    public BaseRapiResultVo robotsHeartNew(CdaAgent robot, String infoValue, String version);
}
