/*
 * Mapper for data queue configuration on the shared search mapper, adding one list query driven by
 * OapiQueueVo criteria.
 */
package com.calvizo.oapi.oapione.mapper;

import com.calvizo.common.base.mapper.ISearchMapper;
import com.calvizo.oapi.oapione.model.OapiQueue;
import com.calvizo.oapi.oapione.model.vo.OapiQueueVo;

import java.util.List;

/**
 * 数据队列配置
 * 
 */
public interface OapiQueueMapper  extends ISearchMapper<OapiQueue> {
	
	 List<OapiQueue> getPageData(OapiQueueVo params);
}
