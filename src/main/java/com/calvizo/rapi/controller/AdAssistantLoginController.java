/*
 * Handles a desktop assistant's login through an Active Directory domain, offered under PUT and
 * POST with near-identical bodies. Each request passes a chain of checks: the domain config must
 * exist, AD login must be enabled, a connection test must pass, the name must not belong to a
 * local "sys" user, a free license seat or an existing assistant record must exist, and an
 * already-known AD user must be neither locked nor flagged. Only then is the account checked
 * against the directory, re-read from the user table, given its menus and passed with the matched
 * assistant record to cdaAgentService.saveAssistant. Both catch blocks turn any exception into one
 * generic error result.
 */
package com.calvizo.rapi.controller;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.calvizo.common.ResultStatus;
import com.calvizo.common.ResultVo;
import com.calvizo.common.base.sys.license.LicenseCache;
import com.calvizo.common.exception.ISearchException;
import com.calvizo.common.util.DateUtils;
import com.calvizo.config.ApplicationConfig;
import com.calvizo.config.FileConfig;
import com.calvizo.rapi.model.RpaRobot;
import com.calvizo.rapi.model.RpaRobotVo;
import com.calvizo.rapi.service.RobotSimpleService;
import com.calvizo.rpa.model.CdaAgent;
import com.calvizo.rpa.service.CdaAgentService;
import com.calvizo.sauth.model.Menu;
import com.calvizo.sauth.model.User;
import com.calvizo.sauth.model.vo.UserDetailsVo;
import com.calvizo.sauth.service.MenuService;
import com.calvizo.sauth.service.UserService;
import com.calvizo.sys.model.AdConfig;
import com.calvizo.sys.model.License;
import com.calvizo.sys.service.AdConfigService;
import com.calvizo.sys.service.LicenseService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Api(tags = "助手机器人ad域相关接口")
@RestController
@RequestMapping("/${apiprefix-rapi}/ad")
public class AdAssistantLoginController{

  @Autowired
  private CdaAgentService cdaAgentService;

  @Autowired
  private ApplicationConfig applicationConfig;

  @Autowired
  private RobotSimpleService robotSimpleService;

  @Autowired
  private LicenseCache licenseCache;

  @Autowired
  private AdConfigService adConfigService;

  @Autowired
  private UserService userService;

  @Autowired
  private MenuService menuService;

  @Autowired
  private LicenseService licenseService;

  @Autowired
  protected FileConfig fileConfig;


  /**
   * 前台机器人ad域登录
   */
  @PutMapping("/adAssistantRobotLogin")
  @ApiOperation(value = "前台机器人ad域登录", notes = "前台机器人ad域登录")
  public ResultVo<?> adAssistantRobotLogin(@RequestBody RpaRobotVo rpaRobotVo){
    try {
      //校验ad域信息是否存在
      QueryWrapper<AdConfig> adQuery = new QueryWrapper<>();
      adQuery.eq("domain",rpaRobotVo.getDomain());
      // Appends raw SQL so getOne sees at most one row when several configs share a domain;
      // MyBatis-Plus getOne otherwise fails when more than one row matches.
      adQuery.last("Limit 1");
      AdConfig adConfig = adConfigService.getOne(adQuery);
      if(adConfig == null){
        return ResultVo.error(ResultStatus.AD_CONNECT_ISNULL);
      }

      // The global switch is checked after the domain lookup, so an unknown domain reports
      // AD_CONNECT_ISNULL even when AD login is turned off.
      if(!adConfigService.getEnableAdLogin()){
        return ResultVo.error(ResultStatus.AD_DOMAIN_NOT_OPEN);
      }

      //测试域信息是否能连上
      ResultVo<?> resultVo = adConfigService.connectText(adConfig);
      // A null result from connectText counts as success; only a non-null result whose code
      // differs from SUCCESS is returned to the caller unchanged.
      if (resultVo != null && ResultStatus.SUCCESS.getCode() != resultVo.getCode()) {
        return resultVo;
      }
      User one = userService.getOne(new QueryWrapper<User>().eq("USER_NAME",rpaRobotVo.getAdUser()).eq("USER_SOURCE","sys"));
      // An existing local account with source "sys" and the same name rejects the request, so this
      // path never logs that name in as an AD user.
      if(one != null){
        return ResultVo.error(ResultStatus.AD_DOMAIN_ERROR);
      }
      //判断是否存在已分配的授权
      List<CdaAgent> agentList = cdaAgentService.list(new QueryWrapper<CdaAgent>()
              .eq("agent_no",rpaRobotVo.getAdUser()).eq("agent_type","assistant"));
      List<License> list = licenseService.list(new QueryWrapper<>());
      License license = null;
      // The loop keeps the last license in list order whose used assistant count is below its
      // total; for licenses at 5 of 5 and 3 of 10 it keeps the second, though only null versus
      // non-null matters below.
      for (License ls:list) {
        if(ls.getUsedAssistants()< ls.getTotalAssistants()){
          license = ls;
        }
      }
      // Login continues if a seat is free or the user already has an assistant record, so an
      // existing assistant can log in again even when every seat is taken.
      if(license==null && CollectionUtils.isEmpty(agentList)){
        return ResultVo.error(ResultStatus.AD_LIC_ERROR);
      }

      //判断是否申请授权，是否被锁定
      User assUser = userService.getOne(new QueryWrapper<User>().eq("USER_NAME",rpaRobotVo.getAdUser()).eq("USER_SOURCE","ad"));
      // Lock and application flags are checked only for a user already stored with source "ad"; a
      // first-time AD user skips both checks.
      if(assUser !=null){
        if(assUser.getHandLock()){
          return ResultVo.error(ResultStatus.USER_LOCKED);
        }
        if(assUser.getHandAsstAuth()){
          return ResultVo.error(ResultStatus.USER_NO_APPLY_ASSISTANT);
        }
      }

      //从ad域校验并获取账户
      User sourceUser = new User();
      sourceUser.setUserName(rpaRobotVo.getAdUser());
      sourceUser.setLoginSource("assistant");
      sourceUser.setLastLoginTime(DateUtils.getTimestamp());
      // getAdUser checks the name against the directory described by adConfig, using the name,
      // login source and timestamp set just above; false ends the request with USER_NOT_EXIT.
      boolean success = adConfigService.getAdUser(sourceUser,adConfig,"assistant");
      if(!success){
        return ResultVo.error(ResultStatus.USER_NOT_EXIT);
      }

      //获取账户信息
      QueryWrapper<User> userQuery = new QueryWrapper<>();
      // The user is re-read from the table rather than taken from sourceUser, and must now exist
      // with source "ad" and status STATUS_OK.
      userQuery.eq("USER_NAME",rpaRobotVo.getAdUser()).eq("USER_SOURCE", "ad").eq("status", User.STATUS_OK);
      User adUser = userService.getOne(userQuery);
      if(adUser == null){
        return ResultVo.error(ResultStatus.USER_NOT_EXIT);
      }
      UserDetailsVo userVo = userService.findUserByUsername(adUser.getUserName());
      List<Menu> allMenuList =null;
      // Only the exact name "admin" gets the full admin menu set; every other user gets the menus
      // of its role id.
      if ("admin".equals(adUser.getUserName())) {
        allMenuList = menuService.findAdminMenus();
      }else{
        allMenuList = menuService.findMenusByRoleId(adUser.getRoleId());
      }
      // The null check on userVo follows the menu lookup, so menus are fetched even for a request
      // that then fails here.
      if (null == userVo) {
        return ResultVo.error(ResultStatus.TOKEN_NOT_EXITS);
      }
      userVo.setIdenMenuList(allMenuList);
      //校验助手是否存在
      QueryWrapper<CdaAgent> queryWrapper = new QueryWrapper<>();
      // The assistant record must already exist for this user name; the earlier agentList query
      // served only the license decision.
      queryWrapper.eq("AGENT_NO",adUser.getUserName());
      queryWrapper.eq("agent_type", "assistant");
      CdaAgent cdaAgent = cdaAgentService.getOne(queryWrapper);
      if(null == cdaAgent){
        return ResultVo.error(ResultStatus.ASSISTANT_NOT_EXIST);
      }
      // The client version is required, but it is checked only after every lookup has run.
      if(StringUtils.isEmpty(rpaRobotVo.getAgentVersion())){
        return ResultVo.error(ResultStatus.ASSISTANT_VERSION_IS_NULL);
      }
      //保存助手
      RpaRobot assistant = cdaAgentService.saveAssistant(cdaAgent, userVo, rpaRobotVo);
      return ResultVo.ok(assistant);

    }catch (ISearchException e){
      return ResultVo.error();

    }catch (Exception e) {
      return ResultVo.error();

    }
  }

  /**
   * post请求的处理登录
   *
   * @param rpaRobotVo
   * @return
   */
  @PostMapping("/adAssistantRobotLogin")
  @ApiOperation(value = "前台机器人ad域登录", notes = "前台机器人ad域登录")
  public ResultVo<?> postAdAssistantRobotLogin(@RequestBody RpaRobotVo rpaRobotVo) {
    try {
      //校验ad域信息是否存在
      QueryWrapper<AdConfig> adQuery = new QueryWrapper<>();
      // Unlike the PUT handler there is no "Limit 1" here, so several configs for one domain make
      // getOne throw and the request ends in the generic error.
      adQuery.eq("domain",rpaRobotVo.getDomain());
      AdConfig adConfig = adConfigService.getOne(adQuery);
      if (adConfig == null) {
        return ResultVo.error(ResultStatus.AD_CONNECT_ISNULL);
      }

      if (!adConfigService.getEnableAdLogin()) {
        return ResultVo.error(ResultStatus.AD_DOMAIN_NOT_OPEN);
      }

      //测试域信息是否能连上
      ResultVo<?> resultVo = adConfigService.connectText(adConfig);
      if (resultVo != null && ResultStatus.SUCCESS.getCode() != resultVo.getCode()) {
        return resultVo;
      }
      User one = userService.getOne(new QueryWrapper<User>().eq("USER_NAME", rpaRobotVo.getAdUser()).eq("USER_SOURCE", "sys"));
      if (one != null) {
        return ResultVo.error(ResultStatus.AD_DOMAIN_ERROR);
      }
      //判断是否存在已分配的授权
      List<CdaAgent> agentList = cdaAgentService.list(new QueryWrapper<CdaAgent>()
              .eq("agent_no", rpaRobotVo.getAdUser()).eq("agent_type", "assistant"));
      List<License> list = licenseService.list(new QueryWrapper<>());
      License license = null;
      for (License ls : list) {
        if (ls.getUsedAssistants() < ls.getTotalAssistants()) {
          license = ls;
        }
      }
      if (license == null && CollectionUtils.isEmpty(agentList)) {
        return ResultVo.error(ResultStatus.AD_LIC_ERROR);
      }

      //判断是否申请授权，是否被锁定
      User assUser = userService.getOne(new QueryWrapper<User>().eq("USER_NAME", rpaRobotVo.getAdUser()).eq("USER_SOURCE", "ad"));
      if (assUser != null) {
        if (assUser.getHandLock()) {
          return ResultVo.error(ResultStatus.USER_LOCKED);
        }
        if (assUser.getHandAsstAuth()) {
          return ResultVo.error(ResultStatus.USER_NO_APPLY_ASSISTANT);
        }
      }

      //从ad域校验并获取账户
      User sourceUser = new User();
      sourceUser.setUserName(rpaRobotVo.getAdUser());
      sourceUser.setLoginSource("assistant");
      sourceUser.setLastLoginTime(DateUtils.getTimestamp());
      boolean success = adConfigService.getAdUser(sourceUser, adConfig, "assistant");
      if (!success) {
        return ResultVo.error(ResultStatus.USER_NOT_EXIT);
      }

      //获取账户信息
      QueryWrapper<User> userQuery = new QueryWrapper<>();
      userQuery.eq("USER_NAME", rpaRobotVo.getAdUser()).eq("USER_SOURCE", "ad").eq("status", User.STATUS_OK);
      User adUser = userService.getOne(userQuery);
      if (adUser == null) {
        return ResultVo.error(ResultStatus.USER_NOT_EXIT);
      }
      UserDetailsVo userVo = userService.findUserByUsername(adUser.getUserName());
      List<Menu> allMenuList = null;
      if ("admin".equals(adUser.getUserName())) {
        allMenuList = menuService.findAdminMenus();
      } else {
        allMenuList = menuService.findMenusByRoleId(adUser.getRoleId());
      }
      if (null == userVo) {
        return ResultVo.error(ResultStatus.TOKEN_NOT_EXITS);
      }
      userVo.setIdenMenuList(allMenuList);
      //校验助手是否存在
      QueryWrapper<CdaAgent> queryWrapper = new QueryWrapper<>();
      queryWrapper.eq("AGENT_NO", adUser.getUserName());
      queryWrapper.eq("agent_type", "assistant");
      CdaAgent cdaAgent = cdaAgentService.getOne(queryWrapper);
      if (null == cdaAgent) {
        return ResultVo.error(ResultStatus.ASSISTANT_NOT_EXIST);
      }
      if (StringUtils.isEmpty(rpaRobotVo.getAgentVersion())) {
        return ResultVo.error(ResultStatus.ASSISTANT_VERSION_IS_NULL);
      }
      //保存助手
      RpaRobot assistant = cdaAgentService.saveAssistant(cdaAgent, userVo, rpaRobotVo);
      return ResultVo.ok(assistant);

    } catch (ISearchException e) {
      return ResultVo.error();

    } catch (Exception e) {
      return ResultVo.error();

    }
  }

}
