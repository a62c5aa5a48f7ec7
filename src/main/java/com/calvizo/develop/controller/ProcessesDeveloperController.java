/*
 * Serves the developer-side REST endpoints for automation processes and their versions: paged
 * listing and export, status changes, detail and version lookups, browsing the unpacked contents
 * of an ipkg package, package and icon upload, saving, and parameter and statistics queries. Most
 * handlers first resolve the caller from the accesstoken header with findUserInToken. They then
 * build MyBatis-Plus QueryWrapper conditions on the PROC_CODE, PROC_VER and WORK_STATUS columns
 * and hand the work to ProcessesService, ProcessesVersService, RpaJobService or RpaJobMapper.
 * Package files live on disk under fileConfig paths: an upload is stored in a dated temp
 * directory, and a stored package is unzipped on demand into a directory named after the file,
 * which readFilePath lists and readFileContent reads. Operation-logged handlers call addDesc, and
 * sometimes addType, so the audit entry carries the process code, name or file name involved.
 */
package com.calvizo.develop.controller;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.UpdateWrapper;
import com.calvizo.common.ResultStatus;
import com.calvizo.common.ResultVo;
import com.calvizo.common.base.controller.PageController;
import com.calvizo.common.base.query.PageResult;
import com.calvizo.common.base.sys.license.LicenseCache;
import com.calvizo.common.exception.BizException;
import com.calvizo.common.exception.ISearchException;
import com.calvizo.common.export.dom.ExportData;
import com.calvizo.common.export.dom.TableTitle;
import com.calvizo.common.mybatisInterceptor.AuthUtils;
import com.calvizo.common.operationLog.OperateLog;
import com.calvizo.common.util.DateUtils;
import com.calvizo.common.util.ISearchUtils;
import com.calvizo.common.util.ProcessType;
import com.calvizo.common.util.SpringUtils;
import com.calvizo.common.validator.ValidatorUtils;
import com.calvizo.common.validator.group.AddGroup;
import com.calvizo.config.i18n.I18nKeyEnums;
import com.calvizo.develop.model.CheckProNameVO;
import com.calvizo.rpa.enums.ProcessesStatus;
import com.calvizo.rpa.enums.RpaJobStatus;
import com.calvizo.rpa.mapper.RpaJobMapper;
import com.calvizo.rpa.model.ProcUserMap;
import com.calvizo.rpa.model.Processes;
import com.calvizo.rpa.model.ProcessesVers;
import com.calvizo.rpa.model.RpaJob;
import com.calvizo.rpa.model.vo.ProcStatisVO;
import com.calvizo.rpa.model.vo.ProcessesVo;
import com.calvizo.rpa.model.vo.RpaJobVo;
import com.calvizo.rpa.model.vo.SaveProcVersVo;
import com.calvizo.rpa.service.ProcessesService;
import com.calvizo.rpa.service.ProcessesVersService;
import com.calvizo.rpa.service.RpaJobService;
import com.calvizo.rpa.utils.ProcVerComparator;
import com.calvizo.sauth.model.Menu;
import com.calvizo.sauth.model.vo.UserDetailsVo;

import io.swagger.annotations.ApiOperation;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * <p>
 * 前端控制器
 * </p>
 *
 */
@RestController
@RequestMapping(value = "/${apiprefix-develop}/proc")
public class ProcessesDeveloperController extends PageController {


    /**
     * Handles process rows: listing, status updates, unzipping and parsing ipkg packages, studio
     * series checks, user and department lookups, and saving.
     */
    @Autowired
    private ProcessesService processesService;
    /**
     * Queried for ProcessesVers rows, one row per process code and version pair.
     */
    @Autowired
    private ProcessesVersService processesVersService;
    /**
     * Maps a file suffix such as ".py", including its dot, to the type string that readFilePath
     * reports for non-directory entries.
     */
    @Autowired
    private ProcessType typeUtils;
    /**
     * Used directly in procDetail for single-row selects: the latest job with a start time and the
     * latest failed job.
     */
    @Autowired
    private RpaJobMapper rpaJobMapper;
    /**
     * Its frequency method returns the job counts shown in procDetail, once for all jobs and once
     * for failed jobs only.
     */
    @Autowired
    private RpaJobService rpaJobService;
    /**
     * Supplies the platform type, which decides whether a oneClickPublishing save must carry a
     * user assignment list.
     */
    @Autowired
    private LicenseCache licenseCache;

    /**
     * Paged developer process list, filtered through the caller's identity. Any exception is
     * logged and becomes a generic error result, so the client never sees the cause.
     */
    @PostMapping("/list")
    @ApiOperation(value = "开发者流程列表", notes = "开发者流程列表")
    public ResultVo<?> pageQuery(@RequestHeader("accesstoken") String accessToken, @RequestBody ProcessesVo processesVo) {
        log.info("开发者流程列表分页数据：{}", processesVo);
        try {
            UserDetailsVo userVo = findUserInToken(accessToken);
            // A token that resolves to no user stops the request before the query object is
            // touched.
            if (userVo == null) {
                return ResultVo.error(ResultStatus.TOKEN_NOT_EXITS);
            }
            String loginUserOrgCode = userVo.getOrgCode();
            Long loginUserId = userVo.getId();
            String userName = userVo.getUserName();
            // The org code, id and user name sent by the client are overwritten with the token
            // user's values, so devProcList always filters by the logged-in caller rather than by
            // anything in the request body.
            processesVo.setOrgCode(loginUserOrgCode);
            processesVo.setUserId(loginUserId);
            processesVo.setUserName(userName);
            PageResult<Processes> result = processesService.devProcList(processesVo);
            return ResultVo.ok(result);
        } catch (Exception e) {
            log.error(e);
            return ResultVo.error();
        }

    }


    @PostMapping("/developProExport")
    @ApiOperation(value = "开发者流程导出", notes = "开发者流程导出")
    @OperateLog(module = OperateLog.Module.DEV_PROC, type = OperateLog.Type.EXPORT)
    public void exportExcel(HttpServletResponse response, @RequestHeader("accesstoken") String accessToken, @RequestBody ProcessesVo processesVo) {
        //设置分页
        processesVo.setPage(1);
        // Runs the same query as the list endpoint but as one page of 10000 rows, so an export
        // holds at most the first 10000 matching processes.
        processesVo.setSize(10000);
        UserDetailsVo user = findUserInToken(accessToken);
        //获取部门
        String loginUserOrgCode = user.getOrgCode();
        Long loginUserId = user.getId();
        String userName = user.getUserName();
        processesVo.setOrgCode(loginUserOrgCode);
        processesVo.setUserId(loginUserId);
        processesVo.setUserName(userName);
        //分页查询获取开发者流程管理列表
        List<Processes> result = processesService.devProcList(processesVo).getItems();
        //校验导出类型
        String exportType = processesVo.getExportType();
        // The export type is checked only after the query has run; a blank type throws
        // ISearchException and nothing is written to the response.
        if (StringUtils.isBlank(exportType)) {
            throw new ISearchException(ResultStatus.FILE_NO_EXPORTTYPE);
        }
        //存储操作描述
        addDesc(OperateLog.Desc.EXPORT_PROCESS.getDesc(), result.size());
        ExportData reportData = new ExportData(exportType);
        //设置文件名称和内容
        reportData.setFileName(SpringUtils.getMessage(I18nKeyEnums.HEAD_EXPORT.getKey() + I18nKeyEnums.EXP_PROC_LIST_DEV.getKey()));
        reportData.setTitle(SpringUtils.getMessage(I18nKeyEnums.HEAD_EXPORT.getKey() + I18nKeyEnums.EXP_PROC_LIST_DEV.getKey()));
        reportData.setSubtitle(SpringUtils.getMessage(I18nKeyEnums.HEAD_EXPORT.getKey() + I18nKeyEnums.EXP_PROC_MANAGER_DEV.getKey()));
        reportData.setCreateUser(user.getUserName());
        reportData.setShowCreate(true);
        reportData.setShowFoot(true);
        reportData.setShowTitle(true);

        //设置数据表格的第一行标题
        Integer[] percArr = new Integer[11];
        Integer[] excWidthArr = new Integer[11];
        Integer[] alignTypeArr = new Integer[11];
        // The percentage widths add up to 100 (eight columns at 10, two at 5 and the last at 10),
        // and the Excel widths use the same values. These assignments replace the arrays allocated
        // just above.
        percArr = new Integer[]{10, 10, 10, 10, 10, 10, 10, 10, 5, 5, 10};
        excWidthArr = new Integer[]{10, 10, 10, 10, 10, 10, 10, 10, 5, 5, 10};
        // Every column gets alignment type 1.
        for (int i = 0; i < 11; i++) {
            alignTypeArr[i] = 1;
        }
        // Title order must match buildDatas indexes: 0 name, 1 latest version, 2 and 3 the two
        // time columns, 4 owner, 5 keywords, 6 status, 7 to 9 the version counts, and 10 the
        // studio version, which takes its caption from a ResultStatus message rather than from an
        // i18n key.
        String[] titleArr = {
                SpringUtils.getMessage(I18nKeyEnums.HEAD_COMMON.getKey() + I18nKeyEnums.COMMON_PROC_NAME.getKey()),
                SpringUtils.getMessage(I18nKeyEnums.HEAD_COMMON.getKey() + I18nKeyEnums.COMMON_LATEST_VER.getKey()),
                SpringUtils.getMessage(I18nKeyEnums.HEAD_COMMON.getKey() + I18nKeyEnums.COMMON_CTIME.getKey()),
                SpringUtils.getMessage(I18nKeyEnums.HEAD_COMMON.getKey() + I18nKeyEnums.COMMON_RELEASE_TIME.getKey()),
                SpringUtils.getMessage(I18nKeyEnums.HEAD_COMMON.getKey() + I18nKeyEnums.COMMON_OWNER.getKey()),
                SpringUtils.getMessage(I18nKeyEnums.HEAD_COMMON.getKey() + I18nKeyEnums.COMMON_KEYWORD.getKey()),
                SpringUtils.getMessage(I18nKeyEnums.HEAD_COMMON.getKey() + I18nKeyEnums.COMMON_STATUS.getKey()),
                SpringUtils.getMessage(I18nKeyEnums.HEAD_COMMON.getKey() + I18nKeyEnums.COMMON_VER_NUMS.getKey()),
                SpringUtils.getMessage(I18nKeyEnums.HEAD_COMMON.getKey() + I18nKeyEnums.COMMON_REL_VER_NUMS.getKey()),
                SpringUtils.getMessage(I18nKeyEnums.HEAD_COMMON.getKey() + I18nKeyEnums.COMMON_NOT_REL_VER_NUMS.getKey()),
                ResultStatus.PROCCESS_DEV_VERSION.getMsg()

        };
        // Combines the per-column widths, alignments and captions into the header row that both
        // export layouts reuse.
        List<TableTitle> tableTitleList = reportData.buildTitleList(percArr, excWidthArr, titleArr, alignTypeArr);
        //组装导出数据
        List<String[]> datasList = buildDatas(result);
        // xlsx output is described per sheet, through maps keyed by the single sheet name; every
        // other export type takes the flat data and title lists instead.
        if ("xlsx".equals(exportType)) {
            //设置每个Sheet的名称
            String sheetName = SpringUtils.getMessage(I18nKeyEnums.HEAD_EXPORT.getKey() + I18nKeyEnums.EXP_PROC_LIST_DEV.getKey());
            List<String> sheetNames = new ArrayList<>();
            sheetNames.add(sheetName);
            reportData.setSheetNames(sheetNames);
            //设置每个Sheet的表格标题
            Map<String, List<TableTitle>> sheetTitles = new HashMap<>();
            sheetTitles.put(sheetName, tableTitleList);
            reportData.setSheetTitles(sheetTitles);
            //设置每个Sheet的数据
            Map<String, List<String[]>> sheetDatas = new HashMap<>();
            sheetDatas.put(sheetName, datasList);
            reportData.setSheetDatas(sheetDatas);
        } else {
            reportData.setDatas(datasList);
            reportData.setTitles(tableTitleList);
        }
        // The inherited exportDatas writes the built report to the HTTP response, which is why the
        // method returns nothing.
        exportDatas(response, reportData);
    }


    /**
     * Changes a process's work status. The parameters bind from form fields rather than a JSON
     * body, and id, procCode and workStatus are all required.
     */
    @PostMapping("/upStatus")
    @ApiOperation(value = "开发者流程状态修改", notes = "开发者流程状态修改")
    @OperateLog(module = OperateLog.Module.DEV_PROC, type = OperateLog.Type.MODIFY)
    public ResultVo<?> updateStatus(@RequestHeader("accesstoken") String accessToken, ProcessesVo processesVo) {

        log.info("开发者流程状态修改code：{}", processesVo);
        if (processesVo.getId() == null || StringUtils.isBlank(processesVo.getProcCode()) || StringUtils.isBlank(processesVo.getWorkStatus())) {
            return ResultVo.error(ResultStatus.NULL_PARAM);
        }
        // The audit description carries the process code and the target status. When the target is
        // DELETED, the logged operation type switches from MODIFY to DELETE.
        addDesc(OperateLog.Desc.PROC_WORKSTATUS_CHANGE.getDesc(), processesVo.getProcCode(), processesVo.getWorkStatus());
        String workStatus = processesVo.getWorkStatus();
        if (ProcessesStatus.DELETED.getCode().equals(workStatus)) {
            addType(OperateLog.Type.DELETE.getType());
        }
        //获取当前用户信息
        UserDetailsVo userVo = findUserInToken(accessToken);
        // The caller is passed along so that devUpProcStatus can apply its own rules for that
        // user.
        processesService.devUpProcStatus(processesVo, userVo);
        return ResultVo.ok();
    }

    /**
     * Builds the detail view of one process: the version list or top version depending on status,
     * version count and text, a recently-published flag, and job counts plus last run and last
     * failure times over the last seven days. Every failure is logged and turned into a generic
     * error.
     */
    @PostMapping("/detail")
    @ApiOperation(value = "流程基本信息", notes = "流程基本信息")
    public ResultVo<?> procDetail(@RequestHeader("accesstoken") String accessToken, String procCode, String procVer) {
        try {
            if (StringUtils.isEmpty(procCode)) {
                return ResultVo.error(ResultStatus.PROCVERS_PROCCODE_NULL);
            }
            QueryWrapper<Processes> queryWrapper = new QueryWrapper<>();
            queryWrapper.eq("PROC_CODE", procCode);
            // "Limit 1" is appended raw to the SQL, so getOne gets at most one row even if several
            // rows share the code.
            queryWrapper.last("Limit 1");
            Processes processes = processesService.getOne(queryWrapper);
            //获取当前用户
            UserDetailsVo tokenUser = findUserInToken(accessToken);
            if (processes == null) {
                return ResultVo.error(ResultStatus.EXT_PROCESS_NOT_FIND);
            }
            // For a released process, vers becomes every released version joined by commas; for
            // example, versions 1.0 and 1.1 give "1.0,1.1" once substring drops the trailing
            // comma.
            if (ProcessesStatus.RELEASE.getCode().equals(processes.getWorkStatus())) {
                //获取已发布的全部版本号
                QueryWrapper<ProcessesVers> queryRelease = new QueryWrapper<>();
                queryRelease.eq("PROC_CODE", procCode).eq("WORK_STATUS", ProcessesStatus.RELEASE.getCode());
                List<ProcessesVers> releaseVersList = processesVersService.list(queryRelease);
                if (CollectionUtils.isNotEmpty(releaseVersList)) {
                    String allVersion = "";
                    for (ProcessesVers version : releaseVersList) {
                        allVersion += version.getProcVer() + ",";
                    }
                    processes.setVers(allVersion.substring(0, allVersion.length() - 1));
                }
            } else if (ProcessesStatus.PRE_RELEASE.getCode().equals(processes.getWorkStatus())) {
                //获取预发布流程版本最大版本
                QueryWrapper<ProcessesVers> queryVers = new QueryWrapper<>();
                queryVers.eq("PROC_CODE", procCode).eq("WORK_STATUS", ProcessesStatus.PRE_RELEASE.getCode());
                List<ProcessesVers> versList = processesVersService.list(queryVers);
                if (CollectionUtils.isNotEmpty(versList)) {
                    Collections.sort(versList, new ProcVerComparator());
                    ProcessesVers vers = versList.get(0);
                    processes.setMaxVersion(vers.getProcVer());
                }
            }
            // The stored icon value is a relative name and gets the image base URL prepended for
            // the client.
            processes.setProcIcon(fileConfig.getImgUrl() + processes.getProcIcon());
            // This wrapper is used twice. It first counts every visible version and is then
            // narrowed by procVer before the list query, so verCount always covers all visible
            // versions and never just the requested one.
            QueryWrapper<ProcessesVers> queryWrapperVers = new QueryWrapper<>();
            queryWrapperVers.eq("PROC_CODE", procCode);
            queryWrapperVers.orderByDesc("PROC_VER");
            Long idenId = tokenUser.getCurIdenId();
            // Callers whose current identity passes Menu.hasOwner only see RELEASE and PRE_RELEASE
            // versions. The and(...) lambda wraps the OR in parentheses, so it cannot widen the
            // PROC_CODE condition.
            if (Menu.hasOwner(idenId)) {
                queryWrapperVers.and(wrapper -> wrapper.eq("WORK_STATUS", ProcessesStatus.RELEASE.getCode()).or().eq("WORK_STATUS", ProcessesStatus.PRE_RELEASE.getCode()));
            }
            long count = processesVersService.count(queryWrapperVers);
            // toIntExact throws ArithmeticException above the int range, which the catch below
            // turns into a generic error.
            processes.setVerCount(Math.toIntExact(count));
            if (StringUtils.isNotEmpty(procVer)) {
                queryWrapperVers.eq("PROC_VER", procVer);
            }
            List<ProcessesVers> listVers = processesVersService.list(queryWrapperVers);
            // With no procVer, the first row is the highest PROC_VER in the database's descending
            // order; with a procVer, it is the matching row. Either way that row supplies the
            // version fields copied below.
            if (!listVers.isEmpty()) {
                processes.setVerExplain(listVers.get(0).getVerExplain());
                if (listVers.get(0).getPublishTime() != null) {
                    // Timestamp.toString ends in a fractional part such as ".0", and cutting two
                    // characters removes it. For example, "... 10:15:30.0" for version 1.2 becomes
                    // "... 10:15:30(1.2)".
                    processes.setVerTime(listVers.get(0).getPublishTime().toString().substring(0, listVers.get(0).getPublishTime().toString().length() - 2) + "(" + listVers.get(0).getProcVer() + ")");
                }
                processes.setProcVer(listVers.get(0).getProcVer());
                processes.setProcDesc(listVers.get(0).getProcDesc());
                processes.setPublishTime(listVers.get(0).getPublishTime());
            }
            // isNew is set from DateUtils.dateAfter applied to the publish time plus three days
            // and the current time. A process with no publish time keeps whatever isNew it already
            // had.
            if (processes.getPublishTime() != null) {
                Timestamp time = processes.getPublishTime();
                Date publishTime = new Date(time.getTime());
                publishTime = DateUtils.addDays(publishTime, 3);
                if (DateUtils.dateAfter(publishTime, new Date())) {
                    processes.setIsNew(true);
                } else {
                    processes.setIsNew(false);
                }
            }
            // One RpaJobVo carries the job filters: the org scope from AuthUtils, the caller, the
            // process code and the requested version (which may be null), and the verifyDate(null,
            // null) window covering today and the six days before it.
            RpaJobVo jobVo = new RpaJobVo();
            jobVo.setLogOrgCode(AuthUtils.parseAuthDept(tokenUser));
            jobVo.setUserName(tokenUser.getUserName());
            jobVo.setUserId(tokenUser.getId());
            jobVo.setProcCode(procCode);
            jobVo.setProcVer(procVer);
            String[] date = verifyDate(null, null);
            jobVo.setTimeStart(date[0]);
            jobVo.setTimeEnd(date[1]);
            //设置MenuId
            jobVo.setMenuId(tokenUser.getCurIdenMenu().getId());
            // The first count has no status filter. The same VO is then given the FAILED status
            // and counted again, so errorCount is always a subset of runCount and the order of
            // these two calls matters.
            Integer runJobNum = rpaJobService.frequency(jobVo);
            processes.setRunCount(runJobNum);
            jobVo.setStatus(RpaJobStatus.FAILED.getCode());
            Integer errorJobNum = rpaJobService.frequency(jobVo);
            processes.setErrorCount(errorJobNum);
            // Finds the newest job in the window that has a start time. When no version was
            // requested, it falls back to the procVer that the version lookup above copied onto
            // the process.
            QueryWrapper<RpaJob> query = new QueryWrapper<>();
            query.select("START_TIME");
            query.eq("PROC_CODE", procCode);
            query.eq("PROC_VER", StringUtils.isBlank(procVer) ? processes.getProcVer() : procVer);
            // Only the lower bound of the window is applied here, so jobs later than date[1] are
            // also matched.
            query.gt("Job_Time", date[0]);
            query.orderByDesc("JOB_TIME");
            query.isNotNull("START_TIME").last("limit 1");
            RpaJob job = rpaJobMapper.selectOne(query);
            if (job != null) {
                processes.setLastRunTime(job.getStartTime());
            }
            //查询最新的一次失败作业
            QueryWrapper<RpaJob> failedQuery = new QueryWrapper<>();
            failedQuery.select("START_TIME", "JOB_NO");
            failedQuery.eq("PROC_CODE", procCode);
            failedQuery.eq("PROC_VER", StringUtils.isBlank(procVer) ? processes.getProcVer() : procVer);
            failedQuery.gt("Job_Time", date[0]);
            failedQuery.orderByDesc("JOB_TIME");
            failedQuery.eq("STATUS", RpaJobStatus.FAILED.getCode()).last("limit 1");
            RpaJob rpaJob = rpaJobMapper.selectOne(failedQuery);
            if (rpaJob != null) {
                String jobNo = rpaJob.getJobNo();
                if (StringUtils.isNotBlank(jobNo)) {
                    processes.setLastErrTime(rpaJob.getStartTime());
                }
            }
            return ResultVo.ok(processes);
        } catch (Exception e) {
            log.error("", e);
            return ResultVo.error();
        }
    }

    /**
     * Lists a process's versions in descending PROC_VER order and adds package details to each
     * published version. Unlike procDetail, this check uses the current identity's menu id.
     */
    @PostMapping("/procVers")
    @ApiOperation(value = "获取流程版本信息", notes = "获取流程版本信息")
    public ResultVo<?> procVers(String procCode, String workStatus, @RequestHeader("accesstoken") String accessToken) {
        try {
            UserDetailsVo userVo = findUserInToken(accessToken);
            Long menuId = userVo.getCurIdenMenu().getId();

            if (StringUtils.isEmpty(procCode)) {
                return ResultVo.error(ResultStatus.NULL_PARAM);
            }
            QueryWrapper<ProcessesVers> queryWrapperVers = new QueryWrapper<>();
            queryWrapperVers.eq("PROC_CODE", procCode);
            // For owner menus, the visible statuses are fixed to PRE_RELEASE and RELEASE and the
            // workStatus parameter is ignored; for other menus, workStatus is an optional exact
            // filter.
            if (Menu.hasOwner(menuId)) {
                queryWrapperVers.and(wrapper -> wrapper.eq("WORK_STATUS", ProcessesStatus.PRE_RELEASE.getCode()).or().eq("WORK_STATUS", ProcessesStatus.RELEASE.getCode()));
            } else if (StringUtils.isNotEmpty(workStatus)) {
                queryWrapperVers.eq("WORK_STATUS", workStatus);
            }
            queryWrapperVers.orderByDesc("PROC_VER");
            List<ProcessesVers> list = processesVersService.list(queryWrapperVers);
            // Only versions with a publish time get isNew, ipkgPath and the seq-file check;
            // unpublished versions are returned as loaded.
            for (ProcessesVers processesVers : list) {
                if (processesVers.getPublishTime() != null) {
                    Timestamp time = processesVers.getPublishTime();
                    Date publishTime = new Date(time.getTime());
                    publishTime = DateUtils.addDays(publishTime, 3);
                    if (DateUtils.dateAfter(publishTime, new Date())) {
                        processesVers.setIsNew(true);
                    } else {
                        processesVers.setIsNew(false);
                    }
                    // ipkgPath is the package's download URL: the ipkg base URL plus the stored
                    // file name.
                    processesVers.setIpkgPath(fileConfig.getIpkgUrl() + processesVers.getProcFile());
                    //判断是否存在seq文件
                    String seqFile = fileConfig.getIpkgDirPath()
                            + processesVers.getProcFile().substring(0, processesVers.getProcFile().lastIndexOf("."));
                    File file = new File(seqFile);
                    if (!file.exists()) {
                        processesService.unzipFile(fileConfig.getIpkgPath() + processesVers.getProcFile(), seqFile);
                        file = new File(seqFile);
                    }
                    //获取ipkg包中所有元素名称
                    String[] filePath = file.list();
                    if (null != filePath) {
                        for (int i = 0; i < filePath.length; i++) {
                            // Only top-level entries are scanned. When any of them ends in ".seq",
                            // haveSeqFile is set from the directory's existence, which is true at
                            // this point.
                            if (filePath[i].endsWith(".seq")) {
                                processesVers.setHaveSeqFile(new File(seqFile).exists());
                                break;
                            }
                        }
                    }
                }
            }
            // An empty result is reported as process-not-found after the loop rather than as an
            // empty success.
            if (list.isEmpty()) {
                return ResultVo.error(ResultStatus.EXT_PROCESS_NOT_FIND);
            }
            return ResultVo.ok(list);
        } catch (Exception e) {
            log.error("", e);
            return ResultVo.error();
        }
    }

    /**
     * Sets or clears the explanation text of one version identified by code and version.
     */
    @PostMapping("/saveProcVers")
    @ApiOperation(value = "修改流程版本说明", notes = "修改流程版本说明")
    @OperateLog(module = OperateLog.Module.DEV_PROC, type = OperateLog.Type.MODIFY)
    public ResultVo<?> saveProcVers(@RequestBody SaveProcVersVo saveProcVersVo) {
        try {
            if (saveProcVersVo == null) {
                return ResultVo.error(ResultStatus.NULL_PARAM);
            }
            String procCode = saveProcVersVo.getProcCode();
            String procVer = saveProcVersVo.getProcVer();
            String verExplain = saveProcVersVo.getVerExplain();
            if (StringUtils.isBlank(procCode) || StringUtils.isBlank(procVer)) {
                return ResultVo.error(ResultStatus.NULL_PARAM);
            }
            QueryWrapper<ProcessesVers> queryWrapperVers = new QueryWrapper<>();
            queryWrapperVers.eq("PROC_CODE", procCode);
            queryWrapperVers.eq("PROC_VER", procVer);
            // At most one row is fetched, and its primary key is the one the update targets.
            queryWrapperVers.last("Limit 1");
            ProcessesVers processesVers = processesVersService.getOne(queryWrapperVers);
            if (null == processesVers) {
                return ResultVo.error(ResultStatus.PROC_IS_NULL);
            }
            addDesc(OperateLog.Desc.CHANGE_PROC_VER_EXPLAIN.getDesc(), processesVers.getProcName(), procCode, procVer);
            // A blank explanation is stored as NULL, and the audit type changes to DELETE because
            // the text is being removed.
            if (StringUtils.isBlank(verExplain)) {
                verExplain = null;
                addType(OperateLog.Type.DELETE.getType());
            }
            UpdateWrapper<ProcessesVers> verUpdate = new UpdateWrapper<>();
            // UpdateWrapper.set writes the value as given, including null, and the eq on id limits
            // the update to the single row found above.
            verUpdate.set("VER_EXPLAIN", verExplain);
            verUpdate.eq("id", processesVers.getId());
            // update returns false when no row changed, which becomes a generic error.
            if (processesVersService.update(verUpdate)) {
                return ResultVo.ok();
            }
            return ResultVo.error();
        } catch (Exception e) {
            log.error(e);
            return ResultVo.error();
        }
    }

    /**
     * Lists the top-level entries of a version's unpacked package, unzipping it on first access.
     * Both the code and the version are required.
     */
    @PostMapping("/detailsFile")
    @ApiOperation(value = "流程详情文件", notes = "流程详情文件")
    public ResultVo<?> procFile(String procCode, String procVer) throws Exception {
        if (StringUtils.isEmpty(procCode)) {
            return ResultVo.error(ResultStatus.PROCVERS_PROCCODE_NULL);
        }
        if (StringUtils.isEmpty(procVer)) {
            return ResultVo.error(ResultStatus.PROCVERS_VERS_NULL);
        }
        String ipkgPath = fileConfig.getIpkgPath();
        String ipkgDirPath = fileConfig.getIpkgDirPath();
        QueryWrapper<ProcessesVers> queryWrapper = new QueryWrapper<>();
        queryWrapper.eq("PROC_CODE", procCode);
        queryWrapper.eq("PROC_VER", procVer);
        queryWrapper.last("Limit 1");
        ProcessesVers verList = processesVersService.getOne(queryWrapper);
        String procFile = verList.getProcFile();
        File procIpkg = new File(ipkgPath + procFile);
        // The stored package file must still exist under the ipkg path before anything is
        // unpacked.
        if (!procIpkg.exists()) {
            return ResultVo.error(ResultStatus.PROC_IPKG_NULL);
        }
        // Everything before ".ipkg" becomes the directory name; for example, "a/Pabc.ipkg" gives
        // "a/Pabc".
        String[] split = procFile.split(".ipkg");
        // A trailing slash is added so that the directory path and the package name join into a
        // valid path.
        if (!ipkgDirPath.endsWith("/")) {
            ipkgDirPath += "/";
        }
        String path = ipkgDirPath + split[0];
        File unzipFile = new File(path);
        // The unzip runs only when the directory is missing. The second existence check catches an
        // unzip that produced nothing and reports it as a decompression failure.
        if (!unzipFile.exists()) {
            processesService.unzipFile(ipkgPath + procFile, ipkgDirPath + split[0]);
        }
        if (!unzipFile.exists()) {
            return ResultVo.error(ResultStatus.PROCVERS_FILE_DECOMPRESSION_FAILED);
        }
        List<Map<String, Object>> list = new ArrayList<>();
        // readFilePath fills the list with one level of entries; nested directories are not
        // expanded.
        readFilePath(path, list);
        return ResultVo.ok(list);
    }

    /**
     * Returns one entry from an unpacked package: a directory listing, a URL for images and office
     * files, or the text of source-like files. The first three checks require type, path and name.
     */
    @PostMapping("/getFile")
    @ApiOperation(value = "单个文件详情", notes = "单个文件详情")
    public ResultVo<?> getOneFile(String fileType, String filePath, String fileName) throws Exception {
        if (StringUtils.isEmpty(fileType)) {
            return ResultVo.error(ResultStatus.PROCVERS_FILE_TYPE_NULL);
        }
        if (StringUtils.isEmpty(filePath)) {
            return ResultVo.error(ResultStatus.PROCVERS_FILE_PATH_NULL);
        }
        if (StringUtils.isEmpty(fileName)) {
            return ResultVo.error(ResultStatus.PROCVERS_FILE_NAME_NULL);
        }
        String ipkgDirUrl = fileConfig.getIpkgDirUrl();
        // The slash is appended before the containment check. As a result, the ipkg root itself
        // canonicalizes to the root path without a trailing separator, fails the prefix test, and
        // only paths strictly below the root are accepted.
        if (!filePath.endsWith("/")) {
            filePath += "/";
        }
        // Both sides are canonicalized, so ".." segments and symbolic links are resolved before
        // the comparison. Any other location is refused with AUTHORITY_NOT_FULL.
        if (!new File(filePath).getCanonicalPath().startsWith(new File(fileConfig.getIpkgDirPath()).getCanonicalPath() + File.separator)) {
            return ResultVo.error(ResultStatus.AUTHORITY_NOT_FULL);
        }
        // For "dir", the directory at filePath is listed one level deep. For "img" and "office",
        // the result is the ipkg dir URL plus fileName, and filePath does not affect the URL. For
        // txt, python, java and html, the content read from filePath is returned.
        if ("dir".equals(fileType)) {
            List<Map<String, Object>> list = new ArrayList<>();
            readFilePath(filePath, list);
            return ResultVo.ok(list);
        } else if ("img".equals(fileType) || "office".equals(fileType)) {
            return ResultVo.ok(ipkgDirUrl + fileName);
        } else if ("txt".equals(fileType) || "python".equals(fileType) || "java".equals(fileType) || "html".equals(fileType)) {
            String file = readFileContent(filePath);
            return ResultVo.ok(file);
        }
        // Any other file type succeeds with no data.
        return ResultVo.ok();
    }


    /**
     * Accepts an ipkg upload and checks it against the stored process. Accepted packages are kept
     * in a dated temp directory, and the response carries the parsed package metadata with owner,
     * keyword, user and icon details and the stored file's relative path. An empty or absent file
     * returns PROC_FILE_NOTNULL.
     */
    @PostMapping
    @ApiOperation(value = "流程ipkg包上传", notes = "流程ipkg包上传")
    @OperateLog(module = OperateLog.Module.DEV_PROC, type = OperateLog.Type.UPLOAD)
    public ResultVo<?> processesImport(@RequestHeader("accesstoken") String accessToken, MultipartFile procFile, String procCode, String upType) throws Exception {
        //当前登录用户
        UserDetailsVo user = findUserInToken(accessToken);
        // The menu id decides below whether the developer-only ownership rule or the org rule
        // applies.
        Long menuId = user.getCurIdenMenu().getId();
        if (null != procFile && !procFile.isEmpty()) {
            if (StringUtils.isEmpty(upType)) {
                return ResultVo.error(ResultStatus.PROC_IPKG_UPTYPE_ISNULL);
            }

            // Only "devAdd" (new process) and "devNewVer" (new version of an existing process) are
            // accepted.
            if (!upType.equals("devAdd") && !upType.equals("devNewVer")) {
                return ResultVo.error(ResultStatus.PROC_IPKG_UPTYPE_DEVADD_OR_DEVNEWVER);
            }
            String fileName = procFile.getOriginalFilename();
            // The extension check is case-sensitive, so "a.IPKG" is rejected.
            if (!fileName.endsWith(".ipkg")) {
                return ResultVo.error(ResultStatus.PROC_FILE_IPKG);
            }
            addDesc(OperateLog.Desc.UPLOAD_IPKG.getDesc(), fileName);
            // The temp path is ipkgPath + "temp" + separator + a yyyyMMdd folder, which is created
            // when missing.
            final String dateDir = DateUtils.formatDate(new Date(), "yyyyMMdd");
            String tmpDirPath = fileConfig.getIpkgPath() + "temp" + File.separator + dateDir;
            File tmpDir = new File(tmpDirPath);
            if (!tmpDir.exists()) {
                tmpDir.mkdirs();
            }
            // On disk the client's file name is replaced by "P" plus ISearchUtils.uuid(); only the
            // stored name appears in the returned procFile.
            String procFileName = "P" + ISearchUtils.uuid();
            String procFiles = tmpDirPath + File.separator + procFileName + ".ipkg";
            File file = new File(procFiles);
            procFile.transferTo(file);
            //解析ipkg压缩包信息
            Map<String, Object> map = processesService.readIpkgFile(file);
            String curProcCode = map.get("proCode").toString();
            String proVersion = (String) map.get("proVersion");
            // Versions longer than 64 characters are rejected with RPOC_VER_SIZE_ERROR.
            if (proVersion.length() > 64) {
                throw new ISearchException(ResultStatus.RPOC_VER_SIZE_ERROR);
            }
            String procIcon;
            QueryWrapper<Processes> queryWrapperPro = new QueryWrapper<>();
            queryWrapperPro.eq("PROC_CODE", curProcCode);
            List<Processes> dbProList = processesService.list(queryWrapperPro);
            // dbProcesses is the first existing row for the package's code, or null when the
            // package introduces a new process.
            Processes dbProcesses = null;
            if (null != dbProList && !dbProList.isEmpty()) {
                dbProcesses = dbProList.get(0);
            }
            //判断这个流程的流程系列与导入流程的流程系列是否一致
            processesService.checkStudioSeries(MapUtils.getString(map, "proStudio"), dbProcesses);
            // procIcon stays null for new processes and for developer-menu callers; only
            // org-checked callers of an existing process get the stored icon URL.
            procIcon = null;
            //流程用户：编排页面(用户信息)
            map.put("users", null);
            map.put("owberUser", null); //流程归属者名称
            map.put("owberUserId", null); //归属者ID
            map.put("keyWords", null); //关键字
            //判断流程是否是新增，是新增封面图片默认为空
            if (null != dbProcesses) {
                if (StringUtils.isEmpty(dbProcesses.getOrgCode())) {
                    //删除上传的ipkg包
                    file.delete();
                    return ResultVo.error(ResultStatus.PROC_ISNULL_VERS);
                }
                if (Menu.hasDeveloper(menuId)) {
                    if (ObjectUtils.isEmpty(dbProcesses.getDeveloperUser()) || !dbProcesses.getDeveloperUser().equals(user.getUserName())) {
                        file.delete();
                        return ResultVo.error(ResultStatus.AUTHORITY_NOT_FULL);
                    }
                } else {
                    //不属于机构内的不可操作
                    String orgCode = user.getOrgCode();
                    // When either org code is empty the org check is skipped. Otherwise, for
                    // example, caller org "01" may upload to process org "0102" but not to "02".
                    if (StringUtils.isNotEmpty(orgCode) && StringUtils.isNotEmpty(dbProcesses.getOrgCode()) && !dbProcesses.getOrgCode().startsWith(orgCode)) {
                        file.delete();
                        return ResultVo.error(ResultStatus.PROC_FILE_ORG);
                    }
                    procIcon = fileConfig.getImgUrl() + dbProcesses.getProcIcon();
                }
                // The process name, owner and keywords come from the stored row, overriding the
                // name found in the package.
                map.put("proName", dbProcesses.getProcName());
                map.put("owberUser", dbProcesses.getOwberUser());
                map.put("owberUserId", dbProcesses.getOwberUserId());
                map.put("keyWords", dbProcesses.getKeyWords());
            }
            // The assigned users and departments are looked up for both new and existing processes
            // and returned together under "users".
            List<Map<String, Object>> users = processesService.getProUsersOrUserDepts(curProcCode, "user");
            List<Map<String, Object>> depts = processesService.getProUsersOrUserDepts(curProcCode, "dept");
            Map<String, Object> userMap = new HashMap<>();
            userMap.put("user", users);
            userMap.put("dept", depts);
            map.put("users", userMap);
            QueryWrapper<ProcessesVers> queryVerWrapper = new QueryWrapper<>();
            queryVerWrapper.eq("PROC_CODE", curProcCode);
            queryVerWrapper.eq("PROC_VER", proVersion);
            // A package whose code and version already exist as a version row is rejected, and its
            // temp file is deleted.
            if (processesVersService.count(queryVerWrapper) > 0) {
                file.delete();
                return ResultVo.error(ResultStatus.PROC_IN_VERS);
            }
            // For devNewVer, the package code must equal the request's procCode and a process with
            // that code must already exist; either failure deletes the temp file.
            if (upType.equals("devNewVer")) {
                if (!curProcCode.equals(procCode)) {
                    //删除上传的ipkg包
                    file.delete();
                    return ResultVo.error(ResultStatus.PROC_CODE_NOT_AGREEMENT);
                }
                QueryWrapper<Processes> queryWrapper = new QueryWrapper<>();
                queryWrapper.eq("PROC_CODE", curProcCode);
                if (processesService.count(queryWrapper) == 0) {
                    //删除上传的ipkg包
                    file.delete();
                    return ResultVo.error(ResultStatus.EXT_PROCESS_NOT_FIND);
                }
            }
            // isExist is based on the request's procCode rather than the package's code, so a
            // devAdd request with no procCode reports false.
            boolean flag = false;
            QueryWrapper<Processes> query = new QueryWrapper<>();
            query.eq("PROC_CODE", procCode);
            long count = processesService.count(query);
            if (count > 0) {
                flag = true;
            }
            // When operatingSystem is missing, or MapUtils cannot read it as an Integer, the key
            // is set to an explicit null.
            if (MapUtils.getInteger(map, "operatingSystem") == null) {
                map.put("operatingSystem", null);
            }
            // procFile is relative to the temp folder, for example "yyyyMMdd/P<id>.ipkg" with the
            // platform separator, and does not include the ipkgPath + "temp" prefix.
            map.put("procFile", dateDir + File.separator + procFileName + ".ipkg");
            map.put("userName", user.getUserName());
            map.put("procIcon", procIcon);
            map.put("isExist", flag);
            return ResultVo.ok(map);
        } else {
            return ResultVo.error(ResultStatus.PROC_FILE_NOTNULL);
        }
    }

    /**
     * Stores an uploaded icon in a dated temp folder and returns its public URL.
     */
    @PostMapping("/file")
    @ApiOperation(value = "上传图标", notes = "上传图标")
    @OperateLog(module = OperateLog.Module.DEV_PROC, type = OperateLog.Type.UPLOAD)
    public ResultVo<?> file(@RequestParam MultipartFile iconFile) {
        String iconPath = null;
        String imgUrl = null;
        try {
            if (iconFile != null) {
                String fileName = iconFile.getOriginalFilename();
                addDesc(OperateLog.Desc.UPLOAD_PROC_ICN.getDesc(), fileName);
                // The extension check lower-cases the name first, so ".PNG" passes; any other
                // extension returns a generic error.
                if (!StringUtils.endsWithAny(StringUtils.lowerCase(fileName), ".png", ".jpg", ".jpeg", ".gif", ".bmp")) {
                    return ResultVo.error();
                }
                // The stored name is the current epoch milliseconds plus the original extension;
                // for example, "logo.PNG" uploaded at millisecond 123456 becomes "123456.PNG".
                String procFileName = System.currentTimeMillis() + fileName.substring(fileName.lastIndexOf("."));
                String ipkgPath = fileConfig.getIconImagePath();
                // A trailing slash is added to the icon image path before the temp and date
                // segments are appended.
                if (!ipkgPath.endsWith("/")) {
                    ipkgPath += "/";
                }
                String dateStr = DateUtils.formatDate(new Date(), "yyyyMMdd");
                String newUrl = ipkgPath + "temp/" + dateStr + "/";
                File myPath = new File(newUrl);
                if (!myPath.exists()) {
                    myPath.mkdirs();
                }
                iconPath = newUrl + "/" + procFileName;
                iconFile.transferTo(new File(iconPath));
                // The URL mirrors the disk layout (temp/yyyyMMdd/name) under the image base URL.
                // If an IOException occurs, it is logged and the response is still ok, with a null
                // URL.
                imgUrl = fileConfig.getImgUrl() + "temp/" + dateStr + "/" + procFileName;
            }
        } catch (IOException e) {
            log.error(e);
        }
        return ResultVo.ok(imgUrl);
    }

    /**
     * Returns TRUE when the name is free to use and FALSE when it is taken.
     */
    @PostMapping("/checkProName")
    @ApiOperation(value = "校验流程名是否重复", notes = "校验流程名是否重复")
    public ResultVo<?> checkProName(@RequestBody CheckProNameVO checkProNameVO) {
        String proName = checkProNameVO.getProName();
        String proCode = checkProNameVO.getProCode();
        if (StringUtils.isBlank(proName)) {
            throw new ISearchException(ResultStatus.NULL_PARAM);
        }
        QueryWrapper<Processes> queryWrapper = new QueryWrapper<>();
        queryWrapper.eq("PROC_NAME", proName);
        // Deleted processes do not count as duplicates.
        queryWrapper.ne("WORK_STATUS", ProcessesStatus.DELETED.getCode());
        List<Processes> proList = processesService.list(queryWrapper);
        // Only the first match is compared: if it belongs to the given code (a process keeping its
        // own name), the result is TRUE; any other owner gives FALSE.
        if (!CollectionUtils.isEmpty(proList) && !proList.get(0).getProcCode().equals(proCode)) {
            return ResultVo.ok(Boolean.FALSE);
        } else {
            return ResultVo.ok(Boolean.TRUE);
        }
    }

    /**
     * Loads one process by id and adds its icon URL, users and departments, top version, flow
     * statistics and package size. A missing id throws, and an unknown id returns ok with null.
     */
    @PostMapping("/proDetail")
    @ApiOperation(value = "获取流程详情", notes = "获取流程详情")
    public ResultVo<?> proDetail(Long proId) {
        if (null == proId) {
            throw new ISearchException(ResultStatus.NULL_PARAM);
        }
        Processes processes = processesService.getById(proId);
        if (null != processes) {
            String procIcon = processes.getProcIcon();
            // A blank icon is left as is instead of becoming a bare base URL.
            if (StringUtils.isNotBlank(procIcon)) {
                processes.setProcIcon(fileConfig.getImgUrl() + procIcon);
            }
            String procCode = processes.getProcCode();
            QueryWrapper<ProcessesVers> queryWrapper = new QueryWrapper<>();
            queryWrapper.eq("PROC_CODE", procCode);
            // The rows start in descending ID order. Collections.sort is stable, so versions that
            // ProcVerComparator ranks equal keep their newest-id-first order.
            queryWrapper.orderByDesc("ID");
            List<ProcessesVers> verList = processesVersService.list(queryWrapper);
            if (CollectionUtils.isNotEmpty(verList)) {
                Collections.sort(verList, new ProcVerComparator());
            }
            List<Map<String, Object>> users = processesService.getProUsersOrUserDepts(procCode, "user");
            List<Map<String, Object>> depts = processesService.getProUsersOrUserDepts(procCode, "dept");
            Map<String, Object> userMap = new HashMap<>();
            userMap.put("user", users);
            userMap.put("dept", depts);
            processes.setUsers(userMap);
            if (CollectionUtils.isNotEmpty(verList)) {
                ProcessesVers ver = verList.get(0);
                processes.setVerExplain(ver.getVerExplain());
                processes.setProcVer(ver.getProcVer());
                HashMap<String, Object> map = new HashMap<>();
                // getStatis fills the map from the version's statis value, and the flows,
                // totalFlowsCount and totalNodesCount entries are copied from it.
                processesService.getStatis(map, ver.getStatis());
                processes.setFlows(map.get("flows"));
                processes.setTotalFlowsCount(map.get("totalFlowsCount"));
                processes.setTotalNodesCount(map.get("totalNodesCount"));
                // Bytes are converted to megabytes rounded half-up to two decimals; for example,
                // 1572864 bytes gives 1.5, shown as "1.50M".
                String fileSizeMB = BigDecimal.valueOf(ver.getFileSize() / 1024.0 / 1024.0).setScale(2, BigDecimal.ROUND_HALF_UP).toString();
                processes.setFileSizeStr(fileSizeMB + "M");
            }
        }
        return ResultVo.ok(processes);
    }

    /**
     * Saves a process for one of five save types after validating the body against AddGroup. The
     * audit description is picked before the save type itself is checked.
     */
    @PostMapping("/save")
    @ApiOperation(value = "保存流程", notes = "保存流程")
    @OperateLog(module = OperateLog.Module.DEV_PROC, type = OperateLog.Type.CREATE)
    public ResultVo<?> save(@RequestHeader(value = "accesstoken", required = true) String accessToken, @RequestBody Processes processes) throws Exception {

        ValidatorUtils.validateEntity(processes, AddGroup.class);
        // defaultString turns a null save type into "", which falls through to default, so the
        // null check further down can report it.
        switch (StringUtils.defaultString(processes.getSaveType())) {
            case "devAdd":
                addDesc(OperateLog.Desc.ADD_PROC.getDesc(), processes.getProcName(), processes.getProcCode());
                break;
            case "devAddRel":
                addDesc(OperateLog.Desc.RELEASE_NEW_VERSION.getDesc(), processes.getProcName(), processes.getProcCode());
                break;
            case "devNewVer":
                addDesc(OperateLog.Desc.dev_add_rel.getDesc(), processes.getProcName(), processes.getProcCode());
                break;
            case "devNewVerRel":
                addDesc(OperateLog.Desc.dev_New_Ver_Rel.getDesc(), processes.getProcName(), processes.getProcCode());
                break;
            case "oneClickPublishing":
                addDesc(OperateLog.Desc.ONE_CLICK_PUBLISHING.getDesc(), processes.getProcName(), processes.getProcCode());
                break;
            default:
                break;
        }

        UserDetailsVo curUser = findUserInToken(accessToken);
        // Empty and unknown save types are both rejected here, after the caller has been looked
        // up.
        if (StringUtils.isEmpty(processes.getSaveType())) {
            return ResultVo.error(ResultStatus.PROC_IPKG_SAVETYPE_ISNULL);
        }
        if (!processes.getSaveType().equals("devAdd") && !processes.getSaveType().equals("devAddRel") && !processes.getSaveType().equals("devNewVer") && !processes.getSaveType().equals("devNewVerRel") && !processes.getSaveType().equals("oneClickPublishing")) {
            //保存类型只能是devAdd或devAddRel或devNewVer或devNewVerRel或oneClickPublishing
            return ResultVo.error(ResultStatus.PROC_IPKG_SAVETYPE);
        }
        //获取当前用户机构部门代码和名称
        processes.setOrgCode(curUser.getOrgCode());
        processes.setCurOrgName(curUser.getOrgName());
        //判断流程是否已经存在，不存在只能按照新增处理
        QueryWrapper<Processes> queryWrapper = new QueryWrapper<>();
        queryWrapper.eq("PROC_CODE", processes.getProcCode());
        long count = processesService.count(queryWrapper);
        //新增：待编辑或待发布
        if (processes.getSaveType().equals("devAdd") || processes.getSaveType().equals("devAddRel") || processes.getSaveType().equals("oneClickPublishing")) {
            if (processes.getSaveType().equals("devAdd")) {
                processes.setWorkStatus(ProcessesStatus.EDIT.getCode());
            }
            if (processes.getSaveType().equals("devAddRel")) {
                processes.setWorkStatus(ProcessesStatus.PRE_RELEASE.getCode());
            }
        }
        // devNewVer and devNewVerRel require the process code to exist already.
        if ((processes.getSaveType().equals("devNewVer") || processes.getSaveType().equals("devNewVerRel")) && count == 0) {
            //提示流程不存在
            return ResultVo.error(ResultStatus.EXT_PROCESS_NOT_FIND);
        }
        List<ProcUserMap> procUserMapList = processes.getProcUserMap();
        // One-click publishing makes the caller the owner. On the "factory" platform, a null user
        // assignment list is rejected, but an empty list is not.
        if (processes.getSaveType().equals("oneClickPublishing")){
            //归属者设为当前用户
            processes.setOwberUserId(curUser.getId());
            processes.setOwberUser(curUser.getUserName());
            if ("factory".equals(licenseCache.findPlatFormType())&&procUserMapList==null) {
               return ResultVo.error(ResultStatus.PLEASE_ASSIGN_USER);
            }
        }
        // The user map list is passed both inside processes and as a separate argument.
        processesService.saveProcesses(processes, procUserMapList, curUser);
        return ResultVo.ok();
    }


    /**
     * Returns the parameter list for one version; both code and version are required, and oapiUse
     * is passed through as given, null included.
     */
    @PostMapping("/params")
    @ApiOperation(value = "参数列表", notes = "参数列表")
    public ResultVo<?> params(String procCode, String procVer, Boolean oapiUse) throws Exception {
        if (!StringUtils.isBlank(procCode) && !StringUtils.isBlank(procVer)) {

            Object obj = processesService.params(procCode, procVer, oapiUse);
            return ResultVo.ok(obj);
        }
        throw new ISearchException(ResultStatus.NULL_PARAM);
    }

    /**
     * Returns statistics for one version; a blank code or version throws NULL_PARAM.
     */
    @PostMapping("/getStatistical")
    @ApiOperation(value = "获取流程统计信息", notes = "获取流程统计信息")
    public ResultVo<?> statistical(@RequestBody ProcStatisVO procStatisVO) {
        String procCode = procStatisVO.getProcCode();
        String procVer = procStatisVO.getProcVer();
        if (!StringUtils.isBlank(procCode) && !StringUtils.isBlank(procVer)) {
            Map<String, Object> map = processesService.statistical(procCode, procVer);
            return ResultVo.ok(map);
        }
        throw new ISearchException(ResultStatus.NULL_PARAM);
    }

    /**
     * Lists the built-in icons as URLs. The directory is created when absent, so the listing below
     * finds an existing, possibly empty directory.
     */
    @PostMapping("/obtainIcon")
    @ApiOperation(value = "获取图标列表", notes = "获取图标列表")
    public ResultVo<?> obtainIcon() {
        File myPath = new File(fileConfig.getIconPngPath());
        if (!myPath.exists()) {
            myPath.mkdirs();
        }
        List<String> list = new ArrayList<>();
        // 得到当前的路径
        File files = new File(fileConfig.getIconPngPath());
        File[] listFile = files.listFiles();
        for (File file : listFile) {
            // The name is taken after the last "/" in the path, and files whose names end in "png"
            // are returned as image URLs.
            int indexOf = file.getPath().lastIndexOf("/");
            String path = file.getPath().substring(indexOf + 1);
            if (path.endsWith("png")) {
                list.add(fileConfig.getImgPngUrl() + path);
            }
        }
        return ResultVo.ok(list);
    }

    /**
     * Appends one map per direct child of filePath, with name, path, len, type, date and interval,
     * and does not recurse.
     */
    public void readFilePath(String filePath, List<Map<String, Object>> list) throws IOException {
        // 得到当前的路径
        File procFile = new File(filePath);
        File[] fileList = procFile.listFiles();
        // A path that does not exist, is not a directory, or is empty leaves the list unchanged.
        if (fileList == null || fileList.length <= 0) {
            return;
        }
        for (File file : fileList) {
            Map<String, Object> map = new HashMap<>();
            if (file.isDirectory()) {
                long len = file.lastModified();
                String data = DateUtils.timeStampToDate(len);
                // The last-modified time is formatted by DateUtils.timeStampToDate, and
                // DateUtils.until measures from it to DateUtils.full(); the result is stored as
                // interval.
                long days = DateUtils.until(data, DateUtils.full());
                map.put("name", file.getName());
                map.put("path", file.getPath());
                // For directories, File.length() is not a content size, and its value depends on
                // the platform.
                map.put("len", file.length());
                map.put("type", "dir");
                map.put("date", data);
                map.put("interval", days);
                list.add(map);

            } else {
                long len = file.lastModified();
                String data = DateUtils.timeStampToDate(len);
                long days = DateUtils.until(data, DateUtils.full());
                // The suffix keeps its dot and is taken from the full path; for example,
                // ".../main.py" gives ".py", which typeUtils maps to the type string.
                int lastIndexOf = file.getPath().lastIndexOf(".");
                String suffix = file.getPath().substring(lastIndexOf);
                String type = typeUtils.getType(suffix);
                map.put("name", file.getName());
                map.put("path", file.getPath());
                map.put("len", file.length());
                map.put("type", type);
                map.put("date", data);
                map.put("interval", days);
                list.add(map);
            }
        }
    }

    /**
     * Reads a text file with the platform default charset and returns its lines joined with "\n".
     * On any IOException the error is logged and "" is returned.
     */
    public String readFileContent(String filePath) {
        BufferedReader reader = null;
        List<String> listContent = new ArrayList<>();
        String read = "";
        try {
            reader = new BufferedReader(new FileReader(filePath));
            String tempString = null;
            // readLine strips line endings, so "a\r\nb" comes back as "a\nb\n", always with a
            // trailing newline.
            while ((tempString = reader.readLine()) != null) {
                StringBuilder sb = new StringBuilder();
                sb.append(tempString);
                sb.append("\n");
                listContent.add(String.valueOf(sb));
            }
            read = String.join("", listContent);
            // The reader is closed again in finally, and closing an already closed BufferedReader
            // has no effect.
            reader.close();
        } catch (IOException e) {
            log.error(e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignored) {
                }
            }
        }
        return read;
    }


    /**
     * Turns each process into an 11-cell row whose indexes match the titles in exportExcel.
     */
    private List<String[]> buildDatas(List<Processes> list) {
        List<String[]> datas = new ArrayList<>();
        for (Processes proc : list) {
            String[] oneDate = new String[11];
            oneDate[0] = proc.getProcName();
            oneDate[1] = proc.getMaxVersion();
            // The year is left out of both time columns because of the "MM-dd HH:mm:ss" format.
            oneDate[2] = DateUtils.formatDate(proc.getPublishTime(), "MM-dd HH:mm:ss");
            oneDate[3] = DateUtils.formatDate(proc.getVerPublishTime(), "MM-dd HH:mm:ss");
            oneDate[4] = proc.getOwberUser();
            oneDate[5] = proc.getKeyWords();

            // Only the EDIT, PRE_RELEASE, RELEASE and DELETED codes get a status label; any other
            // code leaves cell 6 null.
            if (proc.getWorkStatus().equals(ProcessesStatus.EDIT.getCode())) {
                oneDate[6] = ResultStatus.STATUS_EDIT.getMsg();
            }
            if (proc.getWorkStatus().equals(ProcessesStatus.PRE_RELEASE.getCode())) {
                oneDate[6] = ResultStatus.STATUS_PRE_RELEASE.getMsg();
            }
            if (proc.getWorkStatus().equals(ProcessesStatus.RELEASE.getCode())) {
                oneDate[6] = ResultStatus.STATUS_RELEASE.getMsg();
            }
            if (proc.getWorkStatus().equals(ProcessesStatus.DELETED.getCode())) {
                oneDate[6] = ResultStatus.STATUS_DELETED.getMsg();
            }
            // The three count columns hold the total, released and pre-release version counts as
            // text.
            oneDate[7] = String.valueOf(proc.getVerCount());

            oneDate[8] = String.valueOf(proc.getReleaseVerCount());

            oneDate[9] = String.valueOf(proc.getPreReleaseVerCount());

            oneDate[10] = proc.getStudioVer();

            datas.add(oneDate);
        }

        return datas;
    }

    /**
     * 校验日期，均为空时默认取最近7天
     *
     * @param begDate
     * @param endDate
     * @return
     */
    public String[] verifyDate(String begDate, String endDate) {
        // Returns the day bounds as a start string ending in " 00:00:00" and an end string ending
        // in " 23:59:59".
        String[] date = new String[2];
        if (StringUtils.isBlank(begDate) && StringUtils.isBlank(endDate)) {
            String now = DateUtils.date();
            // Today is parsed back as yyyy-MM-dd and moved back six days, so the window is seven
            // days including today; for example, on the 10th it starts on the 4th.
            begDate = DateUtils.formatDate(DateUtils.addDays(DateUtils.parseDate(now, "yyyy-MM-dd"), -6), "yyyy-MM-dd");
            endDate = now;
        } else if (!StringUtils.isBlank(begDate) && !StringUtils.isBlank(endDate)) {

        } else {
            // Giving only one of the two dates throws DASH_BOARD_DATE; when both are given they
            // are used as passed, without checking their order or format.
            throw new BizException(ResultStatus.DASH_BOARD_DATE);
        }
        date[0] = begDate + " 00:00:00";
        date[1] = endDate + " 23:59:59";
        return date;

    }
}
