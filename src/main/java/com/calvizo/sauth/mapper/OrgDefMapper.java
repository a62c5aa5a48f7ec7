/*
 * Declares MyBatis queries over organization records: lookups by code, name or parent ID, checks
 * between two org codes, and projections into OrgVo rows. Each method is a standalone statement
 * that shares no state with the others. Where a method takes an OrgDef or OrgDefVo, that object
 * serves as a filter whose properties the statement reads.
 */
package com.calvizo.sauth.mapper;

import com.baomidou.mybatisplus.annotation.InterceptorIgnore;
import com.calvizo.common.base.mapper.ISearchMapper;
import com.calvizo.rpa.model.vo.OrgVo;
import com.calvizo.sauth.model.OrgDef;
import com.calvizo.sauth.model.vo.OrgDefVo;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface OrgDefMapper extends ISearchMapper<OrgDef> {


    /**
     * This makes the MyBatis-Plus tenant-line interceptor leave the query alone, so no tenant ID
     * condition is added and rows are not limited by tenant unless the statement itself filters
     * them.
     */
    @InterceptorIgnore(tenantLine = "true")
    List<OrgDef> getOrgDefList(OrgDef orgDef);

    List<OrgDef> excelOrgList(OrgDef orgDef);

    OrgDef getOrgByCurCode(OrgDef orgDef);

    /**
     * 根据父部门ID查询子部门列表
     *
     * @param parentOrgId
     */
    List<OrgDef> getOrgDefListByParentOrgId(Long parentOrgId);

    List<OrgDef> getOrgListByOrgName(OrgDef orgDef);

    OrgDef getByOrgId(@Param("orgCode") String orgCode);

    /**
     * 校验部门名称是否存在
     *
     * @param orgCode 部门名称
     * @return OrgDef
     */
    OrgDef getOrgList(@Param("orgCode") String orgCode);

    /**
     * 判断当前Org 是不是 orgCode 的子级（父级）
     * @param parentOrg 父级组织orgCode
     * @param childOrg 子组织orgCode
     */
    List<OrgDef>  isChildOrgOrTrueOrg(@Param("parentOrg") String parentOrg, @Param("childOrg") String childOrg);

    /**
     * 判断当前数组中是否含有父级或本机
     * @param parentOrg
     * @param childOrg
     */
    List<OrgDef>  isParent(@Param("parentOrg") String parentOrg, @Param("childOrg") String childOrg);

    /**
     * 根据部门查用户
     */
    List<OrgDef> ownerByOrgDef(OrgDef orgDef);

    List<OrgDef> oApiOrgList(OrgDefVo orgDef);

    /**
     * Takes one bare String, which MyBatis passes to the statement as the parameter value without
     * a property name.
     */
    List<OrgVo> selectOrgListByOrgCode(String orgCode);

    /**
     * 根据保存的parent_id 向下拓展一级组织结构
     * @param parentId
     */
    List<OrgVo> getOrgListByParentOrgId(Long parentId);

    List<Long> getParentOrgId();
}
