/*
 * Exposes the v3 open-API process schedule endpoints, which page the schedule list, add a schedule
 * and switch a schedule on or off. Each handler receives the token attribute set by the security
 * layer and passes the work to OapiProcessScheduleThreeService. Only the status change checks its
 * input in this controller.
 */
package com.calvizo.oapi.oapithree.controller;

import com.calvizo.common.ResultStatus;
import com.calvizo.common.ResultVo;
import com.calvizo.common.base.controller.PageController;
import com.calvizo.common.base.query.PageResult;
import com.calvizo.common.interceptor.security.ApiOAuthSecurityHandler;
import com.calvizo.oapi.oapione.model.vo.OapiPage;
import com.calvizo.oapi.oapione.model.vo.OapiProcessScheduleVo;
import com.calvizo.oapi.oapione.model.vo.OapiRpaProcessScheduleReturn;
import com.calvizo.oapi.oapithree.model.OapiScheduleDto;
import com.calvizo.oapi.oapithree.service.OapiProcessScheduleThreeService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestAttribute;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * 第三方流程调度
 */
@Api(tags = "第三方流程调度")
@RestController
@RequestMapping("/${apiprefix-oapi-v3}/schedule")
public class OapiProcessesScheduleThreeController extends PageController {

    /**
     * Every schedule operation of these endpoints is done by this service.
     */
    @Autowired
    private OapiProcessScheduleThreeService oapiProcessScheduleService;


    @ResponseBody
    @GetMapping("list")
    @ApiOperation(value = "调度列表", notes = "调度列表")
    public ResultVo<PageResult<OapiRpaProcessScheduleReturn>> processScheduleList(
            @RequestAttribute ApiOAuthSecurityHandler.TokenAuthenticateVo tokenAuthenticate, OapiPage oapiPage
    ) {
       log.info("调度列表数据：{}", oapiPage);
        PageResult<OapiRpaProcessScheduleReturn> result = null;
        // Any exception from the list query is logged at warn level and becomes a generic error
        // result with no detail for the caller; a successful query returns from inside the try.
        try {
            result = oapiProcessScheduleService.oApiProcessScheduleList(oapiPage);
            return ResultVo.ok(result);
        } catch (Exception e) {
          log.warn(e);
        }
        return ResultVo.error();
    }


    @ResponseBody
    @PostMapping("add")
    @ApiOperation(value = "新增调度", notes = "新增调度")
    public ResultVo<String> addSchedule(
            @RequestAttribute ApiOAuthSecurityHandler.TokenAuthenticateVo tokenAuthenticate,
            @RequestBody OapiProcessScheduleVo processScheduleVo
    ) {
        // The handler reports success once calibrationParameters completes. An exception from it
        // propagates out of the handler, unlike in the list endpoint.
        this.oapiProcessScheduleService.calibrationParameters(processScheduleVo);
        return ResultVo.ok();
    }


    @PostMapping(value = "changeStatus")
    @ApiOperation(value = "调度启停用", notes = "调度启停用")
    public ResultVo<PageResult<String>> updateSchedulerStatus(
            @RequestAttribute ApiOAuthSecurityHandler.TokenAuthenticateVo tokenAuthenticate,@RequestBody OapiScheduleDto oapiScheduleDto) {
        Long id = oapiScheduleDto.getId();
        Integer status = oapiScheduleDto.getStatus();
        if (null == id) {
            return ResultVo.error(ResultStatus.PROCSCH_NULL_NOT);
        }
        // Status accepts only 0 or 1. A null status, or a value such as 2 or -1, yields
        // PROCSCH_STATUS_ERROR_NOT before the service is called.
        if (null == status || status > 1 || status < 0) {
            return ResultVo.error(ResultStatus.PROCSCH_STATUS_ERROR_NOT);
        }
        oapiProcessScheduleService.updateSchedulerStatus(id, status);
        return ResultVo.ok();
    }
}
