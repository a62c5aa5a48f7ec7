package com.calvizo.oapi.oapione.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.calvizo.common.ResultVo;
import com.calvizo.common.base.query.PageResult;
import com.calvizo.common.interceptor.security.ApiOAuthSecurityHandler;
import com.calvizo.oapi.oapione.model.OapiSharefile;
import com.calvizo.oapi.oapione.model.vo.OapiPage;
import com.calvizo.sauth.model.User;

import java.util.List;
import java.util.Map;

import org.springframework.http.ResponseEntity;
import org.springframework.web.multipart.MultipartFile;

/**
 * Shared-file service. Listing filters by file types. Download needs the client OS type. Upload
 * takes both the token user and a User, plus the target path and a description.
 */
public interface OapiSharefileService extends IService<OapiSharefile>{

    /**
     * oapi/v1/file-list Service层
     *
     * @param page
     * @param types
     * @return
     */
    PageResult<Map<String,Object>> shareFileList(OapiPage page, List<String> types);

    /**
     * 删除共享文件
     * @param fuuId
     * @return
     */
    ResultVo<Object> shareFileDelete(Long fuuId);

    /**
     * 下载共享文件到本地
     * @param osType
     * @param fuuId
     * @return
     */
    ResponseEntity<Object> shareFileDownload(String osType, Long fuuId);

    /**
     * 共享目录上传文件接口
     * @param tokenUser
     * @param path
     * @param multipartFile
     * @param description
     * @return
     */
    ResultVo<Object> shareFileUpload(ApiOAuthSecurityHandler.TokenAuthenticateVo tokenUser, String path, User user,MultipartFile multipartFile, String description);
}
