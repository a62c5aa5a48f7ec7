/*
 * Holds a department code with its short and full names; Lombok generates accessors and equality.
 */
package com.calvizo.statistics.model.dto;

import lombok.Data;

@Data
public class OrgDefDto {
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
