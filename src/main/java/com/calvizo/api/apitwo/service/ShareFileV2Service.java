/*
 * Declares the shared-file operations of this API version, each taking the caller's token identity
 * as its first argument: storing an uploaded multipart file with its metadata, paging file records
 * by the query filters, deleting by a delete request, fetching one file by download criteria and
 * fetching a list for a batch download. The query and single-download value objects are the inputs
 * to the paging and single-fetch methods.
 */
package com.calvizo.api.apitwo.service;

import com.calvizo.api.apitwo.model.ShareFileV2;
import com.calvizo.api.apitwo.model.vo.ShareFileAddV2;
import com.calvizo.api.apitwo.model.vo.ShareFileBatchDownV2;
import com.calvizo.api.apitwo.model.vo.ShareFileDelV2;
import com.calvizo.api.apitwo.model.vo.ShareFileInfoV2;
import com.calvizo.api.apitwo.model.vo.ShareFileQueryV2;
import com.calvizo.api.apitwo.model.vo.ShareFileSimpleDownV2;
import com.calvizo.common.base.query.PageResult;
import com.calvizo.common.base.service.ISearchService;
import com.calvizo.common.interceptor.security.ApiOAuthSecurityHandler;

import java.util.List;

import org.springframework.web.multipart.MultipartFile;

/**
 * Implementations also take on the generic ISearchService operations for ShareFileV2 in addition
 * to the five methods declared here.
 */
public interface ShareFileV2Service extends ISearchService<ShareFileV2>{
	
	/**
	 * 上传文件入库
	 * @param tokenUser
	 * @param fileVo
	 * @param file
	 */
	void uploadFile(ApiOAuthSecurityHandler.TokenAuthenticateVo tokenUser, ShareFileAddV2 fileVo, MultipartFile file);
    
	/**
     * 查询获取分页数据
     * @param tokenUser
     * @param queryVo {查询参数}
     * @return 分页数据
     */
    PageResult<ShareFileInfoV2> getPageDate(ApiOAuthSecurityHandler.TokenAuthenticateVo tokenUser, ShareFileQueryV2 queryVo);

   

	/**
     * 功能描述:删除文件
     * @param tokenUser
     * @param delVo
     */
    void shareFileDelete(ApiOAuthSecurityHandler.TokenAuthenticateVo tokenUser, ShareFileDelV2 delVo);


    /**
     * 功能描述:根据条件查询文件
     * @param tokenUser
     * @param downVo
     * @return com.calvizo.api.apitwo.model.ShareFileV2
     */
    ShareFileV2 queryOneFile(ApiOAuthSecurityHandler.TokenAuthenticateVo tokenUser, ShareFileSimpleDownV2 downVo);

    /**
     * 功能描述:批量获取文件
     * @param tokenUser
     * @param batchDownVo
     * @return java.util.List<com.calvizo.api.apitwo.model.ShareFileV2>
     */
    List<ShareFileV2> queryFileList(ApiOAuthSecurityHandler.TokenAuthenticateVo tokenUser, ShareFileBatchDownV2 batchDownVo);

    
}
