/*
 * Lets an authenticated agent read and write named process variables. Both endpoints take the
 * organisation, agent number, agent type and user id from the token attribute. They take the
 * process code from the token when it is present, otherwise from the request, and AssetService
 * then does the lookup or update.
 */
package com.calvizo.api.apione.controller;

import com.calvizo.api.apione.model.vo.AssetInfoVo;
import com.calvizo.api.apione.model.vo.BaseApiVo;
import com.calvizo.api.apione.model.vo.SetupAssetVo;
import com.calvizo.api.apione.service.AssetService;
import com.calvizo.common.ResultStatus;
import com.calvizo.common.ResultVo;
import com.calvizo.common.base.controller.PageController;
import com.calvizo.common.interceptor.security.ApiOAuthSecurityHandler;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import javax.validation.Valid;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestAttribute;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 流程变量
 */
@Api(tags = "变量信息")
@RestController
@RequestMapping("/${apiprefix-pyapi}/asset")
public class AssetController extends PageController {

    @Autowired
    private AssetService assetService;

    /**
     * 获取信息
     */
    @GetMapping
    @ApiOperation(value = "获取流程变量", notes = "获取流程变量")
    public ResultVo<AssetInfoVo> getRpaAsset(@RequestAttribute
                                                 ApiOAuthSecurityHandler.TokenAuthenticateVo tokenAuthenticate,
                                             String assetName,BaseApiVo baseApi) {
        // 变量名为空
        if (StringUtils.isBlank(assetName)) {
            // A blank name is rejected with ASSET_NAME_NULL before any lookup.
            return ResultVo.error(ResultStatus.ASSET_NAME_NULL);
        }

        String orgCode = tokenAuthenticate.getOrgCode();
        String agentNo=tokenAuthenticate.getAgentNo();
        String agentType=tokenAuthenticate.getAgentType();

        String procCode=tokenAuthenticate.getProcCode();
        // A token bound to a process wins; the caller-supplied code applies only when the token
        // has none. For example, a blank token procCode and a request procCode of P1 give P1.
        if(StringUtils.isBlank(procCode)){
            procCode=baseApi.getProcCode();
        }
        // The job number comes only from the request, never from the token.
        String jobNo=baseApi.getJobNo();

        AssetInfoVo asset = assetService.findByAssetName(orgCode, assetName,agentNo,procCode,jobNo,
                tokenAuthenticate.getUserId(),agentType);
        // A missing asset is reported as ASSET_NOT_EXIST rather than as an ok result with no data.
        if (asset == null) {
            return ResultVo.error(ResultStatus.ASSET_NOT_EXIST);
        }
        return ResultVo.ok(asset);
    }

    /**
     * 设置变量
     */
    @PutMapping
    @ApiOperation(value = "设置流程变量", notes = "设置流程变量")
    public ResultVo<String> setupAssetValue(@RequestAttribute
                                                ApiOAuthSecurityHandler.TokenAuthenticateVo tokenAuthenticate,
                                            @Valid @RequestBody SetupAssetVo rpaAssetsVo) {
        // The body has already passed the @Valid checks on SetupAssetVo, so invalid input never
        // reaches the service.
        String orgCode = tokenAuthenticate.getOrgCode();
        String agentNo=tokenAuthenticate.getAgentNo();
        String agentType=tokenAuthenticate.getAgentType();

        String procCode=tokenAuthenticate.getProcCode();
        // Same fallback as for reads: the token's process code is used unless it is blank.
        if(StringUtils.isBlank(procCode)){
            procCode=rpaAssetsVo.getProcCode();
        }

        assetService.setupAssetValue(orgCode, rpaAssetsVo,agentNo,procCode,tokenAuthenticate.getUserId(),agentType);
        return ResultVo.ok();
    }
}
