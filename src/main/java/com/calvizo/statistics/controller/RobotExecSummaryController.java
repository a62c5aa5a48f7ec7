/*
 * Exposes two POST endpoints under statistics/robotexecsummary that take a JSON
 * QueryRobotSituationDto and pass it to RobotExecSummaryService. Before the service call, each
 * handler stamps the DTO with the tenantId header and with the department scope that
 * AuthUtils.parseAuthDepts derives from the user found by the inherited findUserInToken. The chart
 * endpoint returns the service's ResultVo as it is, while the run-situation endpoint wraps the
 * service result in ResultVo.ok. Any exception raised inside a handler is logged and turned into
 * ResultVo.error().
 */
package com.calvizo.statistics.controller;

import com.calvizo.common.ResultVo;
import com.calvizo.common.base.controller.PageController;
import com.calvizo.common.mybatisInterceptor.AuthUtils;
import com.calvizo.sauth.model.vo.UserDetailsVo;
import com.calvizo.statistics.model.dto.QueryRobotSituationDto;
import com.calvizo.statistics.service.RobotExecSummaryService;

import io.swagger.annotations.ApiOperation;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * <p>
 * 机器人执行统计 控制器
 * </p>
 */
@RestController
@RequestMapping("statistics/robotexecsummary")
public class RobotExecSummaryController extends PageController {
	
    private static final Logger log = LoggerFactory.getLogger(RobotExecSummaryController.class);

    @Resource
    private RobotExecSummaryService robotExecSummaryService;

    /**
     * The response shape and status come entirely from the service, because its ResultVo is
     * returned unchanged.
     */
    @PostMapping("/robotChartStatistics")
    @ApiOperation(value = "机器人图表数据统计", notes = "机器人图表数据统计")
    public ResultVo<?> robotChartStatistics(@RequestHeader("accesstoken") String accessToken,
                                            @RequestHeader("tenantId") String tenantId,
                                            @RequestBody QueryRobotSituationDto queryRobotSituationDto) {
        try {
        	// Overwrites any tenantId sent in the body, so the header value is the one passed on.
        	queryRobotSituationDto.setTenantId(tenantId);
        	UserDetailsVo userVo = findUserInToken(accessToken);
        	// Needs the user resolved on the previous line; orgCode from the body is likewise
        	// replaced.
        	queryRobotSituationDto.setOrgCode(AuthUtils.parseAuthDepts(userVo));
            return robotExecSummaryService.robotChartStatistics(queryRobotSituationDto);
        } catch (Exception e) {
            // The stack trace stays in the log; the caller only receives a generic error.
            log.warn("exception", e);
            return ResultVo.error();
        }
    }

    @PostMapping("/robotRunSituation")
    @ApiOperation(value = "机器人运行情况列表 (分页)", notes = "机器人运行情况列表 (分页)")
    public ResultVo<?> robotRunSituation(@RequestHeader("accesstoken") String accessToken,
                                         @RequestHeader("tenantId") String tenantId,
                                         @RequestBody QueryRobotSituationDto queryRobotSituationDto) {
        try {
        	queryRobotSituationDto.setTenantId(tenantId);
        	UserDetailsVo userVo = findUserInToken(accessToken);
        	queryRobotSituationDto.setOrgCode(AuthUtils.parseAuthDepts(userVo));
            // Unlike robotChartStatistics, this wraps the service result in ResultVo.ok.
            return ResultVo.ok(robotExecSummaryService.robotRunSituation(queryRobotSituationDto));
        } catch (Exception e) {
            log.warn("exception", e);
            return ResultVo.error();
        }
    }
    
}
