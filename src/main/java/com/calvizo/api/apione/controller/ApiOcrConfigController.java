/*
 * Forwards an uploaded image to an external OCR service. The service address is read from the
 * system configuration under key ocrAddress, and the image bytes are Base64-encoded into the
 * request object. That object is posted as JSON, and the service's JSON reply goes back to the
 * caller.
 */
package com.calvizo.api.apione.controller;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.calvizo.api.apione.model.vo.OcrApiVo;
import com.calvizo.common.ResultStatus;
import com.calvizo.common.base.controller.PageController;
import com.calvizo.common.interceptor.security.ApiOAuthSecurityHandler;
import com.calvizo.common.util.WebUtil;
import com.calvizo.sys.sysconfig.model.SysConfig;
import com.calvizo.sys.sysconfig.service.SysConfigService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.io.IOException;

import org.apache.commons.codec.binary.Base64;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestAttribute;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@RequestMapping("/${apiprefix-pyapi}/ocr")
@Api(tags = "ocr配置信息")
public class ApiOcrConfigController extends PageController {

    @Autowired
    private SysConfigService sysConfigService;

    @PostMapping("config")
    @ApiOperation(value = "ocr配置信息", notes = "ocr配置信息")
    public JSONObject detail(@RequestAttribute
                                                         ApiOAuthSecurityHandler.TokenAuthenticateVo tokenAuthenticate,
                                              @ApiParam(value = "待上传的图片") MultipartFile uploadFile, OcrApiVo ocrApiVo) throws IOException {
        QueryWrapper<SysConfig> queryWrapper = new QueryWrapper<>();
        queryWrapper.eq("conf_key", "ocrAddress");
        // Appends LIMIT 1 to the SQL so getOne receives at most one row, even if the key is stored
        // more than once.
        queryWrapper.last("Limit 1");
        SysConfig sysConfig = sysConfigService.getOne(queryWrapper);
        // Without a configured address, this returns an error JSON shaped like the OCR reply
        // (error_code -1) rather than a ResultVo.
        if(null==sysConfig){
            JSONObject jsonBack = new JSONObject();
            jsonBack.put("error_code", -1);
            jsonBack.put("error_msg", ResultStatus.CONF_NOT_EXITS);
            return jsonBack;
        }
        byte[] bytesArr= uploadFile.getBytes();
        String image = Base64.encodeBase64String(bytesArr);
        ocrApiVo.setImage(image);
        // fastjson converts the bean, now holding the Base64 image, to a JSON object whose string
        // form becomes the POST body.
        Object obj = JSONArray.toJSON(ocrApiVo);
        String jsonStr = obj.toString();
        String backVal = WebUtil.sendPostRequest(sysConfig.getValStr(), jsonStr);
        // The reply body is parsed and returned as-is, so the caller receives the OCR service's
        // own fields.
        JSONObject jsonObject = JSONObject.parseObject(backVal);
        return jsonObject;
    }

}
