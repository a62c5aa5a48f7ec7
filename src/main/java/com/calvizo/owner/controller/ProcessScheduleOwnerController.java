/*
 * Handles the owner side of schedule management over HTTP. It lists the schedules a logged-in
 * owner can see, exports that list as a file, picks users to assign and share with, loads one
 * schedule for editing, offers the process and version dropdowns, and counts job runs for a
 * schedule. Most endpoints first resolve the caller with the inherited findUserInToken, copy the
 * caller's name, org code or id onto the request object, and then hand off to the injected
 * services or mapper. The export path and buildDatas share a fixed ten-column layout, so the
 * titles and the row arrays must stay in the same order.
 */
package com.calvizo.owner.controller;

import com.alibaba.fastjson.JSON;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.calvizo.common.ResultStatus;
import com.calvizo.common.ResultVo;
import com.calvizo.common.base.controller.PageController;
import com.calvizo.common.base.query.PageResult;
import com.calvizo.common.exception.ISearchException;
import com.calvizo.common.export.dom.ExportData;
import com.calvizo.common.export.dom.TableTitle;
import com.calvizo.common.operationLog.OperateLog;
import com.calvizo.rpa.enums.ProcessesStatus;
import com.calvizo.rpa.enums.RpaJobStatus;
import com.calvizo.rpa.mapper.ProcessScheduleMapper;
import com.calvizo.rpa.model.Processes;
import com.calvizo.rpa.model.ProcessesVers;
import com.calvizo.rpa.model.RpaJob;
import com.calvizo.rpa.model.RpaProcessSchedule;
import com.calvizo.rpa.model.SchedUserMap;
import com.calvizo.rpa.model.vo.ProcRunDetailVo;
import com.calvizo.rpa.model.vo.ProcessesVo;
import com.calvizo.rpa.model.vo.RpaProcessScheduleVo;
import com.calvizo.rpa.model.vo.SchedUserMapVo;
import com.calvizo.rpa.model.vo.UserShareVo;
import com.calvizo.rpa.service.ProcessScheduleService;
import com.calvizo.rpa.service.ProcessesService;
import com.calvizo.rpa.service.ProcessesVersService;
import com.calvizo.rpa.service.RpaJobService;
import com.calvizo.rpa.service.SchedUserMapService;
import com.calvizo.rpa.utils.ProcVerComparator;
import com.calvizo.sauth.model.User;
import com.calvizo.sauth.model.vo.UserDetailsVo;

import io.swagger.annotations.ApiOperation;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Its routes sit under the configured owner API prefix plus "/schedule". It keeps no state of its
 * own beyond the injected collaborators, and the log, addDesc, findUserInToken and exportDatas
 * helpers come from PageController.
 */
@RestController
@RequestMapping("/${apiprefix-owner}/schedule")
public class ProcessScheduleOwnerController extends PageController {

    /**
     * Serves the owner list, the user pickers, share saving and echo, and schedule lookup by id.
     */
    @Autowired
    private ProcessScheduleService processScheduleService;
    /**
     * Used directly by ownerSingleton to load a schedule's assigned users and departments.
     */
    @Resource
    private ProcessScheduleMapper processScheduleMapper;
    @Autowired
    private SchedUserMapService schedUserMapService;
    @Autowired
    private ProcessesService processesService;
    @Autowired
    private ProcessesVersService processesVersService;
    @Autowired
    private RpaJobService rpaJobService;

    /**
     * 所有者调度管理的列表
     *
     * @param accessToken
     * @param rpaProcessScheduleVo
     * @return
     */
    @PostMapping("/ownerList")
    @ApiOperation(value = "所有者调度管理列表", notes = "所有者调度管理列表")
    public ResultVo<?> processScheduleOwnerList(@RequestHeader("accesstoken") String accessToken,
                                                @RequestBody RpaProcessScheduleVo rpaProcessScheduleVo) {
        log.info("所有者调度管理列表数据：{}", rpaProcessScheduleVo);
        try {
            // Every filter that identifies the caller is taken from the token, so any user name,
            // org code or user id sent in the body is replaced.
            UserDetailsVo userVo = super.findUserInToken(accessToken);
            String loginUserName = userVo.getUserName();
            String loginUserOrgCode = userVo.getOrgCode();
            // The client's org filter must be copied into queryOrgCode before setOrgCode
            // overwrites orgCode with the login org. Reversing these two lines would lose the
            // filter the client asked for.
            rpaProcessScheduleVo.setQueryOrgCode(rpaProcessScheduleVo.getOrgCode());
            rpaProcessScheduleVo.setUserName(loginUserName);
            rpaProcessScheduleVo.setOrgCode(loginUserOrgCode);
            rpaProcessScheduleVo.setUserId(userVo.getId());
            PageResult<RpaProcessSchedule> result = processScheduleService.processScheduleOwnerList(rpaProcessScheduleVo);
            return ResultVo.ok(result);
        } catch (Exception e) {
            log.warn(e);
            return ResultVo.error();
        }

    }

    /**
     * 所有者调度导出
     *
     * @param response
     * @param accessToken
     * @param rpaProcessScheduleVo
     */
    @PostMapping("/ownerSchExport")
    @ApiOperation(value = "所有者调度导出", notes = "所有者调度导出")
    @OperateLog(module = OperateLog.Module.SCHEDULE, type = OperateLog.Type.EXPORT)
    public void exportExcel(HttpServletResponse response, @RequestHeader("accesstoken") String accessToken,
                            @RequestBody RpaProcessScheduleVo rpaProcessScheduleVo) {
        // The export reuses the paged owner-list query with page 1 and size 10000. Only the first
        // 10000 matching schedules can appear in the file.
        rpaProcessScheduleVo.setPage(1);
        rpaProcessScheduleVo.setSize(10000);
        UserDetailsVo userVo = super.findUserInToken(accessToken);
        String loginUserName = userVo.getUserName();
        String loginUserOrgCode = userVo.getOrgCode();
        // The same order as in the list endpoint applies: keep the requested org as queryOrgCode,
        // then impose the login identity.
        rpaProcessScheduleVo.setQueryOrgCode(rpaProcessScheduleVo.getOrgCode());
        rpaProcessScheduleVo.setUserName(loginUserName);
        rpaProcessScheduleVo.setOrgCode(loginUserOrgCode);
        rpaProcessScheduleVo.setUserId(userVo.getId());
        List<RpaProcessSchedule> result = processScheduleService.processScheduleOwnerList(rpaProcessScheduleVo).getItems();
        // The exported row count is recorded for the operation log before the export type is
        // checked. A request with a blank type therefore still gets a description before it fails.
        addDesc(OperateLog.Desc.EXPORT_SCHEDULE.getDesc(), result.size());

        String exportType = rpaProcessScheduleVo.getExportType();
        // A blank export type raises ISearchException rather than returning a ResultVo, because
        // this method writes to the response and has no return value.
        if (StringUtils.isBlank(exportType)) {
            throw new ISearchException(ResultStatus.FILE_NO_EXPORTTYPE);
        }
        //创建对象,传入文件类型
        ExportData reportData = new ExportData(exportType);
        //设置基本属性
        reportData.setFileName(ResultStatus.EXPORT_SCHEDULE_LIST.getMsg());
        reportData.setTitle(ResultStatus.EXPORT_SCHEDULE_LIST.getMsg());
        reportData.setSubtitle(ResultStatus.EXPORT_SCHEDULE_MANAGEMENT.getMsg());
        reportData.setCreateUser(userVo.getUserName());
        reportData.setShowCreate(true);//底部显示创建者名称和创建时间
        reportData.setShowFoot(true);//展示底部
        reportData.setShowTitle(true);//展示大标题
        //封装标题部分
        Integer[] percArr = new Integer[10];//所占比例
        Integer[] excWidthArr = new Integer[10];
        Integer[] alignTypeArr = new Integer[10];//对齐方式
        // Every column gets the same proportion and width of 20 and the same alignment code 1.
        for (int i = 0; i < 10; i++) {
            percArr[i] = 20;
            excWidthArr[i] = 20;
            alignTypeArr[i] = 1;
        }
        // Column order here defines how buildDatas must fill indexes 0 to 9. For example, index 6
        // holds the joined user and department names and index 9 holds the studio version.
        String[] titleArr = {ResultStatus.SCHEDULE_NAME.getMsg(), ResultStatus.PROCESS.getMsg(), ResultStatus.DEPARTMENT.getMsg(), ResultStatus.VER.getMsg(), ResultStatus.DEVELOPER.getMsg(), ResultStatus.SCHEDULING_INFORMATION.getMsg(), ResultStatus.EXPORT_USER_OBJECT.getMsg(), ResultStatus.PRIORITY.getMsg(), ResultStatus.STATUS.getMsg(),ResultStatus.PROCCESS_DEV_VERSION.getMsg()};
        List<TableTitle> tableTitleList = reportData.buildTitleList(percArr, excWidthArr, titleArr, alignTypeArr);
        //封装表格数据部分
        List<String[]> datasList = buildDatas(result);
        // For "xlsx" the data goes into per-sheet maps keyed by one sheet name. Any other type
        // uses the flat titles and datas fields instead.
        if ("xlsx".equals(exportType)) {
            String sheetName = ResultStatus.EXPORT_SCHEDULE_LIST.getMsg();
            List<String> sheetNames = new ArrayList<>();
            sheetNames.add(sheetName);
            reportData.setSheetNames(sheetNames);
            Map<String, List<TableTitle>> sheetTitles = new HashMap<>();
            sheetTitles.put(sheetName, tableTitleList);
            reportData.setSheetTitles(sheetTitles);
            Map<String, List<String[]>> sheetDatas = new HashMap<>();
            sheetDatas.put(sheetName, datasList);
            reportData.setSheetDatas(sheetDatas);
        } else {
            reportData.setDatas(datasList);//为数据部分赋值
            reportData.setTitles(tableTitleList);//为表头部分赋值
        }
        // The inherited exportDatas writes the finished report to the HTTP response.
        exportDatas(response, reportData);
    }

    /**
     * 分配选择使用者用户
     *
     * @param accessToken
     * @param userParamVo
     * @return
     */
    @PostMapping("/ownerByUser")
    @ApiOperation(value = "分配选择使用者用户", notes = "分配选择使用者用户")
    public ResultVo<?> ownerByUser(@RequestHeader("accesstoken") String accessToken,
                                   @RequestBody UserDetailsVo userParamVo) {
        log.info("分配选择使用者用户数据：{}", userParamVo);
        try {
            UserDetailsVo userVo = super.findUserInToken(accessToken);
            // A token that resolves to no user is reported as TOKEN_NOT_EXITS instead of reaching
            // the service.
            if (null == userVo)
                return ResultVo.error(ResultStatus.TOKEN_NOT_EXITS);
            PageResult<User> list = processScheduleService.ownerByUser(userVo, userParamVo);
            return ResultVo.ok(list);
        } catch (Exception e) {
            e.printStackTrace();
            log.warn(e);
            return ResultVo.error();
        }
    }

    /**
     * 所有者方式下用户树搜索
     *
     * @param accessToken
     * @param query
     * @return
     */
    @PostMapping(value = "queryOwnerByUser")
    @ApiOperation(value = "分配选择使用者查询", notes = "分配选择使用者查询")
    public ResultVo<?> queryOwnerByUser(@RequestHeader("accesstoken") String accessToken,
                                        String query) {
        log.info("分配选择使用者查询数据：{}", query);
        try {
            UserDetailsVo userVo = super.findUserInToken(accessToken);
            if (null == userVo)
                return ResultVo.error(ResultStatus.TOKEN_NOT_EXITS);
            List<SchedUserMapVo> list = processScheduleService.queryOwnerByUser(userVo, query);
            return ResultVo.ok(list);
        } catch (Exception e) {
            log.warn(e);
            return ResultVo.error();
        }

    }

    /**
     * 获取所有者单个调度信息
     *
     * @param rpaProcessScheduleVo
     * @return
     */
    @PostMapping("ownerSingleton")
    @ApiOperation(value = "获取所有者单个调度信息", notes = "获取所有者单个调度信息")
    public ResultVo<?> ownerSingleton(RpaProcessScheduleVo rpaProcessScheduleVo) {
        // The object is bound from request parameters rather than a JSON body, so the id has to
        // arrive as a parameter or form field.
        Long id = rpaProcessScheduleVo.getId();
        log.info("获取单个调度信息：id={}", id);
        try {
            // A missing id is answered with NULL_PARAM before any database access.
            if (id == null)
                return new ResultVo(ResultStatus.NULL_PARAM);
            RpaProcessSchedule rpaProcessSchedule = processScheduleService.getById(id);
            if (null == rpaProcessSchedule) {
                return ResultVo.error(ResultStatus.PROCSCH_INFO_ALREADY_EXISTS);
            }
            // The same mapper query is run twice with the "user" and "dept" selector. Both results
            // go into one map under those keys, which is the shape buildDatas reads from getUsers.
            List<Map<String, Object>> users = processScheduleMapper.getSchUsersOrUserDepts(rpaProcessSchedule.getId(), "user");
            List<Map<String, Object>> depts = processScheduleMapper.getSchUsersOrUserDepts(rpaProcessSchedule.getId(), "dept");
            Map<String, Object> userMap = new HashMap<>();
            userMap.put("user", users);
            userMap.put("dept", depts);
            rpaProcessSchedule.setUsers(userMap);
            // The schedule parameter is stored Base64-encoded and is returned decoded as UTF-8
            // text, for example "aGk=" becomes "hi". Input that is not valid Base64 makes the
            // decoder throw, and the catch below turns that into a generic error.
            if (StringUtils.isNotBlank(rpaProcessSchedule.getSchParam())){
                Base64.Decoder decoder = Base64.getDecoder();
                String decodedText = new String(decoder.decode(rpaProcessSchedule.getSchParam()), "UTF-8");
                rpaProcessSchedule.setSchParam(decodedText);
            }
            // The process's studio version and client series are copied in only when a process
            // with that code exists. Otherwise both fields keep whatever the schedule already
            // held.
            Processes proc = processesService.queryByCode(rpaProcessSchedule.getProcCode());
            if (null != proc) {
                rpaProcessSchedule.setStudioVer(proc.getStudioVer());
                rpaProcessSchedule.setClientSeries(proc.getClientSeries());
            }
            return ResultVo.ok(rpaProcessSchedule);
        } catch (Exception ex) {
            log.warn(ex, "获取单个调度信息出错");
            return ResultVo.error();
        }
    }

    /**
     * 保存分配数据
     *
     * @param accessToken
     * @param schedUserMap
     */
    @PostMapping("saveSchedUserMap")
    @ApiOperation(value = "保存分配数据", notes = "保存分配数据")
    @OperateLog(module = OperateLog.Module.SCHEDULE, type = OperateLog.Type.CREATE)
    public ResultVo<?> saveSchedUserMap(@RequestHeader(value = "accesstoken", required = true)
                                        String accessToken,
                                        @RequestBody Map<String, Object> schedUserMap) {
        // An absent or empty JSON body is rejected before the token is even resolved.
        if (null == schedUserMap || schedUserMap.isEmpty()) {
            return ResultVo.error(ResultStatus.NULL_PARAM);
        }
        UserDetailsVo userVo = findUserInToken(accessToken);
        // MapUtils.getLong accepts a number or a numeric string. It yields null when the key is
        // missing or the value cannot be converted, which the check below treats as a bad request.
        Long schedId = MapUtils.getLong(schedUserMap, "schedId");
        // The "schedUserMap" entry arrives as generic JSON maps. Serialising it and parsing it
        // back converts each element into a SchedUserMap.
        List<SchedUserMap> schedUserMapList = JSON.parseArray(JSON.toJSONString(schedUserMap.get("schedUserMap")),SchedUserMap.class);
        // Only a null id or a null list is rejected here. An empty list is passed on to saveMap
        // unchanged.
        if (null == schedId || null == schedUserMapList) {
            return ResultVo.error(ResultStatus.NULL_PARAM);
        }
        RpaProcessSchedule rpaProcessSchedule = processScheduleService.getById(schedId);
        if (null == rpaProcessSchedule) {
            return ResultVo.error(ResultStatus.PROCSCH_INFO_ALREADY_EXISTS);
        }
        // The operation-log description names the schedule, so the schedule is loaded first and
        // also confirmed to exist.
        addDesc(OperateLog.Desc.SAVE_SCHEDULE_APPLY.getDesc(), rpaProcessSchedule.getSchName());
        schedUserMapService.saveMap(rpaProcessSchedule, schedUserMapList, userVo);
        return ResultVo.ok();
    }

    /**
     * 新增调度流程下拉选择
     *
     * @param accessToken
     * @param processesVo
     * @return
     */
    @PostMapping("schProcList")
    @ApiOperation(value = "新增调度流程下拉选择", notes = "新增调度流程下拉选择")
    public ResultVo<?> schProcList(@RequestHeader(value = "accesstoken", required = true) String accessToken,
                                   ProcessesVo processesVo) {
        log.info("流程列表分页数据：{}", processesVo);
        try {
            UserDetailsVo userVo = super.findUserInToken(accessToken);
            String loginUserOrgCode = userVo.getOrgCode();
            String loginUserName = userVo.getUserName();
            // The process dropdown is scoped by the caller's name and org code. It also sends the
            // caller's current identity id as the menu id.
            processesVo.setUserName(loginUserName);
            processesVo.setOrgCode(loginUserOrgCode);

            processesVo.setMenuId(userVo.getCurIdenId());
            PageResult<Processes> result = processesService.schProcList(processesVo);
            return ResultVo.ok(result);
        } catch (Exception e) {
            log.warn(e);
            return ResultVo.error();
        }
    }

    @PostMapping("schProcVersList")
    @ApiOperation(value = "新增调度版本下拉选择", notes = "新增调度版本下拉选择")
    public ResultVo<?> schProcVersList(@RequestBody ProcessesVo processesVo) {
        // Both a process code and a work-status selector are required. The process code must also
        // match at least one process row before versions are queried.
        try {
            if (processesVo == null) {
                return ResultVo.error(ResultStatus.NULL_PARAM);
            }
            String procCode = processesVo.getProcCode();
            String workStatus = processesVo.getWorkStatus();
            if (StringUtils.isEmpty(procCode)) {
                return ResultVo.error(ResultStatus.PROCVERS_PROCCODE_NULL);
            }
            if (StringUtils.isBlank(workStatus)) {
                return ResultVo.error(ResultStatus.NULL_PARAM);
            }
            log.info("新增调度版本下拉选择：{}", procCode);
            QueryWrapper<Processes> queryWrapperProc = new QueryWrapper<>();
            queryWrapperProc.eq("PROC_CODE", procCode);
            List<Processes> procList = processesService.list(queryWrapperProc);
            if (procList.isEmpty()) {
                return ResultVo.error(ResultStatus.EXT_PROCESS_NOT_FIND);
            }

            QueryWrapper<ProcessesVers> queryWrapper = new QueryWrapper<>();
            queryWrapper.eq("PROC_CODE", procCode);
            // The RELEASE code limits the result to released versions, and "exceptDeleted" allows
            // edit, pre-release and released. Any other non-blank value adds no status condition,
            // so all versions with that process code are returned.
            if (ProcessesStatus.RELEASE.getCode().equals(workStatus)) {
                queryWrapper.eq("WORK_STATUS", ProcessesStatus.RELEASE.getCode());
            } else if ("exceptDeleted".equals(workStatus)) {
                queryWrapper.in("WORK_STATUS", ProcessesStatus.EDIT.getCode(),
                        ProcessesStatus.PRE_RELEASE.getCode(), ProcessesStatus.RELEASE.getCode());
            }
            List<ProcessesVers> versList = processesVersService.list(queryWrapper);
            if (CollectionUtils.isNotEmpty(versList)) {
                // The sort order comes from ProcVerComparator, and it is only applied when there
                // is something to sort.
                Collections.sort(versList, new ProcVerComparator());
            }
            return ResultVo.ok(versList);
        } catch (Exception e) {
            log.warn(e);
            return ResultVo.error();
        }

    }

    /**
     * 保存分享用户
     *
     * @param accesstoken
     * @param userShareVo
     * @return
     */
    @PostMapping("saveUserMap")
    @ApiOperation(value = "保存分享用户", notes = "保存分享用户")
    @OperateLog(module = OperateLog.Module.SCHEDULE, type = OperateLog.Type.CREATE)
    public ResultVo<?> saveUserShare(@RequestHeader(value = "accesstoken", required = true)String accesstoken, @RequestBody UserShareVo userShareVo) {
        try {
            UserDetailsVo userVo = super.findUserInToken(accesstoken);
            String loginUserName = userVo.getUserName();
            // The sharing user's name is always taken from the token and overrides any value in
            // the body.
            userShareVo.setUserName(loginUserName);
            // The target user ids are recorded in the operation log before the share is saved.
            addDesc(OperateLog.Desc.SAVE_SHARE_USER.getDesc(), userShareVo.getUserIds());
            processScheduleService.saveUserShare(userShareVo);
            return ResultVo.ok();
        } catch (Exception e) {
            log.warn(e);
            return ResultVo.error();
        }
    }

    /**
     * 所有者调度运行情况
     *
     * @param accesstoken
     * @param scheduleVo
     * @return
     */
    @PostMapping("operating")
    @ApiOperation(value = "所有者调度运行情况", notes = "所有者调度运行情况")
    @OperateLog(module = OperateLog.Module.SCHEDULE, type = OperateLog.Type.CREATE)
    public ResultVo<ProcRunDetailVo> operating(@RequestHeader(value = "accesstoken", required = true)String accesstoken, @RequestBody RpaProcessScheduleVo scheduleVo) {
        // A blank schedule name is rejected with INVALID_PARAM, since jobs are matched by name.
        if (StringUtils.isBlank(scheduleVo.getSchName())) {
            return ResultVo.error(ResultStatus.INVALID_PARAM);
        }
        ProcRunDetailVo procRunDetailVo = new ProcRunDetailVo();
        QueryWrapper<RpaJob> queryWrapperJob = new QueryWrapper<>();
        // Jobs are counted by schedule name, not by schedule id.
        queryWrapperJob.eq("SCH_NAME", scheduleVo.getSchName());
        // Math.toIntExact throws ArithmeticException if the count exceeds the int range. This
        // method has no catch around it.
        Integer jonNum = Math.toIntExact(rpaJobService.count(queryWrapperJob));
        procRunDetailVo.setRunCount(jonNum);
        // The FAILED condition is added to the same wrapper, so the second count is the failed
        // subset of the first. For example, 12 jobs of which 3 failed gives a runCount of 12 and
        // an errorCount of 3.
        queryWrapperJob.eq("STATUS", RpaJobStatus.FAILED.getCode());
        jonNum = Math.toIntExact(rpaJobService.count(queryWrapperJob));
        procRunDetailVo.setErrorCount(jonNum);
        return ResultVo.ok(procRunDetailVo);
    }

    @PostMapping("echoUserShare")
    @ApiOperation(value = "回显分享用户", notes = "回显分享用户")
    public ResultVo<?> echoUserShare(@RequestBody UserShareVo userShareVo){
        try {
            // The shared users are looked up by the job id taken from the body.
            List<Map<String, Object>> result = processScheduleService.echoUserShare(userShareVo.getJobId());
            return ResultVo.ok(result);
        } catch (Exception e) {
            log.warn(e);
            return ResultVo.error();
        }
    }

    /**
     * 构造Excel表格数据
     */
    private List<String[]> buildDatas(List<RpaProcessSchedule> list) {
        List<String[]> datas = new ArrayList<>();
        for (RpaProcessSchedule sch : list) {
            // Each row has ten cells in the same order as titleArr in exportExcel.
            String[] oneDate = new String[10];
            oneDate[0] = sch.getSchName();
            oneDate[1] = sch.getProcName();
            oneDate[2] = sch.getCurName();
            oneDate[3] = sch.getProcVer();
            oneDate[4] = sch.getOwberUser();
            oneDate[5] = sch.getScheduleExpreDesc();
            // Each schedule's users map is read for "user" and "dept" lists of maps. Only their
            // "curName" values are collected, users first and then departments.
            Map<String, Object> users = sch.getUsers();
            List<Object> objList = new ArrayList<>();
            List<Map<String, Object>> userList = (List<Map<String, Object>>) users.get("user");
            List<Map<String, Object>> deptList = (List<Map<String, Object>>) users.get("dept");
            for (Map userMap : userList) {
                objList.add(userMap.get("curName"));
            }
            for (Map deptMap : deptList) {
                objList.add(deptMap.get("curName"));
            }
            // The names are joined by stripping the brackets from List.toString. For example, [u1,
            // d1] becomes "u1, d1", and no names gives an empty cell.
            if (!objList.isEmpty()) {
                oneDate[6] = objList.toString().substring(1, objList.toString().length() - 1);
            } else {
                oneDate[6] = "";
            }
            // Priority 0 maps to urgent, 1 to ordinary and 2 to low level. Any other value leaves
            // the cell empty.
            oneDate[7] = sch.getPriority() == 0 ? ResultStatus.URGENT.getMsg() : sch.getPriority() == 1 ? ResultStatus.ORDINARY.getMsg() :
                    sch.getPriority() == 2 ? ResultStatus.LOW_LEVEL.getMsg() : "";
            // Status 0 is shown as enabled and 1 as deactivated. Other values give an empty cell.
            oneDate[8] = sch.getStatus() == 0 ? ResultStatus.ENABLE.getMsg() : sch.getStatus() == 1 ? ResultStatus.DEACTIVATE.getMsg() : "";
            // The last column, titled as the process development version, is filled from the
            // schedule's studio version.
            oneDate[9] = sch.getStudioVer();
            datas.add(oneDate);
        }
        return datas;
    }
}
