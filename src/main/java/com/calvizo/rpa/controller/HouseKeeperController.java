/*
 * Manages desktop-housekeeper client records. A client reports itself through /add and refreshes
 * its IP and agent list through /heart. Users page, rename or delete records through /list,
 * /upname and /del, while /save edits one agent's connection and login settings. Handlers resolve
 * the caller from the accesstoken header with findUserInToken and delegate persistence to
 * HouseKeeperService or CdaAgentService. /heart only updates a record already found for the
 * caller's user name and device code. Rename and delete are allowed only for the user named admin
 * or the user whose name is stored on the record. Handler bodies run inside a catch-all that turns
 * any exception into the generic ResultVo.error.
 */
package com.calvizo.rpa.controller;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.calvizo.common.ResultStatus;
import com.calvizo.common.ResultVo;
import com.calvizo.common.base.controller.PageController;
import com.calvizo.common.base.query.PageResult;
import com.calvizo.common.operationLog.OperateLog;
import com.calvizo.common.util.SecretUtil;
import com.calvizo.rpa.model.CdaAgent;
import com.calvizo.rpa.model.HouseKeeper;
import com.calvizo.rpa.model.vo.CdaAgentVo;
import com.calvizo.rpa.model.vo.HouseKeeperVo;
import com.calvizo.rpa.model.vo.QueryIdVo;
import com.calvizo.rpa.service.CdaAgentService;
import com.calvizo.rpa.service.HouseKeeperService;
import com.calvizo.sauth.model.vo.UserDetailsVo;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.sql.Timestamp;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Api(tags = "桌面管家")
@RestController
@RequestMapping("/${apiprefix-rpa}/hk")
public class HouseKeeperController extends PageController {

    /**
     * CdaAgentService is used only by /save; the other endpoints go through houseKeeperService.
     */
    @Autowired
    private CdaAgentService cdaAgentService;
    @Autowired
    private HouseKeeperService houseKeeperService;

    @PostMapping("/list")
    @ApiOperation(value = "桌面管家列表", notes = "桌面管家列表")
    public ResultVo<PageResult<?>> getHouseKeeperList(@RequestHeader("accesstoken") String accessToken,
                                                      @RequestBody HouseKeeperVo hkVo) {
        try {
            UserDetailsVo tokenUser = findUserInToken(accessToken);
            // A token that resolves to no user ends the request with TOKEN_NOT_EXITS before any
            // query runs.
            if (null == tokenUser) {
                return ResultVo.error(ResultStatus.TOKEN_NOT_EXITS);
            }
            PageResult<HouseKeeper> result = houseKeeperService.pageQuery(tokenUser, hkVo);
            return ResultVo.ok(result);
        } catch (Exception e) {
            // Any failure in the paged query is logged and reported as the generic error.
            log.warn(e);
            return ResultVo.error();
        }
    }

    /**
     * 桌面管家注册
     *
     * @param accessToken
     * @return
     */
    @PostMapping("/add")
    @ApiOperation(value = "桌面管家注册信息入库", notes = "桌面管家注册信息入库")
    public ResultVo<PageResult<?>> procVerModify(@RequestHeader("accesstoken") String accessToken,
                                                 @RequestBody Map<String, Object> map) {
        try {
            // The body is a loose map with snake_case keys sent by the client, copied field by
            // field into a HouseKeeperVo.
            HouseKeeperVo houseKeeperVo = new HouseKeeperVo();
            houseKeeperVo.setDeviceCode(MapUtils.getString(map, "device_code"));
            houseKeeperVo.setWinUserName(MapUtils.getString(map, "win_user_name"));
            houseKeeperVo.setDeviceIp(MapUtils.getString(map, "device_ip"));
            // client_time must be a decimal long. A missing or non-numeric value makes
            // Long.parseLong throw, and the catch turns that into the generic error, even before
            // the device code is checked.
            houseKeeperVo.setClientTime(Long.parseLong(MapUtils.getString(map, "client_time")));
            UserDetailsVo userVo = findUserInToken(accessToken);
            // Heartbeats later find the record by this code together with the user name, so a
            // blank code is refused with MACHINE_CODE_NOT_EMPTY before anything is written.
            if (StringUtils.isBlank(houseKeeperVo.getDeviceCode())) {
                return ResultVo.error(ResultStatus.MACHINE_CODE_NOT_EMPTY);
            }
            // The service receives the token user and the filled VO, and decides there how the row
            // is written.
            houseKeeperService.updateHouseKeeper(userVo, houseKeeperVo);
            return ResultVo.ok();
        } catch (Exception e) {
            return ResultVo.error();
        }
    }

    /**
     * 桌面心跳信息
     *
     * @param accessToken
     * @param map
     * @return
     */
    @PostMapping("/heart")
    @ApiOperation(value = "桌面心跳信息", notes = "桌面心跳信息")
    public ResultVo<PageResult<?>> hkHeart(@RequestHeader("accesstoken") String accessToken,
                                           @RequestBody Map<String, Object> map) {
        try {
            String deviceCode = MapUtils.getString(map, "device_code");
            // As in /add, a missing or non-numeric client_time aborts the heartbeat with the
            // generic error.
            Long clientTime = Long.parseLong(MapUtils.getString(map, "client_time"));
            String deviceIp = MapUtils.getString(map, "device_ip");
            // client_infos arrives as untyped JSON, so fastjson serialises it back to text and
            // parses it into typed CdaAgentVo objects.
            List<CdaAgentVo> cdaAgentList = JSONObject.parseArray(JSONArray.toJSONString(map.get("client_infos")),CdaAgentVo.class);
            UserDetailsVo userVo = findUserInToken(accessToken);
            QueryWrapper<HouseKeeper> queryWrapper = new QueryWrapper<>();
            // The match uses both the caller's user name and the device code, so a heartbeat only
            // reaches a record registered under the caller's own user name.
            queryWrapper.eq("USER_NAME", userVo.getUserName());
            queryWrapper.eq("DEVICE_CODE", deviceCode);
            // last appends the raw SQL text to the generated query, which limits it to one row so
            // getOne does not fail when duplicate rows match.
            queryWrapper.last("Limit 1");
            HouseKeeper keeper = houseKeeperService.getOne(queryWrapper);
            if (null == keeper) {
                return ResultVo.error(ResultStatus.HOUSEKEEPER_NOT_EXIST);
            }
            // Only the IP is refreshed on the entity here; the agent list and any other changes
            // are applied by updateDatas.
            keeper.setDeviceIp(deviceIp);
            houseKeeperService.updateDatas(userVo,keeper,cdaAgentList);
            return ResultVo.ok();
        } catch (Exception e) {
            return ResultVo.error();
        }
    }

    /**
     * 删除桌面管家
     */
    @PostMapping("/del")
    @ApiOperation(value = "删除桌面管家", notes = "删除桌面管家")
    public ResultVo<?> deleteHouseKeeper(@RequestHeader("accesstoken") String accessToken,
                                         @RequestBody QueryIdVo queryIdVo) {
        Long id = queryIdVo.getId();
        try {
            // A missing id is rejected with NULL_PARAM before the token or the record is looked
            // up.
            if(null == id) {
                return ResultVo.error(ResultStatus.NULL_PARAM);
            }
            UserDetailsVo userVo = findUserInToken(accessToken);
            HouseKeeper keeper = houseKeeperService.getById(id);
            if (null == keeper) {
                return ResultVo.error(ResultStatus.HOUSEKEEPER_NOT_EXIST);
            }
            // Only the user literally named admin or the record's owner, compared by user name,
            // may delete; anyone else gets HOUSEKEEPER_INSUFFICIENT_AUTHORITY.
            if (!"admin".equals(userVo.getUserName()) && !userVo.getUserName().equals(keeper.getUserName())) {
                return ResultVo.error(ResultStatus.HOUSEKEEPER_INSUFFICIENT_AUTHORITY);
            } else {
                houseKeeperService.deleteHouseKeeper(id);
                return ResultVo.ok();
            }
        } catch (Exception e) {
            log.warn("", e);
            return ResultVo.error();
        }
    }

    /**
     * 桌面管家修改
     */
    @PostMapping("/upname")
    @ApiOperation(value = "桌面管家修改", notes = "桌面管家修改")
    public ResultVo<?> upHouseKeeperAlis(@RequestHeader("accesstoken") String accessToken,
                                         @RequestBody HouseKeeperVo houseKeeperVo) {
        try {
            UserDetailsVo userVo = findUserInToken(accessToken);
            // Both the id and a non-blank alias are required; an alias of only whitespace counts
            // as blank.
            if (null == houseKeeperVo.getId() || StringUtils.isBlank(houseKeeperVo.getHousekeeperAlias())) {
                return ResultVo.error(ResultStatus.NULL_PARAM);
            }
            HouseKeeper keeper = houseKeeperService.getById(houseKeeperVo.getId());
            if (null == keeper) {
                return ResultVo.error(ResultStatus.HOUSEKEEPER_NOT_EXIST);
            }
            if (!"admin".equals(userVo.getUserName()) && !userVo.getUserName().equals(keeper.getUserName())) {
                return ResultVo.error(ResultStatus.HOUSEKEEPER_INSUFFICIENT_AUTHORITY);
            } else {
                // Only the alias is copied onto the loaded entity. Other fields sent in the body
                // are ignored, and the stored values are written back unchanged.
                keeper.setHousekeeperAlias(houseKeeperVo.getHousekeeperAlias());
                houseKeeperService.updateById(keeper);
                return ResultVo.ok();
            }
        } catch (Exception e) {
            log.warn("", e);
            return ResultVo.error();
        }
    }

    /**
     * 桌面信息配置保存接口
     *
     * @param cdaAgent
     * @return
     */
    @PostMapping("/save")
    @ApiOperation(value = "桌面信息配置保存接口", notes = "桌面信息配置保存接口")
    @OperateLog(module = OperateLog.Module.CLIENT_LIC, type = OperateLog.Type.MODIFY)
    public ResultVo<?> saveHouseKeeper(CdaAgent cdaAgent) {
        // The description for the OperateLog record is attached before any check runs.
        addDesc(OperateLog.Desc.SAVE_DESKTOP_CONFIGURATION.getDesc());
        try {
            // Without an id there is no row to update, so the request ends with NULL_PARAM.
            if (null == cdaAgent.getId()) {
                return ResultVo.error(ResultStatus.NULL_PARAM);
            } else {
                // The stored agent is loaded and only selected fields are overwritten; fields not
                // copied below keep their stored values.
                CdaAgent agent = cdaAgentService.getById(cdaAgent.getId());
                agent.setConnIp(cdaAgent.getConnIp());
                agent.setUserName(cdaAgent.getUserName());
                // The password is replaced only when the updatePassword flag is set, and it is
                // stored encrypted with SecretUtil.baseEncrypt; otherwise the stored value stays
                // even if a new one was sent.
                if (cdaAgent.getUpdatePassword()) {
                    agent.setClietnPwd(SecretUtil.baseEncrypt(cdaAgent.getClietnPwd()));
                }
                agent.setClientResolution(cdaAgent.getClientResolution());
                agent.setAutoLogin(cdaAgent.getAutoLogin());
                // The modification time is taken from the server clock at save time, not from the
                // client.
                agent.setModifyTime(new Timestamp(System.currentTimeMillis()));
                cdaAgentService.updateById(agent);
                return ResultVo.ok();
            }
        } catch (Exception e) {
            log.warn("", e);
            return ResultVo.error();
        }
    }
}
