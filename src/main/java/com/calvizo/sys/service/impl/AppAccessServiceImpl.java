/*
 * Looks up app access records by an access key and secret key pair, and returns filtered, paged
 * lists of them. Every public method runs in a Spring transaction because of the class-level
 * annotation. The single lookup builds a MyBatis-Plus condition for the inherited base mapper,
 * while the paged list uses PageHelper around the injected mapper's custom query.
 */
package com.calvizo.sys.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.github.pagehelper.PageHelper;
import com.github.pagehelper.PageInfo;
import com.calvizo.common.base.query.PageResult;
import com.calvizo.common.base.service.impl.ISearchServiceImpl;
import com.calvizo.sso.model.AppAccess;
import com.calvizo.sso.model.vo.AppAccessVO;
import com.calvizo.sys.mapper.AppAccessMapper;
import com.calvizo.sys.service.AppAccessService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class AppAccessServiceImpl extends ISearchServiceImpl<AppAccessMapper, AppAccess> implements AppAccessService {

    @Autowired
    private AppAccessMapper appAccessMapper;

    @Override
    public AppAccess findAccessByKey(String accessKey, String secretKey) {
        QueryWrapper queryWrapper = new QueryWrapper();
        queryWrapper.eq("ACCESS_KEY", accessKey);
        queryWrapper.eq("SECRET_KEY", secretKey);
        // The raw LIMIT 1 suffix caps the result at one row, so selectOne does not fail when
        // several rows share the same key pair.
        queryWrapper.last("LIMIT 1");
        return super.baseMapper.selectOne(queryWrapper);
    }

    /**
     * 通过分页查询
     *
     * @param appAccessVO 查询及分页条件
     * @return 分页结果
     */
    @Override
    public PageResult<AppAccess> appAccessList(AppAccessVO appAccessVO) {
        // PageHelper holds the page request on the current thread and applies it only to the next
        // query, so this call must stay directly before getAppAccessList.
        PageHelper.startPage(appAccessVO.getPage(), appAccessVO.getSize());
        List<AppAccess> list = appAccessMapper.getAppAccessList(appAccessVO);
        // PageInfo takes the total from the paged list PageHelper returned, so the total counts
        // all matching rows, not just this page.
        PageInfo<AppAccess> pageInfo = new PageInfo<>(list);
        return new PageResult<AppAccess>(list, pageInfo.getTotal());
    }
}
