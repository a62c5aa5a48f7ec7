/*
 * Serves the shared-file HTTP endpoints for RPA clients under the v3 prefix: upload, paged
 * listing, deletion, single download and batch download as a zip. Every handler takes the caller's
 * token details from a request attribute and passes them to ShareFileV2Service, which finds or
 * changes the records. The controller adds the disk work and one RpaFileOptLogService entry per
 * file it copies or serves. A batch download copies the matched files into a timestamp-named
 * folder under the zip path, zips it, streams the zip through downzip and optDownload, then
 * deletes both temporary copies.
 */
package com.calvizo.api.apithree.controller;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.io.IORuntimeException;
import cn.hutool.core.util.ZipUtil;
import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import com.calvizo.api.apitwo.model.ShareFileV2;
import com.calvizo.api.apitwo.model.vo.ShareFileAddV2;
import com.calvizo.api.apitwo.model.vo.ShareFileBatchDownV2;
import com.calvizo.api.apitwo.model.vo.ShareFileDelV2;
import com.calvizo.api.apitwo.model.vo.ShareFileInfoV2;
import com.calvizo.api.apitwo.model.vo.ShareFileQueryV2;
import com.calvizo.api.apitwo.model.vo.ShareFileSimpleDownV2;
import com.calvizo.api.apitwo.service.ShareFileV2Service;
import com.calvizo.common.ResultStatus;
import com.calvizo.common.ResultVo;
import com.calvizo.common.base.query.PageResult;
import com.calvizo.common.enums.ShareFileLastOperType;
import com.calvizo.common.exception.ISearchException;
import com.calvizo.common.interceptor.security.ApiOAuthSecurityHandler;
import com.calvizo.common.util.DateUtils;
import com.calvizo.common.util.DowloadUtil;
import com.calvizo.common.util.SpringUtils;
import com.calvizo.config.FileConfig;
import com.calvizo.config.i18n.I18nKeyEnums;
import com.calvizo.rpa.service.RpaFileOptLogService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestAttribute;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * 共享文件--对客户端RPA的相关接口
 */
@Api(tags = "共享文件相关接口")
@RestController
@RequestMapping("/${apiprefix-pyapi-v3}/share/file")
public class ShareFileV3Controller {
    protected final Log log = LogFactory.get(getClass());
    /**
     * Lazy injection gives Spring a proxy here, and the real service bean is resolved on its first
     * call.
     */
    @Autowired
    @Lazy
    private ShareFileV2Service shareFileV2Service;
    @Autowired
    private FileConfig fileConfig;
    @Autowired
    private RpaFileOptLogService rpaFileOptLogService;

    /**
     * RPA机器人上传数据接口
     *
     * @param tokenAuthenticate @RequestAttribute 过滤器完成校验后将用户信息设置进去，这里取出来使用
     * @param uploadFile        file
     * @param uploadVo          {@link ShareFileAddV2}
     * @return ResultVO json对象
     */
    @PostMapping(consumes = "multipart/*", headers = "content-type=multipart/form-data")
    @ApiOperation(value = "上传文件", notes = "上传文件")
    public ResultVo<String> uploadFile(@RequestAttribute ApiOAuthSecurityHandler.TokenAuthenticateVo tokenAuthenticate, @ApiParam("待上传的文件") MultipartFile uploadFile, ShareFileAddV2 uploadVo) {
        // A request without the file part gets an error result instead of an exception, and the
        // service is never called.
        if (uploadFile == null) {
            return ResultVo.error(ResultStatus.RPA_SHARE_FILE_UPLOADFILE_NULL);
        }
        shareFileV2Service.uploadFile(tokenAuthenticate, uploadVo, uploadFile);
        return ResultVo.ok();
    }

    /**
     * 查询文件列表
     *
     * @param tokenAuthenticate token用户信息
     * @param query             {@link ShareFileQueryV2}
     * @return {@link ShareFileInfoV2}
     */
    @GetMapping
    @ApiOperation(value = "查询文件", notes = "查询文件")
    public ResultVo<PageResult<ShareFileInfoV2>> getPageDate(@RequestAttribute ApiOAuthSecurityHandler.TokenAuthenticateVo tokenAuthenticate, ShareFileQueryV2 query) {
        return ResultVo.ok(shareFileV2Service.getPageDate(tokenAuthenticate, query));
    }

    /**
     * 删除文件
     *
     * @param tokenAuthenticate token用户信息
     * @param fileDel           {@link ShareFileDelV2}
     * @return {@link ResultVo}
     */
    @PostMapping("/del")
    @ApiOperation(value = "删除文件", notes = "删除文件")
    public ResultVo<String> shareFileDelete(@RequestAttribute ApiOAuthSecurityHandler.TokenAuthenticateVo tokenAuthenticate, @RequestBody ShareFileDelV2 fileDel) {
        // Delete criteria are read from a JSON body on POST /del, while the other handlers bind
        // query or form parameters.
        shareFileV2Service.shareFileDelete(tokenAuthenticate, fileDel);
        return ResultVo.ok();
    }

    /***
     * 单个文件下载
     * @param tokenAuthenticate {@link ApiOAuthSecurityHandler.TokenAuthenticateVo}
     * @param simpleDown {@link ShareFileSimpleDownV2}
     * @return {@link ResponseEntity}
     */
    @GetMapping("/download")
    @ApiOperation(value = "单个下载文件", notes = "单个下载文件")
    public ResponseEntity<?> downloadFile(@RequestAttribute ApiOAuthSecurityHandler.TokenAuthenticateVo tokenAuthenticate, ShareFileSimpleDownV2 simpleDown) {
        ShareFileV2 shareFile = shareFileV2Service.queryOneFile(tokenAuthenticate, simpleDown);
        // A null lookup becomes RPA_SHARE_FILE_NOEXIST before anything is logged or read from
        // disk.
        if (null == shareFile) {
            throw new ISearchException(ResultStatus.RPA_SHARE_FILE_NOEXIST);
        }
        // The two i18n keys are joined into one key before lookup, and the resolved text is
        // appended to the user name.
        String optDesc = tokenAuthenticate.getUserName() + SpringUtils.getMessage(I18nKeyEnums.FILE_OPERATION_LOG_DESC.getKey() + I18nKeyEnums.USER_DOWNLOAD.getKey());
        // The entry is written before the file is read, so a download that fails afterwards is
        // still recorded.
        rpaFileOptLogService.addOneFileOptLog(shareFile.getId(), tokenAuthenticate.getUserId(), tokenAuthenticate.getUserName(), tokenAuthenticate.getOrgName(), tokenAuthenticate.getOrgCode(), tokenAuthenticate.getAgentAlias(), tokenAuthenticate.getProcName(), ShareFileLastOperType.ROB_DOWNLOAD.getDesc(), optDesc);
        // The file is located as share root, separator, then stored relative path, and the client
        // receives it under the stored file name rather than that path's last segment.
        return DowloadUtil.dowloadLocalFile(shareFile.getFileName(), fileConfig.getShareFilePath() + File.separator + shareFile.getFileAllPath());
    }


    /**
     * 批量下载文件API  通过javaZip片来处理
     *
     * @param tokenAuthenticate {@link ApiOAuthSecurityHandler.TokenAuthenticateVo}
     * @param batchDown         {@link ShareFileBatchDownV2}
     * @param response          {@link HttpServletResponse}
     * @return {@link ResultVo}
     */
    @GetMapping("/batchDownload")
    @ApiOperation(value = "批量下载文件", notes = "批量下载文件")
    public ResultVo<?> downloadRpaShareFile(@RequestAttribute ApiOAuthSecurityHandler.TokenAuthenticateVo tokenAuthenticate, HttpServletResponse response, ShareFileBatchDownV2 batchDown) {
        List<ShareFileV2> shareFileList = shareFileV2Service.queryFileList(tokenAuthenticate, batchDown);
        // No matching records ends the request here, before any folder is created.
        if (null == shareFileList || shareFileList.isEmpty()) {
            throw new ISearchException(ResultStatus.RPA_SHARE_FILE_NOEXIST);
        } else {
            String directory = fileConfig.getFileZipPath();
            // Names are the current time down to the millisecond, so requests made in different
            // milliseconds get separate working files.
            String zipFileName = DateUtils.formatDate(new Date(), "yyyyMMddHHmmssSSS");
            // The zip root is concatenated without a separator, so it must already end with one;
            // the zip sits beside the folder with the same name plus .zip.
            String zipFileDir = directory + zipFileName;
            String zipFileAllPath = directory + zipFileName + ".zip";
            File directoryFile = new File(zipFileDir);
            if (!directoryFile.exists() || !directoryFile.isDirectory()) {
                directoryFile.mkdirs();
            }
            try {
                // 先复制到临时目录下，再开始压缩下载
                for (ShareFileV2 oneShareFile : shareFileList) {
                    // Each copy keeps its stored relative path, so the zip mirrors the share
                    // layout, and with overwrite on a repeated path keeps the last copy. Any
                    // exception from copying is handled by the generic catch and ends the batch
                    // with SHARE_FILE_ZIP_ERROR.
                    FileUtil.copy(fileConfig.getShareFilePath() + oneShareFile.getFileAllPath(), zipFileDir + File.separator + oneShareFile.getFileAllPath(), true);
                    //记录日志
                    String optDesc = tokenAuthenticate.getUserName() + SpringUtils.getMessage(I18nKeyEnums.FILE_OPERATION_LOG_DESC.getKey() + I18nKeyEnums.USER_DOWNLOAD.getKey());
                    // Files are logged as they are copied, so their entries remain even if the
                    // batch later fails.
                    rpaFileOptLogService.addOneFileOptLog(oneShareFile.getId(), tokenAuthenticate.getUserId(), tokenAuthenticate.getUserName(), tokenAuthenticate.getOrgName(), tokenAuthenticate.getOrgCode(), tokenAuthenticate.getAgentAlias(), tokenAuthenticate.getProcName(), ShareFileLastOperType.ROB_DOWNLOAD.getDesc(), optDesc);
                }

                ZipUtil.zip(zipFileDir, zipFileAllPath);
                // The zip is written straight into the servlet response rather than returned as
                // the method's value.
                downzip(response, zipFileName + ".zip", zipFileAllPath);
            } catch (ISearchException e) {
                // ISearchException is rethrown unchanged so its own status survives, such as the
                // missing-zip status from downzip.
                log.warn(e);
                throw e;
            } catch (Exception e) {
                // Any other failure from copying, zipping or streaming is reported as
                // SHARE_FILE_ZIP_ERROR.
                log.warn(e);
                throw new ISearchException(ResultStatus.SHARE_FILE_ZIP_ERROR);
            } finally {
                // Cleanup runs after success and failure; each delete has its own catch, so a
                // failed folder removal still lets the zip be removed, and such errors reach only
                // the debug log.
                try {
                    FileUtil.del(zipFileDir);
                } catch (IORuntimeException e) {
                    log.debug(e.getMessage());
                }
                try {
                    FileUtil.del(zipFileAllPath);
                } catch (IORuntimeException e) {
                    log.debug(e.getMessage());
                }
            }
        }
        return ResultVo.ok();
    }

    /***
     * 文件下载接口
     * @param response {@link HttpServletResponse} 响应
     * @param filename 文件名
     * @param filePath 待下载文件的路径
     * @throws Exception 异常
     */
    private void downzip(HttpServletResponse response, String filename, String filePath) throws Exception {
        try (OutputStream os = response.getOutputStream()) {
            File file = new File(filePath);
            // The zip's presence is checked before any header is set or byte written.
            if (!file.exists()) {
                throw new ISearchException(ResultStatus.RPA_SHARE_FILE_NOEXIST);
            }
            // The file name is encoded as GB2312 bytes and reread as ISO-8859-1, so each byte
            // becomes one header character; ASCII names such as the timestamp zip name pass
            // through unchanged.
            response.setHeader("Content-Type", "application/octet-stream");
            // 下载文件的默认名称
            response.setHeader("Content-Disposition", "attachment;filename=" + new String(filename.getBytes("gb2312"), "ISO8859-1"));
            optDownload(file, os);
        } catch (Exception e) {
            log.warn(e);
            throw e;
        }
    }


    /***
     * 实际下载输出流
     * @param file 需要下载的文件
     * @param os   输出流
     * @throws Exception 异常
     */
    private void optDownload(File file, OutputStream os) throws Exception {
        // Copies in 1024-byte chunks, writing only the len bytes each read returns until read
        // gives -1; a 2500-byte file goes out as 1024, 1024 and 452 bytes.
        byte[] buffer = new byte[1024];
        int len = 0;
        // Only the file stream is closed here; the output stream is owned and closed by downzip.
        try (BufferedInputStream bs = new BufferedInputStream(new FileInputStream(file));) {
            while ((len = bs.read(buffer)) != -1) {
                os.write(buffer, 0, len);
            }
        } catch (Exception e) {
            log.warn(e);
            throw e;
        }
    }
}
