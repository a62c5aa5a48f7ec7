/*
 * Serves the agent-facing shared-file API: uploading a file, listing files page by page, deleting
 * by name, fetching one file and fetching a batch. Each public method first works out an access
 * scope from the token and the request. The scope is a make type ("test" or "official") plus one
 * owner key: process code, creator id or creator name. That scope then filters ShareFileV2
 * records. Upload runs its side effects in a fixed order: database record, operation log, disk
 * write, forwarding queue, ES log, job file counts, tags. The disk, ES, job and tag helpers come
 * from the AbsShareFileService base class, and every public call runs under the class-level
 * @Transactional.
 */
package com.calvizo.api.apitwo.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.UpdateWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.calvizo.api.apitwo.mapper.ShareFileV2Mapper;
import com.calvizo.api.apitwo.model.ShareFileV2;
import com.calvizo.api.apitwo.model.vo.ShareFileAddV2;
import com.calvizo.api.apitwo.model.vo.ShareFileBatchDownV2;
import com.calvizo.api.apitwo.model.vo.ShareFileDelV2;
import com.calvizo.api.apitwo.model.vo.ShareFileInfoV2;
import com.calvizo.api.apitwo.model.vo.ShareFileQueryV2;
import com.calvizo.api.apitwo.model.vo.ShareFileSimpleDownV2;
import com.calvizo.api.apitwo.service.ShareFileV2Service;
import com.calvizo.common.ResultStatus;
import com.calvizo.common.base.query.PageResult;
import com.calvizo.common.base.sys.license.LicenseCache;
import com.calvizo.common.enums.ShareFileLastOperType;
import com.calvizo.common.exception.ISearchException;
import com.calvizo.common.interceptor.security.ApiOAuthSecurityHandler.TokenAuthenticateVo;
import com.calvizo.common.util.DateUtils;
import com.calvizo.common.util.FileUploadSecureUtil;
import com.calvizo.common.util.SpringUtils;
import com.calvizo.config.FileConfig;
import com.calvizo.config.i18n.I18nKeyEnums;
import com.calvizo.owner.service.RuleService;
import com.calvizo.rpa.mapper.ProcessesMapper;
import com.calvizo.rpa.mapper.RpaJobMapper;
import com.calvizo.rpa.model.Processes;
import com.calvizo.rpa.model.RpaJob;
import com.calvizo.rpa.service.RpaFileOptLogService;
import com.calvizo.rpa.service.impl.AbsShareFileService;
import com.calvizo.sauth.mapper.OrgDefMapper;
import com.calvizo.sauth.mapper.UserMapper;
import com.calvizo.sauth.model.Menu;
import com.calvizo.sauth.model.OrgDef;
import com.calvizo.sauth.model.User;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.multipart.MultipartFile;

/**
 * 共享文件实现层
 *
 */


@Transactional
@Service
public class ShareFileV2ServiceImpl extends AbsShareFileService<ShareFileV2Mapper, ShareFileV2> implements ShareFileV2Service {

    /**
     * Used only to log an IO failure during the content-type check; every other method logs
     * through the inherited log.
     */
    private Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * Supplies the share-file root directory. Upload strips it from the stored path, and upload
     * and delete put it back in front to locate the file on disk.
     */
    @Autowired
    private FileConfig fileConfig;
    /**
     * Resolves the owning user of a nobody-robot file, either by id (process owner) or by user
     * name (taken from the job).
     */
    @Autowired
    private UserMapper userMapper;
    /**
     * Maps a user's org code to the org's current name, which is stored on the file and on the
     * operator info.
     */
    @Autowired
    private OrgDefMapper orgDefMapper;
    /**
     * Loads a job by its JOB_NO. The job's type decides the file owner, and the job is later used
     * to adjust file counts.
     */
    @Autowired
    private RpaJobMapper rpaJobMapper;

    @Resource
    private ShareFileV2Mapper shareFileV2Mapper;

    @Autowired
    @Lazy
    private RuleService ruleService;

    /**
     * Counts processes by code so that a "proc" upload is refused when its process does not exist.
     */
    @Autowired
    private ProcessesMapper processesMapper;

    /**
     * Runs the file-name check, the extension blacklist and the content-versus-extension check
     * during upload.
     */
    @Resource
    private FileUploadSecureUtil fileUploadSecureUtil;

    /**
     * Writes one operation-log entry per upload, attributed to the resolved operator.
     */
    @Resource
    private RpaFileOptLogService rpaFileOptLogService;

    /**
     * Reports the platform type. On any platform other than "factory", every method forces the
     * make type to "official".
     */
    @Resource
    private LicenseCache licenseCache;

    /**
     * Validates the request, builds a ShareFileV2 whose owner comes from the agent type, robot
     * type and upload type, and runs the file checks. It then inserts a new record, or covers an
     * existing one when isOverwrite is "yes". After that it logs the operation, writes the bytes
     * to disk, queues process files for forwarding, and updates the ES log, job file counts and
     * tags. Any validation failure throws an ISearchException before the record is saved.
     */
    @Override
    public void uploadFile(TokenAuthenticateVo tokenAuthenticate, ShareFileAddV2 uploadVo, MultipartFile uploadFile) {
        // Set here but applied only at the override before the path is built, so the branches
        // below can pick "test" and still be turned into "official".
        boolean flag = false;
        if (!licenseCache.findPlatFormType().equals("factory")) {
            flag = true;
        }
        ShareFileV2 shareFile = new ShareFileV2();
        // Copy of the token used as the operator record. For nobody robots it is overwritten with
        // the resolved owner, while tokenAuthenticate itself keeps the caller's agent type and
        // process name for later use.
        TokenAuthenticateVo realOperInfos = (TokenAuthenticateVo) tokenAuthenticate.clone();
        //设置文件大小
        shareFile.setFileSize(uploadFile.getSize());
        //校验上传类型
        String upType = uploadVo.getUpType();
        // Only "user" and "proc" are accepted, and the value is checked before any database
        // access. Null or any other value is rejected.
        if (!"user".equals(upType) && !"proc".equals(upType)) {
            throw new ISearchException(ResultStatus.SHARE_FILE_UPTYPE_ERROR);
        }
        //设置文件描述
        String fileDesc = uploadVo.getFileDesc();
        // A description may be blank or up to 200 characters; it is stored as given.
        if (StringUtils.isNotBlank(fileDesc) && fileDesc.length() > 200) {
            throw new ISearchException(ResultStatus.SHARE_FILE_DESC_LEN);
        }
        shareFile.setFileDesc(fileDesc);
        //设置文件标签
        String fileTag = uploadVo.getFileTag();
        // Only the ends are trimmed before the 500-character check. split drops trailing empty
        // strings, so "a,b,c,d,e,f" gives 6 tags and fails, while "a,b,c,d,e,," gives 5 and
        // passes.
        if (StringUtils.isNotBlank(fileTag)) {
            fileTag = fileTag.trim();
            if (fileTag.length() > 500) {
                throw new ISearchException(ResultStatus.SHARE_FILE_TAG_LEN);
            }
            String[] fileTags = fileTag.split(",");
            if (fileTags.length > 5) {
                throw new ISearchException(ResultStatus.SHARE_FILE_TAG_NUM);
            }
            shareFile.setFileTag(fileTag);
        }
        //设置agent类型
        shareFile.setAgentType(tokenAuthenticate.getAgentType());
        // The agent identity is copied straight from the token. Files uploaded here are always
        // marked as not third-party, with create type 0.
        shareFile.setAgentNo(tokenAuthenticate.getAgentNo());
        shareFile.setAgentAlias(tokenAuthenticate.getAgentAlias());
        shareFile.setIsThird(false);
        shareFile.setFileCreateType(0);
        //设置作业信息
        QueryWrapper<RpaJob> jobQuery = new QueryWrapper<>();
        // Takes the first job whose JOB_NO matches the request. If none matches, job stays null,
        // the file carries no job number or schedule name, and the owner falls back to the process
        // owner in the nobody branch.
        jobQuery.eq("JOB_NO", uploadVo.getJobNo());
        List<RpaJob> jobList = rpaJobMapper.selectList(jobQuery);
        RpaJob job = null;
        if (null != jobList && !jobList.isEmpty()) {
            job = jobList.get(0);
        }
        if (null != job) {
            shareFile.setJobNo(job.getJobNo());
            shareFile.setSchName(job.getSchName());
        }
        //创建者和归属信息的设置
        if ("robot".equals(tokenAuthenticate.getAgentType()) || "scenes".equals(tokenAuthenticate.getAgentType())) {
            boolean isUser = false;
            if ("user".equals(upType)) {
                isUser = true;
            } else if ("proc".equals(upType)) {
                shareFile.setProcCode(tokenAuthenticate.getProcCode());
                shareFile.setProcName(tokenAuthenticate.getProcName());
                shareFile.setOrgCode(tokenAuthenticate.getProcOrgCode());
                shareFile.setCurOrgName(tokenAuthenticate.getProcCurOrgName());
            }
            // A test robot takes the user from the token. The make type is "test" only when the
            // caller's identity passes Menu.hasDeveloper; otherwise it is "official".
            if ("test".equals(tokenAuthenticate.getRobotType())) {
                if (isUser) {
                    shareFile.setCreateUserId(tokenAuthenticate.getUserId());
                    shareFile.setCreateUserName(tokenAuthenticate.getUserName());
                    shareFile.setOrgCode(tokenAuthenticate.getUserOrgCode());
                    shareFile.setCurOrgName(tokenAuthenticate.getUserCurOrgName());
                }
                if (Menu.hasDeveloper(tokenAuthenticate.getIdentity())) {
                    shareFile.setMakeType("test");
                } else {
                    shareFile.setMakeType("official");
                }
            } else if ("nobody".equals(tokenAuthenticate.getRobotType())) {
                shareFile.setMakeType("official");
                User tmpUser = null;
                OrgDef tmpOrg = null;
                if (isUser) {
                    Long tmpUserId = null;
                    String tmpUserName = null;
                    ResultStatus status = null;
                    // Owner choice, traced: with no job, or with a job of type "plan", the process
                    // owner's id from the token is used. With any other job type, the job type
                    // string is looked up as a user name. The error status is chosen to match
                    // whichever source failed.
                    if (null == job) {
                        //走流程触发的归属于流程责任人
                        tmpUserId = tokenAuthenticate.getProcOwnUserId();
                        status = ResultStatus.SHARE_FILE_PROC_OWNER_NULL;
                    } else {
                        if ("plan".equals(job.getJobType())) {
                            tmpUserId = tokenAuthenticate.getProcOwnUserId();
                            status = ResultStatus.SHARE_FILE_PROC_OWNER_NULL;
                        } else {
                            tmpUserName = job.getJobType();
                            status = ResultStatus.SHARE_FILE_JOB_USER_NULL;
                        }
                    }
                    // Exactly one of id or name is set above. If that source yields no user (for
                    // example, a plan job whose token has no process owner id), the matching
                    // status is thrown.
                    if (null != tmpUserId) {
                        tmpUser = userMapper.selectById(tmpUserId);
                    }
                    if (StringUtils.isNotBlank(tmpUserName)) {
                        tmpUser = userMapper.getByUserName(tmpUserName);
                    }
                    if (null == tmpUser) {
                        throw new ISearchException(status);
                    }
                    shareFile.setCreateUserId(tmpUser.getId());
                    shareFile.setCreateUserName(tmpUser.getUserName());
                    shareFile.setOrgCode(tmpUser.getOrgCode());
                    // Takes the org name from the first OrgDef with the user's org code. If none
                    // exists, curOrgName stays unset and the upload goes on.
                    QueryWrapper<OrgDef> orgQuery = new QueryWrapper<>();
                    orgQuery.eq("ORG_CODE", tmpUser.getOrgCode());
                    List<OrgDef> orgDefList = orgDefMapper.selectList(orgQuery);
                    if (null != orgDefList && !orgDefList.isEmpty()) {
                        tmpOrg = orgDefList.get(0);
                        shareFile.setCurOrgName(tmpOrg.getCurName());
                    }
                }
                // For nobody robots, the log entry and its description name the resolved owner
                // instead of the token's user. For "proc" uploads, tmpUser stays null and the
                // token's user is kept.
                if (null != tmpUser) {
                    realOperInfos.setUserId(tmpUser.getId());
                    realOperInfos.setUserName(tmpUser.getUserName());
                    realOperInfos.setUserOrgCode(tmpUser.getOrgCode());
                }
                if (null != tmpOrg) {
                    realOperInfos.setUserCurOrgName(tmpOrg.getCurName());
                }
            }
        } else if ("studio".equals(tokenAuthenticate.getAgentType())) {
            shareFile.setMakeType("test");
            if ("user".equals(upType)) {
                shareFile.setCreateUserId(tokenAuthenticate.getUserId());
                shareFile.setCreateUserName(tokenAuthenticate.getUserName());
                shareFile.setOrgCode(tokenAuthenticate.getUserOrgCode());
                shareFile.setCurOrgName(tokenAuthenticate.getUserCurOrgName());
            } else if ("proc".equals(upType)) {
                shareFile.setProcCode(tokenAuthenticate.getProcCode());
                shareFile.setProcName(tokenAuthenticate.getProcName());
                shareFile.setOrgCode(tokenAuthenticate.getProcOrgCode());
                shareFile.setCurOrgName(tokenAuthenticate.getProcCurOrgName());
            }
        } else if ("assistant".equals(tokenAuthenticate.getAgentType())) {
            boolean isUser = false;
            if ("user".equals(upType)) {
                isUser = true;
            } else if ("proc".equals(upType)) {
                shareFile.setProcCode(tokenAuthenticate.getProcCode());
                shareFile.setProcName(tokenAuthenticate.getProcName());
                shareFile.setOrgCode(tokenAuthenticate.getProcOrgCode());
                shareFile.setCurOrgName(tokenAuthenticate.getProcCurOrgName());
            }
            if (isUser) {
                shareFile.setCreateUserId(tokenAuthenticate.getUserId());
                shareFile.setCreateUserName(tokenAuthenticate.getUserName());
                shareFile.setOrgCode(tokenAuthenticate.getUserOrgCode());
                shareFile.setCurOrgName(tokenAuthenticate.getUserCurOrgName());
            }
            if (Menu.hasDeveloper(tokenAuthenticate.getIdentity())) {
                shareFile.setMakeType("test");
            } else {
                shareFile.setMakeType("official");
            }
        }
        //校验流程是否存在
        if ("proc".equals(upType)) {
            QueryWrapper<Processes> procQuery = new QueryWrapper<>();
            procQuery.eq("PROC_CODE", shareFile.getProcCode());
            Long procNum = processesMapper.selectCount(procQuery);
            if (null == procNum || procNum < 1) {
                throw new ISearchException(ResultStatus.EXT_PROCESS_NOT_FIND);
            }
        }
        //设置时间
        Timestamp now = DateUtils.getTimestamp();
        shareFile.setLastOperTime(now);
        shareFile.setCreateTime(now);
        shareFile.setModifyTime(now);
        //设置文件类型和文件名
        String fileName = uploadFile.getOriginalFilename();
        String fileType = null;
        int typeSplitIndex = fileName.lastIndexOf(".");
        if (typeSplitIndex > 0) {
            fileType = fileName.substring(typeSplitIndex + 1);
            fileName = fileName.substring(0, typeSplitIndex);
        }
        // A null type is stored as null. queryDbFile and queryOneFile match such files with IS
        // NULL rather than with equality.
        shareFile.setFlieType(fileType);
        //文件名校验
        fileUploadSecureUtil.fileNameCheck(fileName);
        //校验文件类型
        fileUploadSecureUtil.queryBlacklist(fileType);
        try {
            fileUploadSecureUtil.getFileType(uploadFile.getInputStream(), fileType);
        } catch (IOException e) {
            logger.warn("文件类型校验io异常" + e);
        }
        // Whitelist from system config. "*.xlsx,*.csv" becomes ["xlsx","csv"], and the match is
        // exact and case-sensitive, so "XLSX" or a null type fails. A blank value or "*" disables
        // the check.
        String conStr = sysConfigValStr("fileType");
        if (StringUtils.isNotBlank(conStr) && !"*".equals(conStr)) {
            conStr = conStr.replace("*.", "");
            String[] conStrArr = conStr.split(",");
            if (!Arrays.asList(conStrArr).contains(fileType)) {
                throw new ISearchException(ResultStatus.FILE_TYPE_ERROR);
            }
        }
        // This override comes before path building and the overwrite lookup, so both use
        // "official" on non-factory platforms.
        if (flag) {
            shareFile.setMakeType("official");
        }
        //计算文件存放路径，和生成真实文件名称
        String parentDir = buildParentDir(shareFile.getMakeType(), upType, shareFile.getCreateUserName(), shareFile.getProcCode());
        fileName = buildFileRealName(fileName, fileType, shareFile.getCreateUserId(), shareFile.getProcCode(), shareFile.getMakeType(), uploadVo.getIsOverwrite());
        shareFile.setFileName(fileName);
        // Stored paths are relative: every occurrence of the configured root is removed, and it is
        // added back when the file is written or deleted.
        String filePath = parentDir + File.separator + fileName;
        File dest = new File(filePath);
        //设置完整路径,插入数据库不再带上配置的上缀
        shareFile.setFileAllPath(filePath.replace(fileConfig.getShareFilePath(), ""));
        ShareFileV2 dbShareFile = null;
        // Only the literal "yes" looks for an existing record. Any other value, null included,
        // always creates a new record.
        if ("yes".equals(uploadVo.getIsOverwrite())) {
            dbShareFile = queryDbFile(shareFile);
        }
        ShareFileLastOperType operType = ShareFileLastOperType.ROB_CREATE;
        // A "user" file must end with a creator id and a "proc" file with a process code.
        // Otherwise the upload fails before anything is saved or written.
        if ("user".equals(upType)) {
            if (null == shareFile.getCreateUserId()) {
                throw new ISearchException(ResultStatus.SHARE_FILE_OWN_USER_PROC_ERROR);
            }
        } else if ("proc".equals(upType)) {
            if (StringUtils.isBlank(shareFile.getProcCode())) {
                throw new ISearchException(ResultStatus.SHARE_FILE_OWN_USER_PROC_ERROR);
            }
        }
        //新增或更新文件记录数据库
        if (null != dbShareFile) {
            shareFile.setId(dbShareFile.getId());
            shareFile.setCreateTime(dbShareFile.getCreateTime());
            operType = ShareFileLastOperType.ROB_COVER;
            shareFile.setLastOperType(operType.getValue());
            updateById(shareFile);
            UpdateWrapper<ShareFileV2> updateWrapperDb = new UpdateWrapper<>();
            updateWrapperDb.eq("id", dbShareFile.getId());
            updateWrapperDb.set("JOB_NO", uploadVo.getJobNo());
            baseMapper.update(null, updateWrapperDb);
        } else {
            // save assigns the new id, which the operation log, the forwarding queue and later
            // steps all read from shareFile.
            shareFile.setLastOperType(operType.getValue());
            save(shareFile);
        }
        //记录文件操作日志
        String optDesc = null;
        if (shareFile.getCreateUserId() != null) {
            if ("robot".equals(tokenAuthenticate.getAgentType())) {
                optDesc = realOperInfos.getUserName() + SpringUtils.getMessage(I18nKeyEnums.FILE_OPERATION_LOG_DESC.getKey() + I18nKeyEnums.ROBOT_RUN.getKey(), new Object[]{}) + tokenAuthenticate.getProcName() + SpringUtils.getMessage(I18nKeyEnums.FILE_OPERATION_LOG_DESC.getKey() + I18nKeyEnums.PROCESS_PRODUCE.getKey(), new Object[]{});
            } else if ("scenes".equals(tokenAuthenticate.getAgentType())) {
                optDesc = realOperInfos.getUserName() + SpringUtils.getMessage(I18nKeyEnums.FILE_OPERATION_LOG_DESC.getKey() + I18nKeyEnums.SCENES_ROBOT_RUN.getKey(), new Object[]{}) + tokenAuthenticate.getProcName() + SpringUtils.getMessage(I18nKeyEnums.FILE_OPERATION_LOG_DESC.getKey() + I18nKeyEnums.PROCESS_PRODUCE.getKey(), new Object[]{});
            } else if ("studio".equals(tokenAuthenticate.getAgentType())) {
                optDesc = realOperInfos.getUserName() + SpringUtils.getMessage(I18nKeyEnums.FILE_OPERATION_LOG_DESC.getKey() + I18nKeyEnums.STUDIO_RUN.getKey(), new Object[]{}) + (StringUtils.isNotBlank(tokenAuthenticate.getProcName()) ? tokenAuthenticate.getProcName() : tokenAuthenticate.getProcCode()) + SpringUtils.getMessage(I18nKeyEnums.FILE_OPERATION_LOG_DESC.getKey() + I18nKeyEnums.PROCESS_PRODUCE.getKey(), new Object[]{});
            } else if ("assistant".equals(tokenAuthenticate.getAgentType())) {
                optDesc = realOperInfos.getUserName() + SpringUtils.getMessage(I18nKeyEnums.FILE_OPERATION_LOG_DESC.getKey() + I18nKeyEnums.ASS_RUN.getKey(), new Object[]{}) + (StringUtils.isNotBlank(tokenAuthenticate.getProcName()) ? tokenAuthenticate.getProcName() : tokenAuthenticate.getProcCode()) + SpringUtils.getMessage(I18nKeyEnums.FILE_OPERATION_LOG_DESC.getKey() + I18nKeyEnums.PROCESS_PRODUCE.getKey(), new Object[]{});
            }
        } else {
            // Files with no creator get a description only when they carry a process code. Here
            // the process name is used without the code fallback.
            if (StringUtils.isNotBlank(shareFile.getProcCode())) {
                if ("robot".equals(tokenAuthenticate.getAgentType())) {
                    optDesc = realOperInfos.getUserName() + SpringUtils.getMessage(I18nKeyEnums.FILE_OPERATION_LOG_DESC.getKey() + I18nKeyEnums.ROBOT_RUN.getKey(), new Object[]{}) + tokenAuthenticate.getProcName() + SpringUtils.getMessage(I18nKeyEnums.FILE_OPERATION_LOG_DESC.getKey() + I18nKeyEnums.PROCESS_PRODUCE.getKey(), new Object[]{});
                } else if ("scenes".equals(tokenAuthenticate.getAgentType())) {
                    optDesc = realOperInfos.getUserName() + SpringUtils.getMessage(I18nKeyEnums.FILE_OPERATION_LOG_DESC.getKey() + I18nKeyEnums.SCENES_ROBOT_RUN.getKey(), new Object[]{}) + tokenAuthenticate.getProcName() + SpringUtils.getMessage(I18nKeyEnums.FILE_OPERATION_LOG_DESC.getKey() + I18nKeyEnums.PROCESS_PRODUCE.getKey(), new Object[]{});
                } else if ("studio".equals(tokenAuthenticate.getAgentType())) {
                    optDesc = realOperInfos.getUserName() + SpringUtils.getMessage(I18nKeyEnums.FILE_OPERATION_LOG_DESC.getKey() + I18nKeyEnums.STUDIO_RUN.getKey(), new Object[]{}) + tokenAuthenticate.getProcName() + SpringUtils.getMessage(I18nKeyEnums.FILE_OPERATION_LOG_DESC.getKey() + I18nKeyEnums.PROCESS_PRODUCE.getKey(), new Object[]{});
                } else if ("assistant".equals(tokenAuthenticate.getAgentType())) {
                    optDesc = realOperInfos.getUserName() + SpringUtils.getMessage(I18nKeyEnums.FILE_OPERATION_LOG_DESC.getKey() + I18nKeyEnums.ASS_RUN.getKey(), new Object[]{}) + tokenAuthenticate.getProcName() + SpringUtils.getMessage(I18nKeyEnums.FILE_OPERATION_LOG_DESC.getKey() + I18nKeyEnums.PROCESS_PRODUCE.getKey(), new Object[]{});
                }
            }
        }
        // Logged under realOperInfos, so for nobody robots the entry carries the resolved owner's
        // id, name and org code. The operation type is ROB_CREATE or ROB_COVER, as chosen above.
        rpaFileOptLogService.addOneFileOptLog(shareFile.getId(), realOperInfos.getUserId(), realOperInfos.getUserName(), realOperInfos.getUserOrgName(), realOperInfos.getUserOrgCode(), realOperInfos.getAgentAlias(), realOperInfos.getProcName(), operType.getDesc(), optDesc);
        // 保存文件到硬盘
        try {
            // When covering, writeReplacing also receives the old record's absolute path so the
            // previous disk file can be replaced. New files pass null. An IOException becomes
            // SYSTEM_ERR.
            InputStream ins = uploadFile.getInputStream();
            //替换已在硬盘文件
            writeReplacing(ins, dest, null == dbShareFile ? null : new File(fileConfig.getShareFilePath() + dbShareFile.getFileAllPath()));
        } catch (IOException e) {
            log.warn(e);
            throw new ISearchException(ResultStatus.SYSTEM_ERR);
        }
        //流程文件入转发队列
        try {
            // Only process files are queued for forwarding. A failure is logged and swallowed, so
            // the upload still succeeds.
            if ("proc".equals(upType)) {
                ruleService.putFile(shareFile.getId(), false);
            }
        } catch (Exception e) {
            log.warn(e, "流程文件，入转发队列异常", new Object[]{});
        }
        //共享文件变更记录ES
        saveFileEsLog(shareFile.getFileName(), shareFile.getFileSize(), shareFile.getProcName(), shareFile.getCreateUserId(),
                shareFile.getOrgCode(), shareFile.getCurOrgName(), operType);
        //更新作业上的文件数量
        String oldJobNo = null;
        // Passing the covered record's old job number together with the new job lets the helper
        // adjust file counts on both jobs. New files pass null.
        if (null != dbShareFile) {
            oldJobNo = dbShareFile.getJobNo();
        }
        updateJobFileNum(oldJobNo, job);
        //更新标签
        updateTags(shareFile.getFileTag(), shareFile.getCreateUserId(), shareFile.getCreateUserName());
    }

    /**
     * Builds the same scope as upload, without loading users, and returns one page of matching
     * files as ShareFileInfoV2. An invalid upload type or an unresolved owner returns an empty
     * page instead of throwing.
     */
    @Override
    public PageResult<ShareFileInfoV2> getPageDate(TokenAuthenticateVo tokenAuthenticate, ShareFileQueryV2 query) {
        boolean flag = false;
        if (!licenseCache.findPlatFormType().equals("factory")) {
            flag = true;
        }
        // Prefilled with an empty list and total 0 so early returns give an empty page. Rows are
        // later added to this same list through the shared reference.
        PageResult<ShareFileInfoV2> result = new PageResult<ShareFileInfoV2>();
        List<ShareFileInfoV2> list = new ArrayList<ShareFileInfoV2>();
        result.setItems(list);
        result.setTotal(0L);
        QueryWrapper<ShareFileV2> fileQuery = new QueryWrapper<>();
        //设置文件条件
        if (StringUtils.isNotBlank(query.getFileName())) {
            // The name filter is a substring LIKE on the trimmed input.
            fileQuery.like("file_name", query.getFileName().trim());
        }
        // Each tag must be a whole element of the stored comma list: "tag,%", "%,tag,%", "%,tag"
        // or an exact match. Tags are ANDed, so "a,b" matches a stored "b,x,a" but not "ab,b".
        if (StringUtils.isNotBlank(query.getFileTag())) {
            List<String> tagList = new ArrayList<String>();
            String[] fileTags = query.getFileTag().split(",");
            for (String oneTag : fileTags) {
                if (StringUtils.isNotBlank(oneTag)) {
                    tagList.add(oneTag.trim());
                }
            }
            if (!tagList.isEmpty()) {
                fileQuery.and(wrapper -> {
                    for (String tag : tagList) {
                        wrapper.and(t -> t.likeRight("file_tag", tag + ",").or().like("file_tag", "," + tag + ",").or().likeLeft("file_tag", "," + tag).or().eq("file_tag", tag));
                    }
                });
            }
        }
        // 权限过滤
        String makeType = "test";
        Long createUserId = null;
        String createUserName = null;
        String procCode = null;
        //上传类型
        String upType = query.getUpType();
        // Unlike the other lookups, a bad upload type here yields an empty page rather than an
        // exception.
        if (!"user".equals(upType) && !"proc".equals(upType)) {
            log.warn("传入的上传类型错误：" + upType, new Object[]{});
            return result;
        }
        // The scope rules mirror upload. For nobody robots the owner is not loaded: the query
        // filters by the process owner id or, for non-plan jobs, by the job type string as
        // create_user_name.
        if ("robot".equals(tokenAuthenticate.getAgentType()) || "scenes".equals(tokenAuthenticate.getAgentType())) {
            boolean isUser = false;
            if ("user".equals(upType)) {
                isUser = true;
            } else if ("proc".equals(upType)) {
                procCode = tokenAuthenticate.getProcCode();
            }
            if ("test".equals(tokenAuthenticate.getRobotType())) {
                if (Menu.hasDeveloper(tokenAuthenticate.getIdentity())) {
                    makeType = "test";
                } else {
                    makeType = "official";
                }
                if (isUser) {
                    createUserId = tokenAuthenticate.getUserId();
                }
            } else if ("nobody".equals(tokenAuthenticate.getRobotType())) {
                makeType = "official";
                if (isUser) {
                    RpaJob job = null;
                    // The job is looked up only when a job number is given. Without one, the
                    // process owner id is used.
                    if (StringUtils.isNotBlank(query.getJobNo())) {
                        QueryWrapper<RpaJob> jobQuery = new QueryWrapper<>();
                        jobQuery.eq("JOB_NO", query.getJobNo());
                        List<RpaJob> jobList = rpaJobMapper.selectList(jobQuery);
                        if (null != jobList && !jobList.isEmpty()) {
                            job = jobList.get(0);
                        }
                    }
                    if (null == job) {
                        //走流程触发的归属于流程责任人
                        createUserId = tokenAuthenticate.getProcOwnUserId();
                    } else {
                        if ("plan".equals(job.getJobType())) {
                            createUserId = tokenAuthenticate.getProcOwnUserId();
                        } else {
                            createUserName = job.getJobType();
                        }
                    }
                }
            }
        } else if ("studio".equals(tokenAuthenticate.getAgentType())) {
            makeType = "test";
            if ("user".equals(upType)) {
                createUserId = tokenAuthenticate.getUserId();
            } else if ("proc".equals(upType)) {
                procCode = tokenAuthenticate.getProcCode();
            }
        } else if ("assistant".equals(tokenAuthenticate.getAgentType())) {
            boolean isUser = false;
            if ("user".equals(upType)) {
                isUser = true;
            } else if ("proc".equals(upType)) {
                procCode = tokenAuthenticate.getProcCode();
            }
            if (Menu.hasDeveloper(tokenAuthenticate.getIdentity())) {
                makeType = "test";
            } else {
                makeType = "official";
            }
            if (isUser) {
                createUserId = tokenAuthenticate.getUserId();
            }
        }
        // Applied after all branches, so it overrides developer or studio "test" scopes.
        if (flag) {
            makeType = "official";
        }
        // Only one owner key is applied, in the order process code, then creator id, then creator
        // name.
        fileQuery.eq("make_type", makeType);
        if (StringUtils.isNotBlank(procCode)) {
            fileQuery.eq("proc_code", procCode);
        } else if (null != createUserId) {
            fileQuery.eq("create_user_id", createUserId);
        } else if (StringUtils.isNotBlank(createUserName)) {
            fileQuery.eq("create_user_name", createUserName);
        } else {
            // 未获取到相关信息，返回空结果
            log.warn("流程或用户信息未获取到。", new Object[]{});
            result.setTotal(0L);
            result.setItems(new ArrayList<>());
            return result;
        }
        // Page number and size come straight from the query. Total is the full match count from
        // the pagination plugin, and each row is copied property by property into the view object.
        IPage<ShareFileV2> page = new Page<ShareFileV2>(query.getPage(), query.getSize());
        IPage<ShareFileV2> pageData = baseMapper.selectPage(page, fileQuery);
        result.setTotal(pageData.getTotal());
        if (null != pageData.getRecords()) {
            for (ShareFileV2 file : pageData.getRecords()) {
                ShareFileInfoV2 info = new ShareFileInfoV2();
                BeanUtils.copyProperties(file, info);
                list.add(info);
            }
        }
        return result;
    }

    /**
     * Deletes every record whose stored file_name equals the trimmed name within the caller's
     * scope, removing each record and then its disk file. It throws if nothing matches or a disk
     * delete fails.
     */
    @Override
    public void shareFileDelete(TokenAuthenticateVo tokenAuthenticate, ShareFileDelV2 fileDel) {
        boolean flag = false;
        if (!licenseCache.findPlatFormType().equals("factory")) {
            flag = true;
        }
        QueryWrapper<ShareFileV2> fileQuery = new QueryWrapper<>();
        TokenAuthenticateVo realOperInfos = (TokenAuthenticateVo) tokenAuthenticate.clone();
        // The match is exact on the stored name, extension included, unlike the LIKE filter used
        // for listing.
        if (StringUtils.isNotBlank(fileDel.getFileName())) {
            fileQuery.eq("file_name", fileDel.getFileName().trim());
        } else {
            throw new ISearchException(ResultStatus.RPA_SHARE_FILE_FILENAME_NULL);
        }
        // 权限过滤
        String makeType = "test";
        Long createUserId = null;
        String createUserName = null;
        String procCode = null;
        //上传类型
        String upType = fileDel.getUpType();
        if (!"user".equals(upType) && !"proc".equals(upType)) {
            log.warn("传入的上传类型错误：" + upType, new Object[]{});
            throw new ISearchException(ResultStatus.SHARE_FILE_UPTYPE_ERROR);
        }
        // Scope derivation is the same as in getPageDate, with one addition for nobody robots: the
        // owner is loaded to fill the operator copy.
        if ("robot".equals(tokenAuthenticate.getAgentType()) || "scenes".equals(tokenAuthenticate.getAgentType())) {
            boolean isUser = false;
            if ("user".equals(upType)) {
                isUser = true;
            } else if ("proc".equals(upType)) {
                procCode = tokenAuthenticate.getProcCode();
            }
            if ("test".equals(tokenAuthenticate.getRobotType())) {
                if (Menu.hasDeveloper(tokenAuthenticate.getIdentity())) {
                    makeType = "test";
                } else {
                    makeType = "official";
                }
                if (isUser) {
                    createUserId = tokenAuthenticate.getUserId();
                }
            } else if ("nobody".equals(tokenAuthenticate.getRobotType())) {
                makeType = "official";
                if (isUser) {
                    RpaJob job = null;
                    if (StringUtils.isNotBlank(fileDel.getJobNo())) {
                        QueryWrapper<RpaJob> jobQuery = new QueryWrapper<>();
                        jobQuery.eq("JOB_NO", fileDel.getJobNo());
                        List<RpaJob> jobList = rpaJobMapper.selectList(jobQuery);
                        if (null != jobList && !jobList.isEmpty()) {
                            job = jobList.get(0);
                        }
                    }
                    if (null == job) {
                        // 走流程触发的归属于流程责任人
                        createUserId = tokenAuthenticate.getProcOwnUserId();
                    } else {
                        if ("plan".equals(job.getJobType())) {
                            createUserId = tokenAuthenticate.getProcOwnUserId();
                        } else {
                            createUserName = job.getJobType();
                        }
                    }
                }
                // 设置实际的操作用户信息
                User tmpUser = null;
                if (null != createUserId) {
                    tmpUser = userMapper.selectById(createUserId);
                } else if (StringUtils.isNotBlank(createUserName)) {
                    tmpUser = userMapper.getByUserName(createUserName);
                }
                if (null != tmpUser) {
                    realOperInfos.setUserId(tmpUser.getId());
                    realOperInfos.setUserName(tmpUser.getUserName());
                    realOperInfos.setUserOrgCode(tmpUser.getOrgCode());
                    QueryWrapper<OrgDef> orgQuery = new QueryWrapper<>();
                    orgQuery.eq("ORG_CODE", tmpUser.getOrgCode());
                    List<OrgDef> tmpOrgList = orgDefMapper.selectList(orgQuery);
                    if (null != tmpOrgList && !tmpOrgList.isEmpty()) {
                        realOperInfos.setUserCurOrgName(tmpOrgList.get(0).getCurName());
                    }
                }
            }
        } else if ("studio".equals(tokenAuthenticate.getAgentType())) {
            makeType = "test";
            if ("user".equals(upType)) {
                createUserId = tokenAuthenticate.getUserId();
            } else if ("proc".equals(upType)) {
                procCode = tokenAuthenticate.getProcCode();
            }
        } else if ("assistant".equals(tokenAuthenticate.getAgentType())) {
            boolean isUser = false;
            if ("user".equals(upType)) {
                isUser = true;
            } else if ("proc".equals(upType)) {
                procCode = tokenAuthenticate.getProcCode();
            }
            if (Menu.hasDeveloper(tokenAuthenticate.getIdentity())) {
                makeType = "test";
            } else {
                makeType = "official";
            }
            if (isUser) {
                createUserId = tokenAuthenticate.getUserId();
            }
        }
        if (flag) {
            makeType = "official";
        }
        // The make type and owner precedence match getPageDate, but a missing owner throws instead
        // of returning empty.
        fileQuery.eq("make_type", makeType);
        if (StringUtils.isNotBlank(procCode)) {
            fileQuery.eq("proc_code", procCode);
        } else if (null != createUserId) {
            fileQuery.eq("create_user_id", createUserId);
        } else if (StringUtils.isNotBlank(createUserName)) {
            fileQuery.eq("create_user_name", createUserName);
        } else {
            // 未获取到相关信息
            log.warn("流程或用户信息未获取到。", new Object[]{});
            throw new ISearchException(ResultStatus.SHARE_FILE_OWN_USER_PROC_ERROR);
        }
        // Records are processed in query order, and the loop stops at the first disk delete that
        // fails. For each record the row delete is issued first, then the file delete, then the ES
        // and job-count updates.
        List<ShareFileV2> resultList = baseMapper.selectList(fileQuery);
        if (null != resultList && !resultList.isEmpty()) {
            for (ShareFileV2 sharefile : resultList) {
                File srcFile =
                        new File(fileConfig.getShareFilePath() + File.separator + sharefile.getFileAllPath());
                baseMapper.deleteById(sharefile.getId());
                log.debug("删除文件数据库记录成功!", new Object[]{});
                boolean delResult = srcFile.delete();
                if (delResult) {
                    log.debug("删除文件成功!", new Object[]{});
                    // The ES log records ROB_DEL. The job count is adjusted for the record's own
                    // job, and no new job is given.
                    saveFileEsLog(sharefile.getFileName(), sharefile.getFileSize(), sharefile.getProcName(), sharefile.getCreateUserId(),
                            sharefile.getOrgCode(), sharefile.getCurOrgName(), ShareFileLastOperType.ROB_DEL);
                    //更新作业上的文件数量
                    String oldJobNo = null;
                    if (null != sharefile) {
                        oldJobNo = sharefile.getJobNo();
                    }
                    updateJobFileNum(oldJobNo, null);
                } else {
                    throw new ISearchException(ResultStatus.SHARE_FILE_DEL_ERROR);
                }
            }
        } else {
            throw new ISearchException(ResultStatus.RPA_SHARE_FILE_NOEXIST);
        }
    }

    /**
     * Finds one file by name within the caller's scope and returns null when none matches. With
     * isLaster true or unset, it also accepts numbered copies such as "report(2).xlsx" and returns
     * the most recently operated candidate.
     */
    @Override
    public ShareFileV2 queryOneFile(TokenAuthenticateVo tokenAuthenticate, ShareFileSimpleDownV2 simpleDown) {
        boolean flag = false;
        if (!licenseCache.findPlatFormType().equals("factory")) {
            flag = true;
        }
        QueryWrapper<ShareFileV2> fileQuery = new QueryWrapper<>();
        //设置文件条件
        String fileName = simpleDown.getFileName();
        // A blank name is rejected before any parsing.
        if (StringUtils.isBlank(fileName)) {
            throw new ISearchException(ResultStatus.RPA_SHARE_FILE_FILENAME_NULL);
        }
        fileName = fileName.trim();
        String fileType = null;
        // The extension split matches upload: "a.b.csv" gives base "a.b" and type "csv", while
        // ".env" keeps the full name as its base.
        int typeSplitIndex = fileName.lastIndexOf(".");
        if (typeSplitIndex > 0) {
            fileType = fileName.substring(typeSplitIndex + 1);
            fileName = fileName.substring(0, typeSplitIndex);
        }
        // A missing type becomes "" so that the concatenation and the length arithmetic in the
        // post-filter work. The SQL still selects on IS NULL for such files.
        if (StringUtils.isBlank(fileType)) {
            fileType = "";
        }
        // Leaving isLaster unset means numbered copies are accepted.
        Boolean isLast = simpleDown.getIsLaster();
        if (null == isLast) {
            isLast = true;
        }
        String fileNameReg = null;
        // The SQL keeps (name ends with ").type" and starts with "base(") OR name equals
        // "base.type". This is looser than wanted, so the regex later keeps only suffixes made of
        // "(n)" groups.
        if (Boolean.TRUE.equals(isLast)) {
            fileNameReg = "^(\\(\\d+\\))*$";
            // Copied into separate locals so the lambdas capture values that do not change.
            String fileNameHead = fileName;
            String fileTypeFoot = fileType;
            if (StringUtils.isNotBlank(fileType)) {
                fileQuery.and(wrapper -> wrapper.likeLeft("file_name", ")." + fileTypeFoot).likeRight("file_name", fileNameHead + "(").or().eq("file_name", fileNameHead + "." + fileTypeFoot));
                fileQuery.eq("flie_type", fileType);
            } else {
                fileQuery.and(wrapper -> wrapper.likeLeft("file_name", ")").likeRight("file_name", fileNameHead + "(").or().eq("file_name", fileNameHead));
                fileQuery.isNull("flie_type");
            }
        } else {
            if (StringUtils.isBlank(fileType)) {
                fileQuery.eq("file_name", fileName);
                fileQuery.isNull("flie_type");
            } else {
                fileQuery.eq("file_name", fileName + "." + fileType);
                fileQuery.eq("flie_type", fileType);
            }
        }
        // 权限过滤
        String makeType = "test";
        Long createUserId = null;
        String createUserName = null;
        String procCode = null;
        //上传类型
        String upType = simpleDown.getUpType();
        if (!"user".equals(upType) && !"proc".equals(upType)) {
            log.warn("传入的上传类型错误：" + upType, new Object[]{});
            throw new ISearchException(ResultStatus.SHARE_FILE_UPTYPE_ERROR);
        }
        if ("robot".equals(tokenAuthenticate.getAgentType()) || "scenes".equals(tokenAuthenticate.getAgentType())) {
            boolean isUser = false;
            if ("user".equals(upType)) {
                isUser = true;
            } else if ("proc".equals(upType)) {
                procCode = tokenAuthenticate.getProcCode();
            }
            if ("test".equals(tokenAuthenticate.getRobotType())) {
                if (Menu.hasDeveloper(tokenAuthenticate.getIdentity())) {
                    makeType = "test";
                } else {
                    makeType = "official";
                }
                if (isUser) {
                    createUserId = tokenAuthenticate.getUserId();
                }
            } else if ("nobody".equals(tokenAuthenticate.getRobotType())) {
                makeType = "official";
                if (isUser) {
                    RpaJob job = null;
                    if (StringUtils.isNotBlank(simpleDown.getJobNo())) {
                        QueryWrapper<RpaJob> jobQuery = new QueryWrapper<>();
                        jobQuery.eq("JOB_NO", simpleDown.getJobNo());
                        List<RpaJob> jobList = rpaJobMapper.selectList(jobQuery);
                        if (null != jobList && !jobList.isEmpty()) {
                            job = jobList.get(0);
                        }
                    }
                    if (null == job) {
                        //走流程触发的归属于流程责任人
                        createUserId = tokenAuthenticate.getProcOwnUserId();
                    } else {
                        if ("plan".equals(job.getJobType())) {
                            createUserId = tokenAuthenticate.getProcOwnUserId();
                        } else {
                            createUserName = job.getJobType();
                        }
                    }
                }
            }
        } else if ("studio".equals(tokenAuthenticate.getAgentType())) {
            makeType = "test";
            if ("user".equals(upType)) {
                createUserId = tokenAuthenticate.getUserId();
            } else if ("proc".equals(upType)) {
                procCode = tokenAuthenticate.getProcCode();
            }
        } else if ("assistant".equals(tokenAuthenticate.getAgentType())) {
            boolean isUser = false;
            if ("user".equals(upType)) {
                isUser = true;
            } else if ("proc".equals(upType)) {
                procCode = tokenAuthenticate.getProcCode();
            }
            if (Menu.hasDeveloper(tokenAuthenticate.getIdentity())) {
                makeType = "test";
            } else {
                makeType = "official";
            }
            if (isUser) {
                createUserId = tokenAuthenticate.getUserId();
            }
        }
        if (flag) {
            makeType = "official";
        }
        fileQuery.eq("make_type", makeType);
        if (StringUtils.isNotBlank(procCode)) {
            fileQuery.eq("proc_code", procCode);
        } else if (null != createUserId) {
            fileQuery.eq("create_user_id", createUserId);
        } else if (StringUtils.isNotBlank(createUserName)) {
            fileQuery.eq("create_user_name", createUserName);
        } else {
            // 未获取到相关信息
            log.warn("流程或用户信息未获取到。", new Object[]{});
            throw new ISearchException(ResultStatus.SHARE_FILE_OWN_USER_PROC_ERROR);
        }
        // Newest last-operation time first, so the first accepted row is the most recently touched
        // one.
        fileQuery.orderByDesc("last_oper_time");
        List<ShareFileV2> fileList = super.list(fileQuery);
        if (null != fileList && !fileList.isEmpty()) {
            if (null == fileNameReg) {
                return fileList.get(0);
            } else {
                // Trace for "report.xlsx": the candidate "report(2).xlsx" is not exact;
                // substring(6, 14-4-1) gives "(2)", which matches, so it is returned.
                // "report(v2).xlsx" gives "(v2)", which fails, and the loop moves on.
                for (ShareFileV2 tmpFile : fileList) {
                    String tmpFileName = tmpFile.getFileName();
                    if (StringUtils.isBlank(fileType)) {
                        if (tmpFileName.equals(fileName)) {
                            return tmpFile;
                        } else {
                            tmpFileName = tmpFileName.substring(fileName.length());
                        }
                    } else {
                        if (tmpFileName.equals(fileName + "." + fileType)) {
                            return tmpFile;
                        } else {
                            tmpFileName = tmpFileName.substring(fileName.length(), tmpFileName.length() - fileType.length() - 1);
                        }
                    }
                    if (Pattern.matches(fileNameReg, tmpFileName)) {
                        return tmpFile;
                    }
                }
            }
        }
        // Reached when no row passes the filters; callers receive null, not an exception.
        return null;
    }

    /**
     * Applies the same name and tag filters and the same scope as getPageDate but returns every
     * match without paging. Bad input throws.
     */
    @Override
    public List<ShareFileV2> queryFileList(TokenAuthenticateVo tokenAuthenticate, ShareFileBatchDownV2 batchDown) {
        boolean flag = false;
        if (!licenseCache.findPlatFormType().equals("factory")) {
            flag = true;
        }
        QueryWrapper<ShareFileV2> fileQuery = new QueryWrapper<>();
        //设置文件条件
        if (StringUtils.isNotBlank(batchDown.getFileName())) {
            fileQuery.like("file_name", batchDown.getFileName().trim());
        }
        if (StringUtils.isNotBlank(batchDown.getFileTag())) {
            List<String> tagList = new ArrayList<String>();
            String[] fileTags = batchDown.getFileTag().split(",");
            for (String oneTag : fileTags) {
                if (StringUtils.isNotBlank(oneTag)) {
                    tagList.add(oneTag.trim());
                }
            }
            if (!tagList.isEmpty()) {
                fileQuery.and(wrapper -> {
                    for (String tag : tagList) {
                        wrapper.and(t -> t.likeRight("file_tag", tag + ",").or().like("file_tag", "," + tag + ",").or().likeLeft("file_tag", "," + tag).or().eq("file_tag", tag));
                    }
                });
            }
        }
        // 权限过滤
        String makeType = "test";
        Long createUserId = null;
        String createUserName = null;
        String procCode = null;
        //上传类型
        String upType = batchDown.getUpType();
        if (!"user".equals(upType) && !"proc".equals(upType)) {
            log.warn("传入的上传类型错误：" + upType, new Object[]{});
            throw new ISearchException(ResultStatus.SHARE_FILE_UPTYPE_ERROR);
        }
        if ("robot".equals(tokenAuthenticate.getAgentType()) || "scenes".equals(tokenAuthenticate.getAgentType())) {
            boolean isUser = false;
            if ("user".equals(upType)) {
                isUser = true;
            } else if ("proc".equals(upType)) {
                procCode = tokenAuthenticate.getProcCode();
            }
            if ("test".equals(tokenAuthenticate.getRobotType())) {
                if (Menu.hasDeveloper(tokenAuthenticate.getIdentity())) {
                    makeType = "test";
                } else {
                    makeType = "official";
                }
                if (isUser) {
                    createUserId = tokenAuthenticate.getUserId();
                }
            } else if ("nobody".equals(tokenAuthenticate.getRobotType())) {
                makeType = "official";
                if (isUser) {
                    RpaJob job = null;
                    if (StringUtils.isNotBlank(batchDown.getJobNo())) {
                        QueryWrapper<RpaJob> jobQuery = new QueryWrapper<>();
                        jobQuery.eq("JOB_NO", batchDown.getJobNo());
                        List<RpaJob> jobList = rpaJobMapper.selectList(jobQuery);
                        if (null != jobList && !jobList.isEmpty()) {
                            job = jobList.get(0);
                        }
                    }
                    if (null == job) {
                        // 走流程触发的归属于流程责任人
                        createUserId = tokenAuthenticate.getProcOwnUserId();
                    } else {
                        if ("plan".equals(job.getJobType())) {
                            createUserId = tokenAuthenticate.getProcOwnUserId();
                        } else {
                            createUserName = job.getJobType();
                        }
                    }
                }
            }
        } else if ("studio".equals(tokenAuthenticate.getAgentType())) {
            makeType = "test";
            if ("user".equals(upType)) {
                createUserId = tokenAuthenticate.getUserId();
            } else if ("proc".equals(upType)) {
                procCode = tokenAuthenticate.getProcCode();
            }
        } else if ("assistant".equals(tokenAuthenticate.getAgentType())) {
            boolean isUser = false;
            if ("user".equals(upType)) {
                isUser = true;
            } else if ("proc".equals(upType)) {
                procCode = tokenAuthenticate.getProcCode();
            }
            if (Menu.hasDeveloper(tokenAuthenticate.getIdentity())) {
                makeType = "test";
            } else {
                makeType = "official";
            }
            if (isUser) {
                createUserId = tokenAuthenticate.getUserId();
            }
        }
        if (flag) {
            makeType = "official";
        }
        fileQuery.eq("make_type", makeType);
        if (StringUtils.isNotBlank(procCode)) {
            fileQuery.eq("proc_code", procCode);
        } else if (null != createUserId) {
            fileQuery.eq("create_user_id", createUserId);
        } else if (StringUtils.isNotBlank(createUserName)) {
            fileQuery.eq("create_user_name", createUserName);
        } else {
            // 未获取到相关信息
            log.warn("流程或用户信息未获取到。", new Object[]{});
            throw new ISearchException(ResultStatus.SHARE_FILE_OWN_USER_PROC_ERROR);
        }
        // Unpaged, so the result size is bounded only by the scope and the filters.
        return super.list(fileQuery);
    }

    /**
     * Finds the record an overwriting upload will cover: same type (or null type), same make type,
     * same built file name, plus creator id and process code when each is present. The first match
     * is returned, or null.
     */
    protected ShareFileV2 queryDbFile(ShareFileV2 shareFile) {
        String fileName = shareFile.getFileName();
        String fileType = shareFile.getFlieType();
        Long userId = shareFile.getCreateUserId();
        String procCode = shareFile.getProcCode();
        String makeType = shareFile.getMakeType();
        QueryWrapper<ShareFileV2> fileQuery = new QueryWrapper<>();
        // A null or blank type matches only rows whose type column is NULL, mirroring how upload
        // stores extensionless files.
        if (StringUtils.isNotBlank(fileType)) {
            fileQuery.eq("flie_type", fileType);
        } else {
            fileQuery.isNull("flie_type");
        }
        fileQuery.eq("make_type", makeType);
        fileQuery.eq("file_name", fileName);
        // Owner filters are added only when set, so a process file without a creator matches by
        // process code alone.
        if (null != userId) {
            fileQuery.eq("create_user_id", userId);
        }
        if (StringUtils.isNotBlank(procCode)) {
            fileQuery.eq("proc_code", procCode);
        }
        List<ShareFileV2> dbFileList = list(fileQuery);
        if (null != dbFileList && !dbFileList.isEmpty()) {
            return dbFileList.get(0);
        }
        return null;
    }

}
