/*
 * MyBatis mapper for asset rows. On top of the ISearchMapper operations, it adds a lookup by asset
 * name that returns an AssetInfoVo and an update of an asset's value.
 */
package com.calvizo.api.apione.mapper;

import com.calvizo.api.apione.model.Asset;
import com.calvizo.api.apione.model.vo.AssetInfoVo;
import com.calvizo.common.base.mapper.ISearchMapper;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.springframework.stereotype.Repository;

/**
 * 变量信息mapper
 */
@Mapper
@Repository
public interface AssetMapper extends ISearchMapper<Asset> {

	AssetInfoVo findByAssetName(@Param("assetName")String assetName);

	int updateAssetValue(Asset model);

}
