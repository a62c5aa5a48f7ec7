/*
 * Gives each entity service a template paged query. pageQuery builds one QueryWrapper and passes
 * it, in fixed order, through initSelect, the org filter, initQueryParams and doSort. It then runs
 * MyBatis-Plus paging, and initExtInfos enriches the rows of the page. Subclasses override the
 * empty hooks. The same base decodes the current user from the request's user header and reads or
 * updates rows of the system config table by key.
 */
package com.calvizo.common.base.service.impl;

import cn.hutool.core.codec.Base64;
import cn.hutool.core.util.StrUtil;
import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.calvizo.common.base.mapper.ISearchMapper;
import com.calvizo.common.base.model.vo.ISearchEntityVo;
import com.calvizo.common.base.query.PageResult;
import com.calvizo.common.base.service.ISearchService;
import com.calvizo.sauth.mapper.MenuMapper;
import com.calvizo.sauth.model.OrgDef;
import com.calvizo.sauth.model.vo.UserDetailsVo;
import com.calvizo.sys.sysconfig.mapper.SysConfigMapper;
import com.calvizo.sys.sysconfig.model.SysConfig;
import com.calvizo.sys.sysconfig.model.vo.SysConfigVo;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the entity services: the console's paged query with its hooks, the org scope and the system settings.
 */
public abstract class ISearchServiceImpl<M extends ISearchMapper<T>, T> extends ServiceImpl<M, T> implements ISearchService<T> {

    protected Log log = LogFactory.get(getClass());

    @Autowired
    protected SysConfigMapper sysConfigMapper;

    @Autowired
    private MenuMapper menuMapper;

    @Override
    public PageResult<T> pageQuery(UserDetailsVo tokenUser, ISearchEntityVo entityVo) {
        // Conditions are added before sorting and paging, so the count and the page both reflect
        // them. initExtInfos runs after paging and therefore sees only the current page's rows.
        QueryWrapper<T> queryWrapper = new QueryWrapper<>();
        initSelect(queryWrapper);
        initOrgCodeParams(queryWrapper, tokenUser, entityVo);
        initQueryParams(queryWrapper, tokenUser, entityVo);
        doSort(queryWrapper, entityVo);
        // Page numbers start at 1 here, so page 2 with size 10 returns rows 11 to 20.
        Page<T> page = page(new Page<>(entityVo.getPage(), entityVo.getSize()), queryWrapper);
        initExtInfos(page.getRecords(), tokenUser);
        return new PageResult<>(page.getRecords(), page.getTotal());
    }

    /**
     * Empty hook; a subclass can override it to choose the selected columns.
     */
    protected void initSelect(QueryWrapper<T> queryWrapper) {
    }

    /**
     * The org filter is added only when hasOrgParams is Boolean.TRUE; null and false skip it.
     */
    protected void initOrgCodeParams(QueryWrapper<T> queryWrapper, UserDetailsVo tokenUser, ISearchEntityVo entityVo) {
        if (Boolean.TRUE.equals(entityVo.getHasOrgParams())) {
            addOrgCodeParams(queryWrapper, tokenUser);
        }
    }

    protected void initQueryParams(QueryWrapper<T> queryWrapper, UserDetailsVo tokenUser, ISearchEntityVo entityVo) {
    }

    /**
     * 可拼入 ORDER BY 的排序字段：列名或以逗号分隔的列名
     */
    protected static final String SORT_FIELD_REGEX = "^[A-Za-z_][A-Za-z0-9_.]*(\\s*,\\s*[A-Za-z_][A-Za-z0-9_.]*)*$";

    /**
     * The sort field is used as a column name in ORDER BY, so any value that does not match
     * SORT_FIELD_REGEX falls back to defaultSortField. For example, ID, CREATE_TIME passes, but
     * name desc fails because of the space and becomes ID.
     */
    protected void doSort(QueryWrapper<T> queryWrapper, ISearchEntityVo entityVo) {
        if (StringUtils.isBlank(entityVo.getSortField())
                || !entityVo.getSortField().matches(SORT_FIELD_REGEX)) {
            entityVo.setSortField(entityVo.defaultSortField());
        }
        // The defaults are written back into entityVo, so the caller's object afterwards shows the
        // sort that was used.
        if (StringUtils.isBlank(entityVo.getSortType())) {
            entityVo.setSortType(entityVo.defaultSortType());
        }
        // Only the exact text asc sorts ascending; ASC or any other value sorts descending.
        queryWrapper.orderBy(true, "asc".equals(entityVo.getSortType()), entityVo.getSortField());
    }

    /**
     * Empty hook that receives the rows of the fetched page, for filling in extra data.
     */
    protected void initExtInfos(List<T> dataList, UserDetailsVo tokenUser) {
    }

    /**
     * 在queryWrapper 增加 orgCodes查询条件
     *
     * @param queryWrapper from wrapper
     * @param tokenUser    当前用户信息
     */
    protected <K> void addOrgCodeParams(QueryWrapper<K> queryWrapper, UserDetailsVo tokenUser) {
        // With a null wrapper or user, no org condition is added.
        if (null == queryWrapper || null == tokenUser) {
            return;
        }
        // 当询询所有流程信息时 需要根据用户权限，查出下级以及授权组织机构内的用户
        List<String> realOrgCodes = new ArrayList<>();
        // The user's authorised org codes come first, then the user's own org code. For example,
        // authorised 001 and 002 with own code 003 give org_code LIKE '001%' OR org_code LIKE
        // '002%' OR org_code LIKE '003%'.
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
        // When there are no codes at all, no org condition is added.
        if (!realOrgCodes.isEmpty()) {
            List<String> tmpOrgCodes = realOrgCodes;
            // and() puts the OR chain in parentheses, so it cannot loosen the conditions added by
            // the other hooks.
            queryWrapper.and(wrapper -> {
                for (int i = 0; i < tmpOrgCodes.size(); i++) {
                    String orgCode = tmpOrgCodes.get(i);
                    // or() goes between terms only, never before the first one.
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

    /**
     * The current user from the request's user header, with the menu of its current identity.
     */
    protected UserDetailsVo findUserInToken(String accessToken) {
        // getRequestAttributes returns null off a request thread, for example inside the task
        // executor, and an empty UserDetailsVo is returned then.
        ServletRequestAttributes attributes = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
        String user = null == attributes ? null : attributes.getRequest().getHeader("user");
        if (StrUtil.isBlank(user)) {
            return new UserDetailsVo();
        }
        // The user header holds Base64-encoded JSON of the user.
        UserDetailsVo userDetailsVo = JSONObject.parseObject(Base64.decodeStr(user), UserDetailsVo.class);
        // The menu of the current identity is loaded only when the header names one.
        if (null != userDetailsVo.getCurIdenId()) {
            userDetailsVo.setCurIdenMenu(menuMapper.selectById(userDetailsVo.getCurIdenId()));
        }
        return userDetailsVo;
    }

    protected SysConfig sysConfigQuery(String confKey) {
        // limit 1 makes a duplicated key return one row instead of selectOne failing with too many
        // results.
        return sysConfigMapper.selectOne(new QueryWrapper<SysConfig>().eq("CONF_KEY", confKey).last("limit 1"));
    }

    protected List<SysConfig> sysConfigModelList(String confModel) {
        return sysConfigMapper.selectList(new QueryWrapper<SysConfig>().eq("CONF_MODEL", confModel));
    }

    /**
     * These value readers return null when the key has no row, just as when the value itself is
     * null.
     */
    protected String sysConfigValStr(String confKey) {
        SysConfig sysConfig = sysConfigQuery(confKey);
        return null == sysConfig ? null : sysConfig.getValStr();
    }

    protected Boolean sysConfigValBoolean(String confKey) {
        SysConfig sysConfig = sysConfigQuery(confKey);
        return null == sysConfig ? null : sysConfig.getValBoolean();
    }

    /**
     * Returns the stored integer of the setting, or null when no row has that key.
     */
    protected Integer sysConfigValInt(String confKey) {
        SysConfig sysConfig = sysConfigQuery(confKey);
        return null == sysConfig ? null : sysConfig.getValInt();
    }

    /**
     * Only valStr and the modify time are set; MyBatis-Plus skips null fields by default, so the
     * other columns of every row with this key stay as they are. A key with no row updates
     * nothing, and no error is raised.
     */
    protected void sysConfigUpdate(SysConfigVo sysConfigVo) {
        SysConfig sysConfig = new SysConfig();
        sysConfig.setValStr(sysConfigVo.getValStr());
        sysConfig.setModifyTime(new java.sql.Timestamp(System.currentTimeMillis()));
        sysConfigMapper.update(sysConfig, new QueryWrapper<SysConfig>().eq("CONF_KEY", sysConfigVo.getConfKey()));
    }
}
