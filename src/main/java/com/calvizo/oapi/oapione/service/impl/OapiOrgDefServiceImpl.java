/*
 * Implements the v1 organisation listing. It pages the organisation table through PageHelper and
 * the mapper's oApiOrgList query, passing a newly built OrgDefVo with no values set by the caller.
 * It returns the rows with the total reported by PageInfo.
 */
package com.calvizo.oapi.oapione.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.github.pagehelper.PageHelper;
import com.github.pagehelper.PageInfo;
import com.calvizo.common.base.query.PageResult;
import com.calvizo.oapi.oapione.mapper.OapiOrgDefMapper;
import com.calvizo.oapi.oapione.model.OapiOrgDef;
import com.calvizo.oapi.oapione.service.OapiOrgDefService;
import com.calvizo.sauth.model.vo.OrgDefVo;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * <p>
 * 机构表 服务实现类
 * </p>
 *
 */
@Service
@Transactional
public class OapiOrgDefServiceImpl extends ServiceImpl<OapiOrgDefMapper, OapiOrgDef> implements OapiOrgDefService {

    @Resource
    private OapiOrgDefMapper oapiOrgDefMapper;
    /**
     * v1/orgs-list Service层
     *
     * @param page
     * @param size
     * @return
     */
    @Override
    public PageResult<OapiOrgDef> oApiOrgList(int page,int size) {
        OrgDefVo orgDefVo = new  OrgDefVo();
        // startPage must come directly before the mapper call, because PageHelper pages only the
        // next query on the thread; building orgDefVo beforehand keeps that order.
        PageHelper.startPage(page, size);
        List<OapiOrgDef> list = oapiOrgDefMapper.oApiOrgList(orgDefVo);
        PageInfo<OapiOrgDef> pageInfo = new PageInfo<>(list);
        return new PageResult<>(list,pageInfo.getTotal());
    }
}
