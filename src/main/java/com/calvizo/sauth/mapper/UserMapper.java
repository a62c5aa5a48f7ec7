/*
 * Declares MyBatis queries for users: single lookups by ID or user name, lists of user IDs by
 * identity and org, and paged owner and developer searches. The paged methods take a MyBatis-Plus
 * Page first and return an IPage.
 */
package com.calvizo.sauth.mapper;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.calvizo.common.base.mapper.ISearchMapper;
import com.calvizo.sauth.model.User;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.springframework.stereotype.Repository;

/**
 * <p>
 *   用户表 映射层。
 * </p>
 *
 */
@Mapper
@Repository
public interface UserMapper extends ISearchMapper<User> {
    /**
     * The SQL is inline here rather than in mapper XML. MyBatis returns null when no row matches
     * and throws if more than one row does.
     */
    @Select("select * from t_user where id = #{userId}")
    public User findUserById(@Param("userId") Integer userId);

    List<User> getUserByRoleIdOrOrgCode(User user);

    User getByUserName(@Param("userName") String userName);

    List<User> getAutoUnlockId();

    List<User> getExpiryStatus();

    /**
     * The filter map is bound as paramsMap, so the statement reads its entries as paramsMap.key.
     * By contrast, ownerGetByUser passes its map without that name.
     */
    IPage<User> ownerByUser(Page<User> iPage, @Param("paramsMap") Map<String, Object> userOwner);

    IPage<User> ownerGetByUser(Page<User> iPage, Map<String, Object> userOwner);




    List<Long> queryUidByIdenId(@Param("idenId")Long idenId);

    List<Long> queryUidByIdenIdAndAgentOrg(@Param("idenId")Long idenId, @Param("orgCode") String orgCode);

    IPage<User> devByUser(@Param("page")Page<User> iPage, @Param("paramsMap")Map<String, Object> userOwner);

    User getUserByUserId(Long createMemberId);
}
