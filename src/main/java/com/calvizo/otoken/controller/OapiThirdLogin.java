package com.calvizo.otoken.controller;

import com.calvizo.common.ResultVo;
import com.calvizo.oapi.oapione.model.vo.ReturnTokenVo;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@Api(tags="第三方获取token")
@RequestMapping(value = "/${apiprefix-oapi}")
public class OapiThirdLogin {

    /**
     * get 获取token
     */
    @GetMapping(value = "/token")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "accessKey", value = "应用ID:client_id ，获取token必填", required = true, paramType = "query", dataType = "String"),
            @ApiImplicitParam(name = "secretKey", value = "应用密码:client_secret，获取token必填", required = true, paramType = "query", dataType = "String"),
            @ApiImplicitParam(name = "refreshToken", value = "刷新token ，刷新token必填", paramType = "query", dataType="String"),
    })
    @ApiOperation(value = "认证获取token", notes = "认证获取token")
    public ResultVo<ReturnTokenVo>assetVlog(String accessKey,String secretKey,String refreshToken ){
        return ResultVo.ok();
    }

}
