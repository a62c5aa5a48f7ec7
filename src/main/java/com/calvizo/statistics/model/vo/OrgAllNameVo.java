/*
 * Serializable department view with code, short name and full name, the same three fields as
 * OrgDefDto.
 */
package com.calvizo.statistics.model.vo;

import java.io.Serializable;

import lombok.Data;

@Data
public class OrgAllNameVo implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * 部门ID
     */
    private String orgCode;
    /**
     * 部门短名称
     */
    private String orgName;
    /**
     * 部门全名称
     */
    private String fullOrgName;
}
