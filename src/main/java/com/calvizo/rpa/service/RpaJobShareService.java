package com.calvizo.rpa.service;

import com.calvizo.common.base.service.ISearchService;
import com.calvizo.rpa.model.RpaJobShare;
import com.calvizo.rpa.model.vo.RpaJobShareVo;

/**
 * <p>
 * 任务分享记录 服务类
 * </p>
 */
public interface RpaJobShareService extends ISearchService<RpaJobShare> {

    /**
     * 添加新任务分享记录
     */
    void shareJobSave(RpaJobShareVo jobShareVo);
}
