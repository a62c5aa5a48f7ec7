/*
 * Declares user account operations on top of the generic User search service: lookup by name or
 * id, login bookkeeping, paged listings, licence binding, profile updates and an AD authentication
 * check against an HTTP request.
 */
package com.calvizo.sauth.service;

import com.calvizo.common.base.query.PageResult;
import com.calvizo.common.base.service.ISearchService;
import com.calvizo.sauth.model.OrgDef;
import com.calvizo.sauth.model.User;
import com.calvizo.sauth.model.vo.UserDetailsVo;
import com.calvizo.sauth.model.vo.UserInfoVo;
import com.calvizo.sauth.model.vo.UserOwberVo;
import com.calvizo.sso.model.AppAccess;
import com.calvizo.sys.sysconfig.model.SysConfig;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

public interface UserService extends ISearchService<User> {

    UserDetailsVo findUserByUsername(String username);

    UserDetailsVo getUserInfo(String userName);

    AppAccess getAppAccess(String appCode);

    void updateLoginInfos(String username, Long loginNum);

    List<User> getUserByRoleIdOrOrgCode(User user);

    User getByUserName(String userName);

    SysConfig queryPwdSysConfig();

    /**
     * Takes a UserOwberVo, whose page, size and offset fields carry the paging.
     */
    PageResult<User> owberList(UserOwberVo userOwberVo);

    List<User> getAutoUnlockId();

    List<User> getExpiryStatus();

    /**
     * isAll is a Boolean here, while UserDevelopVo holds it as a String.
     */
    PageResult<User> developUserList(String queryName, int page, int size, Boolean isAll);

    User getUserByUserId(Long userId);

    /**
     * bindLicense and modifyUserInfo share one signature: the user entity, its details view and an
     * organisation.
     */
    void bindLicense(User user, UserDetailsVo userDetailsVo, OrgDef orgDef);

    UserInfoVo getUserAllInfo(Long upUserId);

    void modifyUserInfo(User user, UserDetailsVo userDetailsVo, OrgDef orgDef);

    boolean isAdAuthSuccess(String username, HttpServletRequest request);
}
