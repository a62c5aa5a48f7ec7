/*
 * Exposes one GET endpoint on the ad path under the sys API prefix. It binds request parameters
 * into an AdConfig and returns the DN strings that AdConfigService produces.
 */
package com.calvizo.sys.controller;

import com.calvizo.common.ResultVo;
import com.calvizo.common.base.controller.PageController;
import com.calvizo.sys.model.AdConfig;
import com.calvizo.sys.service.AdConfigService;

import io.swagger.annotations.ApiOperation;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * AD域
 */
@RestController
@RequestMapping("/${apiprefix-sys}/ad")
public class AdConfigController extends PageController {

    @Autowired
    private AdConfigService adConfigService;

    /**
     * 获取DN数据
     */
    @GetMapping(value = "all")
    @ApiOperation(value = "获取全部DN", notes = "获取全部DN")
    public ResultVo<List<String>> all(AdConfig adConfig) {
        // The service builds the whole ResultVo, so its status and message are returned unchanged.
        return adConfigService.all(adConfig);
    }
}
