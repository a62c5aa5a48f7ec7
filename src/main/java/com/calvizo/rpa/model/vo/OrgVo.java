/*
 * A department tree node. childrenOrgs nests the child nodes, and parentOrgId points back up to
 * the parent.
 */
package com.calvizo.rpa.model.vo;

import lombok.Data;

import java.util.List;

/**
 * 部门树节点（机器人端）
 */
@Data
public class OrgVo {

    private Long orgId;

    private String orgCode;

    private String orgName;

    private String curName;

    private Long parentOrgId;

    private List<OrgVo> childrenOrgs;
}
