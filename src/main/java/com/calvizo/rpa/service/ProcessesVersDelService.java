package com.calvizo.rpa.service;

import com.calvizo.common.base.service.ISearchService;
import com.calvizo.rpa.model.ProcessesVersDel;

/**
 * 流程版本删除历史表
 */
public interface ProcessesVersDelService extends ISearchService<ProcessesVersDel> {
}
