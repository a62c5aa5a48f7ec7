/*
 * Defines the service contract behind an owner's welcome view. It covers process overview counts
 * for a user, quick-run rows filtered by libVer, organization code and procType, and paged recent
 * job records.
 */
package com.calvizo.owner.service;

import com.calvizo.common.base.query.PageResult;
import com.calvizo.rpa.model.RpaJob;
import com.calvizo.rpa.model.vo.RpaJobVo;
import com.calvizo.sauth.model.vo.UserDetailsVo;

import java.util.List;
import java.util.Map;

public interface OwnerWelcomeService {



    Map<String,Object> getProcessOverview(UserDetailsVo userDetailsVo);

    List<Map<String, Object>> getQuickRunData(String libVer, String curOrgCode, UserDetailsVo adminUser,String procType);

    PageResult<RpaJob> recentOperationRecord(RpaJobVo rpaJobVo);
}
