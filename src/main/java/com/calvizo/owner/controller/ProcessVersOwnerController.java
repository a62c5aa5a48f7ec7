/*
 * Serves the owner-side HTTP endpoints for process versions: a paged list, returning a released
 * version, a preview of return information, release audit, the users and departments assigned to a
 * process, and a file export of the list. Most handlers first resolve the caller from the
 * accesstoken header through the inherited findUserInToken and copy the caller's id and
 * organisation code into the query object before calling ProcessesVersService. The return, audit
 * and export handlers set a log description through addDesc before their main work. The export
 * builds its rows with the same list query as /list, through shareDatas, using a fixed large page.
 */
package com.calvizo.owner.controller;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.calvizo.common.ResultStatus;
import com.calvizo.common.ResultVo;
import com.calvizo.common.base.controller.PageController;
import com.calvizo.common.base.query.PageResult;
import com.calvizo.common.exception.ISearchException;
import com.calvizo.common.export.dom.ExportData;
import com.calvizo.common.export.dom.TableTitle;
import com.calvizo.common.operationLog.OperateLog;
import com.calvizo.common.util.DateUtils;
import com.calvizo.rpa.enums.ProcessesStatus;
import com.calvizo.rpa.mapper.ProcessesMapper;
import com.calvizo.rpa.model.ProcUserMap;
import com.calvizo.rpa.model.Processes;
import com.calvizo.rpa.model.ProcessesVers;
import com.calvizo.rpa.model.vo.ProcessesVersVo;
import com.calvizo.rpa.model.vo.ReturnVersVo;
import com.calvizo.rpa.service.ProcessesService;
import com.calvizo.rpa.service.ProcessesVersService;
import com.calvizo.sauth.model.vo.UserDetailsVo;

import io.swagger.annotations.ApiOperation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/${apiprefix-owner}/vers")
public class ProcessVersOwnerController extends PageController {

    @Autowired
    private ProcessesVersService processesVersService;
    /**
     * Used only by userEcho, for the raw user and department lookups by process code.
     */
    @Autowired
    private ProcessesMapper processMapper;
    @Autowired
    private ProcessesService processesService;

    @PostMapping("/list")
    @ApiOperation(value = "流程版本列表", notes = "流程版本列表")
    public ResultVo<PageResult<?>> getProcessesVersList(
            @RequestHeader("accesstoken") String accessToken,
            @RequestBody ProcessesVersVo processesVersVo) {
        // The caller's id goes into both userId and owberUserId, and the org code into
        // loginOrgCode; shareDatas sets the same three fields, so the list and the export query
        // the same rows apart from paging.
        try {
            UserDetailsVo userVo = this.findUserInToken(accessToken);
            Long userId = userVo.getId();
            String orgCode = userVo.getOrgCode();
            processesVersVo.setUserId(userId);
            processesVersVo.setOwberUserId(userId);
            processesVersVo.setLoginOrgCode(orgCode);
            PageResult<ProcessesVers> result = processesVersService.getVerList(processesVersVo);
            return ResultVo.ok(result);
        } catch (Exception e) {
            return ResultVo.error();
        }
    }

    @PostMapping("/return")
    @ApiOperation(value = "版本退回", notes = "版本退回")
    @OperateLog(module = OperateLog.Module.VER, type = OperateLog.Type.MODIFY)
    public ResultVo<?> procVerPrompt(
            @RequestHeader("accesstoken") String accessToken,
            ReturnVersVo returnVersVo) {
        try {
            UserDetailsVo userVo = this.findUserInToken(accessToken);
            if (returnVersVo.getId() == null) {
                return ResultVo.error(ResultStatus.PROCVERS_VERS_ID_NULL);
            }
            if (StringUtils.isBlank(returnVersVo.getProcCode())) {
                return ResultVo.error(ResultStatus.PROCVERS_PROCCODE_NULL);
            }
            if (StringUtils.isBlank(returnVersVo.getProcVer())) {
                return ResultVo.error(ResultStatus.PROCVERS_VERS_NULL);
            }
            if (StringUtils.isBlank(returnVersVo.getReasonDesc())) {
                return ResultVo.error(ResultStatus.REASON_DESCRIPTION_EMPT);
            }
            // The log description is set before the lookups, so a request that the status checks
            // below reject still carries it.
            addDesc(OperateLog.Desc.RETURN_PROCESS_VERSION.getDesc(), returnVersVo.getProcCode(), returnVersVo.getProcVer());
            
            // Limit 1 takes a single row for the code and version pair. If no row matches,
            // getWorkStatus throws, and the catch turns that into the generic error.
            QueryWrapper<ProcessesVers> wrapper = new QueryWrapper<ProcessesVers>();
            wrapper.eq("PROC_CODE", returnVersVo.getProcCode());
            wrapper.eq("PROC_VER", returnVersVo.getProcVer());
            wrapper.last("Limit 1");
            ProcessesVers processVer = processesVersService.getOne(wrapper);
            // Example: a RELEASE version whose process has any other status gives
            // PROC_RETURN_RELEASE. A version not in RELEASE gives VER_RETURN_RELEASE without the
            // process being read.
            if (ProcessesStatus.RELEASE.getCode().equals(processVer.getWorkStatus())) {
                QueryWrapper<Processes> queryWrapper = new QueryWrapper<Processes>();
                queryWrapper.eq("PROC_CODE", returnVersVo.getProcCode());
                queryWrapper.last("Limit 1");
                Processes processOne = processesService.getOne(queryWrapper);
                if (ProcessesStatus.RELEASE.getCode().equals(processOne.getWorkStatus())) {
                    processesVersService.returnVer(userVo, returnVersVo, processVer, processOne);
                    return ResultVo.ok();
                }else {
                    return ResultVo.error(ResultStatus.PROC_RETURN_RELEASE);
                }
                
            }else {
                return ResultVo.error(ResultStatus.VER_RETURN_RELEASE);
            }
        } catch (Exception e) {
            log.warn("", e);
            return ResultVo.error();
        }
    }

    /**
     * No token header is read, so no caller is resolved. The status checked here comes from the
     * request, not from the stored version. Only the RELEASE code reaches procVerPrompt; any other
     * code gets VER_RETURN_RELEASE.
     */
    @PostMapping("/prompt")
    @ApiOperation(value = "版本退回信息", notes = "版本退回信息")
    public ResultVo<?> returnVer(ReturnVersVo returnVersVo) {
        try {
            if (returnVersVo.getId() == null) {
                return ResultVo.error(ResultStatus.PROCVERS_VERS_ID_NULL);
            }
            if (StringUtils.isBlank(returnVersVo.getProcCode())) {
                return ResultVo.error(ResultStatus.PROCVERS_PROCCODE_NULL);
            }
            if (StringUtils.isBlank(returnVersVo.getProcVer())) {
                return ResultVo.error(ResultStatus.PROCVERS_VERS_NULL);
            }
            if (StringUtils.isBlank(returnVersVo.getWorkStatus())) {
                return ResultVo.error(ResultStatus.PROCVERS_STATUS_NULL);
            }
            if (ProcessesStatus.RELEASE.getCode().equals(returnVersVo.getWorkStatus())) {
                return ResultVo.ok(processesVersService.procVerPrompt(returnVersVo));
            } else {
                return ResultVo.error(ResultStatus.VER_RETURN_RELEASE);
            }
        } catch (Exception e) {
            log.warn("", e);
            return ResultVo.error();
        }
    }

    /**
     * workStatus is the target status of the audit. A reason is required only when the target is
     * EDIT, so other targets may leave reasonDesc blank.
     */
    @PostMapping(value = "audit")
    @ApiOperation(value = "流程版本发布审核", notes = "流程版本发布审核")
    @OperateLog(module = OperateLog.Module.VER, type = OperateLog.Type.MODIFY)
    public ResultVo<?> auditProcessVers(
            @RequestHeader("accesstoken") String accessToken,
            @RequestBody Map<String, Object> pm) {
        // MapUtils.getString returns null for an absent key, so the blank checks below also catch
        // missing fields.
        String workStatus = MapUtils.getString(pm, "workStatus");
        String procVerId = MapUtils.getString(pm, "procVerId");
        String reasonDesc = MapUtils.getString(pm, "reasonDesc");

        if (StringUtils.isBlank(workStatus) || StringUtils.isBlank(procVerId)) {
            return new ResultVo<>(ResultStatus.NULL_PARAM);
        }

        if (StringUtils.isBlank(reasonDesc) && ProcessesStatus.EDIT.getCode().equals(workStatus)) {
            return ResultVo.error(ResultStatus.REASON_DESCRIPTION_EMPT);
        }
        // These lines run outside the try. A non-numeric procVerId makes Long.valueOf throw
        // straight out of the handler instead of returning a ResultVo.
        ProcessesVers ver = processesVersService.getById(Long.valueOf(procVerId));
        addDesc(OperateLog.Desc.REVIEW_PROCESS_VERSION.getDesc(), ver.getProcCode(), ver.getProcVer());
        
        // procUserMap is serialised back to JSON text and parsed again, which turns the untyped
        // body value into a typed ProcUserMap list.
        List<ProcUserMap> procUserMapList = JSONObject.parseArray(JSONArray.toJSONString(pm.get("procUserMap")), ProcUserMap.class);
        try {
            UserDetailsVo user = this.findUserInToken(accessToken);
            return new ResultVo<>(processesVersService.procVerAudit(reasonDesc, user, workStatus, procVerId, procUserMapList));
        } catch (Exception e) {
            // Here the exception message itself is sent back in the error result.
            return ResultVo.error(e.getMessage());
        }
    }

    @PostMapping("/userEcho")
    @ApiOperation(value = "使用者回显", notes = "使用者回显")
    public ResultVo<?> userEcho(@RequestBody Map<String, Object> pm) {
        // One param map is queried twice, with only type changed, so both lookups filter on the
        // same procCode. The response is a one-element list whose map holds the two result lists
        // under user and dept.
        List<Map<String, Object>> procList = new ArrayList<>();
        Map<String, Object> param = new HashMap<String, Object>();
        param.put("procCode", pm.get("procCode"));
        param.put("type", "user");
        List<Map<String, Object>> users = processMapper.getProcUsersOrUserDepts(param);
        param.put("type", "dept");
        List<Map<String, Object>> depts = processMapper.getProcUsersOrUserDepts(param);
        Map<String, Object> userMap = new HashMap<String, Object>();
        userMap.put("user", users);
        userMap.put("dept", depts);
        procList.add(userMap);
        return ResultVo.ok(procList);
    }

    /**
     * The file is written directly to the response, so a blank exportType throws NULL_PARAM
     * instead of returning a ResultVo.
     */
    @PostMapping("/ownerVerExport")
    @ApiOperation(value = "所有者版本导出", notes = "所有者版本导出")
    @OperateLog(module = OperateLog.Module.VER, type = OperateLog.Type.EXPORT)
    public void shareExport(HttpServletResponse response,
    						@RequestHeader("accesstoken") String accesstoken,
                            @RequestBody ProcessesVersVo versVo){
        UserDetailsVo user = this.findUserInToken(accesstoken);
        String exportType = versVo.getExportType();
        if (StringUtils.isBlank(exportType)) {
            throw new ISearchException(ResultStatus.NULL_PARAM);
        }
        ExportData reportData = new ExportData(exportType);
        reportData.setFileName(ResultStatus.EXPORT_VER_MANAGEMENT.getMsg());
        reportData.setTitle(ResultStatus.EXPORT_VER_MANAGEMENT.getMsg());
        reportData.setSubtitle(ResultStatus.EXPORT_VER_MANAGEMENT.getMsg());
        // The creator line uses the user's alias and falls back to the user name when the alias is
        // blank.
        if (StringUtils.isNotBlank(user.getUserAlias())) {
            reportData.setCreateUser(user.getUserAlias());
        }else {
            reportData.setCreateUser(user.getUserName());
        }
        
        reportData.setShowCreate(true);
        reportData.setShowFoot(true);
        reportData.setShowTitle(true);
        // There are seven columns, in the same order as the cells that shareDatas fills. Both
        // width arrays hold one value per column, for example 20 for the process name and 5 for
        // the dispatch count.
        Integer[] percArr = new Integer[]{20, 15, 15, 20, 15, 5, 10};
        Integer[] excWidthArr = new Integer[]{20, 15, 15, 20, 15, 5, 10};
        String[] titleArr = new String[] {
        		ResultStatus.PROCESS.getMsg(),
        		ResultStatus.VER.getMsg(),
        		ResultStatus.STATUS.getMsg(),
        		ResultStatus.VER_CREATION_TIME.getMsg(),
        		ResultStatus.DEVELOPER.getMsg(),
        		ResultStatus.DISPATCHES.getMsg(),
        		ResultStatus.PROCCESS_DEV_VERSION.getMsg()
        		};
        Integer[] alignTypeArr = new Integer[]{1, 1, 1, 1, 1, 1, 1, 1};
        List<TableTitle> tableTitleList = reportData.buildTitleList(percArr, excWidthArr, titleArr, alignTypeArr);
        List<String[]> datasList = shareDatas(user, versVo);
        // The operation log records how many rows were exported.
        addDesc(OperateLog.Desc.EXPORT_VERSION.getDesc(),datasList.size());
        // xlsx output is organised by sheet, so titles and rows are keyed by the single sheet
        // name. Any other type fills the flat titles and datas fields instead.
        if ("xlsx".equals(exportType)) {
            String sheetName = ResultStatus.EXPORT_VER_MANAGEMENT.getMsg();
                List<String> sheetNames = new ArrayList<>();
                sheetNames.add(sheetName);
                reportData.setSheetNames(sheetNames);
                Map<String, List<TableTitle>> sheetTitles = new HashMap<>();
                sheetTitles.put(sheetName, tableTitleList);
                reportData.setSheetTitles(sheetTitles);
                Map<String, List<String[]>> sheetDatas = new HashMap<>();
                sheetDatas.put(sheetName, datasList);
                reportData.setSheetDatas(sheetDatas);
            }else {
                reportData.setDatas(datasList);
                reportData.setTitles(tableTitleList);
            }
            exportDatas(response, reportData);
    }

	/**
	 * Runs the list query as the current user and turns each version into a seven-cell row.
	 * Because it asks for page 1 with size 10000, the export holds at most the first 10000
	 * matching versions.
	 */
	private List<String[]> shareDatas(UserDetailsVo userVo, ProcessesVersVo processesVersVo) {
		List<String[]> datas = new ArrayList<>();
		Long userId = userVo.getId();
		String loginOrgCode = userVo.getOrgCode();
		processesVersVo.setUserId(userId);
		processesVersVo.setOwberUserId(userId);
		processesVersVo.setLoginOrgCode(loginOrgCode);
		processesVersVo.setPage(1);
		processesVersVo.setSize(10000);
		PageResult<ProcessesVers> result = processesVersService.getVerList(processesVersVo);
		for(ProcessesVers vers:result.getItems()) {
			// Each status code maps to a display label. A code that matches none of the four
			// leaves statusMap as the query returned it.
			if (ProcessesStatus.EDIT.getCode().equals(vers.getWorkStatus())) {
				vers.setStatusMap(ResultStatus.STATUS_EDIT.getMsg());
            } else if (ProcessesStatus.PRE_RELEASE.getCode().equals(vers.getWorkStatus())) {
            	vers.setStatusMap(ResultStatus.STATUS_PRE_RELEASE.getMsg());
            }else if (ProcessesStatus.RELEASE.getCode().equals(vers.getWorkStatus())) {
            	vers.setStatusMap(ResultStatus.STATUS_RELEASE.getMsg());
            }else if (ProcessesStatus.DELETED.getCode().equals(vers.getWorkStatus())) {
            	vers.setStatusMap(ResultStatus.STATUS_DELETED.getMsg());
            }
			String[] oneDate = new String[7];
			oneDate[0] = vers.getProcName();
			oneDate[1] = vers.getProcVer();
			oneDate[2] = vers.getStatusMap();
			// A missing creation time becomes an empty cell rather than a formatted date.
			if (vers.getCreateTime() == null) {
				oneDate[3] = "";
			}else {
				oneDate[3] = DateUtils.formatDate(vers.getCreateTime());
			}
			oneDate[4] = vers.getDeveloperUser();
			// The dispatch cell is the size of the version's schedule list. For example, three
			// schedules give "3".
			oneDate[5] = String.valueOf(vers.getScheduleCount().size());
			oneDate[6] = vers.getStudioVer();
			datas.add(oneDate);
		}
		return datas;
	}

}
