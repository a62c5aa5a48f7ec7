/*
 * Exposes a token-authenticated HTTP API over shared files for outside applications: listing,
 * deleting, uploading and single-file download hand off to OapiSharefileV2Service after light
 * checks, while batch download is built entirely here. Each handler reads the TokenAuthenticateVo
 * request attribute, and most reject a blank app name before doing anything else. Both download
 * endpoints identify the file owner as either a user (by id or name) or a process (by code or
 * name), and throw if a request names both. Batch download queries matching share-file rows,
 * copies the files into a timestamped staging directory, writes one operation-log row per copied
 * file, zips the directory, streams the zip through downzip and optDownload, and then deletes both
 * temporary artifacts.
 */
package com.calvizo.oapi.oapitwo.controller;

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
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestAttribute;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * <p>
 * 共享文件 前端控制器
 * </p>
 */
@RestController
@RequestMapping("/${apiprefix-oapi-v2}")
@Api(tags = "第三方共享文件夹v2")
public class OapiSharefileV2Controller {
    /**
     * Used only by the catch blocks below, which log a warning and swallow the exception.
     */
    protected final Log log = LogFactory.get(getClass());
    @Autowired
    private FileSizeConfig fileSizeConfig;

    @Autowired
    private OapiSharefileV2Service oapiSharefileV2Service;

    @Autowired
    private UserService userService;

    /**
     * Supplies the share-file root that is prefixed to each stored FILE_ALL_PATH, and the
     * directory where batch zips are staged.
     */
    @Autowired
    private FileConfig fileConfig;

    @Autowired
    private ProcessesService processesService;

    /**
     * Receives one log row for each file copied into a batch download.
     */
    @Autowired
    private RpaFileOptLogService rpaFileOptLogService;

    /**
     * Used only to turn a user's org code into its current display name for the batch-download
     * log.
     */
    @Autowired
    private OrgDefService orgDefService;

    /**
     * 获取文件列表
     *
     * @param tokenAuthenticate
     * @param sharefileVo
     * @return
     */
    @GetMapping("/share/file")
    @ApiOperation(value = "获取文件列表", notes = "获取文件列表")
    public ResultVo<Object> shareFileList(@RequestAttribute ApiOAuthSecurityHandler.TokenAuthenticateVo tokenAuthenticate, OapiFileListVo sharefileVo) {
        // A blank app name means the token did not resolve to a calling application, so the
        // request is refused before the service is reached.
        if (StringUtils.isBlank(tokenAuthenticate.getAppName())) {
            return ResultVo.error(ResultStatus.NOT_AUTHORIZED);
        }
        return ResultVo.ok(oapiSharefileV2Service.shareFileList(sharefileVo, tokenAuthenticate));
    }

    /**
     * 删除文件
     *
     * @param tokenAuthenticate
     * @param shareFileVo
     * @return
     */
    @DeleteMapping("/share/file")
    @ApiOperation(value = "删除文件", notes = "删除文件")
    public ResultVo<Object> shareFileDelete(@RequestAttribute ApiOAuthSecurityHandler.TokenAuthenticateVo tokenAuthenticate, OapiSharefileDelVo shareFileVo) {
        // No app-name check is made here; the service's ResultVo is returned unchanged.
        return oapiSharefileV2Service.shareFileDelete(shareFileVo, tokenAuthenticate);
    }

    /**
     * 下载文件
     *
     * @param tokenAuthenticate
     * @param oapiShareFileDownLoadloadV2Vo
     * @return
     */
    @GetMapping("/share/file/download")
    @ApiOperation(value = "下载文件", notes = "下载文件")
    public ResponseEntity<Object> shareFileDownload(@RequestAttribute ApiOAuthSecurityHandler.TokenAuthenticateVo tokenAuthenticate, OapiShareFileDownLoadV2Vo oapiShareFileDownLoadloadV2Vo) {
        // Errors in this method are wrapped in ResponseEntity.ok, so clients receive HTTP 200 with
        // an error body and must read the ResultVo status.
        Long userId = oapiShareFileDownLoadloadV2Vo.getUserId();
        String userName = oapiShareFileDownLoadloadV2Vo.getUserName();
        String procCode = oapiShareFileDownLoadloadV2Vo.getProcCode();
        String procName = oapiShareFileDownLoadloadV2Vo.getProcName();
        User user = null;
        Processes processes = null;
        if (StringUtils.isBlank(tokenAuthenticate.getAppName())) {
            return ResponseEntity.ok(ResultVo.error(ResultStatus.NOT_AUTHORIZED));
        }
        if (StringUtils.isBlank(oapiShareFileDownLoadloadV2Vo.getFileName())) {
            return ResponseEntity.ok(ResultVo.error(ResultStatus.RPA_SHARE_FILE_FILENAME_NULL));
        }
        // The condition is true only when some user field and some process field are both present,
        // for example userId=5 with procCode="P1"; sending neither is allowed and passes null user
        // and process to the service.
        if (!((userId == null && !StringUtils.isNotBlank(userName)) || (!StringUtils.isNotBlank(procCode) && !StringUtils.isNotBlank(procName)))) {
            throw new ISearchException("只能有用户或者流程信息");
        }
        if (userId != null || StringUtils.isNotBlank(userName)) {
            // A non-null userId takes precedence, and userName is then ignored.
            if (userId != null) {
                user = userService.getById(userId);
            } else {
                user = userService.getByUserName(userName);
            }
            if (null == user) {
                return ResponseEntity.ok(ResultVo.error(ResultStatus.USER_NOT_EXIT));
            }
            // A user with no org code is refused, because the owner's org is treated as required
            // authority here.
            if (StringUtils.isBlank(user.getOrgCode())) {
                return ResponseEntity.ok(ResultVo.error(ResultStatus.AUTHORITY_NOT_FULL));
            }
        }
        if (StringUtils.isNotBlank(procCode) || StringUtils.isNotBlank(procName)) {
            // procCode takes precedence over procName, and last("Limit 1") appends a raw LIMIT
            // clause so getOne receives at most the first matching row even when names repeat.
            if (StringUtils.isNotBlank(procCode)) {
                QueryWrapper<Processes> queryWrapperProc = new QueryWrapper<>();
                queryWrapperProc.eq("PROC_CODE", procCode);
                queryWrapperProc.last("Limit 1");
                processes = processesService.getOne(queryWrapperProc);
            } else {
                QueryWrapper<Processes> queryWrapperProc = new QueryWrapper<>();
                queryWrapperProc.eq("PROC_NAME", procName);
                queryWrapperProc.last("Limit 1");
                processes = processesService.getOne(queryWrapperProc);
            }
            if (processes == null) {
                return ResponseEntity.ok(ResultVo.error(ResultStatus.EXT_PROCESS_NOT_FIND));
            }
        }
        return oapiSharefileV2Service.shareFileDownload(oapiShareFileDownLoadloadV2Vo, user, processes, tokenAuthenticate);
    }

    /**
     * 上传文件，来自三方
     *
     * @param tokenAuthenticate
     * @param oapiShareFileUploadV2Vo
     */
    @PostMapping("/share/file")
    @ApiOperation(value = "上传文件", notes = "上传文件")
    public ResultVo<Object> uploadFile(@RequestAttribute ApiOAuthSecurityHandler.TokenAuthenticateVo tokenAuthenticate, OapiShareFileUploadV2Vo oapiShareFileUploadV2Vo) {
        MultipartFile uploadFile = oapiShareFileUploadV2Vo.getUploadFile();
        // A missing multipart part is reported directly, and only a non-null file is handed to the
        // service.
        if (uploadFile == null) {
            return ResultVo.error(ResultStatus.RPA_SHARE_FILE_UPLOADFILE_NULL);
        }
        return oapiSharefileV2Service.shareFileUpload(uploadFile, oapiShareFileUploadV2Vo, tokenAuthenticate);
    }

    /**
     * Builds a zip of every live shared file owned by the resolved user or process, optionally
     * narrowed by a file-name substring, and writes it straight to the servlet response.
     */
    @GetMapping("/share/file/batchDownload")
    @ApiOperation(value = "批量下载文件", notes = "批量下载文件")
    public ResultVo<?> downloadRpaShareFile(@RequestAttribute ApiOAuthSecurityHandler.TokenAuthenticateVo tokenAuthenticate, HttpServletResponse response, OapiShareFileBatchDownLoadV2Vo oapiShareFileDownLoadloadV2Vo) {
        String fileName = oapiShareFileDownLoadloadV2Vo.getFileName();
        Long userId = oapiShareFileDownLoadloadV2Vo.getUserId();
        String userName = oapiShareFileDownLoadloadV2Vo.getUserName();
        String procCode = oapiShareFileDownLoadloadV2Vo.getProcCode();
        String procName = oapiShareFileDownLoadloadV2Vo.getProcName();
        User user = null;
        Processes processes = null;
        // optOrgCode and optOrgName end up holding the user's org or the process's org, whichever
        // owner was resolved, and go only into the per-file operation log.
        String optOrgCode = null;
        String optOrgName = null;
        if (StringUtils.isBlank(tokenAuthenticate.getAppName())) {
            return ResultVo.error(ResultStatus.NOT_AUTHORIZED);
        }
        //用户和流程不能同时存在
        if (!((userId == null && !StringUtils.isNotBlank(userName)) || (!StringUtils.isNotBlank(procCode) && !StringUtils.isNotBlank(procName)))) {
            throw new ISearchException("只能有用户或者流程信息");
        }
        if (userId != null || StringUtils.isNotBlank(userName)) {
            if (userId != null) {
                user = userService.getById(userId);
            } else {
                user = userService.getByUserName(userName);
            }
            if (null == user) {
                return ResultVo.error(ResultStatus.USER_NOT_EXIT);
            }
            if (StringUtils.isBlank(user.getOrgCode())) {
                return ResultVo.error(ResultStatus.AUTHORITY_NOT_FULL);
            }
            // optOrgName stays null if no OrgDef row exists for the code; the download still
            // proceeds.
            optOrgCode = user.getOrgCode();
            QueryWrapper<OrgDef> defWrapper = new QueryWrapper<>();
            defWrapper.eq("ORG_CODE", user.getOrgCode());
            defWrapper.last("Limit 1");
            OrgDef orgDef = orgDefService.getOne(defWrapper);
            if (orgDef != null) {
                optOrgName = orgDef.getCurName();
            }
        }
        if (StringUtils.isNotBlank(procCode) || StringUtils.isNotBlank(procName)) {
            if (StringUtils.isNotBlank(procCode)) {
                QueryWrapper<Processes> queryWrapperProc = new QueryWrapper<>();
                queryWrapperProc.eq("PROC_CODE", procCode);
                queryWrapperProc.last("Limit 1");
                processes = processesService.getOne(queryWrapperProc);
            } else {
                QueryWrapper<Processes> queryWrapperProc = new QueryWrapper<>();
                queryWrapperProc.eq("PROC_NAME", procName);
                queryWrapperProc.last("Limit 1");
                processes = processesService.getOne(queryWrapperProc);
            }
            if (processes == null) {
                return ResultVo.error(ResultStatus.EXT_PROCESS_NOT_FIND);
            }
            // Because user and process cannot both be present, this branch and the user branch
            // never both assign the org values.
            optOrgCode = processes.getOrgCode();
            optOrgName = processes.getCurOrgName();
        }
        List<String> paths = new ArrayList<>();
        List<String> names = new ArrayList<>();
        List<OapiSharefileV2> shareFileList = new ArrayList<>();
        // With a name filter, only MAKE_TYPE 'official' rows match and FILE_NAME is matched with
        // SQL LIKE on both sides, so "report" finds "report_2.xlsx" and "q-report.pdf"; without a
        // filter every row of any make type is taken.
        if (StringUtils.isNotBlank((fileName))) {
            QueryWrapper<OapiSharefileV2> wrapperName = new QueryWrapper<>();
            wrapperName.eq("MAKE_TYPE", "official");
            wrapperName.like("FILE_NAME", fileName);
            // When neither a user nor a process was given, no owner condition is added and the
            // query covers all owners' files.
            if (user != null) {
                wrapperName.eq("CREATE_USER_ID", user.getId());
            } else if (processes != null) {
                wrapperName.eq("PROC_CODE", processes.getProcCode());
            }
            // Rows whose last operation was a robot, web or third-party delete count as deleted
            // and are excluded.
            wrapperName.notIn("LAST_OPER_TYPE", ShareFileLastOperType.ROB_DEL.getValue(), ShareFileLastOperType.WEB_DEL.getValue(), ShareFileLastOperType.THIRD_DEL.getValue());
            shareFileList = oapiSharefileV2Service.list(wrapperName);
            if (shareFileList.isEmpty()) {
                return ResultVo.error(ResultStatus.FILE_NOT_FOUND);
            }
            for (OapiSharefileV2 shareFile : shareFileList) {
                paths.add(fileConfig.getShareFilePath() + shareFile.getFileAllPath());
                names.add(shareFile.getFileName());
            }
        } else {
            QueryWrapper<OapiSharefileV2> wrapperAll = new QueryWrapper<>();
            if (user != null) {
                wrapperAll.eq("CREATE_USER_ID", user.getId());
            } else if (processes != null) {
                wrapperAll.eq("PROC_CODE", processes.getProcCode());
            }
            wrapperAll.notIn("LAST_OPER_TYPE", ShareFileLastOperType.ROB_DEL.getValue(), ShareFileLastOperType.WEB_DEL.getValue(), ShareFileLastOperType.THIRD_DEL.getValue());
            shareFileList = oapiSharefileV2Service.list(wrapperAll);
            if (shareFileList.isEmpty()) {
                return ResultVo.error(ResultStatus.FILE_NOT_FOUND);
            }
            for (OapiSharefileV2 shareFile : shareFileList) {
                paths.add(fileConfig.getShareFilePath() + shareFile.getFileAllPath());
                names.add(shareFile.getFileName());
            }
        }
        //创建zip，复制文件夹下所有数据到zip文件夹
        String directory = fileConfig.getFileZipPath();
        File directoryFile = new File(directory);
        // mkdirs creates any missing parents, so the zip directory need not exist beforehand.
        if (!directoryFile.isDirectory() || !directoryFile.exists()) {
            directoryFile.mkdirs();
        }
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmssSSS");
        String zipFileName = formatter.format(new Date()) + ".zip";
        String strZipPath = directory + File.separator + zipFileName;
        File zipFile = new File(strZipPath);
        // format is called a second time, so this staging directory's name may differ from the zip
        // name by a few milliseconds; nothing here depends on them matching.
        String zipFileDir = directory + File.separator + formatter.format(new Date());
        File dirFile = new File(zipFileDir);
        if (!dirFile.exists() || !dirFile.isDirectory()) {
            dirFile.mkdirs();
        }
        try {
            for (OapiSharefileV2 oneShareFile : shareFileList) {
                File file = new File(fileConfig.getShareFilePath() + oneShareFile.getFileAllPath());
                // Rows whose file is missing on disk are skipped silently and get no log entry.
                if (!file.exists()) {
                    continue;
                }
                // Copying to the same relative path under the staging directory keeps the share's
                // folder layout inside the zip, and the true flag overwrites a copy already
                // present.
                FileUtil.copy(fileConfig.getShareFilePath() + oneShareFile.getFileAllPath(), zipFileDir + File.separator + oneShareFile.getFileAllPath(), true);
                // Log rows are written as each file is copied, before zipping, so a zip failure
                // later still leaves them recorded.
                String optDesc = tokenAuthenticate.getAppName() + SpringUtils.getMessage(I18nKeyEnums.FILE_OPERATION_LOG_DESC.getKey() + I18nKeyEnums.APPLICATION_DOWNLOAD.getKey());
                rpaFileOptLogService.addOneFileOptLog(oneShareFile.getId(), tokenAuthenticate.getAppId(), tokenAuthenticate.getAppName(), optOrgName, optOrgCode, null, null, ShareFileLastOperType.THIRD_DOWNLOAD.getDesc(), optDesc);
            }
            // Compresses the staging directory's contents into strZipPath, with entries keeping
            // their relative share paths.
            ZipUtil.zip(zipFileDir, strZipPath);
        } catch (Exception e) {
            log.warn(e);
            return ResultVo.error();
        } finally {
            // The staging copies are removed whether or not zipping succeeded, leaving only the
            // zip file.
            FileUtil.del(dirFile);
        }
        try {
            if (zipFile.exists()) {
                // The response body is written here, so the ResultVo returned afterwards follows
                // content that is already sent.
                downzip(response, zipFileName, strZipPath);
            }
        } catch (Exception ex) {
            log.warn(ex);
            return ResultVo.error();
        } finally {
            // The zip is removed even after a failed stream, so no batch file stays on disk.
            if (zipFile.exists()) {
                zipFile.delete();
            }
        }
        return ResultVo.ok();
    }

    /**
     * Appends the file at index to an open zip stream under its URL-decoded name, reading it in 10
     * KB chunks; paths and names must be parallel lists. A missing file adds no entry, read errors
     * are logged and swallowed, and putNextEntry closes any previous entry, but the caller must
     * close the stream.
     */
    private void addOneFileZip(ZipOutputStream zipStream, List<String> paths, List<String> names, int index) throws Exception {
        // Names and paths are URL-decoded, so "a%20b.txt" becomes the entry name "a b.txt".
        String realFileName = URLDecoder.decode(names.get(index), "UTF-8");
        String realFilePath = URLDecoder.decode(paths.get(index), "UTF-8");
        File file = new File(realFilePath);
        if (file.exists()) {
            int read = 0;
            byte[] buf = new byte[10240];
            try (BufferedInputStream bufferStream = new BufferedInputStream(new FileInputStream(file), 10240)) {
                // zipEntry文件标准压缩条目,ZipOutputStream用该类完成文件或目录压缩
                ZipEntry zipEntry = new ZipEntry(realFileName);
                zipStream.putNextEntry(zipEntry);
                while ((read = bufferStream.read(buf, 0, 10240)) != -1) {
                    zipStream.write(buf, 0, read);
                }
            } catch (Exception e) {
                log.warn(e);
            }
        }
    }


    /**
     * A null filename writes nothing; otherwise the try-with-resources closes the response output
     * stream after the body is written or after a failure.
     */
    public void downzip(HttpServletResponse response, String filename, String path) {
        if (filename != null) {
            try (OutputStream os = response.getOutputStream()) {
                File file = new File(path);
                if (file.exists()) {
                    response.setHeader("Content-Type", "application/octet-stream");
                    // The name is encoded as GB2312 bytes and re-read as ISO-8859-1, so each byte
                    // becomes one header character and a client that decodes GB2312 recovers the
                    // original Chinese name.
                    response.setHeader("Content-Disposition", "attachment;filename=" + new String(filename.getBytes("gb2312"), "ISO8859-1"));
                    optDownload(file, os);
                } else {
                    //提示文件不存在
                    response.sendRedirect("下载的文件资源不存在");
                }
            } catch (Exception e) {
                log.warn(e);
            }
        }
    }

    /**
     * Copies the file to the stream in 1 KB chunks without closing the stream, which belongs to
     * the caller; an I/O error is logged and ends the copy, so the client may receive a truncated
     * file with no error status.
     */
    private void optDownload(File file, OutputStream os) {
        byte[] buffer = new byte[1024];
        int len = 0;
        try (BufferedInputStream bs = new BufferedInputStream(new FileInputStream(file))) {
            while ((len = bs.read(buffer)) != -1) {
                os.write(buffer, 0, len);
            }
        } catch (Exception e) {
            log.warn(e);
        }
    }

}
