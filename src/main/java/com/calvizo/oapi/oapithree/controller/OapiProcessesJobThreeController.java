/*
 * REST endpoints under a configurable v3 prefix for managing third-party RPA jobs: listing a
 * process's jobs, stopping, running once, retrying, deleting, listing run records, and creating a
 * scheduled job. Each handler receives the caller's token data as a request attribute, checks its
 * id or body for required values, and then hands the work to the injected service beans. The job
 * list first confirms that the process exists and that its org_code falls under the token's org
 * code. Job creation resolves a released process version and an execution robot, or the "deptall"
 * placeholder, before saving.
 */
package com.calvizo.oapi.oapithree.controller;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.calvizo.common.ResultStatus;
import com.calvizo.common.ResultVo;
import com.calvizo.common.base.controller.PageController;
import com.calvizo.common.base.query.PageResult;
import com.calvizo.common.exception.ISearchException;
import com.calvizo.common.interceptor.security.ApiOAuthSecurityHandler;
import com.calvizo.common.util.StringUtil;
import com.calvizo.oapi.oapione.model.OapiProcesses;
import com.calvizo.oapi.oapione.model.OapiRobot;
import com.calvizo.oapi.oapione.model.OapiRpaJob;
import com.calvizo.oapi.oapione.model.vo.OapiJobAddVo;
import com.calvizo.oapi.oapione.model.vo.OapiOpenJobVo;
import com.calvizo.oapi.oapione.model.vo.OapiPage;
import com.calvizo.oapi.oapithree.model.OapiIdDelDto;
import com.calvizo.oapi.oapithree.model.OapiJobListV3Vo;
import com.calvizo.oapi.oapithree.service.OapiProcessesThreeService;
import com.calvizo.oapi.oapithree.service.OapiRobotThreeService;
import com.calvizo.oapi.oapithree.service.OapiRpaJobThreeService;
import com.calvizo.rpa.enums.RpaJobStatus;
import com.calvizo.rpa.model.ProcessesVers;
import com.calvizo.rpa.service.ProcessScheduleService;
import com.calvizo.rpa.service.ProcessesVersService;
import com.calvizo.rpa.service.RpaJobService;
import com.calvizo.rpa.utils.ProcVerComparator;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestAttribute;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * 描述：rpa任务表示层
 */

@Api(tags = "第三方任务管理")
@RestController
@RequestMapping("/${apiprefix-oapi-v3}/job")
public class OapiProcessesJobThreeController extends PageController {

    @Autowired
    private OapiRpaJobThreeService oapiRpaJobService;
    @Autowired
    private OapiProcessesThreeService oapiProcessesService;
    @Autowired
    private OapiRobotThreeService oapiRobotService;
    @Autowired
    private ProcessesVersService processesVersService;
    @Resource
    private ProcessScheduleService processScheduleService;

    @Autowired
    private RpaJobService rpaJobService;

    @ResponseBody
    @GetMapping
    @ApiOperation(value = "任务列表", notes = "任务列表")
    public ResultVo<PageResult<Map<String, Object>>> getJobList(
            @RequestAttribute ApiOAuthSecurityHandler.TokenAuthenticateVo tokenAuthenticate, OapiJobListV3Vo oapiJobListVo) {
        log.info("任务列表分页数据：{}", oapiJobListVo);
        // A missing process id is rejected before any database query runs.
        if (oapiJobListVo.getId() == null) {
            return ResultVo.error(ResultStatus.PROCVERS_ID_NULL);
        }
        //该id是否存在
        QueryWrapper<OapiProcesses> query = new QueryWrapper();
        // `last` appends "Limit 1" as raw SQL at the end of the statement, so at most one row
        // comes back.
        query.eq("id", oapiJobListVo.getId());
        query.last("Limit 1");
        QueryWrapper<OapiProcesses> queryOrg = new QueryWrapper();
        queryOrg.eq("id", oapiJobListVo.getId());
        // `likeRight` builds org_code LIKE 'code%', so a process whose org code starts with the
        // token's org code passes, including codes that extend it.
        queryOrg.likeRight("org_code", tokenAuthenticate.getOrgCode());
        queryOrg.last("Limit 1");
        // Existence is checked before the org-scoped query, so an unknown id reports not-found
        // rather than insufficient authority.
        if (oapiProcessesService.getOne(query, true) == null) {
            return ResultVo.error(ResultStatus.EXT_PROCESS_NOT_FIND);
        }
        if (oapiProcessesService.getOne(queryOrg, true) == null) {
            return ResultVo.error(ResultStatus.USER_AUTHORITY_INSUFFICIENT);
        }
        // The page query runs only after both checks pass.
        PageResult<Map<String, Object>> result = oapiRpaJobService.getPageData(oapiJobListVo);
        return ResultVo.ok(result);
    }

    @PostMapping(value = "stop")
    @ApiOperation(value = "停止任务", notes = "停止任务")
    public ResultVo<String> stoppingJob(
            @RequestAttribute ApiOAuthSecurityHandler.TokenAuthenticateVo tokenAuthenticate, @RequestBody OapiIdDelDto oapiIdDelDto) {
        Long id = oapiIdDelDto.getId();
        if (null == id) {
            return ResultVo.error(ResultStatus.JOB_STOP_ID_NOT);
        }
        // The service returns the job's resulting status code, which only selects the success
        // message.
        String status = oapiRpaJobService.stoppingJob(id);
        // Only CANCELLED gets the cancel message; any other returned status yields the stop
        // message.
        if (status.equals(RpaJobStatus.CANCELLED.getCode())) {
            return ResultVo.ok("取消任务成功");
        }
        return ResultVo.ok("停止任务成功");
    }


    @PostMapping(value = "create")
    @ApiOperation(value = "立即执行一次调度", notes = "立即执行一次调度")
    public ResultVo<PageResult<String>> create(
            @RequestAttribute ApiOAuthSecurityHandler.TokenAuthenticateVo tokenAuthenticate, @RequestBody OapiIdDelDto oapiIdDelDto) {
        Long id = oapiIdDelDto.getId();
        if (id == null) {
            return ResultVo.error(ResultStatus.PROCSCH_NULL_NOT);
        }
        // Any result of the service call is ignored, and success is returned with no data.
        oapiRpaJobService.create(tokenAuthenticate, id);
        return ResultVo.ok();
    }

    @PostMapping(value = "retry")
    @ApiOperation(value = "流程任务重新执行", notes = "流程任务重新执行")
    public ResultVo<PageResult<String>> retry(
            @RequestAttribute ApiOAuthSecurityHandler.TokenAuthenticateVo tokenAuthenticate, @RequestBody OapiIdDelDto oapiIdDelDto) {
        Long id = oapiIdDelDto.getId();
        if (null == id) {
            return ResultVo.error(ResultStatus.JOB_REVER_ID_NOT);
        }
        // Retry passes only the job id; no lookup or status check is done here first.
        oapiRpaJobService.retry(id);
        return ResultVo.ok();
    }

    @ResponseBody
    @PostMapping(value = "del")
    @ApiOperation(value = "删除任务", notes = "删除任务")
    public ResultVo<PageResult<String>> deleteJob(
            @RequestAttribute ApiOAuthSecurityHandler.TokenAuthenticateVo tokenAuthenticate, @RequestBody OapiIdDelDto oapiIdDelDto) {
        Long id = oapiIdDelDto.getId();
        if (id == null) {
            return ResultVo.error(ResultStatus.ID_NOT_EXITS);
        }
        // The job is loaded by id only to obtain its job number, because deletion is keyed by
        // jobNo rather than by id.
        OapiRpaJob oapiRpaJob = oapiRpaJobService.getById(id);
        if (oapiRpaJob == null) {
            return ResultVo.error(ResultStatus.JOB_NOT_EXITS);
        }
        String jobNo = oapiRpaJob.getJobNo();
        // A job row with a blank job number is rejected instead of being passed on for deletion.
        if (StringUtils.isBlank(jobNo)) {
            return ResultVo.error(ResultStatus.NULL_PARAM);
        }
        // Only ISearchException is turned into an error result with its code and message; other
        // exceptions leave the method.
        try {
            oapiRpaJobService.deleteJob(jobNo);
        } catch (ISearchException e) {
            return ResultVo.error(e.getCode(), e.getMsg());
        }
        return ResultVo.ok();
    }


    @ResponseBody
    @GetMapping("/list")
    @ApiOperation(value = "任务运行记录列表", notes = "任务运行记录列表")
    public ResultVo<PageResult<OapiOpenJobVo>> openRecordJobList(
            @RequestAttribute ApiOAuthSecurityHandler.TokenAuthenticateVo tokenAuthenticate, OapiPage oapiPage) {
        log.info("任务运行记录列表分页数据：{}", oapiPage);
        // Paging and filtering are handled entirely by `openRecordJob`, using the request's page
        // object as is.
        PageResult<OapiOpenJobVo> result = oapiRpaJobService.openRecordJob(oapiPage);
        return ResultVo.ok(result);
    }
    /**
     * 第三方任务新增 站点任务新增
     */
    @PostMapping(value = "savejob")
    @ApiOperation(value = "任务新增", notes = "任务新增")
    public ResultVo<Long> saveSchedulerJob(
            @RequestAttribute ApiOAuthSecurityHandler.TokenAuthenticateVo tokenAuthenticate, @RequestBody OapiJobAddVo oapiJobAddVo) {
        // performTerminal is copied into robotId before validation, so the blank check below
        // applies to the value the caller sent as performTerminal.
        oapiJobAddVo.setRobotId(oapiJobAddVo.getPerformTerminal());
        if (StringUtils.isBlank(oapiJobAddVo.getProcCode())) {
            return ResultVo.error(ResultStatus.QUEUE_PROC_CODE_IS_NULL);
        }
        if (StringUtils.isBlank(oapiJobAddVo.getRobotId())) {
            return ResultVo.error(ResultStatus.EXECUTION_TERMINAL_CANNOT_BE_EMPTY);
        }
        // Process parameters are optional and are checked for JSON format only when non-blank.
        if (StringUtils.isNotBlank(oapiJobAddVo.getProcPar())) {
            if (StringUtil.isNotJSON(oapiJobAddVo.getProcPar())) {
                return ResultVo.error(ResultStatus.PROCESS_PARAMETERS_NOT_JSON_FORMAT);
            }
        }
        //该流程编码是否存在
        QueryWrapper<OapiProcesses> query = new QueryWrapper();
        query.eq("PROC_CODE", oapiJobAddVo.getProcCode());
        query.last("Limit 1");
        // The process is located by its code, not by id, and must exist before any version is
        // chosen.
        OapiProcesses oapiProcesses = oapiProcessesService.getOne(query);
        if (oapiProcesses == null) {
            return ResultVo.error(ResultStatus.EXT_PROCESS_NOT_FIND);
        }
        ProcessesVers vers = null;
        // With no version given, every released version of the code is fetched and sorted by
        // ProcVerComparator, and the first element is used, so that comparator's order decides
        // which version wins.
        if (StringUtils.isBlank(oapiJobAddVo.getProcVer())) {
            QueryWrapper<ProcessesVers> queryWrapperVers = new QueryWrapper<>();
            queryWrapperVers.eq("PROC_CODE", oapiJobAddVo.getProcCode());
            queryWrapperVers.eq("WORK_STATUS", "release");
            List<ProcessesVers> listVers = processesVersService.list(queryWrapperVers);
            if (!CollectionUtils.isNotEmpty(listVers)) {
                return ResultVo.error(ResultStatus.PROC_IS_NULL);
            }
            //获取最高版本的
            Collections.sort(listVers, new ProcVerComparator());
            vers = listVers.get(0);
        } else {
            // An explicit version must exist with WORK_STATUS "release"; a draft or unknown
            // version gives PROCVER_NOT_RELEASE.
            QueryWrapper<ProcessesVers> queryWrapperVers = new QueryWrapper<>();
            queryWrapperVers.eq("PROC_CODE", oapiJobAddVo.getProcCode());
            queryWrapperVers.eq("proc_ver", oapiJobAddVo.getProcVer());
            queryWrapperVers.eq("WORK_STATUS", "release");
            List<ProcessesVers> listVers = processesVersService.list(queryWrapperVers);
            if (!CollectionUtils.isNotEmpty(listVers)) {
                return ResultVo.error(ResultStatus.PROCVER_NOT_RELEASE);
            }
            vers = listVers.get(0);
        }

        // The chosen version is written onto the process entity, so the robot check and the save
        // below use it rather than the version the process row held.
        if (vers != null) {
            oapiProcesses.setProcVer(vers.getProcVer());
        }

        OapiRobot oapiRobot = null;
        // "deptall" skips the robot lookup and all compatibility checks and uses an in-memory
        // robot whose number, name and alias are all "deptall".
        if ("deptall".equals(oapiJobAddVo.getRobotId())) {
            oapiRobot = new OapiRobot();
            oapiRobot.setAgentNo("deptall");
            oapiRobot.setAgentName("deptall");
            oapiRobot.setAgentAlias("deptall");

        }

        if (!"deptall".equals(oapiJobAddVo.getRobotId())) {
            // The robot must match the given id and have an agent type of robot or scenes.
            QueryWrapper<OapiRobot> queryRobot = new QueryWrapper();
            queryRobot.eq("ID", oapiJobAddVo.getRobotId());
            queryRobot.in("AGENT_TYPE", "robot", "scenes");
            queryRobot.last("Limit 1");

            oapiRobot = oapiRobotService.getOne(queryRobot);
            if (oapiRobot == null) {
                return ResultVo.error(ResultStatus.EXT_ROBOT_NOT_FIND);
            }
            // `robotJudges` compares the process code, version, client series and compliance flag
            // with the robot's agent number, and its status code goes to `judge`.
            Integer status = processScheduleService.robotJudges(oapiProcesses.getProcCode(), oapiProcesses.getProcVer(),
                    oapiProcesses.getClientSeries(), oapiRobot.getAgentNo(), oapiProcesses.getCompliant());
            rpaJobService.judge(status);
            // A client-series mismatch is thrown as ISearchException, not returned as an error
            // result, so it leaves the method as an exception.
            if (!oapiRobot.getClientSeries().equals(oapiProcesses.getClientSeries())) {
                throw new ISearchException(ResultStatus.EXT_ROBOT_PROC_NMATCH);
            }
        }
        // The new job's id is returned to the caller.
        Long id = oapiRpaJobService.saveSchedulerJob(vers, oapiProcesses, oapiRobot, tokenAuthenticate, oapiJobAddVo.getProcPar());
        return ResultVo.ok(id);
    }
}
