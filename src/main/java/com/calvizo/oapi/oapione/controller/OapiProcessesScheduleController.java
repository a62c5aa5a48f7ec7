/*
 * Exposes the external schedule endpoints for a paged schedule list, adding a schedule and
 * switching a schedule's status, each delegating to OapiProcessScheduleService. The list handler
 * turns any failure into a generic error, and the status handler checks its inputs before calling
 * the service.
 */
package com.calvizo.oapi.oapione.controller;

import com.calvizo.common.ResultStatus;
import com.calvizo.common.ResultVo;
import com.calvizo.common.base.controller.PageController;
import com.calvizo.common.base.query.PageResult;
import com.calvizo.common.interceptor.security.ApiOAuthSecurityHandler;
import com.calvizo.oapi.oapione.model.vo.OapiPage;
import com.calvizo.oapi.oapione.model.vo.OapiProcessScheduleVo;
import com.calvizo.oapi.oapione.model.vo.OapiRpaProcessScheduleReturn;
import com.calvizo.oapi.oapione.service.OapiProcessScheduleService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestAttribute;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 第三方流程调度
 */
@Api(tags = "第三方流程调度")
@RestController
@RequestMapping("/${apiprefix-oapi}/schedule")
public class OapiProcessesScheduleController extends PageController {
    @Autowired
    private OapiProcessScheduleService oapiProcessScheduleService;

    @GetMapping("/list")
    @ApiOperation(value = "调度列表", notes = "调度列表")
    public ResultVo<PageResult<OapiRpaProcessScheduleReturn>> processScheduleList(@RequestAttribute ApiOAuthSecurityHandler.TokenAuthenticateVo tokenAuthenticate,
                                                                                  OapiPage oapiPage) {
        log.info("调度列表数据：{}", oapiPage);

        // Any exception from the service is caught and logged as a warning, so the caller sees
        // only the generic error result without its cause.
        try {
            PageResult<OapiRpaProcessScheduleReturn> result = oapiProcessScheduleService.oApiProcessScheduleList(oapiPage);
            return ResultVo.ok(result);
        } catch (Exception e) {
            log.warn(e);
        }
        return ResultVo.error();
    }

    @PostMapping("/add")
    @ApiOperation(value = "新增调度", notes = "新增调度")
    public ResultVo<String> addSchedule(@RequestAttribute ApiOAuthSecurityHandler.TokenAuthenticateVo tokenAuthenticate,
                                        OapiProcessScheduleVo processScheduleVo) {

        // The value object is bound from request parameters, not from a JSON body. All handling of
        // the new schedule happens inside calibrationParameters: if it returns normally the caller
        // gets an empty success result, and any exception it throws leaves this method.
        oapiProcessScheduleService.calibrationParameters(processScheduleVo);
        return ResultVo.ok();
    }

    /**
     * 根据ID修改调度
     *
     * @param id
     * @param status
     * @return
     */
    @PutMapping("/changeStatus")
    @ApiOperation(value = "调度启停用", notes = "调度启停用")
    public ResultVo<PageResult<String>> updateSchedulerStatus(@RequestAttribute ApiOAuthSecurityHandler.TokenAuthenticateVo tokenAuthenticate,
                                                              @ApiParam(value = "调度id", required = true)
                                                              @RequestParam(value = "id", name = "id") Long id,
                                                              @ApiParam(value = "调度状态", required = true)
                                                              @RequestParam(value = "status", name = "status") Integer status) {
        if (null == id) {
            return ResultVo.error(ResultStatus.PROCSCH_NULL_NOT);
        }
        // Only 0 and 1 are accepted; for example, status 2 or -1 returns PROCSCH_STATUS_ERROR_NOT
        // before the service is called.
        if (null == status || status > 1 || status < 0) {
            return ResultVo.error(ResultStatus.PROCSCH_STATUS_ERROR_NOT);
        }
        // The id and status are passed on unchanged, and success is returned without reading the
        // schedule back.
        oapiProcessScheduleService.updateSchedulerStatus(id, status);
        return ResultVo.ok();
    }

}
