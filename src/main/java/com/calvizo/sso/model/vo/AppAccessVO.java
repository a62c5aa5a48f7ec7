package com.calvizo.sso.model.vo;

import com.calvizo.common.base.model.vo.ISearchEntityVo;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * APP授权查询参数
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class AppAccessVO extends ISearchEntityVo {
    private static final long serialVersionUID = 1L;

    /**
     * Filters of the app access list: application name and department code.
     */
    private String appName;

    private String orgCode;
}
