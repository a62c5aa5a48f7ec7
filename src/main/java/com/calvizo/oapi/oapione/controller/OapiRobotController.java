/*
 * Serves REST endpoints for listing, viewing, editing and unbinding robots and for reading their
 * run logs, with each handler also receiving a token-authentication request attribute. Listing
 * builds a filter entity from the query, then re-types each page item into a RobotInfo. Unbinding
 * resolves every comma-separated id to an agent record before handing the whole list to the
 * license service. Run-log reads first pass their start and end values through validationDate,
 * which fills gaps and caps the window, before querying.
 */
package com.calvizo.oapi.oapione.controller;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.calvizo.common.ResultStatus;
import com.calvizo.common.ResultVo;
import com.calvizo.common.base.query.PageResult;
import com.calvizo.common.exception.ISearchException;
import com.calvizo.common.interceptor.security.ApiOAuthSecurityHandler;
import com.calvizo.common.util.DateUtils;
import com.calvizo.oapi.oapione.model.OapiRobot;
import com.calvizo.oapi.oapione.model.RobotRunLog;
import com.calvizo.oapi.oapione.model.vo.RobotEditVo;
import com.calvizo.oapi.oapione.model.vo.RobotInfo;
import com.calvizo.oapi.oapione.model.vo.RobotLogQuery;
import com.calvizo.oapi.oapione.model.vo.RobotQuery;
import com.calvizo.oapi.oapione.service.OapiRobotService;
import com.calvizo.rpa.model.CdaAgent;
import com.calvizo.rpa.service.CdaAgentService;
import com.calvizo.sys.service.LicenseService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestAttribute;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * <p>
 * 第三方机器人管理
 * </p>
 *
 */
@RestController
@Api(tags = "第三方机器人管理")
@RequestMapping("/${apiprefix-oapi}/robot")
public class OapiRobotController {

    @Autowired
    private OapiRobotService oapiRobotService;
    @Autowired
    private LicenseService licenseService;
    @Autowired
    private CdaAgentService cdaAgentService;

    /**
     * @param robotQuery 查询条件
     * @return ResultVo
     */
    @GetMapping("")
    @ApiOperation(value = "机器人列表", notes = "机器人列表")
    public ResultVo<PageResult<RobotInfo>> robotList(@RequestAttribute ApiOAuthSecurityHandler.TokenAuthenticateVo tokenAuthenticate, RobotQuery robotQuery) {
        OapiRobot robot = new OapiRobot();
        // The query's tx value becomes the entity's agentNo, so the service can filter on it while
        // robotQuery supplies the paging.
        robot.setAgentNo(robotQuery.getTx());
        PageResult<OapiRobot> robotPage = oapiRobotService.getRobotList(robotQuery, robot);
        PageResult<RobotInfo> infoPage = new PageResult<>();
        // The total is carried over unchanged, so the paging count matches the service result even
        // though the items are re-typed below.
        infoPage.setTotal(robotPage.getTotal());
        List<RobotInfo> infoList = new ArrayList<>();
        // The list is attached before it is filled, so a null item list from the service still
        // yields an empty list, not null.
        infoPage.setItems(infoList);
        if (null != robotPage.getItems()) {
            for (OapiRobot tmp : robotPage.getItems()) {
                RobotInfo info = new RobotInfo();
                // Only properties whose names and types match on both classes are copied; anything
                // RobotInfo lacks is dropped.
                BeanUtils.copyProperties(tmp, info);
                infoList.add(info);
            }
        }
        return ResultVo.ok(infoPage);
    }

    /**
     * 根据机器人ID获取机器人详情
     */
    @GetMapping("/detail")
    @ApiOperation(value = "机器人详情", notes = "机器人详情")
    public ResultVo<RobotInfo> detail(@RequestAttribute ApiOAuthSecurityHandler.TokenAuthenticateVo tokenAuthenticate,
                                      @ApiParam("机器人ID") @RequestParam(required = true) Long id) {
        RobotInfo info = oapiRobotService.getRobotDetail(id);
        return ResultVo.ok(info);
    }

    /**
     * 机器人修改
     */
    @PutMapping("")
    @ApiOperation(value = "修改机器人", notes = "修改机器人")
    public ResultVo<String> editRobot(@RequestAttribute ApiOAuthSecurityHandler.TokenAuthenticateVo tokenAuthenticate, @RequestBody RobotEditVo editVo) {
        oapiRobotService.editRobot(editVo);
        return ResultVo.ok();
    }

    /**
     * @param ids 待解绑id集合
     * @return ResultVo
     */
    @PutMapping("/unbind")
    @ApiOperation(value = "解绑机器人", notes = "解绑机器人")
    public ResultVo<String> unbindRobot(@RequestAttribute ApiOAuthSecurityHandler.TokenAuthenticateVo tokenAuthenticate,
                                        @ApiParam("待解绑id集合") @RequestParam(required = true) String ids) {
        // A value of only spaces is also rejected here, before any split or parse is attempted.
        if (StringUtils.isBlank(ids)) {
            return ResultVo.error(ResultStatus.NULL_PARAM);
        }
        List<CdaAgent> agentList = queryAgentByIds(ids);
        // Every id has already been resolved, so one bad id stops the request before any agent is
        // unbound.
        licenseService.unbind(agentList, true, "license");
        return ResultVo.ok();
    }

    /**
     * Splits the ids on commas and loads one agent per id, throwing on the first failure so the
     * caller gets all agents or none. Long.parseLong does not trim, so "1, 2" fails on " 2".
     * "1,,2" fails on the empty part, while a trailing comma is dropped by split. "5,5" adds the
     * same agent twice.
     */
    private List<CdaAgent> queryAgentByIds(String ids) {
        String[] arrIds = ids.split(",");
        List<CdaAgent> agentList = new ArrayList<>();
        for (String id : arrIds) {
            Long agentId = Long.parseLong(id);
            QueryWrapper<CdaAgent> queryWrapper = new QueryWrapper<>();
            queryWrapper.eq("ID", agentId);
            // Only agents whose type is robot or scenes qualify; an id of any other type is
            // reported as not found.
            queryWrapper.in("AGENT_TYPE", new Object[]{"robot", "scenes"});
            // The text is appended raw to the SQL so getOne receives at most one row.
            queryWrapper.last("Limit 1");
            CdaAgent cdaAgent = cdaAgentService.getOne(queryWrapper);
            if (cdaAgent == null) {
                throw new ISearchException(ResultStatus.EXT_ROBOT_NOT_FIND);
            }
            // Agents whose client series is RPAUN are refused, aborting the whole unbind.
            if ("RPAUN".equals(cdaAgent.getClientSeries())) {
                throw new ISearchException(ResultStatus.EXT_ROBOT_NSUP_UNKNOW_UNBIND);
            }
            agentList.add(cdaAgent);
        }
        return agentList;
    }

    /**
     * 获取机器人运行日志
     */
    @GetMapping("/runlog")
    @ApiOperation(value = "获取机器人运行日志", notes = "获取机器人运行日志")
    public ResultVo<PageResult<RobotRunLog>> runLog(@RequestAttribute ApiOAuthSecurityHandler.TokenAuthenticateVo tokenAuthenticate,
                                                    RobotLogQuery logVo) {
        // The normalised values are written back into logVo so the service queries the filled-in
        // window.
        String[] date = validationDate(logVo.getRunTimeBeg(), logVo.getRunTimeEnd());
        logVo.setRunTimeBeg(date[0]);
        logVo.setRunTimeEnd(date[1]);
        PageResult<RobotRunLog> logPage = oapiRobotService.getRobotRunLogList(logVo);
        return ResultVo.ok(logPage);
    }


    /**
     * 根据 beg,end 情况 返回 重新组装后的 beg,end 字符串数组
     *
     * @param beg 开始时间
     * @param end 结束时间
     * @return String[]
     */
    String[] validationDate(String beg, String end) {
        // Only the length is checked. A ten-character day value gets " 00:00:00" appended here,
        // and the end gets " 23:59:59" below, so the whole end day is covered.
        if (StringUtils.isNotBlank(beg) && beg.length() == 10) {
            beg = beg + " 00:00:00";
        }
        if (StringUtils.isNotBlank(end) && end.length() == 10) {
            end = end + " 23:59:59";
        }
        String[] date = new String[2];
        date[0] = beg;
        date[1] = end;
        // beg、end都没传，取最近一周
        if (StringUtils.isBlank(beg) && StringUtils.isBlank(end)) {
            // With neither bound given, the window ends at the current date from DateUtils and
            // starts seven days earlier.
            date[1] = DateUtils.getCurrentDate();
            date[0] = DateUtils.formatDate(DateUtils.addDays(DateUtils.parseDate(date[1]), -7));
        }
        // beg有值，end无值 beg+7天
        if (StringUtils.isNotBlank(beg) && StringUtils.isBlank(end)) {
            // With only a start, the end is set seven days later. With only an end, the start is
            // set seven days earlier.
            date[1] = DateUtils.formatDate(DateUtils.addDays(DateUtils.parseDate(date[0]), 7));
        }
        // beg无值，end 有值 end-7天
        if (StringUtils.isBlank(beg) && StringUtils.isNotBlank(end)) {
            date[0] = DateUtils.formatDate(DateUtils.addDays(DateUtils.parseDate(date[1]), -7));
        }
        // Windows filled in above span exactly 7, so this check only rejects caller-supplied pairs
        // that DateUtils.until measures as more than 7 apart.
        if (DateUtils.until(date[0], date[1]) > 7) {
            throw new ISearchException(ResultStatus.BEG_MORE_END);
        }
        return date;
    }
}
