package com.calvizo.oapi.oapione.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.calvizo.common.base.query.PageResult;
import com.calvizo.oapi.oapione.model.OapiOrgDef;

/**
 * <p>
 * 机构表 服务类
 * </p>
 *
 */
public interface OapiOrgDefService extends IService<OapiOrgDef> {

    /**
     * v1/orgs-list Service层
     *
     * @param page
     * @param size
     * @return
     */
    PageResult<OapiOrgDef> oApiOrgList(int page, int size);
}
