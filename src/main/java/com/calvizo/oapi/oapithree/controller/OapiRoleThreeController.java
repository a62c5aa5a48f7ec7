/*
 * Serves a single third-party v3 endpoint, role/list. It pages role records by passing the page
 * number and size from OapiPage to OapiRoleService.getAssetList and wraps the result in ResultVo.
 */
package com.calvizo.oapi.oapithree.controller;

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
 * 角色控制器(第三方)
 */
@RestController
@Api(tags = "第三方角色管理")
@RequestMapping("/${apiprefix-oapi-v3}/role")
public class OapiRoleThreeController {
    /**
     * 角色服务
     */
    @Autowired
    private OapiRoleService oapiRoleService;

    /**
     * 角色列表
     *
     * @param tokenAuthenticate
     * @return
     */
    @GetMapping("list")
    @ApiOperation(value = "角色列表", notes = "角色列表")
    public ResultVo<PageResult<RoleInfo>> roleList(@RequestAttribute ApiOAuthSecurityHandler.TokenAuthenticateVo tokenAuthenticate,OapiPage page) {
        //分页查询角色列表
        PageResult<RoleInfo> oapiRolePage = oapiRoleService.getAssetList(page.getPage(),page.getSize());
        // The service already returns RoleInfo items, so the page goes back unchanged with no
        // entity-to-VO conversion.
        return ResultVo.ok(oapiRolePage);
    }


}
