/*
 * Serves the open-API side of the shared-file store. It pages a user's file records, deletes a
 * record with its disk file, streams a file for download, and uploads a file either as a new
 * record or over an existing one. Files live under the configured share path, and each row keeps
 * only the path relative to it; list responses prefix the share URL instead. Uploads pass name,
 * size, blacklist, content and configured-type checks before anything is written. Each successful
 * upload then saves the row, indexes an operation entry in Elasticsearch, inserts an RpaFileOptLog
 * row and counts tags per user.
 */
package com.calvizo.oapi.oapione.service.impl;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.io.FileUtil;
import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.UpdateWrapper;
import com.github.pagehelper.PageHelper;
import com.github.pagehelper.PageInfo;
import com.calvizo.common.ResultStatus;
import com.calvizo.common.ResultVo;
import com.calvizo.common.base.query.PageResult;
import com.calvizo.common.elastic.Elastic;
import com.calvizo.common.elastic.ElasticService;
import com.calvizo.common.enums.ShareFileLastOperType;
import com.calvizo.common.exception.BizException;
import com.calvizo.common.exception.ISearchException;
import com.calvizo.common.interceptor.security.ApiOAuthSecurityHandler;
import com.calvizo.common.util.DateUtils;
import com.calvizo.common.util.DowloadUtil;
import com.calvizo.common.util.FileUploadSecureUtil;
import com.calvizo.config.FileConfig;
import com.calvizo.oapi.oapione.mapper.OapiSharefileMapper;
import com.calvizo.oapi.oapione.model.OapiSharefile;
import com.calvizo.oapi.oapione.model.vo.OapiPage;
import com.calvizo.oapi.oapione.service.OapiSharefileService;
import com.calvizo.rpa.mapper.RpaFileOptLogMapper;
import com.calvizo.rpa.mapper.RpaTagMapper;
import com.calvizo.rpa.model.RpaFileOptLog;
import com.calvizo.rpa.model.RpaTag;
import com.calvizo.rpa.service.impl.AbsShareFileService;
import com.calvizo.sauth.mapper.OrgDefMapper;
import com.calvizo.sauth.mapper.RoleMenuRefMapper;
import com.calvizo.sauth.mapper.UserMapper;
import com.calvizo.sauth.model.Menu;
import com.calvizo.sauth.model.OrgDef;
import com.calvizo.sauth.model.RoleMenuRef;
import com.calvizo.sauth.model.User;
import com.calvizo.sys.sysconfig.mapper.SysConfigMapper;
import com.calvizo.sys.sysconfig.model.SysConfig;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.multipart.MultipartFile;

@Service
@Transactional
public class OapiSharefileServiceImpl extends AbsShareFileService<OapiSharefileMapper,OapiSharefile> implements OapiSharefileService {
    private Log logger = LogFactory.get(this.getClass());
    @Autowired
    private FileConfig fileConfig;
    @Resource
    private UserMapper userMapper;
    @Autowired
    private ElasticService elasticService;
    @Autowired
    private OrgDefMapper orgDefMapper;
    @Autowired
    private RpaFileOptLogMapper rpaFileOptLogMapper;
    @Autowired
    private RpaTagMapper rpaTagMapper;

    @Resource
    private SysConfigMapper sysConfigMapper;

    /**
     * Used for the paged query and for the column update that clears JOB_NO; the other reads and
     * writes go through baseMapper and the inherited save/updateById/getById.
     */
    @Resource
    private OapiSharefileMapper oapiSharefileMapper;



    /**
     * Runs the name, blacklist and content-type checks on uploads; each check signals failure by
     * throwing.
     */
    @Resource
    private FileUploadSecureUtil fileUploadSecureUtil;

    /**
     * Read only by getMakeType, to find which menus a robot user's role holds.
     */
    @Resource
    private RoleMenuRefMapper roleMenuRefMapper;


    /**
     * PageHelper pages the next mapper query, and PageInfo reads the total count from that paged
     * list. Each row then gets a full URL and a readable size.
     */
    @Override
    public PageResult<Map<String, Object>> shareFileList(OapiPage oapiPage,List<String> userNameList) {
        // Caps the page size at 100, so a request for 500 rows per page is served 100.
        if(oapiPage.getSize() > 100){
            oapiPage.setSize(100);
        }
        // This must run right before getPageData, because PageHelper applies only to the next
        // query on this thread.
        PageHelper.startPage(oapiPage.getPage(),oapiPage.getSize());
        List<Map<String,Object>> list = oapiSharefileMapper.getPageData(oapiPage,userNameList);
        for(Map<String, Object> item : list){
            // The stored path is relative, so the configured share URL is put in front to make a
            // downloadable link.
            item.put("fileALLPath", fileConfig.getShareFileUrl() + item.get("fileALLPath"));
            Object fileSize = item.get("fileSize");
            // The size column may come back as any numeric type, so it goes through String to
            // Long. A null size is left as is, and a non-numeric value would throw
            // NumberFormatException.
            Long size = fileSize == null ? null : Long.valueOf(String.valueOf(fileSize));
            if(size == null){continue;}
            item.put("fileSize", FileUtil.readableFileSize(size));
        }
        // The total is taken from the PageHelper list, not from list.size(), so it counts all
        // matching rows, not just this page.
        PageInfo<Map<String,Object>> pageInfo = new PageInfo<>(list);
        return new PageResult<>(list, pageInfo.getTotal());
    }

    /**
     * 删除文件。执行以下逻辑：
     * 1、根据主键ID获取文件，若文件为空，返回错误；若文件路径为空，返回错误；
     * 2、根据主键ID在TB_RPA_SHARE_FILE中删除该文件记录
     * 3、根据fileALLPath在文件目录下删除文件
     * 4、返回OK
     * @param id 主键ID
     * @return 操作结果
     */
    @Override
    public ResultVo<Object> shareFileDelete(Long id) {
        // Missing id, missing row and blank path each return an error result instead of throwing.
        if (null == id) { return ResultVo.error(ResultStatus.NULL_PARAM); }
        OapiSharefile sharefile = getById(id);
        if (null == sharefile) {
            return ResultVo.error(ResultStatus.RPA_SHARE_FILE_NOEXIST);
        }
        if (StringUtils.isBlank(sharefile.getFileAllPath())) {
            return ResultVo.error(ResultStatus.RPA_SHARE_FILE_NOEXIST);
        }
        //不能删除测试流程文件
        if("test".equals(sharefile.getMakeType())){
            // Rows whose make type is "test" are refused with a no-permission result.
            return ResultVo.error(ResultStatus.RPA_SHARE_FILE_NO_PERMISSION);
        }

        //更新流程关联的文件数
        if(StringUtils.isNotBlank(sharefile.getJobNo())) {
            // Called while the row still exists, before deleteById below.
            updateJobFileNum(sharefile.getJobNo(), null);
        }

        //删除数据库记录
        baseMapper.deleteById(sharefile.getId());
        //删除本地文件
        try {
            // The disk path is the share root plus the stored relative path, the same join that
            // download uses.
            File srcFile = new File(fileConfig.getShareFilePath() + sharefile.getFileAllPath());
            // delete() reports failure with false. The throw below turns that into an exception,
            // which the catch only logs, so the caller still gets OK once the row is gone.
            boolean delResult = srcFile.delete();
            if (!delResult) {
                throw new ISearchException(ResultStatus.FAIL);
            }
            logger.debug("删除文件成功!");
        } catch (Exception e) {
            logger.error("Delete file error: ", e);
        }

        return ResultVo.ok();
    }



    /**
     * Looks up the caller's "official" file by name, skipping rows whose last operation is any of
     * the three delete types. It returns an error result when nothing matches or the first match
     * has a blank path.
     */
    private ResultVo<OapiSharefile> getShareFileByFileNameCheck(String fileName, Long userId){
        QueryWrapper<OapiSharefile> wrapper = new QueryWrapper<>();
        wrapper.eq("MAKE_TYPE", "official");
        wrapper.eq("FILE_NAME", fileName);
        wrapper.eq("CREATE_USER_ID", userId);
        // These three types mark the file as deleted (robot, web, third party), so such rows count
        // as absent.
        wrapper.notIn("LAST_OPER_TYPE", ShareFileLastOperType.ROB_DEL.getValue(), ShareFileLastOperType.WEB_DEL.getValue(), ShareFileLastOperType.THIRD_DEL.getValue());
        List<OapiSharefile> shareFiles = baseMapper.selectList(wrapper);
        if (CollectionUtils.isEmpty(shareFiles)) {
            return ResultVo.error(ResultStatus.RPA_SHARE_FILE_NOEXIST);
        }
        // With several matches only the first row returned is used, and its path decides success.
        if (StringUtils.isBlank(shareFiles.get(0).getFileAllPath())) {
            return ResultVo.error(ResultStatus.RPA_SHARE_FILE_NOEXIST);
        }
        return ResultVo.ok(shareFiles.get(0));
    }

    /**
     * Same filter as getShareFileByFileNameCheck but returns the first row or null, with no path
     * check; upload uses it to choose between create and overwrite.
     */
    private OapiSharefile getShareFileByFileName(Long userId,String fileName){
        QueryWrapper<OapiSharefile> wrapper = new QueryWrapper<>();
        wrapper.eq("MAKE_TYPE", "official");
        wrapper.eq("FILE_NAME", fileName);
        wrapper.eq("CREATE_USER_ID", userId);
        wrapper.notIn("LAST_OPER_TYPE", ShareFileLastOperType.ROB_DEL.getValue(), ShareFileLastOperType.WEB_DEL.getValue(), ShareFileLastOperType.THIRD_DEL.getValue());
        List<OapiSharefile> shareFiles = baseMapper.selectList(wrapper);
        OapiSharefile shareFile = null;
        if (!CollectionUtils.isEmpty(shareFiles)) {
            shareFile = shareFiles.get(0);
        }
        return shareFile;
    }

    /**
     * Validation errors are sent as HTTP 200 with an error ResultVo in the body; only a found file
     * is streamed.
     */
    @Override
    public ResponseEntity<Object> shareFileDownload(String fileName, Long userId) {
        if (StringUtils.isBlank(fileName)) {
            return ResponseEntity.ok(ResultVo.error(ResultStatus.RPA_SHARE_FILE_FILENAME_NULL));
        }
        if (userId == null) {
            return ResponseEntity.ok(ResultVo.error(ResultStatus.USER_ID_NOT_NULL));
        }
        ResultVo<OapiSharefile> shareFileResult = getShareFileByFileNameCheck(fileName, userId);
        // A code other than 0 means the lookup failed. Code and message are copied into a plain
        // ResultVo to build the body.
        if (shareFileResult.getCode() != 0) {
            return ResponseEntity.ok(new ResultVo(shareFileResult.getCode(), shareFileResult.getMsg()));
        }
        OapiSharefile shareFile = shareFileResult.getResult();
        // Joins the share root with the stored relative path, as shareFileDelete does.
        return DowloadUtil.dowloadLocalFile(fileConfig.getShareFilePath() + shareFile.getFileAllPath());
    }


    /**
     * 第三方上传文件
     *
     * @param uploadFile  MultipartFile多文件上传时遍历
     * @param isOverwrite yes是覆盖，no时文件已存在，不能上传
     * @return 返回操作结果
     */
    @Override
    public ResultVo<Object> shareFileUpload(ApiOAuthSecurityHandler.TokenAuthenticateVo tokenAuthenticate, String fileTag, User user, MultipartFile uploadFile, String isOverwrite) {

        // Checks run in this order: blank name, size, name rules, blacklist, content sniffing,
        // configured type list. Any failure throws before a directory or file is created.
        String fileName = uploadFile.getOriginalFilename();
        if (StringUtils.isBlank(fileName)) {
            throw new ISearchException(ResultStatus.RPA_SHARE_FILE_FILENAME_NULL);
        }

        // 100 * 1024 * 1024 = 104857600 bytes; anything larger is refused.
        if (uploadFile.getSize() > 100 * 1024 * 1024L) {
            throw new ISearchException(ResultStatus.MAX_FILE_UPLOAD_SIZE_EXCEEDED);
        }

        //文件类型校验
        String fileType = null;
        // The extension is the text after the last dot, and only when that dot is not the first
        // character: "report.pdf" gives "pdf", while ".bashrc" and "readme" give null.
        int indexFileType = fileName.lastIndexOf(".");
        if (indexFileType > 0) {
            fileType = fileName.substring(indexFileType + 1);
        }

        //文件名校验
        fileUploadSecureUtil.fileNameCheck(fileName);

        //文件类型黑名单校验,受限制的文件类型，不可上传
        fileUploadSecureUtil.queryBlacklist(fileType);
        //文件谎报校验
        try {
            // Only an IOException from opening the stream is caught and logged, so the upload goes
            // on; whatever getFileType throws still propagates.
            fileUploadSecureUtil.getFileType(uploadFile.getInputStream(), fileType);
        } catch (IOException e) {
            logger.warn("文件类型校验io异常" + e);
        }
        //获取文件配置
        QueryWrapper<SysConfig> queryWrapper = new QueryWrapper<>();
        // Reads a single "fileType" row from system config; its value lists the allowed
        // extensions, or "*" for any.
        queryWrapper.eq("conf_key", "fileType");
        queryWrapper.last("LIMIT 1");
        SysConfig config = sysConfigMapper.selectOne(queryWrapper);
        String conStr = config.getValStr();
        //conStr是要校验的文件类型，*号不校验,不为*，则要求文件类型必须在后台文件类型有返回值

        if (StringUtils.isNotBlank(conStr) && !"*".equals(conStr)) {

            // With a restricting list, a file without an extension is refused outright.
            if(StringUtils.isBlank(fileType)){
                throw new ISearchException(ResultStatus.FILE_TYPE_ERROR);
            }

            // "*.pdf,*.docx" becomes "pdf,docx" and then ["pdf","docx"]. The match is exact and
            // case-sensitive, so "PDF" is refused against that list.
            conStr = conStr.replace("*.", "");
            String[] conStrArr = conStr.split(",");
            if (!Arrays.asList(conStrArr).contains(fileType)) {
                throw new ISearchException(ResultStatus.FILE_TYPE_ERROR);
            }
        }


        // 文件上传
        QueryWrapper<OrgDef> defWrapper = new QueryWrapper<>();
        defWrapper.eq("ORG_CODE", user.getOrgCode());
        defWrapper.last("LIMIT 1");
        OrgDef orgDef = orgDefMapper.selectOne(defWrapper);
        // Files go to <share root>official/user/<userName>/<yyyyMMdd>, one folder per user per
        // day. A same-named upload on another day goes to a new folder.
        String parentDir = fileConfig.getShareFilePath() + "official/user/" + user.getUserName() + File.separator + DateUtils.formatDate(DateUtils.getNow(), "yyyyMMdd");
        File dir = new File(parentDir);
        if (!dir.exists() || !dir.isDirectory()) {
            dir.mkdirs();
        }
        // The file goes under parentDir using the name exactly as received, including any '/'
        // parts, so the parent check below can create deeper folders.
        File dest = new File(parentDir + File.separator + fileName);
        if (!dest.getParentFile().exists() || !dest.getParentFile().isDirectory()) {
            dest.getParentFile().mkdirs();
        }
        //记录文件名称
        OapiSharefile shareFile = new OapiSharefile();
        // Removing the share root from the absolute path leaves the relative path stored in the
        // row, e.g. "official/user/u1/<yyyyMMdd>/a.txt".
        shareFile.setFileAllPath((parentDir + File.separator + fileName).replace(fileConfig.getShareFilePath(), ""));
        shareFile.setCreateTime(new Timestamp(Calendar.getInstance().getTimeInMillis()));
        shareFile.setModifyTime(new Timestamp(Calendar.getInstance().getTimeInMillis()));
        shareFile.setFlieType(fileType);
        shareFile.setFileSize(uploadFile.getSize());
        shareFile.setLastOperTime(new Date());
        shareFile.setCreateUserId(user.getId());
        shareFile.setCreateUserName(user.getUserName());
        shareFile.setIsThird(1);
        shareFile.setOrgCode(user.getOrgCode());
        shareFile.setCurOrgName(orgDef == null ? null : orgDef.getCurName());
        shareFile.setFileTag(fileTag);
        shareFile.setMakeType(getMakeType(tokenAuthenticate));
        shareFile.setMakeType("official");

        //获取文件名，去除目录  文件路径记录录
        int indexFileName = fileName.lastIndexOf('/');
        // The stored file name keeps only the part after the last '/', so "x/a.txt" is saved as
        // "a.txt". A '/' at index 0 leaves the name whole.
        if (indexFileName > 0) {
            String fileDirName = fileName.substring(indexFileName + 1);
            shareFile.setFileName(fileDirName);
        } else {
            shareFile.setFileName(fileName);
        }
        //根据Userid 和 fileName判断文件是否存在
        OapiSharefile dbShareFile = getShareFileByFileName(user.getId(),fileName);
        // No live row with this owner and name means create. Otherwise the isOverwrite flag
        // decides whether to overwrite or refuse.
        if (dbShareFile == null) {
            //当日志类型为新建或者修改状态时再记录entity的lastModifyType属性
            try {
                // The bytes are written to disk before the row is saved, so a failed copy leaves
                // no database row.
                InputStream ins = uploadFile.getInputStream();
                FileUtils.copyInputStreamToFile(ins, dest);
                shareFile.setLastOperType(ShareFileLastOperType.THIRD_CREATE.getValue());
                // save runs before the log entries because the RpaFileOptLog below reads
                // shareFile.getId().
                save(shareFile);
                //插入elastic
                Map<String, Object> params = new HashMap<>();
                params.put(Elastic.KEY_FILE_LOG.log_type.toString(), Elastic.LOG_TYPE.fileOpt.toString()); //存入文件操作日志类型
                params.put(Elastic.KEY_FILE_LOG.file_name.toString(), shareFile.getFileName());
                params.put(Elastic.KEY_FILE_LOG.org_code.toString(), user.getOrgCode());
                if(null != orgDef){
                    params.put(Elastic.KEY_FILE_LOG.cur_org_name.toString(), orgDef.getCurName());
                }
                params.put(Elastic.KEY_FILE_LOG.file_size.toString(), shareFile.getFileSize());
                params.put(Elastic.KEY_FILE_LOG.oper_type.toString(), ShareFileLastOperType.THIRD_CREATE.getValue());
                params.put(Elastic.KEY_FILE_LOG.oper_type_desc.toString(), ShareFileLastOperType.THIRD_CREATE.getDesc());
                params.put(Elastic.KEY_FILE_LOG.oper_time.toString(), DateUtils.esDateStr(new Date()));
                params.put(Elastic.KEY_FILE_LOG.proc_name.toString(), shareFile.getProcName());
                params.put(Elastic.KEY_FILE_LOG.user_name.toString(), user.getUserName());
                params.put(Elastic.KEY_FILE_LOG.user_alias.toString(), user.getUserAlias());
                //插入orgCodeArr：orgCode正则查询用
                String[] orgCodeArr = null;
                // Builds the prefix list used for org-code regex search. The code's first and last
                // characters are dropped and the rest split on '-': "-a-b-c-" gives "a-b-c", then
                // ["-a-", "-a-b-", "-a-b-c-"]. A blank org code stores null.
                if(StringUtils.isNotBlank(user.getOrgCode())) {
                    String orgCodeStr = user.getOrgCode().substring(1, user.getOrgCode().length()-1);
                    String[] strs = orgCodeStr.split("-");
                    orgCodeArr = new String[strs.length];
                    String flag = "";
                    for(int i=0; i<strs.length; i++) {
                        orgCodeArr[i] = "-" + flag + strs[i] + "-";
                        flag = flag + strs[i] + "-";
                    }
                }
                params.put(Elastic.KEY_FILE_LOG.org_code_arr.toString(), orgCodeArr);
                //插入applyUserArr：applyUser正则查询用
                Set<String> set = new HashSet<>();
                // Each comma-separated apply-user entry is expanded into prefixes the same way.
                // The set drops repeats: "-a-b-,-a-c-" gives {"-a-", "-a-b-", "-a-c-"}.
                if(StringUtils.isNotBlank(shareFile.getApplyUsers())) {
                    String[] appArr = shareFile.getApplyUsers().split(",");
                    for(String au : appArr) {
                        String appUserStr = au.substring(1, au.length()-1);
                        String[] strs = appUserStr.split("-");
                        String flag = "";
                        for(int i=0; i<strs.length; i++) {
                            set.add("-" + flag + strs[i] + "-");
                            flag = flag + strs[i] + "-";
                        }
                    }
                }
                params.put(Elastic.KEY_FILE_LOG.apply_user_arr.toString(), set.toArray());

                // The Elasticsearch entry is written inside the try, so an indexing exception
                // becomes the FAIL thrown below.
                elasticService.indexByMap(Elastic.ESKeyItems.REP_LOG_INDEX.getTenantKey(), params);

                //插入文件操作日志
                RpaFileOptLog rpaFileOptLog = new RpaFileOptLog();
                rpaFileOptLog.setFileId(shareFile.getId());
                rpaFileOptLog.setOptUserId(user.getId());
                rpaFileOptLog.setOptUserName(user.getUserName());
                rpaFileOptLog.setOptOrgName(user.getOrgName());
                rpaFileOptLog.setOptOrgCode(user.getOrgCode());
                rpaFileOptLog.setOptType(ShareFileLastOperType.THIRD_CREATE.getValue());
                rpaFileOptLog.setCreateTime(DateUtils.getTimestamp());
                rpaFileOptLog.setModifyTime(DateUtils.getTimestamp());
                rpaFileOptLogMapper.insert(rpaFileOptLog);

                if(StringUtils.isNotBlank(fileTag)) {
                    //更新TAG
                    String[] tagArray = fileTag.split(",");
                    // Each comma-separated tag is counted per owner: a new tag is inserted with
                    // count 1, an existing one is incremented. A tag repeated in the string is
                    // counted once for each time it appears.
                    for (String tag : tagArray) {
                        QueryWrapper<RpaTag> searchWrapper = new QueryWrapper<>();
                        searchWrapper.eq("TAG_NAME", tag);
                        searchWrapper.eq("CREATE_USER_ID", user.getId());
                        searchWrapper.last("LIMIT 1");
                        RpaTag rpaTag = rpaTagMapper.selectOne(searchWrapper);
                        if (null == rpaTag) {
                            rpaTag = new RpaTag();
                            rpaTag.setTagName(tag);
                            rpaTag.setCreateUserId(user.getId());
                            rpaTag.setCreateUserName(user.getUserName());
                            rpaTag.setUseCount(1L);
                            rpaTag.setCreateTime(DateUtils.getTimestamp());
                            rpaTag.setModifyTime(DateUtils.getTimestamp());
                            rpaTagMapper.insert(rpaTag);
                        } else {
                            rpaTag.setUseCount(rpaTag.getUseCount() + 1);
                            rpaTag.setModifyTime(DateUtils.getTimestamp());
                            rpaTagMapper.updateById(rpaTag);
                        }
                    }
                }
            } catch (Exception e) {
                // Any exception in the create path is logged and rethrown as a FAIL
                // ISearchException, which replaces the original exception type.
                logger.warn("文件上传失败！ {}", e);
                throw new ISearchException(ResultStatus.FAIL);
            }
            return ResultVo.ok();
        }

        //3、文件已经存在且不需覆盖，直接返回错误
        if (!"yes".equals(isOverwrite)) {
            // Only the exact string "yes" allows overwriting; anything else, null included, ends
            // with FILE_VER_EXIST.
            logger.warn("文件已存在，未设置为覆盖 userName:{} ,fileName:{} ,", user.getUserName(), fileName);
            throw new BizException(ResultStatus.FILE_VER_EXIST);
        }
        // The existing row is taken over by the current uploader and org, and its path, type, size
        // and times are refreshed.
        dbShareFile.setCreateUserId(user.getId());
        dbShareFile.setCreateUserName(user.getUserName());
        dbShareFile.setOrgCode(user.getOrgCode());
        dbShareFile.setCurOrgName(orgDef == null ? null : orgDef.getCurName());
        dbShareFile.setLastOperType(ShareFileLastOperType.THIRD_COVER.getValue());
        dbShareFile.setFileAllPath((parentDir + File.separator + fileName).replace(fileConfig.getShareFilePath(), ""));
        dbShareFile.setModifyTime(new Timestamp(Calendar.getInstance().getTimeInMillis()));
        dbShareFile.setFlieType(fileType);
        dbShareFile.setFileSize(uploadFile.getSize());
        dbShareFile.setLastOperTime(new Date());
        // The previous tags are kept, so the loop below counts only tags not already on the file.
        // A blank new tag string keeps the old tags.
        String fileOrgTag = dbShareFile.getFileTag();
        if (StringUtils.isNotBlank(fileTag)) {
            dbShareFile.setFileTag(fileTag);
        }

        //覆盖已有文件
        try {
            InputStream ins = uploadFile.getInputStream();
            FileUtils.copyInputStreamToFile(ins, dest);
            // The disk copy comes first, then the row update, the same order as the create path.
            super.updateById(dbShareFile);

            //更新流程关联的文件数
            if(StringUtils.isNotBlank(dbShareFile.getJobNo())) {
                // For a file tied to a job, the job's file count is updated and JOB_NO is cleared.
                updateJobFileNum(dbShareFile.getJobNo(), null);
                // The UpdateWrapper with set writes NULL into JOB_NO explicitly, with a null
                // entity.
                UpdateWrapper<OapiSharefile> updateWrapperDb = new UpdateWrapper<>();
                updateWrapperDb.eq("id", dbShareFile.getId());
                updateWrapperDb.set("JOB_NO", null);
                oapiSharefileMapper.update(null, updateWrapperDb);
            }


            //插入elastic
            Map<String, Object> params = new HashMap<>();
            params.put(Elastic.KEY_FILE_LOG.log_type.toString(), Elastic.LOG_TYPE.fileOpt.toString());
            params.put(Elastic.KEY_FILE_LOG.file_name.toString(), dbShareFile.getFileName());
            params.put(Elastic.KEY_FILE_LOG.org_code.toString(), user.getOrgCode());
            if(null != orgDef) {
                params.put(Elastic.KEY_FILE_LOG.cur_org_name.toString(), orgDef.getCurName());
            }
            params.put(Elastic.KEY_FILE_LOG.file_size.toString(), shareFile.getFileSize());
            params.put(Elastic.KEY_FILE_LOG.oper_type.toString(), ShareFileLastOperType.THIRD_COVER.getValue());
            params.put(Elastic.KEY_FILE_LOG.oper_type_desc.toString(), ShareFileLastOperType.THIRD_COVER.getDesc());
            params.put(Elastic.KEY_FILE_LOG.oper_time.toString(), DateUtils.esDateStr(new Date()));
            params.put(Elastic.KEY_FILE_LOG.proc_name.toString(), dbShareFile.getProcName());
            params.put(Elastic.KEY_FILE_LOG.user_name.toString(), user.getUserName());
            params.put(Elastic.KEY_FILE_LOG.user_alias.toString(), user.getUserAlias());
            //插入orgCodeArr：orgCode正则查询用
            String[] orgCodeArr = null;
            // Same org-code prefix expansion as in the create path, e.g. "-a-b-" gives ["-a-",
            // "-a-b-"].
            if(StringUtils.isNotBlank(user.getOrgCode())) {
                String orgCodeStr = user.getOrgCode().substring(1, user.getOrgCode().length()-1);
                String[] strs = orgCodeStr.split("-");
                orgCodeArr = new String[strs.length];
                String flag = "";
                for(int i=0; i<strs.length; i++) {
                    orgCodeArr[i] = "-" + flag + strs[i] + "-";
                    flag = flag + strs[i] + "-";
                }
            }
            params.put(Elastic.KEY_FILE_LOG.org_code_arr.toString(), orgCodeArr);
            //插入applyUserArr：applyUser正则查询用
            Set<String> set = new HashSet<>();
            if(StringUtils.isNotBlank(dbShareFile.getApplyUsers())) {
                String[] appArr = dbShareFile.getApplyUsers().split(",");
                for(String au : appArr) {
                    String appUserStr = au.substring(1, au.length()-1);
                    String[] strs = appUserStr.split("-");
                    String flag = "";
                    for(int i=0; i<strs.length; i++) {
                        set.add("-" + flag + strs[i] + "-");
                        flag = flag + strs[i] + "-";
                    }
                }
            }
            params.put(Elastic.KEY_FILE_LOG.apply_user_arr.toString(), set.toArray());
            elasticService.indexByMap(Elastic.ESKeyItems.REP_LOG_INDEX.getTenantKey(), params);

            //插入文件操作日志
            RpaFileOptLog rpaFileOptLog = new RpaFileOptLog();
            rpaFileOptLog.setFileId(dbShareFile.getId());
            rpaFileOptLog.setOptUserId(user.getId());
            rpaFileOptLog.setOptUserName(user.getUserName());
            rpaFileOptLog.setOptOrgName(user.getOrgName());
            rpaFileOptLog.setOptOrgCode(user.getOrgCode());
            rpaFileOptLog.setOptType(ShareFileLastOperType.THIRD_COVER.getValue());
            rpaFileOptLog.setCreateTime(DateUtils.getTimestamp());
            rpaFileOptLog.setModifyTime(DateUtils.getTimestamp());
            rpaFileOptLogMapper.insert(rpaFileOptLog);

            if(StringUtils.isNotBlank(fileTag)) {
                //更新TAG
                String[] tagArray = fileTag.split(",");
                for (String tag : tagArray) {
                    QueryWrapper<RpaTag> searchWrapper = new QueryWrapper<>();
                    searchWrapper.eq("TAG_NAME", tag);
                    searchWrapper.eq("CREATE_USER_ID", user.getId());
                    searchWrapper.last("LIMIT 1");
                    RpaTag rpaTag = rpaTagMapper.selectOne(searchWrapper);
                    if (null == rpaTag) {
                        rpaTag = new RpaTag();
                        rpaTag.setTagName(tag);
                        rpaTag.setCreateUserId(user.getId());
                        rpaTag.setCreateUserName(user.getUserName());
                        rpaTag.setUseCount(1L);
                        rpaTag.setCreateTime(DateUtils.getTimestamp());
                        rpaTag.setModifyTime(DateUtils.getTimestamp());
                        rpaTagMapper.insert(rpaTag);
                    } else {
                        if(StringUtils.isNotBlank(fileOrgTag)) {
                            String[] tagOrgArray = fileOrgTag.split(",");
                            // An existing tag is incremented only when the file already had a
                            // non-blank tag string and this tag was not in it. A tag that is new
                            // to the user is inserted with count 1 above.
                            if (!ArrayUtils.contains(tagOrgArray, tag)) {
                                rpaTag.setUseCount(rpaTag.getUseCount() + 1);
                                rpaTag.setModifyTime(DateUtils.getTimestamp());
                                rpaTagMapper.updateById(rpaTag);
                            }
                        }
                    }
                }
            }
        } catch (IOException e) {
            // Only IOException is caught here. Other runtime exceptions from the update or the
            // indexing propagate unchanged.
            logger.warn("文件上传更新失败！ {}", e);
            throw new ISearchException(ResultStatus.FAIL);
        }
        return ResultVo.ok();
    }


    /**
     * Returns "test" for studio tokens and for robot tokens with robot type "test" whose user is a
     * developer; every other token gets "official".
     */
    private String getMakeType(ApiOAuthSecurityHandler.TokenAuthenticateVo tokenAuthenticate) {
        //studio token传入时make_type为test，其余非机器人token为official
        if ("robot".equals(tokenAuthenticate.getAgentType())) {
            //机器人token传入，如果非开发者流程，则make_type为official
            if ("test".equals(tokenAuthenticate.getRobotType()) &&
                    ObjectUtils.isNotEmpty(tokenAuthenticate.getUserId())) {
                User user = userMapper.getUserByUserId(tokenAuthenticate.getUserId());
                // Collects the role's menu links with ids between Menu.MANAGERS and
                // Menu.ASPPLY_USER inclusive, the range the developer check looks at.
                List<RoleMenuRef> roleMenuRefs = roleMenuRefMapper.selectList(new LambdaQueryWrapper<RoleMenuRef>()
                        .eq(RoleMenuRef::getRoleId, user.getRoleId())
                        .between(RoleMenuRef::getMenuId, Menu.MANAGERS, Menu.ASPPLY_USER)
                );
                // The token counts as a developer only when exactly one menu in that range is
                // linked and Menu.hasDeveloper accepts it; zero or two or more links fall through
                // to "official".
                if (CollectionUtil.isNotEmpty(roleMenuRefs) && roleMenuRefs.size() == 1
                        && Menu.hasDeveloper(roleMenuRefs.get(0).getMenuId())) {
                    return "test";
                }
            }
        }else if("studio".equals(tokenAuthenticate.getAgentType())){
            // Studio tokens are always "test", without any user lookup.
            return "test";
        }
        return "official";
    }
}
