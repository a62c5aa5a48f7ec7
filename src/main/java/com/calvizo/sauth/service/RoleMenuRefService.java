/*
 * Declares access to role-to-menu link rows, built on the MyBatis-Plus IService rather than on the
 * project's search service.
 */
package com.calvizo.sauth.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.calvizo.sauth.model.RoleMenuRef;

import java.util.List;

public interface RoleMenuRefService extends IService<RoleMenuRef> {

    List<RoleMenuRef> getRoleMenuRefList(RoleMenuRef roleMenuRef);

    int getRoleMenuRefCount(Long roleId, Long id);

    List<Long> getMenuButton(Long id);

    /**
     * The arguments come in the order id then roleId, the reverse of getRoleMenuRefCount.
     */
    void delRoleMenuRef(Long id, Long roleId);

    int insertRef(RoleMenuRef check);

    List<RoleMenuRef> getRoleMenuButton(Long id, Long roleId);
}
