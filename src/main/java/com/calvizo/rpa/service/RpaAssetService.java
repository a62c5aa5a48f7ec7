package com.calvizo.rpa.service;

import com.calvizo.common.base.query.PageResult;
import com.calvizo.common.base.service.ISearchService;
import com.calvizo.rpa.model.RpaAsset;
import com.calvizo.rpa.model.vo.RpaAssetVo;

/**
 * RPA资产
 */
public interface RpaAssetService extends ISearchService<RpaAsset> {
    /**
     * 分页查询
     * @param rpaAssetVo
     * @return
     */
    PageResult<RpaAsset> getPageData(RpaAssetVo rpaAssetVo);

    /**
     * 查询机器人的别名
     * @param agentNo
     * @return
     */
    String queryAgentAlias(String agentNo);
}
