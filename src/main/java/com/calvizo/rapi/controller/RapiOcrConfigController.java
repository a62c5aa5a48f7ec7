/*
 * Forwards an OCR request to an address held in the system configuration table and relays the
 * reply. The handler looks up the config row whose conf_key is ocrAddress, serialises the request
 * body to JSON text, posts it to that address through WebUtil and parses the response text back
 * into a JSONObject.
 */
package com.calvizo.rapi.controller;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.calvizo.api.apione.model.vo.OcrApiVo;
import com.calvizo.common.ResultStatus;
import com.calvizo.common.base.controller.PageController;
import com.calvizo.common.util.WebUtil;
import com.calvizo.sys.sysconfig.model.SysConfig;
import com.calvizo.sys.sysconfig.service.SysConfigService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/${apiprefix-rapi}/ocr")
@Api(tags = "ocr配置信息")
public class RapiOcrConfigController extends PageController {
    @Autowired
    private SysConfigService sysConfigService;//系统配置表服务类

    @PostMapping("config")
    @ApiOperation(value = "ocr配置信息", notes = "ocr配置信息")
    public JSONObject detail(@RequestHeader(value = "accesstoken", required = true) String accessToken , @RequestBody OcrApiVo ocrApiVo) {

        QueryWrapper<SysConfig> queryWrapper = new QueryWrapper<>();
        queryWrapper.eq("conf_key","ocrAddress");
        SysConfig sysConfig = sysConfigService.getOne(queryWrapper);

        // With no configured address there is nowhere to forward to, so a bare JSON object with
        // error_code -1 is returned rather than a ResultVo.
        if(null == sysConfig){
            JSONObject jsonBack = new JSONObject();
            jsonBack.put("error_code",-1);
            jsonBack.put("error_msg",ResultStatus.CONF_NOT_EXITS);
            return jsonBack;
        }
        // fastjson converts the bound OcrApiVo into a JSON structure whose toString gives the
        // request body text.
        Object obj = JSONArray.toJSON(ocrApiVo);
        String jsonStr = obj.toString();
        String backVal = WebUtil.sendPostRequest(sysConfig.getValStr(),jsonStr);
        // The reply is returned as parsed, so the OCR service's own fields reach the caller
        // unchanged.
        JSONObject jsonObject=JSONObject.parseObject(backVal);

        return jsonObject;
    }
}
