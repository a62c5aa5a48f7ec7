/*
 * Provides the studio management endpoints: a license list, a paged studio list, editing,
 * unbinding and deleting. The license list goes to LicenseService, while all studio operations go
 * to RpaStudioService. Each write endpoint first checks that an id is present and answers
 * INVALID_PARAM without calling the service if it is not.
 */
package com.calvizo.rpa.controller;

import com.calvizo.common.ResultStatus;
import com.calvizo.common.ResultVo;
import com.calvizo.common.base.controller.PageController;
import com.calvizo.common.base.query.PageResult;
import com.calvizo.rpa.model.RpaStudio;
import com.calvizo.rpa.model.vo.QueryIdsVo;
import com.calvizo.rpa.model.vo.RpaStudioVo;
import com.calvizo.rpa.service.RpaStudioService;
import com.calvizo.sys.model.vo.LicenseVo;
import com.calvizo.sys.service.LicenseService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * @description: 设计器接口
 */
@Api(tags = {"设计器接口管理"})
@RestController
@RequestMapping(value = "/${apiprefix-rpa}/studio")
public class StudioApiController extends PageController {

    // Used only by the license list endpoint.
    @Autowired
    private LicenseService licenseService;

    // Handles studio paging, lookup, update, unbinding and deletion.
    @Autowired
    private RpaStudioService rpaStudioService;

    /**
     * @description: 获取设计器license列表
     * @param licenseVo 查询实体
     */
    @PostMapping
    @ApiOperation(value = "获取设计器license列表", notes = "获取设计器license列表")
    public ResultVo<?> getStudiolist(LicenseVo licenseVo) {

        // The mapping has no path of its own, so it answers POST on the controller's base path.
        // Because there is no @RequestBody, the LicenseVo is bound from request parameters, and
        // this endpoint has no exception handling.
        return ResultVo.ok(licenseService.getStudiolist(licenseVo));
    }

    /**
     * @description: 获取设计器列表
     * @param rpaStudioVo 查询实体
     */
    @PostMapping("/studio-list")
    @ApiOperation(value = "获取设计器列表", notes = "获取设计器列表")
    public ResultVo<PageResult<?>> getRoleList(RpaStudioVo rpaStudioVo) {
        // The query object is logged before the lookup, so the filters of a failed query can still
        // be traced.
        log.info("设计器列表分页数据：{}", rpaStudioVo);
        try {
            PageResult<RpaStudio> result = rpaStudioService.getPageData(rpaStudioVo);
            return ResultVo.ok(result);
        } catch (Exception e) {
            log.warn(e);
            return ResultVo.error();
        }
    }

    /**
     * @description: 修改设计器
     * @param rpaStudio 实体
     */
    @PostMapping("/edit")
    @ApiOperation(value = "修改设计器", notes = "修改设计器")
    public ResultVo<?> updateStudio(@RequestBody RpaStudio rpaStudio) {
        // A request without an id is rejected before the service is called.
        Long studioId = rpaStudio.getId();
        if (null == studioId) {
            return new ResultVo(ResultStatus.INVALID_PARAM);
        }
        try {
            // 别名为空时使用客户编号作为别名
            if ("".equals(rpaStudio.getStuAlias())) {
                // The stored record is read only to copy its custNo. The check above matches only
                // an empty string, so a null or blank alias is saved as sent.
                RpaStudio studio = rpaStudioService.getById(rpaStudio.getId());
                // If no stored record is found, the update still runs with the empty alias.
                if (null != studio)
                    rpaStudio.setStuAlias(studio.getCustNo());
            }
            // The request body is passed to the update as received.
            rpaStudioService.updateById(rpaStudio);
            return ResultVo.ok();
        } catch (Exception e) {
            log.warn(e);
            return ResultVo.error();
        }
    }

    /**
     * @description: 解绑设计器
     * @param rpaStudio 实体
     */
    @PostMapping("/unbund")
    @ApiOperation(value = "解绑设计器", notes = "解绑设计器")
    public ResultVo<?> unbundStudio(@RequestBody RpaStudio rpaStudio) {
        Long studioId = rpaStudio.getId();
        if (null == studioId) {
            return new ResultVo(ResultStatus.INVALID_PARAM);
        }
        try {
            // The service is given the id alone.
            rpaStudioService.unbundStudio(studioId);
            return ResultVo.ok();
        } catch (Exception e) {
            log.warn(e);
            return ResultVo.error();
        }
    }

    /**
     * @description: 删除设计器
     * @param queryIdsVo 实体
     */
    @PostMapping("/del")
    @ApiOperation(value = "删除设计器", notes = "删除设计器")
    public ResultVo<?> deleteStudio(@RequestBody QueryIdsVo queryIdsVo) {
        // The ids arrive as one comma-separated string.
        String ids = queryIdsVo.getIds();
        if (StringUtils.isBlank(ids)) {
            return new ResultVo(ResultStatus.INVALID_PARAM);
        }
        try {
            // Trailing empty pieces are dropped by split, so "3,5," deletes 3 and 5. An inner
            // empty or non-numeric piece makes Long.valueOf throw: with "3,x,5", studio 3 is
            // deleted, then the call fails at "x" and 5 is never reached.
            String studioIds[] = ids.split(",");
            for (String studioId : studioIds) {
                rpaStudioService.deleteStudio(Long.valueOf(studioId));
            }
            return ResultVo.ok();
        } catch (Exception e) {
            log.warn(e);
            return ResultVo.error();
        }
    }
}
