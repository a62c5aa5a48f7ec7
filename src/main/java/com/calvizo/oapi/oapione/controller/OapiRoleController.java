/*
 * Exposes one endpoint that returns a page of roles, passing the page number and size from the
 * query object to the role service and wrapping the result.
 */
package com.calvizo.oapi.oapione.controller;

import com.calvizo.common.ResultVo;
import com.calvizo.common.base.query.PageResult;
import com.calvizo.common.interceptor.security.ApiOAuthSecurityHandler;
import com.calvizo.oapi.oapione.model.vo.OapiPage;
import com.calvizo.oapi.oapione.model.vo.RoleInfo;
import com.calvizo.oapi.oapione.service.OapiRoleService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestAttribute;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 角色管理控制器
 */
@RestController
@Api(tags = "第三方角色管理")
@RequestMapping("/${apiprefix-oapi}/role")
public class OapiRoleController {
    @Autowired
    private OapiRoleService oapiRoleService;

    /**
     * 分页获取角色列表
     * @param page 分页参数（页码、每页条数）
     * @return ResultVo
     */
    @GetMapping("list")
    @ApiOperation(value = "角色列表", notes = "角色列表")
    public ResultVo<PageResult<RoleInfo>> roleList(@RequestAttribute ApiOAuthSecurityHandler.TokenAuthenticateVo tokenAuthenticate, OapiPage page) {
        // Page and size go to the service exactly as bound from the request, with no defaulting or
        // range check in this method.
        PageResult<RoleInfo> oapiRolePage = oapiRoleService.getAssetList(page.getPage(), page.getSize());
        return ResultVo.ok(oapiRolePage);
    }
}
