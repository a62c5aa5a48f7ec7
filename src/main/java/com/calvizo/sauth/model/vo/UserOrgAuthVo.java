package com.calvizo.sauth.model.vo;

import lombok.Data;

import java.io.Serializable;
import java.util.List;

/**
 * 用户数据权限部门
 */
@Data
public class UserOrgAuthVo implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long userId;

    /**
     * A list despite the singular name: every department ID granted to userId.
     */
    private List<Long> orgId;
}
