/*
 * Returns system server records one page at a time inside a Spring transaction. The paging values
 * from SystemServerVo start PageHelper, the mapper runs the filtered query, and PageInfo supplies
 * the total row count for the PageResult.
 */
package com.calvizo.sys.service.impl;

import com.github.pagehelper.PageHelper;
import com.github.pagehelper.PageInfo;
import com.calvizo.common.base.query.PageResult;
import com.calvizo.common.base.service.impl.ISearchServiceImpl;
import com.calvizo.sys.mapper.SystemServerMapper;
import com.calvizo.sys.model.SystemServer;
import com.calvizo.sys.model.vo.SystemServerVo;
import com.calvizo.sys.service.SystemServerService;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class SystemServerServiceImpl extends ISearchServiceImpl<SystemServerMapper, SystemServer>
        implements SystemServerService{

    @Resource
    private SystemServerMapper systemServerMapper;

    @Override
    public PageResult<SystemServer> getPageData(SystemServerVo serverVo) {
        // The page request only affects the next query on this thread, so nothing may run between
        // this call and getPageData.
        PageHelper.startPage(serverVo.getPage(), serverVo.getSize());
        List<SystemServer> serverList = systemServerMapper.getPageData(serverVo);
        // With page 2 and size 10 and 25 matching rows, serverList holds rows 11 to 20 and
        // getTotal() returns 25.
        PageInfo<SystemServer> pageInfo = new PageInfo<>(serverList);
        return new PageResult<>(serverList, pageInfo.getTotal());
    }
}
