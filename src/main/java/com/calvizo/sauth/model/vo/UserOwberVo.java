/*
 * Query parameters for a paged user list, optionally scoped to one organisation.
 */
package com.calvizo.sauth.model.vo;

import lombok.Data;

@Data
public class UserOwberVo {

    String queryName; // 用户名称查询

    Boolean orgFlag; // 是否显示组织支持,true需要组织且登陆人是全局用户显示组织信息,false显示所有用户信息

    // 组织下所有用户
    String isAll;
    String orgCode;

    // 分页参数
    int page;
    int size;
    int offset;

}
