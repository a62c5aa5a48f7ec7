/*
 * Serves two GET monitoring endpoints for the process console. Each one resolves the caller from
 * the accesstoken header with the inherited findUserInToken. It then limits the query to the org
 * code that AuthUtils.parseAuthDept derives from that user and returns the ConsoleMonitorService
 * result wrapped in ResultVo.ok. Any exception, including a failed token lookup, is logged at warn
 * level and answered with ResultVo.error() instead of propagating.
 */
package com.calvizo.statistics.controller;

import com.calvizo.common.ResultVo;
import com.calvizo.common.base.controller.PageController;
import com.calvizo.common.mybatisInterceptor.AuthUtils;
import com.calvizo.sauth.model.vo.UserDetailsVo;
import com.calvizo.statistics.model.dto.JobQueryDto;
import com.calvizo.statistics.model.dto.StatisticsLastRunTaskDto;
import com.calvizo.statistics.model.dto.StatisticsRobotsAndTasksDto;
import com.calvizo.statistics.service.ConsoleMonitorService;

import io.swagger.annotations.ApiOperation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 流程管理控制台监控接口
 */
@RestController
@RequestMapping("statistics/monitor")
public class ConsoleMonitorController extends PageController {

    private static final Logger log = LoggerFactory.getLogger(ConsoleMonitorController.class);

    @Autowired
    private ConsoleMonitorService monitorService;

    @GetMapping("robotsTasks")
    @ApiOperation(value = "机器人监控", notes = "机器人监控")
    public ResultVo<StatisticsRobotsAndTasksDto> robotsAndTasksMonitor(@RequestHeader(value = "accesstoken", required = true)String accessToken){
        try {
            UserDetailsVo userVo = findUserInToken(accessToken);
            // A fresh query is built here, so the only filter passed to the service is the
            // caller's org code.
            JobQueryDto query = new JobQueryDto();
            query.setOrgCode(AuthUtils.parseAuthDept(userVo));
            return ResultVo.ok(monitorService.statisticsRobotsAndTasks(query));
        } catch (Exception e) {
            log.warn("exception", e);
            return ResultVo.error();
        }
    }

    @GetMapping("/lastRunTask")
    @ApiOperation(value = "最近运行的任务", notes = "最近运行的任务")
    public ResultVo<StatisticsLastRunTaskDto> lastRunTaskMonitor(@RequestHeader(value = "accesstoken", required = true)String accessToken, JobQueryDto query){
        try {
            UserDetailsVo userVo = findUserInToken(accessToken);
            // Request parameters bound into query are kept, but any orgCode sent with them is
            // replaced by the caller's own.
            query.setOrgCode(AuthUtils.parseAuthDept(userVo));
            return ResultVo.ok(monitorService.statisticsLastRunTask(query));
        } catch (Exception e) {
            log.warn("exception", e);
            return ResultVo.error();
        }
    }
}
