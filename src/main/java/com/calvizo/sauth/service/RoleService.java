/*
 * Declares role management on top of the generic Role search service: paged listing,
 * authorisation, deletion, lookup by type and name checks.
 */
package com.calvizo.sauth.service;

import com.calvizo.common.base.query.PageResult;
import com.calvizo.common.base.service.ISearchService;
import com.calvizo.sauth.model.Role;
import com.calvizo.sauth.model.vo.RoleVo;

import java.util.List;
import java.util.Map;

public interface RoleService extends ISearchService<Role> {

    PageResult<Role> getPageData(RoleVo vo);

    /**
     * The parameters arrive as an untyped string-keyed map.
     */
    void authorization(Map<String, Object> paramsMap);

    void deleteRole(Long id);

    List<Role> getRoleListByType(Role role);

    boolean checkName(String roleName, Long id);

}
