/*
 * Serves the alert rule settings screens, reading and writing two sources: alert type rows through
 * the inherited baseMapper, and system config rows through the inherited sysConfig helpers and
 * sysConfigMapper. alertType filters alert types by the user's identities, marks the ones the user
 * already subscribes to, and groups them under fixed slot names. The license, AD sync, data
 * cleanup and agent offline rules have no alert type rows of their own: each query method turns
 * one config group into AlertTypeVo objects, and the matching save method writes the choices back
 * to fixed config ids. The save methods find each entry by comparing its alertName with localized
 * message text, so a client must send back the names exactly as the query methods produced them in
 * the same locale.
 */
package com.calvizo.sys.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.calvizo.common.ResultStatus;
import com.calvizo.common.base.service.impl.ISearchServiceImpl;
import com.calvizo.common.util.SpringUtils;
import com.calvizo.config.i18n.I18nKeyEnums;
import com.calvizo.sauth.model.Menu;
import com.calvizo.sauth.model.vo.UserDetailsVo;
import com.calvizo.sys.mapper.AlertTypeMapper;
import com.calvizo.sys.model.AlertType;
import com.calvizo.sys.model.vo.AlertTypeVo;
import com.calvizo.sys.service.AlertTypeService;
import com.calvizo.sys.sysconfig.model.SysConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.BeanUtils;
import org.springframework.stereotype.Service;

/**
 * <p>
 * 告警规则模板表  服务实现类
 * </p>
 *
 */
@Service
public class AlertTypeServiceImpl extends ISearchServiceImpl<AlertTypeMapper, AlertType> implements AlertTypeService {

    /**
     * 查询所有告警规则，以及当前用户是否勾选了对应的规则
     *
     * @param userVo
     * @return Map
     */
    @Override
    public Map<String, Object> alertType(UserDetailsVo userVo) {
        Map<String, Object> map;
        Map<String, Object> mapProc = new HashMap<>();
        Map<String, Object> mapRun = new HashMap<>();
        Map<String, Object> mapAd = new HashMap<>();
        Map<String, Object> mapData = new HashMap<>();
        List<AlertType> all = new ArrayList<>();
        //查询已选的ids
        Long userId = userVo.getId();
        // Ids of the alert types this user already subscribes to; the loop below uses them to mark
        // each type as selected.
        List<Long> selIdList = baseMapper.alertTypeIds(userId);
        //根据用户角色，查询所有分配的告警消息
        boolean isManager = userVo.hasIden(Menu.MANAGERS);
        boolean isDeveloper = userVo.hasIden(Menu.DEVELOPERS);
        boolean isOwner = userVo.hasIden(Menu.OWNERRS);
        boolean isApply = userVo.hasIden(Menu.ASPPLY_USER);

        // The identity conditions are joined by OR, so a type is listed if any of the user's
        // identities may receive it. For example, a manager who is also an owner gets CONT_MANAGER
        // = true OR CONT_OWNER = true. A user with none of the four identities adds no condition,
        // so the query has no filter.
        QueryWrapper<AlertType> typeWrapper = new QueryWrapper();
        if (isManager) {
            typeWrapper.or().eq("CONT_MANAGER", isManager);
        }
        if (isDeveloper) {
            typeWrapper.or().eq("CONT_DEVELOPER", isDeveloper);
        }
        if (isOwner) {
            typeWrapper.or().eq("CONT_OWNER", isOwner);
        }
        if (isApply) {
            typeWrapper.or().eq("CONT_APPLY", isApply);
        }
        all = baseMapper.selectList(typeWrapper);
        map = new HashMap<>();
        mapProc = new HashMap<>();
        mapRun = new HashMap<>();
        mapAd = new HashMap<>();
        mapData = new HashMap<>();
        for (AlertType type : all) {
            // Set before copyProperties so the selected flag is copied onto the VO.
            type.setIsSelected(selIdList.contains(type.getId()));
            AlertTypeVo typeVo = new AlertTypeVo();
            BeanUtils.copyProperties(type, typeVo);
            // The stored alert name is an i18n key suffix. A match puts the VO into a fixed slot,
            // and its display name is looked up as HEAD_VO_STATUS key plus the stored name. The
            // continue is needed because the name is now localized text, which must not be
            // compared with the later keys. Types that match no key are left out, and a second row
            // with the same key overwrites the slot.
            if (I18nKeyEnums.ALERT_PROCESS_STATUS_UPDATE.getKey().equals(typeVo.getAlertName())) {
                typeVo.setAlertName(SpringUtils.getMessage(I18nKeyEnums.HEAD_VO_STATUS.getKey() + typeVo.getAlertName()));
                mapProc.put("proc", typeVo);
                continue;
            }

            if (I18nKeyEnums.ALERT_VERSION_STATUS_UPDATE.getKey().equals(typeVo.getAlertName())) {
                typeVo.setAlertName(SpringUtils.getMessage(I18nKeyEnums.HEAD_VO_STATUS.getKey() + typeVo.getAlertName()));
                mapProc.put("procVer", typeVo);
                continue;
            }

            if (I18nKeyEnums.ALERT_RUN_FAILED.getKey().equals(typeVo.getAlertName())) {
                typeVo.setAlertName(SpringUtils.getMessage(I18nKeyEnums.HEAD_VO_STATUS.getKey() + typeVo.getAlertName()));
                mapRun.put("runFail", typeVo);
                continue;
            }

            if (I18nKeyEnums.ALERT_RUN_SUCCESS.getKey().equals(typeVo.getAlertName())) {
                typeVo.setAlertName(SpringUtils.getMessage(I18nKeyEnums.HEAD_VO_STATUS.getKey() + typeVo.getAlertName()));
                mapRun.put("runSucc", typeVo);
                continue;
            }

            if (I18nKeyEnums.ALERT_SCHEDULING_FAILED.getKey().equals(typeVo.getAlertName())) {
                typeVo.setAlertName(SpringUtils.getMessage(I18nKeyEnums.HEAD_VO_STATUS.getKey() + typeVo.getAlertName()));
                mapRun.put("runSch", typeVo);
                continue;
            }

            if (I18nKeyEnums.ALERT_MANUAL_OPERATION_FAILED.getKey().equals(typeVo.getAlertName())) {
                typeVo.setAlertName(SpringUtils.getMessage(I18nKeyEnums.HEAD_VO_STATUS.getKey() + typeVo.getAlertName()));
                mapRun.put("runHandFail", typeVo);
                continue;
            }

            if (I18nKeyEnums.ALERT_MANUAL_RUN_SUCCESS.getKey().equals(typeVo.getAlertName())) {
                typeVo.setAlertName(SpringUtils.getMessage(I18nKeyEnums.HEAD_VO_STATUS.getKey() + typeVo.getAlertName()));
                mapRun.put("runHandSucc", typeVo);
                continue;
            }
        }
        // Result shape is {"proc": {proc, procVer}, "run": {runFail, runSucc, runSch, runHandFail,
        // runHandSucc}}. A slot with no matching row is absent, not null.
        map.put("proc", mapProc);
        map.put("run", mapRun);
        return map;
    }

    /**
     * 查询licence异常通知时的名称
     *
     * @return
     */
    @Override
    public String queryLicExcName() {
        // Uses the configured name when an excAlerts config row exists; otherwise falls back to
        // the fixed ResultStatus message.
        SysConfig config = sysConfigQuery("excAlerts");
        if (null != config) {
            return config.getConfName();
        }
        return ResultStatus.ALERT_LICENSE_EXCEPTION_NOTIFICATION.getMsg();
    }

    /**
     * 查询两个Licence相关告警到期天数告警规则类型
     * 1. licence异常通知
     * 2.licence到期提醒
     *
     * @return
     */
    @Override
    public List<AlertTypeVo> queryLicTypes() {
        List<AlertTypeVo> typeVoList = new ArrayList<>();
        // The licExc config group holds the two license rules. A null group gives an empty list
        // rather than null.
        List<SysConfig> licConfigList = sysConfigModelList("licExc");
        if (null == licConfigList) {
            return typeVoList;
        }
        AlertTypeVo licExcType = null;
        AlertTypeVo licExiryDayType = null;
        // Every config becomes a manager-only warn rule, but only the excAlerts and expiryDays
        // keys are kept, and the last row for each key wins. The output order is fixed: exception
        // notice first, then expiry reminder.
        for (SysConfig sysConfig : licConfigList) {
            AlertTypeVo typeVo = new AlertTypeVo();
            typeVo.setAlertName(sysConfig.getConfName());
            typeVo.setAlertLevel("warn");
            typeVo.setContManager(true);
            typeVo.setContApply(false);
            typeVo.setContDeveloper(false);
            typeVo.setContOwner(false);
            if ("excAlerts".equals(sysConfig.getConfKey())) {
                Boolean isSel = sysConfig.getValBoolean();
                typeVo.setIsSelected(isSel);
                licExcType = typeVo;
            }
            // The expiry reminder carries its day count in paramMap under "expiryDays" and shows
            // no checkbox. saveLicConf reads the same key back.
            if ("expiryDays".equals(sysConfig.getConfKey())) {
                Integer exiryDay = sysConfig.getValInt();
                Map<String, Object> exiryDayParam = new HashMap<>();
                exiryDayParam.put("expiryDays", exiryDay);
                typeVo.setParamMap(exiryDayParam);
                typeVo.setHasCheckBox(false);
                licExiryDayType = typeVo;
            }
        }
        if (null != licExcType) {
            typeVoList.add(licExcType);
        }
        if (null != licExiryDayType) {
            typeVoList.add(licExiryDayType);
        }
        return typeVoList;
    }

    /**
     * 保存Licence相关告警到期天数告警规则类型
     * 1. licence异常通知
     * 2.licence到期提醒
     *
     * @param licTypeList
     */
    @Override
    public void saveLicConf(List<AlertTypeVo> licTypeList) {
        // Each entity holds only an id and one value. It is reused for every matching entry, so a
        // later duplicate entry overwrites the earlier update.
        SysConfig licExcType = new SysConfig();
        SysConfig licExiryDayType = new SysConfig();
        for (AlertTypeVo list : licTypeList) {
            // Matched by localized text, so config ids 13 and 14 are only written when the
            // client's name equals the message in the current locale. A null list or a null
            // alertName throws NullPointerException.
            if (list.getAlertName().equals(SpringUtils.getMessage("vo.status.license_exception_notification"))) {
                licExcType.setId(13L);
                licExcType.setValBoolean(list.getIsSelected());
                sysConfigMapper.updateById(licExcType);
            }
            if (list.getAlertName().equals(SpringUtils.getMessage("vo.status.License_expiration_reminder_days"))) {
                licExiryDayType.setId(14L);
                // Without a paramMap, the update for id 14 is still sent but the day count is not
                // set. A value that is not an Integer fails the cast.
                if (list.getParamMap() != null) {
                    licExiryDayType.setValInt((Integer) list.getParamMap().get("expiryDays"));
                }
                sysConfigMapper.updateById(licExiryDayType);
            }
        }
    }

    /**
     * 查询AD信息同步告警规则类型
     * 1. AD信息同步成功
     * 2.AD信息同步失败
     *
     * @return
     */
    @Override
    public List<AlertTypeVo> queryAdTypes() {
        List<AlertTypeVo> typeVoList = new ArrayList<>();
        // Unlike queryLicTypes, every row in the adAlert group is returned. A key other than
        // adAlertSucc or adAlertFail keeps a null alert level.
        List<SysConfig> licConfigList = sysConfigModelList("adAlert");
        if (null == licConfigList) {
            return typeVoList;
        }
        for (SysConfig sysConfig : licConfigList) {
            AlertTypeVo typeVo = new AlertTypeVo();
            typeVo.setAlertName(sysConfig.getConfName());
            if ("adAlertSucc".equals(sysConfig.getConfKey())) {
                typeVo.setAlertLevel("info");
            }
            if ("adAlertFail".equals(sysConfig.getConfKey())) {
                typeVo.setAlertLevel("error");
            }
            // A name that starts with the HEAD_VO_STATUS key prefix is a message key and is shown
            // localized; any other name is shown as stored.
            if (StringUtils.isNotBlank(sysConfig.getConfName()) && sysConfig.getConfName().startsWith(I18nKeyEnums.HEAD_VO_STATUS.getKey())){
                typeVo.setAlertName(SpringUtils.getMessage(sysConfig.getConfName()));
            }
            typeVo.setContManager(true);
            typeVo.setContApply(false);
            typeVo.setContDeveloper(false);
            typeVo.setContOwner(false);
            Boolean isSel = sysConfig.getValBoolean();
            typeVo.setIsSelected(isSel);
            typeVoList.add(typeVo);
        }
        return typeVoList;
    }

    /**
     * 查询数据清理告警规则类型
     * 1.数据清理成功
     * 2.数据清理失败
     *
     * @return
     */
    @Override
    public List<AlertTypeVo> queryDataTypes() {
        List<AlertTypeVo> typeVoList = new ArrayList<>();
        // Same conversion as queryAdTypes, applied to the dataAlert group: info for success, error
        // for failure.
        List<SysConfig> licConfigList = sysConfigModelList("dataAlert");
        if (null == licConfigList) {
            return typeVoList;
        }
        for (SysConfig sysConfig : licConfigList) {
            AlertTypeVo typeVo = new AlertTypeVo();
            typeVo.setAlertName(sysConfig.getConfName());
            if ("dataAlertSucc".equals(sysConfig.getConfKey())) {
                typeVo.setAlertLevel("info");
            }
            if ("dataAlertFail".equals(sysConfig.getConfKey())) {
                typeVo.setAlertLevel("error");
            }
            if (StringUtils.isNotBlank(sysConfig.getConfName()) && sysConfig.getConfName().startsWith(I18nKeyEnums.HEAD_VO_STATUS.getKey())){
                typeVo.setAlertName(SpringUtils.getMessage(sysConfig.getConfName()));
            }
            typeVo.setContManager(true);
            typeVo.setContApply(false);
            typeVo.setContDeveloper(false);
            typeVo.setContOwner(false);
            Boolean isSel = sysConfig.getValBoolean();
            typeVo.setIsSelected(isSel);
            typeVoList.add(typeVo);
        }
        return typeVoList;
    }

    /**
     * 查询agent下线告警规则类型
     * 1.agent下线
     *
     * @return
     */
    @Override
    public List<AlertTypeVo> queryAgentTypes() {
        List<AlertTypeVo> typeVoList = new ArrayList<>();
        // Every agentAlert row becomes a manager-only rule at error level, with its selection
        // taken from the stored boolean.
        List<SysConfig> configList = sysConfigModelList("agentAlert");
        if (null == configList) {
            return typeVoList;
        }
        for (SysConfig sysConfig : configList) {
            AlertTypeVo typeVo = new AlertTypeVo();
            typeVo.setAlertName(sysConfig.getConfName());
            if (StringUtils.isNotBlank(sysConfig.getConfName()) && sysConfig.getConfName().startsWith(I18nKeyEnums.HEAD_VO_STATUS.getKey())){
                typeVo.setAlertName(SpringUtils.getMessage(sysConfig.getConfName()));
            }
            typeVo.setAlertLevel("error");
            typeVo.setContManager(true);
            typeVo.setContApply(false);
            typeVo.setContDeveloper(false);
            typeVo.setContOwner(false);
            Boolean isSel = sysConfig.getValBoolean();
            typeVo.setIsSelected(isSel);
            typeVoList.add(typeVo);
        }
        return typeVoList;
    }

    /**
     * 保存AD信息同步告警相关规则类型
     * 1. AD信息同步成功
     * 2.AD信息同步失败
     *
     * @param adTypeList
     */
    @Override
    public void saveAdConf(List<AlertTypeVo> adTypeList) {
        // A null or empty list writes nothing.
        if (CollectionUtils.isNotEmpty(adTypeList)) {
            SysConfig adSuccType = new SysConfig();
            SysConfig adFailType = new SysConfig();
            for (AlertTypeVo list : adTypeList) {
                // Matches the text queryAdTypes shows for a name stored as the prefixed AD sync
                // key, then writes only the selected flag to the fixed AD config id.
                if (list.getAlertName().equals(SpringUtils.getMessage(I18nKeyEnums.HEAD_VO_STATUS.getKey() + I18nKeyEnums.ALERT_AD_SYNC_SUCCESS.getKey()))) {
                    adSuccType.setId(SysConfig.AD_SUCC_ID);
                    adSuccType.setValBoolean(list.getIsSelected());
                    sysConfigMapper.updateById(adSuccType);
                }
                if (list.getAlertName().equals(SpringUtils.getMessage(I18nKeyEnums.HEAD_VO_STATUS.getKey() + I18nKeyEnums.ALERT_AD_SYNC_FAILED.getKey()))) {
                    adFailType.setId(SysConfig.AD_FAIL_ID);
                    adFailType.setValBoolean(list.getIsSelected());
                    sysConfigMapper.updateById(adFailType);
                }
            }
        }
    }

    /**
     * 保存数据清理告警
     * 1.数据清理成功
     * 2.数据清理失败
     *
     * @param dataTypeList
     */
    @Override
    public void saveDataConf(List<AlertTypeVo> dataTypeList) {
        if (CollectionUtils.isNotEmpty(dataTypeList)) {
            SysConfig dataSuccType = new SysConfig();
            SysConfig dataFailType = new SysConfig();
            for (AlertTypeVo list : dataTypeList) {
                // Same matching as saveAdConf, using the data cleanup success and failure keys and
                // their fixed config ids.
                if (list.getAlertName().equals(SpringUtils.getMessage(I18nKeyEnums.HEAD_VO_STATUS.getKey() + I18nKeyEnums.ALERT_DATA_CLEAR_SUCCESS.getKey()))) {
                    dataSuccType.setId(SysConfig.DATA_SUCC_ID);
                    dataSuccType.setValBoolean(list.getIsSelected());
                    sysConfigMapper.updateById(dataSuccType);
                }
                if (list.getAlertName().equals(SpringUtils.getMessage(I18nKeyEnums.HEAD_VO_STATUS.getKey() + I18nKeyEnums.ALERT_DATA_CLEAR_FAILED.getKey()))) {
                    dataFailType.setId(SysConfig.DATA_FAIL_ID);
                    dataFailType.setValBoolean(list.getIsSelected());
                    sysConfigMapper.updateById(dataFailType);
                }
            }
        }
    }

    /**
     * 保存agent下线
     *
     * @param agentTypeList
     */
    @Override
    public void saveAgentConf(List<AlertTypeVo> agentTypeList) {
        if (CollectionUtils.isNotEmpty(agentTypeList)) {
            SysConfig dataSuccType = new SysConfig();
            for (AlertTypeVo list : agentTypeList) {
                // Only the agent offline entry is recognized; any other name is ignored.
                if (list.getAlertName().equals(SpringUtils.getMessage(I18nKeyEnums.HEAD_VO_STATUS.getKey() + I18nKeyEnums.ALERT_AGENT_OFF_LINE.getKey()))) {
                    dataSuccType.setId(SysConfig.AGENT_OFF_LINE_ID);
                    dataSuccType.setValBoolean(list.getIsSelected());
                    sysConfigMapper.updateById(dataSuccType);
                }
            }
        }
    }

    /**
     * 按配置模块查询所有配置名称，无配置时返回null
     *
     * @param adAlert
     * @return
     */
    @Override
    public List<String> queryAdDataName(String adAlert) {
        // The argument is a conf_model value. It returns that group's config names in row order,
        // or null when the group has no rows.
        List<SysConfig> sysConfigs = sysConfigMapper.selectList(new QueryWrapper<SysConfig>().eq("conf_model", adAlert));
        if (CollectionUtils.isNotEmpty(sysConfigs)) {
            List<String> list = new ArrayList<>();
            for (SysConfig config : sysConfigs) {
                list.add(config.getConfName());
            }
            return list;
        }
        return null;
    }
}
