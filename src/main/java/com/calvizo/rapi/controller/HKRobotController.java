/*
 * Endpoints a desktop housekeeper uses to manage robot agents: a paged list of managed robots in
 * the caller's organisation, and an action endpoint that dispatches updates or info requests. Both
 * resolve the caller through findUserInToken and restrict agents to those whose ORG_CODE starts
 * with the caller's org code. The list returns selected fields as flat maps, and the action
 * endpoint hands the permitted agents and the raw request map to HKRobotService.
 */
package com.calvizo.rapi.controller;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.calvizo.common.ResultStatus;
import com.calvizo.common.ResultVo;
import com.calvizo.common.base.controller.PageController;
import com.calvizo.common.base.query.PageResult;
import com.calvizo.rapi.service.HKRobotService;
import com.calvizo.rpa.model.CdaAgent;
import com.calvizo.rpa.model.vo.CdaAgentVo;
import com.calvizo.rpa.service.CdaAgentService;
import com.calvizo.sauth.model.vo.UserDetailsVo;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Api(tags = "机器人调用桌面管家接口")
@RestController
@RequestMapping("/${apiprefix-rapi}/hk")
public class HKRobotController extends PageController {

    @Autowired
    private CdaAgentService cdaAgentService;

    @Autowired
    private HKRobotService hkRobotService;

    /**
     * @Description 查询数字人列表
     */
    @GetMapping("/robots")
    @ApiOperation(value = "同步机器人列表", notes = "同步机器人列表")
    public ResultVo<PageResult<?>> getCdaAgent(@RequestHeader(value = "accesstoken") String accessToken, CdaAgentVo cdaAgentVo) {
        UserDetailsVo user = findUserInToken(accessToken);
        // 封装查询对象
        QueryWrapper<CdaAgent> queryWrapperAgent = new QueryWrapper<>();
        // Only robot-type agents marked as managed and not in the "unbound" data status are
        // listed.
        queryWrapperAgent.eq("agent_type", "robot");
        queryWrapperAgent.eq("is_manager", true);
        queryWrapperAgent.ne("data_status", "unbound");
        // 限定查询组织
        queryWrapperAgent.likeRight("ORG_CODE",user.getOrgCode());
        // likeRight above builds ORG_CODE LIKE 'code%', so the caller's own org and every org
        // whose code starts with it are included, newest records first.
        queryWrapperAgent.orderByDesc("create_time");
        // Page number and size come from the query parameters bound into cdaAgentVo.
        IPage<CdaAgent> page = new Page(cdaAgentVo.getPage(),cdaAgentVo.getSize());
        IPage<CdaAgent> pageInfo = cdaAgentService.page(page, queryWrapperAgent);
        // 解析返回结果 跳过部分字段
        List<CdaAgent> agentList = pageInfo.getRecords();
        List<Map<String, Object>> agentMapList = new ArrayList<>();
        // Each agent becomes a map with snake_case keys holding only these seven fields, the shape
        // the housekeeper client reads.
        for(CdaAgent agent: agentList){
            Map<String, Object> rst = new HashMap<>();
            rst.put("real_ip", agent.getConnIp());
            rst.put("win_user_name", agent.getUserName());
            rst.put("win_pwd", agent.getClietnPwd());
            rst.put("auto_login", agent.getAutoLogin());
            rst.put("agent_dcode", agent.getAgentDcode());
            rst.put("agent_alias", agent.getAgentAlias());
            rst.put("agent_ip", agent.getAgentIp());
            agentMapList.add(rst);
        }
        // The total comes from the page query, so it counts all matching agents, not just this
        // page.
        PageResult<Map<String, Object>> pageRst = new PageResult<>(agentMapList, pageInfo.getTotal());
        return ResultVo.ok(pageRst);
    }

    /**
     * 管家动作接口
     * @param accessToken
     * @param param
     */
    @PostMapping("action")
    @ApiOperation(value = "管家动作接口", notes = "管家动作接口")
    public ResultVo<?> hkAction(
            @RequestHeader(value="accesstoken",required = true) String accessToken,
            @RequestBody Map<String, Object> param) {
        UserDetailsVo user = findUserInToken(accessToken);
        // 1.参数判空
        String agentDCode = MapUtils.getString(param, "agent_dcode");//机器人唯一管理id
        // A missing or blank agent_dcode is rejected before any query runs.
        if(StringUtils.isBlank(agentDCode)){
            return ResultVo.error(ResultStatus.NULL_PARAM);
        }
        // 2.查询数字人
        QueryWrapper<CdaAgent> queryWrapperAgent = new QueryWrapper();
        queryWrapperAgent.eq("agent_dcode", agentDCode);
        queryWrapperAgent.eq("agent_type", "robot");
        queryWrapperAgent.eq("is_manager", true);
        // The first query has no org filter, so a code that does not exist at all is told apart
        // from one the caller may not touch.
        List<CdaAgent> cdaAgentList = cdaAgentService.list(queryWrapperAgent);
        if(cdaAgentList.isEmpty()){
            // 数字人不存在
            return ResultVo.error(ResultStatus.EXT_ROBOT_NOT_FIND);
        }
        // 3.根据用户的组织机构查询具备权限的数字人
        queryWrapperAgent.likeRight("ORG_CODE", user.getOrgCode());
        // The same wrapper is reused with the ORG_CODE prefix added, so this query is the first
        // one narrowed to the caller's organisation.
        List<CdaAgent> cdaAgents = cdaAgentService.list(queryWrapperAgent);
        if(cdaAgents.isEmpty()){
            return ResultVo.error(ResultStatus.NO_PERMISSION);
        }
        // String.valueOf turns a missing msg_type into "null", which matches neither branch; any
        // unknown type returns success with an empty map and no action.
        String msgType = String.valueOf(param.get("msg_type"));
        Map<String, Object> rst = new HashMap<>();
        if(msgType.equals("update")){
            // The update result is not kept, so an update answers with an empty map while getinfo
            // returns the service's map.
            hkRobotService.actionUpdate(cdaAgents, param);
        }else if(msgType.equals("getinfo")){
            rst = hkRobotService.getAgentInfo(cdaAgents, param);
        }
        return ResultVo.ok(rst);
    }

}
