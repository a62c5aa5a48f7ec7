/*
 * Declares user-to-organisation link records, which are read back for each user as organisation
 * ids or codes.
 */
package com.calvizo.sauth.service;

import com.calvizo.common.base.service.ISearchService;
import com.calvizo.sauth.model.OrgDef;
import com.calvizo.sauth.model.UserOrgDataRef;

import java.util.List;

public interface UserOrgDataRefService extends ISearchService<UserOrgDataRef>{


    List<Long> findAuthOrgIdsByUser(Long userId);

    /**
     * Takes the chosen organisation ids together with the organisations the caller can operate on.
     */
    void updateUserOrgAuth(Long userId, List<Long> orgIds, List<OrgDef> canOperateOrgList);

    List<String> queryOrgCodesByUserId(Long userId);
}
