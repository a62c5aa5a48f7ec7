/*
 * Paging query parameters for listing users, filtered by user name.
 */
package com.calvizo.sauth.model.vo;

import com.calvizo.common.base.query.PageQueryParam;

import lombok.Data;

@Data
public class UserDevelopVo extends PageQueryParam {

    String queryName; // 用户名查询

    String isAll;

}
