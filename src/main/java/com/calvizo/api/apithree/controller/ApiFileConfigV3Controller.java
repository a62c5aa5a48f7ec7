/*
 * Serves one GET endpoint under the v3 API prefix that returns the file limit configuration built
 * by ApiFileConfigService.queryAllConfig, wrapped in a ResultVo, and turns every exception into an
 * error result instead of letting it propagate.
 */
package com.calvizo.api.apithree.controller;

import com.calvizo.api.apione.model.vo.FileConfigVo;
import com.calvizo.api.apione.service.ApiFileConfigService;
import com.calvizo.common.ResultVo;
import com.calvizo.common.base.controller.PageController;
import com.calvizo.common.exception.ISearchException;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * <p>系统文件配置信息 Controller</p>
 */
@RestController
@RequestMapping("/${apiprefix-pyapi-v3}/file")
@Api(tags = "系统文件配置信息")
public class ApiFileConfigV3Controller extends PageController {

    @Autowired
    private ApiFileConfigService fileConfigService;


    @GetMapping("detail")
    @ApiOperation(value = "文件限制配置", notes = "文件限制配置")
    public ResultVo<FileConfigVo> detail() {
        log.info("文件限制配置：{}","fileUpload");
        FileConfigVo fileConfigVo = null;
        try{
            // 查询所有配置信息
            fileConfigVo = fileConfigService.queryAllConfig();
            return ResultVo.ok(fileConfigVo);
        }catch (ISearchException e) {
            // An ISearchException carries its own result code, which is passed through to the
            // client so it can tell which search failure happened.
            log.warn(e);
            return ResultVo.error(e.getResultCode());
        }catch (Exception e) {
            // Any other failure is logged and answered with ResultVo's default error, so the
            // caller never gets a raw exception from this endpoint.
            log.warn(e);
            return ResultVo.error();
        }

    }

}
