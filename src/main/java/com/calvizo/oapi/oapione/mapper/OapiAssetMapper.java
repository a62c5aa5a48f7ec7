package com.calvizo.oapi.oapione.mapper;

import com.calvizo.common.base.mapper.ISearchMapper;
import com.calvizo.oapi.oapione.model.OapiAsset;
import com.calvizo.oapi.oapione.model.vo.AssetVo;
import com.calvizo.oapi.oapione.model.vo.OapiAssetVo;

import java.util.List;

/**
 * 变量表
 * 
 */
public interface OapiAssetMapper extends ISearchMapper<OapiAsset> {

	/**
	 * 变量分页
	 * 
	 * @param params
	 * @return
	 */
	List<AssetVo> getPageData(OapiAssetVo params);

	
}
