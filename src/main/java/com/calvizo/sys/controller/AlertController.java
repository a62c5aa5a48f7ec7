/*
 * Provides REST endpoints for the caller's notifications: paging, deleting, clearing, counting
 * unread, and listing alert types with localized labels. Each handler resolves the caller from the
 * accesstoken header through findUserInToken and limits its work to that user's id. The alert-type
 * handler merges base types from AlertService with admin-only types from AlertTypeService. It
 * translates each type with SpringUtils.getMessage and uses alerNameDesc to choose the map keys.
 */
package com.calvizo.sys.controller;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.calvizo.common.ResultVo;
import com.calvizo.common.base.controller.PageController;
import com.calvizo.common.base.query.PageResult;
import com.calvizo.common.operationLog.OperateLog;
import com.calvizo.common.util.SpringUtils;
import com.calvizo.config.i18n.I18nKeyEnums;
import com.calvizo.rpa.model.dto.QueryIdsLongDelDto;
import com.calvizo.rpa.model.vo.AlarmsVo;
import com.calvizo.sauth.model.Menu;
import com.calvizo.sauth.model.vo.UserDetailsVo;
import com.calvizo.sys.model.Alerts;
import com.calvizo.sys.service.AlertService;
import com.calvizo.sys.service.AlertTypeService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Api(tags = "通知相关接口")
@RestController
@RequestMapping("/${apiprefix-sys}/alert")
public class AlertController extends PageController {
    @Autowired
    private AlertService alertService;
    @Autowired
    private AlertTypeService alertTypeService;

    /**
     * 获取分页数据
     */
    @PostMapping
    @ApiOperation(value = "获取告警数据", notes = "获取告警数据")
    public ResultVo<PageResult<Alerts>> getAllLogList(@RequestHeader(value = "accesstoken", required = true) String accessToken, AlarmsVo alarmsVo) {
        log.info("告警管理分页数据：{}", alarmsVo);
        UserDetailsVo userVo = findUserInToken(accessToken);
        // The caller's id replaces any alertUserid sent by the client, so the page only contains
        // the caller's alerts.
        alarmsVo.setAlertUserid(userVo.getId());
        PageResult<Alerts> result = alertService.getPageDate(alarmsVo);
        return ResultVo.ok(result);
    }

    /**
     * 通知单个或者批量删除：参数为对象的id集合
     */
    @PostMapping(value = "/del")
    @ApiOperation(value = "删除通知数据", notes = "删除通知数据")
    @OperateLog(module = OperateLog.Module.NOTICE_MANAGE, type = OperateLog.Type.DELETE)
    public ResultVo<?> delete(@RequestHeader(value = "accesstoken", required = true) String accessToken, @RequestBody List<Long> ids) {
        log.info("删除通知数据：{}", ids);
        // A single deletion logs the id list itself, while several ids log only their count. An
        // empty list takes the batch branch with a count of 0.
        if (ids.size() == 1) {
            addDesc(OperateLog.Desc.DELETE_NOTICE.getDesc(), ids);
        } else {
            addDesc(OperateLog.Desc.BATCH_DELETE_NOTICE.getDesc(), ids.size());
        }
        UserDetailsVo userVo = findUserInToken(accessToken);
        // The delete matches both the ids and ALERT_USERID, so ids that belong to other users are
        // left untouched. An empty list skips the delete entirely, which also avoids an empty IN
        // clause.
        if (CollectionUtils.isNotEmpty(ids)) {
            QueryWrapper<Alerts> queryWrapper = new QueryWrapper<>();
            queryWrapper.in("ID", ids);
            queryWrapper.eq("ALERT_USERID", userVo.getId());
            alertService.remove(queryWrapper);
        }
        return ResultVo.ok();
    }

    /**
     * 清空通知数据：参数为对象的id集合(清空是传为空)
     */
    @PostMapping(value = "/delete")
    @ApiOperation(value = "清空通知数据", notes = "清空通知数据")
    @OperateLog(module = OperateLog.Module.NOTICE_MANAGE, type = OperateLog.Type.DELETE)
    public ResultVo<?> update(@RequestHeader(value = "accesstoken", required = true) String accessToken, @RequestBody QueryIdsLongDelDto queryIdsLongDelDto) {
        Long[] ids = queryIdsLongDelDto.getIds();
        log.info("修改告警状态：{}", ids);
        // The log text tells a clear of selected ids apart from a clear-all request, which arrives
        // as an empty array. ids.length assumes the body carries an array.
        if (ids.length > 0) {
            addDesc(OperateLog.Desc.CLEAR_NOTICE.getDesc(), ids.length);
        } else {
            addDesc(OperateLog.Desc.CLEAR_ALL_NOTICE.getDesc());
        }
        UserDetailsVo userVo = findUserInToken(accessToken);
        Long userId = userVo.getId();
        // The array and the user id are passed on unchanged; alertUpdate decides what an empty
        // array clears.
        alertService.alertUpdate(ids, userId);
        return ResultVo.ok();
    }

    /**
     * 获取未读信息数量
     */
    @GetMapping(value = "count")
    @ApiOperation(value = "获取未读通知数量", notes = "获取未读通知数量")
    public ResultVo<?> getCount(@RequestHeader(value = "accesstoken", required = true) String accessToken) {
        // The count starts at zero, so a token that resolves to no user returns 0 instead of
        // reaching the query.
        Long count = 0l;
        QueryWrapper<Alerts> queryWrapper = new QueryWrapper<>();
        UserDetailsVo userVo = findUserInToken(accessToken);
        if (null == userVo) {
            return ResultVo.ok(count);
        }
        queryWrapper.eq("ALERT_USERID", userVo.getId());
        // Unread means ALERT_STATUS equals the literal "unsent", together with the caller's user
        // id.
        queryWrapper.eq("ALERT_STATUS", "unsent");
        count = alertService.count(queryWrapper);
        return ResultVo.ok(count);
    }

    /**
     * 获取通知类型
     */
    @GetMapping(value = "alert-type")
    @ApiOperation(value = "获取通知类型", notes = "获取通知类型")
    public ResultVo<?> alertType(@RequestHeader(value = "accesstoken", required = true) String accessToken) {
        //获取当前用户
        UserDetailsVo userVo = findUserInToken(accessToken);
        //获取流程、机器人状态更新、版本状态更新通知
        List<String> typeList = alertService.alertType();
        // Admins get license, AD, data-clear and agent-offline types added and always receive a
        // map. Other users see only the base types.
        if (userVo.hasIden(Menu.MANAGERS)) {
            //管理员获取license异常通知
            typeList.add(alertTypeService.queryLicExcName());
            //ad同步成功、ad同步失败
            List<String> adList = alertTypeService.queryAdDataName("adAlert");
            //数据清除成功、数据清除失败
            List<String> dataList = alertTypeService.queryAdDataName("dataAlert");
            //代理离线
            List<String> agentList = alertTypeService.queryAdDataName("agentAlert");
            //处理通知数据
            typeList.addAll(adList);
            typeList.addAll(dataList);
            typeList.addAll(agentList);
            // The map goes from an i18n key to translated text. HashMap keeps only the last value
            // when two entries produce the same key.
            Map<String, Object> map = new HashMap<>();
            for (String alertType : typeList) {
                // Entries that already start with the HEAD_VO_STATUS key are full message keys
                // from AlertTypeService. The map key is the part after that prefix, for example
                // prefix + agentOffLineKey becomes agentOffLineKey mapped to its translation.
                // Unprefixed entries are base types handled in the else branch.
                if (StringUtils.isNotBlank(alertType) && alertType.startsWith(I18nKeyEnums.HEAD_VO_STATUS.getKey())) {
                    String s = alertType;
                    alertType = SpringUtils.getMessage(alertType);
                    // The full string is kept in s, because alertType is overwritten with the
                    // translation before the comparisons. A prefixed entry that matches none of
                    // the six keys is translated but never added.
                    if ((I18nKeyEnums.HEAD_VO_STATUS.getKey() + I18nKeyEnums.ALERT_LICENSE_EXCEPTION_NOTIFICATION.getKey()).equals(s)) {
                        map.put(I18nKeyEnums.ALERT_LICENSE_EXCEPTION_NOTIFICATION.getKey(), alertType);
                    } else if ((I18nKeyEnums.HEAD_VO_STATUS.getKey() + I18nKeyEnums.ALERT_AD_SYNC_SUCCESS.getKey()).equals(s)) {
                        map.put(I18nKeyEnums.ALERT_AD_SYNC_SUCCESS.getKey(), alertType);
                    } else if ((I18nKeyEnums.HEAD_VO_STATUS.getKey() + I18nKeyEnums.ALERT_AD_SYNC_FAILED.getKey()).equals(s)) {
                        map.put(I18nKeyEnums.ALERT_AD_SYNC_FAILED.getKey(), alertType);
                    } else if ((I18nKeyEnums.HEAD_VO_STATUS.getKey() + I18nKeyEnums.ALERT_DATA_CLEAR_SUCCESS.getKey()).equals(s)) {
                        map.put(I18nKeyEnums.ALERT_DATA_CLEAR_SUCCESS.getKey(), alertType);
                    } else if ((I18nKeyEnums.HEAD_VO_STATUS.getKey() + I18nKeyEnums.ALERT_DATA_CLEAR_FAILED.getKey()).equals(s)) {
                        map.put(I18nKeyEnums.ALERT_DATA_CLEAR_FAILED.getKey(), alertType);
                    } else if ((I18nKeyEnums.HEAD_VO_STATUS.getKey() + I18nKeyEnums.ALERT_AGENT_OFF_LINE.getKey()).equals(s)) {
                        map.put(I18nKeyEnums.ALERT_AGENT_OFF_LINE.getKey(), alertType);
                    }
                } else if (StringUtils.isNotBlank(alertType)) {
                    //流程、机器人状态更新、版本状态更新通知数据
                    String s = alerNameDesc(alertType);
                    // Base types are stored bare, so the message key is built by prepending the
                    // prefix. The map key comes from alerNameDesc, which yields null for unlisted
                    // types, and HashMap accepts that null key.
                    alertType = SpringUtils.getMessage(I18nKeyEnums.HEAD_VO_STATUS.getKey() + alertType);
                    map.put(s, alertType);
                }
            }
            return ResultVo.ok(map);
        } else {
            //普通用户只处理流程、机器人状态更新、版本状态更新通知
            if (CollectionUtils.isNotEmpty(typeList)) {
                Map<String, Object> map = new HashMap<>();
                for (String alertType : typeList) {
                    if (StringUtils.isNotBlank(alertType)) {
                        String s = alerNameDesc(alertType);
                        alertType = SpringUtils.getMessage(I18nKeyEnums.HEAD_VO_STATUS.getKey() + alertType);
                        map.put(s, alertType);
                    }
                }
                return ResultVo.ok(map);
            }
        }
        // Only non-admins whose type list is empty reach this line, and they get that empty list.
        return ResultVo.ok(typeList);
    }

    /**
     * 将通知类型转换为对应的国际化key
     * @param alertType 数据
     * @return code
     */
    public String alerNameDesc(String alertType) {
        // The result is the input itself when it equals one of the twelve listed enum keys, and
        // null for any other input. The returned value always equals either the input or null.
        String alertDesc = null;
        if (I18nKeyEnums.ALERT_PROCESS_STATUS_UPDATE.getKey().equals(alertType)) {
            alertDesc =  I18nKeyEnums.ALERT_PROCESS_STATUS_UPDATE.getKey();
        } else if (I18nKeyEnums.ALERT_VERSION_STATUS_UPDATE.getKey().equals(alertType)) {
            alertDesc = I18nKeyEnums.ALERT_VERSION_STATUS_UPDATE.getKey();
        } else if (I18nKeyEnums.ALERT_RUN_FAILED.getKey().equals(alertType)) {
            alertDesc = I18nKeyEnums.ALERT_RUN_FAILED.getKey();
        } else if (I18nKeyEnums.ALERT_SCHEDULING_FAILED.getKey().equals(alertType)) {
            alertDesc = I18nKeyEnums.ALERT_SCHEDULING_FAILED.getKey();
        } else if (I18nKeyEnums.ALERT_RUN_SUCCESS.getKey().equals(alertType)) {
            alertDesc = I18nKeyEnums.ALERT_RUN_SUCCESS.getKey();
        } else if (I18nKeyEnums.ALERT_MANUAL_OPERATION_FAILED.getKey().equals(alertType)) {
            alertDesc = I18nKeyEnums.ALERT_MANUAL_OPERATION_FAILED.getKey();
        } else if (I18nKeyEnums.ALERT_MANUAL_RUN_SUCCESS.getKey().equals(alertType)) {
            alertDesc = I18nKeyEnums.ALERT_MANUAL_RUN_SUCCESS.getKey();
        } else if (I18nKeyEnums.ALERT_AD_SYNC_SUCCESS.getKey().equals(alertType)) {
            alertDesc = I18nKeyEnums.ALERT_AD_SYNC_SUCCESS.getKey();
        } else if (I18nKeyEnums.ALERT_AD_SYNC_FAILED.getKey().equals(alertType)) {
            alertDesc = I18nKeyEnums.ALERT_AD_SYNC_FAILED.getKey();
        } else if (I18nKeyEnums.ALERT_DATA_CLEAR_SUCCESS.getKey().equals(alertType)) {
            alertDesc = I18nKeyEnums.ALERT_DATA_CLEAR_SUCCESS.getKey();
        } else if (I18nKeyEnums.ALERT_DATA_CLEAR_FAILED.getKey().equals(alertType)) {
            alertDesc = I18nKeyEnums.ALERT_DATA_CLEAR_FAILED.getKey();
        } else if (I18nKeyEnums.ALERT_AGENT_OFF_LINE.getKey().equals(alertType)) {
            alertDesc = I18nKeyEnums.ALERT_AGENT_OFF_LINE.getKey();
        }
        return alertDesc;
    }
}
