package com.calvizo.api.apione.service;

import com.calvizo.api.apione.model.Asset;
import com.calvizo.api.apione.model.vo.AssetInfoVo;
import com.calvizo.api.apione.model.vo.SetupAssetVo;
import com.calvizo.common.base.service.ISearchService;

/**
 * <p> 客户端用变量接口 </p>
 * 
 * @path com.calvizo.api.apione.service
 */
public interface AssetService extends ISearchService<Asset> {

	/**
	 * 按变量名称查找
	 * 
	 * @param orgCode
	 * @param assetName
	 * @param agentNo
	 * @param procCode
	 * @param jobNo
	 * @param userId
	 * @param agentType
	 * @return
	 */
	AssetInfoVo findByAssetName(String orgCode,String assetName, String agentNo, String procCode, String jobNo, Long userId, String agentType);

	/**
	 * 设置变量
	 * 
	 * @param orgCode
	 * @param setupAssetVO
	 * @param agentNo
	 * @param procCode
	 * @param userId
	 * @param agentType
	 * @return
	 */
	boolean setupAssetValue(String orgCode,SetupAssetVo setupAssetVO, String agentNo, String procCode, Long userId, String agentType);

}
