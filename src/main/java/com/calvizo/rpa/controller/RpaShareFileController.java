/*
 * Serves the REST endpoints for shared files: listing personal, recent and process files,
 * deleting, uploading, changing descriptions and tags, reassigning owners, copying, history,
 * downloads and exports. Most handlers resolve the caller from the accesstoken header through
 * findUserInToken, copy the caller's org code, id, name and current identity onto the query, and
 * hand the work to RpaShareFileService. Writes also feed audit trails: addDesc fills the
 * description used by @OperateLog, a description change is indexed into Elasticsearch, and
 * downloads and description changes add rows through RpaFileOptLogService. Batch download takes
 * two steps: a HEAD request builds a zip and stores its path in Redis under a UUID, and later
 * ranged GET requests fetch it by that UUID.
 */
package com.calvizo.rpa.controller;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.ZipUtil;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.calvizo.common.ResultStatus;
import com.calvizo.common.ResultVo;
import com.calvizo.common.base.controller.PageController;
import com.calvizo.common.base.query.PageResult;
import com.calvizo.common.elastic.Elastic;
import com.calvizo.common.elastic.ElasticService;
import com.calvizo.common.enums.ShareFileLastOperType;
import com.calvizo.common.exception.ISearchException;
import com.calvizo.common.export.dom.ExportData;
import com.calvizo.common.export.dom.TableTitle;
import com.calvizo.common.operationLog.OperateLog;
import com.calvizo.common.redis.RedisKeyItems;
import com.calvizo.common.redis.RedisUtils;
import com.calvizo.common.util.DateUtils;
import com.calvizo.common.util.DowloadUtil;
import com.calvizo.common.util.ISearchUtils;
import com.calvizo.common.util.SpringUtils;
import com.calvizo.common.util.StringUtil;
import com.calvizo.config.i18n.I18nKeyEnums;
import com.calvizo.rpa.model.RpaFileOptLog;
import com.calvizo.rpa.model.RpaTag;
import com.calvizo.rpa.model.TRpaShareFile;
import com.calvizo.rpa.model.vo.CommDescVo;
import com.calvizo.rpa.model.vo.CommUserVo;
import com.calvizo.rpa.model.vo.FilesListVo;
import com.calvizo.rpa.model.vo.ModifyTagVo;
import com.calvizo.rpa.model.vo.QueryIdsVo;
import com.calvizo.rpa.model.vo.QueryJsonVo;
import com.calvizo.rpa.model.vo.RpaShareFileVo;
import com.calvizo.rpa.model.vo.UploadFileVo;
import com.calvizo.rpa.service.OperationLogService;
import com.calvizo.rpa.service.RpaFileOptLogService;
import com.calvizo.rpa.service.RpaShareFileService;
import com.calvizo.rpa.service.RpaTagService;
import com.calvizo.sauth.model.Menu;
import com.calvizo.sauth.model.User;
import com.calvizo.sauth.model.vo.UserDetailsVo;
import com.calvizo.sys.sysconfig.model.SysConfig;
import com.calvizo.sys.sysconfig.service.SysConfigService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.io.File;
import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * findUserInToken, addDesc, exportDatas, fileConfig and log are not declared in this class and
 * come from the PageController hierarchy. The route prefix is read from the apiprefix-rpa
 * property.
 */
@Api(tags = "共享文件相关接口")
@RestController
@RequestMapping(value = "/${apiprefix-rpa}/sharefiles")
public class RpaShareFileController extends PageController {

	@Autowired
	private RpaShareFileService rpaShareFileService;
	
	@Autowired
	private OperationLogService logService;
	@Autowired
	private ElasticService elasticService;
	@Autowired
	private RpaFileOptLogService rpaFileOptLogService;
	@Autowired
	private RpaTagService rpaTagService;
	@Autowired
	private SysConfigService sysConfigService;

	/**
	 * Holds the breakpoint-download entries: the HEAD branch of downloadRpaShareFile stores a zip
	 * path under a UUID, and the GET branch reads it back.
	 */
	@Autowired
	private RedisUtils redisUtils;


	/**
	 * Fills the query with the caller's org code, id and name and with the id of the current
	 * identity menu. When no identity is selected it falls back to Menu.MANAGERS, so the service
	 * always receives an identity to filter by. The page comes back from the service unchanged.
	 */
	@PostMapping("personalFiles")
	@ApiOperation(value = "获取个人文件列表", notes = "获取个人文件列表")
	public ResultVo<PageResult<TRpaShareFile>> personalFiles(@RequestHeader(value = "accesstoken", required = true) String accessToken, //
			 												@RequestBody FilesListVo query){
		log.info("获取个人文件列表：{}",query);

		UserDetailsVo user = findUserInToken(accessToken);
		if(user.getCurIdenMenu()!=null) {
			query.setIdentity(user.getCurIdenMenu().getId());
		}else {
			query.setIdentity(Menu.MANAGERS);
		}

		query.setLoginOrgCode(user.getOrgCode());
		query.setLoginUserId(user.getId());
		query.setLoginUserName(user.getUserName());

		PageResult<TRpaShareFile> result = rpaShareFileService.getPersonalFiles(query);
		return ResultVo.ok(result);
	}

	/**
	 * Stamps the caller and identity exactly as personalFiles does, then returns the recent-files
	 * page from the service.
	 */
	@PostMapping("/recentlyFiles")
	@ApiOperation(value = "获取最近文件列表", notes = "获取最近文件列表")
	public ResultVo<PageResult<TRpaShareFile>> recentlyFiles(@RequestHeader(value = "accesstoken") String accessToken, //
															 @RequestBody FilesListVo query){
		log.info("获取最近文件列表：{}",query);

		UserDetailsVo user = findUserInToken(accessToken);
		query.setLoginOrgCode(user.getOrgCode());
		query.setLoginUserId(user.getId());
		query.setLoginUserName(user.getUserName());
		if(user.getCurIdenMenu()!=null) {
			query.setIdentity(user.getCurIdenMenu().getId());
		}else {
			query.setIdentity(Menu.MANAGERS);
		}

		PageResult<TRpaShareFile> result = rpaShareFileService.getRecentlyFiles(query);
		return ResultVo.ok(result);
	}

	/**
	 * Stamps the caller and identity exactly as personalFiles does, then returns the process-files
	 * page from the service.
	 */
	@PostMapping("processFiles")
	@ApiOperation(value = "获取流程文件列表", notes = "获取流程文件列表")
	public ResultVo<PageResult<TRpaShareFile>> processFiles(@RequestHeader(value = "accesstoken") String accessToken, //
															 @RequestBody FilesListVo query){
		log.info("获取流程文件列表：{}",query);

		UserDetailsVo user = findUserInToken(accessToken);
		query.setLoginOrgCode(user.getOrgCode());
		query.setLoginUserId(user.getId());
		query.setLoginUserName(user.getUserName());
		if(user.getCurIdenMenu()!=null) {
			query.setIdentity(user.getCurIdenMenu().getId());
		}else {
			query.setIdentity(Menu.MANAGERS);
		}

		PageResult<TRpaShareFile> result = rpaShareFileService.getProcessFiles(query);
		return ResultVo.ok(result);
	}
	
	/**
	 * 流程文件左侧列表
	 */
	@PostMapping("/queryprocPage")
	@ApiOperation(value = "流程文件左侧列表", notes = "流程文件左侧列表")
	public ResultVo<?> getIdenProcListPage(@RequestHeader(value = "accesstoken") String accessToken, @RequestBody QueryJsonVo queryJsonVo) {
		// Requires the caller to have a current identity menu and every row to carry procCode.
		// Both are dereferenced for each row with no fallback, so a null in either throws out of
		// the handler.
		UserDetailsVo tokenUser = findUserInToken(accessToken);
		Map<String, Object> resultMap = rpaShareFileService.getIdenProcList(tokenUser, queryJsonVo);
		// The service returns a page map. Only its items list is rewritten in place, so every
		// other key passes through to the client unchanged.
		List<Map<String,Object>> list = (List<Map<String,Object>>) resultMap.get("items");
		for (Map<String, Object> map : list) {
			// Icons are stored as relative names and get the configured image URL prepended. A
			// null icon stays null.
			String procIcon = map.get("procIcon") == null ? null : map.get("procIcon").toString();
			if (procIcon != null) {
				map.put("procIcon", fileConfig.getImgUrl() + procIcon);
			}
			// getIsShare returns a count. Any positive count marks the process as shared for this
			// user and identity.
			int i = rpaShareFileService.getIsShare(tokenUser.getId(), map.get("procCode").toString(),tokenUser.getCurIdenMenu().getId());
			if (i > 0) {
				map.put("share", true);
			} else {
				map.put("share", false);
			}
			Object fileSizeObj = map.get("fileSize");
			if (fileSizeObj != null) {
				// The size may arrive as any numeric type, so it is parsed from its string form.
				// For example, 2048 bytes becomes a kilobyte label from FileUtil.readableFileSize.
				// A non-numeric value throws NumberFormatException.
				long fileSize = Long.parseLong(String.valueOf(fileSizeObj));
				map.put("fileSize", FileUtil.readableFileSize(fileSize));
			}
		}
		return ResultVo.ok(resultMap);
	}

	@PostMapping("/queryproc")
	@ApiOperation(value = "流程文件左侧列表", notes = "流程文件左侧列表")
	public ResultVo<?> getIdenProcList(@RequestHeader(value = "accesstoken") String accessToken,
			@RequestBody Map<String, String> maps) {
		// 通过令牌获取用户信息
		UserDetailsVo tokenUser = findUserInToken(accessToken);
		// Unlike queryprocPage, the filter arrives as the loose map keys type and procName, and
		// the result is a plain list with no paging. A missing key reaches the service as null.
		List<Map<String, Object>> list = rpaShareFileService.getIdenProcList(tokenUser, maps.get("type"), maps.get("procName"));
		// A null or empty list skips enrichment and is returned as is. Otherwise each row gets the
		// same icon, share and size rewriting as in queryprocPage, with the same need for an
		// identity menu and procCode.
		if(CollectionUtils.isNotEmpty(list)) {
			for (Map<String, Object> map : list) {
				String procIcon = map.get("procIcon") == null ? null : map.get("procIcon").toString();
				if (procIcon != null) {
					map.put("procIcon", fileConfig.getImgUrl() + procIcon);
				}
				
				int i = rpaShareFileService.getIsShare(tokenUser.getId(), map.get("procCode").toString(),tokenUser.getCurIdenMenu().getId());
				if (i > 0) {
					map.put("share", true);
				} else {
					map.put("share", false);
				}
				Object fileSizeObj = map.get("fileSize");
				if (fileSizeObj != null) {
					long fileSize = Long.parseLong(String.valueOf(fileSizeObj));
					map.put("fileSize", FileUtil.readableFileSize(fileSize));
				}
			}
		}
		
		

		return ResultVo.ok(list);
	}

	/**
	 * Deletes the files named by a comma-separated id string. Parsing finishes before any
	 * deletion, so one bad item, as in 3,x,7, returns INVALID_PARAM and deletes nothing. Blank
	 * items, as in 3,,7, are skipped. Deletion then runs one id at a time through deleteFiles. If
	 * a call throws, the generic error is returned, and ids already processed are not undone here.
	 */
	@PostMapping("/commDel")
	@ApiOperation(value = "删除文件", notes = "删除文件")
	@OperateLog(module = OperateLog.Module.FILE, type = OperateLog.Type.DELETE)
	public ResultVo<?> deleteRpaShareFile(@RequestHeader(value = "accesstoken") String accessToken,
			@RequestBody QueryIdsVo queryIdsVo) {
		try {
			if (queryIdsVo == null) {
				return ResultVo.error(ResultStatus.NULL_PARAM);
			}
			String ids = queryIdsVo.getIds();
			UserDetailsVo userVo = findUserInToken(accessToken);
			if (StringUtils.isBlank(ids)) {
				return ResultVo.error(ResultStatus.NULL_PARAM);
			}
			String[] idStrArr = ids.split(",");
			List<Long> idList = new ArrayList<Long>();

			for (String idStr : idStrArr) {
				if (StringUtils.isBlank(idStr)) {
					continue;
				}
				long id = 0;
				try {
					id = Long.parseLong(idStr.trim());
					idList.add(id);
				} catch (Exception e) {
					log.warn(e);
					return ResultVo.error(ResultStatus.INVALID_PARAM);
				}
			}

			// Picks the role label for the log description. The checks are not exclusive, and each
			// later match overwrites the earlier one. The effective precedence is therefore apply
			// user, then owner, then developer, then manager. With no identity menu the label
			// stays null.
			String name = null;
			if (userVo.getCurIdenMenu() != null) {
				if (com.calvizo.sauth.model.Menu.hasManager(userVo.getCurIdenMenu().getId())) {
					name = ResultStatus.MANAGER.getMsg();
				}
				if (com.calvizo.sauth.model.Menu.hasDeveloper(userVo.getCurIdenMenu().getId())) {
					name = ResultStatus.DEVELOPER.getMsg();
				}
				if (com.calvizo.sauth.model.Menu.hasOwner(userVo.getCurIdenMenu().getId())) {
					name = ResultStatus.EXPORT_OWNER.getMsg() + "";
				}
				if (com.calvizo.sauth.model.Menu.hasApplyUser(userVo.getCurIdenMenu().getId())) {
					name = ResultStatus.OWNER.getMsg();
				}
			}
			// For one id, the file name is looked up before deletion, while the record still
			// exists; a missing record logs a null name. Several ids log only the count. If every
			// item was blank, the list is empty, so nothing is logged or deleted and the call
			// still returns ok.
			if (idList.size() == 1) {
				String fileName = null;
				TRpaShareFile rpaJob = null;
				for (long id : idList) {
					rpaJob = rpaShareFileService.getById(id);
				}
				if (rpaJob != null) {
					fileName = rpaJob.getFileName();
				}
				addDesc(OperateLog.Desc.DELETE_FILE.getDesc(), name, fileName);
			} else if (idList.size() > 1) {
				addDesc(OperateLog.Desc.BATCH_DELETE_FILE.getDesc(), name, idList.size());
			}
			for (long id : idList) {
				rpaShareFileService.deleteFiles(id, userVo);
			}

		} catch (Exception e) {
			log.warn("", e);
			return ResultVo.error();
		}
		return ResultVo.ok();
	}
	
	/**
	 * Accepts form fields bound to UploadFileVo rather than a JSON body. The file part and upType
	 * are both required. The service stores the file and returns the name that goes into the
	 * upload log description. An IOException from the service is not caught here.
	 */
	@PostMapping("/commUpload")
	@ApiOperation(value = "上传文件", notes = "上传文件")
	@OperateLog(module = OperateLog.Module.FILE, type = OperateLog.Type.UPLOAD)
	public ResponseEntity<ResultVo<String>> uploadWebFile(UploadFileVo uploadFileVo,
			@RequestHeader(value = "accesstoken") String accessToken) throws IOException {
		UserDetailsVo user = findUserInToken(accessToken);
		if (uploadFileVo.getUploadFile() == null) {
			return ResponseEntity.ok(ResultVo.error(ResultStatus.RPA_SHARE_FILE_UPLOADFILE_NULL));
		}
		if (StringUtils.isBlank(uploadFileVo.getUpType())) {
			return ResponseEntity.ok(ResultVo.error(ResultStatus.RPA_SHARE_FILE_UPTYPE_NOT));
		}
		String fileName = rpaShareFileService.uploadWebFile(user, uploadFileVo);
		
		// Same role-label selection and override order as in deleteRpaShareFile.
		String name = null;
		if (user.getCurIdenMenu() != null) {
			if (com.calvizo.sauth.model.Menu.hasManager(user.getCurIdenMenu().getId())) {
				name = ResultStatus.MANAGER.getMsg();
			}
			if (com.calvizo.sauth.model.Menu.hasDeveloper(user.getCurIdenMenu().getId())) {
				name = ResultStatus.DEVELOPER.getMsg();
			}
			if (com.calvizo.sauth.model.Menu.hasOwner(user.getCurIdenMenu().getId())) {
				name = ResultStatus.EXPORT_OWNER.getMsg() + "";
			}
			if (com.calvizo.sauth.model.Menu.hasApplyUser(user.getCurIdenMenu().getId())) {
				name = ResultStatus.OWNER.getMsg();
			}
		}
		addDesc(OperateLog.Desc.UPLOAD_FILES.getDesc(), name,fileName);
		return ResponseEntity.ok(ResultVo.ok());
	}
	
	@PostMapping("/commDesc")
	@ApiOperation(value = "修改描述", notes = "修改描述")
	@OperateLog(module = OperateLog.Module.FILE, type = OperateLog.Type.MODIFY)
	public ResponseEntity<ResultVo<?>> modifyRpaShareFile(@RequestBody CommDescVo commDescVo,
			@RequestHeader(value = "accesstoken") String accessToken) {
		try {
			if (commDescVo == null) {
				return ResponseEntity.ok(ResultVo.error(ResultStatus.NULL_PARAM));
			}
			Long id = commDescVo.getId();
			String fileDesc = commDescVo.getFileDesc();
			
			UserDetailsVo user = findUserInToken(accessToken);
			// One timestamp serves both lastOperTime on the entity and oper_time in the
			// Elasticsearch record, so the two agree.
			Timestamp now = new Timestamp(Calendar.getInstance().getTimeInMillis());
			if (StringUtils.isBlank(fileDesc)) {
				return ResponseEntity.ok(ResultVo.error(ResultStatus.NULL_PARAM));
			}
			TRpaShareFile shareFile = rpaShareFileService.getById(id);
			if (shareFile == null) {
				return ResponseEntity.ok(ResultVo.error(ResultStatus.RPA_SHARE_FILE_NOEXIST));
			}
			// Must run before setFileDesc, because the log text pairs the previous description
			// with the new one.
			addDesc(OperateLog.Desc.MODIFY_FILE_DESC.getDesc(), shareFile.getFileName(),shareFile.getFileDesc(),fileDesc);
			shareFile.setFileDesc(fileDesc);
			shareFile.setLastOperType(ShareFileLastOperType.WEB_MODDESC.getValue());
			shareFile.setLastOperTime(now);
			
			// The database update comes before the log writes. If a later Elasticsearch or log
			// call throws, the new description stays saved but the response is FAIL.
			rpaShareFileService.updateById(shareFile);
			// 放入ES的日志数据
			Map<String, Object> params = new HashMap<String, Object>();
			params.put(Elastic.KEY_FILE_LOG.log_type.toString(), Elastic.LOG_TYPE.fileOpt.toString());
			params.put(Elastic.KEY_FILE_LOG.file_name.toString(), shareFile.getFileName());
			params.put(Elastic.KEY_FILE_LOG.org_code.toString(), user.getOrgCode());
			if (null != user.getOrgDef()) {
				params.put(Elastic.KEY_FILE_LOG.cur_org_name.toString(), user.getOrgDef().getCurName());
			}
			params.put(Elastic.KEY_FILE_LOG.file_size.toString(), shareFile.getFileSize());
			params.put(Elastic.KEY_FILE_LOG.oper_type.toString(), ShareFileLastOperType.WEB_MODDESC.getValue());
			params.put(Elastic.KEY_FILE_LOG.oper_type_desc.toString(), ShareFileLastOperType.WEB_MODDESC.getDesc());
			params.put(Elastic.KEY_FILE_LOG.oper_time.toString(), DateUtils.esDateStr(now));
			params.put(Elastic.KEY_FILE_LOG.proc_name.toString(), shareFile.getProcName());
			params.put(Elastic.KEY_FILE_LOG.user_name.toString(), user.getUserName());
			params.put(Elastic.KEY_FILE_LOG.user_alias.toString(), user.getUserAlias());
			String[] orgCodeArr = null;
			if (StringUtils.isNotBlank(user.getOrgCode())) {
				// Expands the caller's org code into every ancestor prefix, so a search can match
				// any level. The first and last characters are dropped, the rest is split on
				// hyphens, and each growing prefix is rewrapped. For example, -1-2-3- gives -1-,
				// -1-2- and -1-2-3-. A blank code leaves the array null, while a one-character
				// code makes substring throw and the handler return FAIL.
				String orgCodeStr = user.getOrgCode().substring(1, user.getOrgCode().length() - 1);
				String[] strs = orgCodeStr.split("-");
				orgCodeArr = new String[strs.length];
				String flag = "";
				for (int i = 0; i < strs.length; i++) {
					orgCodeArr[i] = "-" + flag + strs[i] + "-";
					flag += strs[i] + "-";
				}
			}
			params.put(Elastic.KEY_FILE_LOG.org_code_arr.toString(), orgCodeArr);// 文件组织
			
			// apply_user_arr is written explicitly as null, so the key is present in the indexed
			// map with no users.
			params.put(Elastic.KEY_FILE_LOG.apply_user_arr.toString(), null);// 权限用户
			elasticService.indexByMap(Elastic.ESKeyItems.REP_LOG_INDEX.getTenantKey(), params);
			
			// The message key is the concatenation of two i18n keys resolved in a single lookup,
			// and the user name is prefixed to the result.
			String optDesc = user.getUserName() + SpringUtils.getMessage(
                    I18nKeyEnums.FILE_OPERATION_LOG_DESC.getKey() + I18nKeyEnums.MODIFY_DESCRIPTION.getKey());
			// 文件操作日志
            rpaFileOptLogService.addOneFileOptLog(shareFile.getId(), user.getId(), user.getUserName(),
                    user.getOrgName(), user.getOrgCode(), null, null, ShareFileLastOperType.WEB_MODDESC.getDesc(),
                    optDesc);
			return ResponseEntity.ok(new ResultVo(ResultStatus.SUCCESS));
		} catch (Exception ex) {
			log.warn(ex, "修改描述失败");
		}
		return ResponseEntity.ok(new ResultVo(ResultStatus.FAIL));
	}
	
	/**
	 * Reassigns a file's owner name and id from the request body alone. It reads no token and
	 * writes no operation log. Both userName and userId are required, and the two values are
	 * stored exactly as given.
	 */
	@PostMapping("/commUser")
	@ApiOperation(value = "修改所属人", notes = "修改所属人")
	public ResponseEntity<ResultVo<?>> modifyCreatUser(@RequestBody CommUserVo commUserVo) {
		try {
			if (commUserVo == null) {
				return ResponseEntity.ok(ResultVo.error(ResultStatus.NULL_PARAM));
			}
			Long id = commUserVo.getId();
			Long userId = commUserVo.getUserId();
			String userName = commUserVo.getUserName();
			if(StringUtils.isBlank(userName) || userId  == null) {
				return ResponseEntity.ok(ResultVo.error(ResultStatus.NULL_PARAM));
			}
			TRpaShareFile shareFile = rpaShareFileService.getById(id);
			if (shareFile == null) {
				return ResponseEntity.ok(ResultVo.error(ResultStatus.RPA_SHARE_FILE_NOEXIST));
			}
			shareFile.setCreateUserName(userName);
			shareFile.setCreateUserId(userId);
			rpaShareFileService.updateById(shareFile);
			return ResponseEntity.ok(new ResultVo(ResultStatus.SUCCESS));
		} catch (Exception ex) {
			log.warn(ex, "修改所属人失败");
		}
		return ResponseEntity.ok(new ResultVo(ResultStatus.FAIL));
	}
	
	/**
	 * Returns a page of users from devByUser for the caller, with the request body supplying the
	 * filter and paging. A token that resolves to no user gives TOKEN_NOT_EXITS, and any exception
	 * gives the generic error.
	 */
	@PostMapping("devUserList")
	@ApiOperation(value = "开发者列表", notes = "开发者列表")
	public ResultVo<?> devUserList(@RequestHeader(value = "accesstoken") String accessToken,
			@RequestBody UserDetailsVo userParamVo) {
		try {
			UserDetailsVo userVo = findUserInToken(accessToken);
			if (null == userVo) {
				return ResultVo.error(ResultStatus.TOKEN_NOT_EXITS);
			}
			PageResult<User> list = rpaShareFileService.devByUser(userVo, userParamVo);
			return ResultVo.ok(list);
		} catch (Exception e) {
			log.warn(e);
			return ResultVo.error();
		}
	}

	/**
	 * fileIds and devNames arrive as plain request parameters, not a JSON body, and are passed
	 * unparsed to the service. Exceptions from the copy are not caught here, and the log
	 * description carries no file names or count.
	 */
	@PostMapping("/copyFile")
    @ApiOperation(value = "复制文件", notes = "复制文件")
	@OperateLog(module = OperateLog.Module.FILE, type = OperateLog.Type.CREATE)
    public ResultVo<?> copyFile(String fileIds, String devNames, @RequestHeader(value = "accesstoken") String accessToken) {
        UserDetailsVo userVo = findUserInToken(accessToken);
        rpaShareFileService.copyFile(fileIds, devNames, userVo);
        addDesc(OperateLog.Desc.COPY_FILES.getDesc());
        return ResultVo.ok();
    }
	
	/**
	 * Pages the RpaFileOptLog history rows matching the filter in the body for the resolved
	 * caller. A missing user gives TOKEN_NOT_EXITS, and any exception gives the generic error.
	 */
	@PostMapping("/filehistory")
	@ApiOperation(value = "文件历史", notes = "文件历史")
	public ResultVo<?> filehistory(@RequestHeader(value = "accesstoken") String accessToken,@RequestBody RpaShareFileVo param) {
		try {
			UserDetailsVo userVo = findUserInToken(accessToken);
			if (null == userVo) {
				return ResultVo.error(ResultStatus.TOKEN_NOT_EXITS);
			}
			PageResult<RpaFileOptLog> list = rpaShareFileService.queryHistory(userVo,param);
			return ResultVo.ok(list);
		} catch (Exception e) {
			log.warn(e);
			return ResultVo.error();
		}
	}
	
	
	/**
	 * Serves a batch download in two phases. A HEAD request with ids or jobNo collects the files,
	 * copies them into a timestamp-named staging folder and writes one operation log row per file.
	 * It then zips the folder and streams the zip, returning the Redis UUID in the ZIPFILEUUID
	 * header. A later GET must send that UUID and a Range header to fetch chunks of the same zip.
	 * Every exception is logged and swallowed, so a failure shows only as an incomplete response.
	 */
	@GetMapping("/download")
	@ApiOperation(value = "下载文件", notes = "下载文件")
	public void downloadRpaShareFile(@RequestHeader(value = "accesstoken") String accessToken,HttpServletRequest request, HttpServletResponse response, String ids, String jobNo) {
		UserDetailsVo user = findUserInToken(accessToken);
		try {
			boolean isSucess = true;
			List<TRpaShareFile> shareFileList = new ArrayList<TRpaShareFile>();
			String requestMethod = request.getMethod();
			if ("HEAD".equals(requestMethod)) {
				// Exactly one of ids and jobNo selects the files. Ids that match no record are
				// skipped. When both are given, no branch matches and the file list stays empty.
				if (StringUtils.isNotBlank(ids) && StringUtils.isBlank(jobNo)) {
					String[] idArray = ids.split(",");
					for (String id : idArray) {
						TRpaShareFile oneFile = rpaShareFileService.getById(id);
						if (null != oneFile) {
							shareFileList.add(oneFile);
						}
					}
				} else if (StringUtils.isBlank(ids) && StringUtils.isNotBlank(jobNo)) {
					QueryWrapper<TRpaShareFile> shareFileQueryWrapper = new QueryWrapper<>();
					shareFileQueryWrapper.eq("JOB_NO", jobNo);
					// Files whose last operation is a robot, web or third-party delete are left
					// out of a job download.
					shareFileQueryWrapper.notIn("LAST_OPER_TYPE", ShareFileLastOperType.ROB_DEL.getValue(), ShareFileLastOperType.WEB_DEL.getValue(),ShareFileLastOperType.THIRD_DEL.getValue());
					shareFileList = rpaShareFileService.list(shareFileQueryWrapper);
				} else if (StringUtils.isBlank(ids) && StringUtils.isBlank(jobNo)) {
					throw new ISearchException(ResultStatus.NULL_PARAM);
				}
				
				String directory = fileConfig.getFileZipPath();
				Date now = new Date();
				// The millisecond timestamp (pattern yyyyMMddHHmmssSSS) names both the staging
				// folder and the zip beside it. The configured zip path is joined without a
				// separator, so it must end with one for both to land inside it.
				String fileName = DateUtils.formatDate(now, "yyyyMMddHHmmssSSS");
				
				String zipFileName = fileName + ".zip";
				String zipFileDir = directory + fileName;
				String strZipPath = directory + zipFileName;

				File directoryFile = new File(directory);
				if (!directoryFile.isDirectory()) {
					if (!directoryFile.exists()) {
						directoryFile.mkdirs();
					}
				}
				
				for (TRpaShareFile oneShareFile : shareFileList) {
					// Each file keeps its stored relative path inside the staging folder, and an
					// existing target is overwritten.
					FileUtil.copy(fileConfig.getShareFilePath() + oneShareFile.getFileAllPath(),zipFileDir + File.separator + oneShareFile.getFileAllPath(), true);
				}
				
				// Operation log rows are written before zipping, so they record the request even
				// if zipping or streaming fails afterwards.
				for (TRpaShareFile oneShareFile : shareFileList) {
					String optDesc = user.getUserName() + 
	                        SpringUtils.getMessage(I18nKeyEnums.FILE_OPERATION_LOG_DESC.getKey() + I18nKeyEnums.USER_DOWNLOAD.getKey()) + " " +
	                                oneShareFile.getFileName();
	                // 文件操作日志
	                rpaFileOptLogService.addOneFileOptLog(oneShareFile.getId(), user.getId(), user.getUserName(),
	                        user.getOrgName(), user.getOrgCode(), null, null, ShareFileLastOperType.WEB_DOWNLOAD.getDesc(), optDesc);
				}
				ZipUtil.zip(zipFileDir, strZipPath);
				
				String uuid = ISearchUtils.uuid();
				// The Redis key joins the breakpoint-download prefix, the key separator and the
				// UUID. The GET branch rebuilds the same key to find the zip.
				redisUtils.set(RedisKeyItems.BREAKPOINT_DOWNLOAD_KEY.getKey() + RedisKeyItems.KEY_SPLIT.getKey() + uuid, strZipPath);

				response.setHeader("ZIPFILEUUID", uuid);
				DowloadUtil.fileChunkDownload(strZipPath, request, response);
				
				// Reached only when streaming returns without throwing. An exception anywhere
				// earlier skips this batch log entry.
				logService.downLoadLog(request,accessToken,"—批量下载","ids", OperateLog.Module.FILE.getModule(), OperateLog.Type.DOWNLOAD.getType(), isSucess);
			} else {
				String uuid = request.getHeader("ZIPFILEUUID");
				String range = request.getHeader("Range");
				// A non-HEAD request must be GET and carry both the UUID and the Range header.
				// Otherwise ISearchException is thrown and then swallowed by the outer catch.
				if (!"GET".equals(requestMethod) || !StringUtil.isNotBlank(uuid) || !StringUtil.isNotBlank(range)) {
					throw new ISearchException(ResultStatus.STATUS_FAILURE);
				}
				try {
					// A missing key yields FILE_NOT_EXIST, which is caught and only logged at info
					// level.
					String zipfilePath = (String) redisUtils.get(RedisKeyItems.BREAKPOINT_DOWNLOAD_KEY.getKey() + RedisKeyItems.KEY_SPLIT.getKey() + uuid);
					if (StringUtils.isNotBlank(zipfilePath)) {
						DowloadUtil.fileChunkDownload(zipfilePath, request, response);
					} else {
						throw new ISearchException(ResultStatus.FILE_NOT_EXIST);
					}
				} catch (Exception ex) {
					log.info(ex);
					isSucess = false;
				}
			}
		} catch (Exception e) {
			log.warn(e);
		}
	}
	
	/**
	 * Replaces a file's comma-separated tags and keeps the caller's RpaTag use counts in step. The
	 * file is saved first. Each new tag is then created with a count of 1, or incremented if the
	 * file did not already have it. Each old tag missing from the new list is decremented, or
	 * removed once its count is 1 or less. For example, going from a,b to b,c: c gains one use, b
	 * is unchanged and a loses one.
	 */
	@PostMapping("/modifyTag")
	@ApiOperation(value = "修改标签", notes = "修改标签")
	public ResponseEntity<ResultVo<?>> modifyTag(@RequestBody ModifyTagVo modifyTagVo,
			@RequestHeader(value = "accesstoken", required = true) String accessToken) {
		try {
			Long id = modifyTagVo.getId();
			String fileTag = modifyTagVo.getFileTag();
			
			UserDetailsVo userVo = findUserInToken(accessToken);
			TRpaShareFile shareFile = rpaShareFileService.getById(id);
			if (shareFile == null) {
				return ResponseEntity.ok(ResultVo.error(ResultStatus.RPA_SHARE_FILE_NOEXIST));
			}
			String fileOrgTag = shareFile.getFileTag();
			shareFile.setFileTag(fileTag);
			rpaShareFileService.updateById(shareFile);
			if (StringUtils.isNotBlank(fileTag)) {
				String[] tagArray = fileTag.split(",");
				// Tags are split as given, so duplicates count twice. For c,c with no existing c,
				// the first pass saves c with a count of 1, and the second pass finds it and
				// raises it to 2.
				for (String tag : tagArray) {
					QueryWrapper<RpaTag> searchWrapper = new QueryWrapper<>();
					searchWrapper.eq("TAG_NAME", tag);
					searchWrapper.eq("CREATE_USER_ID", userVo.getId());
					// Tags are per user, looked up by name and creator id, and Limit 1 keeps
					// getOne to a single row.
					searchWrapper.last("Limit 1");
					RpaTag rpaTag = rpaTagService.getOne(searchWrapper);
					// 文件新添加的标签
					if (null == rpaTag) {
						rpaTag = new RpaTag();
						rpaTag.setTagName(tag);
						rpaTag.setCreateUserId(userVo.getId());
						rpaTag.setCreateUserName(userVo.getUserName());
						rpaTag.setUseCount(1L);
						rpaTag.setCreateTime(DateUtils.getTimestamp());
						rpaTag.setModifyTime(DateUtils.getTimestamp());
						rpaTagService.save(rpaTag);
					} else {
						
						if (StringUtils.isNotBlank(fileOrgTag)) {
							String[] tagOrgArray = fileOrgTag.split(",");
							// A tag the file already had is not counted again, so resaving the
							// same tags leaves every count unchanged.
							if (!ArrayUtils.contains(tagOrgArray, tag)) {
								rpaTag.setUseCount(rpaTag.getUseCount() + 1);
								rpaTag.setModifyTime(DateUtils.getTimestamp());
								rpaTagService.updateById(rpaTag);
							}
						} else {
							rpaTag.setUseCount(rpaTag.getUseCount() + 1);
							rpaTag.setModifyTime(DateUtils.getTimestamp());
							rpaTagService.updateById(rpaTag);
						}
					}
				}
			}
			// Second pass over the old tags: any tag that no longer appears loses one use.
			if (StringUtils.isNotBlank(fileOrgTag)) {
				String[] tagOrgArray = fileOrgTag.split(",");
				for (String t : tagOrgArray) {
					QueryWrapper<RpaTag> searchWrapper = new QueryWrapper<>();
					searchWrapper.eq("TAG_NAME", t);
					searchWrapper.eq("CREATE_USER_ID", userVo.getId());
					searchWrapper.last("Limit 1");
					RpaTag rpaOrgTag = rpaTagService.getOne(searchWrapper);
					// 原有标签是否仍在新标签中
					if (StringUtils.isNotBlank(fileTag)) {
						String[] tagArray = fileTag.split(",");
						if (!ArrayUtils.contains(tagArray, t)) {
							if (null != rpaOrgTag) {
								// A count above one is decremented. Otherwise the tag row is
								// deleted rather than left at zero.
								if (rpaOrgTag.getUseCount() > 1) {
									rpaOrgTag.setUseCount(rpaOrgTag.getUseCount() - 1);
									rpaOrgTag.setModifyTime(DateUtils.getTimestamp());
									rpaTagService.updateById(rpaOrgTag);
								} else {
									rpaTagService.removeById(rpaOrgTag);
								}
							}
						}
					} else {
						// A blank new tag list means every old tag was dropped, so each existing
						// one is decremented or removed.
						if (null != rpaOrgTag) {
							if (rpaOrgTag.getUseCount() > 1) {
								rpaOrgTag.setUseCount(rpaOrgTag.getUseCount() - 1);
								rpaOrgTag.setModifyTime(DateUtils.getTimestamp());
								rpaTagService.updateById(rpaOrgTag);
							} else {
								rpaTagService.removeById(rpaOrgTag);
							}
						}
					}

				}
			}
			return ResponseEntity.ok(new ResultVo(ResultStatus.SUCCESS));
		} catch (Exception ex) {
			log.warn(ex, "修改标签失败");
		}
		return ResponseEntity.ok(new ResultVo(ResultStatus.FAIL));
	}
	
	/**
	 * Binds RpaShareFileVo from request parameters rather than the body. The service returns a map
	 * of tag data for the caller.
	 */
	@PostMapping("queryTag")
	@ApiOperation(value = "查询标签", notes = "查询标签")
	public ResultVo<?> queryTag(@RequestHeader(value = "accesstoken", required = true) String accessToken,RpaShareFileVo param) {
		try {
			UserDetailsVo userVo = findUserInToken(accessToken);
			if (null == userVo) {
				return ResultVo.error(ResultStatus.TOKEN_NOT_EXITS);
			}
			Map<String,Object> list = rpaShareFileService.queryTag(userVo,param);
			return ResultVo.ok(list);
		} catch (Exception e) {
			log.warn(e);
			return ResultVo.error();
		}
	}


	/**
	 * Exports the file list of the kind named by fileType (personal, recently or process) in the
	 * format named by exportType; both are required. The file name, title and subtitle are the
	 * role label joined with the file-list label. The creator shown is the alias, or the user name
	 * when the alias is blank.
	 */
	@PostMapping("/export")
	@ApiOperation(value = "文件列表导出", notes = "文件夹导出")
	@OperateLog(module = OperateLog.Module.FILE, type = OperateLog.Type.EXPORT)
	public void exportShareFile(HttpServletResponse response,
								@RequestHeader(value = "accesstoken") String accesstoken,//
								@RequestBody FilesListVo rpaShareFileVo){

		UserDetailsVo user = findUserInToken(accesstoken);

		String exportType = rpaShareFileVo.getExportType();
		if(StringUtils.isBlank(exportType)) {
			throw new ISearchException(ResultStatus.NULL_PARAM);
		}

		String fileType = rpaShareFileVo.getFileType();
		if(StringUtils.isBlank(fileType)) {
			throw new ISearchException(ResultStatus.NULL_PARAM);
		}
		
		// Same role-label selection and override order as in deleteRpaShareFile, used here in the
		// export titles.
		String name = null;
		if (user.getCurIdenMenu() != null) {
			if (com.calvizo.sauth.model.Menu.hasManager(user.getCurIdenMenu().getId())) {
				name = ResultStatus.MANAGER.getMsg();
			}
			if (com.calvizo.sauth.model.Menu.hasDeveloper(user.getCurIdenMenu().getId())) {
				name = ResultStatus.DEVELOPER.getMsg();
			}
			if (com.calvizo.sauth.model.Menu.hasOwner(user.getCurIdenMenu().getId())) {
				name = ResultStatus.EXPORT_OWNER.getMsg();
			}
			if (com.calvizo.sauth.model.Menu.hasApplyUser(user.getCurIdenMenu().getId())) {
				name = ResultStatus.OWNER.getMsg();
			}
		}
		ExportData reportData = new ExportData(exportType);
		reportData.setFileName(name+ResultStatus.EXPORT_FILE_LIST.getMsg());
		reportData.setTitle(name+ResultStatus.EXPORT_FILE_LIST.getMsg());
		reportData.setSubtitle(name+ResultStatus.EXPORT_FILE_LIST.getMsg());
		if(StringUtils.isNotBlank(user.getUserAlias())) {
			reportData.setCreateUser(user.getUserAlias());
		}else {
			reportData.setCreateUser(user.getUserName());
		}
		reportData.setShowCreate(true);
		reportData.setShowFoot(true);
		reportData.setShowTitle(true);

		// There are five columns: name, last operation, size, creation time and last operation
		// time. Both width arrays use the same values, and every column uses alignment 0.
		Integer[] percArr = {18,28,18,18,18};
		Integer[] excWidthArr = {18,28,18,18,18};
		String[] titleArr = {ResultStatus.EXPORT_FILE_NAME.getMsg(),ResultStatus.EXPORT_FILE_OPERATION.getMsg(),ResultStatus.EXPORT_FILE_SIZE.getMsg(),ResultStatus.EXPORT_FILE_CREATION_TIME.getMsg(),ResultStatus.EXPORT_LAST_OPERATING_TIME.getMsg()};
		Integer[] alignTypeArr = {0,0,0,0,0};

		List<TableTitle> tableTitleList = reportData.buildTitleList(percArr, excWidthArr, titleArr, alignTypeArr);
		List<String[]> dataList = buildDatas(user, rpaShareFileVo);

		// The log description records the number of exported rows.
		addDesc(OperateLog.Desc.EXPORT_FILE.getDesc(), name, dataList.size());
		// xlsx output needs sheet-keyed maps, here a single sheet named after the title. Every
		// other type takes the flat titles and datas.
		if ("xlsx".equals(exportType)) {
			String sheetName = name+ResultStatus.EXPORT_FILE_LIST.getMsg();
			
			List<String> sheetNames = new ArrayList<>();

			sheetNames.add(sheetName);
			reportData.setSheetNames(sheetNames);

			Map<String, List<TableTitle>> sheetTitles = new HashMap<>();
			sheetTitles.put(sheetName, tableTitleList);
			reportData.setSheetTitles(sheetTitles);

			Map<String, List<String[]>> sheetDatas = new HashMap<>();
			sheetDatas.put(sheetName, dataList);
			reportData.setSheetDatas(sheetDatas);
		}else{
			reportData.setDatas(dataList);
			reportData.setTitles(tableTitleList);
		}


		exportDatas(response, reportData);
	}

	/**
	 * Builds one five-cell row per file. It reruns the same service query as the list endpoint
	 * chosen by fileType, with the caller stamped in as the list endpoints do. The page size is
	 * raised to 10000, so one export covers up to that many rows. An unrecognised fileType gives
	 * an empty list.
	 */
	private List<String[]> buildDatas(UserDetailsVo user, FilesListVo query){
		List<String[]> datas = new ArrayList<String[]>();
			query.setLoginOrgCode(user.getOrgCode());
			query.setLoginUserId(user.getId());
			query.setLoginUserName(user.getUserName());
			if(user.getCurIdenMenu()!=null) {
				query.setIdentity(user.getCurIdenMenu().getId());
			}else {
				query.setIdentity(Menu.MANAGERS);
			}
			query.setSize(10000);

			PageResult<TRpaShareFile> result = null;
			if("personal".equals(query.getFileType())) {
				result = rpaShareFileService.getPersonalFiles(query);
			}else if("recently".equals(query.getFileType())) {
				result = rpaShareFileService.getRecentlyFiles(query);
			}else if("process".equals(query.getFileType())) {
				result = rpaShareFileService.getProcessFiles(query);
			}
			
			if(result != null) {
				for (TRpaShareFile shareFile : result.getItems()) {
						String[] oneDate = new String[5];
					if (user.getCurIdenMenu() != null && Menu.hasManager(user.getCurIdenMenu().getId())) {
						oneDate = new String[5];
					}
					String OperTypeStr="";
					String OperType="";
					// Maps the stored last-operation code to a localized action label and to the
					// channel that performed it: web, robot or third party. An unknown code leaves
					// both empty.
					if("webCreate".equals(shareFile.getLastOperType())) {
						OperTypeStr = ResultStatus.WEBCREATE.getMsg();
						OperType = ResultStatus.WEB.getMsg();
					}else if("webCover".equals(shareFile.getLastOperType())) {
						OperTypeStr = ResultStatus.WEBCOVER.getMsg();
						OperType = ResultStatus.WEB.getMsg();
					}else if("webModDesc".equals(shareFile.getLastOperType())) {
						OperTypeStr = ResultStatus.WEBMODDESC.getMsg();
						OperType = ResultStatus.WEB.getMsg();
					}else if("webDel".equals(shareFile.getLastOperType())) {
						OperTypeStr = ResultStatus.WEBDEL.getMsg();
						OperType = ResultStatus.WEB.getMsg();
					}else if("forward".equals(shareFile.getLastOperType())) {
						OperTypeStr = ResultStatus.WEBFORWARD.getMsg();
						OperType = ResultStatus.WEB.getMsg();
					}else if("webCopy".equals(shareFile.getLastOperType())) {
						OperTypeStr = ResultStatus.WEBCOPY.getMsg();
						OperType = ResultStatus.WEB.getMsg();
					}else if("robCreate".equals(shareFile.getLastOperType())) {
						OperTypeStr = ResultStatus.ROBCREATE.getMsg();
						OperType = ResultStatus.ROB.getMsg();
					}else if("robCover".equals(shareFile.getLastOperType())) {
						OperTypeStr = ResultStatus.ROBCOVER.getMsg();
						OperType = ResultStatus.ROB.getMsg();
					}else if("robModDesc".equals(shareFile.getLastOperType())) {
						OperTypeStr = ResultStatus.ROBMODDESC.getMsg();
						OperType = ResultStatus.ROB.getMsg();
					}else if("robDel".equals(shareFile.getLastOperType())) {
						OperTypeStr = ResultStatus.ROBDEL.getMsg();
						OperType = ResultStatus.ROB.getMsg();
					}else if("thirdCreate".equals(shareFile.getLastOperType())) {
						OperTypeStr = ResultStatus.THIRDCREATE.getMsg();
						OperType = ResultStatus.THIRD.getMsg();
					}else if("thirdCover".equals(shareFile.getLastOperType())) {
						OperTypeStr = ResultStatus.THIRDCOVER.getMsg();
						OperType = ResultStatus.THIRD.getMsg();
					}else if("thirdModDesc".equals(shareFile.getLastOperType())) {
						OperTypeStr = ResultStatus.THIRDMODDESC.getMsg();
						OperType = ResultStatus.THIRD.getMsg();
					}else if("thirdDel".equals(shareFile.getLastOperType())) {
						OperTypeStr = ResultStatus.THIRD_PARTY_DELETION.getMsg();
						OperType = ResultStatus.THIRD.getMsg();
					}

					// Column 1 is the actor, a newline, then the action. The actor is the operator
					// description (empty when null) for web, the agent alias for robot and the app
					// name for third party. With an unknown code, column 1 stays null.
					oneDate[0] = shareFile.getFileName();
					if (ResultStatus.WEB.getMsg().equals(OperType)) {
						oneDate[1] = (shareFile.getOperatorDesc()==null?"":shareFile.getOperatorDesc()+"")+"\n"+OperTypeStr;
					}
					if (ResultStatus.ROB.getMsg().equals(OperType)) {
						oneDate[1] = shareFile.getAgentAlias()+"\n"+OperTypeStr;
					}
					if (ResultStatus.THIRD.getMsg().equals(OperType)) {
						oneDate[1] = shareFile.getAppName()+"\n"+OperTypeStr;
					}
					// The size is written as the raw stored value in text, not the readable form
					// used by the list endpoints.
					oneDate[2] = String.valueOf(shareFile.getFileSize());
					oneDate[3] = shareFile.getCreateTimeDesc();
					oneDate[4] = shareFile.getLastOperTimeDesc();


					datas.add(oneDate);
				}
			}
		return datas;
	}
	
	/**
	 * Streams one stored file with range support. A missing record throws and is only logged, and
	 * a path that is not a regular file writes and logs nothing. A streaming failure is caught, so
	 * the download log still records the attempt with success false.
	 */
	@GetMapping("/downloadSingle")
	@ApiOperation(value = "下载单个文件", notes = "下载单个文件")
	public void downloadSingle(@RequestHeader(value = "accesstoken", required = true) String accessToken, Long shareId, HttpServletRequest request, HttpServletResponse response) {
		try {
			Boolean isSucess= true;
			TRpaShareFile trpaShareFile = rpaShareFileService.getById(shareId);
			String fileAllPath = fileConfig.getShareFilePath() + trpaShareFile.getFileAllPath();
			File shareFile = new File(fileAllPath);
			if (shareFile.isFile()) {
				try{
					DowloadUtil.fileChunkDownload(fileAllPath, request, response);
				}catch(Exception ex) {
					isSucess = false;
				}
				
				logService.downLoadLog(request,accessToken,shareFile.getName(),String.valueOf(shareId), OperateLog.Module.FILE.getModule(), OperateLog.Type.DOWNLOAD.getType(), isSucess);

			}
		} catch (Exception e) {
			log.warn(e);
		}
	}
	
	/**
	 * Reads the single config row whose conf_key is kibanaPasswd and returns its valJson, or null
	 * when that row is absent. No token is read.
	 */
	@GetMapping("queryKibanaPsw")
	@ApiOperation(value = "获取配置表的kibana密码", notes = "获取配置表的kibana密码")
	public ResultVo<String> queryKibanaPsw() {
		QueryWrapper<SysConfig> queryWrapper = new QueryWrapper<>();
		queryWrapper.eq("conf_key", "kibanaPasswd");
		queryWrapper.last("Limit 1");
		SysConfig config = sysConfigService.getOne(queryWrapper);
		String conJson = null;
		if(config != null) {
			conJson = config.getValJson();
		}
		return ResultVo.ok(conJson);
	}


}
