/*
 * Serves the open API's shared files: a paged listing, deletion, download of the newest matching
 * version, and upload that creates, renames or overwrites a stored file. Every operation scopes
 * rows by MAKE_TYPE "official" and by an owner, which is either a user (CREATE_USER_ID) or a
 * process (PROC_CODE), resolved first by id or code and then by name. Files live on disk under
 * fileConfig's share root, and rows keep only the path relative to it. Successful create, cover
 * and delete steps also index a log document in Elastic and, for upload and download, add an
 * operation log entry. Soft-deleted rows, marked by a delete LAST_OPER_TYPE, are ignored by every
 * lookup.
 */
package com.calvizo.oapi.oapitwo.service.impl;

import cn.hutool.core.io.FileUtil;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.UpdateWrapper;
import com.github.pagehelper.PageHelper;
import com.github.pagehelper.PageInfo;
import com.calvizo.common.ResultStatus;
import com.calvizo.common.ResultVo;
import com.calvizo.common.base.mapper.ISearchMapper;
import com.calvizo.common.base.query.PageResult;
import com.calvizo.common.elastic.Elastic;
import com.calvizo.common.elastic.ElasticService;
import com.calvizo.common.enums.ShareFileLastOperType;
import com.calvizo.common.exception.ISearchException;
import com.calvizo.common.interceptor.security.ApiOAuthSecurityHandler;
import com.calvizo.common.util.DateUtils;
import com.calvizo.common.util.DowloadUtil;
import com.calvizo.common.util.FileUploadSecureUtil;
import com.calvizo.common.util.SpringUtils;
import com.calvizo.config.FileConfig;
import com.calvizo.config.i18n.I18nKeyEnums;
import com.calvizo.oapi.oapione.model.vo.OapiFileListVo;
import com.calvizo.oapi.oapitwo.mapper.OapiSharefileV2Mapper;
import com.calvizo.oapi.oapitwo.model.OapiSharefileV2;
import com.calvizo.oapi.oapitwo.model.vo.OapiShareFileDownLoadV2Vo;
import com.calvizo.oapi.oapitwo.model.vo.OapiShareFileUploadV2Vo;
import com.calvizo.oapi.oapitwo.model.vo.OapiSharefileDelVo;
import com.calvizo.oapi.oapitwo.service.OapiSharefileV2Service;
import com.calvizo.owner.service.RuleService;
import com.calvizo.rpa.mapper.ProcessesMapper;
import com.calvizo.rpa.model.Processes;
import com.calvizo.rpa.service.RpaFileOptLogService;
import com.calvizo.rpa.service.impl.AbsShareFileService;
import com.calvizo.sauth.mapper.OrgDefMapper;
import com.calvizo.sauth.mapper.UserMapper;
import com.calvizo.sauth.model.OrgDef;
import com.calvizo.sauth.model.User;
import com.calvizo.sys.sysconfig.mapper.SysConfigMapper;
import com.calvizo.sys.sysconfig.model.SysConfig;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.multipart.MultipartFile;

@Service
@Transactional
public class OapiSharefileV2ServiceImpl extends AbsShareFileService<OapiSharefileV2Mapper, OapiSharefileV2> implements OapiSharefileV2Service {

    private Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * Supplies the share root directory (getShareFilePath) used to build disk paths and the URL
     * prefix (getShareFileUrl) added to listed paths.
     */
    @Autowired
    private FileConfig fileConfig;
    @Resource
    private UserMapper userMapper;

    @Autowired
    private ElasticService elasticService;

    @Autowired
    private OrgDefMapper orgDefMapper;
    /**
     * Same mapper type as the inherited baseMapper; it is used for the paged query, the JOB_NO
     * reset and the rename lookup.
     */
    @Resource
    private OapiSharefileV2Mapper oapiSharefileV2Mapper;
    @Resource
    private SysConfigMapper sysConfigMapper;
    @Resource
    private ProcessesMapper processesMapper;
    @Resource
    private RuleService ruleService;

    /**
     * Runs the name, extension blacklist and content checks on uploads before anything is written
     * to disk.
     */
    @Resource
    private FileUploadSecureUtil fileUploadSecureUtil;

    /**
     * Records per-file operation entries for downloads and uploads; deletes are logged only to
     * Elastic.
     */
    @Resource
    private RpaFileOptLogService rpaFileOptLogService;

    /**
     * Resolves the optional user and process filters into canonical values written back onto
     * sharefileVo, then runs the mapper's page query through PageHelper. A filter that was given
     * but not found raises a specific error; when both filters are given, an error is raised only
     * if neither is found, so one match is enough to continue.
     */
    @Override
    public PageResult<Map<String, Object>> shareFileList(OapiFileListVo sharefileVo, ApiOAuthSecurityHandler.TokenAuthenticateVo tokenAuthenticate) {
        Long userId = sharefileVo.getUserId();
        String userName = sharefileVo.getUserName();
        String procCode = sharefileVo.getProcCode();
        String procName = sharefileVo.getProcName();
        User user = null;
        Processes processes = null;
        boolean flagUser = false;
        boolean flagProc = false;
        // flagUser records that a user filter was supplied, separate from whether it resolved, so
        // the error checks below can tell "not given" from "not found".
        if (userId != null || StringUtils.isNotBlank(userName)) { //用户
            flagUser = true;
            // The id wins over the name; the name is only tried as a fallback when the id matches
            // no user.
            if (userId != null) {
                user = userMapper.selectById(userId);
                if (null == user && StringUtils.isNotBlank(userName)) {
                    user = userMapper.getByUserName(userName);
                }
            } else {
                user = userMapper.getByUserName(userName);
            }

            // Overwrites the request's userId with the resolved one, so a lookup done by name
            // still reaches the mapper as an id.
            if (null != user) {
                sharefileVo.setUserId(user.getId());
            }
        }
        // Process resolution follows the same pattern: PROC_CODE first, PROC_NAME as fallback,
        // each limited to one row.
        if (StringUtils.isNotBlank(procCode) || StringUtils.isNotBlank(procName)) {
            flagProc = true;
            if (StringUtils.isNotBlank(procCode)) {
                QueryWrapper<Processes> queryWrapperProc = new QueryWrapper<>();
                queryWrapperProc.eq("PROC_CODE", procCode);
                queryWrapperProc.last("LIMIT 1");
                processes = processesMapper.selectOne(queryWrapperProc);
                if (processes == null && StringUtils.isNotBlank(procName)) {
                    QueryWrapper<Processes> queryWrapperProc1 = new QueryWrapper<>();
                    queryWrapperProc1.eq("PROC_NAME", procName);
                    queryWrapperProc1.last("LIMIT 1");
                    processes = processesMapper.selectOne(queryWrapperProc1);
                }
            } else {
                QueryWrapper<Processes> queryWrapperProc = new QueryWrapper<>();
                queryWrapperProc.eq("PROC_NAME", procName);
                queryWrapperProc.last("LIMIT 1");
                processes = processesMapper.selectOne(queryWrapperProc);
            }

            // The resolved code replaces the request's code, so a lookup by name is passed on as a
            // code.
            if (processes != null) {
                sharefileVo.setProcCode(processes.getProcCode());
            }
        }
        // Both filters given and neither found gives PROC_USER_NOTEXIST; if only one of them
        // resolves, the listing continues with that one.
        if (flagProc && flagUser && null == user && null == processes) {
            throw new ISearchException(ResultStatus.PROC_USER_NOTEXIST);
        }
        // Only a user filter given and no user found.
        if (!flagProc && flagUser && null == user) {
            throw new ISearchException(ResultStatus.USER_NOT_EXIT);
        }
        // Only a process filter given and no process found.
        if (flagProc && !flagUser && null == processes) {
            //找不到流程
            throw new ISearchException(ResultStatus.EXT_PROCESS_NOT_FIND);
        }
        // Caps the page size at 100 rows; smaller values pass unchanged.
        if (sharefileVo.getSize() > 100) {
            sharefileVo.setSize(100);
        }
        // PageHelper applies the page to the next query issued on this thread, so the mapper call
        // must follow immediately with no other query in between.
        PageHelper.startPage(sharefileVo.getPage(), sharefileVo.getSize());
        List<Map<String, Object>> list = oapiSharefileV2Mapper.getPageData(sharefileVo);
        // Turns each stored relative path into a full URL by prefixing the share URL.
        for (Map<String, Object> item : list) {
            item.put("fileALLPath", fileConfig.getShareFileUrl() + item.get("fileALLPath"));
            //文件大小进行友好显示
            Object fileSize = item.get("fileSize");
            // Rows without a size keep a null size and are left as they are.
            if (fileSize == null) continue;
            // The size may come back as any numeric type, so it is parsed from its string form
            // before formatting into a readable unit string such as kB or MB.
            Long size = Long.valueOf(String.valueOf(fileSize));
            item.put("fileSize", cn.hutool.core.io.FileUtil.readableFileSize(size));
        }
        // PageInfo reads the total row count from the page list PageHelper returned, not from
        // list.size().
        PageInfo<Map<String, Object>> pageInfo = new PageInfo<>(list);
        return new PageResult<>(list, pageInfo.getTotal());
    }

    /**
     * Deletes by id, by file name, or by both, removing the row and the file on disk for each
     * match. It returns NULL_PARAM when neither is given and RPA_SHARE_FILE_NOEXIST when nothing
     * matches; a failure while removing the file or indexing the log is only logged, and the
     * method still returns ok.
     */
    @Override
    public ResultVo<Object> shareFileDelete(OapiSharefileDelVo shareFileVo, ApiOAuthSecurityHandler.TokenAuthenticateVo tokenAuthenticate) {
        // At least one selector is required: a non-null id or a non-blank file name.
        if (null == shareFileVo.getId() && StringUtils.isBlank(shareFileVo.getFileName())) {
            return ResultVo.error(ResultStatus.NULL_PARAM);
        }
        List<OapiSharefileV2> sharefileV2List = new ArrayList<>();
        // The id lookup does not filter by MAKE_TYPE, so it is checked here; a "test" row is
        // refused with AUTHORITY_NOT_FULL.
        if (null != shareFileVo.getId()) {
            OapiSharefileV2 sf = super.getById(shareFileVo.getId());
            if (sf == null) {
                return ResultVo.error(ResultStatus.RPA_SHARE_FILE_NOEXIST);
            }
            if ("test".equals(sf.getMakeType())) {
                return ResultVo.error(ResultStatus.AUTHORITY_NOT_FULL);
            }
            sharefileV2List.add(sf);
        }
        // The name lookup matches official rows with that exact name regardless of user or
        // process, and its results are added to the id match.
        if (StringUtils.isNotBlank(shareFileVo.getFileName())) {
            QueryWrapper<OapiSharefileV2> wrapper = new QueryWrapper<>();
            wrapper.eq("FILE_NAME", shareFileVo.getFileName());
            wrapper.eq("MAKE_TYPE", "official");
            // Excludes the row already added by id so it is not deleted twice; the condition is
            // applied only when an id was given.
            wrapper.ne(null != shareFileVo.getId(), "ID", shareFileVo.getId());
            sharefileV2List.addAll(baseMapper.selectList(wrapper));
        }
        // Reached empty only when the id lookup was skipped and the name matched nothing.
        if (sharefileV2List.isEmpty()) {
            return ResultVo.error(ResultStatus.RPA_SHARE_FILE_NOEXIST);
        }
        for (OapiSharefileV2 sharefile : sharefileV2List) {
            // Rows tied to a job call the inherited updateJobFileNum with their job number before
            // the row is removed.
            if (StringUtils.isNotBlank(sharefile.getJobNo())) {
                this.updateJobFileNum(sharefile.getJobNo(), null);
            }
            // The row is deleted before the disk file; if the file removal fails afterwards, the
            // exception is caught below and the row deletion still stands.
            baseMapper.deleteById(sharefile.getId());
            try {
                // The stored path is appended directly to the share root with no separator added
                // here.
                File srcFile = new File(fileConfig.getShareFilePath() + sharefile.getFileAllPath());
                // File.delete returns false instead of throwing when the file is missing, which is
                // turned into an exception below.
                boolean delResult = srcFile.delete();
                if (delResult) {
                    logger.debug("删除文件成功!");
                    //es
                    QueryWrapper<OrgDef> defWrapper = new QueryWrapper<>();
                    // Looks up the organisation's current name for the log document; a missing org
                    // leaves cur_org_name unset.
                    defWrapper.eq("ORG_CODE", sharefile.getOrgCode());
                    defWrapper.last("LIMIT 1");
                    OrgDef orgDef = orgDefMapper.selectOne(defWrapper);

                    Map<String, Object> params = new HashMap<>();
                    // Builds one Elastic log document for this deletion, tagged THIRD_DEL with the
                    // current time in Elastic's date format.
                    params.put(Elastic.KEY_FILE_LOG.log_type.toString(), Elastic.LOG_TYPE.fileOpt.toString());
                    params.put(Elastic.KEY_FILE_LOG.file_name.toString(), sharefile.getFileName());
                    params.put(Elastic.KEY_FILE_LOG.org_code.toString(), sharefile.getOrgCode());
                    if (null != orgDef) {
                        params.put(Elastic.KEY_FILE_LOG.cur_org_name.toString(), orgDef.getCurName());
                    }
                    params.put(Elastic.KEY_FILE_LOG.file_size.toString(), sharefile.getFileSize());
                    params.put(Elastic.KEY_FILE_LOG.oper_type.toString(), ShareFileLastOperType.THIRD_DEL.getValue());
                    params.put(Elastic.KEY_FILE_LOG.oper_type_desc.toString(), ShareFileLastOperType.THIRD_DEL.getDesc());
                    params.put(Elastic.KEY_FILE_LOG.oper_time.toString(), DateUtils.esDateStr(new Date()));
                    params.put(Elastic.KEY_FILE_LOG.proc_name.toString(), sharefile.getProcName());
                    params.put(Elastic.KEY_FILE_LOG.user_name.toString(), sharefile.getCreateUserName());
                    params.put(Elastic.KEY_FILE_LOG.user_alias.toString(), sharefile.getCreateUserName());
                    // Expands the org code into every ancestor prefix so the log can be matched at
                    // any org level. Example: "-1-2-3-" is trimmed to "1-2-3", split into 1, 2, 3,
                    // and gives "-1-", "-1-2-", "-1-2-3-". A blank org code leaves the array null.
                    String[] orgCodeArr = null;
                    if (StringUtils.isNotBlank(sharefile.getOrgCode())) {
                        // Assumes the org code is wrapped in one leading and one trailing "-"; the
                        // substring drops exactly those two characters.
                        String orgCodeStr = sharefile.getOrgCode().substring(1, sharefile.getOrgCode().length() - 1);
                        String[] strs = orgCodeStr.split("-");
                        orgCodeArr = new String[strs.length];
                        String flag = "";
                        for (int i = 0; i < strs.length; i++) {
                            orgCodeArr[i] = "-" + flag + strs[i] + "-";
                            flag += strs[i] + "-";
                        }
                    }
                    params.put(Elastic.KEY_FILE_LOG.org_code_arr.toString(), orgCodeArr);

                    // Applies the same prefix expansion to each comma-separated apply user. The
                    // set drops prefixes shared by several entries, e.g. "-1-2-" and "-1-3-" both
                    // give "-1-" once.
                    Set<String> set = new HashSet<>();
                    if (StringUtils.isNotBlank(sharefile.getApplyUsers())) {
                        String[] appArr = sharefile.getApplyUsers().split(",");
                        for (String au : appArr) {
                            // Each entry is expected to be wrapped in "-" on both sides, like the
                            // org code.
                            String appUserStr = au.substring(1, au.length() - 1);
                            String[] strs = appUserStr.split("-");
                            String flag = "";
                            for (int i = 0; i < strs.length; i++) {
                                set.add("-" + flag + strs[i] + "-");
                                flag += strs[i] + "-";
                            }
                        }
                    }
                    params.put(Elastic.KEY_FILE_LOG.apply_user_arr.toString(), set.toArray());
                    // Indexes into the tenant-specific report log index.
                    elasticService.indexByMap(Elastic.ESKeyItems.REP_LOG_INDEX.getTenantKey(), params);
                } else {
                    // Turns an unsuccessful disk delete into an exception so it reaches the
                    // warning log below and the Elastic entry is skipped.
                    throw new ISearchException(ResultStatus.FAIL);
                }
            } catch (Exception e) {
                // Errors for one file are logged and the loop moves on to the next match.
                logger.warn("Delete file error: ", e);
            }
        }
        // Returns ok even if some disk deletions or log writes failed.
        return ResultVo.ok();
    }

    /**
     * Finds the row to download for the requested name within the given owner, or returns
     * RPA_SHARE_FILE_NOEXIST. With isLaster true it also considers numbered copies such as
     * "name(2).ext" and picks the most recent candidate; otherwise it uses the exact name. The
     * user filter takes precedence over the process filter, and with neither, rows of any owner
     * match.
     */
    private ResultVo<OapiSharefileV2> getShareFileByFileNameCheck(OapiShareFileDownLoadV2Vo oapiShareFileDownLoadloadV2Vo, User user, Processes processes) {
        OapiSharefileV2 shareFile = null;
        String fileName = oapiShareFileDownLoadloadV2Vo.getFileName();
        Boolean isLast = oapiShareFileDownLoadloadV2Vo.getIsLaster();
        //.前的为文件名
        int indexFileType = fileName.lastIndexOf(".");
        String fileType = "";
        String fileSingleName = "";
        if (indexFileType > 0) {
            //文件类型
            fileType = fileName.substring(indexFileType + 1);
            //文件名  不包含文件类型
            fileSingleName = fileName.substring(0, indexFileType);
        } else {
            fileSingleName = fileName;
        }
        // Only official rows are searched; deleted rows are excluded further down.
        QueryWrapper<OapiSharefileV2> fileQuery = new QueryWrapper<>();
        fileQuery.eq("MAKE_TYPE", "official");
        if (user != null) {
            fileQuery.eq("CREATE_USER_ID", user.getId());
        } else if (processes != null) {
            fileQuery.eq("PROC_CODE", processes.getProcCode());
        }

        String fileNameReg = null;
        // fileNameReg accepts an empty string or a run of "(digits)" groups, so both the exact
        // name and numbered copies pass the later check; "(1)(2)" passes as well.
        if (Boolean.TRUE.equals(isLast)) {
            // 获取(数字)
            fileNameReg = "^(\\(\\d+\\))*$";
            String fileNameHead = fileSingleName;
            String fileTypeFoot = fileType;

            // With an extension, candidates either start with "base(" and end with ").ext", or
            // equal "base.ext" exactly; the stored type must also match.
            if (StringUtils.isNotBlank(fileType)) {
                //查询文件名
                fileQuery.and(wrapper -> {
                    // In MyBatis-Plus likeLeft gives "%value" (ends with) and likeRight gives
                    // "value%" (starts with). The and(...) groups the or so it does not escape the
                    // owner and type filters.
                    QueryWrapper<OapiSharefileV2> wrapper1 = wrapper.likeLeft("file_name", ")." + fileTypeFoot).likeRight("file_name", fileNameHead + "(").or().eq("file_name", fileNameHead + "." + fileTypeFoot);
                });
                // The column name flie_type is used as it stands in the schema.
                fileQuery.eq("flie_type", fileType);
            } else {
                // Without an extension the candidates are "base(...)" or exactly "base", and only
                // rows with a null type qualify.
                fileQuery.and(wrapper -> {
                    QueryWrapper<OapiSharefileV2> wrapper1 = wrapper.likeLeft("file_name", ")").likeRight("file_name", fileNameHead + "(").or().eq("file_name", fileNameHead);
                });
                fileQuery.isNull("flie_type");
            }
        } else {
            // Exact mode needs the full name and the matching type, or a null type when there is
            // no extension.
            if (StringUtils.isBlank(fileType)) {
                fileQuery.eq("file_name", fileName);
                fileQuery.isNull("flie_type");
            } else {
                fileQuery.eq("file_name", fileName);
                fileQuery.eq("flie_type", fileType);
            }
        }
        //伪删除排除
        fileQuery.orderByDesc("last_oper_time");
        // Newest first by last operation time, with rows whose last operation was a robot, web or
        // third-party delete filtered out.
        fileQuery.notIn("LAST_OPER_TYPE", ShareFileLastOperType.ROB_DEL.getValue(), ShareFileLastOperType.WEB_DEL.getValue(), ShareFileLastOperType.THIRD_DEL.getValue());
        List<OapiSharefileV2> fileList = baseMapper.selectList(fileQuery);
        if (null == fileList || fileList.isEmpty()) {
        } else {
            // 获取最新的 不是第一个因为排序的不是根据规则排序
            if (null != fileNameReg) {
                // Keeps the row whose name equals the request exactly; with no break, if several
                // match, the last one in the list (the oldest) is kept.
                OapiSharefileV2 ownerFile = null;
                for (OapiSharefileV2 tmpFile : fileList) {
                    if (fileName.equals(tmpFile.getFileName())) {
                        ownerFile = tmpFile;
                    }
                }

                // Takes the first row in time order whose middle part, between the base name and
                // the extension, passes fileNameReg.
                for (OapiSharefileV2 tmpFile : fileList) {
                    String regStr = "";
                    if (StringUtils.isNotBlank(fileType)) {
                        // The middle is cut from the end of the base name to the row's last dot.
                        // For request "report.xlsx" and row "report(2).xlsx" this gives "(2)"; for
                        // the exact row it gives "".
                        int indexType = tmpFile.getFileName().lastIndexOf(".");
                        regStr = tmpFile.getFileName().substring(fileSingleName.length(), indexType);
                    } else {
                        regStr = tmpFile.getFileName().substring(fileSingleName.length());
                    }
                    // The database LIKE match can let through names like "report(a).xlsx"; the
                    // regex rejects those and keeps scanning.
                    if (Pattern.matches(fileNameReg, regStr)) {
                        shareFile = tmpFile;
                        break;
                    }
                }

                // If the exact-name row is newer than the chosen candidate, it wins instead.
                if (shareFile != null && ownerFile != null && ownerFile.getLastOperTime().after(shareFile.getLastOperTime())) {
                    shareFile = ownerFile;
                }
            } else {
                // 直接拿最新的
                shareFile = fileList.get(0);
            }
        }
        // No candidate at all, or none that passed the regex, is reported as missing.
        if (shareFile == null) {
            return ResultVo.error(ResultStatus.RPA_SHARE_FILE_NOEXIST);
        }
        // A row without a stored path cannot be served, so it counts as missing too.
        if (StringUtils.isBlank(shareFile.getFileAllPath())) {
            return ResultVo.error(ResultStatus.RPA_SHARE_FILE_NOEXIST);
        }
        return ResultVo.ok(shareFile);

    }

    /**
     * Resolves the file through getShareFileByFileNameCheck, writes a THIRD_DOWNLOAD operation log
     * attributed to the calling app, and streams the file from the share root.
     */
    @Override
    public ResponseEntity<Object> shareFileDownload(OapiShareFileDownLoadV2Vo oapiShareFileDownLoadloadV2Vo, User user, Processes processes, ApiOAuthSecurityHandler.TokenAuthenticateVo tokenAuthenticate) {
        ResultVo<OapiSharefileV2> shareFileResult = this.getShareFileByFileNameCheck(oapiShareFileDownLoadloadV2Vo, user, processes);
        // A lookup failure is sent back as a 200 response with a ResultVo body carrying the error
        // code and message, not as an HTTP error status.
        if (shareFileResult.getCode() != 0) {
            return ResponseEntity.ok(new ResultVo(shareFileResult.getCode(), shareFileResult.getMsg()));
        }
        OapiSharefileV2 shareFile = shareFileResult.getResult();
        // The description is the app name followed by a localized message, whose key is built by
        // joining two i18n key fragments.
        String optDesc = tokenAuthenticate.getAppName() + SpringUtils.getMessage(I18nKeyEnums.FILE_OPERATION_LOG_DESC.getKey() + I18nKeyEnums.APPLICATION_DOWNLOAD.getKey());
        rpaFileOptLogService.addOneFileOptLog(shareFile.getId(), tokenAuthenticate.getAppId(), tokenAuthenticate.getAppName(), shareFile.getCurOrgName(), shareFile.getOrgCode(), null, null, ShareFileLastOperType.THIRD_DOWNLOAD.getDesc(), optDesc);
        // Here a File.separator is put between the share root and the stored relative path.
        return DowloadUtil.dowloadLocalFile(fileConfig.getShareFilePath() + File.separator + shareFile.getFileAllPath());
    }

    /**
     * Stores an uploaded file for exactly one owner, either a user or a process, after name, type
     * and content checks. If a live row with the same name already exists for that owner,
     * isOverwrite "yes" replaces it; any other value stores a renamed copy "name(n).ext";
     * otherwise a new row is created. Each branch writes the file, saves the row, triggers
     * ruleService for process files, indexes an Elastic log and adds an operation log; I/O
     * failures in those steps are logged and the method still returns ok.
     */
    @Override
    public ResultVo<Object> shareFileUpload(MultipartFile uploadFile, OapiShareFileUploadV2Vo oapiShareFileUploadV2Vo, ApiOAuthSecurityHandler.TokenAuthenticateVo tokenAuthenticate) {
        Long userId = oapiShareFileUploadV2Vo.getUserId();
        String userName = oapiShareFileUploadV2Vo.getUserName();
        String procCode = oapiShareFileUploadV2Vo.getProcCode();
        String procName = oapiShareFileUploadV2Vo.getProcName();
        User user = null;
        Processes processes = null;

        // All four owner fields empty is rejected as NULL_PARAM.
        if (userId == null && StringUtils.isEmpty(userName) && StringUtils.isEmpty(procCode) && StringUtils.isEmpty(procName)) {
            return ResultVo.error(ResultStatus.NULL_PARAM);
        }
        // True when user fields are absent or process fields are absent, so the body runs only
        // when at most one kind of owner is given. Supplying both falls through to the exception
        // at the end of the method.
        if (userId == null && !StringUtils.isNotBlank(userName) || (!StringUtils.isNotBlank(procCode) && !StringUtils.isNotBlank(procName))) {
            // The user is looked up by id first, then by name as a fallback; a user that was named
            // but not found stops the upload with USER_NOT_EXIT.
            if (userId != null || StringUtils.isNotBlank(userName)) { //用户
                if (userId != null) {
                    user = userMapper.selectById(userId);
                    if (null == user && StringUtils.isNotBlank(userName)) {
                        user = userMapper.getByUserName(userName);
                    }
                } else {
                    user = userMapper.getByUserName(userName);
                }
                if (null == user) {
                    throw new ISearchException(ResultStatus.USER_NOT_EXIT);
                }
            }
            // The process is looked up by code first, then by name, each limited to one row; a
            // process that was named but not found stops the upload with EXT_PROCESS_NOT_FIND.
            if (StringUtils.isNotBlank(procCode) || StringUtils.isNotBlank(procName)) {
                if (StringUtils.isNotBlank(procCode)) {
                    QueryWrapper<Processes> queryWrapperProc = new QueryWrapper<>();
                    queryWrapperProc.eq("PROC_CODE", procCode);
                    queryWrapperProc.last("LIMIT 1");
                    processes = processesMapper.selectOne(queryWrapperProc);
                    if (processes == null && StringUtils.isNotBlank(procName)) {
                        QueryWrapper<Processes> queryWrapperProc1 = new QueryWrapper<>();
                        queryWrapperProc1.eq("PROC_NAME", procName);
                        queryWrapperProc1.last("LIMIT 1");
                        processes = processesMapper.selectOne(queryWrapperProc1);
                    }
                } else {
                    QueryWrapper<Processes> queryWrapperProc = new QueryWrapper<>();
                    queryWrapperProc.eq("PROC_NAME", procName);
                    queryWrapperProc.last("LIMIT 1");
                    processes = processesMapper.selectOne(queryWrapperProc);
                }
                if (null == processes) {
                    throw new ISearchException(ResultStatus.EXT_PROCESS_NOT_FIND);
                }
            }
            // The client-supplied original name becomes the stored name and the file name on disk.
            String fileName = uploadFile.getOriginalFilename();
            if (StringUtils.isBlank(fileName)) {
                throw new ISearchException(ResultStatus.RPA_SHARE_FILE_FILENAME_NULL);
            }
            String fileType = null;
            // As in the download lookup, only a dot after index 0 marks an extension; otherwise
            // fileType stays null.
            int indexFileType = fileName.lastIndexOf(".");
            if (indexFileType > 0) {
                //文件类型
                fileType = fileName.substring(indexFileType + 1);
            }
            // These checks run before the allow-list, so a failure there stops the upload before
            // any disk or database change.
            fileUploadSecureUtil.fileNameCheck(fileName);
            fileUploadSecureUtil.queryBlacklist(fileType);
            try {
                // Inspects the stream against the declared type; an IOException while opening the
                // stream is only logged and the upload continues.
                fileUploadSecureUtil.getFileType(uploadFile.getInputStream(), fileType);
            } catch (IOException e) {
                logger.warn("文件类型校验io异常" + e);
            }

            // Reads the allow-list of upload types from the system config row with conf_key
            // "fileType"; assumes that row exists.
            QueryWrapper<SysConfig> queryWrapper = new QueryWrapper<>();
            queryWrapper.eq("conf_key", "fileType");
            queryWrapper.last("LIMIT 1");
            SysConfig config = sysConfigMapper.selectOne(queryWrapper);
            String conStr = config.getValStr();

            // A blank value or "*" allows every type; otherwise a file with no extension is
            // refused.
            if (StringUtils.isNotBlank(conStr) && !"*".equals(conStr)) {
                if (StringUtils.isBlank(fileType)) {
                    throw new ISearchException(ResultStatus.FILE_TYPE_ERROR);
                }
                // Example: "*.pdf,*.docx" becomes "pdf,docx" and then the list [pdf, docx]; the
                // comparison is exact and case-sensitive, so "PDF" is refused.
                conStr = conStr.replace("*.", "");
                String[] conStrArr = conStr.split(",");
                if (!Arrays.asList(conStrArr).contains(fileType)) {
                    throw new ISearchException(ResultStatus.FILE_TYPE_ERROR);
                }
            }
            // The owner's org supplies the current org name stored on the row; the code below
            // expects this org to exist.
            QueryWrapper<OrgDef> defWrapper = new QueryWrapper<>();
            if (user != null) {
                defWrapper.eq("ORG_CODE", user.getOrgCode());
            } else if (processes != null) {
                defWrapper.eq("ORG_CODE", processes.getOrgCode());
            }
            defWrapper.last("LIMIT 1");
            OrgDef orgDef = orgDefMapper.selectOne(defWrapper);
            String parentDir = null;
            // Layout: <share root>official/user/<userName>/<yyyyMMdd> for users and <share
            // root>official/proc/<procCode>/<yyyyMMdd> for processes, so each day's uploads get
            // their own folder.
            if (user != null) {
                parentDir = fileConfig.getShareFilePath() + "official/user" + File.separator + user.getUserName() + File.separator + DateUtils.formatDate(DateUtils.getNow(), "yyyyMMdd");
            } else {
                parentDir = fileConfig.getShareFilePath() + "official/proc" + File.separator + processes.getProcCode() + File.separator + DateUtils.formatDate(DateUtils.getNow(), "yyyyMMdd");
            }
            //判断目标文件所在目录是否存在
            File dir = new File(parentDir);
            // Creates the dated folder on first use; mkdirs also creates any missing parents.
            if (!dir.exists() || !dir.isDirectory()) {
                dir.mkdirs();
            }

            // A file name that contains path separators can place dest below parentDir, so its own
            // parent is created as well.
            File dest = new File(parentDir + File.separator + fileName);
            if (!dest.getParentFile().exists() || !dest.getParentFile().isDirectory()) {
                dest.getParentFile().mkdirs();
            }
            OapiSharefileV2 shareFile = new OapiSharefileV2();
            // Stores the path relative to the share root by removing the root prefix. Example:
            // root "/data/share/" and a full path "/data/share/official/user/u1/20240101/a.txt"
            // leave "official/user/u1/20240101/a.txt".
            shareFile.setFileAllPath((parentDir + File.separator + fileName).replace(fileConfig.getShareFilePath(), ""));
            shareFile.setCreateTime(new Timestamp(Calendar.getInstance().getTimeInMillis()));
            shareFile.setModifyTime(new Timestamp(Calendar.getInstance().getTimeInMillis()));
            shareFile.setFlieType(fileType);
            shareFile.setFileSize(uploadFile.getSize());
            // lastOperTime is what the download lookup sorts on to find the newest version.
            shareFile.setLastOperTime(new Date());
            shareFile.setMakeType("official");
            shareFile.setAppName(tokenAuthenticate.getAppName());
            // Only the resolved owner kind is recorded: user id and name, or process code and
            // name, plus that owner's org code.
            if (user != null) {
                shareFile.setCreateUserId(user.getId());
                shareFile.setCreateUserName(user.getUserName());
                shareFile.setOrgCode(user.getOrgCode());
            } else if (processes != null) {
                shareFile.setProcCode(processes.getProcCode());
                shareFile.setProcName(processes.getProcName());
                shareFile.setOrgCode(processes.getOrgCode());
            }
            //是否第三方来源 文件
            shareFile.setIsThird(1);
            // Uses orgDef without a null check, so the org lookup above must find a row.
            shareFile.setCurOrgName(orgDef.getCurName());

            // 设置上传文件名
            int indexFileName = fileName.lastIndexOf('/');
            // Only the part after the last "/" is kept as the stored name; the duplicate check
            // below and the disk path still use the full fileName.
            if (indexFileName > 0) {
                String fileDirName = fileName.substring(indexFileName + 1);
                shareFile.setFileName(fileDirName);
            } else {
                shareFile.setFileName(fileName);
            }
            // 判断 流程或者用户 是否存在该文件
            OapiSharefileV2 dbShareFile = getShareFileByFileName(user, processes, fileName);
            // 不存在则直接新增
            if (dbShareFile == null) {
                // 直接保存
                try {
                    // Reached when getShareFileByFileName found no live official row with this
                    // exact name for the owner, so a new row is created.
                    InputStream ins = uploadFile.getInputStream();
                    // The file is written before the row is saved, so a failed write leaves no row
                    // behind.
                    FileUtils.copyInputStreamToFile(ins, dest);
                    shareFile.setLastOperType(ShareFileLastOperType.THIRD_CREATE.getValue());
                    // After save the generated id is set on shareFile, which putFile and the
                    // operation log rely on.
                    this.save(shareFile);
                    // Only process-owned files are passed to ruleService.putFile.
                    if (StringUtils.isNoneBlank(shareFile.getProcCode())) {
                        ruleService.putFile(shareFile.getId(), true);
                    }
                    // Elastic log document for the creation, tagged THIRD_CREATE; user name and
                    // alias are included only for user-owned files.
                    Map<String, Object> params = new HashMap<>();
                    params.put(Elastic.KEY_FILE_LOG.log_type.toString(), Elastic.LOG_TYPE.fileOpt.toString());
                    params.put(Elastic.KEY_FILE_LOG.file_name.toString(), shareFile.getFileName());
                    params.put(Elastic.KEY_FILE_LOG.org_code.toString(), shareFile.getOrgCode());
                    if (user != null) {
                        params.put(Elastic.KEY_FILE_LOG.user_name.toString(), user.getUserName());
                        params.put(Elastic.KEY_FILE_LOG.user_alias.toString(), user.getUserAlias());
                    }
                    params.put(Elastic.KEY_FILE_LOG.proc_name.toString(), shareFile.getProcName());
                    if (null != orgDef) {
                        params.put(Elastic.KEY_FILE_LOG.cur_org_name.toString(), orgDef.getCurName());
                    }
                    params.put(Elastic.KEY_FILE_LOG.file_size.toString(), shareFile.getFileSize());
                    params.put(Elastic.KEY_FILE_LOG.oper_type.toString(), ShareFileLastOperType.THIRD_CREATE.getValue());
                    params.put(Elastic.KEY_FILE_LOG.oper_type_desc.toString(), ShareFileLastOperType.THIRD_CREATE.getDesc());
                    params.put(Elastic.KEY_FILE_LOG.oper_time.toString(), DateUtils.esDateStr(new Date()));
                    // Same org-code prefix expansion as in delete: "-1-2-" gives "-1-" and
                    // "-1-2-".
                    String[] orgCodeArr = null;
                    if (StringUtils.isNotBlank(shareFile.getOrgCode())) {
                        String orgCodeStr = shareFile.getOrgCode().substring(1, shareFile.getOrgCode().length() - 1);
                        String[] strs = orgCodeStr.split("-");
                        orgCodeArr = new String[strs.length];
                        String flag = "";
                        for (int i = 0; i < strs.length; i++) {
                            orgCodeArr[i] = "-" + flag + strs[i] + "-";
                            flag += strs[i] + "-";
                        }
                    }
                    params.put(Elastic.KEY_FILE_LOG.org_code_arr.toString(), orgCodeArr);

                    // A freshly built row has no apply users set in this method, so this set is
                    // normally left empty.
                    Set<String> set = new HashSet<>();
                    if (StringUtils.isNotBlank(shareFile.getApplyUsers())) {
                        String[] appArr = shareFile.getApplyUsers().split(",");
                        for (String au : appArr) {
                            String appUserStr = au.substring(1, au.length() - 1);
                            String[] strs = appUserStr.split("-");
                            String flag = "";
                            for (int i = 0; i < strs.length; i++) {
                                set.add("-" + flag + strs[i] + "-");
                                flag += strs[i] + "-";
                            }
                        }
                    }
                    params.put(Elastic.KEY_FILE_LOG.apply_user_arr.toString(), set.toArray());
                    elasticService.indexByMap(Elastic.ESKeyItems.REP_LOG_INDEX.getTenantKey(), params);
                    // The log description depends on the owner kind; for a process it also names
                    // the process between two localized fragments.
                    String optDesc = null;
                    if (shareFile.getCreateUserId() != null) {
                        optDesc = tokenAuthenticate.getAppName() + SpringUtils.getMessage(I18nKeyEnums.FILE_OPERATION_LOG_DESC.getKey() + I18nKeyEnums.APPLICATION_UPLOAD.getKey());
                    } else if (StringUtils.isNotBlank(shareFile.getProcCode())) {
                        optDesc = tokenAuthenticate.getAppName() + SpringUtils.getMessage(I18nKeyEnums.FILE_OPERATION_LOG_DESC.getKey() + I18nKeyEnums.APPLICATION_UPLOAD_BELONGS_TO.getKey()) + shareFile.getProcName() + SpringUtils.getMessage(I18nKeyEnums.FILE_OPERATION_LOG_DESC.getKey() + I18nKeyEnums.PROCESS.getKey());
                    }
                    // The operation log is attributed to the row's creating user, which is null
                    // for process-owned uploads.
                    rpaFileOptLogService.addOneFileOptLog(shareFile.getId(), shareFile.getCreateUserId(), shareFile.getCreateUserName(), shareFile.getCurOrgName(), shareFile.getOrgCode(), shareFile.getAgentAlias(), shareFile.getProcName(), ShareFileLastOperType.THIRD_CREATE.getDesc(), optDesc);
                } catch (Exception e) {
                    // Any failure in writing, saving or logging is swallowed here, and the caller
                    // still gets ok.
                    logger.warn("文件上传失败！ {}", e);
                }
                return ResultVo.ok();
            }
            // Same name already exists: unless overwrite is explicitly "yes", the upload is kept
            // as a new renamed copy beside the existing file.
            if (!"yes".equals(oapiShareFileUploadV2Vo.getIsOverwrite())) {
                // 重命名
                // 文件的名字按照同名规则定义
                fileName = renameFile(fileName, shareFile.getCreateUserId(), shareFile.getProcCode(), "official");
                // The copy is written into the same dated folder under the new name.
                File dest1 = new File(parentDir + File.separator + fileName);
                if (!dest1.getParentFile().exists() || !dest1.getParentFile().isDirectory()) {
                    dest1.getParentFile().mkdirs();
                }
                // The stored path is rebuilt from the new name so the row points at the renamed
                // file.
                shareFile.setFileName(fileName);
                shareFile.setLastOperType(ShareFileLastOperType.THIRD_CREATE.getValue());
                shareFile.setFileAllPath((parentDir + File.separator + fileName).replace(fileConfig.getShareFilePath(), ""));
                shareFile.setModifyTime(DateUtils.getTimestamp());
                shareFile.setFlieType(fileType);
                shareFile.setFileSize(uploadFile.getSize());
                shareFile.setLastOperTime(DateUtils.getTimestamp());
                shareFile.setCreateUserName(shareFile.getCreateUserName());
                shareFile.setCreateUserId(shareFile.getCreateUserId());
                shareFile.setMakeType("official");
                shareFile.setProcCode(shareFile.getProcCode());
                shareFile.setProcName(shareFile.getProcName());
                try {
                    InputStream ins = uploadFile.getInputStream();
                    FileUtils.copyInputStreamToFile(ins, dest1);
                    // shareFile was built fresh and has no id, so save inserts a second row rather
                    // than touching the existing one.
                    super.save(shareFile);
                    if (StringUtils.isNoneBlank(shareFile.getProcCode())) {
                        ruleService.putFile(shareFile.getId(), true);
                    }
                    //es
                    Map<String, Object> params = new HashMap<>();
                    params.put(Elastic.KEY_FILE_LOG.log_type.toString(), Elastic.LOG_TYPE.fileOpt.toString());
                    // Unlike the other branches, this Elastic entry takes its name, description,
                    // process and apply users from the existing row, and its operation type is
                    // ROB_COVER.
                    params.put(Elastic.KEY_FILE_LOG.file_name.toString(), dbShareFile.getFileName());
                    params.put(Elastic.KEY_FILE_LOG.file_desc.toString(), dbShareFile.getFileDesc());
                    params.put(Elastic.KEY_FILE_LOG.org_code.toString(), shareFile.getOrgCode());
                    if (null != orgDef) {
                        params.put(Elastic.KEY_FILE_LOG.cur_org_name.toString(), orgDef.getCurName());
                    }
                    params.put(Elastic.KEY_FILE_LOG.file_size.toString(), shareFile.getFileSize());
                    // The operation log below records THIRD_CREATE for the same upload.
                    params.put(Elastic.KEY_FILE_LOG.oper_type.toString(), ShareFileLastOperType.ROB_COVER.getValue());
                    params.put(Elastic.KEY_FILE_LOG.oper_type_desc.toString(), ShareFileLastOperType.ROB_COVER.getDesc());
                    params.put(Elastic.KEY_FILE_LOG.oper_time.toString(), DateUtils.esDateStr(new Date()));
                    params.put(Elastic.KEY_FILE_LOG.proc_name.toString(), dbShareFile.getProcName());
                    params.put(Elastic.KEY_FILE_LOG.user_name.toString(), shareFile.getCreateUserName());
                    params.put(Elastic.KEY_FILE_LOG.user_alias.toString(), shareFile.getCreateUserName());
                    params.put(Elastic.KEY_FILE_LOG.agent_alias.toString(), dbShareFile.getAgentAlias());
                    String[] orgCodeArr = null;
                    if (StringUtils.isNotBlank(shareFile.getOrgCode())) {
                        String orgCodeStr = shareFile.getOrgCode().substring(1, shareFile.getOrgCode().length() - 1);
                        String[] strs = orgCodeStr.split("-");
                        orgCodeArr = new String[strs.length];
                        String flag = "";
                        for (int i = 0; i < strs.length; i++) {
                            orgCodeArr[i] = "-" + flag + strs[i] + "-";
                            flag += strs[i] + "-";
                        }
                    }
                    params.put(Elastic.KEY_FILE_LOG.org_code_arr.toString(), orgCodeArr);

                    Set<String> set = new HashSet<>();
                    // Apply users come from the existing row, expanded into prefixes as above.
                    if (StringUtils.isNotBlank(dbShareFile.getApplyUsers())) {
                        String[] appArr = dbShareFile.getApplyUsers().split(",");
                        for (String au : appArr) {
                            String appUserStr = au.substring(1, au.length() - 1);
                            String[] strs = appUserStr.split("-");
                            String flag = "";
                            for (int i = 0; i < strs.length; i++) {
                                set.add("-" + flag + strs[i] + "-");
                                flag += strs[i] + "-";
                            }
                        }
                    }
                    params.put(Elastic.KEY_FILE_LOG.apply_user_arr.toString(), set.toArray());
                    elasticService.indexByMap(Elastic.ESKeyItems.REP_LOG_INDEX.getTenantKey(), params);
                    String optDesc = null;
                    if (shareFile.getCreateUserId() != null) {
                        optDesc = tokenAuthenticate.getAppName() + SpringUtils.getMessage(I18nKeyEnums.FILE_OPERATION_LOG_DESC.getKey() + I18nKeyEnums.APPLICATION_UPLOAD.getKey());
                    } else if (StringUtils.isNotBlank(shareFile.getProcCode())) {
                        optDesc = tokenAuthenticate.getAppName() + SpringUtils.getMessage(I18nKeyEnums.FILE_OPERATION_LOG_DESC.getKey() + I18nKeyEnums.APPLICATION_UPLOAD_BELONGS_TO.getKey()) + shareFile.getProcName() + SpringUtils.getMessage(I18nKeyEnums.FILE_OPERATION_LOG_DESC.getKey() + I18nKeyEnums.PROCESS.getKey());
                    }
                    // The operation log uses the new row's id, so it refers to the renamed copy.
                    rpaFileOptLogService.addOneFileOptLog(shareFile.getId(), shareFile.getCreateUserId(), shareFile.getCreateUserName(), shareFile.getCurOrgName(), shareFile.getOrgCode(), shareFile.getAgentAlias(), shareFile.getProcName(), ShareFileLastOperType.THIRD_CREATE.getDesc(), optDesc);
                } catch (IOException e) {
                    logger.warn("创建文件副本失败！ {}", e);
                }
                // Only an IOException is caught in this branch; other exceptions propagate and
                // roll back the transaction.
                return ResultVo.ok();
            } else {
                // Overwrite: the existing row takes on the new owner, org, size, type and times
                // and is marked THIRD_COVER, keeping its own id and file name.
                dbShareFile.setCreateUserId(shareFile.getCreateUserId());
                dbShareFile.setCreateUserName(shareFile.getCreateUserName());
                dbShareFile.setOrgCode(shareFile.getOrgCode());
                dbShareFile.setCurOrgName(orgDef.getCurName());
                dbShareFile.setLastOperType(ShareFileLastOperType.THIRD_COVER.getValue());
                // The path is rebuilt under today's folder, so an older file kept in an earlier
                // dated folder is no longer referenced by the row.
                dbShareFile.setFileAllPath((parentDir + File.separator + fileName).replace(fileConfig.getShareFilePath(), ""));
                dbShareFile.setModifyTime(new Timestamp(Calendar.getInstance().getTimeInMillis()));
                dbShareFile.setFlieType(fileType);
                dbShareFile.setFileSize(uploadFile.getSize());
                dbShareFile.setLastOperTime(new Date());
                dbShareFile.setAppName(tokenAuthenticate.getAppName());
                try {
                    InputStream ins = uploadFile.getInputStream();
                    // Writes over dest, which replaces a file of the same name uploaded earlier
                    // the same day.
                    FileUtils.copyInputStreamToFile(ins, dest);
                    // Updates the existing row in place by its id.
                    super.updateById(dbShareFile);
                    // For rows tied to a job, updateJobFileNum is called with the job number
                    // first, then JOB_NO is cleared.
                    if (StringUtils.isNotBlank(dbShareFile.getJobNo())) {
                        this.updateJobFileNum(dbShareFile.getJobNo(), null);
                        // A separate UpdateWrapper is used because a plain updateById does not
                        // write the null, so JOB_NO is set to null explicitly by id.
                        UpdateWrapper<OapiSharefileV2> updateWrapperDb = new UpdateWrapper<>();
                        updateWrapperDb.eq("id", dbShareFile.getId());
                        updateWrapperDb.set("JOB_NO", null);
                        oapiSharefileV2Mapper.update(null, updateWrapperDb);
                    }
                    // Process-owned files are passed to ruleService again after the overwrite.
                    if (StringUtils.isNoneBlank(dbShareFile.getProcCode())) {
                        ruleService.putFile(dbShareFile.getId(), true);
                    }
                    //es
                    Map<String, Object> params = new HashMap<>();
                    params.put(Elastic.KEY_FILE_LOG.log_type.toString(), Elastic.LOG_TYPE.fileOpt.toString());
                    params.put(Elastic.KEY_FILE_LOG.file_name.toString(), dbShareFile.getFileName());
                    params.put(Elastic.KEY_FILE_LOG.org_code.toString(), shareFile.getOrgCode());
                    if (null != orgDef) {
                        params.put(Elastic.KEY_FILE_LOG.cur_org_name.toString(), orgDef.getCurName());
                    }
                    params.put(Elastic.KEY_FILE_LOG.file_size.toString(), shareFile.getFileSize());
                    // The Elastic entry is tagged THIRD_COVER, using the existing row's name and
                    // process with the new size and owner.
                    params.put(Elastic.KEY_FILE_LOG.oper_type.toString(), ShareFileLastOperType.THIRD_COVER.getValue());
                    params.put(Elastic.KEY_FILE_LOG.oper_type_desc.toString(), ShareFileLastOperType.THIRD_COVER.getDesc());
                    params.put(Elastic.KEY_FILE_LOG.oper_time.toString(), DateUtils.esDateStr(new Date()));
                    params.put(Elastic.KEY_FILE_LOG.proc_name.toString(), dbShareFile.getProcName());
                    params.put(Elastic.KEY_FILE_LOG.user_name.toString(), shareFile.getCreateUserName());
                    params.put(Elastic.KEY_FILE_LOG.user_alias.toString(), shareFile.getCreateUserName());
                    String[] orgCodeArr = null;
                    if (StringUtils.isNotBlank(shareFile.getOrgCode())) {
                        String orgCodeStr = shareFile.getOrgCode().substring(1, shareFile.getOrgCode().length() - 1);
                        String[] strs = orgCodeStr.split("-");
                        orgCodeArr = new String[strs.length];
                        String flag = "";
                        for (int i = 0; i < strs.length; i++) {
                            orgCodeArr[i] = "-" + flag + strs[i] + "-";
                            flag += strs[i] + "-";
                        }
                    }
                    params.put(Elastic.KEY_FILE_LOG.org_code_arr.toString(), orgCodeArr);
                    Set<String> set = new HashSet<>();
                    if (StringUtils.isNotBlank(dbShareFile.getApplyUsers())) {
                        String[] appArr = dbShareFile.getApplyUsers().split(",");
                        for (String au : appArr) {
                            String appUserStr = au.substring(1, au.length() - 1);
                            String[] strs = appUserStr.split("-");
                            String flag = "";
                            for (int i = 0; i < strs.length; i++) {
                                set.add("-" + flag + strs[i] + "-");
                                flag += strs[i] + "-";
                            }
                        }
                    }
                    params.put(Elastic.KEY_FILE_LOG.apply_user_arr.toString(), set.toArray());
                    elasticService.indexByMap(Elastic.ESKeyItems.REP_LOG_INDEX.getTenantKey(), params);
                    // Cover uploads use the cover-specific localized descriptions for users and
                    // processes.
                    String optDesc = null;
                    if (shareFile.getCreateUserId() != null) {
                        optDesc = tokenAuthenticate.getAppName() + SpringUtils.getMessage(I18nKeyEnums.FILE_OPERATION_LOG_DESC.getKey() + I18nKeyEnums.APPLICATIONS_COVER_UPLOAD.getKey());
                    } else if (StringUtils.isNotBlank(shareFile.getProcCode())) {
                        optDesc = tokenAuthenticate.getAppName() + SpringUtils.getMessage(I18nKeyEnums.FILE_OPERATION_LOG_DESC.getKey() + I18nKeyEnums.UPLOAD_APPLICATION_COVERAGE_BELONGSTO.getKey()) + shareFile.getProcName() + SpringUtils.getMessage(I18nKeyEnums.FILE_OPERATION_LOG_DESC.getKey() + I18nKeyEnums.PROCESS.getKey());
                    }
                    // The operation log refers to the overwritten row's id and its updated owner
                    // fields.
                    rpaFileOptLogService.addOneFileOptLog(dbShareFile.getId(), dbShareFile.getCreateUserId(), dbShareFile.getCreateUserName(), dbShareFile.getCurOrgName(), dbShareFile.getOrgCode(), dbShareFile.getAgentAlias(), dbShareFile.getProcName(), ShareFileLastOperType.THIRD_COVER.getDesc(), optDesc);
                } catch (IOException e) {
                    logger.warn("文件覆盖失败！ {}", e);
                }
                return ResultVo.ok();
            }
        }
        // Reached only when both user and process details were supplied.
        throw new ISearchException("只能有用户或者流程信息");
    }

    /**
     * Returns the first live official row with this exact name for the owner, or null. With no
     * owner, rows of any owner match, and with several matches the database's row order decides.
     */
    private OapiSharefileV2 getShareFileByFileName(User user, Processes processes, String fileName) {
        QueryWrapper<OapiSharefileV2> wrapper = new QueryWrapper<>();
        wrapper.eq("MAKE_TYPE", "official");
        wrapper.eq("FILE_NAME", fileName);
        if (user != null) {
            wrapper.eq("CREATE_USER_ID", user.getId());
        } else if (processes != null) {
            wrapper.eq("PROC_CODE", processes.getProcCode());
        }
        // Excludes rows whose last operation was any of the three delete types.
        wrapper.notIn("LAST_OPER_TYPE", ShareFileLastOperType.ROB_DEL.getValue(), ShareFileLastOperType.WEB_DEL.getValue(), ShareFileLastOperType.THIRD_DEL.getValue());
        List<OapiSharefileV2> shareFiles = baseMapper.selectList(wrapper);
        OapiSharefileV2 shareFile = null;
        if (!CollectionUtils.isEmpty(shareFiles)) {
            shareFile = shareFiles.get(0);
        }
        return shareFile;
    }

    /**
     * 文件重命名
     *
     * @param fileOrgName 原始的文件名称
     * @param userId      所属用户Id
     * @param ProcCode    所属流程
     */
    public String renameFile(String fileOrgName, Long userId, String ProcCode, String makeType) {
        // Splits the name at its last dot after index 0, as in the other methods, into the base
        // name and the extension.
        int indexFileType = fileOrgName.lastIndexOf(".");
        String fileType = "";
        String fileSingleName = "";
        String fileName = null;
        if (indexFileType > 0) {
            //文件名  不包含文件类型
            fileSingleName = fileOrgName.substring(0, indexFileType);
            //文件类型
            fileType = fileOrgName.substring(indexFileType + 1);
        } else {
            fileSingleName = fileOrgName;
        }
        List<Long> numList = new ArrayList<>();
        QueryWrapper<OapiSharefileV2> wrapperDev = new QueryWrapper<>();
        // When userId is null the process code is used instead, so callers pass exactly one owner.
        wrapperDev.eq("MAKE_TYPE", makeType);
        if (userId != null) {
            wrapperDev.eq("CREATE_USER_ID", userId);
        } else {
            wrapperDev.eq("PROC_CODE", ProcCode);
        }
        // The LIKE filters ("base(%" and "%).ext") only narrow the rows; the exact number check is
        // done in Java below.
        wrapperDev.likeRight("FILE_NAME", fileSingleName + "(");
        String ext = StringUtils.isBlank(fileType) ? "" : "." + fileType;
        // With no extension the suffix is just ")", so "a(2)" matches but "a(2).txt" does not.
        wrapperDev.likeLeft("FILE_NAME", ")" + ext);
        // Deleted copies are ignored, so their numbers can be reused.
        wrapperDev.notIn("LAST_OPER_TYPE", ShareFileLastOperType.WEB_DEL.getValue(), ShareFileLastOperType.THIRD_DEL.getValue(), ShareFileLastOperType.ROB_DEL.getValue());
        List<OapiSharefileV2> shareFileList = oapiSharefileV2Mapper.selectList(wrapperDev);
        List<OapiSharefileV2> filterList = new ArrayList<>();
        for (OapiSharefileV2 tf : shareFileList) {
            String tfName = tf.getFileName();
            String head = fileSingleName + "(";
            String foot = ")" + ext;
            // The length check ensures head and foot do not overlap, e.g. "a().txt" leaves an
            // empty middle that the digit check then rejects.
            if (tfName.length() >= head.length() + foot.length() && tfName.startsWith(head) && tfName.endsWith(foot)) {
                // The middle between "base(" and ")ext" must be all digits, so "a(x).txt" is
                // skipped while "a(01).txt" is read as 1.
                String numStr = tfName.substring(head.length(), tfName.length() - foot.length());
                Pattern pattern = Pattern.compile("[0-9]+");
                if (pattern.matcher(numStr).matches()) {
                    numList.add(Long.valueOf(numStr));
                    filterList.add(tf);
                }
            }
        }
        // Example: existing "a(1).txt" and "a(3).txt" give numbers [1, 3]; 1 is taken, so the loop
        // stops at 2 and the result is "a(2).txt".
        if (!filterList.isEmpty()) {
            Collections.sort(numList);
            // Counting starts at 1, so the returned name never has a suffix of 0.
            Long newNum = 1L;
            // 从1开始获取第一个未被占用的序号
            while (numList.contains(newNum)) {
                newNum++;
            }
            fileName = fileSingleName + "(" + newNum + ")" + ext;
            return fileName;
        } else {
            // With no numbered copies the first copy is "(1)", e.g. "a.txt" becomes "a(1).txt" and
            // "a" becomes "a(1)".
            fileName = fileSingleName + "(1)" + ext;
            return fileName;
        }


    }
}
