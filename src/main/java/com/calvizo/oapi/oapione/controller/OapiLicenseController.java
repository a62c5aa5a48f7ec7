/*
 * Exposes license operations under the third-party API prefix: reading license-application info,
 * paging existing licenses, importing a license file and deleting a license by serial number.
 * Reads and the import go through OapiLicenseService and LicenseService. Deletion first counts
 * matching rows, so an unknown serial yields LIC_NOT_EXIST instead of a silent success. The
 * application-info and import endpoints bind the token-authentication request attribute, so Spring
 * rejects those calls when the attribute is absent.
 */
package com.calvizo.oapi.oapione.controller;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.calvizo.common.ResultStatus;
import com.calvizo.common.ResultVo;
import com.calvizo.common.base.controller.PageController;
import com.calvizo.common.base.query.PageResult;
import com.calvizo.common.exception.ISearchException;
import com.calvizo.common.interceptor.security.ApiOAuthSecurityHandler;
import com.calvizo.oapi.oapione.model.vo.LicenseApplyVo;
import com.calvizo.oapi.oapione.model.vo.LicenseDetailsVo;
import com.calvizo.oapi.oapione.model.vo.OapiLicenseVo;
import com.calvizo.oapi.oapione.model.vo.OapiPage;
import com.calvizo.oapi.oapione.model.vo.OapiV1LicVO;
import com.calvizo.oapi.oapione.service.OapiLicenseService;
import com.calvizo.sys.model.License;
import com.calvizo.sys.service.LicenseService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestAttribute;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@Api(tags ="第三方许可管理")
@RequestMapping("/${apiprefix-oapi}/lic")
public class OapiLicenseController extends PageController {

    @Autowired private OapiLicenseService oapiLicenseService;
    @Autowired private LicenseService licenseService;

    @GetMapping(value = "/dcode")
    @ApiOperation(value = "获取许可申请信息",notes = "获取许可申请信息")
    public ResultVo<LicenseApplyVo> deviceCode(@RequestAttribute ApiOAuthSecurityHandler.TokenAuthenticateVo tokenAuthenticate){
        // The token attribute is required for binding but never read here; the result comes only
        // from the service call.
        LicenseApplyVo result = oapiLicenseService.findLicApplyInfo();
        return ResultVo.ok(result);
    }

    @GetMapping(value = "/info")
    @ApiOperation(value = "license许可列表",notes = "license许可列表")
    public ResultVo<PageResult<LicenseDetailsVo>> detail(OapiPage page){
        // Paging parameters from OapiPage are passed straight to the service, which builds the
        // page of license details.
        PageResult<LicenseDetailsVo> licList = oapiLicenseService.getLicenseList(page);
        return ResultVo.ok(licList);
    }

    @PostMapping(value = "/import")
    @ApiOperation(value = "许可导入",notes = "许可导入")
    public ResultVo<OapiLicenseVo> importLic(@RequestAttribute ApiOAuthSecurityHandler.TokenAuthenticateVo tokenAuthenticate,
                                             OapiV1LicVO oapiV1LicVO){
        MultipartFile licFile = oapiV1LicVO.getLicFile();
        Boolean isOverwrite = oapiV1LicVO.getIsOverwrite();
        // A missing file aborts by throwing ISearchException with LIC_FILE_NULL instead of
        // returning an error ResultVo.
        if (null == licFile) { throw new ISearchException(ResultStatus.LIC_FILE_NULL);}
        // An absent overwrite flag is treated as false.
        if (null == isOverwrite) { isOverwrite = false; }
        // The "third" tag marks the import as coming through this third-party API; fileConfig is
        // the field inherited from PageController.
        License lic = licenseService.importLicenseFile(licFile,fileConfig,isOverwrite,"third");
        OapiLicenseVo license = new OapiLicenseVo();
        // Only properties with matching names and compatible types are copied from the License
        // entity into the response object.
        BeanUtils.copyProperties(lic,license);
        return ResultVo.ok(license);
    }

    /**
     * 删除许可
     */
    @DeleteMapping(value = "/del")
    @ApiOperation(value = "删除许可",notes = "删除许可")
    public ResultVo<String> delLic(@ApiParam(name="licSn",value = "许可编号", required = true) @RequestParam String licSn){
        log.info("license删除：{}", licSn);
        // The required parameter can still arrive empty or as whitespace, and those values are
        // rejected before any database access.
        if (StringUtils.isBlank(licSn)){
            return ResultVo.error(ResultStatus.NULL_PARAM);
        }
        QueryWrapper<License> queryWrapper = new QueryWrapper<>();
        queryWrapper.eq("LIC_SN",licSn);
        // Counting first lets an unknown serial return LIC_NOT_EXIST instead of reporting success
        // for a delete that matched nothing.
        long count = licenseService.count(queryWrapper);
        if (count == 0){
            return ResultVo.error(ResultStatus.LIC_NOT_EXIST);
        }
        licenseService.delLic(licSn);
        return ResultVo.ok();
    }

}
