/*
 * Serves the developer schedule list. It reads the caller from the access token and stamps the
 * request filter with that user's name and org code. It requires a process code and version, then
 * passes the filter to the schedule service for one page of schedules. Any exception becomes a
 * generic error result.
 */
package com.calvizo.develop.controller;

import com.calvizo.common.ResultStatus;
import com.calvizo.common.ResultVo;
import com.calvizo.common.base.controller.PageController;
import com.calvizo.common.base.query.PageResult;
import com.calvizo.rpa.model.RpaProcessSchedule;
import com.calvizo.rpa.model.vo.RpaProcessScheduleVo;
import com.calvizo.rpa.service.ProcessScheduleService;
import com.calvizo.sauth.model.vo.UserDetailsVo;

import io.swagger.annotations.ApiOperation;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * <p>
 * 流程计划表 前端控制器
 * </p>
 */
@RestController
@RequestMapping("/${apiprefix-develop}/schedule")
public class ProcessScheduleDevController extends PageController {
    
    @Autowired
    private ProcessScheduleService processScheduleService;

    @PostMapping("/list")
    @ApiOperation(value = "开发者调度列表",notes = "开发者调度列表")
    public ResultVo<?> scheduleList(@RequestHeader("accesstoken") String accessToken, @RequestBody RpaProcessScheduleVo processScheduleVo){        
    	log.info("开发者调度列表：{}",processScheduleVo);
        try {
            // 获取用户信息
            UserDetailsVo userVo = findUserInToken(accessToken);
            String loginUserName = userVo.getUserName();
            String loginUserOrgCode = userVo.getOrgCode();
            // Whatever user name and org code the body carried are replaced by the token user's
            // values before the service sees the filter.
            processScheduleVo.setUserName(loginUserName);
            processScheduleVo.setOrgCode(loginUserOrgCode);
            // isBlank treats null, empty and whitespace-only as missing, so a code of "  " is
            // rejected here.
            if(StringUtils.isBlank(processScheduleVo.getProcCode())){
                return ResultVo.error(ResultStatus.PROCVERS_PROCCODE_NULL);
            }
            if(StringUtils.isBlank(processScheduleVo.getProcVer())){
                return ResultVo.error(ResultStatus.PROCVERS_VERS_NULL);
            }
            PageResult<RpaProcessSchedule> result = processScheduleService.scheduleList(processScheduleVo);
            return ResultVo.ok(result);
        } catch (Exception e) {
            log.warn(e);
            return ResultVo.error();
        }
    }

}
