/*
 * Manages users' alert subscriptions, which are rows linking a user id to an alert type id.
 * querUserConfig builds one user's profile: mail settings, the names of the alert types they
 * subscribe to, and identity flags derived from their role's menu references. Managers also get
 * the names of the system-config alerts listed. defaultAlert gives a user their starting
 * subscriptions by inserting one row for each default alert type that their identities may
 * receive.
 */
package com.calvizo.sys.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.calvizo.common.base.service.impl.ISearchServiceImpl;
import com.calvizo.common.util.DateUtils;
import com.calvizo.common.util.SpringUtils;
import com.calvizo.config.i18n.I18nKeyEnums;
import com.calvizo.sauth.mapper.RoleMenuRefMapper;
import com.calvizo.sauth.mapper.UserMapper;
import com.calvizo.sauth.model.Menu;
import com.calvizo.sauth.model.RoleMenuRef;
import com.calvizo.sauth.model.User;
import com.calvizo.sys.mapper.AlertConfMapper;
import com.calvizo.sys.mapper.AlertTypeMapper;
import com.calvizo.sys.model.AlertType;
import com.calvizo.sys.model.AlertsConf;
import com.calvizo.sys.model.vo.AlertConfigAllVo;
import com.calvizo.sys.service.AlertConfService;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * <p>
 * 用户订阅告警表  服务实现类
 * </p>
 *
 */
@Service
public class AlertsConfServiceImpl extends ISearchServiceImpl<AlertConfMapper, AlertsConf> implements AlertConfService {

    @Autowired
    private UserMapper userMapper;
    @Autowired
    private RoleMenuRefMapper roleMenuRefMapper;
    @Autowired
    private AlertTypeMapper alertTypeMapper;
    @Autowired
    private AlertConfMapper alertConfMapper;

    /**
     * 查询单个用户的订阅告警配置
     *
     * @param userId
     * @return
     */
    @Override
    public AlertConfigAllVo querUserConfig(Long userId) {
        // Null is returned for a null id or an unknown user, so callers must check for null.
        AlertConfigAllVo cache = null;
        if (null == userId) {
            return cache;
        }
        User user = userMapper.selectById(userId);
        if (null == user) {
            return cache;
        }
        cache = new AlertConfigAllVo();
        cache.setUserId(userId);
        cache.setIsReceMail(user.getIsReceMail());
        cache.setMail(user.getEmail());
        QueryWrapper<AlertsConf> configWrapper = new QueryWrapper<>();
        configWrapper.eq("USER_ID", userId);
        List<AlertsConf> allConf = baseMapper.selectList(configWrapper);
        for (AlertsConf conf : allConf) {
            // One alert type lookup per subscription; a subscription whose type row no longer
            // exists is skipped.
            AlertType type = alertTypeMapper.selectById(conf.getAlertId());
            if (null != type) {
                // Names starting with "alert" are i18n key suffixes and are localized with the
                // HEAD_VO_STATUS prefix. Any other name is added as stored.
                if (type.getAlertName().startsWith("alert")) {
                    type.setAlertName(SpringUtils.getMessage(I18nKeyEnums.HEAD_VO_STATUS.getKey() + type.getAlertName()));
                    cache.addAlertName(type.getAlertName());
                } else {
                    cache.addAlertName(type.getAlertName());
                }
            }
        }

        //根据角色菜单判断用户的身份
        Long roleId = user.getRoleId();
        //如果用户角色为空，没有去权，直接返回
        if (null != roleId) {
            QueryWrapper<RoleMenuRef> queryWrapper = new QueryWrapper<>();
            queryWrapper.eq("ROLE_ID", roleId);
            // Limits the references to menu ids no greater than Menu.ASPPLY_USER, which are the
            // ones tested as identities below.
            queryWrapper.le("MENU_ID", Menu.ASPPLY_USER);
            List<RoleMenuRef> refList = roleMenuRefMapper.selectList(queryWrapper);
            for (RoleMenuRef ref : refList) {
                Long idenId = ref.getMenuId();
                //角色必须判断，有交集时需要去掉重复通知，根据菜单顺序判断角色
                if (Menu.hasManager(idenId)) {
                    cache.setIsManager(true);
                    cache.addAlertName(SpringUtils.getMessage("vo.status.licenseExceptionNotification"));
                    cache.addAlertName(SpringUtils.getMessage(I18nKeyEnums.HEAD_VO_STATUS.getKey() + I18nKeyEnums.ALERT_AD_SYNC_SUCCESS.getKey()));
                    cache.addAlertName(SpringUtils.getMessage(I18nKeyEnums.HEAD_VO_STATUS.getKey() + I18nKeyEnums.ALERT_AD_SYNC_FAILED.getKey()));
                    cache.addAlertName(SpringUtils.getMessage(I18nKeyEnums.HEAD_VO_STATUS.getKey() + I18nKeyEnums.ALERT_DATA_CLEAR_SUCCESS.getKey()));
                    cache.addAlertName(SpringUtils.getMessage(I18nKeyEnums.HEAD_VO_STATUS.getKey() + I18nKeyEnums.ALERT_DATA_CLEAR_FAILED.getKey()));
                    cache.addAlertName(SpringUtils.getMessage(I18nKeyEnums.HEAD_VO_STATUS.getKey() + I18nKeyEnums.ALERT_AGENT_OFF_LINE.getKey()));
                    continue;
                }
                if (Menu.hasDeveloper(idenId)) {
                    cache.setIsDeveloper(true);
                    continue;
                }
                if (Menu.hasOwner(idenId)) {
                    cache.setIsOwner(true);
                    continue;
                }
                if (Menu.hasApplyUser(idenId)) {
                    cache.setIsApply(true);
                }
            }
        }
        return cache;
    }

    /**
     * 默认添加所有告警（指定告警默认订阅）
     * @param user
     */
    @Override
    public void defaultAlert(User user){
        QueryWrapper<RoleMenuRef> queryWrapperMenu = new QueryWrapper<>();
        queryWrapperMenu.eq("ROLE_ID", user.getRoleId());
        queryWrapperMenu.le("MENU_ID", Menu.ASPPLY_USER);
        List<RoleMenuRef> roleMenuRefList =  roleMenuRefMapper.selectList(queryWrapperMenu);
        List<Long> menuIdList = new ArrayList<>();
        for (RoleMenuRef r:roleMenuRefList){
            menuIdList.add(r.getMenuId());
        }

        //根据菜单ID判断用户的身份
        boolean isManager = menuIdList.contains(Long.valueOf("1"));
        boolean isDeveloper = menuIdList.contains(Long.valueOf("2"));
        boolean isOwner = menuIdList.contains(Long.valueOf("3"));
        boolean isApply = menuIdList.contains(Long.valueOf("4"));

        QueryWrapper<AlertType> typeWrapper= new QueryWrapper<AlertType>();
        //预置告警消息
        typeWrapper.and(wrapper -> {
            if (isManager) {
                wrapper.or().eq("CONT_MANAGER", isManager);
            }
            if (isDeveloper) {
                wrapper.or().eq("CONT_DEVELOPER", isDeveloper);
            }
            if (isOwner) {
                wrapper.or().eq("CONT_OWNER", isOwner);
            }
            if (isApply) {
                wrapper.or().eq("CONT_APPLY", isApply);
            }
        });
        typeWrapper.eq("DEFAULT_ALERT",1);
        List<AlertType> allType = alertTypeMapper.selectList(typeWrapper);
        // One subscription row is inserted per matching type. Nothing here checks for
        // subscriptions the user already has.
        for(AlertType alt : allType){
            AlertsConf alertsConf = new AlertsConf();
            if (alt != null) {
                alertsConf.setAlertId(alt.getId());
            }
            alertsConf.setUserId(user.getId());
            // The create and modify times come from two separate calls.
            alertsConf.setCreateTime(DateUtils.getTimestamp());
            alertsConf.setModifyTime(DateUtils.getTimestamp());
            alertConfMapper.insert(alertsConf);
        }
    }

}
