/*
 * Exposes a token-authenticated third-party API for RPA processes: it pages processes and their
 * versions, deletes a process by id, resolves the run parameters of a released process version,
 * and accepts a packaged .ipkg upload that it publishes at once without approval. Listing, version
 * paging and deletion hand the work to OapiProcessesThreeService, while the parameter and upload
 * endpoints query the Processes and ProcessesVers tables directly through ProcessesService and
 * ProcessesVersService. An upload runs in a fixed order: check the user and role, store the file
 * in a dated temp folder, read its metadata, move and unzip it, then either create a process with
 * its first version or add a new version to an existing process.
 */
package com.calvizo.oapi.oapithree.controller;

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
import com.calvizo.oapi.oapithree.model.OapiIdDelDto;
import com.calvizo.oapi.oapithree.service.OapiProcessesThreeService;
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
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestAttribute;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * Every handler takes the TokenAuthenticateVo request attribute, so a request reaches these
 * methods only once that attribute has been set; fileConfig and log used below come from
 * PageController.
 */
@Api(tags = "第三方流程管理")
@RestController
@RequestMapping(value = "/${apiprefix-oapi-v3}/process")
public class OapiProcessesThreeController extends PageController {

    /**
     * Paging, single-process lookup, version paging and deletion for the OAPI view of processes
     * all go through this service.
     */
    @Autowired
    private OapiProcessesThreeService oapiProcessesService;

    @Autowired
    private ProcessesVersService processesVersService;

    @Autowired
    private ProcessesService processesService;

    @Autowired
    private UserService userService;

    /**
     * Read directly in saveProc to list the menu ids granted to the uploader's role.
     */
    @Resource
    private RoleMenuRefMapper roleMenuRefMapper;

    @Autowired
    private OrgDefService orgDefService;

    /**
     * Paging filters are bound from query parameters into OapiProcVo; any exception is logged and
     * turned into a generic error result instead of being thrown.
     */
    @ResponseBody
    @GetMapping
    @ApiOperation(value = "流程列表", notes = "流程列表")
    public ResultVo<PageResult<OapiProcesses>> pageQuery(@RequestAttribute ApiOAuthSecurityHandler.TokenAuthenticateVo tokenAuthenticate,
                                                         OapiProcVo processesVo) {
        log.info("流程列表分页数据：{}", processesVo);
        try {
            PageResult<OapiProcesses> result =  oapiProcessesService.pageQuery(processesVo);
            return ResultVo.ok(result);
        } catch (Exception e) {
            log.error(e);
            return ResultVo.error();
        }
    }

    /**
     * The version query is narrowed to the process's code and organisation, both read from the
     * stored process row rather than from the request.
     */
    @ResponseBody
    @GetMapping("version")
    @ApiOperation(value = "流程版本列表", notes = "流程版本列表")
    public ResultVo<PageResult<ProcVerInfo>> getProcessesVersList(@RequestAttribute ApiOAuthSecurityHandler.TokenAuthenticateVo tokenAuthenticate,
                                                                  @ApiParam(value = "流程ID", required = true) @RequestParam Long procId,
                                                                  OapiPage page) {
        PageResult<ProcVerInfo> result = new PageResult<>();
        try {
            OapiProcessesVers procVer = new OapiProcessesVers();
            // When procId is null the OapiProcessesVers filter stays empty and is passed to
            // versionPageData without code or organisation.
            if(null != procId) {
                OapiProcesses oapiProcesses = oapiProcessesService.getById(procId);
                if(null == oapiProcesses){
                    return ResultVo.error(ResultStatus.EXT_PROCESS_NOT_FIND);
                }
                procVer.setProcCode(oapiProcesses.getProcCode());
                String orgCodePro = oapiProcesses.getOrgCode();
                // A process with no organisation code is rejected before paging, so version paging
                // never runs for such a row.
                if(StringUtils.isEmpty(orgCodePro)){
                    return ResultVo.error(ResultStatus.ORG_IS_EXIT);
                }
                procVer.setOrgCode(orgCodePro);
            }
            // Page number and size are taken as given from OapiPage.
            result = oapiProcessesService.versionPageData(procVer, page.getPage(), page.getSize());
            return ResultVo.ok(result);
        } catch (Exception e) {
            log.error(e);
            return ResultVo.error();
        }
    }

    /**
     * The result of deleteProcess is not inspected, so the reply is ok whenever it returns without
     * throwing; a null id is rejected before any service call.
     */
    @PostMapping("del")
    @ApiOperation(value = "流程删除", notes = "流程删除")
    public ResultVo<PageResult<String>> del(@RequestAttribute ApiOAuthSecurityHandler.TokenAuthenticateVo tokenAuthenticate,
                                            @RequestBody OapiIdDelDto oapiIdDelDto) {
        Long id = oapiIdDelDto.getId();
        if (id == null) {
            return ResultVo.error(ResultStatus.NULL_PARAM);
        }
        oapiProcessesService.deleteProcess(id);
        return ResultVo.ok();
    }

    /**
     * Unlike the paging endpoints, failures here are thrown as ISearchException instead of
     * returned as a ResultVo, and a blank procVer is filled in on the request object before the
     * parameters are read.
     */
    @PostMapping("params")
    @ApiOperation(value = "获取参数", notes = "获取参数")
    public ResultVo<Object> params(@RequestAttribute ApiOAuthSecurityHandler.TokenAuthenticateVo tokenAuthenticate,
                                              @RequestBody OapiParamsVo oapiParamsVo) throws Exception {

        if (StringUtils.isBlank(oapiParamsVo.getProcCode())) {
            throw new ISearchException(ResultStatus.NULL_PARAM);
        }

        // 校验流程标识
        QueryWrapper<Processes> queryWrapperProc = new QueryWrapper<>();
        // If several processes share the code, only the first row returned is used.
        queryWrapperProc.eq("PROC_CODE", oapiParamsVo.getProcCode());
        List<Processes> listProc = processesService.list(queryWrapperProc);
        if (listProc.isEmpty()) {
            throw new ISearchException(ResultStatus.EXT_PROCESS_NOT_FIND);
        }
        Processes proc = listProc.get(0);
        // 流转版本是否存在
        if (StringUtils.isBlank(oapiParamsVo.getProcVer()) ) { // 取最大的已发布版本
            // Only versions whose WORK_STATUS is exactly "release" take part in the automatic
            // choice.
            QueryWrapper<ProcessesVers> queryWrapperVers = new QueryWrapper<>();
            queryWrapperVers.eq("PROC_CODE", oapiParamsVo.getProcCode());
            queryWrapperVers.eq("WORK_STATUS", "release");
            List<ProcessesVers> listVers = processesVersService.list(queryWrapperVers);
            if (!CollectionUtils.isNotEmpty(listVers)) {
                throw new ISearchException(ResultStatus.PROC_NOT_RELEASE);
            }
            // The order that ProcVerComparator imposes decides which version is picked: the
            // element at index 0 after sorting becomes the requested version.
            Collections.sort(listVers, new ProcVerComparator());
            // 最大的已发布版本
            ProcessesVers vers = listVers.get(0);
            oapiParamsVo.setProcVer(vers.getProcVer());
        }else { // 指定版本 校验版本信息
            QueryWrapper<ProcessesVers> queryWrapperVers = new QueryWrapper<>();
            queryWrapperVers.eq("PROC_CODE", oapiParamsVo.getProcCode());
            queryWrapperVers.eq("PROC_VER", oapiParamsVo.getProcVer());
            List<ProcessesVers> vers = processesVersService.list(queryWrapperVers);
            // For an explicit version only the first matching row is checked, and it must have
            // status "release" or the call fails with PROCVER_NOT_RELEASE.
            if (vers.isEmpty()) {
                throw new ISearchException(ResultStatus.PROC_IS_NULL);
            }
            // 流程版本是否已发布
            if (!vers.get(0).getWorkStatus().equals("release")) {
                throw new ISearchException(ResultStatus.PROCVER_NOT_RELEASE);
            }
        }

        boolean oapiUse = true;
        // The true flag marks the call as coming from the open API; the object returned by params
        // is passed back unchanged.
        Object obj = processesService.params(oapiParamsVo.getProcCode(), oapiParamsVo.getProcVer(), oapiUse);

        return ResultVo.ok(obj);
    }

    /**
     * Form fields and the multipart file are bound into ProcUploadVo; checks on the file, user id
     * and user existence return error results before anything is written to disk.
     */
    @PostMapping("upload")
    @ApiOperation(value = "上传发布流程（无审批，发布即可使用）", notes = "上传发布流程（无审批，发布即可使用）")
    public ResultVo<PageResult<String>> saveProc(@RequestAttribute ApiOAuthSecurityHandler.TokenAuthenticateVo tokenAuthenticate,
                                                 ProcUploadVo uploadVo) throws Exception {
        // 流程文件是否为空
        MultipartFile procFile = uploadVo.getProcFile();
        if (procFile == null) {
            return ResultVo.error(ResultStatus.PROC_FILE_NOTNULL);
        }
        // 用户Id是否为空
        if(null == uploadVo.getUserId()){
            return ResultVo.error(ResultStatus.USER_ID_NOT_NULL);
        }
        // 用户是否存在
        User user = userService.getById(uploadVo.getUserId());
        if(null == user){
            return ResultVo.error(ResultStatus.USER_NOT_EXIT);
        }
        // One timestamp is taken here and reused for every create, modify, publish and status time
        // written by this upload, so the process and version rows carry the same moment.
        Timestamp now = DateUtils.getTimestamp();
        // 开发者权限
        Long roleId = user.getRoleId();
        // A user with no role can never pass the permission check below, so it is refused at once.
        if(null == roleId){
            return ResultVo.error(ResultStatus.AUTHORITY_NOT_FULL);
        }
        QueryWrapper<RoleMenuRef> queryWrapperMenu = new QueryWrapper<>();
        queryWrapperMenu.eq("ROLE_ID", roleId);
        // Only menu ids less than or equal to Menu.ASPPLY_USER are loaded, so the DEVELOPERS and
        // OWNERRS checks below can match only when those ids fall inside that bound.
        queryWrapperMenu.le("MENU_ID", Menu.ASPPLY_USER);
        List<RoleMenuRef> refList = roleMenuRefMapper.selectList(queryWrapperMenu);
        List<Long> idenIdList = new ArrayList<>();
        for (RoleMenuRef ref : refList) {
            idenIdList.add(ref.getMenuId());
        }
        // Upload needs both the developer and the owner menu on the same role; having only one of
        // them ends in AUTHORITY_NOT_FULL.
        if(idenIdList.contains(Menu.DEVELOPERS) && idenIdList.contains(Menu.OWNERRS)){
            // 所属机构
			QueryWrapper<OrgDef> defWrapper=new QueryWrapper<OrgDef>();
			defWrapper.eq("ORG_CODE", user.getOrgCode());
			// The organisation row supplies only its current name, copied into the process and
			// version records as CurOrgName.
			defWrapper.last("Limit 1");
			OrgDef orgDef=orgDefService.getOne(defWrapper);
            // 流程校验
            String fileName = procFile.getOriginalFilename();
            // The suffix check is case-sensitive, so a name ending in ".IPKG" is rejected.
            if (!fileName.endsWith(".ipkg")) {
                return ResultVo.error(ResultStatus.PROC_FILE_IPKG);
            }
            String dateDir = DateUtils.formatDate(new Date(), "yyyyMMdd");
            // The ipkg root path is joined straight to "temp" with no separator, so it must
            // already end with one; uploads land in a per-day subfolder named in yyyyMMdd form.
            String tmpDirPath = fileConfig.getIpkgPath() + "temp" + File.separator + dateDir;
            File tmpDir = new File(tmpDirPath);
            if (!tmpDir.exists()) {
                tmpDir.mkdirs();
            }
            File file = null;
            try {
                // 临时文件
                String procFileName = "P" + ISearchUtils.uuid();
                // The same "P" plus ISearchUtils.uuid() name serves as the temp file, the final
                // ipkg name and, without its suffix, the unzip folder, so all three stay linked by
                // one generated name.
                String procFiles = tmpDirPath + File.separator + procFileName + ".ipkg";
                file = new File(procFiles);
                procFile.transferTo(file);

                // The package metadata map supplies proCode, proDesc, proVersion, proStudio,
                // operatingSystem and the flow statistics used below.
                Map<String, Object> map = processesService.readIpkgFile(file);

                // 流程标识 proCode
                String curProcCode = MapUtils.getString(map, "proCode");

                // 流程描述 proDesc
                String procDesc = MapUtils.getString(map, "proDesc");

                // 流程版本 proVersion
                String proVersion = MapUtils.getString(map, "proVersion");

                // 流程studio版本 proStudio
                String studioVer = MapUtils.getString(map, "proStudio");

                // A studio version whose client series parses as "RPAUN" is refused; because this
                // return is inside the try, the finally block still removes the temp file.
                if ("RPAUN".equals(ClientVerUtils.parseClientSeries(studioVer))) { // 客户端系列无法识别时提示无法解析
                    return ResultVo.error(ResultStatus.EXT_IPKG_NOT_SUP_NOT_KNOW);
                }

                // Descriptions are limited to 254 characters; a blank or missing description
                // passes this check.
                if(StringUtils.isNotBlank(procDesc) && procDesc.length()>254){
                    return ResultVo.error(ResultStatus.RPOC_DESC_ISLONG);
                }

                // The target sits directly under the ipkg root with the generated name, so an
                // existing file of that name is deleted first to let renameTo succeed.
                File targetIpkgFile = new File(fileConfig.getIpkgPath() + file.getName());
                if (file.exists()) {
                    if (targetIpkgFile.exists()) {
                        targetIpkgFile.delete();
                    }
                    // A failed move throws, and the outer catch turns it into a generic error
                    // while finally deletes the temp file.
                    if (!file.renameTo(targetIpkgFile)) {
                        log.error("ipkg文件处理异常！");
                        throw new ISearchException(ResultStatus.IPKG_FILE_ERROR);
                    }
                    log.info("该ipkg已经移动到正式目录！");

                    // 解压文件
                    processesService.unzipFile(fileConfig.getIpkgPath() + file.getName(),
                            fileConfig.getIpkgDirPath() + file.getName().substring(0, file.getName().lastIndexOf(".")));
                }

                Processes proc = null;
                QueryWrapper<Processes> queryWrapperPro = new QueryWrapper<>();
                queryWrapperPro.eq("PROC_CODE", curProcCode);
                // The process code read from the package, not any request field, decides whether
                // this upload creates a process or adds a version.
                List<Processes> listPro = processesService.list(queryWrapperPro);
                // 原有流程操作系统
                Processes osOldProcess = null;
                // For an existing process the stored row doubles as osOldProcess, letting
                // setOperatingSystem compare the new package against it; for a new process
                // osOldProcess stays null.
                if (CollectionUtils.isNotEmpty(listPro)) {
                    proc = listPro.get(0);
                    osOldProcess = listPro.get(0);
                    // 同一ipkg的studio版本不能变
                    if(!studioVer.equals(proc.getStudioVer())){
                        return ResultVo.error(ResultStatus.PROC_STUDIO_VER_ERR_SE);
                    }
                } else {
                    proc = new Processes();
                }

                // A process loaded from the table carries an id, so a null id here means the new
                // Processes object built above.
                if (proc.getId() == null) { // 新增流程
                    String procIcon = null;
                    // 图标处理
                    File iconDir = new File(fileConfig.getIconPngPath());
                    File[] listFile = iconDir.listFiles();
                    if (listFile != null && listFile.length > 0) {
                        long iconCount = listFile.length;
                        // Math.random() is in [0, 1), so the index always lies between 0 and
                        // length minus 1; with 5 icon files a draw of 0.73 gives 3.65 and index 3.
                        int iconIndex = (int) (Math.random() * iconCount + 0); // 从0开始
                        if (iconIndex >= 0) {
                            String path = listFile[iconIndex].getPath();
                            // If the drawn file does not end in ".png", procIcon stays null and
                            // the process is saved without an icon.
                            if (path.endsWith(".png")) {
                                String random = UUID.randomUUID().toString().replaceAll("-", "");
                                String last = path.substring(path.lastIndexOf("/") + 1);
                                File fileIcon = new File(fileConfig.getIconPngPath() + last);
                                try {
                                    // The picked icon is copied under a new 32-character hex name
                                    // (a UUID with its dashes removed), so every process gets its
                                    // own icon file; a failed copy falls back to the default icon
                                    // name.
                                    FileUtils.copyFile(fileIcon, new File(fileConfig.getIconImagePath() + random + ".png"));
                                    procIcon = random + ".png";
                                } catch (IOException e) {
                                    log.debug(e);
                                    procIcon = "default_proc_inc.png";
                                }
                            }
                        } else {
                            procIcon = "default_proc_inc.png";
                        }
                    } else {
                        procIcon = "default_proc_inc.png";
                    }
                    // A new process takes its code as its display name, the uploading user as
                    // developer and owner, and is stored straight away as released.
                    proc.setProcCode(curProcCode);
                    proc.setProcName(curProcCode);
                    proc.setStudioVer(studioVer);
                    proc.setClientSeries(ClientVerUtils.parseClientSeries(studioVer));
                    proc.setProcVer(proVersion);
                    proc.setDeveloperUser(user.getUserName());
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

                    // In this branch an ISearchException from setOperatingSystem is not caught
                    // separately, so it reaches the outer catch and yields a generic error.
                    ProcessUtils.setOperatingSystem(osOldProcess, proc, MapUtils.getInteger(map, "operatingSystem"));

                    // Flow statistics are built before the process is saved and are written to the
                    // version row only when not blank.
                    String fl = ProcessUtils.getFlowsStr(map.get("flows"), map.get("totalFlowsCount"), map.get("totalNodesCount"));
                    processesService.save(proc);

                    // The first version row repeats the process's code, version, file and
                    // ownership fields so both tables describe the same package.
                    ProcessesVers dbProcessVer = new ProcessesVers();
                    dbProcessVer.setProcCode(curProcCode);
                    dbProcessVer.setProcName(curProcCode);
                    dbProcessVer.setProcVer(proVersion);
                    dbProcessVer.setProcDesc(procDesc);
                    dbProcessVer.setDeveloperUser(user.getUserName());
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

                    if(StringUtils.isNotBlank(fl)){
                        dbProcessVer.setStatis(fl);
                    }

                    processesVersService.save(dbProcessVer);
                } else {
                    // Only the user recorded as developer of the existing process may add versions
                    // to it, matched by user name.
                    if (!user.getUserName().equals(proc.getDeveloperUser())) {
                        return ResultVo.error(ResultStatus.PROCVERS_IN);
                    }
                    // 当前版本是否已经存在
                    QueryWrapper<ProcessesVers> queryVerWrapper = new QueryWrapper<>();
                    queryVerWrapper.eq("PROC_CODE", curProcCode);
                    queryVerWrapper.eq("PROC_VER", proVersion);
                    // Reuploading an existing code and version pair is refused rather than
                    // overwriting it.
                    long verCount = processesVersService.count(queryVerWrapper);
                    if(verCount>0){
                        return ResultVo.error(ResultStatus.PROCVERS_IS_EXSIT);
                    }
                    // 不存在则新增新的流程版本
                    ProcessesVers dbProcessVer = new ProcessesVers();
                    dbProcessVer.setProcCode(curProcCode);
                    dbProcessVer.setProcName(proc.getProcName());
                    // The studio version was already checked equal to the stored one, so this
                    // assignment and the parsed client series keep the stored values.
                    proc.setStudioVer(studioVer); // 流程studio版本
                    proc.setClientSeries(ClientVerUtils.parseClientSeries(studioVer)); // 客户端系列
                    dbProcessVer.setProcVer(proVersion);
                    dbProcessVer.setProcDesc(procDesc);
                    dbProcessVer.setDeveloperUser(user.getUserName());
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

                    // 当前版本操作系统控制
                    try {
                        // Here an operating-system conflict is returned as an error carrying the
                        // exception's message instead of the generic error.
                        ProcessUtils.setOperatingSystem(osOldProcess, proc, MapUtils.getInteger(map, "operatingSystem"));
                    } catch (ISearchException e) {
                        return ResultVo.error(e.getMessage());
                    }

                    // Unlike the new-process branch, the statistics string is set on the version
                    // row even when blank.
                    String fl = ProcessUtils.getFlowsStr(map.get("flows"), map.get("totalFlowsCount"), map.get("totalNodesCount"));
                    dbProcessVer.setStatis(fl);

                    // The version row is saved before the process row is updated, so the process
                    // then points at a version that already exists.
                    processesVersService.save(dbProcessVer);

                    proc.setProcDesc(procDesc);
                    proc.setProcVer(proVersion);
                    proc.setStatusCtime(now);
                    proc.setModifyTime(now);
                    proc.setWorkStatus(ProcessesStatus.RELEASE.getCode());
                    // The process takes over the new version's number, description and released
                    // status, making the newest upload its current version.
                    processesService.updateById(proc);
                }
            } catch (Exception e) {
                // Any other failure in reading, moving, unzipping or saving is logged as a warning
                // and answered with a generic error.
                log.warn(e);
                return ResultVo.error();
            } finally {
                // After a successful move the temp path no longer exists, so this delete only has
                // effect when processing stopped before the rename.
                if(null!=file){
                    file.delete();
                }
            }
        }else{
            // Reached when the role lacks either required menu; nothing has been written to disk
            // at this point.
            return ResultVo.error(ResultStatus.AUTHORITY_NOT_FULL);
        }
        // Both the new-process and new-version branches fall through to this success result.
        return ResultVo.ok();
    }
}
