package com.calvizo.oapi.oapione.mapper;

import com.calvizo.common.base.mapper.ISearchMapper;
import com.calvizo.oapi.oapione.model.OapiUser;

import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * 用户管理
 * 
 */
@Repository
public interface OapiUserMapper extends ISearchMapper<OapiUser> {

    /**
     * 用户列表
     * @param sysUser
     * @return
     */
    List<OapiUser> getPageData(OapiUser sysUser);
}
