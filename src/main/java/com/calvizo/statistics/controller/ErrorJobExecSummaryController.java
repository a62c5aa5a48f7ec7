/*
 * Exposes two POST endpoints for failed-job statistics, each taking a JSON QueryRobotSituationDto.
 * Both stamp the body with the tenantId header and with the org codes AuthUtils.parseAuthDepts
 * derives from the token's user, overwriting whatever the body carried. Both then call
 * JobExecSummaryService. Exceptions are logged at warn level and answered with ResultVo.error().
 */
package com.calvizo.statistics.controller;

import com.calvizo.common.ResultVo;
import com.calvizo.common.base.controller.PageController;
import com.calvizo.common.mybatisInterceptor.AuthUtils;
import com.calvizo.sauth.model.vo.UserDetailsVo;
import com.calvizo.statistics.model.dto.QueryRobotSituationDto;
import com.calvizo.statistics.service.JobExecSummaryService;

import io.swagger.annotations.ApiOperation;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("statistics/errorjobexecsummary")
public class ErrorJobExecSummaryController extends PageController {

    private static final Logger log = LoggerFactory.getLogger(ErrorJobExecSummaryController.class);

    @Resource
    private JobExecSummaryService jobExecSummaryService;

    @PostMapping("/errorJobStatistics")
    @ApiOperation(value = "异常任务数据统计", notes = "异常任务数据统计")
    public ResultVo<?> errorJobStatistics(@RequestHeader("accesstoken") String accessToken,
                                     @RequestHeader("tenantId") String tenantId,
                                     @RequestBody QueryRobotSituationDto queryRobotSituationDto){
        try {
            // The tenant is set before the token is resolved; if findUserInToken throws, the catch
            // below still returns an error response.
            queryRobotSituationDto.setTenantId(tenantId);
            UserDetailsVo userVo = findUserInToken(accessToken);
            queryRobotSituationDto.setOrgCode(AuthUtils.parseAuthDepts(userVo));
            // The service builds its own ResultVo here, so it is returned as is rather than
            // wrapped in ResultVo.ok.
            return jobExecSummaryService.errorJobStatistics(queryRobotSituationDto);
        } catch (Exception e) {
            log.warn("exception", e);
            return ResultVo.error();
        }
    }

    @PostMapping("/errorJobList")
    @ApiOperation(value = "异常任务列表接口", notes = "异常任务列表接口")
    public ResultVo<?> errorJobList(@RequestHeader("accesstoken") String accessToken,
                               @RequestHeader("tenantId") String tenantId,
                               @RequestBody QueryRobotSituationDto queryRobotSituationDto){
        try {
            queryRobotSituationDto.setTenantId(tenantId);
            UserDetailsVo userVo = findUserInToken(accessToken);
            queryRobotSituationDto.setOrgCode(AuthUtils.parseAuthDepts(userVo));
            // Unlike errorJobStatistics, the service's return value is wrapped in ResultVo.ok
            // here.
            return ResultVo.ok(jobExecSummaryService.errorJobList(queryRobotSituationDto));
        } catch (Exception e) {
            log.warn("exception", e);
            return ResultVo.error();
        }
    }
}
