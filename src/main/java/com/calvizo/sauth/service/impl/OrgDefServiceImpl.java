/*
 * Serves organization lookups: tree views, paged and exported listings, duplicate-name checks and
 * ancestor walks over OrgDef rows. A caller named admin sees every organization; any other caller
 * is limited to rows whose org_code starts with their own code, or to their own org and the tree
 * below it. Trees are built either in memory from one full table read grouped by parent id
 * (queryTreeList) or with one query per node (toExport), and either can then be pruned to name
 * matches through orgNameList. Nodes are changed in place by setting childOrgs and slots, so the
 * returned entities carry their subtrees.
 */
package com.calvizo.sauth.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.github.pagehelper.PageHelper;
import com.github.pagehelper.PageInfo;
import com.calvizo.common.base.mapper.ISearchMapper;
import com.calvizo.common.base.query.PageResult;
import com.calvizo.common.base.service.impl.ISearchServiceImpl;
import com.calvizo.rpa.mapper.RpaLibraryMapper;
import com.calvizo.sauth.mapper.OrgDefMapper;
import com.calvizo.sauth.model.OrgDef;
import com.calvizo.sauth.model.vo.OrgDefVo;
import com.calvizo.sauth.model.vo.SlotsVo;
import com.calvizo.sauth.service.OrgDefService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class OrgDefServiceImpl extends ISearchServiceImpl<OrgDefMapper, OrgDef> implements OrgDefService {

    /**
     * Same mapper type as the inherited baseMapper; only getOrgList and queryParentOrg go through
     * this field.
     */
    @Resource
    private OrgDefMapper orgDefMapper;

    @Autowired
    private RpaLibraryMapper rpaLibraryMapper;

    /**
     * Returns root nodes with childOrgs filled down to the leaves. Admin gets the node with
     * orgCode, or else the children of parentOrgId, which defaults to OrgDef.NULL_ROOT_ID. Other
     * users get the same filters narrowed by a prefix match on their own code, or only their own
     * org when neither filter is given. A null orgDef acts as an empty filter.
     */
    @Override
    public List<OrgDef> queryTreeList(String loginUserName, String loginUserOrgCode, OrgDef orgDef){
        List<OrgDef> orgTreeList;
        String orgName = null;
        String orgCode = null;
        Long parentOrgId = null;
        if(null != orgDef){
            orgName = orgDef.getOrgName();
            orgCode = orgDef.getOrgCode();
            parentOrgId = orgDef.getParentOrgId();

        }
        if("admin".equals(loginUserName)){
            QueryWrapper<OrgDef> wrapper = new QueryWrapper<>();
            wrapper.orderByAsc("org_pos");
            // 根据节点
            if(StringUtils.isBlank(orgCode)){
                if(null == parentOrgId){
                    parentOrgId = OrgDef.NULL_ROOT_ID;
                }
                wrapper.eq("parent_org_id", parentOrgId);
            }else{
                wrapper.eq("org_code", orgCode);
            }
            orgTreeList = baseMapper.selectList(wrapper);

        }else{
            boolean flag = false;
            QueryWrapper<OrgDef> innerWrapper = new QueryWrapper<>();
            // likeRight builds org_code LIKE 'code%': with loginUserOrgCode 01, the rows 01, 0102
            // and 010203 qualify, but sibling 02 does not.
            innerWrapper.likeRight("org_code", loginUserOrgCode);
            innerWrapper.orderByAsc("org_pos");
            if (StringUtils.isNotBlank(orgCode)) {
                innerWrapper.eq("org_code", orgCode);
            } else if (null != parentOrgId) {
                innerWrapper.eq("parent_org_id", parentOrgId);
            } else {
                flag = true;
            }
            if (!flag) {
                orgTreeList = baseMapper.selectList(innerWrapper);
            } else {
                // With no filter a non-admin starts from their own org row alone, so the result is
                // one root rather than every org under the prefix.
                QueryWrapper<OrgDef> userOwerWrapper = new QueryWrapper<>();
                userOwerWrapper.eq("org_code", loginUserOrgCode);
                orgTreeList = baseMapper.selectList(userOwerWrapper);
            }
        }
        // One full read of the table, grouped by parent id, feeds the whole tree build, so a
        // deeper tree costs no extra queries.
        Map<Long, List<OrgDef>> allMap = getOrgList();

        initChildOrgTree(orgTreeList,allMap);
        // The name filter runs after the tree is built: per branch it keeps only the highest nodes
        // whose id is among the name matches, each with its whole subtree, and drops branches that
        // have no match.
        if (StringUtils.isNotEmpty(orgName)) {
            QueryWrapper<OrgDef> orgNameWrapper = new QueryWrapper<>();
            orgNameWrapper.like("org_name", orgName);
            List<OrgDef> orgNameOrgDefList = baseMapper.selectList(orgNameWrapper);
            List<OrgDef> orgNameTreeList = new ArrayList<>();
            for (OrgDef orgDefTree : orgTreeList) {
                List<OrgDef> list = orgNameList(orgDefTree, orgNameOrgDefList);
                if (null != list) {
                    for (OrgDef org : list) {
                        orgNameTreeList.add(org);
                    }
                }
            }
            return orgNameTreeList;
        }
        return orgTreeList;
    }

    /**
     * Flat listing filtered on CUR_NAME, with non-admins held to their ORG_CODE prefix. With isAll
     * true, every matching row is returned and the total is the list size; otherwise page and size
     * from the VO drive a MyBatis-Plus Page.
     */
    @Override
    public PageResult<OrgDef> queryOrgDefList(String loginUserName, String loginUserOrgCode, OrgDefVo orgDef) {
        String orgName = orgDef.getOrgName();
        QueryWrapper<OrgDef> wrapper = new QueryWrapper<>();
        if("admin".equals(loginUserName)){
            if(StringUtils.isNotBlank(orgName)){
                wrapper.like("CUR_NAME",orgName);
            }
        }else{
            if(StringUtils.isBlank(orgName)){
                wrapper.likeRight("ORG_CODE", loginUserOrgCode);
            }else{
                wrapper.likeRight("ORG_CODE", loginUserOrgCode);
                wrapper.like("CUR_NAME",orgName);
            }
        }
        wrapper.orderByAsc("org_pos");
        if (Boolean.TRUE.equals(orgDef.getIsAll())) {
            List<OrgDef> orgList = baseMapper.selectList(wrapper);
            return new PageResult<>(orgList, orgList.size());
        }
        IPage<OrgDef> page = new Page<>(orgDef.getPage(), orgDef.getSize());
        IPage<OrgDef> pageData = baseMapper.selectPage(page, wrapper);
        return new PageResult<>(pageData.getRecords(), pageData.getTotal());
    }

    @Override
    public void initOrgDef() {

    }

    /**
     * Admin gets every org in org_pos order, optionally filtered by org_name, with no tree built.
     * Other users get their own org and all its descendants, loaded by initChildOrgTree1 and
     * flattened by addOrgList so each parent comes before its children; with a name filter, only
     * the matched subtrees are flattened.
     */
    @Override
    public List<OrgDef> toExport(OrgDef org,String userOrgCode,String loginUserName) {
        String orgName = org.getOrgName();
        if ("admin".equals(loginUserName)) {
            QueryWrapper<OrgDef> innerWrapper = new QueryWrapper<>();
            if (StringUtils.isNotEmpty(orgName)) {
                innerWrapper.like("org_name", orgName);
            }
            innerWrapper.orderByAsc("org_pos");
            List<OrgDef> userAllOrgList = baseMapper.selectList(innerWrapper);
            return userAllOrgList;
        } else {
            List<OrgDef> addList = new ArrayList<>();
            // 用户当前所在的组织机构权限，获取自己以及下层机构
            QueryWrapper<OrgDef> innerWrapper = new QueryWrapper<>();
            innerWrapper.eq("org_code", userOrgCode);
            innerWrapper.orderByAsc("org_pos");
            List<OrgDef> userAllOrgList = baseMapper.selectList(innerWrapper);
            initChildOrgTree1(userAllOrgList);

            if (StringUtils.isNotEmpty(orgName)) {
                QueryWrapper<OrgDef> orgNameWrapper = new QueryWrapper<>();
                orgNameWrapper.like("org_name", orgName);
                List<OrgDef> orgNameOrgDefList = baseMapper.selectList(orgNameWrapper);
                List<OrgDef> orgNameTreeList = new ArrayList<>();
                for (OrgDef orgDefTree : userAllOrgList) {
                    List<OrgDef> list = orgNameList(orgDefTree, orgNameOrgDefList);
                    if (null != list) {
                        for (OrgDef orgDef : list) {
                            orgNameTreeList.add(orgDef);
                        }
                    }
                }

                this.addOrgList(addList, orgNameTreeList);

                return addList;
            }
            this.addOrgList(addList, userAllOrgList);
            return addList;
        }
    }

    @Override
    public OrgDef getByOrgId(String orgCode) {
        return baseMapper.getByOrgId(orgCode);
    }

    @Override
    public OrgDef getOrgList(String orgCode) {
        return baseMapper.getOrgList(orgCode);
    }

    /**
     * PageHelper.startPage applies to the next query on this thread, so it must stay directly
     * before the mapper call; PageInfo reads the total from the returned list.
     */
    @Override
    public PageResult<OrgDef> oApiOrgList(OrgDefVo orgDefVo) {
        PageHelper.startPage(orgDefVo.getPage(), orgDefVo.getSize());
        List<OrgDef> list = baseMapper.oApiOrgList(orgDefVo);
        PageInfo<OrgDef> pageInfo = new PageInfo<>(list);
        return new PageResult<>(list, pageInfo.getTotal());
    }

    /**
     * Pre-order flattening: A with children B and C, where B has child D, gives A, B, D, C. Relies
     * on childOrgs being non-null, as initChildOrgTree1 sets it.
     */
    public void addOrgList(List<OrgDef> addList, List<OrgDef> list) {
        for (OrgDef orgDef : list) {
            addList.add(orgDef);
            if (!orgDef.getChildOrgs().isEmpty()) {
                addOrgList(addList, orgDef.getChildOrgs());
            }
        }
    }


    /**
     * Returns the node itself when its id is among the matches, otherwise the combined results of
     * its children, or null when nothing below matches. Example: root R with children S and T,
     * matches {S}: R fails, S gives [S], T gives null, so R yields [S] with S's subtree still
     * attached.
     */
    private List<OrgDef> orgNameList(OrgDef orgDefTree, List<OrgDef> orgNameOrgDefList) {
        List<OrgDef> list = new ArrayList<>();
        for (OrgDef orgNameOrgDef : orgNameOrgDefList) {
            if (orgDefTree.getId().equals(orgNameOrgDef.getId())) {
                list.add(orgDefTree);
            }
        }
        if (!list.isEmpty()) {
            return list;
        } else {
            if (null != orgDefTree.getChildOrgs() && !orgDefTree.getChildOrgs().isEmpty()) {
                List<OrgDef> childOrgs = orgDefTree.getChildOrgs();
                List<OrgDef> returnList = new ArrayList<>();
                for (OrgDef def : childOrgs) {
                    List<OrgDef> orgDefs = orgNameList(def, orgNameOrgDefList);
                    if (null != orgDefs) {
                        for (OrgDef orgDef : orgDefs) {
                            returnList.add(orgDef);
                        }
                    }

                }
                if (!returnList.isEmpty()) {
                    return returnList;
                }
            } else {
                return null;
            }
        }
        return null;
    }


    /**
     * One query per node, ordered by org_pos, recursing until a level comes back empty; each
     * visited node gets a non-null, possibly empty, childOrgs list.
     */
    private void initChildOrgTree1(List<OrgDef> orgTreeList) {
        if (null == orgTreeList || orgTreeList.isEmpty()) {
            return;
        }
        for (OrgDef oneOrgDef : orgTreeList) {
            QueryWrapper<OrgDef> wrapper = new QueryWrapper<>();
            wrapper.orderByAsc("org_pos");
            wrapper.eq("parent_org_id", oneOrgDef.getId());
            List<OrgDef> childOrgList = baseMapper.selectList(wrapper);
            oneOrgDef.setChildOrgs(childOrgList);
            initChildOrgTree1(childOrgList);
        }
    }

    @Override
    public OrgDef getOrgByCurCode(OrgDef orgDef) {
        return baseMapper.getOrgByCurCode(orgDef);
    }

    @Override
    public List<OrgDef> excelOrgList(OrgDef orgDef) {
        return baseMapper.excelOrgList(orgDef);
    }

    @Override
    public List<OrgDef> getOrgDefList(OrgDef orgDef) {
        return baseMapper.getOrgDefList(orgDef);
    }

    @Override
    public List<OrgDef> getOrgDefListByParentOrgId(Long parentOrgId) {
        return baseMapper.getOrgDefListByParentOrgId(parentOrgId);
    }

    @Override
    public List<OrgDef> getOrgListByOrgName(OrgDef orgDef) {
        return baseMapper.getOrgListByOrgName(orgDef);
    }



    /**
     * Ids come out in pre-order, each parent before its descendants; a null child list adds
     * nothing.
     */
    private List<Long> parseOrgIdList(List<OrgDef> orgList){
        List<Long> idList = new ArrayList<>();
        if(null == orgList){
            return idList;
        }
        for (OrgDef orgDef : orgList) {
            idList.add(orgDef.getId());
            List<OrgDef> childOrgList = orgDef.getChildOrgs();
            List<Long> childIdList = this.parseOrgIdList(childOrgList);
            idList.addAll(childIdList);
        }
        return idList;
    }


    /**
     * 根据机构编码查询
     */
    @Override
    public OrgDef getOrgDefInfoByOrgCode(String orgCode) {
        QueryWrapper<OrgDef> wrapper = new QueryWrapper<>();
        wrapper.eq("ORG_CODE", orgCode);
        // limit 1 keeps selectOne from failing when several rows share a code; the first row
        // returned is used.
        wrapper.last("limit 1");
        return baseMapper.selectOne(wrapper);
    }



    /**
     * True when an org with this name already exists under the given parent code.
     */
    @Override
    public boolean duplicateName(String deptName, String OrgCode) {
        QueryWrapper<OrgDef> wrapper = new QueryWrapper<>();
        wrapper.eq("CUR_NAME", deptName);
        wrapper.eq("PARENT_ORG_CODE", OrgCode);
        wrapper.last("limit 1");
        baseMapper.selectOne(wrapper);
        return baseMapper.selectOne(wrapper) != null;
    }

    @Override
    public boolean duplicateDefName(String deptName, String orgCode, Long id) {
        QueryWrapper<OrgDef> wrapper = new QueryWrapper<>();
        wrapper.eq("CUR_NAME", deptName);
        // A blank orgCode means a top-level org, matched by PARENT_ORG_CODE IS NULL.
        if (StringUtils.isNotBlank(orgCode)){
            wrapper.eq("PARENT_ORG_CODE", orgCode);
        }else{
            wrapper.isNull("PARENT_ORG_CODE");
        }
        // Excluding the record's own id lets an update keep its current name without matching
        // itself.
        wrapper.ne("ID", id);
        baseMapper.selectOne(wrapper);
        return baseMapper.selectOne(wrapper) != null;
    }

    /**
     * Maps each id from getParentOrgId to its children, kept in org_pos order. Example: A(id 1,
     * parent 0), B(id 2, parent 1), C(id 3, parent 1) with parent ids [0, 1] give {0: [A], 1: [B,
     * C]}; ids 2 and 3 have no key, so leaves look up null. Costs one pass over all rows per
     * parent id.
     */
    private Map<Long,List<OrgDef>> getOrgList() {
        Map<Long,List<OrgDef>> map = new HashMap<>();
        List<Long> longs = orgDefMapper.getParentOrgId();
        QueryWrapper<OrgDef> queryWrapper = new QueryWrapper<>();
        queryWrapper.orderByAsc("org_pos");
        List<OrgDef> list = orgDefMapper.selectList(queryWrapper);
        for(Long l : longs){
            long parentOrgId = l;
            List<OrgDef> valueList = new ArrayList<>();
            for (OrgDef orgDef : list){
                if (orgDef.getParentOrgId().equals(parentOrgId)){
                    valueList.add(orgDef);
                }
            }
            map.put(parentOrgId, valueList);
        }
        return map;
    }

    /**
     * A leaf gets null childOrgs, which the empty check at the top turns into the end of the
     * recursion. An orgSource of ad, sys or third sets a SlotsVo icon of the same name; any other
     * source leaves slots unset.
     */
    private void initChildOrgTree(List<OrgDef> orgTreeList, Map<Long, List<OrgDef>> map) {
        if(null == orgTreeList || orgTreeList.isEmpty()){
            return;
        }
        for (OrgDef oneOrgDef : orgTreeList) {
            List<OrgDef> childOrgList = map.get(oneOrgDef.getId());
            oneOrgDef.setChildOrgs(childOrgList);
            SlotsVo slots = new SlotsVo();
            if(StringUtils.isNotBlank(oneOrgDef.getOrgSource())&&"ad".equals(oneOrgDef.getOrgSource())){
                slots.setIcon("ad");
                oneOrgDef.setSlots(slots);
            }else if(StringUtils.isNotBlank(oneOrgDef.getOrgSource())&&"sys".equals(oneOrgDef.getOrgSource())){
                slots.setIcon("sys");
                oneOrgDef.setSlots(slots);
            }else if(StringUtils.isNotBlank(oneOrgDef.getOrgSource())&&"third".equals(oneOrgDef.getOrgSource())){
                slots.setIcon("third");
                oneOrgDef.setSlots(slots);
            }
            this.initChildOrgTree(childOrgList,map);
        }
    }


    /**
     * Returns the given code followed by ancestor codes, nearest first. The walk stops at a node
     * whose parentOrgId is null, and that node is not added. Example: X(id 3, parent 2), Y(id 2,
     * parent 1), Z(id 1, parent null) gives [X, Y].
     */
    @Override
    public List<String> queryParentOrg(String orgCode) {
        List<String> orgList = new ArrayList<>();
        orgList.add(orgCode);
        OrgDef orgDef = orgDefMapper.getOrgList(orgCode);
        this.queryParent(orgList, orgDef.getParentOrgId());
        return orgList;
    }

    /**
     * The walk also ends when no row has the given id.
     */
    private void queryParent(List<String> orgList, Long parentOrgId) {
        OrgDef orgDef = getById(parentOrgId);
        if(null != orgDef && null != orgDef.getParentOrgId()){
            orgList.add(orgDef.getOrgCode());
            this.queryParent(orgList,orgDef.getParentOrgId());
        }
    }


}
