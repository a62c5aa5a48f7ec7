/*
 * A Spring service under a class-level @Transactional that keeps three things in step: the
 * shared-file rows, the files on disk under the configured share root, and related tag, log and
 * job records. The listing methods page mapper queries through PageHelper or MyBatis-Plus pages,
 * then rewrite each row's path and size for display. The process-list methods pick a mapper query
 * from the caller's current identity id and a type string. uploadWebFile builds an unsaved row
 * with shareFileInfo and looks for a same-name row with queryDbFile. It then stores a new file, a
 * renamed second file or an overwrite, and afterwards writes an Elasticsearch log entry, tag use
 * counts and, for process uploads, a rule call. deleteFiles and copyFile touch the same row, disk
 * file, log and tag records, and the recursive directory helpers walk a disk tree and update or
 * remove rows by absolute path.
 */
package com.calvizo.rpa.service.impl;

import cn.hutool.core.io.FileUtil;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.UpdateWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.core.metadata.OrderItem;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.github.pagehelper.PageHelper;
import com.github.pagehelper.PageInfo;
import com.calvizo.common.ResultStatus;
import com.calvizo.common.base.query.PageResult;
import com.calvizo.common.elastic.Elastic;
import com.calvizo.common.elastic.ElasticService;
import com.calvizo.common.enums.ShareFileLastOperType;
import com.calvizo.common.exception.ISearchException;
import com.calvizo.common.util.DateUtils;
import com.calvizo.common.util.FileUploadSecureUtil;
import com.calvizo.common.util.SpringUtils;
import com.calvizo.config.FileConfig;
import com.calvizo.config.i18n.I18nKeyEnums;
import com.calvizo.owner.service.RuleService;
import com.calvizo.owner.utils.RuleRedisUtils;
import com.calvizo.rpa.mapper.ProcessesMapper;
import com.calvizo.rpa.mapper.RpaFileOptLogMapper;
import com.calvizo.rpa.mapper.RpaJobMapper;
import com.calvizo.rpa.mapper.RpaShareFileMapper;
import com.calvizo.rpa.mapper.RpaTagMapper;
import com.calvizo.rpa.model.Processes;
import com.calvizo.rpa.model.RpaFileOptLog;
import com.calvizo.rpa.model.RpaTag;
import com.calvizo.rpa.model.TRpaShareFile;
import com.calvizo.rpa.model.vo.FilesListVo;
import com.calvizo.rpa.model.vo.QueryJsonVo;
import com.calvizo.rpa.model.vo.RpaShareFileVo;
import com.calvizo.rpa.model.vo.UploadFileVo;
import com.calvizo.rpa.service.RpaFileOptLogService;
import com.calvizo.rpa.service.RpaShareFileService;
import com.calvizo.rpa.utils.RpaFileUtils;
import com.calvizo.sauth.mapper.OrgDefMapper;
import com.calvizo.sauth.mapper.UserMapper;
import com.calvizo.sauth.model.Menu;
import com.calvizo.sauth.model.OrgDef;
import com.calvizo.sauth.model.User;
import com.calvizo.sauth.model.vo.UserDetailsVo;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 
 * RPA共享文件表 服务实现类
 * 
 */

@Transactional
@Service
public class RpaShareFileServiceImpl extends AbsShareFileService<RpaShareFileMapper, TRpaShareFile> implements RpaShareFileService {

    /**
     * Used only for the warning logged when the upload content-type check fails with an
     * IOException.
     */
    private Logger logger = LoggerFactory.getLogger(this.getClass());

    @Resource
    private RpaShareFileMapper rpaShareFileMapper;

    /**
     * Supplies two values. The share root path is prefixed to stored relative paths to reach the
     * disk file, and the share URL is prefixed to paths handed back in listings.
     */
    @Resource
    private FileConfig fileConfig;

    @Resource
    private UserMapper userMapper;

    /**
     * Receives the file-operation log maps written by deleteFiles and uploadWebFile, indexed under
     * the tenant key of REP_LOG_INDEX.
     */
    @Autowired
    private ElasticService elasticService;

    @Autowired
    private RpaFileOptLogMapper rpaFileOptLogMapper;

    @Autowired
    private RpaTagMapper rpaTagMapper;

    @Autowired
    private ProcessesMapper processesMapper;

    @Autowired
    private RuleRedisUtils ruleRedisUtils;

    @Autowired
    private RuleService ruleService;

    @Autowired
    private OrgDefMapper orgDefMapper;

    @Autowired
    private RpaJobMapper rpaJobMapper;
    
    /**
     * Runs the name check, the extension blacklist and the content type check that each web upload
     * passes before anything is written.
     */
    @Resource
    private FileUploadSecureUtil fileUploadSecureUtil;

    /**
     * Adds one operation-log row for each upload, overwrite and copy recipient, and one on the
     * source file for each copy.
     */
    @Resource
    private RpaFileOptLogService rpaFileOptLogService;

    /**
     * Lists share files for the menu the query names. The user filter is built first: a manager
     * menu expands to every user found by the org-code condition for the caller, any other menu
     * uses the query's own createUserId, and no menu id leaves the list empty.
     */
    @Override
    public PageResult<TRpaShareFile> getPageDate(RpaShareFileVo query, UserDetailsVo user) {
        List<Long> userIdList = new ArrayList<>();
//        根据菜单确定要查询的用户
        if (query.getMenuId() != null) {
            //查询权限高的页面
            if (Menu.hasManager(query.getMenuId())) {
                QueryWrapper<User> userQueryWrapper = new QueryWrapper<>();
                addOrgCodeParams(userQueryWrapper, user);
//                通过组织机构查询所有的用户Id
                List<User> userResult = userMapper.selectList(userQueryWrapper);
                if (!userResult.isEmpty()) {
                    for (User u : userResult) {
                        userIdList.add(u.getId());
                    }
                }
            }
            else{
//                查询权限低的页面（如开发者查自己开发的流程）
                userIdList.add(query.getCreateUserId());
            }
        }

        // Set even when empty; how an empty list narrows the result is decided in the mapper SQL.
        query.setUserIdList(userIdList);

//        添加标签相关条件
        String fileTag = query.getFileTag();
        List<String> tagList = new ArrayList<>();

        // The tag list is only set for a non-blank fileTag, split on commas, so "a,b" gives [a,
        // b]; a blank value leaves any tag list already on the query as it was.
        if (StringUtils.isNotBlank(fileTag)) {
            String[] tagArray = fileTag.split(",");
            for (String tag : tagArray) {
                tagList.add(tag);
            }
            query.setTagList(tagList);
        }

//        处理文件路径
        PageHelper.startPage(query.getPage(), query.getSize());
        // PageHelper.startPage just above pages only the next MyBatis query on this thread, so
        // this mapper call must follow it with no other query in between.
        List<TRpaShareFile> items = rpaShareFileMapper.getPageData(query);

        for (TRpaShareFile item : items) {
            // Stored paths are relative to the share root; the share URL prefix turns each into an
            // address the client can open. A row with no size keeps no size string, otherwise
            // Hutool turns for example 1536 bytes into a 1.5 kilobyte string.
            item.setFileAllPath(fileConfig.getShareFileUrl() + item.getFileAllPath());

            Long size = item.getFileSize();
            if (size == null) {
                continue;
            }
            item.setFileSizeString(FileUtil.readableFileSize(size));
        }

        // PageInfo reads the total from the paged list PageHelper returned, so it counts all
        // matching rows, not just the items of this page.
        PageInfo<TRpaShareFile> pageInfo = new PageInfo<>(items);
        return new PageResult<>(items, pageInfo.getTotal());
    }

    @Override
    public List<TRpaShareFile> queryRpaFile(Long id) {
    	// Rows come back as the mapper gives them, with no URL prefix or size text added.
    	return rpaShareFileMapper.getRpaFile(id);
    }

    /**
     * Walks produceDirFile depth first and sets orgCode on the row of every file and directory
     * beneath it, matched by absolute path; the row of produceDirFile itself is not touched here.
     * produceDirFile must be an existing directory, since listFiles gives null for anything else.
     */
    @Override
    public void dealAllFile(File produceDirFile, String orgCode) {
        //修改库里面所有文件的组织编码
        File[] files = produceDirFile.listFiles();
        for (File oneFile : files) {
            String fileAllPath = oneFile.getAbsolutePath();
            // A directory's own row is updated before its contents are visited.
            if (oneFile.isDirectory()) {
                rpaShareFileMapper.updateFileOrgCode(fileAllPath, orgCode);
                //递归操作
                this.dealAllFile(oneFile, orgCode);
            } else {
                rpaShareFileMapper.updateFileOrgCode(fileAllPath, orgCode);
            }
        }
    }

    /**
     * Removes everything under produceDirFile from disk and from the table, then deletes
     * produceDirFile itself from disk; only the rows of its entries are deleted here, not its own.
     * Like dealAllFile, it needs an existing directory.
     */
    @Override
    public void deleteAllFile(File produceDirFile) {
        File[] files = produceDirFile.listFiles();
        for (File file : files) {
            String fileAllPath = file.getAbsolutePath();

            // Files lose their row and disk copy at once; a subdirectory is first emptied by the
            // recursive call, which also deletes it from disk, and only then loses its row,
            // because File.delete removes a directory only when it is empty.
            if (file.isFile()) {
                //文件删除
                rpaShareFileMapper.deleteFileSql(fileAllPath);
                file.delete();
            } else {
                //递归操作
                this.deleteAllFile(file);
                rpaShareFileMapper.deleteFileSql(fileAllPath);
            }
        }
        // Runs after the loop, once every entry inside has been removed, so the directory is empty
        // by now.
        produceDirFile.delete();
    }

    @Override
    public int queryOnlyFile(String fileAllPath, Long userId) {
        //查询该路径下该用户的文件数量
        int count = rpaShareFileMapper.getFileCount(fileAllPath, userId);
        return count;
    }

    /**
     * Rewrites, in the table only, the stored path of every entry under fileAllFile by replacing
     * one '/'-separated segment with name; nothing on disk is renamed, so the recursion keeps
     * listing the old folders. The index counts the empty segment before a leading slash.
     */
    @Override
    public void modifyFileName(int indexOfFileName, String fileAllFile, String name) {
        File allPath = new File(fileAllFile);
        File[] files = allPath.listFiles();
        for (File oneFile : files) {
            //获取每个文件的绝对路径
            String fileAllPath = oneFile.getAbsolutePath();
            //修改绝对路径下任意层目录的文件名
            String[] stringPath = fileAllPath.split("/");
            // Example: "/x/y/z" splits into ["", "x", "y", "z"], so indexOfFileName 2 with name N
            // gives "/x/N/z".
            stringPath[indexOfFileName] = name;
            String newFileAllPath = StringUtils.join(stringPath, "/");
            //修改数据库中的路径
            rpaShareFileMapper.updateFileAllPath(fileAllPath, newFileAllPath);
            //判断这个文件是不是文件夹，如果是文件夹需要递归
            if (oneFile.isDirectory()) {
                modifyFileName(indexOfFileName, oneFile.getAbsolutePath(), name);
            }
        }
    }

    /**
     * 删除文件
     * 删除数据库记录和磁盘文件，记录ES日志并更新标签使用次数
     */
    @Override
    public void deleteFiles(Long id, UserDetailsVo userVo) {
//      通过id获取文件记录
        QueryWrapper<TRpaShareFile> rpaShareFileQuery = new QueryWrapper<>();
        // The row is read before deleteById because its path, job number, name, size, process name
        // and tags are all needed after it is gone.
        rpaShareFileQuery.eq("id", id);
        TRpaShareFile fileResult = rpaShareFileMapper.selectOne(rpaShareFileQuery);
//        删除数据库记录
        int count = rpaShareFileMapper.deleteById(id);
   
        // Zero deleted rows means no such id, and then nothing else happens: no disk delete, no
        // log entry, no tag change.
        if (count > 0) {
            //找到这个文件
            File produceDirFile = new File(fileConfig.getShareFilePath() + fileResult.getFileAllPath());

//        文件存在则删除
            if (produceDirFile.exists()) {
                // A file already missing from disk is passed over; the row is gone either way.
                produceDirFile.delete();
            }
//            更新任务中的文件数量
            if (StringUtils.isNotBlank(fileResult.getJobNo())) {
                // Runs only for files tied to a job, and only after the row has been deleted.
                this.updateJobFileNum(fileResult.getJobNo(), null);
            }
//            删除文件时存日志进ES
            Map<String, Object> params = new HashMap<String, Object>();
            // The ES entry records the file as it was plus the deleting user's name, alias and
            // org, with WEB_DEL as the operation.
            params.put(Elastic.KEY_FILE_LOG.log_type.toString(), Elastic.LOG_TYPE.fileOpt.toString());
            params.put(Elastic.KEY_FILE_LOG.file_name.toString(), fileResult.getFileName());
//      用户名 用户别名 和当前所在组
            params.put(Elastic.KEY_FILE_LOG.org_code.toString(), userVo.getOrgCode());
//            OrgDef为空时不记录组织名称
            if (null != userVo.getOrgDef()) {
                // With no OrgDef the cur_org_name key is left out of the map altogether, rather
                // than put with a null value.
                params.put(Elastic.KEY_FILE_LOG.cur_org_name.toString(), userVo.getOrgDef().getCurName());
            }
            params.put(Elastic.KEY_FILE_LOG.file_size.toString(), fileResult.getFileSize());
            params.put(Elastic.KEY_FILE_LOG.oper_type.toString(), ShareFileLastOperType.WEB_DEL.getValue());
            params.put(Elastic.KEY_FILE_LOG.oper_type_desc.toString(), ShareFileLastOperType.WEB_DEL.getDesc());
            params.put(Elastic.KEY_FILE_LOG.oper_time.toString(), DateUtils.esDateStr(new Date()));
            params.put(Elastic.KEY_FILE_LOG.proc_name.toString(), fileResult.getProcName());
            params.put(Elastic.KEY_FILE_LOG.user_name.toString(), userVo.getUserName());
            params.put(Elastic.KEY_FILE_LOG.user_alias.toString(), userVo.getUserAlias());
            // orgCodeArr lists every prefix of the user's org code. One character is cut from each
            // end before splitting on '-'. Example: "-a-b-c-" becomes "a-b-c", then ["a", "b",
            // "c"], and the loop yields "-a-", "-a-b-", "-a-b-c-". A blank org code leaves the
            // array null.
            String[] orgCodeArr = null;
            if(StringUtils.isNotBlank(userVo.getOrgCode())) {
            	String orgCodeStr = userVo.getOrgCode().substring(1, userVo.getOrgCode().length() - 1);
            	String[] strs = orgCodeStr.split("-");
            	orgCodeArr = new String[strs.length];
            	String flag  = "";
            	for(int i = 0; i < strs.length; i ++) {
            		// flag holds the segments joined so far, each followed by '-', so entry i is
            		// the first i+1 segments wrapped in dashes.
            		orgCodeArr[i] = "-" + flag + strs[i] + "-";
            		flag = flag + strs[i] + "-"; 
            	}
            }  
            params.put(Elastic.KEY_FILE_LOG.org_code_arr.toString(), orgCodeArr);
            // The key is put with a null value, so it is present in the indexed map.
            params.put(Elastic.KEY_FILE_LOG.apply_user_arr.toString(), null);
            elasticService.indexByMap(Elastic.ESKeyItems.REP_LOG_INDEX.getTenantKey(), params);

//            减少数据库标签中对应的使用次数
            if (StringUtils.isNotBlank(fileResult.getFileTag())) {
                // Each tag name is looked up among the tags created by the deleting user, not by
                // the file's creator. Tags with no such row are skipped.
                String[] tagArray = fileResult.getFileTag().split(",");
                for (String t : tagArray) {
                    QueryWrapper<RpaTag> searchWrapper = new QueryWrapper<>();
                    searchWrapper.eq("TAG_NAME", t);
                    searchWrapper.eq("CREATE_USER_ID", userVo.getId());
                    // limit 1 keeps MyBatis-Plus selectOne from throwing when several rows share
                    // the same name and user.
                    searchWrapper.last("limit 1");
                    RpaTag rpaTag = rpaTagMapper.selectOne(searchWrapper);
                    if (null != rpaTag) {
                        // A count above 1 is lowered by one and its modify time set; a count of 1
                        // or less deletes the tag row, so a count of 2 drops to 1 now and the tag
                        // disappears on the next delete.
                        if (rpaTag.getUseCount() > 1) {
                            rpaTag.setUseCount(rpaTag.getUseCount() - 1);
                            rpaTag.setModifyTime(DateUtils.getTimestamp());
                            rpaTagMapper.updateById(rpaTag);
                        } else {
                            rpaTagMapper.deleteById(rpaTag);
                        }
                    }
                }
            }
        }
    }

    /**
     * 查询此租户开发者
     *
     * @param userVo
     * @param userParamVo
     * @return
     */
    @Override
    public PageResult<User> devByUser(UserDetailsVo userVo, UserDetailsVo userParamVo) {

        // A null filter object is replaced by an empty one, so the name filter is null and page
        // and size are whatever the new object holds.
        if (null == userParamVo) {
            userParamVo = new UserDetailsVo();
        }
        // The mapper gets the developers menu id, the optional name filter and the caller's id
        // under "oneself"; how each one narrows the users is up to the mapper SQL.
        Map<String, Object> paramsMap = new HashMap<>();
        paramsMap.put("menuId", Menu.DEVELOPERS);
        paramsMap.put("userName", userParamVo.getUserName());
        paramsMap.put("oneself", userVo.getId());
        //        分页
        Page<User> page = new Page<>(userParamVo.getPage(), userParamVo.getSize());
        // The MyBatis-Plus page carries the limit and the USER_NAME ascending order into the
        // mapper call and comes back holding both the records and the total.
        page.addOrder(OrderItem.asc("USER_NAME"));
        IPage<User> pageInfo = userMapper.devByUser(page, paramsMap);

        return new PageResult<>(pageInfo.getRecords(), pageInfo.getTotal());
    }

    @Override
    public PageResult<RpaFileOptLog> queryHistory(UserDetailsVo userVo, RpaShareFileVo param) {
        QueryWrapper<RpaFileOptLog> optWrapper = new QueryWrapper<>();
        // Only the file id from param narrows the history; userVo is not used.
        optWrapper.eq("FILE_ID", param.getId());
        //        分页
        Page<RpaFileOptLog> page = new Page<>(param.getPage(), param.getSize());
        // Rows come highest id first, and the page gives both the records and the full count.
        page.addOrder(OrderItem.desc("id"));
        IPage<RpaFileOptLog> pageInfo = rpaFileOptLogMapper.selectPage(page, optWrapper);
        return new PageResult<>(pageInfo.getRecords(), pageInfo.getTotal());
    }

    @Override
    public Map<String, Object> queryTag(UserDetailsVo userVo, RpaShareFileVo param) {

        Map<String, Object> resultMap = new HashMap<>();
        // A non-blank fileTag is a prefix search: likeRight makes "rep" match tag names starting
        // with "rep", only among the caller's tags, with at most 10 rows. A blank fileTag uses the
        // mapper's queryTag list for the caller instead.
        if (StringUtils.isNotBlank(param.getFileTag())) {
            List<RpaTag> tagList = new ArrayList<>();
            QueryWrapper<RpaTag> searchWrapper = new QueryWrapper<>();
            searchWrapper.likeRight("TAG_NAME", param.getFileTag());
            searchWrapper.eq("CREATE_USER_ID", userVo.getId());
            searchWrapper.last("limit 10");
            List<RpaTag> rpaTag = rpaTagMapper.selectList(searchWrapper);
            if (!rpaTag.isEmpty()) {
                for (RpaTag t : rpaTag) {
                    tagList.add(t);
                }
            }
            // Both branches answer under the same "result" key; the prefix branch gives an empty
            // list when nothing matches.
            resultMap.put("result", tagList);

        } else {
            List<RpaTag> queryList = rpaTagMapper.queryTag(userVo.getId());
            resultMap.put("result", queryList);
        }
        return resultMap;
    }

    /**
     * 当前登录人的文件库表数据
     *
     * @param query 查询条件
     * @return 查询结果
     */
    @Override
    public PageResult<TRpaShareFile> getPersonalFiles(FilesListVo query) {
        // startPage applies to the next MyBatis query on this thread, which must be
        // getPersonalFiles below, so nothing in between may run a query.
        PageHelper.startPage(query.getPage(), query.getSize());
        // A time type DateUtils recognises gives a start and end pair that replaces any bounds
        // sent by the client; a null result keeps the client's bounds.
        String[] filesVo = DateUtils.timeFrame(query.getTimeType());
        if (filesVo != null) {
            query.setTimeStart(filesVo[0]);
            query.setTimeEnd(filesVo[1]);
        }
        // verifyDate's pair then replaces both bounds, whether or not the time type matched.
        String[] date = DateUtils.verifyDate(query.getTimeStart(), query.getTimeEnd());
        query.setTimeStart(date[0]);
        query.setTimeEnd(date[1]);

        //转换文件类型查询条件
        query.setFileType(RpaFileUtils.fileTypeDesc(query.getFlieType()));
        // The line above turns the requested flieType into the fileType value this query filters
        // on.
        List<TRpaShareFile> items = rpaShareFileMapper.getPersonalFiles(query);
        for (TRpaShareFile item : items) {
            // The path is cleared in every returned row before the size check, so rows without a
            // size carry no path either. A null size skips all later steps for that row, both time
            // descriptions included.
            item.setFileAllPath(null);
            Long size = item.getFileSize();
            if (size == null) {
                continue;
            }
            item.setFileSizeString(FileUtil.readableFileSize(size));
            item.setCreateTimeDesc(DateUtils.getDayTime(item.getCreateTime()));
            item.setLastOperTimeDesc(DateUtils.getDayTime(item.getLastOperTime()));
        }
        PageInfo<TRpaShareFile> pageInfo = new PageInfo<>(items);
        return new PageResult<>(items, pageInfo.getTotal());
    }

    /**
     * 查询当前登录人最近文件表数据
     *
     * @param query 查询条件
     * @return 查询结果
     */
    @Override
    public PageResult<TRpaShareFile> getRecentlyFiles(FilesListVo query) {
        PageHelper.startPage(query.getPage(), query.getSize());
        // With no time type and no bounds at all, the window defaults to sevenDays, which
        // timeFrame then turns into a start and end.
        if (StringUtils.isBlank(query.getTimeType()) && StringUtils.isBlank(query.getTimeStart()) && StringUtils.isBlank(query.getTimeEnd())) {
            query.setTimeType("sevenDays");
        }
        String[] filesVo = DateUtils.timeFrame(query.getTimeType());
        if (filesVo != null) {
            query.setTimeStart(filesVo[0]);
            query.setTimeEnd(filesVo[1]);
        }

        String[] date = DateUtils.verifyDate(query.getTimeStart(), query.getTimeEnd());
        query.setTimeStart(date[0]);
        query.setTimeEnd(date[1]);

        // A job number drops the time window entirely, after it was resolved, so a job's files are
        // listed whatever their dates.
        if (StringUtils.isNotBlank(query.getJobNo())) {
            query.setTimeStart(null);
            query.setTimeEnd(null);
        }
        // The LAST_OPER_TIME desc default applies only when sort field and sort type are both
        // blank; if only one is given, both go to the mapper as they are.
        if ((StringUtils.isBlank(query.getSortField()) && StringUtils.isBlank(query.getSortType()))) {
            query.setSortField("LAST_OPER_TIME");
            query.setSortType("desc");
        }
        //转换文件类型查询条件
        query.setFileType(RpaFileUtils.fileTypeDesc(query.getFlieType()));
        List<TRpaShareFile> files = rpaShareFileMapper.getRecentlyFiles(query);
        for (TRpaShareFile item : files) {
            // As in getPersonalFiles, the path is cleared in every row and a null size skips the
            // size and time descriptions.
            item.setFileAllPath(null);
            Long size = item.getFileSize();
            if (size == null) {
                continue;
            }
            item.setFileSizeString(FileUtil.readableFileSize(size));
            item.setCreateTimeDesc(DateUtils.getDayTime(item.getCreateTime()));
            item.setLastOperTimeDesc(DateUtils.getDayTime(item.getLastOperTime()));
        }
        PageInfo<TRpaShareFile> pageInfo = new PageInfo<>(files);
        return new PageResult<>(files, pageInfo.getTotal());
    }

    /**
     * 当前登录人的流程文件表
     *
     * @param query 查询条件
     * @return 查询结果
     */
    @Override
    public PageResult<TRpaShareFile> getProcessFiles(FilesListVo query) {
        PageHelper.startPage(query.getPage(), query.getSize());
        // Unlike the two listings above, the bounds are not passed through verifyDate; only a
        // recognised time type changes them.
        String[] filesVo = DateUtils.timeFrame(query.getTimeType());
        if (filesVo != null) {
            query.setTimeStart(filesVo[0]);
            query.setTimeEnd(filesVo[1]);
        }
        //转换文件类型查询条件
        query.setFileType(RpaFileUtils.fileTypeDesc(query.getFlieType()));
        List<TRpaShareFile> items = rpaShareFileMapper.getProcessFiles(query);
        for (TRpaShareFile item : items) {
            // Paths are kept here and given the share URL prefix, as in getPageData.
            item.setFileAllPath(fileConfig.getShareFileUrl() + item.getFileAllPath());

            Long size = item.getFileSize();
            if (size == null) {
                continue;
            }
            item.setFileSizeString(FileUtil.readableFileSize(size));
            item.setCreateTimeDesc(DateUtils.getDayTime(item.getCreateTime()));
            item.setLastOperTimeDesc(DateUtils.getDayTime(item.getLastOperTime()));
        }
        PageInfo<TRpaShareFile> pageInfo = new PageInfo<>(items);
        return new PageResult<>(items, pageInfo.getTotal());
    }

    /**
     * 通过当前身份查询流程列表
     * 管理员:全部流程,近期运行流程,收藏流程
     * 开发者:全部流程,近期运行流程,收藏流程
     * 所有者:全部流程,近期运行流程,收藏流程
     * 申请者：全部流程，近期运行流程，收藏流程
     *
     * @param tokenUser 用户信息
     * @param queryJsonVo 其他条件
     * @return 返回流程列表
     */
    @Override
    public Map<String, Object> getIdenProcList(UserDetailsVo tokenUser, QueryJsonVo queryJsonVo) {


        // startTime and endTime are set on the query for every type, but only the recent-run
        // queries are named for them.
        String endTime = DateUtils.full();
        String startTime = DateUtils.getTimeDays(7);
        String type = queryJsonVo.getType();

        // The free-text condition is searched as the process name.
        queryJsonVo.setProcName(queryJsonVo.getCondition());
        Long userId = tokenUser.getId();
        queryJsonVo.setUserId(userId);
        String orgCode = tokenUser.getOrgCode();
        queryJsonVo.setOrgCode(orgCode);
        // offset is the zero-based first row: page 3 with size 10 gives (3 - 1) * 10 = 20. A page
        // below 1 makes the offset negative.
        int offset = (queryJsonVo.getPage() - 1) * queryJsonVo.getSize();
        queryJsonVo.setOffset(offset);
        queryJsonVo.setStartTime(startTime);
        queryJsonVo.setEndTime(endTime);
        // All four identities share one collection query; the identity id set here is the value
        // that differs between them.
        queryJsonVo.setIdenId(tokenUser.getCurIdenMenu().getId());
        queryJsonVo.setUserName(tokenUser.getUserName());
        Map<String, Object> resultMap = new HashMap<>();
        // The current identity id picks the query family: "1" manager, "2" develop, "3" owner and
        // "4" apply queries, while type picks all processes, recent runs or collection. Each
        // matched branch runs its query twice, once for the page and once more with offset -1,
        // whose row count is returned as total, and queryJsonVo keeps offset -1 afterwards.
        switch (tokenUser.getCurIdenMenu().getId().toString()) {
            case "1":
                if ("allProc".equals(type)) {
                    List<Map<String, Object>> items = rpaShareFileMapper.getManagerAllProcPage(queryJsonVo);
                    queryJsonVo.setOffset(-1);
                    Integer total = rpaShareFileMapper.getManagerAllProcPage(queryJsonVo).size();
                    resultMap.put("items", items);
                    resultMap.put("total", total);
                    return resultMap;
                } else if ("nearProc".equals(type)) {
                    List<Map<String, Object>> items = rpaShareFileMapper.getManagerNearRunProcPage(queryJsonVo);
                    queryJsonVo.setOffset(-1);
                    Integer total = rpaShareFileMapper.getManagerNearRunProcPage(queryJsonVo).size();
                    resultMap.put("items", items);
                    resultMap.put("total", total);
                    return resultMap;
                } else if ("collection".equals(type)) {
                    List<Map<String, Object>> items = rpaShareFileMapper.getCollectionProcPage(queryJsonVo);
                    queryJsonVo.setOffset(-1);
                    Integer total = rpaShareFileMapper.getCollectionProcPage(queryJsonVo).size();
                    resultMap.put("items", items);
                    resultMap.put("total", total);
                    return resultMap;
                }
            // A type matching none of the three names falls through into the next case, whose
            // tests check the same three names, so it ends at the empty map returned below.
            case "2":
                if ("allProc".equals(type)) {
                    List<Map<String, Object>> items = rpaShareFileMapper.getDevelopAllProcPage(queryJsonVo);
                    queryJsonVo.setOffset(-1);
                    Integer total = rpaShareFileMapper.getDevelopAllProcPage(queryJsonVo).size();
                    resultMap.put("items", items);
                    resultMap.put("total", total);
                    return resultMap;


                } else if ("nearProc".equals(type)) {
                    List<Map<String, Object>> items = rpaShareFileMapper.getDevelopNearRunProcPage(queryJsonVo);
                    queryJsonVo.setOffset(-1);
                    Integer total = rpaShareFileMapper.getDevelopNearRunProcPage(queryJsonVo).size();
                    resultMap.put("items", items);
                    resultMap.put("total", total);
                    return resultMap;
                } else if ("collection".equals(type)) {
                    List<Map<String, Object>> items = rpaShareFileMapper.getCollectionProcPage(queryJsonVo);
                    queryJsonVo.setOffset(-1);
                    Integer total = rpaShareFileMapper.getCollectionProcPage(queryJsonVo).size();
                    resultMap.put("items", items);
                    resultMap.put("total", total);
                    return resultMap;
                }
            case "3":
                if ("allProc".equals(type)) {
                    List<Map<String, Object>> items = rpaShareFileMapper.getOwnerAllProcPage(queryJsonVo);
                    queryJsonVo.setOffset(-1);
                    Integer total = rpaShareFileMapper.getOwnerAllProcPage(queryJsonVo).size();
                    resultMap.put("items", items);
                    resultMap.put("total", total);
                    return resultMap;
                } else if ("nearProc".equals(type)) {
                    List<Map<String, Object>> items = rpaShareFileMapper.getOwnerNearRunProcPage(queryJsonVo);
                    queryJsonVo.setOffset(-1);
                    Integer total = rpaShareFileMapper.getOwnerNearRunProcPage(queryJsonVo).size();
                    resultMap.put("items", items);
                    resultMap.put("total", total);
                    return resultMap;
                } else if ("collection".equals(type)) {
                    List<Map<String, Object>> items = rpaShareFileMapper.getCollectionProcPage(queryJsonVo);
                    queryJsonVo.setOffset(-1);
                    Integer total = rpaShareFileMapper.getCollectionProcPage(queryJsonVo).size();
                    resultMap.put("items", items);
                    resultMap.put("total", total);
                    return resultMap;
                }
            case "4":
                if ("allProc".equals(type)) {
                    List<Map<String, Object>> items = rpaShareFileMapper.getApplyAllProcPage(queryJsonVo);
                    queryJsonVo.setOffset(-1);
                    Integer total = rpaShareFileMapper.getApplyAllProcPage(queryJsonVo).size();
                    resultMap.put("items", items);
                    resultMap.put("total", total);
                    return resultMap;
                } else if ("nearProc".equals(type)) {
                    List<Map<String, Object>> items = rpaShareFileMapper.getApplyNearRunProcPage(queryJsonVo);
                    queryJsonVo.setOffset(-1);
                    Integer total = rpaShareFileMapper.getApplyNearRunProcPage(queryJsonVo).size();
                    resultMap.put("items", items);
                    resultMap.put("total", total);
                    return resultMap;
                } else if ("collection".equals(type)) {
                    List<Map<String, Object>> items = rpaShareFileMapper.getCollectionProcPage(queryJsonVo);
                    queryJsonVo.setOffset(-1);
                    Integer total = rpaShareFileMapper.getCollectionProcPage(queryJsonVo).size();
                    resultMap.put("items", items);
                    resultMap.put("total", total);
                    return resultMap;
                }

            // An unknown identity id also gives an empty map, with neither an items nor a total
            // key.
            default:
        }
        return resultMap;
    }

    @Override
    public List<Map<String, Object>> getIdenProcList(UserDetailsVo tokenUser, String type, String procName) {
        // The unpaged variant takes the same identity and type choice, with the arguments passed
        // straight to each query.
        String startTime = DateUtils.getTimeDays(7);
        String endTime = DateUtils.full();
        // Returns null when no branch matches; an unmatched type falls through the later cases to
        // that same null.
        switch (tokenUser.getCurIdenMenu().getId().toString()) {
            case "1":
                if ("allProc".equals(type)) {
                    return rpaShareFileMapper.getManagerAllProc(tokenUser.getId(), tokenUser.getOrgCode(), procName);
                } else if ("nearProc".equals(type)) {
                    return rpaShareFileMapper.getManagerNearRunProc(procName, startTime, endTime, tokenUser.getOrgCode(), tokenUser.getUserName());
                } else if ("collection".equals(type)) {
                    // The collection query gets the user id plus the identity id, the same three
                    // values for every identity.
                    return rpaShareFileMapper.getCollectionProc(tokenUser.getId(), tokenUser.getCurIdenMenu().getId(), procName);
                }
            case "2":
                if ("allProc".equals(type)) {
                    return rpaShareFileMapper.getDevelopAllProc(procName, tokenUser.getUserName());
                } else if ("nearProc".equals(type)) {
                    return rpaShareFileMapper.getDevelopNearRunProc(procName, startTime, endTime, tokenUser.getUserName());
                } else if ("collection".equals(type)) {
                    return rpaShareFileMapper.getCollectionProc(tokenUser.getId(), tokenUser.getCurIdenMenu().getId(), procName);
                }
            case "3":
                if ("allProc".equals(type)) {
                    return rpaShareFileMapper.getOwnerAllProc(procName, tokenUser.getUserName());
                } else if ("nearProc".equals(type)) {
                    return rpaShareFileMapper.getOwnerNearRunProc(procName, startTime, endTime, tokenUser.getUserName());
                } else if ("collection".equals(type)) {
                    return rpaShareFileMapper.getCollectionProc(tokenUser.getId(), tokenUser.getCurIdenMenu().getId(), procName);
                }
            case "4":
                if ("allProc".equals(type)) {
                    return rpaShareFileMapper.getApplyAllProc(procName, tokenUser.getId(), tokenUser.getOrgCode());
                } else if ("nearProc".equals(type)) {
                    return rpaShareFileMapper.getApplyNearRunProc(procName, startTime, endTime, tokenUser.getId(), tokenUser.getOrgCode());
                } else if ("collection".equals(type)) {
                    return rpaShareFileMapper.getCollectionProc(tokenUser.getId(), tokenUser.getCurIdenMenu().getId(), procName);
                }
        }
        return null;
    }

    @Override
    public int getIsShare(Long userId, String procCode, Long idenId) {
        return rpaShareFileMapper.getIsShare(userId, procCode, idenId);
    }

    /**
     * 文件上传
     *
     * @param user           当前操作用户
     * @param uploadFileVo 文件对象
     * @return 文件信息
     * @throws IOException
     */
    @Override
    public String uploadWebFile(UserDetailsVo user, UploadFileVo uploadFileVo) throws IOException {
        // Checks run in this order: the name is present, the name is at most 64 characters, then
        // the built row's name and extension checks, then a content check of the upload stream
        // against that extension.
        String fileName = uploadFileVo.getUploadFile().getOriginalFilename();
        if (fileName == null) {
            throw new ISearchException(ResultStatus.RPA_SHARE_FILE_FILENAME_NULL);
        }
        // The limit counts characters, so a 65-character name throws RPA_SHARE_FILE_NAME_LONG
        // before anything else is built.
        if(fileName.length() > 64) {
            throw new ISearchException(ResultStatus.RPA_SHARE_FILE_NAME_LONG);
        }
        // shareFileInfo throws for a process upload with a blank or unknown process code; the row
        // it returns is not yet saved.
        TRpaShareFile rpaShareFile = this.shareFileInfo(user, uploadFileVo, fileName);
        //校验文件名称
        fileUploadSecureUtil.fileNameCheck(rpaShareFile.getFileName());
        //检查文件类型
        fileUploadSecureUtil.queryBlacklist(rpaShareFile.getFlieType());
        try {
            // An IOException while reading the stream only logs a warning and the upload goes on;
            // other exceptions from the check propagate.
            fileUploadSecureUtil.getFileType(uploadFileVo.getUploadFile().getInputStream(), rpaShareFile.getFlieType());
        } catch (IOException e) {
            logger.warn("文件类型校验io异常" + e);
        }

        //查询已存在的db文件 (开发者:相同文件名相同创建人) (所有者:相同文件名相同流程code)
        TRpaShareFile dbShareFile = this.queryDbFile(rpaShareFile);
        // With no matching row the file is stored under the name the user sent; directory() gives
        // the absolute dated folder, created with its parents when missing.
        if (dbShareFile == null) {
            //查询不到db数据需要实例化目录
            String parentDir = this.directory(uploadFileVo, user, rpaShareFile);

            if (parentDir != null) {
                File dir = new File(parentDir);
                //判断路径是否存在并且创建上级此目录
                if (!dir.exists()) {
                    dir.mkdirs();
                }
            }
            //获取文件，并构建目标文件
            File dest = new File(parentDir + File.separator + fileName);
            // The file is written to disk before the row is inserted; the insert fills the row's
            // id, which the log call below needs.
            uploadFileVo.getUploadFile().transferTo(dest);
            rpaShareFileMapper.insert(rpaShareFile);
            //插入文件操作日志
            String optDesc = null;
            // The log text depends on ownership: a creator id means a user upload, otherwise a
            // process code means a process upload, and with neither optDesc stays null.
            if (rpaShareFile.getCreateUserId() != null) {
                optDesc = user.getUserName() + SpringUtils.getMessage(I18nKeyEnums.FILE_OPERATION_LOG_DESC.getKey() + I18nKeyEnums.USER_UPLOAD.getKey());
            } else if (StringUtils.isNotBlank(rpaShareFile.getProcCode())) {
                optDesc = user.getUserName() + SpringUtils.getMessage(I18nKeyEnums.FILE_OPERATION_LOG_DESC.getKey() + I18nKeyEnums.USER_UPLOAD_BELONGS_TO.getKey())
                    + rpaShareFile.getProcName() + SpringUtils.getMessage(I18nKeyEnums.FILE_OPERATION_LOG_DESC.getKey() + I18nKeyEnums.PROCESS.getKey());
            }
            rpaFileOptLogService.addOneFileOptLog(rpaShareFile.getId(), rpaShareFile.getCreateUserId(), rpaShareFile.getCreateUserName(),
                    rpaShareFile.getCurOrgName(), rpaShareFile.getOrgCode(), rpaShareFile.getAgentAlias(), rpaShareFile.getProcName(),
                    ShareFileLastOperType.WEB_CREATE.getDesc(), optDesc);
        }
        // With a matching row, isOverwrite "no" stores a second file under a new name and "yes"
        // replaces the existing one in place.
        if (dbShareFile != null) {

            //db不覆盖=生成新文件
            if ("no".equals(uploadFileVo.getIsOverwrite())) {
                // The base name is cut at the last dot only when that dot comes after index 0, so
                // "a.b.txt" gives "a.b" and ".env" stays whole.
                int indexFileType = fileName.lastIndexOf(".");
                String singleName = null;
                if (indexFileType > 0) {
                    singleName = fileName.substring(0, indexFileType);
                } else {
                    singleName = fileName;
                }
                // buildFileRealName gives the new name; the stored path is then rebuilt with the
                // same layout as in shareFileInfo, since the path set there ended in the old name.
                fileName = this.buildFileRealName(singleName, rpaShareFile.getFlieType(), rpaShareFile.getCreateUserId(), rpaShareFile.getProcCode(), rpaShareFile.getMakeType(), uploadFileVo.getIsOverwrite());
                rpaShareFile.setFileName(fileName);
                if ("user".equals(uploadFileVo.getUpType()) && "test".equals(rpaShareFile.getMakeType())) {
                    rpaShareFile.setFileAllPath("test" + File.separator + "user" + File.separator + user.getUserName() + File.separator + DateUtils.formatDate(DateUtils.getNow(), "yyyyMMdd") + File.separator + fileName);
                } else if ("user".equals(uploadFileVo.getUpType()) && "official".equals(rpaShareFile.getMakeType())) {
                    rpaShareFile.setFileAllPath("official" + File.separator + "user" + File.separator + user.getUserName() + File.separator + DateUtils.formatDate(DateUtils.getNow(), "yyyyMMdd") + File.separator + fileName);
                } else if ("proc".equals(uploadFileVo.getUpType()) && "test".equals(rpaShareFile.getMakeType())) {
                    rpaShareFile.setFileAllPath("test" + File.separator + "proc" + File.separator + rpaShareFile.getProcCode() + File.separator + DateUtils.formatDate(DateUtils.getNow(), "yyyyMMdd") + File.separator + fileName);
                } else if ("proc".equals(uploadFileVo.getUpType()) && "official".equals(rpaShareFile.getMakeType())) {
                    rpaShareFile.setFileAllPath("official" + File.separator + "proc" + File.separator + rpaShareFile.getProcCode() + File.separator + DateUtils.formatDate(DateUtils.getNow(), "yyyyMMdd") + File.separator + fileName);
                }
                // directory() is called again for the renamed file; its folder layout does not use
                // the file name, so only the final name differs from the first path.
                String parentDir = this.directory(uploadFileVo, user, rpaShareFile);
                if (parentDir != null) {
                    File dir = new File(parentDir);
                    if (!dir.exists()) {
                        dir.mkdirs();
                    }
                }
                File dest = new File(parentDir + File.separator + fileName);
                uploadFileVo.getUploadFile().transferTo(dest);
                rpaShareFileMapper.insert(rpaShareFile);

                //插入文件操作日志
                String optDesc = null;
                if (rpaShareFile.getCreateUserId() != null) {
                    optDesc = user.getUserName() + SpringUtils.getMessage(I18nKeyEnums.FILE_OPERATION_LOG_DESC.getKey() + I18nKeyEnums.USER_UPLOAD.getKey());
                } else if (StringUtils.isNotBlank(rpaShareFile.getProcCode())) {
                    optDesc = user.getUserName() + SpringUtils.getMessage(I18nKeyEnums.FILE_OPERATION_LOG_DESC.getKey() + I18nKeyEnums.USER_UPLOAD_BELONGS_TO.getKey())
                        + rpaShareFile.getProcName() + SpringUtils.getMessage(I18nKeyEnums.FILE_OPERATION_LOG_DESC.getKey() + I18nKeyEnums.PROCESS.getKey());
                }
                rpaFileOptLogService.addOneFileOptLog(rpaShareFile.getId(), rpaShareFile.getCreateUserId(), rpaShareFile.getCreateUserName(),
                        rpaShareFile.getCurOrgName(), rpaShareFile.getOrgCode(), rpaShareFile.getAgentAlias(), rpaShareFile.getProcName(),
                        ShareFileLastOperType.WEB_CREATE.getDesc(), optDesc);
            }

            //db覆盖
            if ("yes".equals(uploadFileVo.getIsOverwrite())) {
                // An overwrite updates the existing row with times, the WEB_COVER type, the new
                // size, description and operator; tags are replaced only when the upload sent
                // some.
                dbShareFile.setModifyTime(DateUtils.getTimestamp());
                dbShareFile.setLastOperTime(DateUtils.getTimestamp());
                dbShareFile.setLastOperType(ShareFileLastOperType.WEB_COVER.getValue());
                dbShareFile.setFileSize(uploadFileVo.getUploadFile().getSize());
                dbShareFile.setFileDesc(rpaShareFile.getFileDesc());
                dbShareFile.setOperator(user.getId());
                if (StringUtils.isNotBlank(rpaShareFile.getFileTag())) {
                    dbShareFile.setFileTag(rpaShareFile.getFileTag());
                }
                rpaShareFileMapper.updateById(dbShareFile);

                //更新作业任务的“文件数量”
                if (StringUtils.isNotBlank(dbShareFile.getJobNo())) {
                    // updateById skips null fields under the MyBatis-Plus default, so clearing
                    // JOB_NO takes a separate UpdateWrapper that sets the column to null. The job
                    // update that follows still uses the old job number kept on dbShareFile.
                    UpdateWrapper<TRpaShareFile> updateWrapper = new UpdateWrapper<>();
                    updateWrapper.eq("ID", dbShareFile.getId());
                    updateWrapper.set("JOB_NO", null);
                    rpaShareFileMapper.update(null, updateWrapper);
                    this.updateJobFileNum(dbShareFile.getJobNo(), null);
                }

                //替换旧文件
                File newFile = new File(fileConfig.getShareFilePath() + dbShareFile.getFileAllPath());
                // The new bytes go to the existing row's path under the share root, so its stored
                // path and name stay the same.
                writeReplacing(uploadFileVo.getUploadFile().getInputStream(), newFile, null);

                //插入文件操作日志
                String optDesc = null;
                // The creator id and process code tested here belong to the existing row, not to
                // the upload.
                if (dbShareFile.getCreateUserId() != null) {
                    optDesc = user.getUserName() + SpringUtils.getMessage(I18nKeyEnums.FILE_OPERATION_LOG_DESC.getKey() + I18nKeyEnums.USER_COVER_UPLOAD.getKey());
                } else if (StringUtils.isNotBlank(dbShareFile.getProcCode())) {
                        optDesc = user.getUserName() + SpringUtils.getMessage(I18nKeyEnums.FILE_OPERATION_LOG_DESC.getKey() + I18nKeyEnums.UPLOAD_USER_COVERAGE_BELONGSTO.getKey())
                            + dbShareFile.getProcName() + SpringUtils.getMessage(I18nKeyEnums.FILE_OPERATION_LOG_DESC.getKey() + I18nKeyEnums.PROCESS.getKey());
                }
                rpaFileOptLogService.addOneFileOptLog(dbShareFile.getId(), dbShareFile.getCreateUserId(), dbShareFile.getCreateUserName(),
                        dbShareFile.getCurOrgName(), dbShareFile.getOrgCode(), dbShareFile.getAgentAlias(), dbShareFile.getProcName(),
                        ShareFileLastOperType.WEB_COVER.getDesc(), optDesc);
            }
        }

        //将上传的文件数据存进ES
        Map<String, Object> params = new HashMap<String, Object>();
        // One ES entry is written for all three outcomes; file_name holds the new name in the
        // rename case, and the size is that of the upload.
        params.put(Elastic.KEY_FILE_LOG.log_type.toString(), Elastic.LOG_TYPE.fileOpt.toString());
        params.put(Elastic.KEY_FILE_LOG.file_name.toString(), fileName);
//      用户名 用户别名 和当前所在组
        params.put(Elastic.KEY_FILE_LOG.org_code.toString(), user.getOrgCode());
//            OrgDef为空时不记录组织名称
        if (null != user.getOrgDef()) {
            params.put(Elastic.KEY_FILE_LOG.cur_org_name.toString(), user.getOrgDef().getCurName());
        }
        params.put(Elastic.KEY_FILE_LOG.file_size.toString(), uploadFileVo.getUploadFile().getSize());
        params.put(Elastic.KEY_FILE_LOG.oper_type.toString(), ShareFileLastOperType.WEB_CREATE.getValue());
        params.put(Elastic.KEY_FILE_LOG.oper_type_desc.toString(), ShareFileLastOperType.WEB_CREATE.getDesc());
        params.put(Elastic.KEY_FILE_LOG.oper_time.toString(), DateUtils.esDateStr(DateUtils.getTimestamp()));
        params.put(Elastic.KEY_FILE_LOG.proc_name.toString(), rpaShareFile.getProcName());
        params.put(Elastic.KEY_FILE_LOG.user_name.toString(), user.getUserName());
        params.put(Elastic.KEY_FILE_LOG.user_alias.toString(), user.getUserAlias());
        // orgCodeArr is built as in deleteFiles: "-a-b-" gives "-a-" and "-a-b-".
        String[] orgCodeArr = null;
        if(StringUtils.isNotBlank(user.getOrgCode())) {
        	String orgCodeStr = user.getOrgCode().substring(1, user.getOrgCode().length() - 1);
        	String[] strs = orgCodeStr.split("-");
        	orgCodeArr = new String[strs.length];
        	String flag  = "";
        	for(int i = 0; i < strs.length; i ++) {
        		orgCodeArr[i] = "-" + flag + strs[i] + "-";
        		flag = flag + strs[i] + "-"; 
        	}
        } 
        params.put(Elastic.KEY_FILE_LOG.org_code_arr.toString(), orgCodeArr);
        params.put(Elastic.KEY_FILE_LOG.apply_user_arr.toString(), null);
        elasticService.indexByMap(Elastic.ESKeyItems.REP_LOG_INDEX.getTenantKey(), params);

        //将上传的文件数据存进标签表，如果不存在相同的标签则新增否则更新使用数量
        if (StringUtils.isNotBlank(rpaShareFile.getFileTag())) {
            // Tag counts belong to the uploading user: an unknown name gets a new row with count
            // 1, a known one is raised by one. An overwrite sent with no tags changes no counts.
            String[] tagArray = rpaShareFile.getFileTag().split(",");
            for (String tag : tagArray) {
                QueryWrapper<RpaTag> searchWrapper = new QueryWrapper<>();
                searchWrapper.eq("TAG_NAME", tag);
                searchWrapper.eq("CREATE_USER_ID", user.getId());
                searchWrapper.last("limit 1");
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

        //------------【文件上传规则】------------>
        if ("proc".equals(uploadFileVo.getUpType())) {
            // A newly inserted row has its id; an overwrite inserts nothing, so the existing row's
            // id is passed instead.
            Long fileId = rpaShareFile.getId();
            if (fileId == null && dbShareFile != null) {
                fileId = dbShareFile.getId();
            }
            // The rule call runs only for process uploads; user uploads skip it.
            ruleService.putFile(fileId, false);
        }
        //<------------【文件上传规则】------
        return rpaShareFile.getFileName();

    }

    /**
     * Absolute folder for an upload: share root, then makeType, then "user" and the user name or
     * "proc" and the process code, then today as yyyyMMdd, e.g. root +
     * test/user/<name>/<yyyyMMdd>. The root is joined with no separator, so it must end with one.
     * Returns null when upType is neither "user" nor "proc" or makeType is neither "test" nor
     * "official".
     */
    public String directory(UploadFileVo uploadFileVo, UserDetailsVo user, TRpaShareFile rpaShareFile) {

        String parentDir = null;
        if ("user".equals(uploadFileVo.getUpType()) && "test".equals(rpaShareFile.getMakeType())) {
            parentDir = fileConfig.getShareFilePath() + "test" + File.separator + "user" + File.separator + user.getUserName() + File.separator + DateUtils.formatDate(DateUtils.getNow(), "yyyyMMdd");
        } else if ("user".equals(uploadFileVo.getUpType()) && "official".equals(rpaShareFile.getMakeType())) {
            parentDir = fileConfig.getShareFilePath() + "official" + File.separator + "user" + File.separator + user.getUserName() + File.separator + DateUtils.formatDate(DateUtils.getNow(), "yyyyMMdd");
        } else if ("proc".equals(uploadFileVo.getUpType()) && "test".equals(rpaShareFile.getMakeType())) {
            parentDir = fileConfig.getShareFilePath() + "test" + File.separator + "proc" + File.separator + rpaShareFile.getProcCode() + File.separator + DateUtils.formatDate(DateUtils.getNow(), "yyyyMMdd");
        } else if ("proc".equals(uploadFileVo.getUpType()) && "official".equals(rpaShareFile.getMakeType())) {
            parentDir = fileConfig.getShareFilePath() + "official" + File.separator + "proc" + File.separator + rpaShareFile.getProcCode() + File.separator + DateUtils.formatDate(DateUtils.getNow(), "yyyyMMdd");
        }


        return parentDir;

    }


    /**
     * Finds an earlier row for the same file: same name and make type, same extension or both
     * without one, and the same creator or process code whenever the new row has them. A user
     * upload thus matches by creator and a process upload by process code. The first of several
     * matches is returned, null when none.
     */
    protected TRpaShareFile queryDbFile(TRpaShareFile shareFile) {
        String fileName = shareFile.getFileName();
        String fileType = shareFile.getFlieType();
        Long userId = shareFile.getCreateUserId();
        String procCode = shareFile.getProcCode();
        String makeType = shareFile.getMakeType();
        QueryWrapper<TRpaShareFile> fileQuery = new QueryWrapper<>();
        // A file with no extension is matched with IS NULL, since an equality test would never
        // match a null column.
        if (StringUtils.isNotBlank(fileType)) {
            fileQuery.eq("flie_type", fileType);
        } else {
            fileQuery.isNull("flie_type");
        }
        fileQuery.eq("make_type", makeType);
        fileQuery.eq("file_name", fileName);

        if (null != userId) {
            fileQuery.eq("create_user_id", userId);
        }
        if (StringUtils.isNotBlank(procCode)) {
            fileQuery.eq("proc_code", procCode);
        }
        List<TRpaShareFile> dbFileList = this.list(fileQuery);
        if (null != dbFileList && !dbFileList.isEmpty()) {
            return dbFileList.get(0);
        }
        return null;
    }

    /**
     * Builds the unsaved row for an upload. makeType is "test" when the current identity is
     * DEVELOP_IDENTITY and "official" otherwise; the text after the last dot becomes flieType, so
     * "a.tar.gz" gives "gz", while a name with no dot after index 0 gets no type.
     */
    public TRpaShareFile shareFileInfo(UserDetailsVo user, UploadFileVo uploadFileVo, String fileName) {
        TRpaShareFile rpaShareFile = new TRpaShareFile();
        rpaShareFile.setFileName(fileName);
        rpaShareFile.setFileSize(uploadFileVo.getUploadFile().getSize());
        rpaShareFile.setLastOperTime(DateUtils.getTimestamp());
        rpaShareFile.setLastOperType(ShareFileLastOperType.WEB_CREATE.getValue());
        rpaShareFile.setCreateTime(DateUtils.getTimestamp());
        rpaShareFile.setModifyTime(DateUtils.getTimestamp());
        // Web uploads get fileCreateType 0; copyFile sets 1 on the copies it makes.
        rpaShareFile.setFileCreateType(Long.valueOf("0"));
        rpaShareFile.setOperator(user.getId());
        //进行开发非开发判断
        if (User.DEVELOP_IDENTITY.equals(user.getCurIdenMenu().getId())) {
            rpaShareFile.setMakeType("test");
        } else {
            rpaShareFile.setMakeType("official");
        }
        //设置一个文件类型
        int indexFileType = rpaShareFile.getFileName().lastIndexOf(".");
        if (indexFileType > 0) {
            rpaShareFile.setFlieType(rpaShareFile.getFileName().substring(indexFileType + 1));
        }

        // A user upload takes org and creator from the caller; a process upload looks the process
        // up by code and takes its code, name and org, leaving the creator unset. Later code tells
        // the two apart by that unset creator.
        if ("user".equals(uploadFileVo.getUpType())) {
            rpaShareFile.setCurOrgName(user.getOrgName());
            rpaShareFile.setOrgCode(user.getOrgCode());
            rpaShareFile.setCreateUserId(user.getId());
            rpaShareFile.setCreateUserName(user.getUserName());
        } else if ("proc".equals(uploadFileVo.getUpType())) {
            if (StringUtils.isBlank(uploadFileVo.getProcCode())) {
                throw new ISearchException(ResultStatus.PROCVERS_PROCCODE_NULL);
            }
            QueryWrapper<Processes> wrapper = new QueryWrapper<>();
            wrapper.eq("PROC_CODE", uploadFileVo.getProcCode());
            wrapper.last("limit 1");
            Processes processes = processesMapper.selectOne(wrapper);
            if (processes == null) {
                throw new ISearchException(ResultStatus.EXT_PROCESS_NOT_FIND);
            }
            rpaShareFile.setProcCode(processes.getProcCode());
            rpaShareFile.setProcName(processes.getProcName());
            rpaShareFile.setCurOrgName(processes.getCurOrgName());
            rpaShareFile.setOrgCode(processes.getOrgCode());
        }
        // fileAllPath is relative to the share root and follows the same layout as directory(),
        // with the file name appended; it stays null for any other upType.
        String parentDir = null;
        if ("user".equals(uploadFileVo.getUpType()) && "test".equals(rpaShareFile.getMakeType())) {
            parentDir = "test" + File.separator + "user" + File.separator + user.getUserName() + File.separator + DateUtils.formatDate(DateUtils.getNow(), "yyyyMMdd") + File.separator + fileName;
        } else if ("user".equals(uploadFileVo.getUpType()) && "official".equals(rpaShareFile.getMakeType())) {
            parentDir = "official" + File.separator + "user" + File.separator + user.getUserName() + File.separator + DateUtils.formatDate(DateUtils.getNow(), "yyyyMMdd") + File.separator + fileName;
        } else if ("proc".equals(uploadFileVo.getUpType()) && "test".equals(rpaShareFile.getMakeType())) {
            parentDir = "test" + File.separator + "proc" + File.separator + rpaShareFile.getProcCode() + File.separator + DateUtils.formatDate(DateUtils.getNow(), "yyyyMMdd") + File.separator + fileName;
        } else if ("proc".equals(uploadFileVo.getUpType()) && "official".equals(rpaShareFile.getMakeType())) {
            parentDir = "official" + File.separator + "proc" + File.separator + rpaShareFile.getProcCode() + File.separator + DateUtils.formatDate(DateUtils.getNow(), "yyyyMMdd") + File.separator + fileName;
        }

        rpaShareFile.setFileAllPath(parentDir);
        return rpaShareFile;
    }

    /**
     * Finds a live row by exact name and make type, skipping rows whose last operation is any of
     * the three delete types.
     */
    public TRpaShareFile getShareFileByFileName(String userName, String procCode, String fileName, String makeType) {
        QueryWrapper<TRpaShareFile> wrapper = new QueryWrapper<>();
        wrapper.eq("FILE_NAME", fileName);
        wrapper.eq("MAKE_TYPE", makeType);
        wrapper.notIn("LAST_OPER_TYPE", new Object[]{ShareFileLastOperType.ROB_DEL.getValue(),
            ShareFileLastOperType.WEB_DEL.getValue(), ShareFileLastOperType.THIRD_DEL.getValue()});
        List<TRpaShareFile> shareFiles = rpaShareFileMapper.selectList(wrapper);
        TRpaShareFile shareFile = null;
        // A non-blank userName picks the first row created under that user name; otherwise the
        // first row with the given process code, which must then be non-null. Returns null when
        // nothing matches.
        if (StringUtils.isNotBlank(userName)) {
            if (!CollectionUtils.isEmpty(shareFiles)) {
                for (TRpaShareFile sf : shareFiles) {
                    if (userName.equals(sf.getCreateUserName())) {
                        shareFile = sf;
                        break;
                    }
                }
            }
        } else {
            if (!CollectionUtils.isEmpty(shareFiles)) {
                for (TRpaShareFile sf : shareFiles) {
                    if (procCode.equals(sf.getProcCode())) {
                        shareFile = sf;
                        break;
                    }
                }
            }
        }
        return shareFile;
    }

    /**
     * Picks the next numbered copy name for a file. Candidates are live rows of the same make type
     * and creator, or of the process code when userId is null. Example: "report.xlsx" with
     * "report(1).xlsx" and "report(3).xlsx" present gives the numbers [1, 3] and returns
     * "report(2).xlsx".
     */
    public String renameFile(String fileOrgName, Long userId, String ProcCode, String makeType) {
        int indexFileType = fileOrgName.lastIndexOf(".");
        String fileType = "";
        String fileSingleName = "";
        String fileName = null;
        if (indexFileType > 0) {
            fileSingleName = fileOrgName.substring(0, indexFileType);
            fileType = fileOrgName.substring(indexFileType + 1);
        }

        List<Long> numList = new ArrayList<>();
        QueryWrapper<TRpaShareFile> wrapperDev = new QueryWrapper<>();
        wrapperDev.eq("MAKE_TYPE", makeType);
        if( userId != null) {
            wrapperDev.eq("CREATE_USER_ID", userId);
        }else {
            wrapperDev.eq("PROC_CODE", ProcCode);
        }

        // likeRight and likeLeft make LIKE 'base(%' and LIKE '%).ext', a rough SQL filter that the
        // bracket count below narrows.
        wrapperDev.likeRight("FILE_NAME", fileSingleName + "(");
        wrapperDev.likeLeft("FILE_NAME", ")." + fileType);
        wrapperDev.notIn("LAST_OPER_TYPE", new Object[]{ShareFileLastOperType.WEB_DEL.getValue(),
            ShareFileLastOperType.THIRD_DEL.getValue(), ShareFileLastOperType.ROB_DEL.getValue()});
        List<TRpaShareFile> shareFileList = rpaShareFileMapper.selectList(wrapperDev);
        List<TRpaShareFile> filterList = new ArrayList<>();
        for (TRpaShareFile tf : shareFileList) {
            char searchChar1 = '(';
            char searchChar2 = ')';
            int count1 = 0;
            int count2 = 0;
            char[] charArray = tf.getFileName().toCharArray();
            for (char item : charArray) {
                if (item == searchChar1) {
                    count1++;
                } else if (item == searchChar2) {
                    count2++;
                }
            }
            // Only names with exactly one '(' and one ')' count, so "report(1)(2).xlsx" is left
            // out; the text between them must be all digits.
            if (1 == count1 && 1 == count2) {
                String numStr = tf.getFileName().substring(tf.getFileName().indexOf("(") + 1, tf.getFileName().indexOf(")"));
                Pattern pattern = Pattern.compile("[0-9]*");
                if (pattern.matcher(numStr).matches()) {
                    numList.add(Long.valueOf(numStr));
                    filterList.add(tf);
                }
            }
        }
        if (!filterList.isEmpty()) {
            Collections.sort(numList);
            Long newNum = 1L;
            // The smallest positive number not yet used is taken, so gaps are filled before going
            // past the highest.
            while (numList.contains(newNum)) {
                newNum++;
            }
            //选用从1开始第一个没有被占用的数字
            fileName = fileSingleName + "(" + newNum + ")." + fileType;
        } else {
            // With no numbered copy yet, the first copy is always (1).
            fileName = fileSingleName + "(1)." + fileType;
        }
        return fileName;
    }

    /**
     * Takes the base name and the type separately and passes all six arguments on to the inherited
     * name builder unchanged.
     */
    @Override
    public String getFileName(String fileName, String fileType, Long userId, String procCode, String makeType, String isOverwrite) {
        return this.buildFileRealName(fileName, fileType, userId, procCode, makeType, isOverwrite);
    }

    /**
     * Passes the four arguments on to the inherited folder builder in the same order.
     */
    @Override
    public String getFileParent(String makeType, String upType, String userName, String procCode) {
        return this.buildParentDir(makeType, upType, userName, procCode);
    }

    /**
     * 文件复制
     *
     * @param fileIds  所选文件id
     * @param devNames 所选开发者昵称
     * @param userVo   当前操作用户
     */
    @Override
    public void copyFile(String fileIds, String devNames, UserDetailsVo userVo) {

        // fileIds and devNames are comma-separated, and each id must parse as a long and name an
        // existing row. Every file goes to every listed developer except the caller, as a new
        // test-type user file.
        String[] fileArray = fileIds.split(",");
        String[] devArray = devNames.split(",");
        for (String f : fileArray) {
            TRpaShareFile rpaFileDev = rpaShareFileMapper.selectById(Long.valueOf(f));
            // source and the base name are read before the inner loop because rpaFileDev is one
            // object that is changed for each developer; its name and path are overwritten on
            // every pass.
            File source = new File(fileConfig.getShareFilePath() + rpaFileDev.getFileAllPath());
            String srcFileName = rpaFileDev.getFileName();
            String srcProcCode = rpaFileDev.getProcCode();
            int srcDotIndex = srcFileName.lastIndexOf(".");
            String srcSingleName = srcDotIndex >= 0 ? srcFileName.substring(0, srcDotIndex) : srcFileName;
            for (String d : devArray) {
                // A name equal to the caller's, or one with no matching user, is skipped without
                // an error.
                if (!d.equals(userVo.getUserName())) {
                    User devUser = userMapper.getByUserName(d);
                    if (null != devUser) {
                        QueryWrapper<OrgDef> defWrapper = new QueryWrapper<>();
                        defWrapper.eq("ORG_CODE", devUser.getOrgCode());
                        defWrapper.last("limit 1");
                        OrgDef orgDef = orgDefMapper.selectOne(defWrapper);
                        // The new name is built for the developer's test files with "no" as the
                        // overwrite flag, as in the rename branch of uploadWebFile.
                        String fileName = this.buildFileRealName(srcSingleName,
                            rpaFileDev.getFlieType(), devUser.getId(), srcProcCode, "test", "no");
                        rpaFileDev.setFileName(fileName);
                        // Process fields and job number are cleared, so the copy becomes a user
                        // file owned by the developer, with a path in the developer's dated test
                        // folder.
                        rpaFileDev.setProcCode(null);
                        rpaFileDev.setProcName(null);
                        rpaFileDev.setCreateUserId(devUser.getId());
                        rpaFileDev.setCreateUserName(devUser.getUserName());
                        rpaFileDev.setOrgCode(devUser.getOrgCode());
                        rpaFileDev.setCurOrgName(orgDef.getCurName());
                        rpaFileDev.setJobNo(null);
                        rpaFileDev.setFileAllPath("test" + File.separator + "user" + File.separator + devUser.getUserName() + File.separator + DateUtils.formatDate(DateUtils.getNow(), "yyyyMMdd") + File.separator + rpaFileDev.getFileName());
                        rpaFileDev.setModifyTime(DateUtils.getTimestamp());
                        rpaFileDev.setCreateTime(DateUtils.getTimestamp());
                        rpaFileDev.setLastOperTime(DateUtils.getTimestamp());
                        rpaFileDev.setLastOperType(ShareFileLastOperType.WEB_COPY.getValue());
                        rpaFileDev.setSourceUserId(userVo.getId());
                        rpaFileDev.setOptDesc("所有者" + userVo.getUserName() + "复制给开发者" + devUser.getUserName());
                        rpaFileDev.setFileCreateType(1L);
                        rpaFileDev.setOperator(devUser.getId());
                        rpaFileDev.setMakeType("test");
                        rpaFileDev.setOperator(userVo.getId());
                        // Clearing the id makes insert add a new row on each pass instead of
                        // reusing the previous pass's id; insert then fills the new id used in the
                        // recipient's log row.
                        rpaFileDev.setId(null);
                        rpaShareFileMapper.insert(rpaFileDev);
                        File dest = new File(fileConfig.getShareFilePath() + rpaFileDev.getFileAllPath());
                        // The developer's dated folder is created when missing, together with any
                        // parents.
                        if (!dest.getParentFile().exists() || !dest.getParentFile().isDirectory()) {
                            dest.getParentFile().mkdirs();
                        }
                        try {
                            // A copy failure is rethrown as UncheckedIOException, a runtime
                            // exception, so the class-level transaction rolls back the rows
                            // inserted in this call; files already copied on earlier passes stay
                            // on disk.
                            FileUtils.copyFile(source, dest);
                        } catch (IOException e) {
                            // 复制失败时抛出异常，回滚记录
                            throw new UncheckedIOException(e);
                        }

                        //记录操作日志  给操作者
                        String optDescSend = userVo.getUserName() + SpringUtils.getMessage(I18nKeyEnums.FILE_OPERATION_LOG_DESC.getKey() + I18nKeyEnums.USERS_COPYTO.getKey())
                            + d + SpringUtils.getMessage(I18nKeyEnums.FILE_OPERATION_LOG_DESC.getKey() + I18nKeyEnums.DEVELOPERS.getKey());
                        // Two log rows per copy: this one on the source file for the caller, the
                        // next on the new file for the developer.
                        rpaFileOptLogService.addOneFileOptLog(Long.valueOf(f), userVo.getId(), userVo.getUserName(), userVo.getOrgName(), userVo.getOrgCode(),
                                null, null, ShareFileLastOperType.WEB_COPY.getDesc(), optDescSend);

                        //记录操作日志  给开发者
                        String optDescAcp = SpringUtils.getMessage(I18nKeyEnums.FILE_OPERATION_LOG_DESC.getKey() + I18nKeyEnums.FROM.getKey())
                            + userVo.getUserName() + SpringUtils.getMessage(I18nKeyEnums.FILE_OPERATION_LOG_DESC.getKey() + I18nKeyEnums.USERREPLICATION.getKey());
                        rpaFileOptLogService.addOneFileOptLog(rpaFileDev.getId(), devUser.getId(), devUser.getUserName(), devUser.getOrgName(), devUser.getOrgCode(),
                                null, null, ShareFileLastOperType.WEB_COPY.getDesc(), optDescAcp);


                    }
                }
            }
        }
    }
}
