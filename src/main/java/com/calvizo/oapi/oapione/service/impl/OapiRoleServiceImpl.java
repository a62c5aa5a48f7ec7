/*
 * Returns one page of roles, copying each OapiRole into a RoleInfo by matching property names and
 * taking the total from PageHelper's paging of the mapper query.
 */
package com.calvizo.oapi.oapione.service.impl;

import com.github.pagehelper.PageHelper;
import com.github.pagehelper.PageInfo;
import com.calvizo.common.base.query.PageResult;
import com.calvizo.common.base.service.impl.ISearchServiceImpl;
import com.calvizo.oapi.oapione.mapper.OapiRoleMapper;
import com.calvizo.oapi.oapione.model.OapiRole;
import com.calvizo.oapi.oapione.model.vo.RoleInfo;
import com.calvizo.oapi.oapione.service.OapiRoleService;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 角色管理服务实现
 *
 */
@Service
@Transactional
public class OapiRoleServiceImpl extends ISearchServiceImpl<OapiRoleMapper, OapiRole> implements OapiRoleService {

    @Autowired
    private OapiRoleMapper oapiRoleMapper;


    @Override
    public PageResult<RoleInfo> getAssetList(int page, int size) {
        // startPage affects only the next query on this thread, so it must come directly before
        // getPageData.
        PageHelper.startPage(page, size);
        List<OapiRole> list = oapiRoleMapper.getPageData();
        List<RoleInfo> resultList = new ArrayList<>();
        if (null != list) {
            for (OapiRole role : list) {
                RoleInfo info = new RoleInfo();
                BeanUtils.copyProperties(role, info);
                resultList.add(info);
            }
        }
        // PageInfo is built from the mapper's list, not resultList, because only that list carries
        // PageHelper's total row count.
        PageInfo<OapiRole> pageInfo = new PageInfo<OapiRole>(list);
        return new PageResult(resultList, pageInfo.getTotal());
    }
}
