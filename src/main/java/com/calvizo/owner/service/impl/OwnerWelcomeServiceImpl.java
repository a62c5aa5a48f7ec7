/*
 * Builds the data behind a process owner's welcome page: counts of owned and released processes
 * and their versions, quick-run process lists, and a paged list of recent jobs. getProcessOverview
 * and getQuickRunData mostly pass straight to OwnerWelcomeMapper. The exceptions are the zero
 * fallback and the merged "default" list, which calls getQuickRunData on itself for the other
 * types. recentOperationRecord pages the job query, then fills display fields on each job from
 * users, processes, versions, share files, log search totals, shares and recording sessions. Every
 * method runs inside the class-wide transaction.
 */
package com.calvizo.owner.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.github.pagehelper.PageHelper;
import com.github.pagehelper.PageInfo;
import com.calvizo.common.base.query.PageResult;
import com.calvizo.common.elastic.Elastic;
import com.calvizo.common.elastic.ElasticException;
import com.calvizo.common.elastic.ElasticQuery;
import com.calvizo.common.elastic.ElasticQuery.ElasticQueryBuilder;
import com.calvizo.common.elastic.ElasticResult;
import com.calvizo.common.elastic.ElasticService;
import com.calvizo.common.enums.ShareFileLastOperType;
import com.calvizo.common.util.DateUtils;
import com.calvizo.common.util.SpringUtils;
import com.calvizo.config.FileConfig;
import com.calvizo.config.i18n.I18nKeyEnums;
import com.calvizo.owner.mapper.OwnerWelcomeMapper;
import com.calvizo.owner.service.OwnerWelcomeService;
import com.calvizo.rpa.enums.RpaJobStatus;
import com.calvizo.rpa.mapper.ProcessesMapper;
import com.calvizo.rpa.mapper.ProcessesVersMapper;
import com.calvizo.rpa.mapper.RpaJobShareMapper;
import com.calvizo.rpa.mapper.RpaShareFileMapper;
import com.calvizo.rpa.model.Processes;
import com.calvizo.rpa.model.ProcessesVers;
import com.calvizo.rpa.model.RpaJob;
import com.calvizo.rpa.model.RpaJobShare;
import com.calvizo.rpa.model.TRpaShareFile;
import com.calvizo.rpa.model.vo.RpaJobVo;
import com.calvizo.rpa.session.mapper.CdaSessionMapper;
import com.calvizo.rpa.session.mapper.CdaSessionTriggerMapper;
import com.calvizo.rpa.session.model.CdaSession;
import com.calvizo.rpa.session.model.CdaSessionTrigger;
import com.calvizo.rpa.utils.ClientVerUtils;
import com.calvizo.sauth.mapper.UserMapper;
import com.calvizo.sauth.model.User;
import com.calvizo.sauth.model.vo.UserDetailsVo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 拥有者欢迎页 ServiceImpl
 * 
 */
@Service
@Transactional
public class OwnerWelcomeServiceImpl implements OwnerWelcomeService {

 @Resource
 private OwnerWelcomeMapper ownerWelcomeMapper;

 @Autowired
 private CdaSessionTriggerMapper cdaSessionTriggerMapper;

 @Autowired
 private ElasticService elasticService;
 
 @Autowired
 private UserMapper userMapper;
 
 @Autowired
 private FileConfig fileConfig;
 
 @Autowired
 private ProcessesMapper processesMapper;
 
 @Autowired
 private RpaJobShareMapper rpaJobShareMapper;

 @Autowired
 private CdaSessionMapper cdaSessionMapper;

 @Autowired
 private RpaShareFileMapper rpaShareFileMapper;

 @Autowired
 private ProcessesVersMapper processesVersMapper;

 @Override
 public Map<String, Object> getProcessOverview(UserDetailsVo tokenUser) {

  // 获取当前登录用户 拥有流程中，
  // 授权给当前用户,且流程正式上线 版本数量
  // 已拥有流程数量
  // 已上传对应的编辑器版本个数合计
  Map<String, Object> total = ownerWelcomeMapper.getProcessSum(tokenUser.getId());
  // When the mapper finds no row, sum and relSum default to 0 so callers always see both keys;
  // verSum is added after this in every case.
  if (total == null) {
   total = new HashMap<String, Object>();
   total.put("sum", 0);
   total.put("relSum", 0);
  }
  total.put("verSum", ownerWelcomeMapper.getProcessVerSum(tokenUser.getId()));

  return total;
 }

 @Override
 public List<Map<String, Object>> getQuickRunData(String begDate, String endDate, UserDetailsVo tokenUser, String type) {
  // The case "default" is a literal type value, not the switch's default label; unmatched types
  // reach the label and end with a null return, and a null type throws NullPointerException.
  switch (type) {
  case "collection":
   // 获取快捷运行(收藏)
   return ownerWelcomeMapper.getCollectionData(tokenUser.getId(), tokenUser.getCurIdenMenu().getId());
  case "run":
   // 获取快捷运行(最近运行)
   return ownerWelcomeMapper.getRunData(begDate, endDate, tokenUser.getId());
  case "release":
   // 获取快捷运行(已发布流程)
   return ownerWelcomeMapper.getReleaseData(tokenUser.getId());
  case "preRelease":
   // 获取快捷运行(预发布流程)
   return ownerWelcomeMapper.getPreReleaseProcs(tokenUser.getId());
  case "default":
   List<Map<String, Object>> defaults = new ArrayList<Map<String, Object>>();
   //快捷运行默认查询的列表数据 预发布流程在前,已收藏,已发布流程按流程名去重后追加
   String[] types = {"collection","release"};
   // The merged list is the pre-release list as returned by the mapper, extended in place. Only
   // collection and release entries go into procNameSet, so the procName dedupe works between
   // those two lists: a process both favourited and released is appended once, from the collection
   // list.
   defaults = getQuickRunData(begDate, endDate, tokenUser, "preRelease");
   Set<String> procNameSet = new HashSet<String>();
   for (String string : types) {
    List<Map<String, Object>> list = getQuickRunData(begDate, endDate, tokenUser, string);
    for (Map<String, Object> map : list) {
     String procName = (String) map.get("procName");
     if (procNameSet.contains(procName)) {
      continue;
     }
     defaults.add(map);
     procNameSet.add(procName);
     // The size check runs after each append, and its break leaves only the inner loop, so the
     // release list is still visited after the collection list hits the cap.
     if (defaults.size() > 9) {
      break;
     }
    }
   }
   return defaults;
  default:
   break;
  }
  return null;
 }

 //近期操作记录
 @Override
 public PageResult<RpaJob> recentOperationRecord(RpaJobVo jobVo) {
  // PageHelper pages only the next query it sees, so startPage must stay directly before the job
  // query; the per-job lookups below run unpaged.
  PageHelper.startPage(jobVo.getPage(), jobVo.getSize());
  List<RpaJob> jobList = ownerWelcomeMapper.recentOperationRecord(jobVo);
  for (RpaJob job : jobList) {
   //运行时长
   job.setRuntime(DateUtils.countTimeDiff(job.getStartTime(), job.getEndTime()));
   
   //负责人
   if (StringUtils.isNotBlank(job.getOwberUser())) {
    // Owner and developer hold user names; each is swapped for the user's alias only when the user
    // exists and the alias is not blank, otherwise the name is kept.
    QueryWrapper<User> queryUser = new QueryWrapper<User>();
    queryUser.eq("user_name", job.getOwberUser());
    queryUser.last("LIMIT 1");
    User user = userMapper.selectOne(queryUser);
    if (user != null) {
     if (StringUtils.isNotBlank(user.getUserAlias())) {
      job.setOwberUser(user.getUserAlias());
     }
    }
   }
   
   //开发者
   if (StringUtils.isNotBlank(job.getDeveloperUser())) {
    QueryWrapper<User> queryUser = new QueryWrapper<User>();
    queryUser.eq("user_name", job.getDeveloperUser());
    queryUser.last("LIMIT 1");
    User user = userMapper.selectOne(queryUser);
    if (user != null) {
     if (StringUtils.isNotBlank(user.getUserAlias())) {
      job.setDeveloperUser(user.getUserAlias());
     }
    }
   }

   job.setParseBeginDate(DateUtils.getDayTime(job.getStartTime()));
   job.setParseEndDate(DateUtils.getDayTime(job.getEndTime()));
   job.setParsePlanDate(DateUtils.getDayTime(job.getScheduleTime()));
   job.setPendingTimeDesc(DateUtils.secondFormateTime(job.getPendingTime()));
   
   //流程描述
   QueryWrapper<Processes> wrapperProcesses = new QueryWrapper<Processes>();
   wrapperProcesses.eq("PROC_CODE", job.getProcCode());
   wrapperProcesses.last("LIMIT 1");
   Processes procList = processesMapper.selectOne(wrapperProcesses);
   // A matched process gives the description and an icon URL built as imgUrl + stored icon; with
   // no match the default icon is used and procDesc is left as the job query returned it.
   if (procList != null) {
    job.setProcDesc(procList.getProcDesc());
    job.setProcIcon(fileConfig.getImgUrl()+procList.getProcIcon());
   } else {
    job.setProcIcon(fileConfig.getImgUrlDefault()+"default_proc_inc.png");
   }

   //处理流程版本描述
   QueryWrapper<ProcessesVers> procVersQuery = new QueryWrapper<ProcessesVers>();
   procVersQuery.eq("PROC_CODE", job.getProcCode());
   procVersQuery.eq("PROC_VER", job.getProcVer());
   // When the exact code-and-version row exists, its description replaces the process-level one
   // set above, even if it is null.
   ProcessesVers processesVers = processesVersMapper.selectOne(procVersQuery);
   if(null != processesVers){
    job.setProcDesc(processesVers.getProcDesc());
   }
   
   // 统计是否有产生文件
   QueryWrapper<TRpaShareFile> queryFileCount = new QueryWrapper<TRpaShareFile>();
   // Rows whose last operation is a robot, web or third-party delete are left out of both this
   // count and the file list below.
   queryFileCount.eq("JOB_NO", job.getJobNo());
   queryFileCount.notIn("LAST_OPER_TYPE", ShareFileLastOperType.ROB_DEL.getValue(), ShareFileLastOperType.WEB_DEL.getValue(), ShareFileLastOperType.THIRD_DEL.getValue());
   Long fileCount = rpaShareFileMapper.selectCount(queryFileCount);
   
   Map<String,Object> map = new HashMap<String, Object>();
   
   QueryWrapper<TRpaShareFile> wrapperFileList = new QueryWrapper<TRpaShareFile>();
   wrapperFileList.eq("JOB_NO", job.getJobNo());
   wrapperFileList.notIn("LAST_OPER_TYPE", ShareFileLastOperType.ROB_DEL.getValue(), ShareFileLastOperType.WEB_DEL.getValue(), ShareFileLastOperType.THIRD_DEL.getValue());
   List<TRpaShareFile> shareFileList = rpaShareFileMapper.selectList(wrapperFileList);
   
   StringBuffer sb = new StringBuffer();
   
   // More than one live file yields a comma-joined name string: names a.xlsx and b.csv give
   // "a.xlsx,b.csv" once the trailing comma is cut, and null when no file has a name.
   if (fileCount > 1) {
    if (shareFileList != null) {
     for (TRpaShareFile shareFile : shareFileList) {
      String fileName = shareFile.getFileName();
      if (StringUtils.isNotEmpty(fileName)) {
       sb.append(fileName);
       sb.append(",");
      }
     }
     if (StringUtils.isNotEmpty(sb)) {
      job.setFileDesc(sb.substring(0, sb.length()-1));
     } else {
      job.setFileDesc(null);
     }
    } else {
     job.setFileDesc(null);
    }
    
   } else {
    // Zero or one live file yields a map with fileName and filePath (shareFileUrl + full path),
    // set only when both are present, so no file gives an empty map rather than null.
    if (shareFileList != null) {
     for (TRpaShareFile shareFile : shareFileList) {
      String fileName = shareFile.getFileName();
      String fileAllPath = shareFile.getFileAllPath();
      if (StringUtils.isNotEmpty(fileName) && StringUtils.isNotEmpty(fileAllPath)) {
       map.put("fileName", fileName);
       map.put("filePath", fileConfig.getShareFileUrl() + fileAllPath);
      }
     }
     job.setFileDesc(map);
    } else {
     job.setFileDesc(null);
    }
   }
   
   //查询日志
   long total = 0L;
   // logTotal stays 0 when the client series is neither enterprise nor RPA9, when no trigger row
   // exists, or when the search throws ElasticException, which is caught and dropped.
   try{
      if (ClientVerUtils.isEnterpriseRpa(job.getClientSeries())) {
          // Enterprise clients: the tenant's log index is searched by jobNo and only the hit total
          // is used; the page of 20 sorted hits is not read.
          ElasticQueryBuilder builder = ElasticQueryBuilder.newBuilder()
                  .index(Elastic.ESKeyItems.UEBA_LOG_INDEX.getTenantKey())
                  .sort("@timestamp", Elastic.Order.asc)
                  .page(new ElasticQuery.ElasticPage(1,20));
          builder.matchPhrase(Elastic.Query.must,"jobNo",job.getJobNo());
          ElasticResult elasticResult = elasticService.query(builder.build());
          total = elasticResult.getTotal();

      } else if("RPA9".equals(job.getClientSeries())){
          // RPA9 clients: the job id is the trigger's key, and its session number is searched with
          // a page size of 1, since only the total is needed.
          CdaSessionTrigger cdaSessionTrigger =null;
          cdaSessionTrigger = cdaSessionTriggerMapper.selectOne(new LambdaQueryWrapper<CdaSessionTrigger>()
                      .eq(CdaSessionTrigger::getTriggerPk, job.getId())
                      .last("Limit 1"));
          if(ObjectUtils.isNotEmpty(cdaSessionTrigger)) {
              ElasticQueryBuilder builder = ElasticQueryBuilder.newBuilder()
                      .index(Elastic.ESKeyItems.UEBA_LOG_INDEX.getTenantKey())
                      .page(new ElasticQuery.ElasticPage(1, 1));
              builder.matchPhrase(Elastic.Query.must, "session_no", cdaSessionTrigger.getSessionNo());
              ElasticResult elasticResult = elasticService.query(builder.build());
              total = elasticResult.getTotal();
          }
      }
  }catch(ElasticException e){
   
  }
   job.setLogTotal(total);
   
   String jobType = job.getJobType();
   //任务类型
   if (StringUtils.isNotEmpty(jobType)) {
    // jobType "plan" becomes a translated label; any other value is taken as a user name and shown
    // as that user's alias (which may be null), falling back to the raw value when no user
    // matches.
    if ("plan".equals(jobType)) {
     job.setTypeDesc(SpringUtils.getMessage(I18nKeyEnums.HEAD_VO_STATUS.getKey() + jobType));
    } else {
     QueryWrapper<User> queryUser = new QueryWrapper<User>();
     queryUser.eq("user_name", jobType);
     queryUser.last("LIMIT 1");
     User user = userMapper.selectOne(queryUser);
     if (user != null) {
      job.setTypeDesc(user.getUserAlias());
      job.setTypeUser(user.getUserName());
     } else {
      job.setTypeDesc(jobType);
     }
    }
   } else {
    job.setTypeDesc(null);
   }
   
   String produceType = job.getProduceType();
   if (StringUtils.isNotBlank(produceType)) {
    // Only manual_run and task_scheduling are translated; other produce types pass through
    // unchanged.
    if (job.getProduceType().equals("manual_run")
      || job.getProduceType().equals("task_scheduling")) {
     job.setProduceType(SpringUtils.getMessage(I18nKeyEnums.HEAD_VO_STATUS.getKey() + produceType));
    }
   }

   // 分享
   QueryWrapper<RpaJobShare> wrapperJob = new QueryWrapper<RpaJobShare>();
   // share is 1 when the requesting user from jobVo has at least one share row for this job, else
   // 0.
   wrapperJob.eq("job_id",job.getId());
   wrapperJob.eq("user_id",jobVo.getUserId());
   Long count = rpaJobShareMapper.selectCount(wrapperJob);
   if (count > 0) {
    job.setShare(1);
   } else {
    job.setShare(0);
   }

//      是否有录屏
   if(!RpaJobStatus.RUNNING.getCode().equals(job.getStatus())) {
    Long cdaCount = cdaSessionMapper.cdaSessionCount(job.getId());
    if (cdaCount > 0) {
     job.setWhetherVideo(true);
    } else {
     job.setWhetherVideo(false);
    }
   }else{
    job.setWhetherVideo(false);
   }
   
   // Live monitoring is checked only for running or stopping jobs. Enterprise clients count
   // monitor sessions by job id; RPA9 clients take the first trigger's session number and count
   // its sessions in status "R"; other series stay at 0.
   if (RpaJobStatus.RUNNING.getCode().equals(job.getStatus()) || RpaJobStatus.STOPPING.getCode().equals(job.getStatus())) {
    Long monitorCount = 0L;
    if (ClientVerUtils.isEnterpriseRpa(job.getClientSeries())) {
     //企业机器人按jobId统计监控会话
     monitorCount = cdaSessionMapper.cdaMonitorCount(job.getId());

    } else if ("RPA9".equals(job.getClientSeries())) {
     //V9通过触发记录找到session_no后统计运行中会话
     List<CdaSessionTrigger> cdaSessionTriggers = cdaSessionTriggerMapper.selectList(new LambdaQueryWrapper<CdaSessionTrigger>()
       .eq(CdaSessionTrigger::getTriggerPk, job.getId()));
     if (CollectionUtils.isNotEmpty(cdaSessionTriggers)) {
      monitorCount = cdaSessionMapper.selectCount(new LambdaQueryWrapper<CdaSession>()
        .eq(CdaSession::getSessionNo, cdaSessionTriggers.get(0).getSessionNo())
        .eq(CdaSession::getStatus, "R"));
     }
    }
    if (monitorCount>0) {
     job.setRealTimeMonitor(true);
    }else {
     job.setRealTimeMonitor(false);
    }
   }else{
    job.setRealTimeMonitor(false);
   }
  }

  // PageInfo reads the total row count that PageHelper recorded on the list, not the size of this
  // page.
  PageInfo<RpaJob> pageInfo = new PageInfo<>(jobList);
  return new PageResult<RpaJob>(jobList,pageInfo.getTotal());
 }

}
