package com.calvizo.sauth.model;

import com.baomidou.mybatisplus.annotation.TableName;
import com.calvizo.common.base.model.ISearchEntity;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 用户数据权限部门关系表 实体类
 */
@TableName("t_user_org_data_ref")
@Data
@EqualsAndHashCode(callSuper = true)
public class UserOrgDataRef extends ISearchEntity {
    private static final long serialVersionUID = 1L;

    /**
     * Each row links one user to one department whose data the user may see.
     */
    private Long userId;

    private Long orgId;
}
