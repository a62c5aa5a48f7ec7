package com.calvizo.sauth.model.vo;

import com.calvizo.common.base.model.vo.ISearchEntityVo;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 角色查询参数
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class RoleVo extends ISearchEntityVo {
    private static final long serialVersionUID = 1L;

    /**
     * Role name filter of the role list query.
     */
    private String roleName;
}
