/*
 * Exposes the shared-folder operations of the third-party API: listing, deleting, uploading,
 * downloading one file and downloading several files as one zip. Listing and both downloads reject
 * a token with a blank app name, while delete and upload pass straight to OapiSharefileV2Service.
 * Both downloads first resolve exactly one owner, a user (by id, else by name) or a process (by
 * code, else by name), and reject requests naming both or neither. The batch download then gathers
 * the owner's official, undeleted file records and copies them into a timestamped staging folder,
 * logging each one. It zips that folder, streams the zip to the response and deletes both the
 * folder and the zip.
 */
package com.calvizo.oapi.oapithree.controller;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.ZipUtil;
import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.calvizo.common.ResultStatus;
import com.calvizo.common.ResultVo;
import com.calvizo.common.enums.ShareFileLastOperType;
import com.calvizo.common.exception.ISearchException;
import com.calvizo.common.interceptor.security.ApiOAuthSecurityHandler;
import com.calvizo.common.util.SpringUtils;
import com.calvizo.config.FileConfig;
import com.calvizo.config.FileSizeConfig;
import com.calvizo.config.i18n.I18nKeyEnums;
import com.calvizo.oapi.oapione.model.vo.OapiFileListVo;
import com.calvizo.oapi.oapitwo.model.OapiSharefileV2;
import com.calvizo.oapi.oapitwo.model.vo.OapiShareFileBatchDownLoadV2Vo;
import com.calvizo.oapi.oapitwo.model.vo.OapiShareFileDownLoadV2Vo;
import com.calvizo.oapi.oapitwo.model.vo.OapiShareFileUploadV2Vo;
import com.calvizo.oapi.oapitwo.model.vo.OapiSharefileDelVo;
import com.calvizo.oapi.oapitwo.service.OapiSharefileV2Service;
import com.calvizo.rpa.model.Processes;
import com.calvizo.rpa.service.ProcessesService;
import com.calvizo.rpa.service.RpaFileOptLogService;
import com.calvizo.sauth.model.OrgDef;
import com.calvizo.sauth.model.User;
import com.calvizo.sauth.service.OrgDefService;
import com.calvizo.sauth.service.UserService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestAttribute;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * 共享文件夹接口
 */
@RestController
@RequestMapping({"/${apiprefix-oapi-v3}"})
@Api(tags = "第三方共享文件夹")
public class OapiSharefileThreeController
{
    // Hutool logger; the batch download and its streaming helpers log failures here instead of
    // rethrowing them.
    protected final Log log = LogFactory.get(getClass());

    @Autowired
    private FileSizeConfig fileSizeConfig;

    @Autowired
    private OapiSharefileV2Service oapiSharefileV2Service;

    @Autowired
    private UserService userService;

    // Supplies the share root, which is prefixed to each record's stored relative path, and the
    // working directory where batch zips are built.
    @Autowired
    private FileConfig fileConfig;

    @Autowired
    private ProcessesService processesService;

    // Writes one operation-log row for each file that goes into a batch download.
    @Autowired
    private RpaFileOptLogService rpaFileOptLogService;

    // Used only to turn a user's org code into the org's display name for the operation log.
    @Autowired
    private OrgDefService orgDefService;

    /**
     * 查询方法
     */
    @GetMapping("/share/file")
    @ApiOperation(value="获取文件列表", notes="获取文件列表")
    public ResultVo<Object> shareFileList(
            @RequestAttribute ApiOAuthSecurityHandler.TokenAuthenticateVo tokenAuthenticate,
            OapiFileListVo sharefileVo
    ) {
        // 判断提交应用校验申请状态
        if(StringUtils.isBlank(tokenAuthenticate.getAppName())){
            // A token whose app name is blank is refused before the service is called; the token
            // itself comes from a request attribute rather than from the client's parameters.
            return ResultVo.error(ResultStatus.NOT_AUTHORIZED);
        }
        // The service receives the filter object and the token and builds the list on its own.
        return ResultVo.ok(oapiSharefileV2Service.shareFileList(sharefileVo, tokenAuthenticate));
    }

    /**
     * 删除文件
     */
    @PostMapping("/del/share/file")
    @ApiOperation(value="删除文件", notes="删除文件")
    public ResultVo<Object> shareFileDelete(
            @RequestAttribute ApiOAuthSecurityHandler.TokenAuthenticateVo tokenAuthenticate,
            @RequestBody OapiSharefileDelVo shareFileVo
    ) {
        // There is no app-name check here; the service's result is returned unchanged.
        return oapiSharefileV2Service.shareFileDelete(shareFileVo, tokenAuthenticate);
    }

    /**
     * 文件下载
     */
    @GetMapping("/share/file/download")
    @ApiOperation(value="下载文件", notes="下载文件")
    @SuppressWarnings("resource")
    public ResponseEntity<Object> shareFileDownload(@RequestAttribute ApiOAuthSecurityHandler.TokenAuthenticateVo tokenAuthenticate, OapiShareFileDownLoadV2Vo oapiShareFileDownLoadloadV2Vo)
    {
        // user and processes stay null unless their lookup runs and succeeds, so the service
        // receives exactly one of them non-null.
        User user = null;
        Processes processes = null;
        Long userId = oapiShareFileDownLoadloadV2Vo.getUserId();
        String userName = oapiShareFileDownLoadloadV2Vo.getUserName();
        String procCode = oapiShareFileDownLoadloadV2Vo.getProcCode();
        String procName = oapiShareFileDownLoadloadV2Vo.getProcName();
        // 判断提交应用校验申请状态
        if(StringUtils.isBlank(tokenAuthenticate.getAppName())){
            return ResponseEntity.ok(ResultVo.error(ResultStatus.NOT_AUTHORIZED));
        }
        //文件名称为空
        if(StringUtils.isBlank(oapiShareFileDownLoadloadV2Vo.getFileName())) {
            return ResponseEntity.ok(ResultVo.error(ResultStatus.RPA_SHARE_FILE_FILENAME_NULL));
        }
        // An owner must be a user or a process, never both: for example userId=5 with
        // procCode="P1" throws.
        if((userId != null || StringUtils.isNotBlank(userName)) && (StringUtils.isNotBlank(procCode) || StringUtils.isNotBlank(procName))){
            throw new ISearchException("只能有用户或者流程信息");
        }
        // If none of the four owner fields is set, SHARE_FILE_PARAMS_NULL is thrown rather than
        // returned.
        if(userId == null && StringUtils.isBlank(userName) && StringUtils.isBlank(procCode) && StringUtils.isBlank(procName)){
            throw new ISearchException(ResultStatus.SHARE_FILE_PARAMS_NULL);
        }
        if(userId != null || StringUtils.isNotBlank(userName)){
            // When both are given, userId wins over userName.
            if(userId != null){
                user = userService.getById(userId);
            }else{
                user = userService.getByUserName(userName);
            }
            if(null == user){
                return ResponseEntity.ok(ResultVo.error(ResultStatus.USER_NOT_EXIT));
            }else{
                // A user with no org code is refused with AUTHORITY_NOT_FULL, since later steps
                // depend on the org.
                if(StringUtils.isBlank(user.getOrgCode())){
                    return ResponseEntity.ok(ResultVo.error(ResultStatus.AUTHORITY_NOT_FULL));
                }
            }
        }
        if(StringUtils.isNotBlank(procCode) || StringUtils.isNotBlank(procName)){
            // procCode wins over procName; last() appends "Limit 1" to the SQL as raw text, so if
            // several processes share a name, only the first row the database returns is used.
            if(StringUtils.isNotBlank(procCode)){
                QueryWrapper<Processes> queryWrapperProc = new QueryWrapper<>();
                queryWrapperProc.eq("PROC_CODE", procCode);
                queryWrapperProc.last("Limit 1");
                processes = processesService.getOne(queryWrapperProc);
            }else{
                QueryWrapper<Processes> queryWrapperProc = new QueryWrapper<>();
                queryWrapperProc.eq("PROC_NAME", procName);
                queryWrapperProc.last("Limit 1");
                processes = processesService.getOne(queryWrapperProc);
            }
            if(processes == null) {
                return ResponseEntity.ok(ResultVo.error(ResultStatus.EXT_PROCESS_NOT_FIND));
            }
        }
        // The service builds the whole response entity, including its headers and body.
        return oapiSharefileV2Service.shareFileDownload(oapiShareFileDownLoadloadV2Vo, user, processes, tokenAuthenticate);
    }

    /**
     * 流程上传文件
     */
    @PostMapping("/share/file")
    @SuppressWarnings("resource")
    @ApiOperation(value="上传文件", notes="上传文件")
    public ResultVo<Object> uploadFile(@RequestAttribute ApiOAuthSecurityHandler.TokenAuthenticateVo tokenAuthenticate, OapiShareFileUploadV2Vo oapiShareFileUploadV2Vo) {
        // Only a missing upload part is checked here; where the file is stored and every other
        // rule are left to the service.
        MultipartFile uploadFile = oapiShareFileUploadV2Vo.getUploadFile();
        if (uploadFile == null) {
            return ResultVo.error(ResultStatus.RPA_SHARE_FILE_UPLOADFILE_NULL);
        }
        return oapiSharefileV2Service.shareFileUpload(uploadFile, oapiShareFileUploadV2Vo, tokenAuthenticate);
    }

    // Returns an error ResultVo on any failure before streaming; once the zip exists, its bytes
    // are written straight to the servlet response.
    @GetMapping("/share/file/batchDownload")
    @ApiOperation(value="批量下载文件", notes="批量下载文件")
    public ResultVo<?> downloadRpaShareFile(@RequestAttribute ApiOAuthSecurityHandler.TokenAuthenticateVo tokenAuthenticate, HttpServletResponse response, OapiShareFileBatchDownLoadV2Vo oapiShareFileDownLoadloadV2Vo) {
        User user = null;
        Processes processes = null;
        String fileName = oapiShareFileDownLoadloadV2Vo.getFileName();
        Long userId = oapiShareFileDownLoadloadV2Vo.getUserId();
        String userName = oapiShareFileDownLoadloadV2Vo.getUserName();
        String procCode = oapiShareFileDownLoadloadV2Vo.getProcCode();
        String procName = oapiShareFileDownLoadloadV2Vo.getProcName();

        // These record the org on whose behalf the download runs: the user's org for a user owner,
        // the process's org for a process owner.
        String optOrgCode = null;
        String optOrgName = null;

        // 判断提交应用校验申请状态
        if(StringUtils.isBlank(tokenAuthenticate.getAppName())){
            return ResultVo.error(ResultStatus.NOT_AUTHORIZED);
        }
        // Unlike the single download, the missing-owner check runs first here and returns
        // NULL_PARAM instead of throwing.
        if(userId == null && StringUtils.isBlank(userName) && StringUtils.isBlank(procCode) && StringUtils.isBlank(procName)){
            return ResultVo.error(ResultStatus.NULL_PARAM);
        }
        if((userId != null || StringUtils.isNotBlank(userName)) && (StringUtils.isNotBlank(procCode) || StringUtils.isNotBlank(procName))){
            throw new ISearchException("只能有用户或者流程信息");
        }
        if(userId != null || StringUtils.isNotBlank(userName)){
            if(userId != null){
                user = userService.getById(userId);
            }else{
                user = userService.getByUserName(userName);
            }
            if(null == user){
                return ResultVo.error(ResultStatus.USER_NOT_EXIT);
            }else{
                if(StringUtils.isBlank(user.getOrgCode())){
                    return ResultVo.error(ResultStatus.AUTHORITY_NOT_FULL);
                }
            }
            // If no OrgDef row matches the code, optOrgName stays null and is logged that way.
            optOrgCode = user.getOrgCode();
            QueryWrapper<OrgDef> defWrapper = new QueryWrapper<>();
            defWrapper.eq("ORG_CODE", user.getOrgCode());
            defWrapper.last("Limit 1");
            OrgDef orgDef = orgDefService.getOne(defWrapper);
            if(orgDef != null){
                optOrgName = orgDef.getCurName();
            }
        }
        if(StringUtils.isNotBlank(procCode) || StringUtils.isNotBlank(procName)){
            if(StringUtils.isNotBlank(procCode)){
                QueryWrapper<Processes> queryWrapperProc = new QueryWrapper<>();
                queryWrapperProc.eq("PROC_CODE", procCode);
                queryWrapperProc.last("Limit 1");
                processes = processesService.getOne(queryWrapperProc);
            }else{
                QueryWrapper<Processes> queryWrapperProc = new QueryWrapper<>();
                queryWrapperProc.eq("PROC_NAME", procName);
                queryWrapperProc.last("Limit 1");
                processes = processesService.getOne(queryWrapperProc);
            }
            if(processes == null) {
                // A missing process is thrown here, whereas the single download returns
                // EXT_PROCESS_NOT_FIND as a response body.
                throw new ISearchException(ResultStatus.EXT_PROCESS_NOT_FIND);
            }
            optOrgCode = processes.getOrgCode();
            optOrgName = processes.getCurOrgName();
        }
        List<String> paths = new ArrayList<>();
        List<String> names = new ArrayList<>();
        List<OapiSharefileV2> shareFileList = new ArrayList<>();
        // With a file name, like() matches it as a substring, so "report" also selects
        // "q1_report.xlsx".
        if(StringUtils.isNotBlank(fileName)){
            QueryWrapper<OapiSharefileV2> wrapperName = new QueryWrapper<>();
            wrapperName.eq("MAKE_TYPE", "official");
            wrapperName.like("FILE_NAME", fileName);
            // By the checks above, exactly one of user and processes is non-null, so every query
            // is limited to one owner.
            if(user != null){
                wrapperName.eq("CREATE_USER_ID", user.getId());
            }else if(processes != null){
                wrapperName.eq("PROC_CODE", processes.getProcCode());
            }
            // Records whose last operation was any of the three delete types count as deleted and
            // are left out.
            wrapperName.notIn("LAST_OPER_TYPE", new Object[] {
                    ShareFileLastOperType.ROB_DEL.getValue(), ShareFileLastOperType.WEB_DEL.getValue(),
                    ShareFileLastOperType.THIRD_DEL.getValue()
            });
            shareFileList = oapiSharefileV2Service.list(wrapperName);
            // An empty match returns FILE_NOT_FOUND before any directory or zip is created.
            if(shareFileList.isEmpty()){
                return ResultVo.error(ResultStatus.FILE_NOT_FOUND);
            }
            for(OapiSharefileV2 t : shareFileList){
                // The absolute path is the share root joined with the record's stored relative
                // path.
                paths.add(fileConfig.getShareFilePath() + t.getFileAllPath());
                names.add(t.getFileName());
            }
        } else {
            // Without a file name, every official, undeleted file of the owner is included.
            QueryWrapper<OapiSharefileV2> wrapperAll = new QueryWrapper<>();
            wrapperAll.eq("MAKE_TYPE", "official");
            if(user != null){
                wrapperAll.eq("CREATE_USER_ID", user.getId());
            }else if(processes != null){
                wrapperAll.eq("PROC_CODE", processes.getProcCode());
            }
            wrapperAll.notIn("LAST_OPER_TYPE", new Object[] {
                    ShareFileLastOperType.ROB_DEL.getValue(), ShareFileLastOperType.WEB_DEL.getValue(),
                    ShareFileLastOperType.THIRD_DEL.getValue()
            });
            shareFileList = oapiSharefileV2Service.list(wrapperAll);
            if(shareFileList.isEmpty()){
                return ResultVo.error(ResultStatus.FILE_NOT_FOUND);
            }
            for(OapiSharefileV2 t : shareFileList){
                paths.add(fileConfig.getShareFilePath() + t.getFileAllPath());
                names.add(t.getFileName());
            }
        }
        //生成文件名、设置存储路径
        String directory = fileConfig.getFileZipPath();
        File directoryFile = new File(directory);
        // The zip working directory is created on first use.
        if (!(directoryFile.isDirectory() && directoryFile.exists())) {
            directoryFile.mkdirs();
        }
        // The current time to the millisecond names both the zip and the staging folder, each in
        // the working directory.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmssSSS");
        String zipFileName = formatter.format(new Date()) + ".zip";
        //存储文件的名字
        String strZipPath = directory + File.separator + zipFileName;
        File zipFile = new File(strZipPath);

        //用于压缩的文件目录
        String zipFileDir = directory + File.separator + formatter.format(new Date());
        // The staging folder holds copies of the selected files; the zip is built from it, not
        // from the share itself.
        File dirFile = new File(zipFileDir);
        if (!dirFile.exists() || !dirFile.isDirectory()) {
            dirFile.mkdirs();
        }
        try {
            for(OapiSharefileV2 oneShareFile : shareFileList){
                // Each file keeps its stored relative path under the staging folder, so the zip
                // mirrors the share's layout; the true flag overwrites any existing copy.
                FileUtil.copy(fileConfig.getShareFilePath() + oneShareFile.getFileAllPath(),
                        zipFileDir + File.separator + oneShareFile.getFileAllPath(), true);
                // The description is the app name followed by a localized message whose key joins
                // two i18n keys.
                String optDesc = tokenAuthenticate.getAppName() + SpringUtils.getMessage(I18nKeyEnums.FILE_OPERATION_LOG_DESC.getKey() + I18nKeyEnums.APPLICATION_DOWNLOAD.getKey(), new Object[0]);
                // The log row is written before the zip is built, so rows for files already copied
                // remain even if a later step fails.
                rpaFileOptLogService.addOneFileOptLog(oneShareFile.getId(), tokenAuthenticate.getAppId(), tokenAuthenticate.getAppName(), optOrgName, optOrgCode, null, null, ShareFileLastOperType.THIRD_DOWNLOAD.getDesc(), optDesc);
            }
            // Hutool compresses the staging folder's contents into the zip at strZipPath.
            ZipUtil.zip(zipFileDir, strZipPath);
        } catch (Exception e) {
            // Any failure while copying, logging or zipping is logged and answered with a generic
            // error.
            log.error(e);
            return ResultVo.error();
        } finally {
            // The staging folder is deleted whether zipping succeeded or not.
            FileUtil.del(dirFile);
        }

        try {
            // Only an existing zip is streamed; the finally block then removes it, so no zip stays
            // in the working directory.
            if (zipFile.exists()) {
                downzip(response, zipFileName, strZipPath);
            }
        } catch (Exception ex) {
            log.error(ex);
            return ResultVo.error();
        } finally {
            if (zipFile.exists()) {
                zipFile.delete();
            }
        }
        return ResultVo.ok();
    }

    // Writes the i-th name/path pair as one zip entry: both strings are URL-decoded as UTF-8, a
    // path that does not exist is skipped without notice, and bytes are copied in 10 KB chunks.
    private void addOneFileZip(ZipOutputStream zipStream, List<String> paths, List<String> names, int i) throws Exception {
        String realFileName = URLDecoder.decode(names.get(i), "UTF-8");
        String realFilePath = URLDecoder.decode(paths.get(i), "UTF-8");
        File file = new File(realFilePath);
        if (file.exists()) {
            int read = 0;
            //缓冲区
            byte[] buf = new byte[10 * 1024];
            //输入流
            try (BufferedInputStream bufferStream = new BufferedInputStream(new FileInputStream(file), buf.length)) {
                // 压缩条目不是具体独立的文件，而是压缩包文件列表中的列表项，称为条目，就像索引一样
                ZipEntry zipEntry = new ZipEntry(realFileName);
                zipStream.putNextEntry(zipEntry);

                // 读取待压缩的文件并写进压缩包里
                while ((read = bufferStream.read(buf, 0, buf.length)) != -1) {
                    zipStream.write(buf, 0, read);
                }
            } catch (Exception e) {
                // Read or write errors are logged and not rethrown, so the caller goes on with the
                // next entry.
                log.error(e);
            }
        }

    }

    // Streams the file at path as an attachment named filename; a null filename writes nothing,
    // and the response stream is closed when the try block ends.
    public void downzip(HttpServletResponse response, String filename, String path) {
        if (filename != null) {
            try (OutputStream os = response.getOutputStream();) {
                File file = new File(path);
                if (file.exists()) {
                    response.setHeader("Content-Type", "application/octet-stream");
                    // Re-encoding the name from GB2312 bytes to ISO-8859-1 keeps those bytes
                    // unchanged in the header, so non-ASCII names reach clients that decode
                    // GB2312.
                    response.setHeader("Content-Disposition", "attachment;filename=" + new String(filename.getBytes("gb2312"), "ISO8859-1"));
                    this.optDownload(file, os);
                } else {
                    response.sendRedirect("下载的文件资源不存在");
                }

            } catch (Exception e) {
                // Every error is swallowed here, so the batch download's own catch does not see
                // streaming failures and still returns ok.
                log.error(e);
            }
        }
    }

    // Copies the file to os in 1 KB chunks and logs any error; os is not closed here because the
    // caller owns it.
    private void optDownload(File file, OutputStream os) {
        byte[] buffer = new byte[1024];
        int len = 0;

        try (BufferedInputStream bs = new BufferedInputStream(new FileInputStream(file));) {
            while ((len = bs.read(buffer)) != -1) {
                os.write(buffer, 0, len);
            }
        } catch (Exception e) {
            log.error(e);
        }

    }
}
