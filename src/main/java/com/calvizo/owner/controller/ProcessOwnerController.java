/*
 * Serves the owner-side process pages under the /proc path: listing and exporting the caller's
 * processes, returning released processes, saving process-to-user mappings, release audits,
 * dashboard figures and process detail. Most handlers first resolve the calling user from the
 * accesstoken header with the inherited findUserInToken, then hand off to the injected services or
 * run MyBatis-Plus query wrappers directly. The class holds no mutable state of its own beyond the
 * four injected services. Several handlers look a process up by PROC_CODE, capped at one row,
 * before acting. The export reuses the list query and flattens its rows through buildDatas, and
 * the run-record and overview endpoints take their date window from verifyDate.
 */
package com.calvizo.owner.controller;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.github.pagehelper.util.StringUtil;
import com.calvizo.common.ResultStatus;
import com.calvizo.common.ResultVo;
import com.calvizo.common.base.controller.PageController;
import com.calvizo.common.base.query.PageResult;
import com.calvizo.common.exception.BizException;
import com.calvizo.common.exception.ISearchException;
import com.calvizo.common.export.dom.ExportData;
import com.calvizo.common.export.dom.TableTitle;
import com.calvizo.common.operationLog.OperateLog;
import com.calvizo.common.util.DateUtils;
import com.calvizo.owner.service.ProcessOwnerService;
import com.calvizo.rpa.enums.ProcessesStatus;
import com.calvizo.rpa.enums.RpaJobStatus;
import com.calvizo.rpa.model.ProcUserMap;
import com.calvizo.rpa.model.Processes;
import com.calvizo.rpa.model.ProcessesVers;
import com.calvizo.rpa.model.vo.ProcessesVo;
import com.calvizo.rpa.service.ProcessesService;
import com.calvizo.rpa.service.ProcessesVersService;
import com.calvizo.rpa.service.RpaJobService;
import com.calvizo.rpa.utils.ProcVerComparator;
import com.calvizo.sauth.model.vo.UserDetailsVo;

import io.swagger.annotations.ApiOperation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
 * <p>
 * 流程使用主体处理 controller
 * </p>
 */
@RestController
@RequestMapping("/${apiprefix-owner}/proc")
public class ProcessOwnerController extends PageController {

    /**
     * Supplies the process queries, returns, audits and dashboard aggregates behind most
     * endpoints, as well as the generic getOne and pageMaps lookups.
     */
    @Autowired
    private ProcessesService processesService;

    @Autowired
    private ProcessOwnerService processOwnerService;

    @Autowired
    private RpaJobService rpaJobService;

    /**
     * Reads process version rows, which procDetail uses to fill in version fields.
     */
    @Autowired
    private ProcessesVersService processesVersService;

    /**
     * <p>
     * 流程列表
     * </p>
     *
     * @param processesVo
     * @return
     * @Function 流程列表
     */
    @PostMapping("/list")
    @ApiOperation( value = "流程列表", notes = "流程列表")
    public ResultVo<?> scheduleList(@RequestHeader("accesstoken") String accessToken,
            @RequestBody ProcessesVo processesVo) {
        log.info("流程列表");
        try {
            // Resolves the caller from the access token; its org code, id and current identity
            // menu scope the list query.
            UserDetailsVo userVo = findUserInToken(accessToken);
            //企业标识
            String loginUserOrgCode = userVo.getOrgCode();
            //本人id
            Long loginUserId = userVo.getId();
            // These setters overwrite any org, user or identity values the client sent in the
            // body, so the list is always scoped to the token's user.
            processesVo.setOrgCode(loginUserOrgCode);
            processesVo.setUserId(loginUserId);
            //身份id
            processesVo.setIdenId(userVo.getCurIdenMenu().getId());
            // The service receives the filled-in view object, which also carries the client's
            // paging and filters, and returns one page of rows as maps.
            PageResult<Map<String, Object>> result = processesService.getOwberProcList(processesVo);
            return ResultVo.ok(result);
        } catch (Exception e) {
            // Any exception from the token lookup or the query is logged at warn level and
            // answered with a generic error, never thrown to the caller.
            log.warn(e);
            return ResultVo.error();
        }
    }

    /**
     * 所有者流程导出
     */
    @PostMapping("/ownerProExport")
    @ApiOperation( value = "所有者流程导出", notes = "所有者流程导出")
    @OperateLog(module= OperateLog.Module.PROC , type = OperateLog.Type.EXPORT)
    public void exportExcel(HttpServletResponse response, @RequestHeader("accesstoken") String accessToken,
            @RequestBody ProcessesVo processesVo) {
        // Forces the first page with a size of 10000, so the export reuses the paged list query
        // but takes at most 10000 rows in one call.
        processesVo.setPage(1);
        processesVo.setSize(10000);

        // Unlike the list endpoint, nothing here is wrapped in try/catch, so failures in the token
        // lookup, the query or the export propagate out of the handler.
        UserDetailsVo userVo = findUserInToken(accessToken);
        //企业标识
        String loginUserOrgCode = userVo.getOrgCode();
        //本人id
        Long loginUserId = userVo.getId();
        processesVo.setOrgCode(loginUserOrgCode);
        processesVo.setUserId(loginUserId);
        //身份id
        processesVo.setIdenId(userVo.getCurIdenMenu().getId());
        PageResult<Map<String, Object>> result = processesService.getOwberProcList(processesVo);
        List<Map<String, Object>> items = result.getItems();
        // Records the row count in the operation-log description before the export type is
        // checked, so the description is set even when the type check below throws.
        addDesc(OperateLog.Desc.EXPORT_PROCESS.getDesc(), items.size());
        // The blank check runs only after the query has already been made, so a missing type still
        // costs one full list query before the ISearchException.
        String exportType = processesVo.getExportType();
        //校验文件类型
        if (StringUtils.isBlank(exportType)) {
            // 文件类型为空
            throw new ISearchException(ResultStatus.FILE_NO_EXPORTTYPE);
        }

        // The export type chosen by the client is passed to the ExportData constructor; the branch
        // below also tests it for the exact value xlsx.
        ExportData reportData = new ExportData(exportType);
        reportData.setFileName(ResultStatus.EXPORT_OWNER_PROC_LIST.getMsg()); // 导出文件名
        reportData.setTitle(ResultStatus.EXPORT_OWNER_PROC_LIST.getMsg()); // 标题
        reportData.setSubtitle(ResultStatus.EXPORT_OWNER_PROC_MANAG.getMsg()); // 子标题
        reportData.setCreateUser(userVo.getUserName()); // 创建人
        reportData.setShowCreate(true); // 是否显示,创建人
        reportData.setShowFoot(true); // 是否显示,脚页
        reportData.setShowTitle(true); // 是否显示,标题

        // 设置表格表头
        Integer[] alignTypeArr = new Integer[9]; // 对齐方式
        // Exactly nine entries, one per column; they must stay in step with titleArr, excWidthArr
        // and the nine slots that buildDatas fills in each row.
        Integer[] percArr = {15, 15, 15, 15, 5, 10, 10, 5, 10}; // 列宽度
        Integer[] excWidthArr = {15, 15, 15, 15, 5, 10, 10, 5, 10}; // Excel列宽
        // Gives every one of the nine columns alignment code 1; the loop is bounded by percArr, so
        // the two arrays must keep the same length.
        for (int i = 0; i < percArr.length; i++) {
            alignTypeArr[i] = 1;
        }

        // Column headers, in the same order as the indices 0 to 8 written in buildDatas.
        String[] titleArr = {ResultStatus.PROCESS.getMsg(),
                             ResultStatus.STATUS.getMsg(),
                             ResultStatus.EXPORT_PROCESS_CREATION_TIME.getMsg(),
                             ResultStatus.LATEST_VERSION.getMsg(),
                             ResultStatus.VERSIONS.getMsg(),
                             ResultStatus.DEVELOPER.getMsg(),
                             ResultStatus.EXPORT_USER_OBJECT.getMsg(),
                             ResultStatus.DISPATCHES.getMsg(),
                             ResultStatus.PROCCESS_DEV_VERSION.getMsg()};

        // 导出的数据列表
        List<TableTitle> tableTitleList = reportData.buildTitleList(percArr, excWidthArr, titleArr, alignTypeArr);
        // Turns each result map into a nine-cell string row for the export.
        List<String[]> datasList = buildDatas(items);
        // The xlsx path wants sheet names plus titles and data keyed by sheet name, so it builds a
        // single sheet; every other type gets the flat titles and data instead.
        if ("xlsx".equals(exportType)) {
            String sheetName = ResultStatus.EXPORT_OWNER_PROC_LIST.getMsg();
            List<String> sheetNames = new ArrayList<>();
            sheetNames.add(sheetName); // 工作表名
            reportData.setSheetNames(sheetNames); // 设置工作表名称

            Map<String, List<TableTitle>> sheetTitles = new HashMap<>();
            sheetTitles.put(sheetName, tableTitleList); // 表头数据
            reportData.setSheetTitles(sheetTitles); // 设置表头数据

            Map<String, List<String[]>> sheetDatas = new HashMap<>();
            sheetDatas.put(sheetName, datasList); // 表格数据
            reportData.setSheetDatas(sheetDatas); // 设置表格数据
        } else {
            // For non-xlsx types the rows and headers are set directly, with no sheet mapping.
            reportData.setDatas(datasList);
            reportData.setTitles(tableTitleList);
        }

        // 导出数据
        exportDatas(response, reportData);
    }

    /**
     * Takes procCode as a plain request parameter, not from the body, and returns the service's
     * prompt text only when the process is released.
     */
    @PostMapping(value = "/prompt")
    @ApiOperation(value = "流程退回提示", notes = "流程退回提示")
    public ResultVo<?> processReturnPrompt(String procCode) {
        try {
            if (StringUtils.isBlank(procCode)) {
                return ResultVo.error(ResultStatus.PROCVERS_PROCCODE_NULL);
            }
            // Fetches the process by code; the Limit 1 suffix keeps getOne at one row even if the
            // code matches more than one.
            QueryWrapper<Processes> wrapper = new QueryWrapper<>();
            wrapper.eq("PROC_CODE", procCode);
            wrapper.last("Limit 1");
            Processes processOne = processesService.getOne(wrapper);

            // The constant is on the left of equals, so a null work status falls through to the
            // not-released error instead of throwing.
            if (ProcessesStatus.RELEASE.getCode().equals(processOne.getWorkStatus())) {
                String result = processesService.processReturnPrompt(procCode);
                return ResultVo.ok(result);
            }
            // A process in any status other than released is refused with the PROC_RETURN_RELEASE
            // status.
            return ResultVo.error(ResultStatus.PROC_RETURN_RELEASE);
        } catch (Exception e) {
            log.warn("流程退回信息异常", e);
            return ResultVo.error();
        }
    }

    /**
     * Moves a released process back through the service; both the code and a reason are plain
     * request parameters and both must be non-blank.
     */
    @PostMapping(value = "/return")
    @ApiOperation(value = "流程退回", notes = "流程退回")
    @OperateLog(module= OperateLog.Module.PROC , type = OperateLog.Type.MODIFY)
    public ResultVo<?> returnProcesses(String procCode, String reasonDesc, @RequestHeader(value = "accesstoken", required = true) String accessToken) {
        try {
            if (StringUtils.isBlank(procCode) || StringUtils.isBlank(reasonDesc)) {
                return ResultVo.error(ResultStatus.NULL_PARAM);
            }
            // The operation-log description is set before the user and the process are read, so it
            // carries the requested code whatever happens next.
            addDesc(OperateLog.Desc.RETURN_PROCESS.getDesc(), procCode);
            UserDetailsVo userVo = findUserInToken(accessToken);
            QueryWrapper<Processes> wrapper = new QueryWrapper<>();
            wrapper.eq("PROC_CODE", procCode);
            wrapper.last("Limit 1");
            Processes processOne = processesService.getOne(wrapper);

            // Only a released process may be returned; the service gets the reason, the loaded
            // entity and the caller.
            if (ProcessesStatus.RELEASE.getCode().equals(processOne.getWorkStatus())) {
                processesService.returnProcesses(procCode, reasonDesc, processOne, userVo);
                return ResultVo.ok();
            }
            return ResultVo.error(ResultStatus.PROC_RETURN_RELEASE);
        } catch (Exception e) {
            log.warn("流程退回异常", e);
            return ResultVo.error();
        }
    }

    /**
     * Replaces or stores the user mappings for a process; the body carries procCode and a mappings
     * list.
     */
    @PostMapping(value = "/save/mapping")
    @OperateLog(module= OperateLog.Module.PROC , type = OperateLog.Type.CREATE)
    @ApiOperation( value = "保存流程与使用者的映射关系", notes = "保存流程与使用者的映射关系")
    public ResultVo<?> saveMappingRelationship(@RequestHeader("accesstoken") String accessToken, @RequestBody Map<String, Object> pm) {
        try {
            // A procCode that is not a JSON string fails this cast; the ClassCastException is
            // caught below and its message is sent back.
            String procCode = (String) pm.get("procCode");
            addDesc(OperateLog.Desc.SAVE_PROCESS_APPLY.getDesc(), procCode);
            UserDetailsVo userVo = findUserInToken(accessToken);
            // Serialises the raw mappings value and parses it again to turn the generic maps into
            // ProcUserMap objects.
            List<ProcUserMap> mappings = JSONObject.parseArray(
                    JSONArray.toJSONString(pm.get("mappings")),
                    ProcUserMap.class);
            // The code and the parsed list are validated only after parsing, and the same
            // PROCCODE_IS_NULL status covers both missing values.
            if (StringUtil.isEmpty(procCode) || null == mappings) {
                return ResultVo.error(ResultStatus.PROCCODE_IS_NULL);
            }
            QueryWrapper<Processes> query = new QueryWrapper<>();
            query.eq("PROC_CODE", procCode);
            query.last("Limit 1");
            Processes process = processesService.getOne(query);
            // Refuses the save when no process row matches the code.
            if (null == process) {
                return ResultVo.error(ResultStatus.EXT_PROCESS_NOT_FIND);
            }
            processOwnerService.saveMappingRelationship(procCode, mappings, userVo);
            return ResultVo.ok();
        } catch (Exception e) {
            log.warn(e);
            // Unlike most handlers, the exception's own message is returned to the client.
            return ResultVo.error(e.getMessage());
        }
    }

    /**
     * Reads the five pre-release processes with the most recent STATUS_CTIME, as plain maps.
     */
    @PostMapping(value = "/waiting/topfive")
    @ApiOperation(value = "获取前五个等待发布的流程", notes = "获取前五个等待发布的流程")
    public ResultVo<?> getWaitingProcesses(@RequestHeader("accesstoken") String accessToken) {
        UserDetailsVo user = findUserInToken(accessToken);
        int pageNum = 1;
        int pageSize = 5;
        QueryWrapper<Processes> query = new QueryWrapper<>();
        // Aliases the column names into camelCase keys; the third entry selects both id and
        // PROC_NAME, and the status time is formatted as text in SQL.
        query.select("PROC_CODE  as  procCode",
                "PROC_ICON  as  procIcon",
                "id,PROC_NAME  as  procName",
                "DEVELOPER_USER as developerUser",
                "date_format(STATUS_CTIME, '%Y-%m-%d %H:%i:%S') as  statusCtime",
                "PROC_CODE as procCode");
        // The user with id 1 sees pre-release processes of every owner; any other user sees only
        // the ones whose OWBER_USER_ID is their own.
        if (user.getId() != 1L) {
            query.eq("OWBER_USER_ID", user.getId());
        }
        query.eq("WORK_STATUS", "pre_release");
        query.orderByDesc("STATUS_CTIME");
        // Page 1 of size 5 together with the descending time order yields the top five.
        IPage<Map<String, Object>> page = new Page<>(pageNum, pageSize);
        IPage<Map<String, Object>> lists = processesService.pageMaps(page, query);
        List<Map<String, Object>> list = lists.getRecords();
        for(Map<String, Object> map : list){
            // Prefixes each stored icon value with the configured image base URL so the client
            // gets a full address.
            map.put("procIcon", fileConfig.getImgUrl() + map.get("procIcon"));
        }
        return ResultVo.ok(list);
    }


    @PostMapping(value = "/overview")
    @ApiOperation(value = "获取流程概览", notes = "获取流程概览")
    public ResultVo<?> geProcessesOverview(@RequestHeader("accesstoken") String accessToken) {
        UserDetailsVo user = findUserInToken(accessToken);
        // Overview figures keyed by the caller's user id.
        return ResultVo.ok(processesService.geProsessesOverview(user.getId()));
    }

    @PostMapping(value = "/ver/waiting/topfive")
    @ApiOperation(value = "获取前五个等待发布的流程版本", notes = "获取前五个等待发布的流程版本")
    public ResultVo<?> getWaitingProcessesVer(@RequestHeader(value = "accesstoken", required = true) String accessToken) {
        UserDetailsVo user = findUserInToken(accessToken);
        // Pending process versions, keyed by the caller's user id; the service builds the result.
        return ResultVo.ok(processesService.getWaitProcessVers(user.getId()));
    }

    @PostMapping(value = "/run/trend")
    @ApiOperation(value = "获取流程趋势", notes = "获取流程趋势")
    public ResultVo<?> geProcessesRunTrend(@RequestHeader("accesstoken") String accessToken) {
        UserDetailsVo user = findUserInToken(accessToken);
        // The trend chart is scoped by the caller's organisation code, not by user id.
        return ResultVo.ok(processesService.operationTrendChart(user.getOrgCode()));
    }

    @PostMapping(value = "/run/topfive")
    @ApiOperation(value = "获取流程/使用者top5", notes = "获取流程/使用者top5")
    public ResultVo<?> getProcessesRunTop(@RequestHeader("accesstoken") String accessToken) {
        UserDetailsVo user = findUserInToken(accessToken);
        // The service receives the whole user object and returns its top-five figures as a map.
        Map<String, Object> processesRunTop = rpaJobService.getProcessesRunTop(user);
        return ResultVo.ok(processesRunTop);
    }

    @PostMapping(value = "/run/record")
    @ApiOperation(value = "获取流程运行记录", notes = "获取流程运行记录")
    public ResultVo<?> geProcessesRunRecord(@RequestHeader("accesstoken") String accessToken, String state) {
        UserDetailsVo user = findUserInToken(accessToken);
        // Empty bounds make verifyDate return its default window of the last seven days up to the
        // end of today.
        String[] date = verifyDate("", "");
        return ResultVo.ok(processOwnerService.record(user.getId(), date[0], date[1], ""));
    }

    @PostMapping(value = "/run/record/fail")
    @ApiOperation(value = "获取流程运行记录", notes = "获取流程运行记录")
    public ResultVo<?> geProcessesRunRecordFail(@RequestHeader("accesstoken") String accessToken, String state) {
        UserDetailsVo user = findUserInToken(accessToken);
        String[] date = verifyDate("", "");
        // Same window as the record endpoint, narrowed by passing the failed job status code
        // instead of an empty status.
        return ResultVo.ok(processOwnerService.record(user.getId(), date[0], date[1], RpaJobStatus.FAILED.getCode()));
    }

    @PostMapping(value = "/run/overview")
    @ApiOperation(value = "获取运行概览", notes = "获取运行概览")
    public ResultVo<?> geProsessesRunOverview(@RequestHeader("accesstoken") String accessToken) {
        UserDetailsVo user = findUserInToken(accessToken);
        // Run overview for the caller over the default seven-day window.
        String[] date = verifyDate("", "");
        return ResultVo.ok(processesService.geRunOverview(user.getId(), date[0], date[1]));
    }

    /**
     * Applies a release decision; the body supplies workStatus, procCode, an optional reasonDesc
     * and a procUserMap list.
     */
    @PostMapping(value = "/audit")
    @ApiOperation(value = "流程发布审核", notes = "流程发布审核")
    @OperateLog(module= OperateLog.Module.PROC , type = OperateLog.Type.MODIFY)
    public ResultVo<?> auditProcess(@RequestHeader("accesstoken") String accessToken, @RequestBody Map<String, Object> pm) {
        String workStatus = MapUtils.getString(pm, "workStatus");
        String proCode = MapUtils.getString(pm, "procCode");
        String reasonDesc = MapUtils.getString(pm, "reasonDesc");

        // Blank status or code returns NULL_PARAM before anything is logged or looked up.
        if (StringUtils.isBlank(workStatus) || StringUtils.isBlank(proCode)) {
            return new ResultVo(ResultStatus.NULL_PARAM);
        }
        addDesc(OperateLog.Desc.REVIEW_PROCESS.getDesc(), proCode);
        // 当workStatus是退回edit时，必须要有原因
        if (StringUtils.isBlank(reasonDesc) && ProcessesStatus.EDIT.getCode().equals(workStatus)) {
            // Sending a process back to edit needs a reason; other statuses may come without one.
            return ResultVo.error(ResultStatus.REASON_DESCRIPTION_EMPT); //退回原因描述为空
        }
        // This parse runs outside the try block, so a malformed procUserMap value propagates
        // instead of becoming an error result.
        List<ProcUserMap> procUserMapList = JSONObject.parseArray(JSONArray.toJSONString(pm.get("procUserMap")),
                ProcUserMap.class);

        try {
            UserDetailsVo user = findUserInToken(accessToken);
            // The service result is wrapped in a ResultVo through its constructor; exceptions come
            // back with their message.
            return new ResultVo(processesService.procAudit(user, reasonDesc, workStatus, proCode, procUserMapList));
        } catch (Exception e) {
            log.warn("", e);
            return ResultVo.error(e.getMessage());
        }
    }

    /**
     * Flattens each list row into nine strings in header order; missing scalar values become empty
     * strings.
     */
    private List<String[]> buildDatas(List<Map<String, Object>> list) {
        List<String[]> datas = new ArrayList<String[]>();
        for (Map proc : list) {
            // Slot 1 keeps null when workStatus matches none of the four known codes, since each
            // check below only sets it on a match.
            String[] oneDate = new String[9];
            oneDate[0] = proc.get("procName") == null ? "" : proc.get("procName").toString();
            // The four checks are separate ifs, not else-ifs, but the status codes are distinct,
            // so at most one label is written.
            if (proc.get("workStatus").equals(ProcessesStatus.EDIT.getCode())) {
                oneDate[1] = ResultStatus.STATUS_EDIT.getMsg();
            }
            if (proc.get("workStatus").equals(ProcessesStatus.PRE_RELEASE.getCode())) {
                oneDate[1] = ResultStatus.STATUS_PRE_RELEASE.getMsg();
            }
            if (proc.get("workStatus").equals(ProcessesStatus.RELEASE.getCode())) {
                oneDate[1] = ResultStatus.STATUS_RELEASE.getMsg();
            }
            if (proc.get("workStatus").equals(ProcessesStatus.DELETED.getCode())) {
                oneDate[1] = ResultStatus.STATUS_DELETED.getMsg();
            }
            // Slot 2 is the creation time as the query returned it; the value is not reformatted
            // here.
            oneDate[2] = proc.get("createTime") == null ? "" : proc.get("createTime").toString();

            oneDate[3] = proc.get("maxVersion") == null ? "" : proc.get("maxVersion").toString();

            oneDate[4] = proc.get("verCount") == null ? "" : proc.get("verCount").toString();

            oneDate[5] = proc.get("developUser") == null ? "" : proc.get("developUser").toString();

            // The users entry holds two lists, user and dept, whose curName values fill the
            // user-object column.
            @SuppressWarnings("unchecked")
            Map<String, Object> map = (Map<String, Object>) proc.get("users");
            //姓名
            List<Object> objList = new ArrayList<>();
            List<Map<String, Object>> userList = (List<Map<String, Object>>) map.get("user");
            List<Map<String, Object>> deptList = (List<Map<String, Object>>) map.get("dept");
            // User names are added first and department names after them, so that is the order in
            // which they appear in the cell.
            for (Map userMap : userList) {
                objList.add(userMap.get("curName"));
            }
            for (Map deptMap : deptList) {
                objList.add(deptMap.get("curName"));
            }
            if (!objList.isEmpty()) {
                // Strips the brackets from List.toString; for example [u1, d1] becomes "u1, d1",
                // and an empty list gives "".
                oneDate[6] = objList.toString().substring(1, objList.toString().length() - 1);
            } else {
                oneDate[6] = "";
            }

            // Slot 7 holds the schedule count and slot 8 the studio version, matching the last two
            // headers.
            oneDate[7] = proc.get("schCount") == null ? "" : proc.get("schCount").toString();

            oneDate[8] = proc.get("studioVer") == null ? "" : proc.get("studioVer").toString();

            datas.add(oneDate);
        }
        return datas;
    }

    /**
     * Resolves a date range; if both bounds are blank it defaults to the seven days before today
     * through today.
     */
    public String[] verifyDate(String begDate, String endDate) {
        String[] date = new String[2];
        if (StringUtils.isBlank(begDate) && StringUtils.isBlank(endDate)) {
            String now = DateUtils.date();
            // Parses today's date string as yyyy-MM-dd, steps back 7 days and formats it again as
            // the start bound.
            begDate = DateUtils.formatDate(DateUtils.addDays(DateUtils.parseDate(now, "yyyy-MM-dd"), -7));
            endDate = now;
        }
        // After the default has been applied, only one blank bound can remain, and that case is
        // rejected with DASH_BOARD_DATE.
        if (StringUtils.isBlank(begDate) || StringUtils.isBlank(endDate)) {
            //请传入正确的时间范围
            throw new BizException(ResultStatus.DASH_BOARD_DATE);
        }
        date[0] = begDate;
        // Appends 23:59:59 to the end bound so the whole last day is covered; for example an end
        // date D becomes "D 23:59:59".
        date[1] = endDate + " 23:59:59";
        return date;
    }

    /**
     * Returns the process entity enriched with version data; procVer is optional and picks a
     * specific version row.
     */
    @PostMapping(value = "/detail")
    @ApiOperation(value = "流程基本信息", notes = "流程基本信息")
    public ResultVo<?> procDetail(String procCode, String procVer) {
        try {
            if (StringUtils.isEmpty(procCode)) {
                return ResultVo.error(ResultStatus.PROCVERS_PROCCODE_NULL);
            }
            QueryWrapper<Processes> queryWrapper = new QueryWrapper<>();
            queryWrapper.eq("PROC_CODE", procCode);
            queryWrapper.last("Limit 1");
            Processes processes = processesService.getOne(queryWrapper);
            if (processes == null) {
                return ResultVo.error(ResultStatus.EXT_PROCESS_NOT_FIND);
            }
            // For a released process, vers is filled with every released version code joined by
            // commas.
            if (ProcessesStatus.RELEASE.getCode().equals(processes.getWorkStatus())) {
                QueryWrapper<ProcessesVers> queryRelease = new QueryWrapper<>();
                queryRelease.eq("PROC_CODE", procCode).
                        eq("WORK_STATUS", ProcessesStatus.RELEASE.getCode());
                List<ProcessesVers> releaseVersList = processesVersService.list(queryRelease);
                if(CollectionUtils.isNotEmpty(releaseVersList)) {
                    String allVersion = "";
                    for (ProcessesVers version : releaseVersList) {
                        allVersion += version.getProcVer() + ",";
                    }
                    // Drops the trailing comma; for example versions 1.0 and 1.1 give "1.0,1.1,"
                    // and then "1.0,1.1".
                    processes.setVers(allVersion.substring(0, allVersion.length() - 1));
                }
            } else if (ProcessesStatus.PRE_RELEASE.getCode().equals(processes.getWorkStatus())) {
                QueryWrapper<ProcessesVers> queryVers = new QueryWrapper<>();
                queryVers.eq("PROC_CODE", procCode).
                        eq("WORK_STATUS", ProcessesStatus.PRE_RELEASE.getCode());
                List<ProcessesVers> versList = processesVersService.list(queryVers);
				if(CollectionUtils.isNotEmpty(versList)) {
                    // For a pre-release process the pending versions are sorted with
                    // ProcVerComparator, and the first one after sorting becomes maxVersion.
                    Collections.sort(versList, new ProcVerComparator());
                    ProcessesVers vers = versList.get(0);
                    processes.setMaxVersion(vers.getProcVer());
                }
            }
            // The icon is turned into a full address with the configured image base URL before the
            // entity is returned.
            processes.setProcIcon(fileConfig.getImgUrl() + processes.getProcIcon());
            QueryWrapper<ProcessesVers> queryWrapperVers = new QueryWrapper<>();
            queryWrapperVers.eq("PROC_CODE", procCode);
            // Orders by PROC_VER descending so that, without procVer, the first row is taken as
            // the newest version.
            queryWrapperVers.orderByDesc("PROC_VER");
            // With procVer set, the list narrows to that version; if it matches nothing, the
            // fields below are left as loaded.
            if (StringUtils.isNotEmpty(procVer)) {
                queryWrapperVers.eq("PROC_VER", procVer);
            }
            List<ProcessesVers> listVers = processesVersService.list(queryWrapperVers);
            // Copies the description, explanation, version code and publish time from the chosen
            // version row onto the process.
            if (!listVers.isEmpty()) {
                processes.setVerExplain(listVers.get( 0 ).getVerExplain());
                processes.setProcVer(listVers.get( 0 ).getProcVer());
                processes.setProcDesc(listVers.get( 0 ).getProcDesc());
                processes.setPublishTime(listVers.get(0).getPublishTime());
            }
            return ResultVo.ok(processes);
        } catch (Exception e) {
            log.warn("", e);
            return ResultVo.error();
        }
    }
}
