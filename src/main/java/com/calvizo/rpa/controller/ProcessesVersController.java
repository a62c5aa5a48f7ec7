/*
 * Serves the REST endpoints for process versions: paged lists, status changes, return information,
 * package download, deletion, export, and run and schedule statistics. Handlers read the caller
 * from the access token where needed, check their parameters, then delegate to the version,
 * process, job and schedule services or query job rows directly through the mapper. Handlers
 * annotated with OperateLog add a description through addDesc before or while they act. Deletion
 * is the longest path: it first refuses when a pending job of the affected versions is already
 * held for a robot, then removes versions, their jobs and scene links, and finally either removes
 * the whole process with its rules, user links and schedules or adjusts the process status and
 * current version.
 */
package com.calvizo.rpa.controller;

import cn.hutool.core.collection.CollectionUtil;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.UpdateWrapper;
import com.baomidou.mybatisplus.core.toolkit.CollectionUtils;
import com.calvizo.common.ResultStatus;
import com.calvizo.common.ResultVo;
import com.calvizo.common.base.controller.PageController;
import com.calvizo.common.base.query.PageResult;
import com.calvizo.common.base.sys.license.LicenseCache;
import com.calvizo.common.exception.ISearchException;
import com.calvizo.common.export.dom.ExportData;
import com.calvizo.common.export.dom.TableTitle;
import com.calvizo.common.mybatisInterceptor.AuthUtils;
import com.calvizo.common.operationLog.OperateLog;
import com.calvizo.common.operationLog.OperateLog.Desc;
import com.calvizo.common.operationLog.OperateLog.Module;
import com.calvizo.common.operationLog.OperateLog.Type;
import com.calvizo.common.util.DateUtils;
import com.calvizo.common.util.DowloadUtil;
import com.calvizo.common.xxljob.ScheduleXxljobApi;
import com.calvizo.config.AbilityConfig;
import com.calvizo.owner.service.RuleService;
import com.calvizo.rapi.utils.RobotPendingJobCache;
import com.calvizo.rpa.enums.ProcessesStatus;
import com.calvizo.rpa.enums.RpaJobStatus;
import com.calvizo.rpa.mapper.RpaJobMapper;
import com.calvizo.rpa.message.JobQueueProducer;
import com.calvizo.rpa.model.ProcUserMap;
import com.calvizo.rpa.model.Processes;
import com.calvizo.rpa.model.ProcessesVers;
import com.calvizo.rpa.model.ProcessesVersDel;
import com.calvizo.rpa.model.RpaJob;
import com.calvizo.rpa.model.RpaProcessSchedule;
import com.calvizo.rpa.model.ScenesAgentProc;
import com.calvizo.rpa.model.SchCalScript;
import com.calvizo.rpa.model.dto.ProcVerDelDto;
import com.calvizo.rpa.model.vo.ProcessesVersVo;
import com.calvizo.rpa.model.vo.QueryIdsVo;
import com.calvizo.rpa.model.vo.ReturnVersVo;
import com.calvizo.rpa.service.OperationLogService;
import com.calvizo.rpa.service.ProcUserMapService;
import com.calvizo.rpa.service.ProcessScheduleService;
import com.calvizo.rpa.service.ProcessesService;
import com.calvizo.rpa.service.ProcessesVersDelService;
import com.calvizo.rpa.service.ProcessesVersService;
import com.calvizo.rpa.service.RpaJobService;
import com.calvizo.rpa.service.ScenesAgentProcService;
import com.calvizo.rpa.service.SchCalScriptService;
import com.calvizo.rpa.utils.ProcVerComparator;
import com.calvizo.sauth.model.vo.UserDetailsVo;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * <p> 流程版本 前端控制器 </p>
 */
@Api(tags = "流程版本管理相关接口")
@RestController
@RequestMapping("/${apiprefix-rpa}/processesVers")
public class ProcessesVersController extends PageController {

    /**
     * Writes the download audit entry together with its success flag.
     */
    @Autowired
    private OperationLogService logService;

    @Autowired
    private ProcessesVersService processesVersService;

    @Autowired
    private ProcessesVersDelService processesVersDelService;

    @Autowired
    private ProcessesService processesService;

    @Autowired
    private ProcessScheduleService processScheduleService;

    @Autowired
    private ScheduleXxljobApi scheduleXxljobApi;

    @Autowired
    private ProcUserMapService procUserMapService;

    @Autowired
    private SchCalScriptService schCalScriptService;

    /**
     * Used only by the run statistics endpoint; the other job queries go through rpaJobMapper
     * directly.
     */
    @Autowired
    private RpaJobService rpaJobService;

    /**
     * Removes queued jobs; called with the job number, the series derived from the process studio
     * version, and the job's operating system.
     */
    @Autowired
    private JobQueueProducer jobQueueProducer;

    @Autowired
    private RpaJobMapper rpaJobMapper;

    @Autowired
    private RuleService ruleService;

    /**
     * Its platform type chooses between the five-column and the seven-column export layout.
     */
    @Autowired
    private LicenseCache licenseCache;

    /**
     * Answers whether a pending job number is already held for a robot; any hit aborts deletion
     * and schedule counting with TASK_ALREAY_ADD_QUEUE.
     */
    @Autowired
    private RobotPendingJobCache robotPendingJobCache;

    @Resource
    private ScenesAgentProcService scenesAgentProcService;

    /**
     * 流程版本列表
     *
     * @param accessToken      认证
     * @param processesVersVo 流程版本
     * @return 流程版本列表
     */
    @PostMapping("/list")
    @ApiOperation(value = "流程版本列表", notes = "流程版本列表")
    public ResultVo<PageResult<?>> getProcessesVersList(
            @RequestHeader(value = "accesstoken") String accessToken,
            @RequestBody ProcessesVersVo processesVersVo) {
        // A blank procCode returns NULL_PARAM because the page query is scoped to one process, and
        // the caller's org code is copied into the query. Any exception is logged at warn level
        // and turns into a generic error.
        try {
            UserDetailsVo userVo = findUserInToken(accessToken);
            if (StringUtils.isBlank(processesVersVo.getProcCode())) {
                return ResultVo.error(ResultStatus.NULL_PARAM);
            }
            processesVersVo.setLoginOrgCode(userVo.getOrgCode());
            PageResult<ProcessesVers> result = processesVersService.getPageData(processesVersVo);
            return ResultVo.ok(result);
        } catch (Exception e) {
            log.warn(e.getMessage());
        }
        return ResultVo.error();
    }

    /**
     * 管理者版本列表
     *
     * @param accessToken      认证
     * @param processesVersVo 流程版本
     * @return 管理者版本列表
     */
    @PostMapping("/verList")
    @ApiOperation(value = "管理者版本列表", notes = "管理者版本列表")
    public ResultVo<PageResult<?>> procVerList(
            @RequestHeader(value = "accesstoken") String accessToken,
            @RequestBody ProcessesVersVo processesVersVo) {
        try {
            UserDetailsVo userVo = findUserInToken(accessToken);
            Long userId = userVo.getId();
            processesVersVo.setUserId(userId);
            // Unlike /list, the org scope here comes from AuthUtils.parseAuthDept, and the
            // caller's user id is also passed on to the service.
            processesVersVo.setLoginOrgCode(AuthUtils.parseAuthDept(userVo));
            PageResult<ProcessesVers> result = processesVersService.procVerList(processesVersVo);
            return ResultVo.ok(result);
        } catch (Exception e) {
            return ResultVo.error();
        }
    }

    /**
     * 修改管理者版本
     *
     * @param processesVersVo 流程版本
     * @return 修改结果
     */
    @PostMapping("/verModify")
    @ApiOperation(value = "管理者版本修改", notes = "管理者版本修改")
    @OperateLog(module = Module.VER, type = Type.MODIFY)
    public ResultVo<PageResult<?>> procVerModify(ProcessesVersVo processesVersVo) {
        // The parameter has no @RequestBody, so Spring binds it from request parameters. When the
        // requested status equals the stored one, a plain modification message is logged;
        // otherwise the message also carries the stored and the requested status.
        ProcessesVers processesVers = processesVersService.getById(processesVersVo.getId());
        if (null != processesVers) {
            if (processesVersVo.getWorkStatus().equals(processesVers.getWorkStatus())) {
                addDesc(Desc.MODIFY_VER_STATUS.getDesc(), processesVers.getProcCode(), processesVers.getProcVer());
            } else {
                addDesc(Desc.MODIFY_VER_STATUS_ONE.getDesc(), processesVers.getProcCode(), processesVers.getProcVer(), processesVers.getWorkStatus(), processesVersVo.getWorkStatus());
            }
        } else {
            // An unknown id still produces a log entry, with a blank code and version.
            addDesc(Desc.MODIFY_VER_STATUS.getDesc(), "", "");
        }

        // The stored row, which is null for an unknown id, and the request are both handed to the
        // service, which decides what is updated.
        processesVersService.verModify(processesVers, processesVersVo);
        return ResultVo.ok();
    }

    /**
     * 获取退回信息列表
     *
     * @param returnVersVo 退回版本
     * @return 退回信息
     */
    @PostMapping("/verPrompt")
    @ApiOperation(value = "管理者版本退回信息", notes = "管理者版本退回信息")
    public ResultVo<?> returnVer(ReturnVersVo returnVersVo) {

        // Also bound from request parameters rather than a JSON body.
        if (returnVersVo.getId() == null) {
            return ResultVo.error(ResultStatus.PROCVERS_VERS_ID_NULL);
        }
        ProcessesVers processesVers = processesVersService.getById(returnVersVo.getId());
        // Only a version in RELEASE status has return information; any other status is answered
        // with ok and no data.
        if (ProcessesStatus.RELEASE.getCode().equals(processesVers.getWorkStatus())) {
            return ResultVo.ok(processesVersService.verPrompt(processesVers));
        }
        return ResultVo.ok();
    }

    /**
     * 删除版本
     *
     * @param queryIdsVo 批量Id
     * @return 删除结果
     */
    @PostMapping("/verDelete")
    @ApiOperation(value = "管理者版本删除", notes = "管理者版本删除")
    @OperateLog(module = Module.VER, type = Type.DELETE)
    public ResultVo<PageResult<?>> procVerDelete(@RequestBody QueryIdsVo queryIdsVo) {
        // ids is a comma-separated list such as "12,15".
        String ids = queryIdsVo.getIds();
        try {
            if (StringUtils.isBlank(ids)) {
                return ResultVo.error(ResultStatus.NULL_PARAM);
            }

            // This inner block only builds the log description; a parse failure such as "12a"
            // returns a generic error before anything is deleted.
            try {
                String[] verIds = ids.split(",");
                // A single id gets a description with its process name and version. Two or more
                // ids get a batch description with the count, so "12,15" logs a batch deletion of
                // 2.
                if (verIds.length == 1) {
                    List<Long> list = new ArrayList<>();
                    for (String idStr : verIds) {
                        if (!StringUtils.isBlank(idStr)) {
                            // Blank pieces are skipped and each piece is trimmed, so " 12" parses
                            // to 12.
                            list.add(Long.parseLong(idStr.trim()));
                        }
                    }
                    for (int i = 0; i < list.size(); i++) {
                        Long id = list.get(i);

                        ProcessesVers processesVers = processesVersService.getById(id);

                        if (null != processesVers) {
                            addDesc(Desc.DELETE_VER.getDesc(), processesVers.getProcName(), processesVers.getProcVer());
                        } else {
                            addDesc(Desc.DELETE_VER.getDesc(), "", "");
                        }
                    }
                } else if (verIds.length > 1) {
                    addDesc(Desc.BATCH_DELETE_VER.getDesc(), verIds.length);
                }

            } catch (Exception e) {
                return ResultVo.error();

            }

            // The raw ids string, not the parsed list, goes to the service.
            processesVersService.verDelete(ids);
            return ResultVo.ok();
        } catch (ISearchException ex) {
            // An ISearchException carries a specific status, so it is rethrown to the caller
            // instead of being turned into a generic error.
            throw ex;
        } catch (Exception e) {
            return ResultVo.error();
        }
    }

    /**
     * 下载包文件
     *
     * @param accessToken 认证
     * @param request     request
     * @param response    response
     * @param id          版本id
     */
    @GetMapping("/download")
    @ApiOperation(value = "流程版本下载", notes = "流程版本下载")
    public void processesVersDownload(
            @RequestHeader(value = "accesstoken") String accessToken, HttpServletRequest request,
            HttpServletResponse response, Long id) {
        // isSucess starts true and becomes false only when the chunked transfer throws; the audit
        // entry is written either way.
        try {
            boolean isSucess = true;
            if (null == id) {
                throw new ISearchException(ResultStatus.NULL_PARAM);
            }
            String ipkgPath = fileConfig.getIpkgPath();
            // Normalizes the package root so that a root "pkg" and a file "a.ipkg" join to
            // "pkg/a.ipkg".
            if (!ipkgPath.endsWith("/")) {
                ipkgPath = ipkgPath + "/";
            }

            ProcessesVers proc = processesVersService.getById(id);
            if (proc == null) {
                throw new ISearchException(ResultStatus.PROC_IS_NULL);
            }

            String fileAllPath = ipkgPath + proc.getProcFile();
            File file = new File(fileAllPath);
            if (!file.exists()) {
                throw new ISearchException(ResultStatus.PROC_IPKG_NULL);
            }
            // A path that exists but is a directory sends nothing and writes no audit entry.
            if (file.isFile()) {
                try {
                    DowloadUtil.fileChunkDownload(fileAllPath, request, response);
                } catch (Exception ex) {
                    isSucess = false;
                }

                // The audit text is the file name followed by the version, and the version id is
                // recorded as the target.
                logService.downLoadLog(request, accessToken, file.getName() + " 版本:" + proc.getProcVer(), String.valueOf(id), Module.VER.getModule(),
                        Type.DOWNLOAD.getType(), isSucess);
            }
        } catch (Exception e) {
            // Every exception is logged. Only an ISearchException is rethrown; other failures are
            // swallowed here.
            log.warn(e);
            if (e instanceof ISearchException) {
                throw (ISearchException) e;
            }
        }
    }

    /**
     * 删除流程版本
     *
     * @param procVerDelDto 删除参数
     * @return 删除结果
     */
    @PostMapping("/del")
    @ApiOperation(value = "删除流程版本", notes = "删除流程版本")
    @OperateLog(module = Module.VER, type = Type.DELETE)
    public ResultVo<?> deleteProcVer(@RequestBody ProcVerDelDto procVerDelDto) {
        // Type "0" deletes the single version given by id, and type "1" deletes every inactive
        // version of procCode. id is read only for type "0".
        String procCode = procVerDelDto.getProcCode();
        String id = procVerDelDto.getId();
        String type = procVerDelDto.getType();
        if (StringUtils.isBlank(procCode) || StringUtils.isBlank(type)) {
            return ResultVo.error(ResultStatus.NULL_PARAM);
        }
        addDesc(Desc.DELETE_PROCESS_VERSION.getDesc());
        ProcessesVers processesVers = null;
        List<RpaJob> jobListIs = null;
        List<ProcessesVers> processesVersIn = null;
        List<RpaJob> jobListIn = null;
        List<RpaJob> jobListStatus = null;

        // The process must exist, because its studio version decides the series used when removing
        // queued jobs.
        Processes proc = processesService.queryByCode(procCode);
        if (null == proc) {
            throw new ISearchException(ResultStatus.EXT_PROCESS_NOT_FIND);
        }
        // Computed once and reused for every removeJob call below.
        String series = AbilityConfig.parseSeriesWithSupport(proc.getStudioVer(), false);

        // All checks run before any deletion, so a TASK_ALREAY_ADD_QUEUE failure leaves versions,
        // jobs and links untouched.
        if ("0".equals(type)) {
            if (StringUtils.isBlank(id)) {
                return ResultVo.error(ResultStatus.NULL_PARAM);
            }
            processesVers = processesVersService.getById(id);
            if (processesVers == null) {
                return ResultVo.error(ResultStatus.PROC_IS_NULL);
            }
            // The active version cannot be deleted on its own.
            if (Boolean.TRUE.equals(processesVers.getIsActivity())) {
                return ResultVo.error(ResultStatus.PROC_IS_DEL_NO);
            }
            QueryWrapper<RpaJob> wrapperJob = new QueryWrapper<>();
            wrapperJob.eq("PROC_CODE", procCode);
            wrapperJob.eq("PROC_VER", processesVers.getProcVer());
            wrapperJob.eq("STATUS", RpaJobStatus.PENDING.getCode());
            jobListIs = rpaJobMapper.selectList(wrapperJob);
            if (CollectionUtils.isNotEmpty(jobListIs)) {
                for (RpaJob job : jobListIs) {
                    // A pending job that is already held in the robot cache blocks the deletion.
                    boolean isExist = robotPendingJobCache.checkHasJob(job.getJobNo(), null);
                    if (isExist) {
                        throw new ISearchException(ResultStatus.TASK_ALREAY_ADD_QUEUE);
                    }
                }
            }
        } else if ("1".equals(type)) {
            // Only versions with IS_ACTIVITY 0 are collected, so the active version survives a
            // type "1" deletion.
            QueryWrapper<ProcessesVers> query = new QueryWrapper<>();
            query.eq("PROC_CODE", procCode);
            query.eq("IS_ACTIVITY", 0);
            processesVersIn = processesVersService.list(query);
            jobListIn = new ArrayList<>();

            for (ProcessesVers ver : processesVersIn) {
                QueryWrapper<RpaJob> wrapperJob = new QueryWrapper<>();
                wrapperJob.eq("PROC_CODE", procCode);
                wrapperJob.eq("PROC_VER", ver.getProcVer());
                wrapperJob.eq("STATUS", RpaJobStatus.PENDING.getCode());
                // jobListIn accumulates across versions, and the check below rescans the whole
                // accumulated list on each pass. A hit for any version aborts.
                jobListIn.addAll(rpaJobMapper.selectList(wrapperJob));
                if (CollectionUtils.isNotEmpty(jobListIn)) {
                    for (RpaJob job : jobListIn) {
                        boolean isExist = robotPendingJobCache.checkHasJob(job.getJobNo(), null);
                        if (isExist) {
                            throw new ISearchException(ResultStatus.TASK_ALREAY_ADD_QUEUE);
                        }
                    }
                }
            }
        }

        // Statuses are read before anything is deleted, so they still include the versions about
        // to be removed, and the decision below rests on this snapshot. Any type value other than
        // "0" or "1" skips both branches above, so only the process-level steps from here on run.
        List<String> statuss = processesVersService.queryProVerStatus(procCode);
        // With no version statuses at all, every pending job of the process is checked, since the
        // whole process can be removed below.
        if (CollectionUtil.isEmpty(statuss)) {
            QueryWrapper<RpaJob> wrapperJob = new QueryWrapper<>();
            wrapperJob.eq("PROC_CODE", procCode);
            wrapperJob.eq("STATUS", RpaJobStatus.PENDING.getCode());
            jobListStatus = rpaJobMapper.selectList(wrapperJob);
            if (CollectionUtils.isNotEmpty(jobListStatus)) {
                for (RpaJob job : jobListStatus) {
                    boolean isExist = robotPendingJobCache.checkHasJob(job.getJobNo(), null);
                    if (isExist) {
                        throw new ISearchException(ResultStatus.TASK_ALREAY_ADD_QUEUE);
                    }
                }
            }
        }

        if ("0".equals(type)) {
            // A ProcessesVersDel record built from the version is saved before the version's files
            // and row are removed.
            ProcessesVersDel verDel = ProcessesVersDel.buildFromVer(processesVers);
            processesVersDelService.save(verDel);

            processesVersService.delFileVers(processesVers);
            processesVersService.removeById(id);

            if (CollectionUtils.isNotEmpty(jobListIs)) {
                for (RpaJob job : jobListIs) {
                    // Each pending job of this version is removed from the queue for its series
                    // and operating system, then deleted from the job table.
                    jobQueueProducer.removeJob(job.getJobNo(), series, job.getOperatingSystem());
                    rpaJobMapper.deleteById(job.getId());
                }
            }

            // Scene links for this process code and version are removed last.
            QueryWrapper<ScenesAgentProc> sceneProcQuery = new QueryWrapper<>();
            sceneProcQuery.eq("PROC_CODE", procCode);
            sceneProcQuery.eq("PROC_VER", processesVers.getProcVer());
            scenesAgentProcService.remove(sceneProcQuery);


        } else if ("1".equals(type)) {
            // Each inactive version goes through the same sequence as in type "0".
            for (ProcessesVers ver : processesVersIn) {
                ProcessesVersDel verDel = ProcessesVersDel.buildFromVer(ver);
                processesVersDelService.save(verDel);

                processesVersService.delFileVers(ver);
                processesVersService.removeById(ver.getId());

                // jobListIn holds the pending jobs of all inactive versions, so the first pass
                // removes every one of them and clears the list, and later passes find it empty.
                // For example, versions 1.0 and 1.1 with two pending jobs each have all four
                // removed while 1.0 is handled.
                if (CollectionUtils.isNotEmpty(jobListIn)) {
                    for (RpaJob job : jobListIn) {
                        jobQueueProducer.removeJob(job.getJobNo(), series, job.getOperatingSystem());
                        rpaJobMapper.deleteById(job.getId());
                    }
                    jobListIn.clear();
                }

                QueryWrapper<ScenesAgentProc> sceneProcQuery = new QueryWrapper<>();
                sceneProcQuery.eq("PROC_CODE", procCode);
                sceneProcQuery.eq("PROC_VER", ver.getProcVer());
                scenesAgentProcService.remove(sceneProcQuery);
            }
        }

        // Holds the versions that remain after the deletion above.
        QueryWrapper<ProcessesVers> queryVer = new QueryWrapper<>();
        queryVer.eq("PROC_CODE", procCode);
        List<ProcessesVers> list = processesVersService.list(queryVer);
        // The whole process is removed when the earlier status snapshot was empty or no version
        // remains. For example, deleting the only version leaves the list empty.
        if (CollectionUtil.isEmpty(statuss) || list.isEmpty()) {
            QueryWrapper<Processes> proceWrapper = new QueryWrapper<>();
            proceWrapper.eq("PROC_CODE", procCode);
            proceWrapper.last("Limit 1");
            // One process row is fetched by code and passed to insertProce before the rows with
            // that code are removed.
            Processes processes = processesService.getOne(proceWrapper);

            processesService.insertProce(processes);
            processesService.remove(proceWrapper);
            //删除规则
            ruleService.deleteRule(null, procCode);
            //删除流程人员关系表
            QueryWrapper<ProcUserMap> mapWrapper = new QueryWrapper<>();
            mapWrapper.eq("PROC_CODE", procCode);
            procUserMapService.remove(mapWrapper);
            //删除调度任务
            QueryWrapper<RpaProcessSchedule> wrapperSchedule = new QueryWrapper<>();
            wrapperSchedule.eq("PROC_CODE", procCode);
            // For each schedule, its SchCalScript rows are removed first, then its xxl-job entry,
            // then the schedule row.
            List<RpaProcessSchedule> schList = processScheduleService.list(wrapperSchedule);
            if (!schList.isEmpty()) {
                for (RpaProcessSchedule schedule : schList) {
                    QueryWrapper<SchCalScript> querySchedule = new QueryWrapper<>();
                    querySchedule.eq("SCH_ID", schedule.getId());
                    schCalScriptService.remove(querySchedule);
                    scheduleXxljobApi.delXxljobInfo(schedule.getJobInfoId());
                    processScheduleService.removeById(schedule.getId());
                }
            }

            // jobListStatus is filled only when the snapshot was empty; those jobs are dropped
            // from the queue and from the table here.
            if (CollectionUtils.isNotEmpty(jobListStatus)) {
                for (RpaJob job : jobListStatus) {
                    jobQueueProducer.removeJob(job.getJobNo(), series, job.getOperatingSystem());
                    rpaJobMapper.deleteById(job.getId());
                }
            }
        } else {
            // Otherwise the snapshot is checked in the order RELEASE, PRE_RELEASE, EDIT. Any
            // RELEASE leaves the process unchanged; otherwise PRE_RELEASE or EDIT is written to
            // the process and its rules are deleted.
            if (statuss.contains(ProcessesStatus.RELEASE.getCode())) {
            } else if (statuss.contains(ProcessesStatus.PRE_RELEASE.getCode())) {
                UpdateWrapper<Processes> update = new UpdateWrapper<>();
                update.set("WORK_STATUS", ProcessesStatus.PRE_RELEASE.getCode());
                update.eq("PROC_CODE", procCode);
                processesService.update(update);
                ruleService.deleteRule(null, procCode);
            } else if (statuss.contains(ProcessesStatus.EDIT.getCode())) {
                UpdateWrapper<Processes> update = new UpdateWrapper<>();
                update.set("WORK_STATUS", ProcessesStatus.EDIT.getCode());
                update.eq("PROC_CODE", procCode);
                processesService.update(update);
                ruleService.deleteRule(null, procCode);
            }
        }


        // The process PROC_VER is set to the first remaining version in descending PROC_VER order.
        // When no version remains, no update is made.
        QueryWrapper<ProcessesVers> queryVerNow = new QueryWrapper<>();
        queryVerNow.eq("PROC_CODE", procCode);
        queryVerNow.orderByDesc("PROC_VER");
        List<ProcessesVers> processesVersList = processesVersService.list(queryVerNow);
        if (CollectionUtil.isNotEmpty(processesVersList)) {
            UpdateWrapper<Processes> update = new UpdateWrapper<>();
            update.set("PROC_VER", processesVersList.get(0).getProcVer());
            update.eq("PROC_CODE", procCode);
            processesService.update(update);
        }

        return ResultVo.ok();
    }

    /**
     * 切换状态
     *
     * @param procVers 版本
     * @return 切换状态
     */
    @PostMapping("status")
    @ApiOperation(value = "流程版本状态切换", notes = "流程版本状态切换")
    @OperateLog(module = Module.VER, type = Type.MODIFY)
    public ResultVo<?> modifyProcVersStatus(@RequestBody ProcessesVers procVers) {
        // A blank procCode, a missing id or a blank workStatus returns NULL_PARAM, and so does an
        // id with no stored version.
        try {
            Long id = procVers.getId();
            if (StringUtils.isBlank(procVers.getProcCode()) || id == null
                    || StringUtils.isBlank(procVers.getWorkStatus())) {
                return ResultVo.error(ResultStatus.NULL_PARAM);
            }
            ProcessesVers processesVers = processesVersService.getById(id);
            if (processesVers == null) {
                return ResultVo.error(ResultStatus.NULL_PARAM);
            }

            // Same log choice as verModify: a plain message when the status is unchanged,
            // otherwise one that carries the stored and the requested status.
            if (procVers.getWorkStatus().equals(processesVers.getWorkStatus())) {
                addDesc(Desc.MODIFIED_VERSION_STATUS.getDesc(), processesVers.getProcCode(), processesVers.getProcVer());
            } else {
                addDesc(Desc.MODIFY_VER_STATUS_ONE.getDesc(), processesVers.getProcCode(), processesVers.getProcVer(), processesVers.getWorkStatus(), procVers.getWorkStatus());
            }

            // The request object itself goes to modifyStatus. Any failure is logged and answered
            // with FAIL.
            processesVersService.modifyStatus(procVers);
            return ResultVo.ok();
        } catch (Exception e) {
            log.warn(e);
            return ResultVo.error(ResultStatus.FAIL);
        }
    }

    /**
     * 获取最新版本
     *
     * @param procCode 流程编码
     * @return 最新版本
     */
    @PostMapping("newVer")
    @ApiOperation(value = "最新流程版本", notes = "最新流程版本")
    public ResultVo<?> getProcessesVersNew(String procCode) {
        // procCode is bound from a request parameter.
        try {
            if (StringUtils.isBlank(procCode)) {
                return ResultVo.error(ResultStatus.NULL_PARAM);
            }

            QueryWrapper<ProcessesVers> proceWrapper = new QueryWrapper<>();
            proceWrapper.eq("PROC_CODE", procCode);
            List<ProcessesVers> procVersList = processesVersService.list(proceWrapper);
            // ProcVerComparator decides the order, and the first element after sorting is returned
            // as the newest version.
            Collections.sort(procVersList, new ProcVerComparator());

            // With no versions the list is empty and get(0) throws; the empty catch turns that
            // into a generic error.
            ProcessesVers newVer = procVersList.get(0);

            return ResultVo.ok(newVer);
        } catch (Exception e) {
        }
        return ResultVo.error();
    }


    /**
     * 导出
     *
     * @param response    response
     * @param accesstoken 认证
     * @param versVo      流程版本
     */
    @PostMapping("/verExport")
    @ApiOperation(value = "版本管理导出", notes = "版本管理导出")
    @OperateLog(module = Module.VER, type = Type.EXPORT)
    public void shareExport(HttpServletResponse response, @RequestHeader(value = "accesstoken") String accesstoken,
                            @RequestBody ProcessesVersVo versVo) {
        // exportType selects the format. "xlsx" gets one named sheet, and any other value uses the
        // flat data and titles of ExportData.
        UserDetailsVo user = findUserInToken(accesstoken);
        String exportType = versVo.getExportType();
        if (StringUtils.isBlank(exportType)) {
            throw new ISearchException(ResultStatus.NULL_PARAM);
        }
        ExportData reportData = new ExportData(exportType);
        reportData.setFileName(ResultStatus.VERSION_MANAGEMENT.getMsg());
        reportData.setTitle(ResultStatus.VERSION_MANAGEMENT.getMsg());
        reportData.setSubtitle(ResultStatus.VERSION_MANAGEMENT.getMsg());
        // The creator shown in the file is the user alias, or the user name when the alias is
        // blank.
        if (StringUtils.isNotBlank(user.getUserAlias())) {
            reportData.setCreateUser(user.getUserAlias());
        } else {
            reportData.setCreateUser(user.getUserName());
        }
        reportData.setShowCreate(true);
        reportData.setShowFoot(true);
        reportData.setShowTitle(true);
        //导出字段模板
        Integer[] percArr;
        Integer[] excWidthArr;
        String[] titleArr;
        Integer[] alignTypeArr;

        // The widths of each layout add up to 100: 25+25+25+15+10 for five columns and
        // 20+15+15+20+15+5+10 for seven. The "common" layout leaves out status and developer.
        // Every array must match, in length and order, the rows built in shareDatas.
        if ("common".equals(licenseCache.findPlatFormType())) {
            percArr = new Integer[]{25, 25, 25, 15, 10};
            excWidthArr = new Integer[]{25, 25, 25, 15, 10};
            titleArr = new String[]{ResultStatus.PROCESS.getMsg(), ResultStatus.VER.getMsg(),
                    ResultStatus.VER_CREATION_TIME.getMsg(),
                    ResultStatus.DISPATCHES.getMsg(),
                    ResultStatus.PROCCESS_DEV_VERSION.getMsg(),
            };
            alignTypeArr = new Integer[]{1, 1, 1, 1, 1,};
        } else {
            percArr = new Integer[]{20, 15, 15, 20, 15, 5, 10};
            excWidthArr = new Integer[]{20, 15, 15, 20, 15, 5, 10};
            titleArr = new String[]{ResultStatus.PROCESS.getMsg(), ResultStatus.VER.getMsg(),
                    ResultStatus.STATUS.getMsg(), ResultStatus.VER_CREATION_TIME.getMsg(),
                    ResultStatus.DEVELOPER.getMsg(),
                    ResultStatus.DISPATCHES.getMsg(),
                    ResultStatus.PROCCESS_DEV_VERSION.getMsg(),
            };
            alignTypeArr = new Integer[]{1, 1, 1, 1, 1, 1, 1,};
        }

        List<TableTitle> tableTitleList = reportData.buildTitleList(percArr, excWidthArr, titleArr, alignTypeArr);
        //导出数据
        List<String[]> datasList = shareDatas(user, versVo);
        // The logged count is the number of exported rows.
        addDesc(Desc.EXPORT_VERSION.getDesc(), datasList.size());
        if ("xlsx".equals(exportType)) {
            String sheetName = ResultStatus.VERSION_MANAGEMENT.getMsg();
            List<String> sheetNames = new ArrayList<>();
            sheetNames.add(sheetName);
            reportData.setSheetNames(sheetNames);
            // The sheet name, titles and data are keyed by the same name, so all three maps must
            // use it.
            Map<String, List<TableTitle>> sheetTitles = new HashMap<String, List<TableTitle>>();
            sheetTitles.put(sheetName, tableTitleList);
            reportData.setSheetTitles(sheetTitles);
            Map<String, List<String[]>> sheetDatas = new HashMap<String, List<String[]>>();
            sheetDatas.put(sheetName, datasList);
            reportData.setSheetDatas(sheetDatas);
        } else {
            reportData.setDatas(datasList);
            reportData.setTitles(tableTitleList);
        }
        exportDatas(response, reportData);
    }

    /**
     * 构建导出的数据
     *
     * @param userVo          用户对象
     * @param processesVersVo 查询条件
     * @return List<String [ ]>
     */
    private List<String[]> shareDatas(UserDetailsVo userVo, ProcessesVersVo processesVersVo) {
        // Rows come from the same procVerList query as /verList, fixed to page 1 with size 10000,
        // so at most 10000 versions are exported. The org scope is the user's org code rather than
        // the parsed auth dept.
        List<String[]> datas = new ArrayList<String[]>();
        Long userId = userVo.getId();
        String loginOrgCode = userVo.getOrgCode();
        processesVersVo.setUserId(userId);
        processesVersVo.setLoginOrgCode(loginOrgCode);
        processesVersVo.setPage(1);
        processesVersVo.setSize(10000);

        PageResult<ProcessesVers> result = processesVersService.procVerList(processesVersVo);
        for (ProcessesVers vers : result.getItems()) {
            // Work status codes are mapped to display text; an unknown code leaves statusMap as
            // the service returned it.
            if (ProcessesStatus.EDIT.getCode().equals(vers.getWorkStatus())) {
                vers.setStatusMap(ResultStatus.STATUS_EDIT.getMsg());
            } else if (ProcessesStatus.PRE_RELEASE.getCode().equals(vers.getWorkStatus())) {
                vers.setStatusMap(ResultStatus.STATUS_PRE_RELEASE.getMsg());
            } else if (ProcessesStatus.RELEASE.getCode().equals(vers.getWorkStatus())) {
                vers.setStatusMap(ResultStatus.STATUS_RELEASE.getMsg());
            } else if (ProcessesStatus.DELETED.getCode().equals(vers.getWorkStatus())) {
                vers.setStatusMap(ResultStatus.STATUS_DELETED.getMsg());
            }
            String[] oneDate = null;
            // The platform type is read again for each row and picks the same layout that
            // shareExport chose for the titles.
            if ("common".equals(licenseCache.findPlatFormType())) {
                oneDate = new String[5];
                oneDate[0] = vers.getProcName();//流程名称
                oneDate[1] = vers.getProcVer();//版本
                oneDate[2] = DateUtils.dateString(vers.getCreateTime());//版本创建时间
                // The schedule count column is the size of the version's schedule list.
                oneDate[3] = String.valueOf(vers.getScheduleCount().size());//关联调度数
                oneDate[4] = vers.getStudioVer();//开发版本
            } else {
                oneDate = new String[7];
                oneDate[0] = vers.getProcName();//流程名称
                oneDate[1] = vers.getProcVer();//版本
                oneDate[2] = vers.getStatusMap();//状态
                oneDate[3] = DateUtils.dateString(vers.getCreateTime());//版本创建时间
                oneDate[4] = vers.getDeveloperUser();//开发者
                oneDate[5] = String.valueOf(vers.getScheduleCount().size());//关联调度数
                oneDate[6] = vers.getStudioVer();//开发版本
            }

            datas.add(oneDate);
        }
        return datas;
    }

    @PostMapping("/verOperation")
    @ApiOperation(value = "版本运行情况", notes = "版本运行情况")
    public ResultVo<?> operation(Processes processes) {
        try {
            // Two queries share one wrapper. The first lists all jobs of the process code and
            // version; STATUS is then added to the same wrapper, so errorCount is the FAILED
            // subset of runCount.
            if (null == processes) {
                throw new ISearchException(ResultStatus.NULL_PARAM);
            }
            QueryWrapper<RpaJob> queryWrapperJob = new QueryWrapper<>();
            queryWrapperJob.eq("PROC_CODE", processes.getProcCode()).eq("PROC_VER", processes.getProcVer());
            List<RpaJob> runList = rpaJobService.list(queryWrapperJob);

            queryWrapperJob.eq("STATUS", RpaJobStatus.FAILED.getCode());
            List<RpaJob> errorList = rpaJobService.list(queryWrapperJob);

            Map<String, Object> rstMap = new HashMap<>();

            rstMap.put("runCount", runList.size());
            rstMap.put("errorCount", errorList.size());

            // For example, 10 jobs of which 3 failed give runCount 10 and errorCount 3.
            return ResultVo.ok(rstMap);
        } catch (ISearchException e) {
            // Only ISearchException is caught, logged and answered with a generic error; other
            // exceptions propagate.
            log.warn(e, "获取版本运行情况错误");
        }
        return ResultVo.error();
    }

    @GetMapping("getScheduleNums")
    @ApiOperation(value = "删除版本关联调度任务信息", notes = "删除版本关联调度任务信息")
    public ResultVo<?> getProcessWithSchedule(String ids) {
        // ids is comma-separated, and ids with no stored version are skipped.
        try {
            if (StringUtils.isBlank(ids)) {
                return ResultVo.error(ResultStatus.NULL_PARAM);
            }
            Map<String, Object> resultMap = new HashMap<>();
            Long pendingCount = 0L;
            Long schCount = 0L;
            String[] idArr = ids.split(",");
            for (int i = 0; i < idArr.length; i++) {
                ProcessesVers processesVers = processesVersService.getById(idArr[i]);
                if (processesVers != null) {
                    String procCode = processesVers.getProcCode();
                    String procVer = processesVers.getProcVer();
                    QueryWrapper<RpaJob> wrapperJob = new QueryWrapper<>();
                    wrapperJob.eq("PROC_CODE", procCode);
                    wrapperJob.eq("PROC_VER", procVer);
                    wrapperJob.eq("STATUS", RpaJobStatus.PENDING.getCode());
                    // Pending jobs are counted and then listed with the same wrapper. The list is
                    // scanned so that a job already held for a robot aborts with
                    // TASK_ALREAY_ADD_QUEUE.
                    Long jobCount = rpaJobMapper.selectCount(wrapperJob);
                    pendingCount += jobCount;

                    //未执行列表
                    List<RpaJob> jobList = rpaJobMapper.selectList(wrapperJob);
                    for (RpaJob job : jobList) {
                        boolean isExist = robotPendingJobCache.checkHasJob(job.getJobNo(), null);
                        if (isExist) {
                            throw new ISearchException(ResultStatus.TASK_ALREAY_ADD_QUEUE);
                        }
                    }

                    //最新版本
                    String lastVersion = processesVersService.getLastVersion(procCode);
                    Long count = 0L;
                    // For the latest version, schedules bound either to that version or to the
                    // literal "-last-" are counted. Older versions use the service count.
                    if (lastVersion.equals(procVer)) {
                        QueryWrapper<RpaProcessSchedule> scheduleQueryWrapper = new QueryWrapper<>();
                        scheduleQueryWrapper = scheduleQueryWrapper.eq("PROC_CODE", procCode)
                                .in("PROC_VER", new String[]{procVer, "-last-"});
                        count = processScheduleService.count(scheduleQueryWrapper);
                    } else {
                        count = processScheduleService.getProcessWithScheduleNums(procCode, procVer);
                    }
                    schCount += count;
                }
            }
            // For example, ids "3,4" with two pending jobs and one schedule each give pending 4
            // and nums 2.
            resultMap.put("nums", schCount);
            resultMap.put("pending", pendingCount);
            return ResultVo.ok(resultMap);
        } catch (ISearchException e) {
            // The exception message is returned to the caller as the error text.
            log.warn(e, "获取版本相关调度数情况错误");
            return ResultVo.error(e.getMessage());
        }
    }
}
