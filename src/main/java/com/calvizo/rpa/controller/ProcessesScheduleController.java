/*
 * Exposes HTTP endpoints that list, create, edit, enable or disable, delete, export and trigger
 * process schedules, and that turn schedule modes into cron expressions. Create and edit share one
 * pipeline: bind the "schedule", "schCalScriptList" and "schedUserMap" entries of the request map,
 * validate name, concurrency and required fields, copy Owber user, organization and client data
 * from the process record, split the CronExpressionFactory result on '|' into mode, expression and
 * description, rewrite and Base64-encode the parameter array, persist, then write calendar rows,
 * the next execution time and user mappings. The run-now and run-once endpoints build an RpaJob
 * and pass it to rpaJobService.addJob only while licenseCache reports the platform active. Export
 * reuses the list query with one page of 10000 rows.
 */
package com.calvizo.rpa.controller;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.UpdateWrapper;
import com.calvizo.common.ResultStatus;
import com.calvizo.common.ResultVo;
import com.calvizo.common.base.controller.PageController;
import com.calvizo.common.base.query.PageResult;
import com.calvizo.common.base.sys.license.LicenseCache;
import com.calvizo.common.exception.ISearchException;
import com.calvizo.common.export.dom.ExportData;
import com.calvizo.common.export.dom.TableTitle;
import com.calvizo.common.mybatisInterceptor.AuthUtils;
import com.calvizo.common.operationLog.OperateLog;
import com.calvizo.common.quartz.utils.CronExpressionFactory;
import com.calvizo.common.util.DateUtils;
import com.calvizo.common.util.PathUtils;
import com.calvizo.common.util.StringUtil;
import com.calvizo.common.xxljob.ScheduleXxljobApi;
import com.calvizo.config.AbilityConfig;
import com.calvizo.rapi.utils.RobotPendingJobCache;
import com.calvizo.rpa.enums.LatestVersion;
import com.calvizo.rpa.enums.ProcessesStatus;
import com.calvizo.rpa.enums.RpaJobStatus;
import com.calvizo.rpa.enums.ScheduleRunModels;
import com.calvizo.rpa.jobstatus.JobStatusCache;
import com.calvizo.rpa.jobstatus.utils.JobStatusFullInofBuilder;
import com.calvizo.rpa.model.Processes;
import com.calvizo.rpa.model.ProcessesVers;
import com.calvizo.rpa.model.RpaJob;
import com.calvizo.rpa.model.RpaProcessSchedule;
import com.calvizo.rpa.model.SchCalLog;
import com.calvizo.rpa.model.SchCalScript;
import com.calvizo.rpa.model.SchedUserMap;
import com.calvizo.rpa.model.vo.QueryIdsVo;
import com.calvizo.rpa.model.vo.RpaProcessScheduleVo;
import com.calvizo.rpa.service.ProcessScheduleService;
import com.calvizo.rpa.service.ProcessesService;
import com.calvizo.rpa.service.ProcessesVersService;
import com.calvizo.rpa.service.RpaJobService;
import com.calvizo.rpa.service.SchCalLogService;
import com.calvizo.rpa.service.SchCalScriptService;
import com.calvizo.rpa.service.SchedUserMapService;
import com.calvizo.rpa.utils.ProcVerComparator;
import com.calvizo.sauth.model.OrgDef;
import com.calvizo.sauth.model.User;
import com.calvizo.sauth.model.vo.UserDetailsVo;
import com.calvizo.sauth.service.OrgDefService;
import com.calvizo.sauth.service.UserService;
import com.calvizo.sys.task.RpaCronJob;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.io.UnsupportedEncodingException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.quartz.CronExpression;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * findUserInToken, addDesc, exportDatas and log are not declared here and come from the
 * PageController superclass. Most endpoints call addDesc before their later checks, so the
 * description is already set when a request is rejected afterwards.
 */
@Api(tags = "流程调度相关接口")
@RestController
@RequestMapping("/${apiprefix-rpa}/processes/scheduler")
public class ProcessesScheduleController extends PageController{
    
    /**
     * Central service for schedule persistence, the run-mode, robot and calendar checks, and the
     * next-execution-time calculation used by create, edit and status changes.
     */
    @Autowired
    private ProcessScheduleService processScheduleService;
    @Autowired
    private SchCalScriptService schCalScriptService;
    @Autowired
    private SchCalLogService schCalLogService;
    @Autowired
    private ProcessesService processesService;
    @Autowired
    private RpaJobService rpaJobService;
    /**
     * Gate for job creation: both run endpoints call rpaJobService.addJob only while
     * platIsActive() is true.
     */
    @Autowired
    private LicenseCache licenseCache;
    @Autowired
    private SchedUserMapService schedUserMapService;
    @Autowired
    private UserService userService;
    @Autowired
    private OrgDefService orgDefService;
    /**
     * Builds the job for the run-now endpoint from a stored schedule, its process, a resolved
     * version row and the apply-user string.
     */
    @Autowired
    private RpaCronJob rpaCronJob;
    @Autowired
    private ProcessesVersService processesVersService;
    /**
     * Receives CANCELLED status entries when an edit asks to cancel pending jobs.
     */
    @Autowired
    private JobStatusCache jobStatusCache;
    /**
     * Checked before cancelling: pending jobs it reports through checkHasJob keep their status.
     */
    @Autowired
    private RobotPendingJobCache robotPendingJobCache;
    /**
     * Receives stopXxljobInfo when a schedule is disabled and startJobReissue when it is enabled.
     */
    @Autowired
    private ScheduleXxljobApi scheduleXxljobApi;

    /**
     * Returns one page of schedules for the caller. The department scope always comes from the
     * token's user and never from the request; the department the client asked for is kept
     * separately as queryOrgCode. Any failure is logged and answered with a generic error.
     */
    @PostMapping("/list")
    @ApiOperation(value = "调度列表", notes = "调度列表")
    public ResultVo<?> processScheduleList(@RequestHeader("accesstoken") String accessToken,@RequestBody RpaProcessScheduleVo rpaProcessScheduleVo) {
        log.info("调度列表数据：{}",rpaProcessScheduleVo);
        try {
            // The access token yields both the user name and the department scope written into the
            // query.
            UserDetailsVo userVo = findUserInToken(accessToken);
            String loginUserName = userVo.getUserName();
            // Must run before orgCode is overwritten two steps later, otherwise the client's
            // filter would be lost and replaced by the authorization scope.
            rpaProcessScheduleVo.setQueryOrgCode(rpaProcessScheduleVo.getOrgCode());
            rpaProcessScheduleVo.setUserName(loginUserName);
            rpaProcessScheduleVo.setOrgCode(AuthUtils.parseAuthDept(userVo));//组织部门
            PageResult<RpaProcessSchedule> result = processScheduleService.processScheduleList(rpaProcessScheduleVo);
            return ResultVo.ok(result);
        } catch (Exception e) {
            log.warn(e);
            return ResultVo.error();
        }
    }

    /**
     * Returns the per-month exception days from processScheduleService.script. Only calId is
     * required; schId is passed through even when null.
     */
    @PostMapping("/script")
    @ApiOperation(value = "获取每月例外时间", notes = "获取每月例外时间")
    public ResultVo<?> script(Long schId,Long calId) {
        if(null==calId) {
            return ResultVo.error(ResultStatus.NULL_PARAM);
        }
        log.info("获取获取每月例外时间：{} - {}",schId,calId);
        List<String> scripts = processScheduleService.script(schId,calId);
        return ResultVo.ok(scripts);
    }
    
    /**
     * Creates a schedule. Validation returns on the first failure and nothing is written before
     * saveRpaProcessSchedule; after that the calendar rows, the next execution time and the user
     * mappings are stored in that order.
     */
    @PostMapping
    @ApiOperation(value = "新增调度", notes = "新增调度")
    @OperateLog(module = OperateLog.Module.SCHEDULE, type = OperateLog.Type.CREATE)
    public ResultVo<?> saveProcessSchedule(@RequestBody Map<String,Object> map) {
        // The map entry is serialized back to JSON text and parsed into the entity, which binds an
        // untyped map value to RpaProcessSchedule; the null check further down handles a missing
        // entry.
        RpaProcessSchedule rpaProcessSchedule = JSONObject.parseObject(JSONArray.toJSONString(map.get("schedule")), RpaProcessSchedule.class);
        UserDetailsVo userVo = findUserInToken(null);
        try {
            // Run-mode rules are checked in "add" mode; an ISearchException becomes an error
            // result carrying its result code, while other exceptions leave the method.
            this.processScheduleService.checkRunModeProcessSchedule(rpaProcessSchedule, "add");
        } catch (ISearchException e) {
          return ResultVo.error(e.getResultCode());
        } 
        // Both lists use the same JSON round trip and are null when their entry is absent; later
        // steps test for null before iterating.
        List<String> scheduleList =JSONObject.parseArray(JSONArray.toJSONString(map.get("schCalScriptList")), String.class) ;
        List<SchedUserMap> schedUserMapList =JSONObject.parseArray(JSONArray.toJSONString(map.get("schedUserMap")), SchedUserMap.class) ; 
        if(null == rpaProcessSchedule) {
           return ResultVo.error(ResultStatus.NULL_PARAM);
        }
        // 添加调度名称长度校验
        if(StringUtils.isNotEmpty(rpaProcessSchedule.getSchName()) && rpaProcessSchedule.getSchName().length()>50) {
            return ResultVo.error(ResultStatus.PROCSCH_NAME_LENGTH);
         }
        // 添加最大并发数校验
        if(null==rpaProcessSchedule.getSchJobNums()) {
            return ResultVo.error(ResultStatus.PROCSCH_JOBNUMS_ISNULL);
        }
        // Concurrency is checked as text first: the pattern admits 1 to 5 digits, so parseInt
        // below cannot fail or overflow, and the value must then lie between 1 and 2000. For
        // example "0" and "2500" pass the pattern but fail the range, "100000" fails the pattern,
        // and each case returns PROCSCH_JOBNUMS_ZERO.
        String pattern = "^[0-9]{1,5}$";
        boolean flag =  Pattern.matches(pattern,rpaProcessSchedule.getSchJobNums().toString());
        if(!flag) {
            return ResultVo.error(ResultStatus.PROCSCH_JOBNUMS_ZERO);
        }else if(Integer.parseInt(rpaProcessSchedule.getSchJobNums().toString())==0 ||  !(Integer.parseInt(rpaProcessSchedule.getSchJobNums().toString())<=2000)) {
            return ResultVo.error(ResultStatus.PROCSCH_JOBNUMS_ZERO);
        }
        
        // Name, process code, priority and process version are all mandatory.
        if (StringUtils.isBlank(rpaProcessSchedule.getSchName()) ||
            StringUtils.isBlank(rpaProcessSchedule.getProcCode()) ||  null == rpaProcessSchedule.getPriority() ||
            StringUtils.isBlank(rpaProcessSchedule.getProcVer())) {
           return ResultVo.error(ResultStatus.NULL_PARAM);
        }
      // The inner if has no braces of its own and belongs to this outer test. runMode is
      // dereferenced here, so it must be present; for a time schedule in mode "0" with the weekend
      // or workday script, nextTimesSatisfy receives the added days and the schedule command
      // parsed as a date.
      if (rpaProcessSchedule.getRunMode().equals(ScheduleRunModels.TIME.getCode()))
        if (rpaProcessSchedule.getScheduleMode().equals("0") && 
            (RpaProcessSchedule.SCRIPT_WEEKEND.equals(rpaProcessSchedule.getScript()) || 
            RpaProcessSchedule.SCRIPT_WORK_DAY.equals(rpaProcessSchedule.getScript()))) {
          processScheduleService.nextTimesSatisfy(rpaProcessSchedule, scheduleList, DateUtils.strToDate(rpaProcessSchedule.getScheduleCommand()));
        }

      // The log description is set now, so it is present even if a later check rejects the
      // request.
      addDesc(OperateLog.Desc.NEW_SCHEDULE.getDesc(), rpaProcessSchedule.getSchName());
      //判断流程是否存在
      String procCode = rpaProcessSchedule.getProcCode();
      // The schedule inherits organization, Owber user, developer, studio version, client series,
      // compliance flag and operating system from the process record. The curOrgName copied from
      // the process is then replaced by the organization table's current name, or by an empty
      // string when the process has no org code.
      Processes process = processesService.queryByCode(procCode);
      if(null == process) {
        return ResultVo.error(ResultStatus.EXT_PROCESS_NOT_FIND);
      }else {  
         rpaProcessSchedule.setOrgCode(process.getOrgCode());
         rpaProcessSchedule.setCurOrgName(process.getCurOrgName());
         rpaProcessSchedule.setOwberUserId(process.getOwberUserId());
         rpaProcessSchedule.setOwberUser(process.getOwberUser());
         rpaProcessSchedule.setDeveloperUser(process.getDeveloperUser());
         rpaProcessSchedule.setStudioVer(process.getStudioVer());
         rpaProcessSchedule.setClientSeries(process.getClientSeries());
         rpaProcessSchedule.setCompliant(process.getCompliant());
         rpaProcessSchedule.setOperatingSystem(process.getOperatingSystem());
         if (StringUtils.isNotBlank(process.getOrgCode())) {
           QueryWrapper<OrgDef> queryOrgDef = new QueryWrapper<>(); 
           queryOrgDef.eq("org_code", process.getOrgCode());
           queryOrgDef.last("Limit 1");
           // Limit 1 takes the first matching organization, and its getCurName() is read directly,
           // so the process's org code must exist in the organization table.
           OrgDef orgDef = (OrgDef) this.orgDefService.getOne(queryOrgDef);
           rpaProcessSchedule.setCurOrgName(orgDef.getCurName());
         } else {
           rpaProcessSchedule.setCurOrgName("");
         }
         
      }
        // Names are unique across schedules: any existing row with the same SCH_NAME rejects the
        // create.
        QueryWrapper<RpaProcessSchedule> queryWrapper = new QueryWrapper<>();
        queryWrapper.eq("SCH_NAME", rpaProcessSchedule.getSchName());
        queryWrapper.last("Limit 1");
        RpaProcessSchedule rpaProcessScheduleBy = processScheduleService.getOne(queryWrapper);
        if(null != rpaProcessScheduleBy) {
            return ResultVo.error(ResultStatus.PROCSCH_NAME_ALREADY_EXISTS);
        }
       // robotJudges derives a status from the process code, version, client series, chosen robot
       // numbers and compliance flag; judge is then given that status together with the compliance
       // flag.
       Integer status = processScheduleService.robotJudges(rpaProcessSchedule.getProcCode(), rpaProcessSchedule.getProcVer(),process.getClientSeries(),rpaProcessSchedule.getExecRobotsNo(),process.getCompliant());  
      processScheduleService.judge(status, process.getCompliant());
      //增加cron表达式
       if("time".equals(rpaProcessSchedule.getRunMode())){
            if(StringUtils.isBlank(rpaProcessSchedule.getScheduleMode())){
                return ResultVo.error(ResultStatus.NULL_PARAM);
            }else if(rpaProcessSchedule.getScheduleMode().equals("6")){// cron模式
                if(!CronExpression.isValidExpression(rpaProcessSchedule.getScheduleCommand())){
                    return ResultVo.error(ResultStatus.PRECESSES_CRONEXPR_ERROR);
                }
            }
            // The factory returns three '|'-separated parts, mode, expression and description, as
            // the cronexpr endpoint also shows; only parts 1 and 2 are stored. A non-numeric mode
            // makes Integer.valueOf throw, and that exception is not caught in this method.
            String  expressionInfo= CronExpressionFactory.getCronExpression(Integer.valueOf(rpaProcessSchedule.getScheduleMode()),rpaProcessSchedule.getScheduleCommand(),rpaProcessSchedule.getScheduleTime()); ;
            String[] strs= expressionInfo.split("\\|");
            String scheduleExpre=strs[1];
            String  scheduleExpreDesc=strs[2];
            rpaProcessSchedule.setScheduleExpreDesc(scheduleExpreDesc);
            rpaProcessSchedule.setScheduleExpre(scheduleExpre);
            
        }
      
      // One timestamp is shared by the schedule, the calendar log and every calendar script row,
      // so all rows of one create carry the same time.
      Timestamp now = new Timestamp(Calendar.getInstance().getTimeInMillis());
      rpaProcessSchedule.setCreateTime(now);
      rpaProcessSchedule.setModifyTime(now);
      // 结束时间大于当前时间
      if(null!=rpaProcessSchedule.getEndTime()) {
        boolean falgEnd = DateUtils.dateAfter(rpaProcessSchedule.getEndTime(), new Date());
        if(!falgEnd) { 
            return ResultVo.error(ResultStatus.PROCSCH_ENDTIME_DATE);
        }
      }
      // 定时调度的开始时间必须大于当前时间
      if("0".equals(rpaProcessSchedule.getScheduleMode())) {
          // In mode "0" the command holds a date-time to the minute, and ":00" supplies the
          // seconds before parsing. The run time may not be in the past, and a given end time must
          // come after it.
          if(StringUtils.isNotEmpty(rpaProcessSchedule.getScheduleCommand()) && DateUtils.dateAfter(new Date(), DateUtils.parseDate(rpaProcessSchedule.getScheduleCommand()+":00"))) {
              return ResultVo.error(ResultStatus.PROCSCH_DSTIME_DATE);
          }
          // 结束时间大于定时时间
          if(null!=rpaProcessSchedule.getEndTime() && !DateUtils.dateAfter(rpaProcessSchedule.getEndTime(), DateUtils.parseDate(rpaProcessSchedule.getScheduleCommand()+":00"))) {
               return ResultVo.error(ResultStatus.PROCSCH_ENDTIME_DSTIME);
          }
      }
      // User mappings are validated before anything is saved: every non-empty org code must match
      // at least one organization and every userId must resolve to a user, so a bad mapping
      // rejects the create before any row is written.
      if(null != schedUserMapList) {
          for(SchedUserMap schedUserMap:schedUserMapList) {
            if (StringUtils.isNotEmpty(schedUserMap.getOrgCode())){
              QueryWrapper<OrgDef> queryWrapperOrgDef = new QueryWrapper<>();
              queryWrapperOrgDef.eq("ORG_CODE", schedUserMap.getOrgCode());
              List<OrgDef> list = orgDefService.list(queryWrapperOrgDef);
              if (list.isEmpty()) 
                return ResultVo.error(ResultStatus.ORG_NOT_EXITS); 
            } 
            if(null !=schedUserMap.getUserId()){
              User user = userService.getById(schedUserMap.getUserId());
              if(null==user){
                return ResultVo.error(ResultStatus.USER_NOT_EXIT); 
              }
            } 
          }
      }
      //处理流程参数上传文件
      String schParam = rpaProcessSchedule.getSchParam();
      // schParam is a JSON array of objects with "Type" and "Value". The local schParam keeps the
      // original text, while the parsed array is rewritten in place and encoded afterwards.
      JSONArray paramJsonArray = null;
      if(StringUtils.isNotBlank(schParam)){
          paramJsonArray = JSONObject.parseArray(schParam);
          for (int i = 0; i < paramJsonArray.size(); i++) {
              Object fileValue = paramJsonArray.getJSONObject(i).get("Value");
              Object type = paramJsonArray.getJSONObject(i).get("Type");
              // File parameters, "file" and "cfile", get the path produced by
              // PathUtils.createNewPath in place of the submitted path.
              if(("file".equals(type)||"cfile".equals(type)) && fileValue!=null){
                  String pathValue = fileValue.toString();
                  //流程参数文件至共享存储目录
                  String newPathStr = PathUtils.createNewPath(pathValue);
                  paramJsonArray.getJSONObject(i).put("Value",newPathStr); 
              }
              // Numeric and checkbox values are stored as strings, with checkbox text lowercased,
              // so Boolean TRUE and "True" both become "true". fileValue was read before the file
              // rewrite, but the two type groups do not overlap, so each entry is changed at most
              // once.
              if(fileValue!=null && ("int".equals(type)||"float".equals(type)||"checkbox".equals(type))){
                  String v = fileValue.toString(); 
                  if("checkbox".equals(type)){
                      v = v.toLowerCase();
                  }
                  paramJsonArray.getJSONObject(i).put("Value",v);
              }
          }
      }
     
      //流程参数统一为base64
      try {
          // The rewritten array's JSON text is Base64-encoded from its UTF-8 bytes and replaces
          // schParam on the entity. UTF-8 is a charset every Java platform must support, so the
          // catch is not expected to run.
          Base64.Encoder encoder = Base64.getEncoder();
          if(StringUtils.isNotBlank(schParam)){
              String encodedText = encoder.encodeToString(String.valueOf(paramJsonArray).getBytes("utf-8"));
              rpaProcessSchedule.setSchParam(encodedText);
          }
      } catch (UnsupportedEncodingException e) {
          return ResultVo.error();
      }
      // The encoded field is non-blank exactly when the original text was, and dealUploadFile
      // receives the original JSON text held in the local variable, not the Base64 form.
      if(StringUtils.isNotBlank(rpaProcessSchedule.getSchParam())){ 
          processesService.dealUploadFile(schParam);
      }
      //保存请求人的名称
      rpaProcessSchedule.setAuthor(userVo.getUserAlias());
      // Everything below runs only after a successful save and uses the schedule id read from the
      // entity afterwards.
      if (this.processScheduleService.saveRpaProcessSchedule(rpaProcessSchedule)) {
        if (rpaProcessSchedule.getRunMode().equals(ScheduleRunModels.TIME.getCode())) {
          // For workday or weekend scripts, the schedule's script rows are cleared, a SchCalLog
          // row for this schedule and calendar is created when none exists, and one SchCalScript
          // row is added for each submitted day, parsed with the same strToDate used for the
          // command above.
          if (RpaProcessSchedule.SCRIPT_WEEKEND.equals(rpaProcessSchedule.getScript()) || 
              RpaProcessSchedule.SCRIPT_WORK_DAY.equals(rpaProcessSchedule.getScript())) {
            QueryWrapper<SchCalScript> script = new QueryWrapper(); 
            script.eq("SCH_ID", rpaProcessSchedule.getId());
            this.schCalScriptService.remove(script);
            
            QueryWrapper<SchCalLog> calLogQueryWrapper=new QueryWrapper<>();
            calLogQueryWrapper.eq("SCH_ID", rpaProcessSchedule.getId());
            calLogQueryWrapper.eq("CAL_ID", rpaProcessSchedule.getCalendarId());
            SchCalLog calLog = (SchCalLog)this.schCalLogService.getOne(calLogQueryWrapper);
            if (calLog == null) {
              SchCalLog cal = new SchCalLog();
              cal.setSchId(rpaProcessSchedule.getId());
              cal.setCalId(rpaProcessSchedule.getCalendarId());
              cal.setCreateTime(now);
              cal.setModifyTime(now);
              this.schCalLogService.save(cal);
            } 
            if (null != scheduleList && !scheduleList.isEmpty()) 
              for (String addedDay : scheduleList) {
                SchCalScript schCalScript = new SchCalScript();
                schCalScript.setSchId(rpaProcessSchedule.getId());
                schCalScript.setCalId(rpaProcessSchedule.getCalendarId());
                schCalScript.setAddedDay(DateUtils.strToDate(addedDay));
                schCalScript.setCreateTime(now);
                schCalScript.setModifyTime(now);
                this.schCalScriptService.save(schCalScript);
              }  
          }
        } 
        // A next execution time is computed only when the entity carries a cron expression;
        // getNextExeTime is called with 0, and a null result leaves the field unset and skips the
        // extra update.
        String cron = rpaProcessSchedule.getScheduleExpre();
        if (StringUtils.isNotEmpty(cron)) {
          Date nextExeTime = this.processScheduleService.getNextExeTime(rpaProcessSchedule, 0);
          if (null != nextExeTime) {
            rpaProcessSchedule.setNextExeTime(new Timestamp(nextExeTime.getTime()));
            this.processScheduleService.updateById(rpaProcessSchedule);
          } 
        } 
        // Mappings are attached to the new schedule id and saved one by one; each is checked again
        // as it is saved, and a failed check returns an error at that mapping.
        if (null != schedUserMapList) {
          for (SchedUserMap schedUserMap : schedUserMapList) {
            schedUserMap.setSchedId(rpaProcessSchedule.getId()); 
            if (StringUtils.isNotEmpty(schedUserMap.getOrgCode())){
              QueryWrapper<OrgDef> queryWrapperOrgDef = new QueryWrapper<>();
              queryWrapperOrgDef.eq("ORG_CODE", schedUserMap.getOrgCode());
              List<OrgDef> list = orgDefService.list(queryWrapperOrgDef);
              if (list.isEmpty()) 
                return ResultVo.error(ResultStatus.ORG_NOT_EXITS); 
            } 
            if(null !=schedUserMap.getUserId()){
              User user = (User)this.userService.getById(schedUserMap.getUserId());
              if(null==user) {
               return ResultVo.error(ResultStatus.USER_NOT_EXIT); 
              }
            } 
            schedUserMap.setCreateTime(DateUtils.getTimestamp());
            schedUserMap.setModifyTime(DateUtils.getTimestamp());
            schedUserMapService.save(schedUserMap);
          } 
        } 
        return ResultVo.ok();
      } 
      // Reached when saveRpaProcessSchedule reports failure.
      return ResultVo.error();
  }
    
    /**
     * Replaces only the timing of a stored schedule: the persisted row is loaded, the timing
     * fields are copied from the request onto it, and setScheduleTime does the rest together with
     * the calendar days.
     */
    @PostMapping("/setTime")
    @ApiOperation(value = "设置调度时间", notes = "设置调度时间")
    @OperateLog(module = OperateLog.Module.SCHEDULE, type = OperateLog.Type.MODIFY)
    public ResultVo<?> setTime(@RequestBody Map<String,Object> map) {
      try{
        RpaProcessSchedule scheduleVo = JSONObject.parseObject(JSONArray.toJSONString(map.get("schedule")), RpaProcessSchedule.class);
        RpaProcessSchedule rpaProcessSchedule = (RpaProcessSchedule) processScheduleService.getById(scheduleVo.getId());
        // A stored schedule without a run mode has never been timed, so the service is told "add",
        // otherwise "edit". If no schedule has the given id this dereference throws and the
        // generic handler below returns the exception message.
        String action = StringUtil.isBlank(rpaProcessSchedule.getRunMode()) ? "add" : "edit";
        UserDetailsVo userVo = findUserInToken(null);
       //保存请求人的名称
        rpaProcessSchedule.setAuthor(userVo.getUserAlias());
        // Only run mode, schedule mode, command, time, calendar, script, end time, retry count and
        // reissue flag come from the request; name, process, parameters and mappings stay as
        // stored.
        rpaProcessSchedule.setRunMode(scheduleVo.getRunMode());
        rpaProcessSchedule.setScheduleMode(scheduleVo.getScheduleMode());
        rpaProcessSchedule.setScheduleCommand(scheduleVo.getScheduleCommand());
        rpaProcessSchedule.setScheduleTime(scheduleVo.getScheduleTime());
        rpaProcessSchedule.setCalendarId(scheduleVo.getCalendarId());
        rpaProcessSchedule.setScript(scheduleVo.getScript());
        rpaProcessSchedule.setEndTime(scheduleVo.getEndTime());
        rpaProcessSchedule.setFailTryTimes(scheduleVo.getFailTryTimes());
        rpaProcessSchedule.setStartReissue(scheduleVo.getStartReissue());
        List<String> schCalScriptList = JSONObject.parseArray(JSONArray.toJSONString(map.get("schCalScriptList")), String.class) ;
        addDesc(OperateLog.Desc.MODIFY_SCHEDULE.getDesc(), rpaProcessSchedule.getSchName());
       // setScheduleTime produces the result sent to the client and receives the day list parsed
       // the same way as on create.
       ResultVo<?> resultVo = processScheduleService.setScheduleTime(rpaProcessSchedule,schCalScriptList,action);
         return resultVo;    
         }catch(ISearchException e ) {
           return ResultVo.error(e.getMsg());
           }catch (Exception e) {
             return ResultVo.error(e.getMessage());
         }
    }

    /**
     * Deletes one or more schedules given as a comma-separated id string, together with each
     * schedule's calendar script rows, calendar log rows and user mappings.
     */
    @PostMapping("/del")
    @ApiOperation(value = "删除流程调度", notes = "删除流程调度")
    @OperateLog(module = OperateLog.Module.SCHEDULE, type = OperateLog.Type.DELETE)
    public ResultVo<?> deleteScheduler(@RequestBody QueryIdsVo queryIdsVo) {
         // String.split drops trailing empty strings, so an input made only of commas such as ","
         // gives zero ids and NULL_PARAM, while an empty string gives one empty id that fails
         // later in Long.valueOf.
         String[] ids = queryIdsVo.getIds().split(",");
        if(null==ids ||ids.length==0) {
            return ResultVo.error(ResultStatus.NULL_PARAM);
        }
        // A single delete logs the schedule name when the row can be found; a batch logs only the
        // count.
        if(ids.length==1) {
            RpaProcessSchedule schedule = null;
            for(String ScheduleId:ids) {
                schedule = (RpaProcessSchedule)processScheduleService.getById(ScheduleId);
            }
            if(schedule!=null){
                addDesc(OperateLog.Desc.DELETE_SCHEDULE.getDesc(), schedule.getSchName());
            }else {
                addDesc(OperateLog.Desc.DELETE_SCHEDULE.getDesc());
            }
        }else {
            addDesc(OperateLog.Desc.BATCH_DELETE_SCHEDULE.getDesc(), ids.length);
        }
         
        log.info("删除流程调度：id={}", ids);
        // ISearchException is rethrown unchanged; other failures, such as a non-numeric id, are
        // logged and answered with a generic error.
        try { 
             //删除流程调度
             for(String id : ids) {
              // Related rows are removed per id after the schedule itself; the user map table is
              // keyed by SCHED_ID, the calendar tables by SCH_ID.
              processScheduleService.delRpaProcessSchedule(Long.valueOf(id));
              QueryWrapper<SchCalScript> queryWrapper=new QueryWrapper<>();
              queryWrapper.eq("SCH_ID", id);
              schCalScriptService.remove(queryWrapper);
              
              QueryWrapper<SchCalLog> calLogQueryWrapper=new QueryWrapper<>();
              calLogQueryWrapper.eq("SCH_ID", id);
              schCalLogService.remove(calLogQueryWrapper);
              
              QueryWrapper<SchedUserMap> queryWrapperSchedUserMap=new QueryWrapper<>();
              queryWrapperSchedUserMap.eq("SCHED_ID", id);
              schedUserMapService.remove(queryWrapperSchedUserMap);
            }
        } catch (ISearchException ex) {
            throw ex;
        } catch (Exception ex) {
           log.warn(ex,"删除流程调度");
           return ResultVo.error();
        } 
        return ResultVo.ok();
    }
    
    /**
     * Updates a schedule with the same checks and parameter handling as the create endpoint, plus
     * a rename check, clearing of END_TIME, full replacement of user mappings and optional
     * cancellation of pending jobs matched against the stored row.
     */
    @PostMapping("edit")
    @ApiOperation(value = "修改调度", notes = "修改调度")
    @OperateLog(module = OperateLog.Module.SCHEDULE, type = OperateLog.Type.MODIFY)
    public ResultVo<?> editScheduler(@RequestBody Map<String,Object> map) {
        RpaProcessSchedule rpaProcessSchedule = JSONObject.parseObject(JSONArray.toJSONString(map.get("schedule")), RpaProcessSchedule.class);
        try {
            // Run-mode rules are checked in "edit" mode, with the same error handling as on
            // create.
            this.processScheduleService.checkRunModeProcessSchedule(rpaProcessSchedule, "edit");
          } catch (ISearchException e) {
            return ResultVo.error(e.getResultCode());
          } 
        List<String> scheduleList =JSONObject.parseArray(JSONArray.toJSONString(map.get("schCalScriptList")), String.class) ;
        List<SchedUserMap> schedUserMapList =JSONObject.parseArray(JSONArray.toJSONString(map.get("schedUserMap")), SchedUserMap.class) ;
       
        // Unlike create, the id is required, since the existing row is looked up and overwritten.
        if(null == rpaProcessSchedule || null ==rpaProcessSchedule.getId()) {
            return ResultVo.error(ResultStatus.NULL_PARAM);
        }
        // 添加调度名称长度校验
        if(StringUtils.isNotEmpty(rpaProcessSchedule.getSchName()) && rpaProcessSchedule.getSchName().length()>50) {
            return ResultVo.error(ResultStatus.PROCSCH_NAME_LENGTH);
         }
        // 添加最大并发数校验
        if(null==rpaProcessSchedule.getSchJobNums()) {
            return ResultVo.error(ResultStatus.PROCSCH_JOBNUMS_ISNULL);
        }
        String pattern = "^[0-9]{1,5}$";
        boolean flag =  Pattern.matches(pattern,rpaProcessSchedule.getSchJobNums().toString());
        if(!flag) {
            return ResultVo.error(ResultStatus.PROCSCH_JOBNUMS_ZERO);
        }else if(Integer.parseInt(rpaProcessSchedule.getSchJobNums().toString())==0 ||  !(Integer.parseInt(rpaProcessSchedule.getSchJobNums().toString())<=2000)) {
            return ResultVo.error(ResultStatus.PROCSCH_JOBNUMS_ZERO);
        }
        if(StringUtils.isBlank(rpaProcessSchedule.getSchName()) ||
           StringUtils.isBlank(rpaProcessSchedule.getProcCode()) || null == rpaProcessSchedule.getPriority() ||
           StringUtils.isBlank(rpaProcessSchedule.getProcVer())) {
            return ResultVo.error(ResultStatus.NULL_PARAM);
        }
      // Same nested test as on create; here too runMode must be present.
      if (rpaProcessSchedule.getRunMode().equals(ScheduleRunModels.TIME.getCode()))
        if (rpaProcessSchedule.getScheduleMode().equals("0") && 
            (RpaProcessSchedule.SCRIPT_WORK_DAY.equals(rpaProcessSchedule.getScript()) || 
            RpaProcessSchedule.SCRIPT_WEEKEND.equals(rpaProcessSchedule.getScript()))) {
          this.processScheduleService.nextTimesSatisfy(rpaProcessSchedule, scheduleList, DateUtils.strToDate(rpaProcessSchedule.getScheduleCommand()));
        }  
    //判断流程是否存在
      String procCode = rpaProcessSchedule.getProcCode();
        Processes process = processesService.queryByCode(procCode);
        if(null == process) {
            return ResultVo.error(ResultStatus.EXT_PROCESS_NOT_FIND);
        }else {
           // Unlike create, curOrgName is not copied from the process; it comes only from the
           // organization table or is set to an empty string.
           rpaProcessSchedule.setOrgCode(process.getOrgCode());
           rpaProcessSchedule.setOwberUserId(process.getOwberUserId());
           rpaProcessSchedule.setOwberUser(process.getOwberUser());
           rpaProcessSchedule.setDeveloperUser(process.getDeveloperUser());
           rpaProcessSchedule.setStudioVer(process.getStudioVer());
           rpaProcessSchedule.setClientSeries(process.getClientSeries());
           rpaProcessSchedule.setCompliant(process.getCompliant());
           rpaProcessSchedule.setOperatingSystem(process.getOperatingSystem());
           if (StringUtils.isNotBlank(process.getOrgCode())) {
             QueryWrapper<OrgDef> queryOrgDef = new QueryWrapper<>(); 
             queryOrgDef.eq("org_code", process.getOrgCode());
             queryOrgDef.last("Limit 1");
             OrgDef orgDef = (OrgDef) this.orgDefService.getOne(queryOrgDef);
             rpaProcessSchedule.setCurOrgName(orgDef.getCurName());
           } else {
             rpaProcessSchedule.setCurOrgName("");
           } 
        }
      
      

      // The stored row, read before anything changes, drives both the log description, the old
      // name or the old and new names on a rename, and, at the end, the filter for cancelling
      // pending jobs.
      RpaProcessSchedule rpaProcessScheduleById = (RpaProcessSchedule)processScheduleService.getById(rpaProcessSchedule.getId());
        if(rpaProcessScheduleById !=null) {
            if(rpaProcessScheduleById.getSchName().equals(rpaProcessSchedule.getSchName())) {
                addDesc(OperateLog.Desc.MODIFY_SCHEDULE.getDesc(), rpaProcessScheduleById.getSchName());
            }else {
                addDesc(OperateLog.Desc.MODIFY_SCHEDULE_ONE.getDesc(), rpaProcessScheduleById.getSchName(),rpaProcessSchedule.getSchName()  );
            }
        }else {
            addDesc(OperateLog.Desc.MODIFY_SCHEDULE.getDesc(), "");
        }
        // Uniqueness on edit: a row with the requested name blocks the edit only when the stored
        // name differs, that is on a rename. Renaming A to B while B exists is rejected; saving A
        // under its own name passes.
        QueryWrapper<RpaProcessSchedule> queryWrapper = new QueryWrapper<>();
        queryWrapper.eq("SCH_NAME", rpaProcessSchedule.getSchName());
        queryWrapper.last("Limit 1");
        RpaProcessSchedule rpaProcessScheduleBy = processScheduleService.getOne(queryWrapper);
       Integer status = processScheduleService.robotJudges(rpaProcessSchedule.getProcCode(), rpaProcessSchedule.getProcVer(),process.getClientSeries(),rpaProcessSchedule.getExecRobotsNo(),process.getCompliant());
      
        processScheduleService.judge(status, process.getCompliant()); 
      
      if(null != rpaProcessScheduleBy) {
         if(!rpaProcessScheduleById.getSchName().equals(rpaProcessSchedule.getSchName())) {
             return ResultVo.error(ResultStatus.PROCSCH_NAME_ALREADY_EXISTS);
         }
      }
   //增加cron表达式
      String scheduleExpre = "";
    // Cron handling matches create; the expression is also kept in the local scheduleExpre.
    if("time".equals(rpaProcessSchedule.getRunMode())){
        if(StringUtils.isBlank(rpaProcessSchedule.getScheduleMode())){
            return ResultVo.error(ResultStatus.NULL_PARAM);
        }else if(rpaProcessSchedule.getScheduleMode().equals("6")){// cron模式
            if(!CronExpression.isValidExpression(rpaProcessSchedule.getScheduleCommand())){
                return ResultVo.error(ResultStatus.PRECESSES_CRONEXPR_ERROR);
            }
        }
        String  expressionInfo= CronExpressionFactory.getCronExpression(Integer.valueOf(rpaProcessSchedule.getScheduleMode()),rpaProcessSchedule.getScheduleCommand(),rpaProcessSchedule.getScheduleTime()); ;
        String[] strs= expressionInfo.split("\\|");
        scheduleExpre=strs[1];
        String  scheduleExpreDesc=strs[2];
        rpaProcessSchedule.setScheduleExpreDesc(scheduleExpreDesc);
        rpaProcessSchedule.setScheduleExpre(scheduleExpre);
    }
      // Both timestamps on the entity are set to now, and the same value is reused for the
      // calendar rows below.
      Timestamp now = new Timestamp(Calendar.getInstance().getTimeInMillis());
      rpaProcessSchedule.setCreateTime(now);
      rpaProcessSchedule.setModifyTime(now);
      
      if(null!=rpaProcessSchedule.getEndTime()) {//结束时间大于当前时间
          boolean falgEnd = DateUtils.dateAfter(rpaProcessSchedule.getEndTime(), new Date());
          if(!falgEnd) {
              return ResultVo.error(ResultStatus.PROCSCH_ENDTIME_DATE);
          }
      }else if(null==rpaProcessSchedule.getEndTime()) {//结束时间为空时将数据库中的结束时间置空
          // With a null end time, END_TIME is set to null through an explicit UpdateWrapper. This
          // write runs before the remaining checks, so the column is already cleared when one of
          // them rejects the edit.
          UpdateWrapper<RpaProcessSchedule> updateWrapper = new UpdateWrapper<>();
          updateWrapper.eq("ID", rpaProcessSchedule.getId());
          updateWrapper.set("END_TIME", rpaProcessSchedule.getEndTime());
          this.processScheduleService.update(null, updateWrapper);
      }
    // 定时调度的开始时间必须大于当前时间
      if("0".equals(rpaProcessSchedule.getScheduleMode())) {
        // Same mode "0" rules as on create: the run time may not be in the past and must precede
        // any end time.
        if(StringUtils.isNotEmpty(rpaProcessSchedule.getScheduleCommand()) && DateUtils.dateAfter(new Date(), DateUtils.parseDate(rpaProcessSchedule.getScheduleCommand()+":00"))) {
            return ResultVo.error(ResultStatus.PROCSCH_DSTIME_DATE);
        }
        // 结束时间大于定时时间
        if(null!=rpaProcessSchedule.getEndTime() && !DateUtils.dateAfter(rpaProcessSchedule.getEndTime(), DateUtils.parseDate(rpaProcessSchedule.getScheduleCommand()+":00"))) {
             return ResultVo.error(ResultStatus.PROCSCH_ENDTIME_DSTIME);
        }
    }
      // Mappings are validated before saving, as on create.
      if(null != schedUserMapList) {
          for(SchedUserMap schedUserMap:schedUserMapList) {
            if (StringUtils.isNotEmpty(schedUserMap.getOrgCode())){
              QueryWrapper<OrgDef> queryWrapperOrgDef = new QueryWrapper<>();
              queryWrapperOrgDef.eq("ORG_CODE", schedUserMap.getOrgCode());
              List<OrgDef> list = orgDefService.list(queryWrapperOrgDef);
              if (list.isEmpty()) 
                return ResultVo.error(ResultStatus.ORG_NOT_EXITS); 
            } 
            if(null !=schedUserMap.getUserId()){
              User user = (User)this.userService.getById(schedUserMap.getUserId());
              if(null==user) {
               return ResultVo.error(ResultStatus.USER_NOT_EXIT); 
              }
            } 
          }
      }
      
    //处理流程参数上传文件
      String schParam = rpaProcessSchedule.getSchParam();
      // Same parameter rewrite and Base64 encoding as on create.
      JSONArray paramJsonArray = null;
      if(StringUtils.isNotBlank(schParam)){
          paramJsonArray = JSONObject.parseArray(schParam);
          for (int i = 0; i < paramJsonArray.size(); i++) {
              Object fileValue = paramJsonArray.getJSONObject(i).get("Value");
              Object type = paramJsonArray.getJSONObject(i).get("Type");
              if(("file".equals(type)||"cfile".equals(type)) && fileValue!=null){
                  String pathValue = fileValue.toString();
                  //流程参数文件至共享存储目录
                  String newPathStr = PathUtils.createNewPath(pathValue);
                  paramJsonArray.getJSONObject(i).put("Value",newPathStr); 
              }
              if(fileValue!=null && ("int".equals(type)||"float".equals(type) ||"checkbox".equals(type))){
                  String v = fileValue.toString();
                  if("checkbox".equals(type)){
                      v = v.toLowerCase();
                  }
                  paramJsonArray.getJSONObject(i).put("Value",v);
              }
          }
      }
     
      //流程参数统一为base64
      try {
          Base64.Encoder encoder = Base64.getEncoder();
          if(StringUtils.isNotBlank(schParam)){
              String encodedText = encoder.encodeToString(String.valueOf(paramJsonArray).getBytes("utf-8"));
              rpaProcessSchedule.setSchParam(encodedText);
          }
      } catch (UnsupportedEncodingException e) {
          return ResultVo.error();
      }
      
      // A second parse of the original text feeds dealUploadFile: file parameters whose value
      // contains "/doc/" are set to null in that copy only, so the stored Base64 parameters keep
      // them.
      if(StringUtils.isNotBlank(schParam)){
          JSONArray  paramArray = null;
          if(StringUtils.isNotBlank(schParam)){
              paramArray = JSONObject.parseArray(schParam);
              for (int i = 0; i < paramArray.size(); i++) {
                  if("file".equals(paramArray.getJSONObject(i).get("Type"))||"cfile".equals(paramArray.getJSONObject(i).get("Type"))) {
                      Object fileValue = paramArray.getJSONObject(i).get("Value");
                      if(fileValue!=null){
                          String pathValue = fileValue.toString();
                          if(pathValue.contains("/doc/")){
                              paramArray.getJSONObject(i).put("Value",null); 
                          }
                      }
                  }
              }
          }
          // With a non-blank schParam the array was always parsed above, so dealUploadFile gets
          // its JSON text.
          processesService.dealUploadFile(String.valueOf(paramArray));
      }
      // Calendar rows and the next execution time are handled as on create once the edit succeeds.
      if (this.processScheduleService.editRpaProcessSchedule(rpaProcessSchedule)){
        if (rpaProcessSchedule.getRunMode().equals(ScheduleRunModels.TIME.getCode())) {
          if (RpaProcessSchedule.SCRIPT_WORK_DAY.equals(rpaProcessSchedule.getScript()) || 
              RpaProcessSchedule.SCRIPT_WEEKEND.equals(rpaProcessSchedule.getScript())) {
            QueryWrapper<SchCalScript> script = new QueryWrapper(); 
            script.eq("SCH_ID", rpaProcessSchedule.getId());
            this.schCalScriptService.remove(script);
            
            QueryWrapper<SchCalLog> calLogQueryWrapper=new QueryWrapper<>();
            calLogQueryWrapper.eq("SCH_ID", rpaProcessSchedule.getId());
            calLogQueryWrapper.eq("CAL_ID", rpaProcessSchedule.getCalendarId());
            SchCalLog calLog = (SchCalLog)this.schCalLogService.getOne(calLogQueryWrapper);
            if (calLog == null) {
              SchCalLog cal = new SchCalLog();
              cal.setSchId(rpaProcessSchedule.getId());
              cal.setCalId(rpaProcessSchedule.getCalendarId());
              cal.setCreateTime(now);
              cal.setModifyTime(now);
              this.schCalLogService.save(cal);
            } 
            if (null != scheduleList && scheduleList.size() > 0) {
              for (String addedDay : scheduleList) {
                SchCalScript calScript = new SchCalScript();
                calScript.setSchId(rpaProcessSchedule.getId());
                calScript.setCalId(rpaProcessSchedule.getCalendarId());
                calScript.setAddedDay(DateUtils.strToDate(addedDay));
                calScript.setCreateTime(now);
                calScript.setModifyTime(now);
                this.schCalScriptService.save(calScript);
              } 
            } 
          } 
        } 

        String cron = rpaProcessSchedule.getScheduleExpre();
        if (StringUtils.isNotEmpty(cron)) {
          Date nextExeTime = this.processScheduleService.getNextExeTime(rpaProcessSchedule, 0);
          if (null != nextExeTime) {
            rpaProcessSchedule.setNextExeTime(new Timestamp(nextExeTime.getTime()));
            this.processScheduleService.updateById(rpaProcessSchedule);
          } 
        } 
        // User mappings are replaced, not merged: all rows for the schedule are removed first, so
        // an empty or missing list leaves the schedule with none.
        QueryWrapper<SchedUserMap> queryWrapperSchedUserMap=new QueryWrapper<>();
        queryWrapperSchedUserMap.eq("SCHED_ID", rpaProcessSchedule.getId());
        schedUserMapService.remove(queryWrapperSchedUserMap);
        if (null != schedUserMapList && schedUserMapList.size() >0 ) {
          for (SchedUserMap schedUserMap : schedUserMapList) {
            schedUserMap.setSchedId(rpaProcessSchedule.getId()); 
            if (StringUtils.isNotEmpty(schedUserMap.getOrgCode())){
              QueryWrapper<OrgDef> queryWrapperOrgDef = new QueryWrapper<>();
              queryWrapperOrgDef.eq("ORG_CODE", schedUserMap.getOrgCode());
              List<OrgDef> list = orgDefService.list(queryWrapperOrgDef);
              if (list.isEmpty()) 
                return ResultVo.error(ResultStatus.ORG_NOT_EXITS); 
            } 
            if(null !=schedUserMap.getUserId()){
              User user = (User)this.userService.getById(schedUserMap.getUserId());
              if(null==user) {
               return ResultVo.error(ResultStatus.USER_NOT_EXIT); 
              }
            } 
            schedUserMap.setCreateTime(DateUtils.getTimestamp());
            schedUserMap.setModifyTime(DateUtils.getTimestamp());
            schedUserMapService.save(schedUserMap);
          } 
        } 
    if(rpaProcessSchedule.getWhetherCancel()) {
        // 取消非在途任务
        QueryWrapper<RpaJob> queryWrapperJob = new QueryWrapper<>();   
        if (null!= rpaProcessScheduleById) {   
        queryWrapperJob.eq("SCHEDULE_ID", rpaProcessScheduleById.getId());
        queryWrapperJob.eq("PROC_CODE", rpaProcessScheduleById.getProcCode());
        if(!LatestVersion.LASTER.getCode().equals(rpaProcessScheduleById.getProcVer())) {
            queryWrapperJob.eq("PROC_VER", rpaProcessScheduleById.getProcVer());                         
        }               
        queryWrapperJob.eq("STATUS", RpaJobStatus.PENDING.getCode());
        if(StringUtils.isNotBlank(rpaProcessScheduleById.getExecRobotsNo())) {
            queryWrapperJob.eq("EXEC_ROBOTS_NO", rpaProcessScheduleById.getExecRobotsNo());
        }
        List<RpaJob> jobs = rpaJobService.list(queryWrapperJob);
        if (null!=jobs) {
            for (RpaJob job  : jobs) {
                // Jobs that robotPendingJobCache reports are skipped and keep their status; the
                // others are cancelled by pushing a CANCELLED entry into jobStatusCache, tagged
                // with this class's name.
                boolean isExist = robotPendingJobCache.checkHasJob(job.getJobNo(), null) ;
                if (isExist) {continue;}
                JobStatusFullInofBuilder builder = JobStatusFullInofBuilder.newBuilder(job.getId(), job.getJobNo(), RpaJobStatus.CANCELLED.getCode());
                this.jobStatusCache.chacheStatus(builder.build(), this.getClass().getName());
            }
        }
      }
    }
        return ResultVo.ok();
      } 
      return ResultVo.error();
  }
    
    /**
     * Enables or disables a schedule. Status 1 stops the external job; any other status may
     * refresh the next execution time and then calls startJobReissue with the stored row.
     */
    @PostMapping("status")
    @ApiOperation(value = "流程调度启停用", notes = "流程调度启停用")
    @OperateLog(module = OperateLog.Module.SCHEDULE, type = OperateLog.Type.MODIFY)
    public ResultVo<?> updateSchedulerStatus(@RequestBody RpaProcessScheduleVo rpaProcessScheduleVo) {
    	log.info("修改流程状态：{}",rpaProcessScheduleVo);
    	try {
    		if(null == rpaProcessScheduleVo.getId() || null == rpaProcessScheduleVo.getStatus()) {
    			 return ResultVo.error(ResultStatus.NULL_PARAM);
            }
    		// A missing schedule is answered with PROCSCH_INFO_ALREADY_EXISTS, the code singleton
    		// and start also return for that case.
    		RpaProcessSchedule result = (RpaProcessSchedule)processScheduleService.getById(rpaProcessScheduleVo.getId());
            if(null==result) {
            	return ResultVo.error(ResultStatus.PROCSCH_INFO_ALREADY_EXISTS);
            }
            addDesc(OperateLog.Desc.MODIFY_SCHEDULE_STATUS.getDesc(), result.getSchName());

    		// The update entity carries only the id and the new status, so the loaded row is not
    		// written back by this update.
    		RpaProcessSchedule rpaProcessSchedule = new RpaProcessSchedule();
    		rpaProcessSchedule.setId(rpaProcessScheduleVo.getId());
    		rpaProcessSchedule.setStatus(rpaProcessScheduleVo.getStatus());
    		if(processScheduleService.updateById(rpaProcessSchedule)) {
              if (rpaProcessScheduleVo.getStatus().intValue() == 1) {
                  scheduleXxljobApi.stopXxljobInfo(result.getJobInfoId());
              }else {
                  // Only when startReissue is exactly FALSE, not null, is the next execution time
                  // recomputed from the stored cron and saved together with the new status.
                  // startJobReissue then receives the row, whose status field holds the new value
                  // only if that branch ran.
                  if (Boolean.FALSE.equals(result.getStartReissue()) ) {
                      String cron = result.getScheduleExpre();
                      if(StringUtils.isNotEmpty(cron)) {
                          Date nextExeTime = processScheduleService.getNextExeTime(result, 0);
                          if(null != nextExeTime) {
                              result.setStatus(rpaProcessScheduleVo.getStatus());
                              result.setNextExeTime(new Timestamp(nextExeTime.getTime()));
                              processScheduleService.updateById(result);
                          }
                      }
                  }
                  scheduleXxljobApi.startJobReissue(result);
              }
    			return ResultVo.ok();
    		}
    		
    	}catch(ISearchException e) {
            // Service exceptions propagate to the caller; others are logged and give a generic
            // error, as does updateById returning false.
            throw e;
        } catch (Exception e) {
            log.warn(e, "修改流程调度任务状态");
            return ResultVo.error();
        } 
		return ResultVo.error();
    }
    
    /**
     * Returns one stored schedule; a missing id is answered with NULL_PARAM built through the
     * constructor, a missing row with PROCSCH_INFO_ALREADY_EXISTS.
     */
    @PostMapping("singleton")
    @ApiOperation(value = "获取单个调度信息", notes = "获取单个调度信息")
    public ResultVo<?> singleton(Long id) {
    	log.info("获取单个调度信息：id={}", id);
    	try {
			if(id == null) {
				return new ResultVo<>(ResultStatus.NULL_PARAM);
			}
			RpaProcessSchedule result = (RpaProcessSchedule)processScheduleService.getById(id);
			if(null==result) {
            	return ResultVo.error(ResultStatus.PROCSCH_INFO_ALREADY_EXISTS);
            }
			return ResultVo.ok(result);
    	}catch (Exception e) {
			log.warn(e, "获取单个调度信息出错");
			return ResultVo.error();
		}
    }
    
    /**
     * Runs a stored schedule now: resolves the process, its supported series, the schedule's apply
     * users and its version, lets rpaCronJob build the job, adjusts it for a manual run and
     * submits it through rpaJobService when the license is active.
     */
    @PostMapping("start")
    @ApiOperation(value = "立即执行", notes = "立即执行")
    @OperateLog(module = OperateLog.Module.SCHEDULE, type = OperateLog.Type.CREATE)
    public ResultVo<?> start(Long id,@RequestHeader(value = "accesstoken", required = true) String accessToken) {
        try {
            // The requester's user name and current identity menu are written into the job further
            // down.
            UserDetailsVo user = findUserInToken(accessToken);
            if (id == null) { return new ResultVo<>(ResultStatus.NULL_PARAM); }
            RpaProcessSchedule rpaProcessSchedule = (RpaProcessSchedule)processScheduleService.getById(id);
            if (null == rpaProcessSchedule) { return ResultVo.error(ResultStatus.PROCSCH_INFO_ALREADY_EXISTS); }
            addDesc(OperateLog.Desc.EXECUTE_IMMEDIATELY.getDesc());
            Processes processes = processesService.queryByCode(rpaProcessSchedule.getProcCode());
            // This exception is thrown inside the try, so the generic handler below logs it and
            // returns a plain error rather than EXT_PROCESS_NOT_FIND.
            if (null == processes) { throw new ISearchException(ResultStatus.EXT_PROCESS_NOT_FIND); }
            // A blank result from parseSeriesWithSupport for the process's studio version refuses
            // the run with PROC_SERIES_SUPPORT_ERR before any job is built.
            String series = AbilityConfig.parseSeriesWithSupport(processes.getStudioVer());
            if(StringUtils.isBlank(series)) {
                return ResultVo.error(ResultStatus.PROC_SERIES_SUPPORT_ERR);
            }
            String applyUsers = queryApplyUsers(rpaProcessSchedule.getId());
            // queryProcVer resolves LASTER to a released version row; a null result stops the run
            // with a logged error.
            ProcessesVers procVer = queryProcVer(rpaProcessSchedule.getProcCode(), rpaProcessSchedule.getProcVer());
            if(null ==  procVer) {
                log.error("立即执行失败,未获取到流程版本信息");
                return ResultVo.error();
            }
            RpaJob job = this.rpaCronJob.addJob(rpaProcessSchedule,processes,1,procVer,applyUsers);
            if (null == job) {
                log.warn("立即执行失败");
                return ResultVo.error(); 
            }
            // The built job is adjusted for a manual run: priority -1, schedule type "manager",
            // job type set to the requester's user name, produce type "manual_run", schedule time
            // now and the requester's current identity menu name.
            job.setPriority(-1);
            job.setSchType("manager");
            job.setJobType(user.getUserName());
            job.setProduceType("manual_run");
            job.setScheduleTime(DateUtils.getTimestamp());
            job.setIdentityDesc(user.getCurIdenMenu().getMenuName());
            // proChange is looked up with the schedule's version string exactly as stored, not the
            // row resolved above; getOne with false does not throw when several rows match, and
            // any failure here is only logged, leaving proChange null.
            String proChange = null;
            try {
                QueryWrapper<ProcessesVers> verWrapper = new QueryWrapper<>();
                verWrapper.eq("PROC_CODE", rpaProcessSchedule.getProcCode());
                verWrapper.eq("PROC_VER", rpaProcessSchedule.getProcVer());
                verWrapper.last("Limit 1");
                ProcessesVers processesVers = processesVersService.getOne(verWrapper,false);
                if (null!=processesVers) {
                    proChange = processesVers.getProChange();
                }
            } catch (Exception e) {
               log.warn(e);
            }
            // Without an active license no job is submitted and a dedicated error code is
            // returned.
            if(licenseCache.platIsActive()) {
                rpaJobService.addJob(job,proChange,series,processes.getCompliant(),processes.getOperatingSystem());
                return ResultVo.ok();
            }
            log.warn("生成任务失败,license无效");
            return ResultVo.error(ResultStatus.FAILED_TO_GENERATE_TASK_AND_INVALID_LICENSE);
        }catch (Exception ex) {
            log.warn(ex, "立即执行出错");
            return ResultVo.error(); 
        } 
    }

    /**
     * Builds an expression preview without saving anything. The HTTP status is always 200; success
     * or failure is carried in the ResultVo status.
     */
    @PostMapping("cronexpr")
    @ApiOperation(value = "生成调度表达式", notes = "生成调度表达式")
    public ResponseEntity<ResultVo<?>> getCronExpression(RpaProcessScheduleVo rpaProcessScheduleVo) {
        log.info("生成调度表达式：{}", rpaProcessScheduleVo);
        try {
            // A missing mode gives INVALID_PARAM; a non-numeric mode makes Integer.valueOf throw
            // and ends as SYSTEM_ERR.
            if (rpaProcessScheduleVo == null || StringUtils.isBlank(rpaProcessScheduleVo.getScheduleMode())) { return ResponseEntity.ok(new ResultVo<>(ResultStatus.INVALID_PARAM)); }
            String expressionInfo = CronExpressionFactory.getCronExpression(Integer.valueOf(rpaProcessScheduleVo.getScheduleMode()), rpaProcessScheduleVo
                    .getScheduleCommand(), rpaProcessScheduleVo.getScheduleTime());
            Map<String, Object> map = new HashMap<>();
            // The factory's '|'-separated result maps index 0 to scheduleMode, 1 to scheduleExpre
            // and 2 to scheduleExpreDesc; putIfAbsent acts like put on this fresh map.
            String[] strs = expressionInfo.split("\\|");
            map.putIfAbsent("scheduleMode", strs[0]);
            map.putIfAbsent("scheduleExpre", strs[1]);
            map.putIfAbsent("scheduleExpreDesc", strs[2]);
            return ResponseEntity.ok(new ResultVo(ResultStatus.SUCCESS, map));
        } catch (Exception ex) {
            log.warn(ex, "生成调度表达式", new Object[0]);
            return ResponseEntity.ok(new ResultVo<>(ResultStatus.SYSTEM_ERR ));
        } 
    }

    
    
    /**
     * Validates a raw cron expression with Quartz only; "succ" is returned for a valid one.
     */
    @GetMapping("test")
    @ApiOperation(value = "检测调度器表达式", notes = "检测调度器表达式")
    public ResultVo<?> scheduler(String expression) {
    	log.info("检测调度器表达式：expression={}", expression);
    	try {
    		if(!CronExpression.isValidExpression(expression)) {
    			return ResultVo.error(ResultStatus.PRECESSES_CRONEXPR_ERROR);
            }
    		return ResultVo.ok("succ");
    	}catch (Exception e) {
			log.warn(e, "检测调度器表达式");
			return ResultVo.error();
		}
    }
    
    /**
     * Answers true when at least one PENDING job matches the schedule id, process code, version
     * and, when set, robot numbers, and false otherwise.
     */
    @GetMapping("whether")
    @ApiOperation(value = "检查是否有等待运行任务", notes = "检查是否有等待运行任务")
    public ResultVo<?> whetherCancel(RpaProcessSchedule schedule) {
        QueryWrapper<RpaJob> queryWrapperJob = new QueryWrapper<>();
        queryWrapperJob.eq("SCHEDULE_ID", schedule.getId());
        queryWrapperJob.eq("PROC_CODE", schedule.getProcCode());
        queryWrapperJob.eq("STATUS", RpaJobStatus.PENDING.getCode());
        // For LASTER the version filter uses the first released version after sorting with
        // ProcVerComparator; if no released version exists, no version filter is added and pending
        // jobs of any version count. The cancel step in editScheduler never filters by version for
        // LASTER.
        if(LatestVersion.LASTER.getCode().equals(schedule.getProcVer())) {
            QueryWrapper<ProcessesVers> queryWrapperVers = new QueryWrapper<>();
            queryWrapperVers.eq("PROC_CODE", schedule.getProcCode());
            queryWrapperVers.eq("WORK_STATUS", ProcessesStatus.RELEASE.getCode());
            List<ProcessesVers> listVers = processesVersService.list(queryWrapperVers);
            if(CollectionUtils.isNotEmpty(listVers)) {
                Collections.sort(listVers, new ProcVerComparator());
                ProcessesVers processesVers = listVers.get(0);
                queryWrapperJob.eq("PROC_VER", processesVers.getProcVer());
            } 
        }else {
            queryWrapperJob.eq("PROC_VER", schedule.getProcVer());
        }
        if(StringUtils.isNotBlank(schedule.getExecRobotsNo())) {
            queryWrapperJob.eq("EXEC_ROBOTS_NO", schedule.getExecRobotsNo());
        }
        Long count = rpaJobService.count(queryWrapperJob);
        boolean flag = false;
        if(count>0) {
            flag = true;
        }
        
        return ResultVo.ok(flag);
    }   
    
    /**
     * Exports the caller's schedule list in the requested format; a blank exportType raises
     * NULL_PARAM. File name, title and subtitle all use the SCHEDULE_LIST message, and the creator
     * shown is the user's alias, or the user name when the alias is blank.
     */
    @PostMapping("/export")
    @ApiOperation(value = "调度导出", notes = "调度导出")
    @OperateLog(module = OperateLog.Module.SCHEDULE, type = OperateLog.Type.EXPORT)
    public void exportLog(HttpServletResponse response,
                          @RequestHeader("accesstoken")String accesstoken,
                          @RequestBody RpaProcessScheduleVo processScheduleVo) {
       
        UserDetailsVo user = findUserInToken(accesstoken);
        String exportType = processScheduleVo.getExportType();
        if (StringUtils.isBlank(exportType)) {
            throw new ISearchException(ResultStatus.NULL_PARAM);
        }

        ExportData reportData = new ExportData(exportType);
        reportData.setFileName(ResultStatus.SCHEDULE_LIST.getMsg());
        reportData.setTitle(ResultStatus.SCHEDULE_LIST.getMsg());
        reportData.setSubtitle(ResultStatus.SCHEDULE_LIST.getMsg());
        if (StringUtils.isNotBlank(user.getUserAlias())) {
            reportData.setCreateUser(user.getUserAlias());
        }else {
            reportData.setCreateUser(user.getUserName());
        }
        reportData.setShowCreate(true);
        reportData.setShowFoot(true);
        reportData.setShowTitle(true);

        List<TableTitle> tableTitleList = buildTitels(exportType);
        List<String[]> datasList = buildDatas(user,processScheduleVo);
        // The log description records the number of exported rows.
        addDesc(OperateLog.Desc.EXPORT_SCHEDULE.getDesc(),datasList.size());
        // xlsx output is organised by sheet: one sheet named after SCHEDULE_LIST holds the same
        // titles and rows that the other formats receive as flat lists.
        if ("xlsx".equals(exportType)) {
            String sheetName = ResultStatus.SCHEDULE_LIST.getMsg();
            List<String> sheetNames = new ArrayList<>();
            sheetNames.add(sheetName);
            reportData.setSheetNames(sheetNames);
            Map<String, List<TableTitle>> sheetTitles = new HashMap<>();
            sheetTitles.put(sheetName, tableTitleList);
            reportData.setSheetTitles(sheetTitles);
            Map<String, List<String[]>> sheetDatas = new HashMap<>();
            sheetDatas.put(sheetName, datasList);
            reportData.setSheetDatas(sheetDatas);
        } else {
            reportData.setDatas(datasList);
            reportData.setTitles(tableTitleList);
        }
        // exportDatas writes the result to the servlet response; the method itself returns
        // nothing.
        exportDatas(response, reportData);
    }

    /**
     * Builds the nine column titles in the order buildDatas fills each row, so indices 0 to 8 must
     * stay aligned between the two methods. html, pdf and any other type share one width set; xlsx
     * widths are those same numbers times 256, e.g. 3 * 1024 = 3072 = 12 * 256 and 2.75 * 1024 =
     * 2816 = 11 * 256.
     */
    private List<TableTitle> buildTitels(String exportType) {
        Integer[] widthArr = new Integer[9];
        if ("html".equals(exportType)) {
            widthArr[0] = 12;
            widthArr[1] = 12;
            widthArr[2] = 11;
            widthArr[3] = 20;
            widthArr[4] = 12;
            widthArr[5] = 9;
            widthArr[6] = 8;
            widthArr[7] = 10;
            widthArr[8] = 6;
        }else if ("pdf".equals(exportType)) {
            widthArr[0] = 12;
            widthArr[1] = 12;
            widthArr[2] = 11;
            widthArr[3] = 20;
            widthArr[4] = 12;
            widthArr[5] = 9;
            widthArr[6] = 8;
            widthArr[7] = 10;
            widthArr[8] = 6;
        } else if ("xlsx".equals(exportType)) {
            // The (int) casts lose nothing: each factor times 1024 is a whole number, e.g. 2.25 *
            // 1024 = 2304 = 9 * 256 and 1.5 * 1024 = 1536 = 6 * 256.
            widthArr[0] = 3 * 1024;
            widthArr[1] = 3 * 1024;
            widthArr[2] = (int)(2.75 * 1024);
            widthArr[3] = 5 * 1024;
            widthArr[4] = 3 * 1024;
            widthArr[5] = (int)(2.25 * 1024);
            widthArr[6] = 2 * 1024;
            widthArr[7] = (int)(2.5 * 1024);
            widthArr[8] = (int)(1.5 * 1024);
        } else {
            widthArr[0] = 12;
            widthArr[1] = 12;
            widthArr[2] = 11;
            widthArr[3] = 20;
            widthArr[4] = 12;
            widthArr[5] = 9;
            widthArr[6] = 8;
            widthArr[7] = 10;
            widthArr[8] = 6;
        }
        List<TableTitle> titles = new ArrayList<>();
        // A new TableTitle is created for each column before the variable is reassigned, so every
        // list entry is a separate object.
        TableTitle tableTitle = new TableTitle();
        tableTitle.setName(ResultStatus.SCHEDULE_NAME.getMsg());
        tableTitle.setWidth(widthArr[0]);
        tableTitle.setAlign(1);
        titles.add(tableTitle);

        tableTitle = new TableTitle();
        tableTitle.setName(ResultStatus.PROCESS.getMsg());
        tableTitle.setWidth(widthArr[1]);
        tableTitle.setAlign(1);
        titles.add(tableTitle);

        tableTitle = new TableTitle();
        tableTitle.setName(ResultStatus.VER.getMsg());
        tableTitle.setWidth(widthArr[2]);
        tableTitle.setAlign(1);
        titles.add(tableTitle);

        tableTitle = new TableTitle();
        tableTitle.setName(ResultStatus.SCHEDULING_INFORMATION.getMsg());
        tableTitle.setWidth(widthArr[3]);
        tableTitle.setAlign(1);
        titles.add(tableTitle);

        tableTitle = new TableTitle();
        tableTitle.setName(ResultStatus.DEPARTMENT.getMsg());
        tableTitle.setWidth(widthArr[4]);
        tableTitle.setAlign(1);
        titles.add(tableTitle);
        
        tableTitle = new TableTitle();
        tableTitle.setName(ResultStatus.PRIORITY.getMsg());
        tableTitle.setWidth(widthArr[5]);
        tableTitle.setAlign(2);
        titles.add(tableTitle);

        tableTitle = new TableTitle();
        tableTitle.setName(ResultStatus.STATUS.getMsg());
        tableTitle.setWidth(widthArr[6]);
        tableTitle.setAlign(0);
        titles.add(tableTitle);

        tableTitle = new TableTitle();
        tableTitle.setName(ResultStatus.NEXT_EXECUTION_TIME.getMsg());
        tableTitle.setWidth(widthArr[7]);
        tableTitle.setAlign(0);
        titles.add(tableTitle);

        tableTitle = new TableTitle();
        tableTitle.setName(ResultStatus.PROCCESS_DEV_VERSION.getMsg());
        tableTitle.setWidth(widthArr[8]);
        tableTitle.setAlign(0);
        titles.add(tableTitle);
        return titles;
    }

    /**
     * Runs the list query for the export with the department scope from parseAuthDepts, no client
     * org filter and page 1 of size 10000, then turns each schedule into nine display strings.
     */
    private List<String[]> buildDatas(UserDetailsVo userVo,RpaProcessScheduleVo processScheduleVo) {
      List<String[]> datas = new ArrayList<>();
      String loginUserName = userVo.getUserName();
      // The list endpoint keeps the client's filter and uses parseAuthDept; here the filter is
      // cleared and the plural parseAuthDepts supplies the scope.
      processScheduleVo.setQueryOrgCode("");
      processScheduleVo.setUserName(loginUserName);
      processScheduleVo.setOrgCode(AuthUtils.parseAuthDepts(userVo));//组织部门
      processScheduleVo.setSize(10000);//导出上限
      processScheduleVo.setPage(1);
      PageResult<RpaProcessSchedule> result = processScheduleService.processScheduleList(processScheduleVo);
      for (RpaProcessSchedule schedule : result.getItems()) {
          String[] oneDate = new String[9];

          // Priority codes 0, 1 and 2 become the urgent, ordinary and low-level labels, and status
          // 0 and 1 the enabled and deactivated labels. Any other code leaves the field as the
          // service returned it, and String.valueOf then prints a null field as the text "null".
          if (schedule.getPriority().intValue() == 0) {
              schedule.setPriorityMap(ResultStatus.URGENT.getMsg());
          }
          if (schedule.getPriority().intValue() == 1) {
              schedule.setPriorityMap(ResultStatus.ORDINARY.getMsg());
          }
          if (schedule.getPriority().intValue() == 2) {
              schedule.setPriorityMap(ResultStatus.LOW_LEVEL.getMsg());
          }

          if (schedule.getStatus().intValue() == 0) {
              schedule.setStatusMap(ResultStatus.ENABLE.getMsg());
          }

          if (schedule.getStatus().intValue() == 1) {
              schedule.setStatusMap(ResultStatus.DEACTIVATE.getMsg());
          }

          // Column order: name, process name, version, schedule description, department, priority
          // label, status label, next execution time (empty when unset) and studio version.
          oneDate[0] = schedule.getSchName();
          oneDate[1] = schedule.getProcName();
          oneDate[2] = schedule.getProcVer();
          oneDate[3] = schedule.getScheduleExpreDesc();
          oneDate[4] = schedule.getCurName();
          oneDate[5] = String.valueOf(schedule.getPriorityMap());
          oneDate[6] = String.valueOf(schedule.getStatusMap());
          if (schedule.getNextExeTime() == null) {
              oneDate[7] = "";
          }else {
              oneDate[7] = DateUtils.formatDate(schedule.getNextExeTime());
          }
          oneDate[8] = schedule.getStudioVer();
          datas.add(oneDate);
      }
      return datas;
  }
    
    /**
     * Runs a process once from an unsaved schedule description: checks the process, robots and
     * series, rewrites parameters as on create, builds an RpaJob by hand from the schedule, the
     * process and its exact version row, and submits it when the license is active. The schedule
     * itself is not stored here, and the job's scheduleId is whatever id the request carried.
     */
    @PostMapping("saveSchOne")
    @ApiOperation(value = "调度一次", notes = "调度一次")
    @OperateLog(module = OperateLog.Module.PROC, type = OperateLog.Type.CREATE)
    public ResultVo<?> saveSchOne(@RequestBody Map<String,Object> map,@RequestHeader(value = "accesstoken", required = true) String accesstoken) {
        UserDetailsVo userToken = findUserInToken(accesstoken);
        RpaProcessSchedule rpaProcessSchedule = JSONObject.parseObject(JSONArray.toJSONString(map.get("schedule")), RpaProcessSchedule.class);
        List<SchedUserMap> schedUserMapList =JSONObject.parseArray(JSONArray.toJSONString(map.get("schedUserMap")), SchedUserMap.class) ; 
        if(null == rpaProcessSchedule) {
           return ResultVo.error(ResultStatus.NULL_PARAM);
        }
        addDesc(OperateLog.Desc.SCHEDULE_ONCE.getDesc(),rpaProcessSchedule.getProcCode(),rpaProcessSchedule.getProcVer() );
      //判断流程是否存在
      String procCode = rpaProcessSchedule.getProcCode();
      Processes processes = processesService.queryByCode(procCode);
      if(null == processes) {
        return ResultVo.error(ResultStatus.EXT_PROCESS_NOT_FIND);
      } 
      // The robot and compliance check runs before the series check; the start endpoint has no
      // robot check.
      Integer status = processScheduleService.robotJudges(rpaProcessSchedule.getProcCode(), rpaProcessSchedule.getProcVer(),processes.getClientSeries(),rpaProcessSchedule.getExecRobotsNo(),processes.getCompliant());
      processScheduleService.judge(status, processes.getCompliant()); 
      
      String series = AbilityConfig.parseSeriesWithSupport(processes.getStudioVer());
      if(StringUtils.isBlank(series)) {
          return ResultVo.error(ResultStatus.PROC_SERIES_SUPPORT_ERR);
      }
          // These fields are set on the schedule entity, while the job below takes its Owber user,
          // developer and org values directly from the process.
          rpaProcessSchedule.setOrgCode(processes.getOrgCode());
          rpaProcessSchedule.setCurOrgName(processes.getCurOrgName());
          rpaProcessSchedule.setOwberUserId(processes.getOwberUserId());
          rpaProcessSchedule.setOwberUser(processes.getOwberUser());
          rpaProcessSchedule.setDeveloperUser(processes.getDeveloperUser());
          if (StringUtils.isNotBlank(processes.getOrgCode())) {
            QueryWrapper<OrgDef> queryOrgDef = new QueryWrapper<>(); 
            queryOrgDef.eq("org_code", processes.getOrgCode());
            queryOrgDef.last("Limit 1");
            OrgDef orgDef = (OrgDef) this.orgDefService.getOne(queryOrgDef);
            rpaProcessSchedule.setCurOrgName(orgDef.getCurName());
          } else {
            rpaProcessSchedule.setCurOrgName("");
          } 
      Timestamp now = new Timestamp(Calendar.getInstance().getTimeInMillis());
      rpaProcessSchedule.setCreateTime(now);
      rpaProcessSchedule.setModifyTime(now);
      // Collects requesters as plain org codes and as user names wrapped in dashes; the decoding
      // loop further down strips one character from each end to recover a user name.
      List<String> schOwnerNameList = new ArrayList<>();
      if(null != schedUserMapList) {
          for(SchedUserMap schedUserMap:schedUserMapList) {
            if (StringUtils.isNotEmpty(schedUserMap.getOrgCode())){
                schOwnerNameList.add(schedUserMap.getOrgCode());
              QueryWrapper<OrgDef> queryWrapperOrgDef = new QueryWrapper<>();
              queryWrapperOrgDef.eq("ORG_CODE", schedUserMap.getOrgCode());
              List<OrgDef> list = orgDefService.list(queryWrapperOrgDef);
              if (list.isEmpty()) 
                return ResultVo.error(ResultStatus.ORG_NOT_EXITS); 
            } 
            if(null !=schedUserMap.getUserId()){
              User user = (User)this.userService.getById(schedUserMap.getUserId());
              if(null==user) {
               return ResultVo.error(ResultStatus.USER_NOT_EXIT); 
              }
              schOwnerNameList.add("-"+user.getUserName()+"-");
            }
          }
      }
    //处理流程参数上传文件
      String schParam = rpaProcessSchedule.getSchParam();
      // Same parameter rewrite and encoding as on create; the job later receives the encoded value
      // as its parameter.
      JSONArray paramJsonArray = null;
      if(StringUtils.isNotBlank(schParam)){
          paramJsonArray = JSONObject.parseArray(schParam);
          for (int i = 0; i < paramJsonArray.size(); i++) {
              Object fileValue = paramJsonArray.getJSONObject(i).get("Value");
              Object type = paramJsonArray.getJSONObject(i).get("Type");
              if(("file".equals(type)||"cfile".equals(type)) && fileValue!=null){
                  String pathValue = fileValue.toString();
                  //流程参数文件至共享存储目录
                  String newPathStr = PathUtils.createNewPath(pathValue);
                  paramJsonArray.getJSONObject(i).put("Value",newPathStr); 
              }
              if(fileValue!=null && ("int".equals(type)||"float".equals(type)||"checkbox".equals(type))){
                  String v = fileValue.toString(); 
                  if("checkbox".equals(type)){
                      v = v.toLowerCase();
                  }
                  paramJsonArray.getJSONObject(i).put("Value",v);
              }
          }
      }
      //流程参数统一为base64
      try {
          Base64.Encoder encoder = Base64.getEncoder();
          if(StringUtils.isNotBlank(schParam)){
              String encodedText = encoder.encodeToString(String.valueOf(paramJsonArray).getBytes("utf-8"));
              rpaProcessSchedule.setSchParam(encodedText);
          }
      } catch (UnsupportedEncodingException e) {
          return ResultVo.error();
      }
      if(StringUtils.isNotBlank(rpaProcessSchedule.getSchParam())){ 
          processesService.dealUploadFile(schParam);
      }
      

    // The exact version row is looked up with Limit 1, and LASTER is not resolved here as it is in
    // start. A missing row makes the job fall back to the process's file and leaves its work
    // status unset.
    QueryWrapper<ProcessesVers> queryWrapperVers = new QueryWrapper<>();
    queryWrapperVers.eq("PROC_CODE", rpaProcessSchedule.getProcCode());
    queryWrapperVers.eq("PROC_VER", rpaProcessSchedule.getProcVer());
    queryWrapperVers.last("Limit 1");
    ProcessesVers processesVers = (ProcessesVers)processesVersService.getOne(queryWrapperVers);
    
      // The job is filled field by field; scheduleTime, jobTime and both audit times share the
      // single timestamp taken above.
      RpaJob job = new RpaJob();
      job.setScheduleId(rpaProcessSchedule.getId());
      job.setJobNo(UUID.randomUUID().toString());
      // jobOrder is the current epoch milliseconds and jobNo a random UUID, so each run-once job
      // gets a fresh number.
      job.setJobOrder(Long.valueOf(System.currentTimeMillis()));
      job.setSchName(rpaProcessSchedule.getSchName());
      job.setExecRobotsNo(rpaProcessSchedule.getExecRobotsNo());
      job.setExecRobotsNames(rpaProcessSchedule.getExecRobotsNames());
      job.setProcCode(rpaProcessSchedule.getProcCode());
      job.setProcName(processes.getProcName());
      if (null != processesVers) {
          job.setProcFile(processesVers.getProcFile());
      }else {
          job.setProcFile(processes.getProcFile());
      }
      job.setProcVer(rpaProcessSchedule.getProcVer());
      job.setPublishTime(processes.getPublishTime());
      job.setOrgCode(processes.getOrgCode());
      if (StringUtils.isNotBlank(processes.getOrgCode())) {
          QueryWrapper<OrgDef> queryOrgDef = new QueryWrapper<>(); 
          queryOrgDef.eq("org_code", processes.getOrgCode());
          queryOrgDef.last("Limit 1");
          OrgDef orgDef = (OrgDef) this.orgDefService.getOne(queryOrgDef);
          job.setCurOrgName(orgDef.getCurName());
      } else {
          job.setCurOrgName("");
      } 
      job.setDeveloperUser(processes.getDeveloperUser());
      job.setScheduleTime(now);
      job.setJobTime(now);
      // New jobs start as PENDING with runTimes 1; the priority copied here is replaced by -1
      // further down.
      job.setStatus(RpaJobStatus.PENDING.getCode());
      job.setExecRobotsAlias(rpaProcessSchedule.getExecRobotsAlias());
      job.setAutoStopTime(rpaProcessSchedule.getAutoStopTime());
      job.setRunTimes(1);
      job.setParameter(rpaProcessSchedule.getSchParam());
      job.setPriority(rpaProcessSchedule.getPriority());
      job.setDescription(processes.getProcDesc());
      job.setCreateTime(now);
      job.setModifyTime(now);
     
      
      if(!schOwnerNameList.isEmpty()) {
          // List.toString gives "[a, -b-]"; dropping the first and last character removes the
          // brackets and removing every space gives "a,-b-", which is split again below. Spaces
          // inside names are removed as well.
          job.setApplyUsers(schOwnerNameList.toString().substring(1,schOwnerNameList.toString().length()-1).replaceAll(" ", ""));//转换为字符串并去掉[]
      }
      String applyUsers = job.getApplyUsers();
      if(StringUtils.isNotBlank(applyUsers)) {
      StringBuffer str=new StringBuffer();
      // Each entry is first tried as a user: one character is stripped from each end, so "-b-" is
      // looked up as user "b" and shown by alias, or by user name when the alias is empty. Entries
      // with no matching user are looked up unchanged as an org code and shown by its current
      // name.
      String[] split = applyUsers.split(",");
      
      for(int i=0;i<split.length;i++) {
          QueryWrapper<User> queryUser=new QueryWrapper<>();//拿到user的工号
          queryUser.eq("user_name", split[i].substring(1,split[i].length()-1));
          queryUser.last("Limit 1");
          User user = (User) userService.getOne(queryUser);
          if (user!= null) {
              String userName = StringUtils.isEmpty(user.getUserAlias()) ? user.getUserName() : user.getUserAlias(); 
              if(StringUtils.isNotEmpty(userName)) {
                      str.append(userName);
                      str.append(",");
                }
          }else {
              QueryWrapper<OrgDef> queryOrgDef = new QueryWrapper<>();
              queryOrgDef.eq("org_code", split[i]);
              queryOrgDef.last("Limit 1");
              OrgDef one = this.orgDefService.getOne(queryOrgDef);
              if(one!= null) {
                String curName = one.getCurName();
                if(StringUtils.isNotEmpty(curName)){
                    str.append(curName);
                    str.append(",");
                }
              }
          }
      }
      // The trailing comma is cut; when nothing resolved, the description is an empty string.
      if(StringUtils.isNotEmpty(str)) {
          job.setApplyUsersDesc(str.substring(0,str.length()-1));
      }else {
          job.setApplyUsersDesc("");
      }
      }else {
          job.setApplyUsersDesc("");
      }
      
      job.setOwberUser(processes.getOwberUser());
      job.setOwberUserId(processes.getOwberUserId());
      job.setJobType(userToken.getUserName());  //调度人变为请求人的工号
      job.setPriority(-1); //立即调度优级最高
      job.setSchType("manager"); //调度人导致的调度
      job.setProduceType("manual_run");
      // Work status and its label come from the version row only when that row was found.
      if (null != processesVers) {
          String workStatusDesc = getWorkStatusDesc(processesVers.getWorkStatus());
          job.setWorkStatusDesc(workStatusDesc);
          job.setWorkStatus(processesVers.getWorkStatus());
      }
      // The requester's current identity menu name is stored on the job.
      job.setIdentityDesc(userToken.getCurIdenMenu().getMenuName());
      job.setStudioVer(processes.getStudioVer());
      job.setClientSeries(processes.getClientSeries());
      // Without an active license no job is submitted; proChange is taken from the version row
      // when present.
      if(licenseCache.platIsActive()) {
          String proChange = null;
          if (null != processesVers) {
              proChange = processesVers.getProChange();
          }
          rpaJobService.addJob(job,proChange,series,processes.getCompliant(),processes.getOperatingSystem());
          return ResultVo.ok();
      }
      log.warn("生成任务失败,license无效");
      return ResultVo.error(ResultStatus.FAILED_TO_GENERATE_TASK_AND_INVALID_LICENSE);
    }
      
      /**
       * Maps a version work-status code to its display name for EDIT, PRE_RELEASE, RELEASE and
       * DELETED; any other code gives an empty string. The code is dereferenced first, so it must
       * not be null.
       */
      private String getWorkStatusDesc(String workStatus) {
          String statusDesc = "";
          if(workStatus.equals(ProcessesStatus.EDIT.getCode())) {
              statusDesc = ProcessesStatus.EDIT.getName();
          }else if(workStatus.equals(ProcessesStatus.PRE_RELEASE.getCode())) {
              statusDesc = ProcessesStatus.PRE_RELEASE.getName();
          }else if(workStatus.equals(ProcessesStatus.RELEASE.getCode())) {
              statusDesc = ProcessesStatus.RELEASE.getName();
          }else if(workStatus.equals(ProcessesStatus.DELETED.getCode())) {
              statusDesc = ProcessesStatus.DELETED.getName();
          }
          return statusDesc;
      }
      
      /**
       * Resolves a version row for a process. For LASTER, all RELEASE-status versions are listed,
       * sorted with ProcVerComparator and the first is used, or null with a warning when none is
       * released; any other value is matched exactly with Limit 1, giving null when absent.
       */
      private ProcessesVers queryProcVer(String procCode,String procVer) {
          ProcessesVers processesVers = null;
          QueryWrapper<ProcessesVers> queryWrapperVers = new QueryWrapper<>();
          queryWrapperVers.eq("PROC_CODE", procCode);
          boolean flag = LatestVersion.LASTER.getCode().equals(procVer);
          if(flag) {
              queryWrapperVers.eq("WORK_STATUS", ProcessesStatus.RELEASE.getCode());
              List<ProcessesVers> listVers = processesVersService.list(queryWrapperVers);
              if(CollectionUtils.isNotEmpty(listVers)) {
                  Collections.sort(listVers, new ProcVerComparator());
                  processesVers = listVers.get(0);
              }else {
                  log.warn("没有最新的流程版本");
              }
          }else {
              queryWrapperVers.eq("PROC_VER", procVer);
              queryWrapperVers.last("Limit 1");
              processesVers = (ProcessesVers)processesVersService.getOne(queryWrapperVers);
          }
          return processesVers;
      }
      
      /**
       * Loads the schedule's owner names through getSchOwnerOrgCodeUserName using a query object
       * that carries only the id, and returns schOwnerName, or null when the service finds
       * nothing.
       */
      private String queryApplyUsers(Long id) {
          String applyUsers = null;
          RpaProcessScheduleVo processScheduleVo = new RpaProcessScheduleVo();
          processScheduleVo.setId(id);
          RpaProcessSchedule sch = processScheduleService.getSchOwnerOrgCodeUserName(processScheduleVo);
          if(null != sch) {
              applyUsers = sch.getSchOwnerName();
          }
          return applyUsers;
      }
}
