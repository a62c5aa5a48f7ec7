/*
 * Exposes three GET endpoints under statistics/waitanalysissummary for wait statistics, robot peak
 * load and task-wait trend, each delegating to WaitAnalysisService. The DTO has no @RequestBody,
 * so Spring fills it from query-string parameters by matching field names. Each handler first logs
 * the DTO as JSON, then overwrites its tenantId with the header value and its orgCode with the
 * departments derived from the token's user, and returns the service's ResultVo unchanged.
 * Exceptions inside the try block are logged at warn level and become ResultVo.error().
 */
package com.calvizo.statistics.controller;

import com.alibaba.fastjson.JSONObject;
import com.calvizo.common.ResultVo;
import com.calvizo.common.base.controller.PageController;
import com.calvizo.common.mybatisInterceptor.AuthUtils;
import com.calvizo.sauth.model.vo.UserDetailsVo;
import com.calvizo.statistics.model.dto.QueryRobotSituationDto;
import com.calvizo.statistics.service.WaitAnalysisService;

import io.swagger.annotations.ApiOperation;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("statistics/waitanalysissummary")
public class WaitAnalysisSummaryController extends PageController {

    /**
     * Shared by all three handlers for request and failure logging.
     */
    private static final Logger log = LoggerFactory.getLogger(WaitAnalysisSummaryController.class);

    @Resource
    private WaitAnalysisService waitAnalysisService;

    /**
     * Returns the service's ResultVo directly, so success and failure payloads are shaped by
     * WaitAnalysisService.
     */
    @GetMapping("/waitAnalysisStatistics")
    @ApiOperation(value = "等待分析数据统计", notes = "等待分析数据统计")
    public ResultVo<?> waitAnalysisStatistics(@RequestHeader("accesstoken") String accessToken,
                                              @RequestHeader("tenantId") String tenantId,
                                              QueryRobotSituationDto queryRobotSituationDto) {
        // Runs before the tenant and org fields are set, so the log shows only what the client
        // sent. This line sits outside the try block.
        log.info("WaitAnalysisSummaryController.waitAnalysisStatistics request param:{}", JSONObject.toJSONString(queryRobotSituationDto));
        try {
            // The header wins over any tenantId query parameter, which data binding would
            // otherwise have placed on the DTO.
            queryRobotSituationDto.setTenantId(tenantId);
            UserDetailsVo userVo = findUserInToken(accessToken);
            // Replaces any client-supplied orgCode with the departments resolved from the access
            // token's user.
            queryRobotSituationDto.setOrgCode(AuthUtils.parseAuthDepts(userVo));
            return waitAnalysisService.waitAnalysisStatistics(queryRobotSituationDto);
        } catch (Exception e) {
            // The exception is logged with its stack trace and the client gets only a generic
            // error.
            log.warn("exception", e);
            return ResultVo.error();
        }
    }

    /**
     * Same header stamping and error handling as waitAnalysisStatistics, but delegates to
     * getRobotPeakValueInfo.
     */
    @GetMapping("/robotPeakValue")
    @ApiOperation(value = "机器人负载接口统计", notes = "机器人负载接口统计")
    public ResultVo<?> robotPeakValue(@RequestHeader("accesstoken") String accessToken,
                                              @RequestHeader("tenantId") String tenantId,
                                              QueryRobotSituationDto queryRobotSituationDto) {
        // Logged before the DTO is modified, so it records raw client input.
        log.info("WaitAnalysisSummaryController.robotPeakValue request param:{}", JSONObject.toJSONString(queryRobotSituationDto));
        try {
        	queryRobotSituationDto.setTenantId(tenantId);
            UserDetailsVo userVo = findUserInToken(accessToken);
            queryRobotSituationDto.setOrgCode(AuthUtils.parseAuthDepts(userVo));
            return waitAnalysisService.getRobotPeakValueInfo(queryRobotSituationDto);
        } catch (Exception e) {
            log.warn("exception", e);
            return ResultVo.error();
        }
    }

    /**
     * Same flow as the other two endpoints, delegating to getTaskWaitValueInfo.
     */
    @GetMapping("/taskWaitTrend")
    @ApiOperation(value = "任务等待趋势负载", notes = "任务等待趋势负载")
    public ResultVo<?> taskWaitTrend(@RequestHeader("accesstoken") String accessToken,
                                          @RequestHeader("tenantId") String tenantId,
                                          QueryRobotSituationDto queryRobotSituationDto) {
        // Logs the raw DTO before the tenant and org fields are overwritten.
        log.info("WaitAnalysisSummaryController.waitAnalysisStatistics request param:{}", JSONObject.toJSONString(queryRobotSituationDto));
        try {
        	queryRobotSituationDto.setTenantId(tenantId);
        	UserDetailsVo userVo = findUserInToken(accessToken);
        	queryRobotSituationDto.setOrgCode(AuthUtils.parseAuthDepts(userVo));
            return waitAnalysisService.getTaskWaitValueInfo(queryRobotSituationDto);
        } catch (Exception e) {
            log.warn("exception", e);
            return ResultVo.error();
        }
    }

}
