package com.calvizo.sauth.model.vo;

import lombok.Data;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.List;

/**
 * 部门查询/传输对象
 */
@Data
public class OrgDefVo implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long id;
    private String orgCode;
    private String orgName;
    private String curCode;
    private String curName;
    private String curParentId;
    private Long parentOrgId;
    private String parentOrgCode;
    private String parentOrgName;
    private Integer orgPos;
    private String orgSource;
    private String description;
    private Timestamp createTime;
    private Timestamp modifyTime;
    private Boolean isAll;
    /**
     * Sub-departments, so one object can carry a whole tree.
     */
    private List<OrgDefVo> childOrgs;
    /**
     * Paging defaults: page 1 with 10 rows when the request leaves them out.
     */
    private Integer page = 1;
    private Integer size = 10;
}
