/*
 * Serves the operation-log list and export endpoints, both scoped to the user resolved from the
 * access token. Both paths write the token user's org code and id into the request's query object
 * and then call the service's paged query. Export checks the requested format and builds an
 * ExportData header. It picks seven or eight columns from the platform type in the license cache,
 * and operationDatas fills each row in the same column order. An "xlsx" export puts the table into
 * a single named sheet, while any other type uses the flat data and title fields; exportDatas then
 * writes the result to the response.
 */
package com.calvizo.rpa.controller;

import com.calvizo.common.ResultStatus;
import com.calvizo.common.ResultVo;
import com.calvizo.common.base.controller.PageController;
import com.calvizo.common.base.query.PageResult;
import com.calvizo.common.base.sys.license.LicenseCache;
import com.calvizo.common.exception.ISearchException;
import com.calvizo.common.export.dom.ExportData;
import com.calvizo.common.export.dom.TableTitle;
import com.calvizo.common.operationLog.OperateLog;
import com.calvizo.common.util.DateUtils;
import com.calvizo.rpa.model.OperationLog;
import com.calvizo.rpa.model.vo.OperationLogVo;
import com.calvizo.rpa.service.OperationLogService;
import com.calvizo.sauth.model.vo.UserDetailsVo;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 操作日志控制层
 *
 */
@Api(tags = "操作日志相关接口")
@RestController
@RequestMapping("/${apiprefix-rpa}/log")
public class OperationLogController extends PageController {

    /**
     * Runs the paged query for both the list endpoint and the export row builder.
     */
    @Autowired
    private OperationLogService operationLogService;

    /**
     * Supplies the platform type. Export consults it twice, once for the header and once per row,
     * and both checks must pick the same branch so row length matches the column count.
     */
    @Autowired
    private LicenseCache licenseCache;

    /**
     * 日志列表分页查询
     *
     * @param accessToken 访问token
     * @param logVo  查询条件
     * @return resultVo 返回对象
     */
    @PostMapping({"/list"})
    @ApiOperation(value = "操作日志列表", notes = "操作日志列表")
    public ResultVo<?> pageQuery(@RequestHeader("accesstoken") String accessToken, OperationLogVo logVo) {
        log.info("操作日志列表分页数据：{}", logVo);
        UserDetailsVo userVo = findUserInToken(accessToken);
        // Replaces any org code or user id sent by the client with the token user's values before
        // the query runs.
        logVo.setLogOrgCode(userVo.getOrgCode());
        logVo.setLogUserId(userVo.getId());
        PageResult<OperationLog> result = this.operationLogService.pageQuery(logVo);
        return ResultVo.ok(result);
    }

    /**
     * 操作日志excel导出
     *
     * @param response  response
     * @param accessToken   当前用户信息
     *
     */
    @PostMapping("/export")
    @ApiOperation(value = "操作日志导出", notes = "操作日志导出")
    @OperateLog(module = OperateLog.Module.OPERATION, type = OperateLog.Type.EXPORT)
    public void exportExcel(HttpServletResponse response, @RequestHeader("accesstoken") String accessToken, OperationLogVo logVo) {
        // The user is resolved before validation because it supplies both the creator name and the
        // query scope.
        UserDetailsVo user = findUserInToken(accessToken);
        String exportType = logVo.getExportType();
        // A blank export type fails with NULL_PARAM before any query or header work is done.
        if (StringUtils.isBlank(exportType)) {
            throw new ISearchException(ResultStatus.NULL_PARAM);
        }
        ExportData reportData = new ExportData(exportType);
        reportData.setFileName(ResultStatus.OPERATION_LOG_LIST.getMsg());
        reportData.setTitle(ResultStatus.OPERATION_LOG_LIST.getMsg());
        reportData.setSubtitle(ResultStatus.OPERATION_LOG_LIST.getMsg());
        // The creator label prefers the alias and falls back to the user name when the alias is
        // blank.
        if (StringUtils.isNotBlank(user.getUserAlias())) {
            reportData.setCreateUser(user.getUserAlias());
        } else {
            reportData.setCreateUser(user.getUserName());
        }
        reportData.setShowCreate(true);
        reportData.setShowFoot(true);
        reportData.setShowTitle(true);


        //设置表格标题
        Integer[] percArr;
        Integer[] excWidthArr;
        String[] titleArr;
        Integer[] alignTypeArr;
        // The four arrays are parallel, so index i describes column i. On the "common" platform
        // there are seven columns; any other value appends an identity column for eight. The
        // status-description column gets width 30 and every other column gets 10.
        if ("common".equals(licenseCache.findPlatFormType())) {
            percArr = new Integer[]{10, 10, 10, 10, 10, 30, 10};
            excWidthArr = new Integer[]{10, 10, 10, 10, 10, 30, 10};
            titleArr = new String[]{ResultStatus.OPERATION_CREATE_TIME.getMsg(),
                    ResultStatus.OPERATION_NAME.getMsg(),
                    ResultStatus.OPERATION_MODULE.getMsg(),
                    ResultStatus.OPERATION_ACTION.getMsg(),
                    ResultStatus.OPERATION_STATUS.getMsg(),
                    ResultStatus.OPERATION_STATUS_DESC.getMsg(),
                    ResultStatus.OPERATION_IP.getMsg()};
            alignTypeArr = new Integer[]{1, 1, 1, 1, 1, 1, 1};
        } else {
            percArr = new Integer[]{10, 10, 10, 10, 10, 30, 10, 10};
            excWidthArr = new Integer[]{10, 10, 10, 10, 10, 30, 10, 10};
            titleArr = new String[]{ResultStatus.OPERATION_CREATE_TIME.getMsg(),
                    ResultStatus.OPERATION_NAME.getMsg(),
                    ResultStatus.OPERATION_MODULE.getMsg(),
                    ResultStatus.OPERATION_ACTION.getMsg(),
                    ResultStatus.OPERATION_STATUS.getMsg(),
                    ResultStatus.OPERATION_STATUS_DESC.getMsg(),
                    ResultStatus.OPERATION_IP.getMsg(),
                    ResultStatus.OPERATION_IDENTITY.getMsg()};
            alignTypeArr = new Integer[]{1, 1, 1, 1, 1, 1, 1, 1};
        }
        List<TableTitle> tableTitleList = reportData.buildTitleList(percArr, excWidthArr, titleArr, alignTypeArr);

        // addDesc receives the exported row count, so the recorded description reflects how many
        // rows left the system.
        List<String[]> datasList = operationDatas(user, logVo);
        addDesc(OperateLog.Desc.EXPORT_OPERATION.getDesc(), datasList.size());

        // For "xlsx", the sheet name, titles and rows are all keyed by the same single sheet name;
        // any other type sets only the flat datas and titles.
        if ("xlsx".equals(exportType)) {//excel 导出
            String sheetName = ResultStatus.OPERATION_LOG_LIST.getMsg();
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
            reportData.setDatas(datasList);
            reportData.setTitles(tableTitleList);
        }
        exportDatas(response, reportData);
    }

    /**
     * Requests page 1 with size 10000 using the same org and user scoping as the list endpoint, so
     * at most one page of up to 10000 records is exported. The initial capacity of 8 is only a
     * sizing hint.
     */
    private List<String[]> operationDatas(UserDetailsVo userVo, OperationLogVo logVo) {
        List<String[]> datas = new ArrayList<>(8);
        logVo.setLogOrgCode(userVo.getOrgCode());
        logVo.setLogUserId(userVo.getId());
        logVo.setPage(1);
        logVo.setSize(10000);
        PageResult<OperationLog> result = this.operationLogService.pageQuery(logVo);
        for (OperationLog log : result.getItems()) {
            //设置行数据

            String[] oneDate;
            if ("common".equals(licenseCache.findPlatFormType())) {
                oneDate = new String[7];
                // A missing create time becomes an empty string; the other cells are copied as
                // returned and may be null.
                oneDate[0] = log.getCreateTime() == null ? "" : DateUtils.formatDate(log.getCreateTime());
                oneDate[1] = log.getOperateName();
                oneDate[2] = log.getBusinessModule();
                oneDate[3] = log.getOperateAction();
                oneDate[4] = log.getStatus();
                oneDate[5] = log.getStatusDesc();
                oneDate[6] = log.getOperateIp();
            } else {
                // Cell order must match titleArr in exportExcel; the extra eighth cell holds
                // identity and lines up with the OPERATION_IDENTITY title.
                oneDate = new String[8];
                oneDate[0] = log.getCreateTime() == null ? "" : DateUtils.formatDate(log.getCreateTime());
                oneDate[1] = log.getOperateName();
                oneDate[2] = log.getBusinessModule();
                oneDate[3] = log.getOperateAction();
                oneDate[4] = log.getStatus();
                oneDate[5] = log.getStatusDesc();
                oneDate[6] = log.getOperateIp();
                oneDate[7] = log.getIdentity();
            }
            datas.add(oneDate);
        }
        return datas;
    }

}
