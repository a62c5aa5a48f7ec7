/*
 * Serves the third-party v3 robot endpoints under a configured path prefix: paged robot listing,
 * detail lookup, editing, unbinding agents, and run-log queries. Listing, detail, edit and logs
 * delegate to OapiRobotThreeService, and listing turns each OapiRobot into a RobotInfo before
 * wrapping the page in ResultVo. Unbinding first resolves every comma-separated id to a CdaAgent
 * through CdaAgentService, then passes the whole list to LicenseService in one call. Run-log
 * queries first pass their time window through validationDate, which fills in missing bounds and
 * rejects windows wider than seven.
 */
package com.calvizo.oapi.oapithree.controller;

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
import com.calvizo.oapi.oapithree.model.OapiIdsDelDto;
import com.calvizo.oapi.oapithree.service.OapiRobotThreeService;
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
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestAttribute;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * @Description 机器人管理
 */
@RestController
@Api(tags = "第三方机器人管理v3")
@RequestMapping("/${apiprefix-oapi-v3}/robot")
public class OapiRobotThreeController {
    /**
     * 机器人服务
     */
    @Autowired
    private OapiRobotThreeService oapiRobotThreeService;
    /**
     * 授权服务
     */
    @Autowired
    private LicenseService licenseService;

    /**
     * Used only by queryAgentByIds to look up agents by primary key before unbinding.
     */
    @Autowired
    private CdaAgentService cdaAgentService;


    /**
     * 机器人列表
     *
     * @param tokenAuthenticate
     * @param robotQuery
     * @return
     */
    @GetMapping("")
    @ApiOperation(value = "机器人列表", notes = "机器人列表")
    public ResultVo<PageResult<RobotInfo>> robotList(@RequestAttribute ApiOAuthSecurityHandler.TokenAuthenticateVo tokenAuthenticate, @ApiParam("机器人搜索条件") RobotQuery robotQuery) {
        OapiRobot robot = new OapiRobot();
        // The query's tx value becomes the agent-number filter on a probe entity, which the
        // service receives along with the original query.
        robot.setAgentNo(robotQuery.getTx());
        //调用机器列表服务查询机器人列表
        PageResult<OapiRobot> robotPage = oapiRobotThreeService.getRobotList(robotQuery, robot);
        //实体转VO
        PageResult<RobotInfo> infoPage = new PageResult<>();
        // The total is copied from the service page, so it still counts all matches, not just the
        // items converted here.
        infoPage.setTotal(robotPage.getTotal());
        List<RobotInfo> infoList = new ArrayList<>();
        infoPage.setItems(infoList);
        // A page with null items still yields an empty list rather than null in the response.
        if (null != robotPage.getItems()) {
            for (OapiRobot tmp : robotPage.getItems()) {
                RobotInfo info = new RobotInfo();
                // Only properties with matching names and types are copied, so entity fields that
                // RobotInfo lacks are dropped.
                BeanUtils.copyProperties(tmp, info);
                infoList.add(info);
            }
        }
        return ResultVo.ok(infoPage);
    }

    /**
     * 获取机器人详情
     *
     * @param tokenAuthenticate
     * @param id                机器人ID
     * @return
     */
    @GetMapping("/detail")
    @ApiOperation(value = "机器人详情", notes = "机器人详情")
    public ResultVo<RobotInfo> detail(@RequestAttribute ApiOAuthSecurityHandler.TokenAuthenticateVo tokenAuthenticate, @ApiParam(value = "机器人ID", required = true) @RequestParam(required = true) Long id) {
        RobotInfo info = oapiRobotThreeService.getRobotDetail(id);
        return ResultVo.ok(info);
    }

    /**
     * 机器人修改
     *
     * @param tokenAuthenticate
     * @param editVo 机器人信息
     * @return
     */
    @PostMapping("/edit")
    @ApiOperation(value = "修改机器人", notes = "修改机器人")
    public ResultVo<String> editRobot(@RequestAttribute ApiOAuthSecurityHandler.TokenAuthenticateVo tokenAuthenticate, @ApiParam(value = "机器人修改", required = true) @RequestBody RobotEditVo editVo
    ) {
        oapiRobotThreeService.editRobot(editVo);
        return ResultVo.ok();
    }

    @PostMapping("/edit/unbind")
    @ApiOperation(value = "删除机器人", notes = "删除机器人")
    public ResultVo<String> unbindRobot(@RequestAttribute ApiOAuthSecurityHandler.TokenAuthenticateVo tokenAuthenticate, @RequestBody OapiIdsDelDto oapiIdsDelDto
    ) {
        // Ids arrive as one comma-separated string, for example "3,7".
        String ids = oapiIdsDelDto.getIds();
        if (StringUtils.isBlank(ids)) {
            return ResultVo.error(ResultStatus.NULL_PARAM);
        }
        // Every agent is resolved before unbind is called, so one unknown id aborts the request
        // and nothing is unbound.
        List<CdaAgent> agentList = queryAgentByIds(ids);
        licenseService.unbind(agentList,true, "license");
        return ResultVo.ok();
    }

    private List<CdaAgent> queryAgentByIds(String ids) {
        // String.split drops trailing empty pieces, so "3,7," yields two ids, but "3,,7" yields an
        // empty piece that parseLong rejects.
        String[] arrIds = ids.split(",");
        List<CdaAgent> agentList = new ArrayList<>();
        for(String id:arrIds){
            // Long.parseLong accepts no surrounding spaces, so "3, 7" throws NumberFormatException
            // on " 7". A repeated id such as "3,3" adds the same agent twice.
            Long agentId = Long.parseLong(id);
            QueryWrapper<CdaAgent> queryWrapper = new QueryWrapper<>();
            queryWrapper.eq("ID", agentId);
            // Agents whose AGENT_TYPE is "studio" are excluded, so their ids are reported as not
            // found rather than unbound.
            queryWrapper.ne("AGENT_TYPE", "studio");

            CdaAgent cdaAgent = (CdaAgent) cdaAgentService.getOne(queryWrapper);
            if (cdaAgent == null) throw new ISearchException(ResultStatus.EXT_ROBOT_NOT_FIND);
            agentList.add(cdaAgent);
        }
        return agentList;
    }

    /**
     * 日志列表
     *
     * @param tokenAuthenticate
     * @param logVo
     * @return
     */
    @GetMapping("/runlog")
    @ApiOperation(value = "获取机器人运行日志", notes = "获取机器人运行日志")
    public ResultVo<PageResult<RobotRunLog>> runLog(@RequestAttribute ApiOAuthSecurityHandler.TokenAuthenticateVo tokenAuthenticate, @ApiParam("任务日志查询条件") RobotLogQuery logVo) {
        // The normalised bounds are written back into logVo, so the service sees the filled-in
        // window rather than the raw request values.
        String[] date = validationDate(logVo.getRunTimeBeg(), logVo.getRunTimeEnd());
        logVo.setRunTimeBeg(date[0]);
        logVo.setRunTimeEnd(date[1]);
        PageResult<RobotRunLog> logPage = oapiRobotThreeService.getRobotRunLogList(logVo);
        return ResultVo.ok(logPage);
    }

    /**
     * Returns begin and end as a two-element array. The checks below test the padded inputs, not
     * the array, so only one of the three fill-in branches can fire.
     */
    String[] validationDate(String beg, String end) {
        // A ten-character value is treated as a bare day. The start is widened to midnight and the
        // end to the last second of its day.
        if (StringUtils.isNotBlank(beg) && beg.length() == 10) {
            beg += " 00:00:00";
        }
        if (StringUtils.isNotBlank(end) && end.length() == 10) {
            end += " 23:59:59";
        }
        String[] date = new String[2];
        date[0] = beg;
        date[1] = end;
        // With no bounds at all, the window becomes the current date and the seven days before it.
        if (StringUtils.isBlank(beg) && StringUtils.isBlank(end)) {
            // 结束时间默认当日
            date[1] = DateUtils.getCurrentDate();
            // 开始时间默认往前一周
            date[0] = DateUtils.formatDate(DateUtils.addDays(DateUtils.parseDate(date[1]), -7));
        }
        // With only a start, the end is seven days after the padded start.
        if (StringUtils.isNotBlank(beg) && StringUtils.isBlank(end)) {
            // 结束时间默认开始时间往后一周
            date[1] = DateUtils.formatDate(DateUtils.addDays(DateUtils.parseDate(date[0]), 7));
        }
        // With only an end, the start is seven days before it.
        if (StringUtils.isBlank(beg) && StringUtils.isNotBlank(end)) {
            // 开始时间默认结束时间往前一周
            date[0] = DateUtils.formatDate(DateUtils.addDays(DateUtils.parseDate(date[1]), -7));
        }
        // The limit applies to explicit bounds too, so a caller-supplied window wider than seven
        // by DateUtils.until is rejected with BEG_MORE_END instead of being clipped.
        if (DateUtils.until(date[0], date[1]) > 7) {
            throw new ISearchException(ResultStatus.BEG_MORE_END);
        }
        return date;
    }
}
