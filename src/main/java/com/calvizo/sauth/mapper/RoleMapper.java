/*
 * Declares MyBatis queries for roles and for the users attached to them. They return Role or User
 * lists filtered by a RoleVo, Role or UserOwberVo object, or by explicit name, size and offset
 * arguments.
 */
package com.calvizo.sauth.mapper;

import com.calvizo.common.base.mapper.ISearchMapper;
import com.calvizo.sauth.model.Role;
import com.calvizo.sauth.model.User;
import com.calvizo.sauth.model.vo.RoleVo;
import com.calvizo.sauth.model.vo.UserOwberVo;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface RoleMapper extends ISearchMapper<Role> {

    List<Role> getPageData(RoleVo role);

    List<Role> getRoleListByType(Role role);

    List<Role> getRoleByName(Role role);

    /**
     * 查询角色下的用户
     * @param userOwner
     */
    List<User> owberList(UserOwberVo userOwner);

    /**
     * 获取该角色下的所有用户
     *
     * @param pageOffset 偏移量
     * @param pageSize 每页展示数量
     * @param name 名称
     * @param isAll 是否查询全部
     */
    List<User> developUserList(@Param("name") String name, @Param("size") int pageSize, @Param("offset") int pageOffset,
                               @Param("isAll") Boolean isAll);


    /**
     * Takes the same RoleVo filter as getPageData and likewise returns a plain list rather than an
     * IPage.
     */
    public List<Role> getPageDataCommon(RoleVo role);

}
