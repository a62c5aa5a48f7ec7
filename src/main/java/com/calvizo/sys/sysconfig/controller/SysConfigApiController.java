/*
 * REST endpoints under a configurable prefix that report platform capabilities. One returns the
 * platform license server type from LicenseCache. The other two turn static AbilityConfig flags
 * into a version label or "spdb", returning null data when no flag applies.
 */
package com.calvizo.sys.sysconfig.controller;

import com.calvizo.common.ResultVo;
import com.calvizo.common.base.controller.PageController;
import com.calvizo.common.base.sys.license.LicenseCache;
import com.calvizo.config.AbilityConfig;

import io.swagger.annotations.ApiOperation;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/${apiprefix-sysconfapi}")
public class SysConfigApiController extends PageController {

    @Autowired
    private LicenseCache licenseCache;

    @PostMapping("platformLicense")
    @ApiOperation(value = "平台许可服务器类型", notes = "平台许可服务器类型")
    public ResultVo<String> PlatformLicense() {
        // The type comes from the cached license data, not from a fresh license check.
        return ResultVo.ok(licenseCache.findPlatFormType());
    }

    @GetMapping("hasability")
    @ApiOperation(value = "是否存在某种升级能力", notes = "是否存在某种升级能力")
    public ResultVo<String> hasability() {
        String s = null;
        // Nine takes precedence over ten: with both flags true the result is "9.0", and ten is
        // checked only when nine is false.
        if (AbilityConfig.HAS_NINE_ABILITY) {
            s = "9.0";
        } else if (AbilityConfig.HAS_TEN_ABILITY) {
            s = "10.0";
        }
        // The SPDB check runs after the version checks and overwrites them. With HAS_NINE_ABILITY
        // and HAS_SPDB_ABILITY both true the result is "spdb".
        if (AbilityConfig.HAS_SPDB_ABILITY) {
            s = "spdb";
        }
         return ResultVo.ok(s);
    }

    @GetMapping("hasspdbability")
    @ApiOperation(value = "是否存在示例银行总行定制能力", notes = "是否存在示例银行总行定制能力")
    public ResultVo<String> hasSpdbAbility() {
        String s = null;
        // Only the SPDB flag is checked here, so the result is "spdb" or null.
        if (AbilityConfig.HAS_SPDB_ABILITY) {
            s = "spdb";
        }
        return ResultVo.ok(s);
    }
}
