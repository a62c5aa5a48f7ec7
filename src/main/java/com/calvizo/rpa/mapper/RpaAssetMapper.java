/*
 * Asset queries: a filtered asset list from an RpaAssetVo, and two alias lookups by agent number
 * that each return a single string or null.
 */
package com.calvizo.rpa.mapper;

import com.calvizo.common.base.mapper.ISearchMapper;
import com.calvizo.rpa.model.RpaAsset;
import com.calvizo.rpa.model.vo.RpaAssetVo;

import java.util.List;

import org.apache.ibatis.annotations.Param;

/**
 * <p>
 * 资产表 Mapper 接口
 * </p>
 *
 */
public interface RpaAssetMapper extends ISearchMapper<RpaAsset> {
    List<RpaAsset> getPageData(RpaAssetVo rpaAssetVo);

    String getAgentAlias(@Param("agentNo") String agentNo);

    String assetAgentAlias(@Param("agentNo") String agentNo);
}
