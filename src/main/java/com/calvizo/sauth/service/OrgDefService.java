/*
 * Declares organisation-definition operations on top of the generic OrgDef search service: tree
 * and flat lookups, paged listings, export, duplicate-name checks and one-off initialisation.
 */
package com.calvizo.sauth.service;

import com.calvizo.common.base.query.PageResult;
import com.calvizo.common.base.service.ISearchService;
import com.calvizo.sauth.model.OrgDef;
import com.calvizo.sauth.model.vo.OrgDefVo;

import java.util.List;

public interface OrgDefService extends ISearchService<OrgDef> {

    List<OrgDef> queryTreeList(String orgCode, String orgName,OrgDef orgDef);

    OrgDef getOrgByCurCode(OrgDef orgDef);

    List<OrgDef> excelOrgList(OrgDef vo);

    List<OrgDef> getOrgDefList(OrgDef orgDef);

    List<OrgDef> getOrgDefListByParentOrgId(Long parentOrgId);

    List<OrgDef> getOrgListByOrgName(OrgDef orgDef);

    /**
     * The two time bounds are passed as strings, not as parsed dates.
     */
    List<OrgDef> toExport(OrgDef orgDef, String beforeTime, String afterTime);

    OrgDef getByOrgId(String orgId);

    OrgDef getOrgList(String org);

    PageResult<OrgDef> oApiOrgList(OrgDefVo vo);

    OrgDef getOrgDefInfoByOrgCode(String orgCode);

    boolean duplicateName(String orgName, String oldOrgName);

    /**
     * Unlike duplicateName, it also takes an organisation id along with the old name.
     */
    boolean duplicateDefName(String orgName, String oldName, Long orgId);

    /**
     * queryChildren is a string flag passed beside the view object rather than inside it.
     */
    PageResult<OrgDef> queryOrgDefList(String queryName, String queryChildren, OrgDefVo vo);

    void initOrgDef();

    List<String> queryParentOrg(String orgCode);

}
