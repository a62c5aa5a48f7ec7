/*
 * Writes an agent's connection settings from a request parameter map, and reads them back while
 * marking the agent as unconnected towards the housekeeper device named by device_code. Both
 * methods use only the first agent in the given list. actionUpdate builds a single UPDATE on the
 * agent row. getAgentInfo checks that the device exists, inserts or updates one HkClientRef link
 * row, then builds the result map from the agent object it was given. Because the class is
 * transactional, the link-table writes are rolled back if a later step throws an unchecked
 * exception.
 */
package com.calvizo.rapi.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.UpdateWrapper;
import com.calvizo.common.ResultStatus;
import com.calvizo.common.base.enums.HkWinStatus;
import com.calvizo.common.base.service.impl.IBaseServiceImpl;
import com.calvizo.common.exception.ISearchException;
import com.calvizo.common.util.DateUtils;
import com.calvizo.common.util.RobotApiCache;
import com.calvizo.rapi.service.HKRobotService;
import com.calvizo.rpa.mapper.CdaAgentMapper;
import com.calvizo.rpa.mapper.HKClientRefMapper;
import com.calvizo.rpa.mapper.HouseKeeperMapper;
import com.calvizo.rpa.model.CdaAgent;
import com.calvizo.rpa.model.HkClientRef;
import com.calvizo.rpa.model.HouseKeeper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * <p>
 * 平台rapi服务实现
 * </p>
 *
 */
@Service
@Transactional
public class HKRobotServiceImpl extends IBaseServiceImpl implements HKRobotService {



    /**
     * Writes the agent row in actionUpdate.
     */
    @Autowired
    private CdaAgentMapper cdaAgentMapper;
    /**
     * Looks up housekeeper devices, by DEVICE_CODE and by id.
     */
    @Resource
    private HouseKeeperMapper houseKeeperMapper;

    /**
     * Reads and writes the agent-to-device link rows whose WIN_STATUS getAgentInfo sets.
     */
    @Resource
    private HKClientRefMapper hkClientRefMapper;


    @Resource
    private RobotApiCache robotApiCache;




    @Override
    public void actionUpdate(List<CdaAgent> cdaAgents, Map<String, Object> param) {
        // An empty list throws IndexOutOfBoundsException here, and any agents after the first are
        // ignored.
        CdaAgent agent =  cdaAgents.get(0);
        UpdateWrapper<CdaAgent> updateWrapper = new UpdateWrapper<>();
        // The row is matched by agent number, not by id.
        updateWrapper.eq("AGENT_NO",agent.getAgentNo());
        if(StringUtils.isNotBlank(MapUtils.getString(param, "real_ip"))){
            updateWrapper.set("CONN_IP", param.get("real_ip"));
        }
        if(StringUtils.isNotBlank(MapUtils.getString(param, "win_user_name"))){
            updateWrapper.set("USER_NAME", param.get("win_user_name"));
        }
        if(StringUtils.isNotBlank(MapUtils.getString(param, "win_pwd"))){
            updateWrapper.set("CLIETN_PWD", param.get("win_pwd"));
        }
        if(StringUtils.isNotBlank(MapUtils.getString(param, "win_resolution"))){
            updateWrapper.set("CLIENT_RESOLUTION", param.get("win_resolution"));
        }
        // The stored value is parsed from its text, so only "true" in any letter case gives true;
        // for example, "yes" or "1" is stored as false.
        if(StringUtils.isNotBlank(MapUtils.getString(param, "auto_login"))){
            updateWrapper.set("AUTO_LOGIN", Boolean.parseBoolean(String.valueOf(param.get("auto_login"))));
        }
        // A null entity makes the update use only the SET clauses collected on the wrapper.
        this.cdaAgentMapper.update(null,updateWrapper);
    }

    @Override
    public Map<String, Object> getAgentInfo(List<CdaAgent> cdaAgents, Map<String, Object> param) {
        CdaAgent agent =  cdaAgents.get(0);
        Map<String,Object> rst = new HashMap<>();

        // When several housekeepers share the device code, only the first match is used below.
        String deviceCode = MapUtils.getString(param,"device_code");
        QueryWrapper<HouseKeeper> queryWrapperOne = new QueryWrapper<>();
        queryWrapperOne.eq("DEVICE_CODE",deviceCode);
        List<HouseKeeper> hkList = this.houseKeeperMapper.selectList(queryWrapperOne);
        // An unknown device code stops the method before any link row is written.
        if(hkList.isEmpty()){
            throw new ISearchException(ResultStatus.NULL_PARAM);
        }
        /*在关联表中查询受管理的记录:不存在时,已有关联则更新为断开连接,否则新增一条断开连接记录;存在且设备码相同时更新为断开连接*/
        QueryWrapper<HkClientRef> queryWrapperHk = new QueryWrapper<>();
        // Looks for a link row of this agent that is currently flagged as under management,
        // whatever device it points to.
        queryWrapperHk.eq("AGENT_ID",agent.getId());
        queryWrapperHk.eq("UNDER_MANAGEMENT",true);
        List<HkClientRef> hkClientRefs = this.hkClientRefMapper.selectList(queryWrapperHk);

        // With no managed link, the method falls back to the link between this agent and the
        // requested device.
        if(hkClientRefs.isEmpty()){
            QueryWrapper<HkClientRef> queryWrapperHkRef = new QueryWrapper<>();
            queryWrapperHkRef.eq("AGENT_ID",agent.getId());
            queryWrapperHkRef.eq("HK_ID",hkList.get(0).getId());
            List<HkClientRef> hkClientRefList = this.hkClientRefMapper.selectList(queryWrapperHkRef);
            // No link to this device yet, so a new one is created as unconnected, with its create
            // and modify times both set to now.
            if(hkClientRefList.isEmpty()){
                HkClientRef hkcr = new HkClientRef();
                hkcr.setHkId(hkList.get(0).getId());
                hkcr.setWinStatus(HkWinStatus.UNCONN.getCode());
                hkcr.setAgentId(agent.getId());
                hkcr.setCreateTime(DateUtils.getTimestamp());
                hkcr.setModifyTime(DateUtils.getTimestamp());
                this.hkClientRefMapper.insert(hkcr);
            }else {
                // Only the first existing link to this device is reset to unconnected.
                UpdateWrapper<HkClientRef> updateWrapperOne = new UpdateWrapper<>();
                updateWrapperOne.set("WIN_STATUS",HkWinStatus.UNCONN.getCode());
                updateWrapperOne.set("MODIFY_TIME",DateUtils.getTimestamp());
                updateWrapperOne.eq("ID",hkClientRefList.get(0).getId());
                this.hkClientRefMapper.update(null,updateWrapperOne);
            }
            // In this branch the reported manager is the requesting device itself.
            rst.put("manager_device_code",deviceCode);

        }else {
            // The reported manager is the device that owns the managed link, which may differ from
            // the requesting one.
            HkClientRef hcr = hkClientRefs.get(0);
            HouseKeeper hkOne = this.houseKeeperMapper.selectById(hcr.getHkId());
            rst.put("manager_device_code",hkOne.getDeviceCode());
            // Only the managing device itself can mark the link unconnected. For example, if the
            // agent is managed by device "A" and device "B" asks, the result says "A" and no row
            // changes.
            if(hkOne.getDeviceCode().equals(deviceCode)){
                 /*断开*/
                 UpdateWrapper<HkClientRef> updateWrapperRef = new UpdateWrapper<>();
                 updateWrapperRef.set("WIN_STATUS",HkWinStatus.UNCONN.getCode());
                 updateWrapperRef.set("MODIFY_TIME",DateUtils.getTimestamp());
                 updateWrapperRef.eq("ID",hcr.getId());
                 this.hkClientRefMapper.update(null,updateWrapperRef);
            }
        }
        // These values come from the agent object passed in, not from a fresh database read.
        rst.put("real_ip",agent.getConnIp());
        rst.put("win_user_name",agent.getUserName());
        rst.put("win_pwd",agent.getClietnPwd());
        rst.put("win_resolution",agent.getClientResolution());
        rst.put("auto_login",agent.getAutoLogin());
        rst.put("agent_dcode",agent.getAgentDcode());
        rst.put("agent_alias",agent.getAgentAlias());
        return rst;
    }


}
