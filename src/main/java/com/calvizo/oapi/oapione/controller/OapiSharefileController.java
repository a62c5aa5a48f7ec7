/*
 * Exposes HTTP endpoints that take a token authentication attribute and let API clients list,
 * delete, download one, upload and batch-download a user's shared files. Most handlers resolve a
 * User from an id (or, for single download, a user name), reject users who are unknown or have no
 * org code, and then delegate to OapiSharefileService. Batch download builds its own query over
 * share file records and joins each stored path onto the configured share root. It then writes a
 * zip named after the current time into the configured zip directory, streams it to the response
 * through downzip and optDownload, and deletes it afterwards. The helpers log exceptions through
 * the shared log rather than rethrowing them.
 */
package com.calvizo.oapi.oapione.controller;

import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.calvizo.common.ResultStatus;
import com.calvizo.common.ResultVo;
import com.calvizo.common.enums.ShareFileLastOperType;
import com.calvizo.common.interceptor.security.ApiOAuthSecurityHandler;
import com.calvizo.config.FileConfig;
import com.calvizo.config.FileSizeConfig;
import com.calvizo.oapi.oapione.model.OapiSharefile;
import com.calvizo.oapi.oapione.model.vo.OapiPage;
import com.calvizo.oapi.oapione.model.vo.OapiV1FileUploadVO;
import com.calvizo.oapi.oapione.service.OapiSharefileService;
import com.calvizo.sauth.model.User;
import com.calvizo.sauth.service.UserService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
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
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * rpa共用文件夹共享
 */
@RestController
@RequestMapping("/${apiprefix-oapi}")
@Api(tags = "第三方共享文件夹")
public class OapiSharefileController {
    /**
     * Used by the zip and streaming helpers, which log exceptions as warnings instead of
     * propagating them.
     */
    protected final Log log = LogFactory.get(getClass());

    @Autowired
    private FileSizeConfig fileSizeConfig;
    @Autowired
    private OapiSharefileService oapiSharefileService;
    @Autowired
    private UserService userService;
    /**
     * Supplies the share root that stored relative paths are appended to, and the scratch
     * directory for temporary zips.
     */
    @Autowired
    private FileConfig fileConfig;


    /**
     * list。文件列表
     */
    @GetMapping(value = "/share/file")
    @ApiOperation(value = "获取文件列表", notes = "获取文件列表")
    public ResultVo<Object> shareFileList(@RequestAttribute ApiOAuthSecurityHandler.TokenAuthenticateVo tokenAuthenticate, OapiPage oapiPage, @ApiParam(value = "用户id") @RequestParam(name = "userId") Long userId) {

        // An empty app name on the authenticated token ends the request before any lookup.
        if (StringUtils.isBlank(tokenAuthenticate.getAppName())) {
            return ResultVo.error(ResultStatus.NOT_AUTHORIZED);
        }

        List<String> userNameList = new ArrayList<>();

        if (null != userId) {
            User user = userService.getById(userId);
            if (null == user) {
                return ResultVo.error(ResultStatus.USER_NOT_EXIT);
            }
            // A user without an org code is refused with AUTHORITY_NOT_FULL; the same rule gates
            // download, upload and batch download.
            if (StringUtils.isBlank(user.getOrgCode())) {
                return ResultVo.error(ResultStatus.AUTHORITY_NOT_FULL);
            }
            // The service filters by user names, so the id is translated into the one matching
            // user name.
            userNameList.add(user.getUserName());

            return ResultVo.ok(oapiSharefileService.shareFileList(oapiPage, userNameList));
        }

        // Reached only when no user id is bound.
        return ResultVo.error(ResultStatus.NULL_PARAM);
    }

    /**
     * delete 删除文件
     */
    @DeleteMapping(value = "/share/file")
    @ApiOperation(value = "删除文件", notes = "删除文件")
    public ResultVo<Object> shareFileDelete(@RequestAttribute ApiOAuthSecurityHandler.TokenAuthenticateVo tokenAuthenticate, @ApiParam(value = "文件id") @RequestParam(name = "id") Long id) {
        // Delegates directly to the service, which builds the whole result; no user or app-name
        // lookup happens here.
        return oapiSharefileService.shareFileDelete(id);
    }

    /**
     * download 下载文件
     */
    @GetMapping(value = "/share/file/download")
    @ApiOperation(value = "下载文件", notes = "下载文件")
    public ResponseEntity<Object> shareFileDownload(@RequestAttribute ApiOAuthSecurityHandler.TokenAuthenticateVo tokenAuthenticate, @ApiParam(value = "文件名") @RequestParam(name = "fileName") String fileName, @ApiParam(value = "用户名") @RequestParam(name = "userName") String userName, @ApiParam(value = "用户id") @RequestParam(name = "userId", required = false) Long userId) {

        if (StringUtils.isBlank(tokenAuthenticate.getAppName())) {
            return ResponseEntity.ok(ResultVo.error(ResultStatus.NOT_AUTHORIZED));
        }

        // At least one of userId or userName must be present.
        if (null == userId && StringUtils.isBlank(userName)) {
            return ResponseEntity.ok(ResultVo.error(ResultStatus.NULL_PARAM));
        }

        User user = null;
        if (null != userId) {
            user = userService.getById(userId);
        }
        // The name lookup runs only when no id was sent, so a supplied id always wins: userId=7
        // with userName=bob loads user 7 and ignores bob, and if 7 does not exist the name is not
        // tried.
        if (StringUtils.isNotBlank(userName) && null == userId) {

            QueryWrapper<User> queryWrapperUser = new QueryWrapper<>();
            queryWrapperUser.eq("USER_NAME", userName);
            // Appends a raw LIMIT 1 so that getOne sees a single row even when several users share
            // the name.
            queryWrapperUser.last("Limit 1");
            user = (User) userService.getOne(queryWrapperUser);
        }
        if (null == user) {
            return ResponseEntity.ok(ResultVo.error(ResultStatus.USER_NOT_EXIT));
        }
        if (StringUtils.isBlank(user.getOrgCode())) {
            return ResponseEntity.ok(ResultVo.error(ResultStatus.AUTHORITY_NOT_FULL));
        }

        // The service receives the resolved id rather than the raw parameters, so lookups by name
        // and by id end up on the same call.
        return oapiSharefileService.shareFileDownload(fileName, user.getId());
    }

    /**
     * upload 上传文件
     */
    @PostMapping(value = "/share/file")
    @ApiOperation(value = "上传文件", notes = "上传文件")
    public ResultVo<Object> uploadFile(@RequestAttribute ApiOAuthSecurityHandler.TokenAuthenticateVo tokenAuthenticate, OapiV1FileUploadVO oapiV1FileUploadVO) {

        MultipartFile uploadFile = oapiV1FileUploadVO.getUploadFile();
        Long userId = oapiV1FileUploadVO.getUserId();
        String fileTag = oapiV1FileUploadVO.getFileTag();
        String isOverwrite = oapiV1FileUploadVO.getIsOverwrite();

        // Checks run in this order: file present, user id present, user exists, user has an org
        // code; the first check that fails decides the error code.
        if (uploadFile == null) {
            return ResultVo.error(ResultStatus.RPA_SHARE_FILE_UPLOADFILE_NULL);
        }
        if (null == userId) {
            return ResultVo.error(ResultStatus.USER_ID_NOT_NULL);
        }

        User user = userService.getById(userId);
        if (null == user) {
            return ResultVo.error(ResultStatus.USER_NOT_EXIT);
        }
        if (StringUtils.isBlank(user.getOrgCode())) {
            return ResultVo.error(ResultStatus.AUTHORITY_NOT_FULL);
        }

        // The token, tag, overwrite flag and resolved user are all passed on; storing and
        // overwrite decisions happen in the service.
        return oapiSharefileService.shareFileUpload(tokenAuthenticate, fileTag, user, uploadFile, isOverwrite);
    }

    /**
     * downloadRpaShareFile 批量下载文件
     */
    @PostMapping("/share/file/batchDownload")
    @ApiOperation(value = "批量下载文件", notes = "批量下载文件")
    public ResultVo<?> downloadRpaShareFile(@RequestAttribute ApiOAuthSecurityHandler.TokenAuthenticateVo tokenAuthenticate, HttpServletResponse response, @ApiParam(value = "文件标签") @RequestParam(name = "fileTag") String fileTag, @ApiParam(value = "文件名") @RequestParam(name = "fileName") String fileName, @ApiParam(value = "用户id") @RequestParam(name = "userId") Long userId) {

        if (StringUtils.isBlank(tokenAuthenticate.getAppName())) {
            return ResultVo.error(ResultStatus.NOT_AUTHORIZED);
        }

        if (null == userId) {
            return ResultVo.error(ResultStatus.USER_ID_NOT_NULL);
        }

        User user = userService.getById(userId);
        if (null == user) {
            return ResultVo.error(ResultStatus.USER_NOT_EXIT);
        }
        if (StringUtils.isBlank(user.getOrgCode())) {
            return ResultVo.error(ResultStatus.AUTHORITY_NOT_FULL);
        }

        // paths and names are filled in parallel, so index i in both lists refers to the same
        // record.
        List<String> paths = new ArrayList<>();
        List<String> names = new ArrayList<>();

        // Three exclusive query modes: tags (optionally narrowed by name), name only, or all files
        // of the user; each mode keeps only official records created by this user whose last
        // operation is none of the three deletion types.
        if (StringUtils.isNotBlank(fileTag)) {
            List<String> tagList = new ArrayList<>();
            // Splits on commas without trimming, so "a, b" searches for the tag " b".
            String[] tagArray = fileTag.split(",");
            for (String tag : tagArray) {
                tagList.add(tag);
            }

            QueryWrapper<OapiSharefile> wrapperTag = new QueryWrapper<>();
            wrapperTag.eq("MAKE_TYPE", "official");
            if (StringUtils.isNotBlank(fileName)) {
                // Substring match on the file name, e.g. fileName "report" matches
                // "q1_report.xlsx".
                wrapperTag.like("FILE_NAME", fileName);
            }
            wrapperTag.eq("CREATE_USER_ID", userId);
            wrapperTag.notIn("LAST_OPER_TYPE", ShareFileLastOperType.ROB_DEL.getValue(), ShareFileLastOperType.WEB_DEL.getValue(), ShareFileLastOperType.THIRD_DEL.getValue());

            // Can be empty: splitting "," yields no elements, and then no tag condition is added,
            // so the query behaves like the name-only or all-files mode.
            if (!tagList.isEmpty()) {
                wrapperTag.and(wrapper -> {
                    for (int i = 0; i < tagList.size(); i++) {
                        String tag = tagList.get(i);
                        // Each tag becomes an OR of four patterns against the comma-separated
                        // FILE_TAG column: first ("tag,%"), middle ("%,tag,%"), last ("%,tag") or
                        // sole value. The per-tag groups are ANDed, so a file needs every
                        // requested tag. For FILE_TAG "a,b,c", tag b matches the middle pattern,
                        // while tag "ab" matches none.
                        wrapper.and(t -> t.likeRight("FILE_TAG", tag + ",").or().like("FILE_TAG", "," + tag + ",").or().likeLeft("FILE_TAG", "," + tag).or().eq("FILE_TAG", tag));
                    }
                });
            }

            List<OapiSharefile> shareFileList = oapiSharefileService.list(wrapperTag);

            // An empty result ends the request with FILE_NOT_FOUND before any zip is created.
            if (shareFileList.isEmpty()) {
                return ResultVo.error(ResultStatus.FILE_NOT_FOUND);
            }
            for (OapiSharefile t : shareFileList) {
                // Stored paths are relative to the share root; the concatenation adds no separator
                // between them.
                paths.add(fileConfig.getShareFilePath() + t.getFileAllPath());
                names.add(t.getFileName());
            }

        } else if (StringUtils.isNotBlank(fileName)) {
            QueryWrapper<OapiSharefile> wrapperName = new QueryWrapper<>();
            wrapperName.eq("MAKE_TYPE", "official");
            wrapperName.like("FILE_NAME", fileName);
            wrapperName.eq("CREATE_USER_ID", userId);
            wrapperName.notIn("LAST_OPER_TYPE", ShareFileLastOperType.ROB_DEL.getValue(), ShareFileLastOperType.WEB_DEL.getValue(), ShareFileLastOperType.THIRD_DEL.getValue());

            List<OapiSharefile> shareFileList = oapiSharefileService.list(wrapperName);
            if (shareFileList.isEmpty()) {
                return ResultVo.error(ResultStatus.FILE_NOT_FOUND);
            }
            for (OapiSharefile t : shareFileList) {
                paths.add(fileConfig.getShareFilePath() + t.getFileAllPath());
                names.add(t.getFileName());
            }

        } else {
            QueryWrapper<OapiSharefile> wrapperAll = new QueryWrapper<>();
            wrapperAll.eq("MAKE_TYPE", "official");
            wrapperAll.eq("CREATE_USER_ID", userId);
            wrapperAll.notIn("LAST_OPER_TYPE", ShareFileLastOperType.ROB_DEL.getValue(), ShareFileLastOperType.WEB_DEL.getValue(), ShareFileLastOperType.THIRD_DEL.getValue());

            List<OapiSharefile> shareFileList = oapiSharefileService.list(wrapperAll);

            if (shareFileList.isEmpty()) {
                return ResultVo.error(ResultStatus.FILE_NOT_FOUND);
            }
            for (OapiSharefile t : shareFileList) {
                paths.add(fileConfig.getShareFilePath() + t.getFileAllPath());
                names.add(t.getFileName());
            }
        }

        String directory = fileConfig.getFileZipPath();
        File directoryFile = new File(directory);
        // Creates the zip directory, including any parent directories, the first time it is
        // needed.
        if (!directoryFile.isDirectory() && !directoryFile.exists()) {
            directoryFile.mkdirs();
        }

        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmssSSS");
        // The name is the current time formatted down to the millisecond, followed by .zip.
        String zipFileName = formatter.format(new Date()) + ".zip";
        String strZipPath = directory + File.separator + zipFileName;
        File zipFile = new File(strZipPath);
        // The try-with-resources block finishes and closes the zip before streaming starts, so the
        // archive is complete on disk when it is sent.
        try (ZipOutputStream zipStream = new ZipOutputStream(new FileOutputStream(zipFile))) {

            for (int i = 0; i < paths.size(); i++) {
                addOneFileZip(zipStream, paths, names, i);
            }

        } catch (Exception e) {
            // A failure while building the zip, such as a name that URLDecoder rejects, ends the
            // request with a generic error.
            log.warn(e);
            return ResultVo.error();
        }

        try {
            if (zipFile.exists()) {
                // Streams the finished archive into the servlet response.
                downzip(response, zipFileName, strZipPath);
            }
        } catch (Exception ex) {
            log.warn(ex);
            return ResultVo.error();
        } finally {
            // The temporary zip is removed whether streaming succeeded or failed.
            if (zipFile.exists()) {
                zipFile.delete();//删除
            }
        }

        return ResultVo.ok();
    }

    /**
     * Adds the i-th file of the parallel lists as one zip entry named after its decoded file name;
     * files that do not exist are skipped silently.
     */
    private void addOneFileZip(ZipOutputStream zipStream, List<String> paths, List<String> names, int i) throws Exception {

        // Both strings are URL-decoded, so '+' becomes a space and %XX sequences become UTF-8
        // characters; a malformed escape throws out to the caller.
        String realFileName = URLDecoder.decode(names.get(i), "UTF-8");
        String realFilePath = URLDecoder.decode(paths.get(i), "UTF-8");
        File file = new File(realFilePath);

        if (!file.exists()) {
            return;
        }
        int read = 0;
        byte[] buf = new byte[10240];

        try (BufferedInputStream bufferStream = new BufferedInputStream(new FileInputStream(file), 10240)) {
            // From here on, errors are logged and that file is left out while the loop continues;
            // this includes the ZipException for a second entry with the same name.
            ZipEntry zipEntry = new ZipEntry(realFileName);
            zipStream.putNextEntry(zipEntry);

            // Copies in 10240-byte chunks, matching the size of the buffered stream.
            while ((read = bufferStream.read(buf, 0, 10240)) != -1) {
                zipStream.write(buf, 0, read);
            }

        } catch (Exception e) {
            log.warn(e);
        }
    }

    //下载文件
    public void downzip(HttpServletResponse response, String filename, String path) {
        // A null filename writes nothing to the response.
        if (filename != null) {
            // The response output stream is closed when this block ends.
            try (OutputStream os = response.getOutputStream()) {
                // For the Content-Disposition header set below, the name is encoded as GB2312
                // bytes and then reread as ISO-8859-1.
                File file = new File(path);
                // 如果文件存在，则进行下载
                if (file.exists()) {
                    // 配置文件下载
                    response.setHeader("Content-Type", "application/octet-stream");
                    // 下载文件能正常显示中文
                    response.setHeader("Content-Disposition", "attachment;filename=" + new String(filename.getBytes("gb2312"), "ISO8859-1"));
                    // 实现文件下载
                    optDownload(file, os);
                } else {
                    response.sendRedirect("下载的文件资源不存在");
                }
            } catch (Exception e) {
                log.warn(e);
            }
        }
    }

    // 文件下载
    private void optDownload(File file, OutputStream os) {
        // 数据缓冲区
        byte[] buffer = new byte[1024];
        int len = 0;
        // Copies the file to the output in 1024-byte chunks; the caller owns the stream and closes
        // it.
        try (BufferedInputStream bs = new BufferedInputStream(new FileInputStream(file))) {
            // 读取要下载的文件，保存到文件输入流
            // 开始下载
            while ((len = bs.read(buffer)) != -1) {
                os.write(buffer, 0, len);
            }
        } catch (Exception e) {
            log.warn(e);
        }
    }

}
