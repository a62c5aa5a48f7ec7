/*
 * Handles shared-file upload, paged listing, deletion, single download and zipped batch download
 * for token-authenticated callers. Upload, listing, deletion and record lookup go to
 * ShareFileService, while the controller itself reads files from the share root given by
 * FileConfig. Batch download copies the chosen files into a timestamped temporary folder under the
 * zip path and zips that folder. It then streams the zip to the response through downzip and
 * optDownload and removes both temporaries afterwards.
 */
package com.calvizo.api.apione.controller;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.io.IORuntimeException;
import cn.hutool.core.util.ZipUtil;
import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import com.calvizo.api.apione.model.ShareFile;
import com.calvizo.api.apione.model.vo.ShareFileAdd;
import com.calvizo.api.apione.model.vo.ShareFileBatchDown;
import com.calvizo.api.apione.model.vo.ShareFileDel;
import com.calvizo.api.apione.model.vo.ShareFileInfo;
import com.calvizo.api.apione.model.vo.ShareFileQuery;
import com.calvizo.api.apione.model.vo.ShareFileSimpleDown;
import com.calvizo.api.apione.service.ShareFileService;
import com.calvizo.common.ResultStatus;
import com.calvizo.common.ResultVo;
import com.calvizo.common.base.query.PageResult;
import com.calvizo.common.exception.ISearchException;
import com.calvizo.common.interceptor.security.ApiOAuthSecurityHandler;
import com.calvizo.common.util.DateUtils;
import com.calvizo.common.util.DowloadUtil;
import com.calvizo.config.FileConfig;

import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestAttribute;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * 文件共享数据表
 *
 */
@RestController
@RequestMapping("/${apiprefix-pyapi}/share/file")
public class ShareFileController {

    protected final Log log = LogFactory.get(getClass());

    @Autowired
    private ShareFileService shareFileService;

    @Autowired
    private FileConfig fileConfig;

    /**
     * 上传文件
     */
    @Deprecated
    @PostMapping(consumes = "multipart/*", headers = "content-type=multipart/form-data")
    @ApiOperation(value = "上传文件", notes = "上传文件")
    public ResultVo<String> uploadFile(@RequestAttribute
                                           ApiOAuthSecurityHandler.TokenAuthenticateVo tokenAuthenticate,
                                       @ApiParam(value = "待上传的文件") MultipartFile uploadFile, ShareFileAdd uploadVo) {
        // 校验文件
        if (uploadFile == null) {
            // The file part is checked before the identity check, so a request missing it gets
            // this error even from an unidentified caller.
            return ResultVo.error(ResultStatus.RPA_SHARE_FILE_UPLOADFILE_NULL);
        }

        // A caller must be identified by a user id or a non-blank process name; with neither, the
        // request is refused with EXT_PROCESS_NOT_FIND. The same rule guards delete and both
        // downloads, but not listing.
        if (null == tokenAuthenticate.getUserId() && StringUtils.isBlank(tokenAuthenticate.getProcName())) {
            throw new ISearchException(ResultStatus.EXT_PROCESS_NOT_FIND);
        }

        shareFileService.uploadFile(tokenAuthenticate, uploadVo, uploadFile);

        return ResultVo.ok();
    }

    /**
     * 查询文件
     */
    @Deprecated
    @GetMapping
    @ApiOperation(value = "查询文件", notes = "查询文件")
    public ResultVo<PageResult<ShareFileInfo>> getPageDate(@RequestAttribute
                                                               ApiOAuthSecurityHandler.TokenAuthenticateVo tokenAuthenticate,
                                                 ShareFileQuery query) {

        // There is no identity check at this level; filtering and paging are left to the service,
        // using the token and the query.
        return ResultVo.ok(shareFileService.getPageDate(tokenAuthenticate, query));
    }

    /**
     * 删除文件
     */
    @Deprecated
    @DeleteMapping
    @ApiOperation(value = "删除文件", notes = "删除文件")
    public ResultVo<String> shareFileDelete(@RequestAttribute ApiOAuthSecurityHandler.TokenAuthenticateVo tokenAuthenticate,
                                            @RequestBody ShareFileDel fileDel) {

        if (null == tokenAuthenticate.getUserId() && StringUtils.isBlank(tokenAuthenticate.getProcName())) {
            throw new ISearchException(ResultStatus.EXT_PROCESS_NOT_FIND);
        }

        shareFileService.shareFileDelete(tokenAuthenticate, fileDel);

        return ResultVo.ok();
    }

    /**
     * 单个下载文件
     */
    @Deprecated
    @GetMapping("/download")
    @ApiOperation(value = "单个下载文件", notes = "单个下载文件")
    public ResponseEntity<?> downloadFile(@RequestAttribute
                                          ApiOAuthSecurityHandler.TokenAuthenticateVo tokenAuthenticate,
                                          ShareFileSimpleDown simpleDown) {

        if (null == tokenAuthenticate.getUserId() && StringUtils.isBlank(tokenAuthenticate.getProcName())) {
            throw new ISearchException(ResultStatus.EXT_PROCESS_NOT_FIND);
        }

        // 查询文件
        ShareFile shareFile = shareFileService.queryOneFile(tokenAuthenticate, simpleDown);
        // A lookup that matches no record is reported as RPA_SHARE_FILE_NOEXIST before any disk
        // access.
        if (null == shareFile) {
            throw new ISearchException(ResultStatus.RPA_SHARE_FILE_NOEXIST);
        }

        // The stored relative path is joined to the share root with a separator, and the record's
        // fileName becomes the download name. For example, root /data/share and path a/b.txt give
        // /data/share/a/b.txt on a host using /.
        return DowloadUtil.dowloadLocalFile(shareFile.getFileName(), fileConfig.getShareFilePath() + File.separator + shareFile.getFileAllPath());
    }

    /**
     * 批量下载文件
     */
    @Deprecated
    @PostMapping("/batchDownload")
    @ApiOperation(value = "批量下载文件", notes = "批量下载文件")
    public ResultVo<?> downloadRpaShareFile(@RequestAttribute
                                                ApiOAuthSecurityHandler.TokenAuthenticateVo tokenAuthenticate,
                                            HttpServletResponse response,
                                            ShareFileBatchDown batchDown) {

        if (null == tokenAuthenticate.getUserId() && StringUtils.isBlank(tokenAuthenticate.getProcName())) {
            throw new ISearchException(ResultStatus.EXT_PROCESS_NOT_FIND);
        }

        List<ShareFile> shareFileList = shareFileService.queryFileList(tokenAuthenticate, batchDown);
        // Null and empty results are treated alike, so nothing is created on disk when no record
        // matches.
        if (null == shareFileList || shareFileList.isEmpty()) {
            throw new ISearchException(ResultStatus.RPA_SHARE_FILE_NOEXIST);
        }

        // 获取压缩文件临时文件目录
        String directory = fileConfig.getFileZipPath();
        // 临时压缩文件名
        String zipFileName = DateUtils.formatDate(new Date(), "yyyyMMddHHmmssSSS");
        //zip压缩文件临时目录
        String zipFileDir = directory + zipFileName;
        // 压缩包文件
        String zipFileAllPath = directory + zipFileName + ".zip";

        // The folder and zip names are the zip path with a millisecond timestamp appended
        // directly, with no separator added, so the configured path must end with one. For
        // example, path /tmp/zip/ and stamp S give folder /tmp/zip/S and archive /tmp/zip/S.zip;
        // mkdirs creates any missing parents.
        File directoryFile = new File(zipFileDir);
        if (!directoryFile.exists() || !directoryFile.isDirectory()) {
            directoryFile.mkdirs();
        }

        // Copying, zipping and streaming all happen inside this try, so the finally block removes
        // the temporaries whether they succeed or fail.
        try {
            for (ShareFile oneShareFile : shareFileList) {
                // Each file keeps its stored relative path inside the temporary folder, so
                // subfolders are reproduced in the zip; the true flag overwrites an existing
                // target.
                FileUtil.copy(fileConfig.getShareFilePath() + oneShareFile.getFileAllPath(), zipFileDir + File.separator + oneShareFile.getFileAllPath(), true);
            }

            // 将下载的文件进行压缩，压缩到：zipFileAllPath
            ZipUtil.zip(zipFileDir, zipFileAllPath);
            // 下载压缩包文件
            downzip(response, zipFileName + ".zip", zipFileAllPath);
        } catch (ISearchException e) {
            // Errors that already carry a result code are rethrown unchanged. Any other failure,
            // such as a copy or zip I/O error, becomes SHARE_FILE_ZIP_ERROR.
            log.warn(e);
            throw e;

        } catch (Exception e2) {
            log.warn(e2);
            throw new ISearchException(ResultStatus.SHARE_FILE_ZIP_ERROR);

        } finally {
            // 删除临时目录
            try {
                // Cleanup failures are logged at debug level only, so they never replace the
                // download's own outcome or exception.
                FileUtil.del(zipFileDir);
            } catch (IORuntimeException ie) {
                log.debug(ie.getMessage());
            }

            // 删除：*.zip
            try {
                FileUtil.del(zipFileAllPath);
            } catch (IORuntimeException ie) {
                log.debug(ie.getMessage());
            }

        }

        // Reached only when streaming finished without error; by then the zip bytes have already
        // been written to the response.
        return ResultVo.ok();
    }

    /**
     * 下载压缩包文件
     */
    private void downzip(HttpServletResponse response, String filename, String filePath) throws Exception {
        try (OutputStream os = response.getOutputStream()) {
            File file = new File(filePath);

            // The archive is checked before any header is set, so a missing zip yields
            // RPA_SHARE_FILE_NOEXIST without download headers.
            if (!file.exists()) {
                throw new ISearchException(ResultStatus.RPA_SHARE_FILE_NOEXIST);
            }
            response.setHeader("Content-Type", "application/octet-stream");
            // The name is encoded as GB2312 bytes, and those bytes are re-read as ISO-8859-1, so
            // each byte passes into the header as one character. A client that decodes the header
            // as GB2312 recovers the original name.
            response.setHeader("Content-Disposition", "attachment;filename=" + new String(filename.getBytes("gb2312"), "ISO8859-1"));
            optDownload(file, os);
        } catch (Exception e) {
            log.warn(e);
            throw e;
        }
    }

    /**
     * 下载文件
     */
    private void optDownload(File file, OutputStream os) throws Exception {
        // Copies in 1024-byte chunks and writes only the bytes actually read. For example, a
        // 2500-byte file is written as 1024, 1024 and 452 bytes before read returns -1.
        byte[] buffer = new byte[1024];
        int len = 0;
        // try-with-resources closes only the buffered input stream; the output stream belongs to
        // the caller and is left open here.
        try (BufferedInputStream bs = new BufferedInputStream(new FileInputStream(file))) {
            while ((len = bs.read(buffer)) != -1) {
                os.write(buffer, 0, len);
            }
        } catch (Exception e) {
            log.warn(e);
            throw e;
        }

    }


}
