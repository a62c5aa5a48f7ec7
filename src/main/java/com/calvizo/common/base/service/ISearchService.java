/*
 * Adds to MyBatis-Plus IService a paged query that takes the current user and the console's query
 * object and returns one page.
 */
package com.calvizo.common.base.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.calvizo.common.base.model.vo.ISearchEntityVo;
import com.calvizo.common.base.query.PageResult;
import com.calvizo.sauth.model.vo.UserDetailsVo;

/**
 * Base of the entity services.
 */
public interface ISearchService<T> extends IService<T> {

    PageResult<T> pageQuery(UserDetailsVo tokenUser, ISearchEntityVo entityVo);
}
