/*
 * Declares the three cloud-mall operations the controller delegates to, on top of the shared
 * IBaseService contract.
 */
package com.calvizo.oapi.oapicloudmall.service;

import com.calvizo.common.base.service.IBaseService;
import com.calvizo.oapi.oapicloudmall.model.JobRunResult;
import com.calvizo.oapi.oapicloudmall.model.RobotStateResult;
import com.calvizo.oapi.oapicloudmall.model.vo.OapiCloudRpaJobVo;
import com.calvizo.oapi.oapicloudmall.model.vo.OapiJobRunVO;

public interface OapiCloudMallService extends IBaseService {
    RobotStateResult robotExistState();

    /**
     * Throws ISearchException when no job has the given number.
     */
    OapiCloudRpaJobVo getJobResult(String jobNo);

    /**
     * 提交任务生成作业
     */
    JobRunResult runTask(OapiJobRunVO oapiJobRunVO);
}
