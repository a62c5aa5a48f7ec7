/*
 * Declares the asset operations of the open API. They cover paged asset listing, parameter checks
 * that return error results, turning Elasticsearch access-log hits into rows, and writing asset
 * access records to Elasticsearch. Search behavior comes from the ISearchService base.
 */
package com.calvizo.oapi.oapione.service;

import com.calvizo.common.ResultVo;
import com.calvizo.common.base.query.PageResult;
import com.calvizo.common.base.service.ISearchService;
import com.calvizo.common.elastic.ElasticResult;
import com.calvizo.oapi.oapione.model.OapiAsset;
import com.calvizo.oapi.oapione.model.vo.AssetVo;
import com.calvizo.oapi.oapione.model.vo.OapiAssetVo;

import java.util.Map;

public interface OapiAssetService extends ISearchService<OapiAsset>{

    PageResult<AssetVo> getAssetList(OapiAssetVo assetVo);

    ResultVo<String> getResultVo(String parmerterName,String parmeter);

    /**
     * Works on an Elasticsearch result that has already been fetched: each hit becomes one flat
     * row, and the total is taken from the result.
     */
    PageResult<Map<String, Object>> getVlog(ElasticResult elasticResult);

    /**
     * @Description: 校验参数
     */
    ResultVo<?> validateParameter(OapiAssetVo assetVo);

    /**
     * 添加资产信息到Es中
     * @param oapiAsset
     * @param action
     */
    void addDateAccessIndexToEs(OapiAsset oapiAsset, String action);
}
