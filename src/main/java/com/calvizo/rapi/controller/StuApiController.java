/*
 * Serves the designer (studio) client: syncing, publishing and confirming custom component
 * libraries, licence checks, process package import and one-click release, saving studio details,
 * decoding a user header and listing process versions. Every handler except getUserInfoFromToken
 * first resolves the caller from the accesstoken header with findUserInToken and returns an error,
 * or throws, when no user is found. Several handlers then read the caller's CdaAgent rows of type
 * studio, keyed by user name, either to obtain the client series and operating system that scope
 * library queries or to reject users with no studio registered. The real work is delegated to the
 * injected services.
 */
package com.calvizo.rapi.controller;

import cn.hutool.core.codec.Base64;
import cn.hutool.core.collection.CollectionUtil;

import com.alibaba.fastjson.JSON;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.calvizo.common.ResultStatus;
import com.calvizo.common.ResultVo;
import com.calvizo.common.base.controller.PageController;
import com.calvizo.common.base.query.PageResult;
import com.calvizo.common.exception.ISearchException;
import com.calvizo.common.mybatisInterceptor.AuthUtils;
import com.calvizo.config.FileConfig;
import com.calvizo.rapi.model.RpaRobot;
import com.calvizo.rapi.model.RpaRobotVo;
import com.calvizo.rapi.service.RobotApiService;
import com.calvizo.rpa.model.CdaAgent;
import com.calvizo.rpa.model.ProcessesVers;
import com.calvizo.rpa.model.RpaLibrary;
import com.calvizo.rpa.model.RpaStudio;
import com.calvizo.rpa.model.vo.ProcessesVo;
import com.calvizo.rpa.service.CdaAgentService;
import com.calvizo.rpa.service.RpaLibraryService;
import com.calvizo.rpa.service.RpaStudioService;
import com.calvizo.sauth.mapper.RoleMenuRefMapper;
import com.calvizo.sauth.model.Menu;
import com.calvizo.sauth.model.RoleMenuRef;
import com.calvizo.sauth.model.vo.UserDetailsVo;
import com.calvizo.sys.service.LicenseService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@Api(tags = "与设计器交互相关接口")
@RestController
@RequestMapping("/${apiprefix-rapi}/stu")
public class StuApiController extends PageController {

    @Autowired
    private RobotApiService robotApiService;

    @Autowired
    private RpaLibraryService rpaLibraryService;

    @Autowired
    private RpaStudioService rpaStudioService;

    @Autowired
    private LicenseService licenseService;

    /**
     * Queried directly by processUpload to list the identity menus granted to the caller's role.
     */
    @Autowired
    private RoleMenuRefMapper roleMenuRefMapper;

    @Autowired
    private  CdaAgentService cdaAgentService;

    /**
     * Supplies the library base URL that synccom prefixes to each stored library file name.
     */
    @Autowired
    private FileConfig fileConfig;


    /**
     * Returns the libraries matching libCode and libVer for the caller's client series and
     * operating system, one map per library. libCode and libVer are plain request parameters and
     * may be null; how they filter is decided by getRpaLibList.
     */
    @RequestMapping(value = "/synccom", method = {RequestMethod.POST,RequestMethod.GET})
    @ApiOperation(value = "同步自定义组件", notes = "同步自定义组件")
    public ResultVo<List<Map<String, Object>>> synccomLibrary(@RequestHeader("accesstoken") String accesstoken, String libCode , String libVer) {

        UserDetailsVo tokenUser = findUserInToken(accesstoken);
        if(null==tokenUser){
            return ResultVo.error(ResultStatus.TOKEN_NOT_EXITS);
        }
        // Only the first studio agent is used; with none registered, clientSeries stays empty and
        // operatingSystem stays 0, and these defaults still go to the library query.
        List<CdaAgent> cdaAgentList = cdaAgentService.list(new LambdaQueryWrapper<CdaAgent>().eq(CdaAgent::getAgentNo,tokenUser.getUserName()).eq(CdaAgent::getAgentType,"studio"));


        String clientSeries = "";
        Integer operatingSystem = 0;
        if(CollectionUtil.isNotEmpty(cdaAgentList)){
            clientSeries = cdaAgentList.get(0).getClientSeries();
            operatingSystem = cdaAgentList.get(0).getOperatingSystem();
        }
        List<Map<String, Object>> list = new ArrayList<>();
        List<RpaLibrary> libList = robotApiService.getRpaLibList(libCode, libVer,clientSeries,operatingSystem);
        String libPath = fileConfig.getiLibUrl();

        // A null list from the service is treated as no libraries and yields an empty result.
        if(null!=libList){
            for (RpaLibrary rpaLibrary : libList) {
                Map<String, Object> map = new HashMap<>();
                map.put("libCode",rpaLibrary.getLibCode());
                map.put("libVer",rpaLibrary.getLibVer());
                map.put("libSize",rpaLibrary.getLibSize());
                // The URL is plain concatenation, so the base must already end with any separator
                // the file name needs, e.g. base "L/" and file "x" give "L/x".
                map.put("libUrl",libPath+rpaLibrary.getLibFile());
                map.put("proChange",rpaLibrary.getProChange());
                map.put("userName",rpaLibrary.getUserName());
                map.put("libDesc",rpaLibrary.getLibDesc());
                list.add(map);
            }
        }

        return ResultVo.ok(list);
    }

    /**
     * Accepts an uploaded library file with the size the client declares for it, and hands it to
     * uploadIllb only when the two agree.
     */
    @PostMapping("pubcom")
    @ApiOperation(value = "发布自定义组件", notes = "发布自定义组件")
    public ResultVo<?> pubcom(@RequestHeader(value = "accesstoken", required = true) String accesstoken, Integer fileSize , MultipartFile libFile) {

        log.info("发布自定义组件");

        UserDetailsVo userVo = findUserInToken(accesstoken);
        if (null == userVo) {
            return ResultVo.error(ResultStatus.ACCESSTOKEN_INVALID_LOGIN);
        }

        if(null==libFile || libFile.isEmpty()){
            return ResultVo.error(ResultStatus.RPA_LIBRARY_FILE_ISNULL);
        }
        // The declared size must be non-null, non-zero and equal to the received byte count, e.g.
        // fileSize 2048 with a 2048-byte upload passes while 2047 is rejected; fileSize is widened
        // to long for the comparison with getSize.
        if(null==fileSize || fileSize == 0 ||libFile.getSize() !=fileSize.intValue()){
            return ResultVo.error(ResultStatus.RPA_LIBRARY_SIZEERR);
        }

        rpaLibraryService.uploadIllb(libFile,userVo);
        return ResultVo.ok();


    }

    /**
     * Confirms or cancels a published library version through RpaLibraryService.confirm after
     * checking that all three parameters are present, that isCover is yes or no, and that both the
     * library code and the exact version exist for the caller's client series.
     */
    @PostMapping("commitcom")
    @ApiOperation(value = "自定义组件确认取消", notes = "自定义组件确认取消")
    public ResultVo<?> commitcom(@RequestHeader(value = "accesstoken", required = true) String accesstoken,String libCode , String libVer ,String isCover) {

        log.info("自定义组件确认取消：{} ,{},{}", libCode, libVer ,isCover);

        UserDetailsVo userVo = findUserInToken(accesstoken);
        if (null == userVo) {
            return ResultVo.error(ResultStatus.ACCESSTOKEN_INVALID_LOGIN);
        }

        if(StringUtils.isEmpty(libCode)){
            return ResultVo.error(ResultStatus.RPA_LIBRARY_NAME_NULL);
        }

        if(StringUtils.isEmpty(libVer)){
            return ResultVo.error(ResultStatus.RPA_LIBRARY_VERISNULL);
        }

        if(StringUtils.isEmpty(isCover)){
            return ResultVo.error(ResultStatus.RPA_LIBRARY_ISCOVERSNULL);
        }

        // The comparison is case-sensitive, so YES or Yes is rejected.
        if(!"yes".equals(isCover)&& !"no".equals(isCover)){
            return ResultVo.error(ResultStatus.RPA_LIBRARY_ISCOVERS_YESNO);
        }

        // As in synccom, the first studio agent supplies the client series, which is empty when
        // the user has none.
        List<CdaAgent> cdaAgentList = cdaAgentService.list(new LambdaQueryWrapper<CdaAgent>().eq(CdaAgent::getAgentNo,userVo.getUserName()).eq(CdaAgent::getAgentType,"studio"));

        String clientSeries = "";
        if(CollectionUtil.isNotEmpty(cdaAgentList)){
            clientSeries = cdaAgentList.get(0).getClientSeries();
        }
        QueryWrapper<RpaLibrary> queryWrapper = new QueryWrapper<>();
        queryWrapper.eq("LIB_CODE",libCode);
        queryWrapper.eq("CLIENT_SERIES",clientSeries);

        List<RpaLibrary> rpaLibraryList = rpaLibraryService.list(queryWrapper);

        if(rpaLibraryList.isEmpty()){
            return ResultVo.error(ResultStatus.RPA_LIBRARY_ISNULL);
        }

        //判断组件版本
        queryWrapper.eq("LIB_VER",libVer);
        // The same wrapper now also carries the version condition, so code, series and version
        // must all match; querying twice lets an unknown library and an unknown version return
        // different error codes.
        rpaLibraryList = rpaLibraryService.list(queryWrapper);

        if(rpaLibraryList.isEmpty()){
            return ResultVo.error(ResultStatus.PROC_IS_NULL);
        }


        rpaLibraryService.confirm(userVo ,libCode,libVer,isCover,clientSeries);


        return ResultVo.ok();


    }

    /**
     * Runs the token-level licence check with the optional agentVersion parameter and agentUncode
     * header; the return of checkAccessToken is unused, and when it returns normally the fixed
     * RPA_STU_CUSTNO_LIC message is sent.
     */
    @GetMapping("checklic")
    @ApiOperation(value = "设计器许可校验", notes = "设计器许可校验")
    public ResultVo<String> checklic(@RequestHeader(value = "accesstoken", required = true) String accesstoken,
                                    @RequestParam(value = "agentVersion", required = false) String agentVersion,
                                    @RequestHeader(value = "agentUncode", required = false)String agentUncode){

        UserDetailsVo userVo = findUserInToken(accesstoken);
        if (null == userVo) {
            return ResultVo.error(ResultStatus.ACCESSTOKEN_INVALID_LOGIN);
        }
        licenseService.checkAccessToken(userVo ,agentVersion ,agentUncode);
        return ResultVo.ok(ResultStatus.RPA_STU_CUSTNO_LIC.getMsg());
    }

    /**
     * Checks the studio licence for a RpaStudio bound from request parameters. The customer number
     * must be present and equal the token user's name, and the user must hold the DEVELOPERS
     * identity.
     */
    @PostMapping("checklic")
    @ApiOperation(value = "设计器许可校验", notes = "设计器许可校验")
    public ResultVo<?> checklic(@RequestHeader(value = "accesstoken", required = true) String accesstoken, RpaStudio rpaStudio){
        log.info("设计器许可校验：{} ", rpaStudio);

        UserDetailsVo userVo = findUserInToken(accesstoken);
        if (null == userVo) {
            return ResultVo.error(ResultStatus.ACCESSTOKEN_INVALID_LOGIN);
        }

        if(StringUtils.isEmpty(rpaStudio.getCustNo())){
            return ResultVo.error(ResultStatus.RPA_STU_CUSTNO_ISNULL);
        }

        String custNo = rpaStudio.getCustNo();

        if(custNo.equals(userVo.getUserName()) == false){
            return ResultVo.error(ResultStatus.RPA_STU_CUSTNO_ACCESSTOKEN_NO);
        }

        // Unlike the earlier checks, a missing DEVELOPERS identity throws ISearchException instead
        // of returning an error result.
        if(!userVo.hasIden(Menu.DEVELOPERS)){
            throw new ISearchException(ResultStatus.RPA_DEVELOPERS_LOGIN);
        }

        Map<String, Object> map = licenseService.checkStudioLic(userVo,rpaStudio);

        // A non-empty map from checkStudioLic becomes the payload; an empty map is replaced by the
        // fixed licence message.
        if(!map.isEmpty()){
            return ResultVo.ok(map);
        }else{
            return ResultVo.ok(ResultStatus.RPA_STU_CUSTNO_LIC.getMsg());
        }

    }


    /**
     * Imports a process package uploaded from the designer and returns the process id produced by
     * stuProcImport.
     */
    @PostMapping("upproc")
    @ApiOperation(value = "设计器发布流程", notes = "设计器发布流程")
    public ResultVo<?> stuProcImport(@RequestHeader(value = "accesstoken", required = true) String accesstoken, Long fileSize , MultipartFile ipkgFile){

        UserDetailsVo userVo = findUserInToken(accesstoken);
        if (null == userVo) {
            return ResultVo.error(ResultStatus.ACCESSTOKEN_INVALID_LOGIN);
        }
        if(null == ipkgFile || ipkgFile.isEmpty()){
            return ResultVo.error(ResultStatus.IPKG_FILE_ISNULL);
        }

        // Same size rule as pubcom, but fileSize is a Long, so it is compared against the full
        // long byte count; the declared size is also passed on to the import.
        if(null == fileSize || fileSize == 0L || ipkgFile.getSize() != fileSize.longValue()){
            return ResultVo.error(ResultStatus.IPKG_FILE_SIZE_ERROR);
        }


        long procId = rpaStudioService.stuProcImport(ipkgFile,userVo ,fileSize);


        return ResultVo.ok(procId);
    }

    /**
     * One-click release: the caller's role must have both the DEVELOPERS and OWNERRS identity
     * menus, read from the role-menu table, before toRleaseProc receives the file. Only a null
     * check is made on procFile, with no size comparison.
     */
    @PostMapping("processUpload")
    @ApiOperation(value = "上传发布流程（一键发布）", notes = "上传发布流程（一键发布）")
    public ResultVo<?> saveProc(@RequestHeader(value = "accesstoken", required = true) String accesstoken ,MultipartFile procFile) throws Exception{
        UserDetailsVo userVo = findUserInToken(accesstoken);
        if(userVo == null){
            return ResultVo.error(ResultStatus.ACCESSTOKEN_INVALID_LOGIN);
        }
        if(procFile == null) {
            return ResultVo.error(ResultStatus.PROC_FILE_NOTNULL);
        }
        Long roleId = userVo.getRoleId();
        if(null == roleId){
            return ResultVo.error(ResultStatus.AUTHORITY_NOT_FULL);
        }
        QueryWrapper<RoleMenuRef> queryWrapperMenu = new QueryWrapper<>();
        queryWrapperMenu.eq("ROLE_ID",roleId);
        // Only references with MENU_ID at most Menu.ASPPLY_USER are loaded, so identity ids above
        // that bound are never counted.
        queryWrapperMenu.le("MENU_ID", Menu.ASPPLY_USER);
        //查询出身份
        List<RoleMenuRef> refList = roleMenuRefMapper.selectList(queryWrapperMenu);
        List<Long> idenIdList = new ArrayList<>();
        for(RoleMenuRef ref : refList){
            idenIdList.add(ref.getMenuId());
        }
        // Both identities are required; lacking either one returns AUTHORITY_NOT_FULL.
        if(!idenIdList.contains(Menu.DEVELOPERS)||!idenIdList.contains(Menu.OWNERRS)){
            return ResultVo.error(ResultStatus.AUTHORITY_NOT_FULL);
        }
        rpaStudioService.toRleaseProc(userVo,procFile);
        return ResultVo.ok();
    }

    /**
     * Reads the user from the user header itself, Base64-decoded JSON parsed as UserDetailsVo, and
     * copies selected fields into a map; no token or cache lookup is made here.
     */
    @PostMapping("getUserInfoFromToken")
    @ApiOperation(value = "根据token在缓存中获取用户信息", notes = "根据token在缓存中获取用户信息")
    protected ResultVo<?> getUserInfoFromToken(@RequestHeader(value = "user", required = true) String user) {
        String json = Base64.decodeStr(user);
        Object tokenObj = JSON.parseObject(json, UserDetailsVo.class);
        Map<String, Object> userInfoMap = new HashMap<>();
        // instanceof is false for a null parse result, in which case an empty map is returned.
        if (tokenObj instanceof UserDetailsVo) {
            UserDetailsVo userVo = new UserDetailsVo();
            BeanUtils.copyProperties(tokenObj, userVo);
            userInfoMap.put("id",userVo.getId());
            userInfoMap.put("userName",userVo.getUserName());
            userInfoMap.put("userPassword",userVo.getUserPassword());
            userInfoMap.put("userAlias",userVo.getUserAlias());
            userInfoMap.put("roleId",userVo.getRoleId());
            userInfoMap.put("roleName",userVo.getRoleName());
            userInfoMap.put("orgCode",userVo.getOrgCode());
            userInfoMap.put("orgName",userVo.getOrgName());
            userInfoMap.put("loginSource",userVo.getLoginSource());
            userInfoMap.put("idenMenuMap",userVo.getIdenMenuMap());
            userInfoMap.put("idenMenuList",userVo.getIdenMenuList());
            userInfoMap.put("defIdenMenu",userVo.getDefIdenMenu());
            userInfoMap.put("curIdenMenu",userVo.getCurIdenMenu());
        }
        return ResultVo.ok(userInfoMap);
    }

    /**
     * PUT and POST on saveStudio both delegate to realSaveStudio, so either verb behaves the same.
     */
    @PutMapping("saveStudio")
    @ApiOperation(value = "设计器信息保存", notes = "设计器信息保存")
    public ResultVo<RpaRobot> studioSave(@RequestHeader(value = "accesstoken", required = true) String accesstoken, @RequestBody RpaRobotVo rpaRobotVo){
        return realSaveStudio(accesstoken,rpaRobotVo);
    }

    @PostMapping("saveStudio")
    @ApiOperation(value = "设计器信息保存", notes = "设计器信息保存")
    public ResultVo<RpaRobot> postStudioSave(@RequestHeader(value = "accesstoken", required = true) String accesstoken, @RequestBody RpaRobotVo rpaRobotVo){
        return realSaveStudio(accesstoken,rpaRobotVo);
    }

    /**
     * Saves assistant details for the caller's studio agent: requires a token user, a non-empty
     * agentVersion and a registered studio CdaAgent, then returns the RpaRobot produced by
     * saveAssistant.
     */
    private ResultVo<RpaRobot> realSaveStudio(String accesstoken, RpaRobotVo rpaRobotVo) {
        UserDetailsVo userVo = findUserInToken(accesstoken);
        if(null==userVo){
            return ResultVo.error(ResultStatus.TOKEN_NOT_EXITS);
        }

        if(StringUtils.isEmpty(rpaRobotVo.getAgentVersion())){
            return ResultVo.error(ResultStatus.ASSISTANT_VERSION_IS_NULL);
        }



        QueryWrapper<CdaAgent> queryWrapper = new QueryWrapper<>();
        queryWrapper.eq("agent_no",userVo.getUserName());
        queryWrapper.eq("agent_type","studio");
        // The appended limit 1 keeps getOne to a single row when a user has several studio agents;
        // it is raw SQL added to the end of the query.
        queryWrapper.last("limit 1");
        CdaAgent cdaAgent = cdaAgentService.getOne(queryWrapper);

        if(null==cdaAgent){
            return ResultVo.error(ResultStatus.USER_NO_APPLY_STUDIO);
        }

        RpaRobot assistant = cdaAgentService.saveAssistant(cdaAgent,userVo,rpaRobotVo);


        return ResultVo.ok(assistant);
    }


    /**
     * @Description: 获取流程列表
     */
    @PostMapping("/procVerlist")
    @ApiOperation(value = "获取流程列表", notes = "获取流程列表")
    public ResultVo<?> procVerlist(@RequestHeader(value = "accesstoken", required = true) String accesstoken,@RequestBody ProcessesVo processesVo) {

        // Failures are turned into results: ISearchException keeps its result code, any other
        // exception returns its message, and both are logged at warn level.
        try {
            UserDetailsVo userVo = this.findUserInToken(accesstoken);
            if(userVo == null){
                throw new ISearchException(ResultStatus.ACCESSTOKEN_INVALID_LOGIN);
            }

            List<CdaAgent> cdaAgentList = cdaAgentService.list(new LambdaQueryWrapper<CdaAgent>().eq(CdaAgent::getAgentNo,userVo.getUserName()).eq(CdaAgent::getAgentType,"studio"));

            if(CollectionUtils.isEmpty(cdaAgentList)){
                throw new ISearchException(ResultStatus.USER_NO_APPLY_STUDIO);
            }

            // Organisation and user filters are overwritten from the token, so client-sent values
            // for these fields are ignored; developer and owner are reset to empty strings and
            // filled below only for non-managers.
            processesVo.setOrgCode(AuthUtils.parseAuthDept(userVo));
            processesVo.setUserName(userVo.getUserName());
            processesVo.setUserId(userVo.getId());
            processesVo.setDeveloperUser("");
            processesVo.setOwberUser("");

            List<Menu> idenList = userVo.getIdenMenuList();
            // A user with no identity menus at all is refused before any listing is done.
            if(null==idenList||idenList.isEmpty()){
                throw new  ISearchException(ResultStatus.UNAUTHORIZED);
            }

            // isManager becomes true if any identity menu id satisfies Menu.hasManager; the loop
            // does not stop early, which leaves the outcome the same.
            Boolean isManager = false;
            for(Menu idenMenu: idenList){
                if(Menu.hasManager(idenMenu.getId())){
                    isManager =true;
                }
            }

            // A non-manager's listing is narrowed to the user as both developer and owner.
            if(!isManager){
                processesVo.setDeveloperUser(userVo.getUserName());
                processesVo.setOwberUser(userVo.getUserName());
            }

            PageResult<ProcessesVers> result = cdaAgentService.studioProcList(processesVo);
            return ResultVo.ok(result);
        } catch(ISearchException e) {
            logger.warn(e,e.getMsg());
            return ResultVo.error(e.getResultCode());
        } catch(Exception e) {
            logger.warn(e,e.getMessage());
            return ResultVo.error(e.getMessage());
        }
    }
}
