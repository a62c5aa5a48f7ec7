/*
 * Exposes three POST endpoints under a configurable mall prefix, each delegating to
 * OapiCloudMallService: checking whether a built-in cloud robot is available, submitting a process
 * run as a new job, and fetching a job's result by job number. Every success is wrapped with
 * ResultVo.ok. Only runTask catches ISearchException and turns it into an error ResultVo carrying
 * the exception's code and message; the other endpoints let exceptions from the service propagate.
 */
package com.calvizo.oapi.oapicloudmall.controller;

import com.calvizo.common.ResultStatus;
import com.calvizo.common.ResultVo;
import com.calvizo.common.exception.ISearchException;
import com.calvizo.common.operationLog.OperateLog;
import com.calvizo.oapi.oapicloudmall.model.JobRunResult;
import com.calvizo.oapi.oapicloudmall.model.RobotStateResult;
import com.calvizo.oapi.oapicloudmall.model.vo.OapiCloudRobotVO;
import com.calvizo.oapi.oapicloudmall.model.vo.OapiCloudRpaJobVo;
import com.calvizo.oapi.oapicloudmall.model.vo.OapiJobRunVO;
import com.calvizo.oapi.oapicloudmall.service.OapiCloudMallService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 第三方【云端】商城功能接口
 *
 */
@RestController
@Api(tags = "第三方云端商城接口")
@RequestMapping("/${apiprefix-mallapi-v1}/cloud/mall")
public class OapiCloudMallController {

    @Autowired
    private OapiCloudMallService oapiCloudMallService;

    /**
     * 查看云端内置机器人是否存在
     */
    @PostMapping(value = "/robotExist")
    public ResultVo<RobotStateResult> robotExistState() {
        // No request body is read; the answer depends only on what the service finds in the agent
        // table.
        RobotStateResult robotExistState = oapiCloudMallService.robotExistState();
        return ResultVo.ok(robotExistState);
    }

    /**
     * 提交任务生成作业
     */
    @PostMapping("runTask")
    @ApiOperation(value = "运行任务", notes = "运行任务")
    @OperateLog(module = OperateLog.Module.PROC, type = OperateLog.Type.CREATE)
    public ResultVo<JobRunResult> runTask(@RequestBody OapiJobRunVO oapiJobRunVO) {
        try {
            JobRunResult jobRun = oapiCloudMallService.runTask(oapiJobRunVO);
            return ResultVo.ok(jobRun);
        } catch (ISearchException e) {
            // The failure is returned as a normal ResultVo built from the service's own code and
            // message, so callers see the service's error text.
            return ResultVo.error(e.getCode(), e.getMessage());
        }
    }

    /**
     * 查询机器人运行结果
     */
    @PostMapping("result")
    @ApiOperation(value = "机器人运行结果", notes = "机器人运行结果")
    public ResultVo<OapiCloudRpaJobVo> getJobResult(@RequestBody OapiCloudRobotVO robotVO) {
        // A missing body, or a null, empty or whitespace-only jobNo, is rejected before any
        // lookup. An unknown but non-blank jobNo instead raises ISearchException in the service,
        // which this method does not catch.
        if (null == robotVO || StringUtils.isBlank(robotVO.getJobNo())) {
            return ResultVo.error(ResultStatus.EXT_JOB_NO_NULL);
        }

        OapiCloudRpaJobVo oapiRpaJobVo = oapiCloudMallService.getJobResult(robotVO.getJobNo());
        return ResultVo.ok(oapiRpaJobVo);
    }

}
