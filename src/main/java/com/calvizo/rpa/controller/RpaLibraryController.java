/*
 * Exposes endpoints for third-party robot component libraries: a paged list, file export, upload,
 * a confirm-or-cancel step after upload, deletion of records with their stored files, and chunked
 * download. Every endpoint except delete resolves the user from the access-token header. Stored
 * files sit under the ilib path joined with each record's relative libFile. The list endpoint
 * instead returns libFile prefixed with the ilib URL, after reading the component contents through
 * the service. Export and delete record a description through addDesc, and download records its
 * outcome through the operation-log service.
 */
package com.calvizo.rpa.controller;

import cn.hutool.core.collection.CollectionUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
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
import com.calvizo.common.util.DowloadUtil;
import com.calvizo.rpa.model.CdaAgent;
import com.calvizo.rpa.model.RpaLibrary;
import com.calvizo.rpa.model.vo.QueryIdsVo;
import com.calvizo.rpa.model.vo.RpaIlibVo;
import com.calvizo.rpa.model.vo.RpaLibraryVo;
import com.calvizo.rpa.service.CdaAgentService;
import com.calvizo.rpa.service.OperationLogService;
import com.calvizo.rpa.service.RpaLibraryService;
import com.calvizo.sauth.model.vo.UserDetailsVo;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
import org.springframework.web.multipart.MultipartFile;

/**
 * 第三方机器人组件
 */
@Api(tags = "第三方机器人组件")
@RestController
@RequestMapping("/${apiprefix-rpa}/library")
public class RpaLibraryController extends PageController {
    /**
     * Used only by download, to record the file name, id and success flag.
     */
    @Autowired
    private OperationLogService logService;

    @Autowired
    private RpaLibraryService rpaLibraryService;

    /**
     * Resolves the caller's studio agent, whose client series scopes the confirm lookup.
     */
    @Autowired
    private CdaAgentService cdaAgentService;

    /**
     * 第三方机器人组件分页查询
     *
     * @param accessToken   当前登录用户token
     * @return resultVo 返回对象
     */
    @PostMapping
    @ApiOperation(value = "自定义组件列表", notes = "自定义组件列表")
    public ResultVo<PageResult<?>> getQueueList(@RequestHeader(value = "accesstoken", required = true) String accessToken, RpaLibraryVo rpaLibraryVo){
        log.info("自定义组件列表分页数据：{}", rpaLibraryVo);
        UserDetailsVo tokenUser = findUserInToken(accessToken);
        // A token that resolves to no user gets TOKEN_NOT_EXITS instead of a query.
        if(null == tokenUser) {
            return ResultVo.error(ResultStatus.TOKEN_NOT_EXITS);
        }
        // The list sets hasOrgParams to true, while export sets it to false.
        rpaLibraryVo.setHasOrgParams(true);
        PageResult<RpaLibrary> result = this.rpaLibraryService.pageQuery(tokenUser, rpaLibraryVo);
        List<RpaLibrary> list=result.getItems();
        // getRpaIlib must read the stored relative libFile before the next line overwrites it with
        // the URL-prefixed value; swapping the two lines would pass the full URL to the service.
        for(RpaLibrary rpaLibrary:list){
            List<RpaIlibVo> rpaIlibList=rpaLibraryService.getRpaIlib(rpaLibrary.getLibFile());
            rpaLibrary.setRpaIlibVoList(rpaIlibList);
            rpaLibrary.setLibFile(fileConfig.getiLibUrl()+rpaLibrary.getLibFile());
        }
        return ResultVo.ok(result);
    }


    /**
     * 组件excel导出
     *
     * @param response  response
     * @param accessToken   当前用户信息
     */
    @PostMapping("libExport")
    @ApiOperation(value = "组件导出", notes = "组件导出")
    @OperateLog(module = OperateLog.Module.LIBRARY, type = OperateLog.Type.EXPORT)
    public void exportExcel(HttpServletResponse response, @RequestHeader("accesstoken") String accessToken, RpaLibraryVo rpaLibraryVo) {
        // Export always asks for page 1 with size 10000, whatever paging the client sent.
        rpaLibraryVo.setPage(1);
        rpaLibraryVo.setSize(10000);
        UserDetailsVo tokenUser = findUserInToken(accessToken);
        rpaLibraryVo.setHasOrgParams(false);
        String name=ResultStatus.MANAGER.getMsg();
        // A type of "1" limits the query to the caller's own user id and uses the developer label;
        // any other or null type keeps the manager label. The label prefixes the file name, title,
        // subtitle and sheet name.
        if(rpaLibraryVo.getType()!= null &&  (rpaLibraryVo.getType().equals("1"))) {
            rpaLibraryVo.setUserId(tokenUser.getId());
            name=ResultStatus.DEVELOPER.getMsg();
        }
        List<RpaLibrary> result = this.rpaLibraryService.pageQuery(tokenUser, rpaLibraryVo).getItems();
        String exportType = rpaLibraryVo.getExportType();
        // The export type is checked only after the query has run; a blank value fails with
        // FILE_NO_EXPORTTYPE.
        if (StringUtils.isBlank(exportType)) {
            throw new ISearchException(ResultStatus.FILE_NO_EXPORTTYPE);
        }
        ExportData reportData = new ExportData(exportType);
        reportData.setFileName(name+ResultStatus.LIBRARY_LIST.getMsg());
        reportData.setTitle(name+ResultStatus.LIBRARY_LIST.getMsg());
        reportData.setSubtitle(name+ResultStatus.LIBRARY_LIST.getMsg());
        reportData.setCreateUser(tokenUser.getUserName());
        reportData.setShowCreate(true);
        reportData.setShowFoot(true);
        reportData.setShowTitle(true);

        // Five columns at 20 each add up to 100 for the percentage widths. num must equal the
        // length of titleArr and the five cells that buildDatas fills.
        int num = 5;
        //设置表格标题
        Integer[] percArr = new Integer[num];
        Integer[] excWidthArr = new Integer[num];
        Integer[] alignTypeArr = new Integer[num];
        for (int i = 0; i < num; i++) {
            percArr[i] = 20;
            excWidthArr[i] = 20;
            alignTypeArr[i] = 1;
        }
        String[] titleArr =  new String[]{ResultStatus.ENGINEERING_VERSION.getMsg(), ResultStatus.PROJECT_NAME.getMsg(), ResultStatus.UPDATE_TIME.getMsg(), ResultStatus.FOUNDER.getMsg(), ResultStatus.EXPORT_DESC.getMsg()};
        List<TableTitle> tableTitleList = reportData.buildTitleList(percArr, excWidthArr, titleArr, alignTypeArr);

        //设置行数据
        List<String[]> datasList = buildDatas(result);
        // Records the export description together with the number of rows produced.
        addDesc(OperateLog.Desc.EXPORT_LIB.getDesc(), datasList.size());

        // "xlsx" yields one sheet keyed by the labelled list name; other types fill the flat title
        // and data fields.
        if ("xlsx".equals(exportType)) {//excel 导出
            String sheetName = name+ResultStatus.LIBRARY_LIST.getMsg();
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
     * 上传自定义组件
     */
    @PostMapping("/upload")
    @ApiOperation(value = "上传自定义组件", notes = "上传自定义组件")
    @OperateLog(module = OperateLog.Module.LIBRARY, type = OperateLog.Type.UPLOAD)
    public ResultVo<?> uploadLibrary(MultipartFile libFile, @RequestHeader(value = "accesstoken",required = true) String accesstoken) {
        // Logging and addDesc run before the token check, so they happen even for an invalid user;
        // the ternaries keep a null file from throwing here.
        log.info("上传自定义组件：{}", libFile == null ? null : libFile.getOriginalFilename());
        addDesc(OperateLog.Desc.UPLOAD_LIB.getDesc(), libFile == null ? null : libFile.getName());
        UserDetailsVo user = findUserInToken(accesstoken);
        if (null == user) {
            return ResultVo.error(ResultStatus.ACCESSTOKEN_INVALID_LOGIN);
        }
        // Only a present, non-empty file reaches uploadIllb; anything else returns
        // RPA_LIBRARY_FILE_ISNULL.
        if (null != libFile && !libFile.isEmpty()) {
            RpaLibrary rpaLibrary = rpaLibraryService.uploadIllb(libFile, user);
            return ResultVo.ok(rpaLibrary);
        }
        return ResultVo.error(ResultStatus.RPA_LIBRARY_FILE_ISNULL);
    }

    /**
     * 自定义组件确认取消
     */
    @PostMapping("commitcom")
    @ApiOperation(value = "自定义组件确认取消", notes = "自定义组件确认取消")
    public ResultVo<?> customCommitcom(@RequestHeader(value = "accesstoken",required = true) String accesstoken, String libCode, String libVer, String isCover) {
        // Checks run in a fixed order: user, libCode, libVer, then isCover, which must be exactly
        // "yes" or "no" (case-sensitive).
        log.info("自定义组件确认取消：{} ",isCover);
        UserDetailsVo userVo = findUserInToken(accesstoken);
        if (null == userVo) {
            return ResultVo.error(ResultStatus.ACCESSTOKEN_INVALID_LOGIN);
        }
        if(StringUtils.isEmpty(libCode)){
            return ResultVo.error(ResultStatus.RPA_LIBRARY_NAME_NULL);
        }
        if(StringUtils.isEmpty(libVer)){
            return ResultVo.error(ResultStatus.RPA_LIBRARY_VERISNULL);
        }
        if(StringUtils.isEmpty(isCover)){
            return ResultVo.error(ResultStatus.RPA_LIBRARY_ISCOVERSNULL);
        }
        if(!"yes".equals(isCover)&&!"no".equals(isCover)){
            return ResultVo.error(ResultStatus.RPA_LIBRARY_ISCOVERS_YESNO);
        }
        // The client series comes from agents whose number equals the user name and whose type is
        // "studio". The first match wins, and with no match the series stays an empty string for
        // the lookups below.
        List<CdaAgent> cdaAgentList = cdaAgentService.list(new LambdaQueryWrapper<CdaAgent>().eq(CdaAgent::getAgentNo, userVo.getUserName()).eq(CdaAgent::getAgentType, "studio"));
        String clientSeries="";
        if(CollectionUtil.isNotEmpty(cdaAgentList)){
            clientSeries=cdaAgentList.get(0).getClientSeries();
        }
        // The wrapper is reused on purpose. The first query on code and series detects a missing
        // library; adding the version condition to the same wrapper then detects a missing
        // version. For example, if code X exists only at version 1.0 and 2.0 is requested, the
        // first list is non-empty, the second is empty, and PROC_IS_NULL is returned.
        QueryWrapper<RpaLibrary> queryWrapper=new QueryWrapper();

        queryWrapper.eq("LIB_CODE",libCode);
        queryWrapper.eq("CLIENT_SERIES",clientSeries);
        List<RpaLibrary> rpaLibraryList=rpaLibraryService.list(queryWrapper);
        if(rpaLibraryList.isEmpty()){
            return ResultVo.error(ResultStatus.RPA_LIBRARY_ISNULL);
        }
        queryWrapper.eq("LIB_VER",libVer);
        rpaLibraryList=rpaLibraryService.list(queryWrapper);
        if(rpaLibraryList.isEmpty()){
            return ResultVo.error(ResultStatus.PROC_IS_NULL );
        }

        rpaLibraryService.confirm(userVo, libCode, libVer, isCover,clientSeries);
        return ResultVo.ok();
    }

    /**
     * 删除第三方组件
     */
    @PostMapping("/remove")
    @ApiOperation(value = "删除第三方组件", notes = "删除第三方组件")
    @OperateLog(module = OperateLog.Module.LIBRARY, type = OperateLog.Type.DELETE)
    public ResultVo<?> deleteLibrary(@RequestBody QueryIdsVo queryIdsVo) {
        // String.split drops trailing empty strings, so an input of "," gives length 0 and
        // NULL_PARAM, while an empty string gives one empty id.
        String ids[] = queryIdsVo.getIds().split(",");
        if (null == ids || ids.length == 0) {
            return ResultVo.error(ResultStatus.NULL_PARAM);
        }
        // The description is built before deletion because the lookup by id would find nothing
        // afterwards. A failure here is only logged and does not stop the deletion.
        try {
            if (ids.length == 1) {
                String libName = null;
                RpaLibrary rpaJob = this.rpaLibraryService.getById(ids[0]);
                if (rpaJob != null) {
                    libName = rpaJob.getLibName();
                }
                addDesc(OperateLog.Desc.DELETE_LIB.getDesc(), libName);
            } else {
                addDesc(OperateLog.Desc.BATCH_DELETE_LIB.getDesc(), ids.length);
            }
        } catch (Exception e) {
            log.error("删除第三方组件操作日志失败",new Object[]{e});
        }

        List<String> list = new ArrayList<>();
        // For each found id, the stored file under the ilib path is deleted if present and the
        // record is removed; the result of file.delete is ignored. Ids with no record are
        // collected instead.
        for (int i = 0; i < ids.length; i++) {
            RpaLibrary rpaLibrary = rpaLibraryService.getById(ids[i]);
            if (null != rpaLibrary) {
                String path = rpaLibrary.getLibFile();
                String ipkgPath = fileConfig.getIlibPath();
                String procFiles = ipkgPath + path;
                File file = new File(procFiles);
                if (file.exists()) {
                    file.delete();
                }
                this.rpaLibraryService.removeById(ids[i]);
            } else {
                list.add(ids[i]);
            }
        }
        if(!list.isEmpty()){
            // Strips the brackets from the list's toString, so ids [3, 7] give "id:3, 7不存在".
            // Records for the ids that existed are already deleted when this error is returned.
            return ResultVo.error("id:"+list.toString().substring(1,list.toString().length()-1)+"不存在");
        }
        return ResultVo.ok();
    }

    /**
     * 下载组件
     */
    @GetMapping("/download")
    @ApiOperation(value = "下载组件", notes="下载组件")
    public void downloadSingle(@RequestHeader("accesstoken") String accessToken, HttpServletRequest request, HttpServletResponse response, Long id) {
        // The record is looked up by ID and streamed only when its path is a regular file;
        // otherwise nothing is written and no download is logged. Exceptions from the lookup or
        // path building are caught and logged.
        try {
            boolean isSuccess = true;
            QueryWrapper<RpaLibrary> query = new QueryWrapper<RpaLibrary>();
            query.eq("ID", id);
            RpaLibrary library = rpaLibraryService.getOne(query);
            String fileAllPath = fileConfig.getIlibPath() + library.getLibFile();
            File file = new File(fileAllPath);
            if (file.isFile()) {
                try {
                    // A failed chunked transfer clears isSuccess, and the log call below runs
                    // whichever way the transfer went.
                    DowloadUtil.fileChunkDownload(fileAllPath, request, response);
                }catch (Exception ex){
                    isSuccess = false;
                }
                logService.downLoadLog(request, accessToken, file.getName(),String.valueOf(id),OperateLog.Module.LIBRARY.getModule(),OperateLog.Type.DOWNLOAD.getType(),isSuccess);
            }
        } catch (Exception e) {
            log.error(e);
        }
    }

    /**
     * Fills five cells per library in index order to line up with titleArr in exportExcel; the
     * modify time is formatted as yyyy-MM-dd HH:mm:ss.
     */
    private List<String[]> buildDatas(List<RpaLibrary> list) {
        List<String[]> datas = new ArrayList<>();
        for (RpaLibrary lib : list) {
            String[] oneDate = new String[5];
            oneDate[0] = lib.getLibName();
            oneDate[1] = lib.getLibVer();
            oneDate[2] = DateUtils.formatDate(lib.getModifyTime(), "yyyy-MM-dd HH:mm:ss");
            oneDate[3] = lib.getUserName();
            oneDate[4] = lib.getLibDesc();
            datas.add(oneDate);
        }
        return datas;
    }
}
