package com.calvizo.sauth.model.vo;

import com.calvizo.common.base.model.vo.ISearchEntityVo;
import com.calvizo.sauth.model.Menu;
import com.calvizo.sauth.model.OrgDef;
import com.calvizo.sauth.model.Role;

import lombok.Data;
import lombok.EqualsAndHashCode;

import java.sql.Timestamp;
import java.util.List;
import java.util.Map;

/**
 * 当前登录用户：由网关放入请求头 user（Base64 的 JSON），也作用户列表的查询参数。
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class UserDetailsVo extends ISearchEntityVo {
    private static final long serialVersionUID = 1L;

    private String userName;
    /**
     * Filled only when the object is used as a query parameter; the gateway header may leave it
     * empty.
     */
    private String userPassword;
    private String userAlias;
    private Long roleId;
    private String roleName;
    private Role role;
    private String orgCode;
    private String orgName;
    private OrgDef orgDef;
    /** 数据权限部门编码 */
    private List<String> authOrgCodes;
    private Integer status;
    private String userSource;
    private String loginSource;
    private Integer isNeedModifyPwd;
    private String email;
    private String phone;
    private String description;
    private Boolean handLock;
    private Timestamp pwdModifyDate;
    private Timestamp lastLoginTime;

    /** 当前身份菜单ID */
    private Long curIdenId;
    private Menu curIdenMenu;
    private Menu defIdenMenu;
    private List<Menu> idenMenuList;
    /** 身份菜单ID → 该身份下的菜单树 */
    private Map<Long, List<Menu>> idenMenuMap;
    /** 身份菜单ID → 该身份的默认主页菜单 */
    private Map<Long, Menu> idenMainMenuMap;
    /** 页面菜单ID → 已授权的按钮key */
    private Map<Long, List<String>> menuButtonMap;

    /**
     * 是否拥有某身份菜单
     */
    public boolean hasIden(Long idenId) {
        // Returns false when no identity list was loaded or no ID was given.
        if (null == idenMenuList || null == idenId) {
            return false;
        }
        for (Menu menu : idenMenuList) {
            // Compares with equals, so two Long objects with the same value match even when they
            // are different instances.
            if (idenId.equals(menu.getId())) {
                return true;
            }
        }
        return false;
    }
}
