package com.calvizo.sys.service;

import com.calvizo.common.base.query.PageResult;
import com.calvizo.common.base.service.ISearchService;
import com.calvizo.sso.model.AppAccess;
import com.calvizo.sso.model.vo.AppAccessVO;

/**
 * 服务类
 *
 */
public interface AppAccessService extends ISearchService<AppAccess> {

	/**
	 * 根据appKey和accessKey查询
	 * @param appSecret
	 * @param accessSecret
	 * @return
	 */
	AppAccess findAccessByKey(String appSecret, String accessSecret);

	/**
	 * app授权列表
	 *
	 * @param appAccessVo
	 * @return
	 */
	PageResult<AppAccess> appAccessList(AppAccessVO appAccessVo);

}
