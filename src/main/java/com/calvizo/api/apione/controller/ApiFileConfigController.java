/*
 * Serves a read-only endpoint that returns the file limit settings gathered by
 * ApiFileConfigService. It wraps them in ResultVo and turns any failure into an error result
 * instead of letting it propagate.
 */
package com.calvizo.api.apione.controller;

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

@RestController
@RequestMapping("/${apiprefix-pyapi}/file")
@Api(tags = "系统文件配置信息")
public class ApiFileConfigController extends PageController {

    @Autowired
    private ApiFileConfigService fileConfigService;

    @GetMapping("detail")
    @ApiOperation(value = "文件限制配置", notes = "文件限制配置")
    public ResultVo<FileConfigVo> detail(){
        log.info("文件限制配置：{}", "fileUpload");
        try {
            FileConfigVo fileConfigVo = fileConfigService.queryAllConfig();
            return ResultVo.ok(fileConfigVo);
        }catch (ISearchException e){
            log.warn(e);
            return ResultVo.error(e.getResultCode());
        } catch (Exception e) {
            log.warn(e);
            return ResultVo.error();
        }
    }

}
