/*
 * Stores which organizations a user may see data for, as user-org rows. findAuthOrgIdsByUser reads
 * the org ids back. updateUserOrgAuth deletes all of a user's rows, then inserts one row per
 * requested id found in the given org tree, capped by ServerConfig's user-org auth limit. Each
 * public method runs in a class-level transaction, so a limit error also undoes the delete.
 */
package com.calvizo.sauth.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.calvizo.common.ResultStatus;
import com.calvizo.common.base.service.impl.ISearchServiceImpl;
import com.calvizo.common.exception.ISearchException;
import com.calvizo.config.ServerConfig;
import com.calvizo.sauth.mapper.UserOrgDataRefMapper;
import com.calvizo.sauth.model.OrgDef;
import com.calvizo.sauth.model.UserOrgDataRef;
import com.calvizo.sauth.service.UserOrgDataRefService;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 用户-组织权限关联表管理后台service实现类
 *
 */
@Service
@Transactional
public class UserOrgDataRefServiceImpl extends ISearchServiceImpl<UserOrgDataRefMapper, UserOrgDataRef>
    implements UserOrgDataRefService {

    @Autowired
    private ServerConfig serverConfig;

    @Override
    public List<Long> findAuthOrgIdsByUser(Long userId) {
        // Returns an empty list, never null, when the user has no rows.
        QueryWrapper<UserOrgDataRef> queryWrapper = new QueryWrapper<UserOrgDataRef>();
        queryWrapper.eq("user_id", userId);
        List<UserOrgDataRef> refList = this.baseMapper.selectList(queryWrapper);
        List<Long> orgIdList = new ArrayList<>();
        if (null != refList && !refList.isEmpty()) {
            for (UserOrgDataRef ref : refList) {
                orgIdList.add(ref.getOrgId());
            }
        }
        return orgIdList;
    }

    @Override
    public void updateUserOrgAuth(Long userId, List<Long> orgIdList, List<OrgDef> defTree) {
        // Any failure other than ISearchException is wrapped as SYSTEM_ERR, while ISearchException
        // passes through unchanged so its status reaches the caller.
        try {
            // 先删除关联记录
            QueryWrapper<UserOrgDataRef> wrapper = new QueryWrapper<UserOrgDataRef>();
            wrapper.eq("user_id", userId);
            this.baseMapper.delete(wrapper);
            // The delete runs first, so a null or empty orgIdList or tree clears the user's access
            // rather than leaving it in place.
            if (null == orgIdList || orgIdList.isEmpty()) {
                return;
            }
            if (null == defTree || defTree.isEmpty()) {
                return;
            }
            Timestamp now = new Timestamp(Calendar.getInstance().getTimeInMillis());
            List<Long> selIdList = new ArrayList<>();
            // Only ids that appear somewhere in defTree survive, in tree order; orgIdList [5, 99]
            // with 99 absent from the tree gives [5].
            checkExistIds(selIdList, defTree, orgIdList);
            // The limit counts matched ids, not requested ones. With a limit of 3, four matches
            // throw UO_AUTHREF_OUTMAXNUM, and since the exception leaves the method, the
            // transaction rolls back the delete.
            if (selIdList.size() > serverConfig.getUserOrgAuthNum()) {
                throw new ISearchException(ResultStatus.UO_AUTHREF_OUTMAXNUM);
            }
            for (Long orgId : selIdList) {
                UserOrgDataRef ref = new UserOrgDataRef();
                ref.setUserId(userId);
                ref.setOrgId(orgId);
                ref.setCreateTime(now);
                ref.setModifyTime(now);
                this.baseMapper.insert(ref);
            }
        } catch (ISearchException e) {
            throw e;
        } catch (Exception e) {
            throw new ISearchException(ResultStatus.SYSTEM_ERR, e);
        }
    }

    @Override
    public List<String> queryOrgCodesByUserId(Long id) {
        try {
            return baseMapper.queryOrgCodesByUserId(id);
        } catch (Exception e) {
            // Any lookup error is swallowed and null is returned, so callers must handle null
            // apart from an empty list.
            return null;
        }
    }

    /**
     * Walks the tree depth first, adding a node before its descendants; a node's children are
     * searched even when the node itself is not selected.
     */
    private void checkExistIds(List<Long> selIdList, List<OrgDef> defTree, List<Long> orgIdList) {
        for (OrgDef def : defTree) {
            Long orgId = def.getId();
            if (orgIdList.contains(orgId)) {
                selIdList.add(orgId);
            }
            List<OrgDef> childDefTree = def.getChildOrgs();
            if (null == childDefTree || childDefTree.isEmpty()) {
                continue;
            }
            checkExistIds(selIdList, childDefTree, orgIdList);
        }
    }

    @Deprecated
    private Boolean checkSelDefs(List<OrgDef> selDefList, List<OrgDef> defTree, List<Long> orgIdList) {
        Boolean thisLevelIsAll = true;
        List<OrgDef> thisLevelDefList = new ArrayList<>();
        for (OrgDef def : defTree) {
            if (!orgIdList.contains(def.getId())) {
                // 存在这一级不全选中的，则这一级肯定不要
                thisLevelIsAll = false;
                continue;
            }
            List<OrgDef> childOrgs = def.getChildOrgs();
            if (null != childOrgs && !childOrgs.isEmpty()) {
                Boolean isChildSelAll = checkSelDefs(selDefList, childOrgs, orgIdList);
                if (isChildSelAll) {
                    thisLevelDefList.add(def);
                } else {
                    thisLevelIsAll = false;
                }
            } else {
                // 没有子层则肯定是全选
                thisLevelDefList.add(def);
            }
        }
        if (!thisLevelIsAll) {
            selDefList.addAll(thisLevelDefList);
        }
        return thisLevelIsAll;
    }
}
