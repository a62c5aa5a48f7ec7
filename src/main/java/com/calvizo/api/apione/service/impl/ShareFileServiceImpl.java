/*
 * Uploads, lists, looks up and deletes files shared through an API, each tied to the calling user
 * and to a make type of "test" or "official" taken from the token. An upload checks the
 * description, tags, name and type, builds the target path, and then updates the matching record
 * (a cover) or inserts a new one. Only after that does it write the bytes to disk, write the ES
 * and table logs, adjust job file counts and re-parse the tags. Listing, single lookup, batch
 * lookup and delete all filter on make_type from getMakeType and create_user_id from the token, so
 * a caller sees only its own rows under its current make type.
 */
package com.calvizo.api.apione.service.impl;

import cn.hutool.core.collection.CollectionUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.UpdateWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.calvizo.api.apione.mapper.ShareFileMapper;
import com.calvizo.api.apione.model.ShareFile;
import com.calvizo.api.apione.model.vo.ShareFileAdd;
import com.calvizo.api.apione.model.vo.ShareFileBatchDown;
import com.calvizo.api.apione.model.vo.ShareFileDel;
import com.calvizo.api.apione.model.vo.ShareFileInfo;
import com.calvizo.api.apione.model.vo.ShareFileQuery;
import com.calvizo.api.apione.model.vo.ShareFileSimpleDown;
import com.calvizo.api.apione.service.ShareFileService;
import com.calvizo.common.ResultStatus;
import com.calvizo.common.base.query.PageResult;
import com.calvizo.common.enums.ShareFileLastOperType;
import com.calvizo.common.exception.ISearchException;
import com.calvizo.common.interceptor.security.ApiOAuthSecurityHandler.TokenAuthenticateVo;
import com.calvizo.common.util.DateUtils;
import com.calvizo.common.util.FileUploadSecureUtil;
import com.calvizo.config.FileConfig;
import com.calvizo.owner.service.RuleService;
import com.calvizo.rpa.mapper.CdaAgentMapper;
import com.calvizo.rpa.mapper.ProcessesMapper;
import com.calvizo.rpa.mapper.RpaJobMapper;
import com.calvizo.rpa.model.Processes;
import com.calvizo.rpa.model.RpaJob;
import com.calvizo.rpa.service.impl.AbsShareFileService;
import com.calvizo.sauth.mapper.RoleMenuRefMapper;
import com.calvizo.sauth.mapper.UserMapper;
import com.calvizo.sauth.model.Menu;
import com.calvizo.sauth.model.RoleMenuRef;
import com.calvizo.sauth.model.User;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Resource;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.multipart.MultipartFile;

/**
 * Every public method runs in a Spring-managed transaction, so the database writes of one upload
 * or delete are grouped together.
 */
@Transactional
@Service
public class ShareFileServiceImpl extends AbsShareFileService<ShareFileMapper, ShareFile> implements ShareFileService {

	private Logger logger = LoggerFactory.getLogger(getClass());
	@Autowired
	private FileConfig fileConfig;
	@Resource
	private UserMapper userMapper;
	@Resource
	private RoleMenuRefMapper roleMenuRefMapper;
	@Resource
	private RpaJobMapper rpaJobMapper;
	@Resource
	private CdaAgentMapper cdaAgentMapper;
	@Resource
	private ProcessesMapper processesMapper;
	@Autowired
	private RuleService ruleService;
	@Resource
	private FileUploadSecureUtil fileUploadSecureUtil;
	
	
	@Override
	public void uploadFile(TokenAuthenticateVo tokenAuthenticate, ShareFileAdd uploadVo, MultipartFile uploadFile) {
		ShareFile shareFile = new ShareFile();
		// The copy of the token supplies the operator fields written to SHARE_FILE_LOG at the end
		// of the upload.
		TokenAuthenticateVo realOperInfos = (TokenAuthenticateVo) tokenAuthenticate.clone();
		shareFile.setFileSize(uploadFile.getSize());
		String upType = "user";
		/****文件描述****/
		String fileDesc = uploadVo.getFileDesc();
		// A null or blank description skips the length check and is stored as given; anything
		// longer than 200 characters is rejected.
		if(StringUtils.isNotBlank(fileDesc) && fileDesc.length() > 200) {
			throw new ISearchException(ResultStatus.SHARE_FILE_DESC_LEN);
		}
		shareFile.setFileDesc(fileDesc);
		/****文件标签****/
		String fileTag = uploadVo.getFileTag();
		// A blank tag is never stored. Otherwise it is trimmed and checked for length and count,
		// and String.split drops trailing empty parts, so "a,b,,," counts as 2 tags, while
		// "a,b,c,d,e,f" gives 6 and is rejected.
		if(StringUtils.isNotBlank(fileTag)) {
			fileTag = fileTag.trim();
			//文件标签字数控制
			if(fileTag.length() > 500) {
				throw new ISearchException(ResultStatus.SHARE_FILE_TAG_LEN);
			}
			//文件标签个数控制
			String[] fileTags = fileTag.split(",");
			if(fileTags.length > 5) {
				throw new ISearchException(ResultStatus.SHARE_FILE_TAG_NUM);
			}
			shareFile.setFileTag(fileTag);
		}
		shareFile.setAgentType(tokenAuthenticate.getAgentType());
		// The make type is set before queryDbFile runs, because that lookup matches on make_type.
		shareFile.setMakeType(getMakeType(tokenAuthenticate));
		shareFile.setAgentNo(tokenAuthenticate.getAgentNo());
		shareFile.setAgentAlias(tokenAuthenticate.getAgentAlias());
		shareFile.setIsThird(false);
		shareFile.setFileCreateType(0);
		//最后创建人为接口调用者
		//如果存在，则从任务表中获取任务编号和计划名称
		QueryWrapper<RpaJob> jobQuery = new QueryWrapper<RpaJob>();
		// Only the first job with this JOB_NO is used. Its job number and schedule name are copied
		// only when a job is found, and the job is also passed to updateJobFileNum later.
		jobQuery.eq("JOB_NO", uploadVo.getJobNo());
		List<RpaJob> jobList = rpaJobMapper.selectList(jobQuery);
		RpaJob job = null;
		if(null != jobList && !jobList.isEmpty()){
			job = jobList.get(0);
		}
		if(null != job) {
			shareFile.setJobNo(job.getJobNo());
			shareFile.setSchName(job.getSchName());
		}
		
		shareFile.setCreateUserId(tokenAuthenticate.getUserId());
		shareFile.setCreateUserName(tokenAuthenticate.getUserName());
		//组织机构由用户组织机构决定
		shareFile.setOrgCode(tokenAuthenticate.getUserOrgCode());
		shareFile.setCurOrgName(tokenAuthenticate.getUserCurOrgName());
		
		Timestamp now = DateUtils.getTimestamp();
		shareFile.setLastOperTime(now);
		shareFile.setCreateTime(now);
		shareFile.setModifyTime(now);
		
		String fileName = uploadFile.getOriginalFilename();
		String fileType = null;
		//文件类型
		int typeSplitIndex = fileName.lastIndexOf(".");
		if(typeSplitIndex > 0){
			fileType = fileName.substring(typeSplitIndex+1);
			fileName = fileName.substring(0, typeSplitIndex);
		}
		// 是否在黑名单中
		shareFile.setFlieType(fileType);
		fileUploadSecureUtil.fileNameCheck(fileName);
		fileUploadSecureUtil.queryBlacklist(fileType);
		// An IOException while reading the stream for the content check is only logged, and the
		// upload continues.
		try {
			fileUploadSecureUtil.getFileType(uploadFile.getInputStream(), fileType);
		} catch (IOException e) {
			logger.error("文件类型校验io异常"+e);
		}
		// A configured value such as "*.pdf,*.xlsx" becomes the list [pdf, xlsx], and the type
		// must equal an entry exactly, so a null type or "PDF" is rejected. A blank value or "*"
		// allows every type.
		String conStr = sysConfigValStr("fileType");
		if(StringUtils.isNotBlank(conStr) && !"*".equals(conStr)){
			conStr = conStr.replace("*.", "");
			String[] conStrArr = conStr.split(",");
			if(!Arrays.asList(conStrArr).contains(fileType)){
				throw new ISearchException(ResultStatus.FILE_TYPE_ERROR);
			}
		}
		// The parent directory and the final stored name come from the inherited helpers, using
		// the make type, the upload type, the creator and the over-write flag from the request.
		String parentDir = buildParentDir(shareFile.getMakeType(), upType, shareFile.getCreateUserName(), shareFile.getProcCode());
		fileName = buildFileRealName(fileName, fileType, shareFile.getCreateUserId(), shareFile.getProcCode(), shareFile.getMakeType(), uploadVo.getIsOverwrite());
		shareFile.setFileName(fileName);
		String filePath = parentDir+File.separator+fileName;
		// The stored path drops the configured share root. For example, root "/data/share" and
		// path "/data/share/u/a.pdf" store "/u/a.pdf", and later code rebuilds the absolute path
		// by prefixing the root again.
		File dest = new File(filePath);
		//文件相对路径
		shareFile.setFileAllPath(filePath.replace(fileConfig.getShareFilePath(), ""));
		
		/***************判断是否已经上传过一份文件,如果有需要先删除文件,再更新文件数据库*****************/
		//文件名称查询文件
		ShareFile dbShareFile = queryDbFile(shareFile);
		// The operation stays ROB_CREATE unless a record with the same name, type, make type and
		// creator already exists; in that case it becomes ROB_COVER.
		ShareFileLastOperType operType = ShareFileLastOperType.ROB_CREATE;
		if(null != dbShareFile){
			//数据库记录更新
			shareFile.setId(dbShareFile.getId());
			shareFile.setCreateTime(dbShareFile.getCreateTime());
			operType = ShareFileLastOperType.ROB_COVER;
			shareFile.setLastOperType(operType.getValue());
			//当前文件存在则修改文件实体吧
			updateById(shareFile);
			// Under MyBatis-Plus's default field strategy, updateById skips null fields. This
			// separate update sets JOB_NO directly, so a null job number from the request also
			// replaces the old one.
			UpdateWrapper<ShareFile> updateWrapperDb = new UpdateWrapper<ShareFile>();
			updateWrapperDb.eq("id", dbShareFile.getId());
			//JOB_NO以本次上传为准，为空时也覆盖
			updateWrapperDb.set("JOB_NO", uploadVo.getJobNo());
			baseMapper.update(null, updateWrapperDb);
		}else{
			shareFile.setLastOperType(operType.getValue());
			save(shareFile);
		}
		try {
			InputStream ins = uploadFile.getInputStream();
			// The database row is written before the bytes. When covering, the old file's absolute
			// path is passed along with the destination; a new upload passes null. A write failure
			// surfaces as SYSTEM_ERR.
			writeReplacing(ins, dest, null == dbShareFile ? null : new File(fileConfig.getShareFilePath()+dbShareFile.getFileAllPath()));
		} catch (IOException e) {
			log.warn(e);
			throw new ISearchException(ResultStatus.SYSTEM_ERR);
		}
		
		try{
			if("proc".equals(upType)) {
				// 流程文件才做文件入转发队列
				ruleService.putFile(shareFile.getId(), false);
			}
		}catch(Exception e){
			log.warn(e, "流程文件，入转发队列异常");
		}
		//同步文件操作记录到ES日志中
		saveFileEsLog(shareFile.getFileName(), shareFile.getFileSize(), 
				shareFile.getProcName(), shareFile.getCreateUserId(), 
				shareFile.getOrgCode(), shareFile.getCurOrgName(), operType);
		//同步记录 SHARE_FILE_LOG(文件日志表)
		 saveFileTabLog(shareFile.getId(), operType, 
				 realOperInfos.getUserId(), realOperInfos.getUserName(), 
				 realOperInfos.getUserOrgCode(), realOperInfos.getUserOrgName(), 
				 realOperInfos.getProcName(), realOperInfos.getAgentAlias());
		//修改Job 的文件数量
		String oldJobNo = null;
		// updateJobFileNum receives the job number of the replaced record (null for a new upload)
		// together with the job resolved for this upload, so both the previous and the current job
		// are handled.
		if(null != dbShareFile){
			oldJobNo = dbShareFile.getJobNo();
		}
		updateJobFileNum(oldJobNo, job);
		
		//重新解析当前文件的标签并同步到ES日志中
		updateTags(shareFile.getFileTag(), shareFile.getCreateUserId(), shareFile.getCreateUserName());
	}

	/**  
	* 获取上传类型,
	* 1:当agentType为"studio"时，makeType取test
	* 2:当agentType为"robot"、robotType为"test"，且用户角色在管理员至员工范围内只关联一个开发者菜单时，makeType取test
	* 3:其余情况makeType取official
	*/
	private String getMakeType(TokenAuthenticateVo tokenAuthenticate){
		// A robot counts as "test" only when its robot type is "test", it has a user id, and that
		// user's role has exactly one menu between MANAGERS and ASPPLY_USER inclusive, which
		// Menu.hasDeveloper accepts. A role with two menus in that range gets "official". Agents
		// that are neither robot nor studio also get "official".
		if("robot".equals(tokenAuthenticate.getAgentType())){
			if("test".equals(tokenAuthenticate.getRobotType()) && ObjectUtils.isNotEmpty(tokenAuthenticate.getUserId())){
				User user = userMapper.getUserByUserId(tokenAuthenticate.getUserId());
				List<RoleMenuRef> roleMenuRefs = roleMenuRefMapper.selectList(new LambdaQueryWrapper<RoleMenuRef>()
						.eq(RoleMenuRef::getRoleId, user.getRoleId())
						.between(RoleMenuRef::getMenuId, Menu.MANAGERS, Menu.ASPPLY_USER));
				if(CollectionUtil.isNotEmpty(roleMenuRefs) && roleMenuRefs.size() == 1
						&& Menu.hasDeveloper(roleMenuRefs.get(0).getMenuId()) ){
					return "test";
				}
			}
		}else if("studio".equals(tokenAuthenticate.getAgentType())){
			return "test";
		}
		return "official";
	}
	
	@Override
	public PageResult<ShareFileInfo> getPageDate(TokenAuthenticateVo tokenAuthenticate, ShareFileQuery query) {
		//查询结果
		PageResult<ShareFileInfo> result = new PageResult<ShareFileInfo>();
		// The result starts as an empty list with a total of 0. The page total and the converted
		// rows are filled in after the query.
		List<ShareFileInfo> list = new ArrayList<ShareFileInfo>();
		result.setItems(list);
		result.setTotal(0L);
		
		//查询条件
		QueryWrapper<ShareFile> fileQuery = new QueryWrapper<ShareFile>();
		//文件名称
		if(StringUtils.isNotBlank(query.getFileName())) {
			fileQuery.like("file_name", query.getFileName().trim());
		}
		//文件标签
		if(StringUtils.isNotBlank(query.getFileTag())) {
			List<String> tagList = new ArrayList<String>();
			for(String oneTag:query.getFileTag().split(",")) {
				if(StringUtils.isNotBlank(oneTag)) {
					tagList.add(oneTag.trim());
				}
			}
			if(!tagList.isEmpty()) {
				// Each tag must appear as a whole comma-separated item: at the start as "tag,", in
				// the middle as ",tag,", at the end as ",tag", or as the entire value. Tags are
				// combined with AND. For example, stored "x,ab,c" matches tag "ab" through ",ab,"
				// but does not match tag "a".
				fileQuery.and(wrapper ->{
					for(String tag:tagList) {
					wrapper.and(t->t.likeRight("file_tag", tag + ",")
							.or().like("file_tag", "," + tag + ",")
							.or().likeLeft("file_tag", "," + tag)
							.or().eq("file_tag", tag)
					);
					}
				});
			}
		}
		fileQuery.eq("make_type", getMakeType(tokenAuthenticate));
		fileQuery.eq("create_user_id", tokenAuthenticate.getUserId());
		//执行查询
		IPage<ShareFile> page = new Page<ShareFile>(query.getPage(), query.getSize());
		IPage<ShareFile> pageData = baseMapper.selectPage(page, fileQuery);
		result.setTotal(pageData.getTotal());
		//执行数据转换
		if(null != pageData.getRecords()) {
			for(ShareFile file:pageData.getRecords()) {
				ShareFileInfo info = new ShareFileInfo();
				// Properties are copied by matching getter and setter names, so only fields that
				// ShareFileInfo shares with ShareFile are filled.
				BeanUtils.copyProperties(file, info);
				list.add(info);
			}
		}
		return result;
	}

	@Override
	public void shareFileDelete(TokenAuthenticateVo tokenAuthenticate, ShareFileDel fileDel) {
		QueryWrapper<ShareFile> fileQuery = new QueryWrapper<ShareFile>();
		TokenAuthenticateVo realOperInfos = (TokenAuthenticateVo) tokenAuthenticate.clone();
		/**************1.获取文件的文件名称****************/
		if(StringUtils.isNotBlank(fileDel.getFileName())) {
			// The trimmed name must equal file_name exactly; there is no pattern matching as in
			// the list queries.
			fileQuery.eq("file_name", fileDel.getFileName().trim());
		}else {
			throw new ISearchException(ResultStatus.RPA_SHARE_FILE_FILENAME_NULL);
		}
		/**********2.删除该用户下对应上传类型的该文件全部数据*****************/
		fileQuery.eq("make_type", getMakeType(tokenAuthenticate));
		fileQuery.eq("create_user_id", tokenAuthenticate.getUserId());
		List<ShareFile> resultList = baseMapper.selectList(fileQuery);
		if(null == resultList || resultList.isEmpty()){
			throw new ISearchException(ResultStatus.RPA_SHARE_FILE_NOEXIST);
		}
		// All matching rows are removed one by one. Each row's database record is deleted before
		// its file. A failed file delete stops the loop with SHARE_FILE_DEL_ERROR, so later rows
		// are left untouched.
		for(ShareFile sharefile : resultList) {
			//先删除数据库记录，再删除文件，文件删除失败则抛出异常
			File srcFile = new File(fileConfig.getShareFilePath()+File.separator+sharefile.getFileAllPath());
			//删除数据库记录
			baseMapper.deleteById(sharefile.getId());
			log.debug("删除文件数据库记录成功!");
			//删除文件
			boolean delResult = srcFile.delete();
			// The ES log, the SHARE_FILE_LOG entry and the job count update happen only after the
			// file is actually removed. updateJobFileNum gets the deleted row's job and a null
			// current job.
			if(delResult) {
				log.debug("删除文件成功!");
				//同步文件操作记录到ES日志中
				saveFileEsLog(sharefile.getFileName(), sharefile.getFileSize(), 
						sharefile.getProcName(), sharefile.getCreateUserId(), 
						sharefile.getOrgCode(), sharefile.getCurOrgName(), ShareFileLastOperType.ROB_DEL);
				//同步记录 SHARE_FILE_LOG(文件日志表)
				saveFileTabLog(sharefile.getId(), ShareFileLastOperType.ROB_DEL, 
						realOperInfos.getUserId(), realOperInfos.getUserName(), 
						realOperInfos.getUserOrgCode(), realOperInfos.getUserOrgName(), 
						realOperInfos.getProcName(), realOperInfos.getAgentAlias());
				//修改关联JOB的文件数量
				updateJobFileNum(sharefile.getJobNo(), null);
			}else{
				throw new ISearchException(ResultStatus.SHARE_FILE_DEL_ERROR);
			}
		}
	}

	@Override
	public ShareFile queryOneFile(TokenAuthenticateVo tokenAuthenticate, ShareFileSimpleDown simpleDown) {
		QueryWrapper<ShareFile> fileQuery = new QueryWrapper<ShareFile>();
		String fileName = simpleDown.getFileName();
		if(StringUtils.isBlank(fileName)) {
			throw new ISearchException(ResultStatus.RPA_SHARE_FILE_FILENAME_NULL);
		}
		fileName = fileName.trim();
		String fileType = null;
		//文件类型
		int typeSplitIndex = fileName.lastIndexOf(".");
		// This uses the same extension split as uploadFile. For example, "a.pdf" gives the name
		// "a" and the type "pdf".
		if(typeSplitIndex > 0){
			fileType = fileName.substring(typeSplitIndex+1);
			fileName = fileName.substring(0, typeSplitIndex);
		}
		if(StringUtils.isBlank(fileType)) {
			fileType = "";
		}
		// With no type, the query matches file_name equal to the bare name and flie_type IS NULL.
		// For example, "readme" and "a." both look up a null type, and "a." searches for the name
		// "a". With a type, file_name is matched against the full "name.type" and flie_type
		// against the type.
		if(StringUtils.isBlank(fileType)) {
			fileQuery.eq("file_name", fileName);
			fileQuery.isNull("flie_type");
		}else {
			fileQuery.eq("file_name", fileName+"."+fileType);
			fileQuery.eq("flie_type", fileType);
		}
		fileQuery.eq("make_type", getMakeType(tokenAuthenticate));
		fileQuery.eq("create_user_id", tokenAuthenticate.getUserId());
		// Newest last_oper_time first, so the most recently operated copy is returned; null is
		// returned when nothing matches.
		fileQuery.orderByDesc("last_oper_time");
		List<ShareFile> fileList = this.list(fileQuery);
		if(null != fileList && !fileList.isEmpty()) {
			return fileList.get(0);
		}
		return null;
	}

	@Override
	public List<ShareFile> queryFileList(TokenAuthenticateVo tokenAuthenticate, ShareFileBatchDown batchDown) {
		//查询条件
		QueryWrapper<ShareFile> fileQuery = new QueryWrapper<ShareFile>();
		//文件名称
		if(StringUtils.isNotBlank(batchDown.getFileName())) {
			// This applies the same name, tag, make type and user filters as getPageDate, but
			// without paging, so every match is returned.
			fileQuery.like("file_name", batchDown.getFileName().trim());
		}
		//文件标签
		if(StringUtils.isNotBlank(batchDown.getFileTag())) {
			List<String> tagList = new ArrayList<String>();
			for(String oneTag:batchDown.getFileTag().split(",")) {
				if(StringUtils.isNotBlank(oneTag)) {
					tagList.add(oneTag.trim());
				}
			}
			if(!tagList.isEmpty()) {
				fileQuery.and(wrapper ->{
					for(String tag:tagList) {
					wrapper.and(t->t.likeRight("file_tag", tag + ",")
							.or().like("file_tag", "," + tag + ",")
							.or().likeLeft("file_tag", "," + tag)
							.or().eq("file_tag", tag)
					);
					}
				});
			}
		}
		fileQuery.eq("make_type", getMakeType(tokenAuthenticate));
		fileQuery.eq("create_user_id", tokenAuthenticate.getUserId());
		return list(fileQuery);
	}
	
	
	/**
	 * 查询数据库是否存在该文件，如果存在，则返回该文件数据库记录，不存在返回空
	 */
	protected ShareFile queryDbFile(ShareFile shareFile) {
		/***************构造查询条件********************/
		String fileName = shareFile.getFileName();
		String fileType = shareFile.getFlieType();
		Long userId = shareFile.getCreateUserId();
		String procCode = shareFile.getProcCode();
		String makeType = shareFile.getMakeType();
		//构造查询条件确定该文件名称是否存在
		QueryWrapper<ShareFile> fileQuery = new QueryWrapper<ShareFile>();
		//文件类型
		if(StringUtils.isNotBlank(fileType)) {
			// A blank type matches rows whose flie_type is NULL, which is how uploadFile stores
			// names with no extension.
			fileQuery.eq("flie_type", fileType);
		}else {
			fileQuery.isNull("flie_type");
		}
		fileQuery.eq("make_type", makeType);
		// 文件名称
		fileQuery.eq("file_name", fileName);
		
		// A null user id or a blank procedure code leaves that column out of the filter, which
		// widens the match.
		if(null != userId) {
			fileQuery.eq("create_user_id", userId);
		}
		if(StringUtils.isNotBlank(procCode)) {
			fileQuery.eq("proc_code", procCode);
		}
		// When several rows match, the first one returned by the query is used; no ordering is
		// applied.
		List<ShareFile> dbFileList = list(fileQuery);
		if(null != dbFileList && !dbFileList.isEmpty()) {
			return dbFileList.get(0);
		}
		return null;
	}
	
	private PageResult<ShareFile> getShareFilePageResult(String userName, ShareFileQuery query, String procCode) {
		// 判断是否存在流程，存在则以流程负责人为准
		QueryWrapper<Processes> queryWrapperProc = new QueryWrapper<Processes>();
		queryWrapperProc.eq("PROC_CODE", procCode);
		Processes processes = processesMapper.selectOne(queryWrapperProc);
		if (null != processes && StringUtils.isNotBlank(processes.getOwberUser())) {
			userName = processes.getOwberUser();
		}
		QueryWrapper<ShareFile> wrapper1 = new QueryWrapper<ShareFile>();
		wrapper1.like(StringUtils.isNotBlank(query.getFileName()), "FILE_NAME", query.getFileName());
		wrapper1.eq("IS_THIRD", 0);
		wrapper1.eq("CREATE_USER_NAME", userName);
		wrapper1.notIn(
				"LAST_OPER_TYPE",
				ShareFileLastOperType.ROB_DEL.getValue(),
				ShareFileLastOperType.WEB_DEL.getValue(),
				ShareFileLastOperType.THIRD_DEL.getValue());
		IPage<ShareFile> page = new Page<ShareFile>(query.getPage(), query.getSize());
		IPage<ShareFile> pageData = baseMapper.selectPage(page, wrapper1);
		return new PageResult<ShareFile>(pageData.getRecords(), pageData.getTotal());

	}
}
