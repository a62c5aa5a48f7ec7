/*
 * Declares user operations: a paged user listing filtered by an example user, plus license binding
 * and profile changes, each of which also takes the user's OrgDef.
 */
package com.calvizo.oapi.oapione.service;

import com.calvizo.common.base.query.PageQueryParam;
import com.calvizo.common.base.query.PageResult;
import com.calvizo.common.base.service.ISearchService;
import com.calvizo.oapi.oapione.model.OapiUser;
import com.calvizo.sauth.model.OrgDef;

/**
 * <p>
 * 用户 服务类
 * </p>
 *
 */
public interface OapiUserService extends ISearchService<OapiUser> {

    PageResult<OapiUser> getUserList(OapiUser user,PageQueryParam queryParam);
    void bindLicense(OapiUser oapiUser, OrgDef orgDef);
    void modifyUserInfo(OapiUser oapiUser, OrgDef orgDef);
}
