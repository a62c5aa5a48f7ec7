/*
 * Reads user-to-org data links and adds a query listing the org codes tied to one user ID.
 */
package com.calvizo.sauth.mapper;

import com.calvizo.common.base.mapper.ISearchMapper;
import com.calvizo.sauth.model.UserOrgDataRef;

import java.util.List;

public interface UserOrgDataRefMapper extends ISearchMapper<UserOrgDataRef> {

    List<String> queryOrgCodesByUserId(Long userId);
}
