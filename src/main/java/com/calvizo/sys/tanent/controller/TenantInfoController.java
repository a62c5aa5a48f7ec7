/*
 * Exposes two POST endpoints under /rpa/tenant that pass a tenant ID to TenantInfoService: one
 * runs tenant initialization, the other sets a tenant's job status. Each wraps its service call so
 * that failures come back as a ResultVo error rather than as an exception. An ISearchException
 * keeps its own status, and anything else gets the generic error.
 */
package com.calvizo.sys.tanent.controller;

import com.baomidou.mybatisplus.core.toolkit.StringUtils;
import com.calvizo.common.ResultStatus;
import com.calvizo.common.ResultVo;
import com.calvizo.common.base.controller.PageController;
import com.calvizo.common.exception.ISearchException;
import com.calvizo.sys.model.vo.TenantInitVo;
import com.calvizo.sys.model.vo.UpdateJobStatusVo;
import com.calvizo.sys.tanent.service.TenantInfoService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Api(tags = "租户信息")
@RestController
@RequestMapping("/rpa/tenant")
public class TenantInfoController extends PageController {
    
    @Autowired
    private TenantInfoService tenantInfoService;

    @PostMapping("/ini")
    @ApiOperation(value = "租户初始化", notes = "租户初始化")
    public ResultVo<?> iniTenant(@RequestBody TenantInitVo initVo) {
        try {
            String tenantId = initVo.getTenantId();
            // A blank or missing tenant ID is rejected with NULL_PARAM before any initialization
            // work starts.
            if (StringUtils.isBlank(tenantId)) {
                throw new ISearchException(ResultStatus.NULL_PARAM);
            }
            // Blocks until initialization finishes or until its first failing step throws.
            tenantInfoService.IniInfo(tenantId);
            return ResultVo.ok();
        } catch (ISearchException e) {
            log.error(e);
            return ResultVo.error(e.getResultCode());
        } catch (Exception e) {
            log.error(e);
            return ResultVo.error();
        }
    }

    @PostMapping("/updateJobStatus")
    @ApiOperation(value = "更新定时任务状态", notes = "更新定时任务状态")
    public ResultVo<?> updateJobStatus(@Validated @RequestBody UpdateJobStatusVo statusVo) {
        try {
            tenantInfoService.updateJobStatus(statusVo.getTenantId(), statusVo.getJobStatus());
            return ResultVo.ok();
        } catch (ISearchException e) {
            log.error(e);
            // Passes the exception's code and message through separately, where the init endpoint
            // passes its result code instead.
            return ResultVo.error(e.getCode(), e.getMsg());
        } catch (Exception e) {
            log.error(e);
            return ResultVo.error();
        }
    }
}
