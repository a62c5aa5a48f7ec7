package com.calvizo.oapi.oapione.mapper;

import com.calvizo.common.base.mapper.ISearchMapper;
import com.calvizo.oapi.oapione.model.OapiRole;

import java.util.List;

/**
 * 角色管理
 * 
 */
public interface OapiRoleMapper extends ISearchMapper<OapiRole> {

    /**
     * 角色列表
     * @return
     */
    List<OapiRole> getPageData();
}
