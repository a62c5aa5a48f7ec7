/*
 * Helper base class that limits a MyBatis-Plus query to the organizations a user may see, by
 * prefix matching on org_code.
 */
package com.calvizo.rpa.message;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.calvizo.sauth.model.OrgDef;
import com.calvizo.sauth.model.vo.UserDetailsVo;

import java.util.ArrayList;
import java.util.List;

/**
 * 部门管理选择框
 ***/
public class DepartmentSelect {

    /**
     * 在queryWrapper 增加 orgCodes查询条件
     *
     * @param queryWrapper from wrapper
     * @param tokenUser    当前用户信息
     */
    protected <K> void addOrgCodeParams(QueryWrapper<K> queryWrapper, UserDetailsVo tokenUser) {
        // A null wrapper or user leaves the query unchanged.
        if (null == queryWrapper || null == tokenUser) {
            return;
        }
        // 当询询所有流程信息时 需要根据用户权限，查出下级以及授权组织机构内的用户
        List<String> realOrgCodes = new ArrayList<>();
        List<String> orgCodes = tokenUser.getAuthOrgCodes();
        if (null == orgCodes) {
            orgCodes = new ArrayList<>();
        }
        realOrgCodes.addAll(orgCodes);
        // 自身的机构代码
        OrgDef orgDef = tokenUser.getOrgDef();
        if (null != orgDef) {
            realOrgCodes.add(orgDef.getOrgCode());
        }
        // With no codes, no condition is added. Otherwise the codes become one ORed group:
        // authorized code 01 and own code 0203 give AND (org_code LIKE '01%' OR org_code LIKE
        // '0203%'), which also matches child codes such as 0105.
        if (!realOrgCodes.isEmpty()) {
            List<String> tmpOrgCodes = realOrgCodes;
            queryWrapper.and(wrapper -> {
                for (int i = 0; i < tmpOrgCodes.size(); i++) {
                    String orgCode = tmpOrgCodes.get(i);
                    if (i != 0) {
                        wrapper.or();
                    }
                    //拼接组织机构
                    wrapper.likeRight("org_code", orgCode);
                }
            });
        }
        return;
    }

}
