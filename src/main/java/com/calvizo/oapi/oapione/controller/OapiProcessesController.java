/*
 * Exposes REST endpoints that let outside callers list processes and their versions, delete a
 * process, read a released version's parameters, and upload an .ipkg package that is published at
 * once without approval. Every handler takes the token authentication object as a request
 * attribute, which Spring requires to be present before the method runs. Listing and deletion go
 * through OapiProcessesService, while parameter lookup and upload query ProcessesService and
 * ProcessesVersService directly. Upload runs in a fixed order: user and role-menu checks, writing
 * the file to a dated temp folder, reading its metadata, moving and unzipping it, then writing the
 * process and version rows.
 */
package com.calvizo.oapi.oapione.controller;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.calvizo.common.ResultStatus;
import com.calvizo.common.ResultVo;
import com.calvizo.common.base.controller.PageController;
import com.calvizo.common.base.query.PageResult;
import com.calvizo.common.exception.ISearchException;
import com.calvizo.common.interceptor.security.ApiOAuthSecurityHandler;
import com.calvizo.common.util.DateUtils;
import com.calvizo.common.util.ISearchUtils;
import com.calvizo.oapi.oapione.model.OapiProcesses;
import com.calvizo.oapi.oapione.model.OapiProcessesVers;
import com.calvizo.oapi.oapione.model.vo.OapiPage;
import com.calvizo.oapi.oapione.model.vo.OapiParamsVo;
import com.calvizo.oapi.oapione.model.vo.OapiProcVo;
import com.calvizo.oapi.oapione.model.vo.ProcUploadVo;
import com.calvizo.oapi.oapione.model.vo.ProcVerInfo;
import com.calvizo.oapi.oapione.service.OapiProcessesService;
import com.calvizo.rpa.enums.ProcessesStatus;
import com.calvizo.rpa.model.Processes;
import com.calvizo.rpa.model.ProcessesVers;
import com.calvizo.rpa.service.ProcessesService;
import com.calvizo.rpa.service.ProcessesVersService;
import com.calvizo.rpa.utils.ClientVerUtils;
import com.calvizo.rpa.utils.ProcVerComparator;
import com.calvizo.rpa.utils.ProcessUtils;
import com.calvizo.sauth.mapper.RoleMenuRefMapper;
import com.calvizo.sauth.model.Menu;
import com.calvizo.sauth.model.OrgDef;
import com.calvizo.sauth.model.RoleMenuRef;
import com.calvizo.sauth.model.User;
import com.calvizo.sauth.service.OrgDefService;
import com.calvizo.sauth.service.UserService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.io.File;
import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestAttribute;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * <p>
 * 流程集合 前端控制器
 * </p>
 */
@Api(tags={"第三方流程管理"})
@RestController
@RequestMapping("/${apiprefix-oapi}/process")
public class OapiProcessesController extends PageController {
	
	// Backs listing, version paging and deletion for the external API views.
	@Autowired
	private OapiProcessesService oapiProcessesService;
	
	@Autowired
	private ProcessesVersService processesVersService;
	
	@Autowired
	private ProcessesService processesService;
	
	@Autowired
	private UserService userService;
	
	// Read only by the upload handler, to check the menus granted to the uploading user's role.
	@Resource
    private RoleMenuRefMapper roleMenuRefMapper;
	
	// Supplies the organisation whose current name is copied onto uploaded process and version
	// rows.
	@Autowired
	private OrgDefService orgDefService;
	
	// Returns one page of processes filtered by the bound query object; any exception is logged
	// and returned as a generic error result instead of being thrown.
	@GetMapping
	@ApiOperation(value = "流程列表", notes = "流程列表")
	public ResultVo<PageResult<OapiProcesses>> pageQuery(@RequestAttribute ApiOAuthSecurityHandler.TokenAuthenticateVo tokenAuthenticate,
			OapiProcVo processesVo) {
		log.info("流程列表分页数据：{}", processesVo);
		try {
			PageResult<OapiProcesses> result = oapiProcessesService.pageQuery(processesVo);
			return ResultVo.ok(result);
		} catch (Exception e) {
			log.warn(e);
			return ResultVo.error();
		}

	}

	// Pages the versions of one process by matching its code and organisation rather than its id.
	// procId is optional at binding, but a missing one yields NULL_PARAM; an unknown id, the
	// unknown client series or an empty organisation code each return an error before any version
	// query runs.
	@GetMapping("/version")
	@ApiOperation(value = "流程版本列表", notes = "流程版本列表")
	public ResultVo<PageResult<ProcVerInfo>> getProcessesVersList(@RequestAttribute ApiOAuthSecurityHandler.TokenAuthenticateVo tokenAuthenticate,
			@ApiParam("流程ID")@RequestParam(required = false) Long procId,OapiPage page) {
		
		PageResult<ProcVerInfo> result = new PageResult<ProcVerInfo>();
		try {
			OapiProcessesVers procVer = new OapiProcessesVers();

			if (null != procId) {

				OapiProcesses oapiProcesses = oapiProcessesService.getById(procId);
				if (null == oapiProcesses) {
					return ResultVo.error(ResultStatus.EXT_PROCESS_NOT_FIND);
				}
				// The code's own comment marks this series as unknown, and such processes cannot
				// be versioned here; the empty result page is returned with the error status.
				if("RPAUN".equals(oapiProcesses.getClientSeries())) {// 流程为未知
					return ResultVo.error(ResultStatus.EXT_PROC_VER_NSUP_UNKNOW,result);
				}
				procVer.setProcCode(oapiProcesses.getProcCode());

				String orgCodePro = oapiProcesses.getOrgCode();
				if (StringUtils.isEmpty(orgCodePro)) {
					return ResultVo.error(ResultStatus.ORG_IS_EXIT);
				}
				procVer.setOrgCode(orgCodePro);

				// Version rows are matched on the stored process's code plus its organisation
				// code, and the paging values come from the request.
				result = oapiProcessesService.versionPageData(procVer,page.getPage(), page.getSize());
				return ResultVo.ok(result);
			} else {
				return ResultVo.error(ResultStatus.NULL_PARAM);
			}
		} catch (Exception e) {
			log.warn(e);
			return ResultVo.error();
		}
	}
	
	// A null id returns NULL_PARAM without calling the service; otherwise deletion is delegated
	// and success is reported, and any service exception propagates to the caller.
	@DeleteMapping
	@ApiOperation(value = "流程删除", notes = "流程删除")
	public ResultVo<PageResult<String>> del(@RequestAttribute ApiOAuthSecurityHandler.TokenAuthenticateVo tokenAuthenticate,
			@ApiParam(value = "流程id", required = true) @RequestParam(name = "id") Long id) {

		if (id == null) {
			return ResultVo.error(ResultStatus.NULL_PARAM);
		}
		oapiProcessesService.deleteProcess(id);
		return ResultVo.ok();
	}

	// Resolves which version to read and checks that it is released before asking ProcessesService
	// for its parameters. Failures are thrown as ISearchException instead of being wrapped in an
	// error result; the unknown-series case is the exception and returns an error result.
	@PostMapping("/params")
	@ApiOperation(value = "获取参数", notes = "获取参数")
	public ResultVo<Object> params(@RequestAttribute ApiOAuthSecurityHandler.TokenAuthenticateVo tokenAuthenticate,
			OapiParamsVo oapiParamsVo) throws Exception {

		if (StringUtils.isBlank(oapiParamsVo.getProcCode())) {
			throw new ISearchException(ResultStatus.NULL_PARAM);
		}
		
		QueryWrapper<Processes> queryWrapperProc = new QueryWrapper<Processes>();
		queryWrapperProc.eq("PROC_CODE", oapiParamsVo.getProcCode());
		List<Processes> listProc = processesService.list(queryWrapperProc);
		if(listProc.isEmpty()) {
			throw new ISearchException(ResultStatus.EXT_PROCESS_NOT_FIND);
		}
		
		// When several rows share the code, only the first one is checked.
		Processes proc = listProc.get(0);
		
		// 未知流程无法获取流程参数
		if("RPAUN".equals(proc.getClientSeries())) {
			return ResultVo.error(ResultStatus.EXT_PROC_PARAM_NSUP_UNKNOW);
		}
		
		// With no version given, the version used is the first released one in ProcVerComparator
		// order. It is written back into the request object so the later parameter call reads it,
		// and having no released version at all gives PROC_NOT_RELEASE.
		if (StringUtils.isBlank(oapiParamsVo.getProcVer())) {
			QueryWrapper<ProcessesVers> queryWrapperVers = new QueryWrapper<ProcessesVers>();
			queryWrapperVers.eq("PROC_CODE", oapiParamsVo.getProcCode());
			queryWrapperVers.eq("WORK_STATUS", "release");
			List<ProcessesVers> listVers = processesVersService.list(queryWrapperVers);
			if(CollectionUtils.isNotEmpty(listVers)) {
				// 根据版本进行倒序
				Collections.sort(listVers, new ProcVerComparator());
				ProcessesVers vers = listVers.get(0);
				oapiParamsVo.setProcVer(vers.getProcVer());	
			}else {
				// 制定流程版本未发布，无法使用
				throw new ISearchException(ResultStatus.PROC_NOT_RELEASE);
			}
		}else {
			// An explicit version must exist, and the first matching row must have WORK_STATUS
			// release, so unreleased versions cannot be read through this endpoint.
			QueryWrapper<ProcessesVers> queryWrapperVers = new QueryWrapper<ProcessesVers>();
			queryWrapperVers.eq("PROC_CODE", oapiParamsVo.getProcCode());
			queryWrapperVers.eq("PROC_VER", oapiParamsVo.getProcVer());
			List<ProcessesVers> vers = processesVersService.list(queryWrapperVers);
			if(vers.isEmpty()) {
				// 流程版本为空
				throw new ISearchException(ResultStatus.PROC_IS_NULL);
			}else {
				String workStatus = vers.get(0).getWorkStatus();
				if(!workStatus.equals("release")) {
					// 流程版本未发布
					throw new ISearchException(ResultStatus.PROCVER_NOT_RELEASE);
				}
			}
		}
		// Passed as true on this external path; what it changes is decided inside
		// ProcessesService.params.
		boolean oapiUse = true;
		Object obj = processesService.params(oapiParamsVo.getProcCode(), oapiParamsVo.getProcVer(),oapiUse);
		return ResultVo.ok(obj);
	}
	
	// Publishes an uploaded package directly. A new process code creates both a process row and a
	// released version row; an existing code adds a released version row and refreshes the process
	// row. Checks before the file is written return specific error results, and exceptions after
	// that are logged and returned as a generic error.
	@PostMapping("upload")
	@ApiOperation(value = "上传发布流程（无审批，发布即可使用）", notes = "上传发布流程（无审批，发布即可使用）")
	public ResultVo<PageResult<String>> saveProc(@RequestAttribute ApiOAuthSecurityHandler.TokenAuthenticateVo tokenAuthenticate,
			ProcUploadVo uploadVo) throws Exception{
		MultipartFile procFile = uploadVo.getProcFile();
		
		if(procFile==null) {
			// 上传流程文件不能为空
			return ResultVo.error(ResultStatus.PROC_FILE_NOTNULL);
		}
		if(null== uploadVo.getUserId()) {
			// 用户ID不能为空
			return ResultVo.error(ResultStatus.USER_ID_NOT_NULL);
		}
		
		User user = userService.getById(uploadVo.getUserId());
		if(null== user) {
			return ResultVo.error(ResultStatus.USER_NOT_EXIT);
		}

		Timestamp now = DateUtils.getTimestamp();
		
		// 判断上传用户是否具有上传功能
		Long roleId = user.getRoleId();
		// A user without a role cannot hold the menu grants checked below.
		if(null== roleId) {
			return ResultVo.error(ResultStatus.AUTHORITY_NOT_FULL);
		}
		// 权限
		QueryWrapper<RoleMenuRef> queryWrapperMenu = new QueryWrapper<RoleMenuRef>();
		queryWrapperMenu.eq("ROLE_ID", roleId);
		// Only menu refs with ids up to Menu.ASPPLY_USER are loaded, so the two required menu ids
		// are found only if they fall within that bound.
		queryWrapperMenu.le("MENU_ID", Menu.ASPPLY_USER);

		List<RoleMenuRef> refList = roleMenuRefMapper.selectList(queryWrapperMenu);

		List<Long> idenIdList = new ArrayList<>();
		for (RoleMenuRef ref : refList) {
			idenIdList.add(ref.getMenuId());
		}
		// The role must hold both the DEVELOPERS and OWNERRS menu ids; holding either one alone is
		// rejected.
		if(!(idenIdList.contains(Menu.DEVELOPERS) && idenIdList.contains(Menu.OWNERRS))) {
			// 权限不足。
			return ResultVo.error(ResultStatus.AUTHORITY_NOT_FULL);
		}else{
			QueryWrapper<OrgDef> defWrapper = new QueryWrapper<>();
			defWrapper.eq("ORG_CODE", user.getOrgCode());
			// The organisation is looked up by the user's organisation code, and its current name
			// is later copied onto the process and version rows.
			OrgDef orgDef = orgDefService.getOne(defWrapper);
			
			// 判断文件是否后缀为.ipkg
			String fileName = procFile.getOriginalFilename();
			// Only the client-supplied original file name is checked, and only the .ipkg suffix is
			// accepted.
			if(!fileName.endsWith(".ipkg")) {
				// 上传的流程文件格式不是.ipkg
				return ResultVo.error(ResultStatus.PROC_FILE_IPKG);
			}
			
			// 上传文件临时目录，系统后台处理完成需删除
			String dateDir = DateUtils.formatDate(new Date(), "yyyyMMdd");
			// Temp files go into a per-day subfolder named in yyyyMMdd form under the ipkg path's
			// temp folder, which is created when absent.
			String tmpDirPath = fileConfig.getIpkgPath() + "temp" + File.separator + dateDir;
			File tmpDir = new File(tmpDirPath);
			if(!tmpDir.exists()) {
				tmpDir.mkdirs();
			}
				
			File file = null;
			try {
				// The stored name is P followed by a generated id, independent of the uploaded
				// name, and the same name is recorded as the process file on the rows written
				// below.
				String procFileName = "P" + ISearchUtils.uuid();
				String procFiles = tmpDirPath + File.separator + procFileName  +".ipkg";
				file = new File(procFiles);
				procFile.transferTo(file);
				// 解析页面传入的流程包，获取需要的信息
				Map<String, Object> map = processesService.readIpkgFile(file);
				
				// 临时目录下的文件 ipkg 当前处理流程的版本信息 
				String curProcCode = MapUtils.getString(map, "proCode");	// 当前流程包中流程ID
				// The metadata map read from the package gives the code, description, version and
				// designer version. The designer version decides the client series, packages of
				// the unknown series are refused, and descriptions longer than 254 characters are
				// rejected.
				String procDesc = MapUtils.getString(map, "proDesc");	// 流程描述
				String proVersion = MapUtils.getString(map, "proVersion");	// 流程版本
				String studioVer = MapUtils.getString(map, "proStudio");   // 设计器版本
				// 初期，未知流程包不做处理
				if("RPAUN".equals(ClientVerUtils.parseClientSeries(studioVer))) {
					return ResultVo.error(ResultStatus.EXT_IPKG_NOT_SUP_NOT_KNOW);
				}
				// 流程描述限制为254字符
				if(StringUtils.isNotBlank(procDesc) && procDesc.length()>254) {
					// 流程描述过长，不允许保存
					return ResultVo.error(ResultStatus.RPOC_DESC_ISLONG);
				}
				
				// 移动.ipkg到指定位置，并进行解压
				// 临时文件存在则移动到正式目录，正式目录下的同名文件先删除
				File targetIpkgFile = new File(fileConfig.getIpkgPath() + file.getName());
				// The temp file is moved to the ipkg root under the same name, replacing any
				// existing file, then unzipped into a folder named without the extension
				// (P123.ipkg unpacks into directory P123 under the ipkg directory path). A failed
				// rename aborts with IPKG_FILE_ERROR.
				if(file.exists()) {
					if(targetIpkgFile.exists()) {
						targetIpkgFile.delete();
					}
					// 从临时文件夹移动到正式目录
					if(file.renameTo(targetIpkgFile)){
						log.info("该ipkg已经移动到正式目录！");
					}else {
						log.warn("ipkg文件处理异常！");
						throw new ISearchException(ResultStatus.IPKG_FILE_ERROR);
					}
					// 解压 ipkg 文件
					processesService.unzipFile(fileConfig.getIpkgPath() + file.getName(), fileConfig.getIpkgDirPath() + file.getName().substring(0, file.getName().lastIndexOf("."))) ;
				}
				
				// The first row with the package's code decides the branch: none means a new
				// process, otherwise that row is updated and is also passed as the previous state
				// to the operating-system step.
				Processes proc = null;	// 库中流程
				QueryWrapper<Processes> queryWrapperPro = new QueryWrapper<Processes>();
				queryWrapperPro.eq("PROC_CODE", curProcCode);
				List<Processes> listPro = processesService.list(queryWrapperPro);
						
				Processes osOldProcess =null;
				
				if(null==listPro || listPro.isEmpty()) {
					proc = new Processes();
				}else {
					proc = listPro.get(0);
					osOldProcess =  listPro.get(0);
				}
		
				if(null == proc.getId()) {
					// 新上传流程
					String procIcon = null;
					File files = new File(fileConfig.getIconPngPath());
					File[] listFile = files.listFiles();
					
					// A random template icon is copied under a fresh UUID name so each new process
					// has its own icon file; an empty or unreadable template folder, or a failed
					// copy, falls back to the default icon name.
					if(listFile!=null && listFile.length>0) {
						
						long forte = listFile.length;
						// Math.random() is below 1, so the index runs from 0 to length minus 1;
						// for example, 5 icons give indexes 0 to 4.
						int num = (int) (Math.random()*forte +0);  //随机一个数
						if (num >= 0) { 
							String path = listFile[num].getPath();  //取出文件的路径
							if (path.endsWith(".png")) { 
								// 生成新流程图标，UUid作为文件名，保证每次上传流程，图标名称不一致
								String random = UUID.randomUUID().toString().replaceAll("-", ""); // 作为当前文件在处理端的图片名称
								String last = path.substring(path.lastIndexOf("/") + 1);  //截取到文件名称
								File fileIcon = new File(fileConfig.getIconPngPath()+last);
								try {
									FileUtils.copyFile(fileIcon, new File(fileConfig.getIconImagePath() + random +".png"));
									procIcon = random +".png";
								} catch (IOException e) {
									// 如果复制异常，则直接取默认图标
									log.debug(e);
									procIcon = "default_proc_inc.png";
								}	
							}
						} else {
							// 如未取到，则取默认
							procIcon = "default_proc_inc.png";
						}
					}else {
						procIcon = "default_proc_inc.png";
					}
					
					proc.setProcCode(curProcCode);
					// New external processes take the package's process code as their display
					// name.
					proc.setProcName(curProcCode); // 第三方流程名称，默认以流程包中的主流程ID作为流程名称
					proc.setStudioVer(studioVer);
					proc.setClientSeries(ClientVerUtils.parseClientSeries(studioVer));
					proc.setProcVer(proVersion);		// 当前版本
					proc.setDeveloperUser(user.getUserName());  // 上传用户
					proc.setProcFile(procFileName + ".ipkg");
					proc.setOwberUserId(user.getId());
					proc.setOrgCode(user.getOrgCode());
					proc.setProcDesc(String.valueOf(procDesc));
					proc.setCurOrgName(orgDef.getCurName());
					proc.setOwberUser(user.getUserName());
					proc.setProcIcon(procIcon);
					proc.setIsStartUp(false);
					proc.setIsAssistant(false);
					proc.setCreateTime(now);
					proc.setModifyTime(now);

					proc.setPublishTime(now);
					proc.setStatusCtime(now);

					proc.setWorkStatus(ProcessesStatus.RELEASE.getCode());
					// The operating system comes from the package metadata through ProcessUtils,
					// and the flow and node counts are combined into a summary string that is
					// stored on the version row.
					ProcessUtils.setOperatingSystem(osOldProcess,proc,MapUtils.getInteger(map, "operatingSystem"));
					String fl = ProcessUtils.getFlowsStr(map.get("flows"),map.get("totalFlowsCount"),map.get("totalNodesCount"));
					//保存流程表
					processesService.save(proc);
					
					// 新版本的流程，则新增流程版本对象
					ProcessesVers dbProcessVer= new ProcessesVers();
					// The version row repeats the process fields and is saved after the process
					// row, with the same timestamp and released status.
					dbProcessVer.setProcCode(curProcCode);
					dbProcessVer.setProcName(curProcCode); 		// 流程名称默认保存流程ID作为流程名称 第三方流程包版本区分不显示名称概念
					dbProcessVer.setProcVer(proVersion); 		// 流程版本
					dbProcessVer.setProcDesc(procDesc); 		// 流程描述
					dbProcessVer.setDeveloperUser(user.getUserName()); // 流程开发者
					dbProcessVer.setProcFile(procFileName + ".ipkg");
					dbProcessVer.setFileSize(procFile.getSize());
					dbProcessVer.setOrgCode(user.getOrgCode());
					dbProcessVer.setCurOrgName(orgDef.getCurName());
					dbProcessVer.setOwberUser(user.getUserName());
					dbProcessVer.setOwberUserId(user.getId());
					dbProcessVer.setPublishTime(now);
					dbProcessVer.setStatusCtime(now);
					dbProcessVer.setCreateTime(now);
					dbProcessVer.setModifyTime(now);

					dbProcessVer.setWorkStatus(ProcessesStatus.RELEASE.getCode());
					dbProcessVer.setStatis(fl);
					//保存流程版本表
					processesVersService.save(dbProcessVer);
				}else {
					// 流程在库
					// 验证导入流程编码知否已在库内存在
					if(proc.getDeveloperUser().equals(user.getUserName())) {
						// 验证流程ID已发布版本是否存在
						QueryWrapper<ProcessesVers> queryVerWrapper = new QueryWrapper<ProcessesVers>();
						// Reached only when the uploader is the process's recorded developer;
						// other uploaders get PROCVERS_IN. A code and version pair already stored
						// gives PROCVERS_IS_EXSIT.
						queryVerWrapper.eq("PROC_CODE", curProcCode);
						queryVerWrapper.eq("PROC_VER", proVersion);
						long verCount = processesVersService.count(queryVerWrapper);
						if(verCount>0) {
							// 流程版本已存在
							return ResultVo.error(ResultStatus.PROCVERS_IS_EXSIT);
						}
					}else {
						// 流程编码占用
						return ResultVo.error(ResultStatus.PROCVERS_IN);
					}
					// 新版本的流程，则新增流程版本对象
					ProcessesVers dbProcessVer= new ProcessesVers();
					dbProcessVer.setProcCode(curProcCode);
					dbProcessVer.setProcName(proc.getProcName()); 		// 沿用库中流程的名称
					dbProcessVer.setProcVer(proVersion); 		// 流程版本
					dbProcessVer.setProcDesc(procDesc); 		// 流程描述
					dbProcessVer.setDeveloperUser(user.getUserName()); // 流程开发者
					dbProcessVer.setProcFile(procFileName + ".ipkg");
					dbProcessVer.setFileSize(procFile.getSize());
					dbProcessVer.setOrgCode(user.getOrgCode());
					dbProcessVer.setCurOrgName(orgDef.getCurName());
					dbProcessVer.setOwberUser(user.getUserName());
					dbProcessVer.setOwberUserId(user.getId());
					dbProcessVer.setPublishTime(now);
					dbProcessVer.setStatusCtime(now);
					dbProcessVer.setCreateTime(now);
					dbProcessVer.setModifyTime(now);

					dbProcessVer.setWorkStatus(ProcessesStatus.RELEASE.getCode());
					try {
						// An operating-system conflict raised here is returned with its own
						// message before either row is written, instead of falling through to the
						// generic error.
						ProcessUtils.setOperatingSystem(osOldProcess,proc,MapUtils.getInteger(map, "operatingSystem"));
					}catch (ISearchException e){
						return ResultVo.error(e.getMessage());
					}
					String fl = ProcessUtils.getFlowsStr(map.get("flows"),map.get("totalFlowsCount"),map.get("totalNodesCount"));
					dbProcessVer.setStatis(fl);
					//保存流程版本表
					processesVersService.save(dbProcessVer);
					// 存储流程，同时刷新流程
					proc.setProcDesc(procDesc);
					// The process row is then pointed at the newly uploaded version and marked
					// released.
					proc.setProcVer(proVersion);
					proc.setStatusCtime(now);
					proc.setModifyTime(now);
					proc.setWorkStatus(ProcessesStatus.RELEASE.getCode());
					processesService.updateById(proc);
				}
			}catch(Exception e) {
				log.warn(e);
				return ResultVo.error();
			}finally {
				// After a successful move the temp path no longer exists, so this only removes a
				// temp file left behind by an early return or a failure.
				if(null != file) {
					file.delete();
				}
				
			}
			// Success carries no data.
			return ResultVo.ok();
		}
	}
}
