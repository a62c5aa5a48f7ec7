/*
 * Endpoints called by the assistant client: saving an assistant's details under PUT and POST,
 * reporting the server version and platform type, and a test endpoint that sleeps while holding
 * the repeat-submit lock. The save handlers resolve the access token through PageController's
 * findUserInToken, find the assistant by id, require a version, and pass everything to
 * cdaAgentService.saveAssistant. The platform endpoint is guarded by a communication token rather
 * than an access token.
 */
package com.calvizo.rapi.controller;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.calvizo.common.ResultStatus;
import com.calvizo.common.ResultVo;
import com.calvizo.common.aop.NoRepeatSubmit;
import com.calvizo.common.base.controller.PageController;
import com.calvizo.common.base.sys.license.LicenseCache;
import com.calvizo.config.ApplicationConfig;
import com.calvizo.rapi.model.RpaRobot;
import com.calvizo.rapi.model.RpaRobotVo;
import com.calvizo.rapi.model.vo.PlatFormVo;
import com.calvizo.rapi.service.RobotSimpleService;
import com.calvizo.rpa.model.CdaAgent;
import com.calvizo.rpa.service.CdaAgentService;
import com.calvizo.sauth.model.vo.UserDetailsVo;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Api(tags = "与设计器交互相关接口")
@RestController
@RequestMapping("/${apiprefix-rapi}/assistant")
public class AssistantApiController extends PageController {

  @Autowired
  private CdaAgentService cdaAgentService;

  @Autowired
  private ApplicationConfig applicationConfig;

  @Autowired
  private RobotSimpleService robotSimpleService;

  @Autowired
  private LicenseCache licenseCache;

  /**
   * 前台机器人信息保存
   * @param rpaRobotVo
   * @return
   */

  @PutMapping("/saveRobot")
  @NoRepeatSubmit
  @ApiOperation(value = "前台机器人信息保存", notes = "前台机器人信息保存")
  public ResultVo<?> saveAssistantRobot(@RequestHeader(value = "accesstoken") String accesstoken, @RequestBody RpaRobotVo rpaRobotVo){
    // An unknown or expired token yields null here and ends the request with TOKEN_NOT_EXITS
    // before the body is looked at.
    UserDetailsVo userVo = findUserInToken(accesstoken);
    if (null == userVo) {
      return ResultVo.error(ResultStatus.TOKEN_NOT_EXITS);
    }
    if(null == rpaRobotVo.getId()){
      return ResultVo.error(ResultStatus.ASSISTANT_ID_IS_NULL);
    }
    QueryWrapper<CdaAgent> queryWrapper = new QueryWrapper<>();
    queryWrapper.eq("id",rpaRobotVo.getId());
    // The lookup matches the primary id and the assistant type together, so an id that belongs to
    // a robot-type agent is reported as ASSISTANT_NOT_EXIST.
    queryWrapper.eq("agent_type","assistant");
    queryWrapper.last("Limit 1");
    CdaAgent cdaAgent = cdaAgentService.getOne(queryWrapper);
    if(null == cdaAgent){
      return ResultVo.error(ResultStatus.ASSISTANT_NOT_EXIST);
    }
    // An empty or null version is rejected only after the agent has been found.
    if(StringUtils.isEmpty(rpaRobotVo.getAgentVersion())){
      return ResultVo.error(ResultStatus.ASSISTANT_VERSION_IS_NULL);
    }
    // The request body, the token's user and the stored agent go together to saveAssistant, whose
    // RpaRobot is returned as the result.
    RpaRobot assistant = cdaAgentService.saveAssistant(cdaAgent, userVo, rpaRobotVo);
    return ResultVo.ok(assistant);
  }


  /**
   * Post 请求处理
   * @param rpaRobotVo
   * @return
   */

  @PostMapping("/saveRobot")
  @ApiOperation(value = "前台机器人信息保存", notes = "前台机器人信息保存")
  @NoRepeatSubmit
  public ResultVo<?> postSaveAssistantRobot(@RequestHeader(value = "accesstoken") String accesstoken, @RequestBody RpaRobotVo rpaRobotVo){
    // Mirrors the PUT handler step for step, including the same repeat-submit guard.
    UserDetailsVo userVo = findUserInToken(accesstoken);
    if (null == userVo) {
      return ResultVo.error(ResultStatus.TOKEN_NOT_EXITS);
    }
    if(null == rpaRobotVo.getId()){
      return ResultVo.error(ResultStatus.ASSISTANT_ID_IS_NULL);
    }
    QueryWrapper<CdaAgent> queryWrapper = new QueryWrapper<>();
    queryWrapper.eq("id",rpaRobotVo.getId());
    queryWrapper.eq("agent_type","assistant");
    queryWrapper.last("Limit 1");
    CdaAgent cdaAgent = cdaAgentService.getOne(queryWrapper);
    if(null == cdaAgent){
      return ResultVo.error(ResultStatus.ASSISTANT_NOT_EXIST);
    }
    if(StringUtils.isEmpty(rpaRobotVo.getAgentVersion())){
      return ResultVo.error(ResultStatus.ASSISTANT_VERSION_IS_NULL);
    }
    RpaRobot assistant = cdaAgentService.saveAssistant(cdaAgent, userVo, rpaRobotVo);
    return ResultVo.ok(assistant);
  }

  /**
   * 获取企业服务器信息
   * @param commtoken
   * @return
   */

  @GetMapping("/gePlatForm")
  @ApiOperation(value = "获取企业服务器信息", notes = "获取企业服务器信息")
  public ResultVo<PlatFormVo> gePlatFormMsg(@RequestHeader("commtoken")String commtoken){
    // 校验通讯token
    robotSimpleService.checkCommToken(commtoken);
    // Reached only if checkCommToken above returned normally; its outcome is not inspected, so it
    // can stop the request only by throwing.
    PlatFormVo platFormVo = new PlatFormVo();
    platFormVo.setSeverVersion(applicationConfig.getVersion());
    // The server version comes from application config, while the platform type is read from the
    // license cache.
    platFormVo.setPlatformType(licenseCache.findPlatFormType());
    return ResultVo.ok(platFormVo);
  }

  /**
   * @Description: redislocktest
   */
  @GetMapping("/redislocktest")
  @ApiOperation(value = "获取企业服务器信息", notes = "获取企业服务器信息")
  @NoRepeatSubmit(lockTime = 30L)
  public ResultVo<PlatFormVo> RedisLockTest(Long time) throws InterruptedException {
    // With lockTime 30 on the repeat-submit guard, a second call during the sleep of time
    // milliseconds shows whether the lock holds; the start and end lines mark its span in the log.
    log.error("======================:strat");
    Thread.sleep(time);
    log.error("======================:end");
    return ResultVo.ok();
  }

}
