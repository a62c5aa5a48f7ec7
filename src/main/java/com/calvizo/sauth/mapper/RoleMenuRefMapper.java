/*
 * Declares MyBatis queries on the links between roles and menus, built on MyBatis-Plus BaseMapper,
 * which supplies the generic insert, update, delete and select-by-ID for RoleMenuRef. The extra
 * methods count, list and act on links by role ID and menu ID.
 */
package com.calvizo.sauth.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.calvizo.sauth.model.RoleMenuRef;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface RoleMenuRefMapper extends BaseMapper<RoleMenuRef> {
    List<RoleMenuRef> getRoleMenuRefList(@Param("roleId") Long roleId);

    int getRoleMenuRefCount(@Param("menuId") Long menuId, @Param("roleId") Long roleId);

    List<Long> getMenuButton(@Param("menuId") Long menuId);


    void delRoleMenuRef(@Param("id") Long id,@Param("roleId") Long roleId);


    List<RoleMenuRef> getRoleMenuButton(@Param("menuId") Long menuId, @Param("roleId") Long roleId);

    List<RoleMenuRef> getMenuIdByRoleId(Long roleId);

    List<Map<String,Object>> selectMenuByPid(@Param("parentId") Long parentId, @Param("roleId") Long roleId);

    List<RoleMenuRef> queryButRefByRoleId(Long roleId);

    int isAdministrators(@Param("roleId")Long roleId);

    /**
     * Each map in the list holds one result row, keyed by column name or alias.
     */
    List<Map<?, ?>> IdentityCollection(@Param("roleId") Long roleId);
}
