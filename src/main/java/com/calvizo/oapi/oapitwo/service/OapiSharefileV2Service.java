package com.calvizo.oapi.oapitwo.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.calvizo.common.ResultVo;
import com.calvizo.common.base.query.PageResult;
import com.calvizo.common.interceptor.security.ApiOAuthSecurityHandler;
import com.calvizo.oapi.oapione.model.vo.OapiFileListVo;
import com.calvizo.oapi.oapitwo.model.OapiSharefileV2;
import com.calvizo.oapi.oapitwo.model.vo.OapiShareFileDownLoadV2Vo;
import com.calvizo.oapi.oapitwo.model.vo.OapiShareFileUploadV2Vo;
import com.calvizo.oapi.oapitwo.model.vo.OapiSharefileDelVo;
import com.calvizo.rpa.model.Processes;
import com.calvizo.sauth.model.User;

import java.util.Map;

import org.springframework.http.ResponseEntity;
import org.springframework.web.multipart.MultipartFile;

/**
 * 共享文件表 接口服务类
 */
public interface OapiSharefileV2Service extends IService<OapiSharefileV2> {

    /**
     * 获取分页列表数据
     */
    PageResult<Map<String, Object>> shareFileList(OapiFileListVo query, ApiOAuthSecurityHandler.TokenAuthenticateVo tokenAuthenticateVo);

    /**
     * 删除共享文件
     */
    ResultVo<Object> shareFileDelete(OapiSharefileDelVo delVo, ApiOAuthSecurityHandler.TokenAuthenticateVo tokenAuthenticateVo);

    /**
     * 共享文件下载
     */
    ResponseEntity<Object> shareFileDownload(OapiShareFileDownLoadV2Vo downLoadVo, User user, Processes process, ApiOAuthSecurityHandler.TokenAuthenticateVo tokenAuthenticateVo);

    /**
     * 共享文件上传
     */
    ResultVo<Object> shareFileUpload(MultipartFile file, OapiShareFileUploadV2Vo uploadVo, ApiOAuthSecurityHandler.TokenAuthenticateVo tokenAuthenticateVo);
}
