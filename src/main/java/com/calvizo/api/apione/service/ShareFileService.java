/*
 * Service contract for shared files: upload with a multipart file, paged listing, deletion, and
 * fetching either one ShareFile or a list of them. Every method takes the caller's
 * TokenAuthenticateVo alongside a request object. All five methods are marked deprecated. The
 * generic search operations over ShareFile are inherited from ISearchService.
 */
package com.calvizo.api.apione.service;

import com.calvizo.api.apione.model.ShareFile;
import com.calvizo.api.apione.model.vo.ShareFileAdd;
import com.calvizo.api.apione.model.vo.ShareFileBatchDown;
import com.calvizo.api.apione.model.vo.ShareFileDel;
import com.calvizo.api.apione.model.vo.ShareFileInfo;
import com.calvizo.api.apione.model.vo.ShareFileQuery;
import com.calvizo.api.apione.model.vo.ShareFileSimpleDown;
import com.calvizo.common.base.query.PageResult;
import com.calvizo.common.base.service.ISearchService;
import com.calvizo.common.interceptor.security.ApiOAuthSecurityHandler;

import java.util.List;

import org.springframework.web.multipart.MultipartFile;

/**
 * <p> 
 *    共享文件接口
 * </p>
 * 
 * 
 */
public interface ShareFileService extends ISearchService<ShareFile>{

    /**
     * Receives the upload's metadata in ShareFileAdd and its content as a Spring MultipartFile.
     */
    @Deprecated
    void uploadFile(ApiOAuthSecurityHandler.TokenAuthenticateVo tokenVo, ShareFileAdd add, MultipartFile file);

    @Deprecated
    PageResult<ShareFileInfo> getPageDate(ApiOAuthSecurityHandler.TokenAuthenticateVo tokenVo, ShareFileQuery query);

    @Deprecated
    void shareFileDelete(ApiOAuthSecurityHandler.TokenAuthenticateVo tokenVo, ShareFileDel fileDel);

    @Deprecated
    ShareFile queryOneFile(ApiOAuthSecurityHandler.TokenAuthenticateVo tokenVo, ShareFileSimpleDown simpleDown);

    @Deprecated
    List<ShareFile> queryFileList(ApiOAuthSecurityHandler.TokenAuthenticateVo tokenVo, ShareFileBatchDown idsDown);
}
