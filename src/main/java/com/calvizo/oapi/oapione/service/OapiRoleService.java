/*
 * Declares role search through ISearchService and a paged RoleInfo listing, which is named
 * getAssetList yet returns roles.
 */
package com.calvizo.oapi.oapione.service;

import com.calvizo.common.base.query.PageResult;
import com.calvizo.common.base.service.ISearchService;
import com.calvizo.oapi.oapione.model.OapiRole;
import com.calvizo.oapi.oapione.model.vo.RoleInfo;

public interface OapiRoleService extends ISearchService<OapiRole>{

    PageResult<RoleInfo> getAssetList(int page,int size);
}
