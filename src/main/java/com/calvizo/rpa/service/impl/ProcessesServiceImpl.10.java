package com.calvizo.rpa.service.impl;
import com.baomidou.mybatisplus.core.conditions.Wrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.calvizo.apply.mapper.TRpaProcApplyColMapper;
import com.calvizo.common.ResultStatus;
import com.calvizo.common.exception.ISearchException;
import com.calvizo.common.util.DateUtils;
import com.calvizo.common.util.ISearchUtils;
import com.calvizo.common.util.SpringUtils;
import com.calvizo.common.xxljob.ScheduleXxljobApi;
import com.calvizo.config.FileConfig;
import com.calvizo.config.i18n.I18nKeyEnums;
import com.calvizo.rapi.utils.RobotPendingJobCache;
import com.calvizo.rpa.enums.LogOptType;
import com.calvizo.rpa.enums.ProcessesStatus;
import com.calvizo.rpa.enums.RpaJobStatus;
import com.calvizo.rpa.enums.TargetType;
import com.calvizo.rpa.jobstatus.JobStatusCache;
import com.calvizo.rpa.jobstatus.utils.JobStatusFullInofBuilder;
import com.calvizo.rpa.mapper.ProcUserMapMapper;
import com.calvizo.rpa.mapper.ProcessScheduleMapper;
import com.calvizo.rpa.mapper.ProcessesMapper;
import com.calvizo.rpa.mapper.ProcessesVersMapper;
import com.calvizo.rpa.mapper.RpaJobMapper;
import com.calvizo.rpa.mapper.SchCalScriptMapper;
import com.calvizo.rpa.model.ProcUserMap;
import com.calvizo.rpa.model.Processes;
import com.calvizo.rpa.model.ProcessesVers;
import com.calvizo.rpa.model.RpaJob;
import com.calvizo.rpa.model.RpaProcOptLog;
import com.calvizo.rpa.model.RpaProcessSchedule;
import com.calvizo.rpa.model.SchCalScript;
import com.calvizo.rpa.service.ProcessesService;
import com.calvizo.rpa.service.RpaProcOptLogService;
import com.calvizo.rpa.utils.ProcVerComparator;
import com.calvizo.sauth.mapper.OrgDefMapper;
import com.calvizo.sauth.mapper.UserMapper;
import com.calvizo.sauth.model.Menu;
import com.calvizo.sauth.model.OrgDef;
import com.calvizo.sauth.model.User;
import com.calvizo.sauth.model.vo.UserDetailsVo;
import com.calvizo.sys.alert.AlertQueueProducer;
import com.calvizo.sys.model.Alerts;
import java.io.File;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.multipart.MultipartFile;

/**
 * 流程发布 服务实现类
 */
@Service
@Transactional
public class ProcessesServiceImpl extends ServiceImpl<ProcessesMapper, Processes> implements ProcessesService {
    @Resource
    private ProcessesMapper processMapper; //流程发布

    @Resource
    private ProcessesVersMapper processesVersMapper;//流程版本信息
    @Resource
    private ProcessScheduleMapper processScheduleMapper; //流程调度计划

    @Resource
    private OrgDefMapper orgDefMapper; //事业部

    @Resource
    private ProcUserMapMapper procUserMapMapper;   //申请流程对应的用户

    @Autowired
    private FileConfig fileConfig; //ipkg 文件路径
    @Autowired
    private RpaJobMapper rpaJobMapper;
    @Resource
	private SchCalScriptMapper schCalScriptMapper;//调度计划日历
    @Autowired
    AlertQueueProducer alertQueueProducer; //邮件作业提醒队列

    @Autowired
    private UserMapper userMapper;

    @Autowired
    private RpaProcOptLogService pRpaProcOptLogService;//流程发布管理日志
    @Autowired
	private TRpaProcApplyColMapper rpaProcApplyColMapper;
    @Autowired
    private JobStatusCache jobStatusCache;
    @Autowired
    private RobotPendingJobCache robotPendingJobCache;
    @Autowired
    private ScheduleXxljobApi scheduleXxljobApi;

    /**
     * 流程发布下架
     *
     * @param procCode
     * @param reasonDesc
     * @param processOne
     * @param userVo
     */
    @Override
    public void returnProcesses(String procCode, String reasonDesc, Processes processOne, UserDetailsVo userVo) {
        // 下架 状态
        processOne.setWorkStatus(ProcessesStatus.EDIT.getCode());
        Timestamp now = new Timestamp(Calendar.getInstance().getTimeInMillis());
        processOne.setStatusCtime(now);
        processOne.setModifyTime(now);
        processMapper.updateById(processOne);
        //流程版本信息
        QueryWrapper<ProcessesVers> queryWrapper = new QueryWrapper<>();
        queryWrapper.eq("PROC_CODE", procCode);
        //排除已删除的
        queryWrapper.ne("WORK_STATUS", ProcessesStatus.DELETED.getCode());
		//排除编辑中的
		queryWrapper.ne("WORK_STATUS", ProcessesStatus.EDIT.getCode());
        List<ProcessesVers> procVerList = processesVersMapper.selectList(queryWrapper);

        // 其余版本全部进入编辑中状态
        List<String> verList = new ArrayList<String>();
        for (ProcessesVers vers : procVerList) {
            verList.add(vers.getProcVer());
            vers.setId(vers.getId());
            vers.setWorkStatus(ProcessesStatus.EDIT.getCode());
            vers.setStatusCtime(now);
            vers.setModifyTime(now);
            processesVersMapper.updateById(vers);
        }
        //调度计划与日历
        QueryWrapper<RpaProcessSchedule> queryWrapperSchedule = new QueryWrapper<RpaProcessSchedule>();
        queryWrapperSchedule.eq("PROC_CODE", procCode);
        List<RpaProcessSchedule> schedules = processScheduleMapper.selectList(queryWrapperSchedule);
        for (RpaProcessSchedule rpa : schedules) {
        	QueryWrapper<SchCalScript> querySchedule = new QueryWrapper<SchCalScript>();
			querySchedule.eq("SCH_ID",rpa.getId());
			schCalScriptMapper.delete(querySchedule);
            scheduleXxljobApi.delXxljobInfo(rpa.getJobInfoId());
            processScheduleMapper.deleteById(rpa.getId());
        }
		//删除申请区域中的流程
		if(StringUtils.isNotBlank(procCode)){
			rpaProcApplyColMapper.delete((Wrapper) new QueryWrapper()
					.eq("PROC_CODE",procCode));
		}
        //设置pending job 状态
        QueryWrapper<RpaJob> queryWrapperJob = new QueryWrapper<RpaJob>();
        queryWrapperJob.eq("PROC_CODE", procCode);
        queryWrapperJob.eq("STATUS", RpaJobStatus.PENDING.getCode());
        List<RpaJob> rpaJobList = rpaJobMapper.selectList(queryWrapperJob);
        for (RpaJob job : rpaJobList
                ) {
            boolean isExist = robotPendingJobCache.checkHasJob(job.getJobNo(), null);
            if (isExist) {
                continue;
            }
            JobStatusFullInofBuilder builder = JobStatusFullInofBuilder.newBuilder(job.getId(), job.getJobNo(), RpaJobStatus.CANCELLED.getCode(), now);
            builder.endTime(now);
            jobStatusCache.chacheStatus(builder.build(), this.getClass().getName());
        }

         /* 提醒 开发者 */
        User userDev = userMapper.getByUserName(processOne.getDeveloperUser());
        if (null != userDev) {
            Alerts alerts = new Alerts();
            alerts.setAlertDesc(ResultStatus.PROC_PROCESS.getMsg() + processOne.getProcName() + ResultStatus.PROC_RETURNED.getMsg());
            alerts.setAlertLevel("warn");
            alerts.setAlertModule(SpringUtils.getMessage(I18nKeyEnums.HEAD_VO_STATUS.getKey()+I18nKeyEnums.ALERT_PROCESS_STATUS_UPDATE.getKey(), new Object[0]));
            alerts.setAlertStatus("unsent");
            alerts.setAlertUserid(userDev.getId());
            alerts.setAlertTime(now);
            alerts.setCreateTime(now);
            alerts.setModifyTime(now);
            alerts.setSendApply(false);
            alerts.setSendDeveloper(true);
            alerts.setSendManager(false);
            alerts.setSendOwner(false);
            alerts.setAlertModuleKey(I18nKeyEnums.ALERT_PROCESS_STATUS_UPDATE.getKey());
            alerts.setAlertEmailDesc(ResultStatus.PROC_DEVELOPER.getMsg() + processOne.getDeveloperUser() + "。" + alerts.getAlertDesc());
            alertQueueProducer.pushAlerts(alerts);

            // 开发者 下架 保存日志 （携带版本信息）
            RpaProcOptLog optLog = new RpaProcOptLog();
            optLog.setOptUserId(userVo.getId());
            optLog.setOptUserName(userVo.getUserAlias() == null ? userVo.getUserName() : userVo.getUserAlias());
            if (StringUtils.isNotBlank(userVo.getOrgCode())) {
                QueryWrapper<OrgDef> query = new QueryWrapper<OrgDef>();
                query.eq("ORG_CODE", userVo.getOrgCode());
                query.last("Limit 1");
                OrgDef org = orgDefMapper.selectOne(query);
                if (org != null) {
                    optLog.setOptOrgCode(userVo.getOrgCode());
                    optLog.setOptOrgName(org.getCurName());
                }
            }
            optLog.setProcName(processOne.getProcName());
            optLog.setProcCode(processOne.getProcCode());
            optLog.setTargetType(TargetType.PROC.getCode());
            optLog.setOptType(LogOptType.BACK.getCode());
            optLog.setOwberUserId(processOne.getOwberUserId());
            optLog.setOwberUser(processOne.getOwberUser());
            optLog.setDeveloperUser(processOne.getDeveloperUser());
            optLog.setOrgCode(processOne.getOrgCode());
            optLog.setReasonDesc(reasonDesc);
            optLog.setOptDesc(processOne.getProcName() + pRpaProcOptLogService.getOptDesc(ProcessesStatus.RELEASE, ProcessesStatus.EDIT));
            if (!verList.isEmpty() && verList.size() == 1) {
                optLog.setProcVer(verList.get(0));
            }
            if (verList.size() > 1) {
                optLog.setProcVer("-");
            }
            pRpaProcOptLogService.saveRpaProcOptLog(optLog);
            if (verList.size() > 1) {
                for (int i = 0; i < verList.size(); i++) {
                    optLog.setId(null);
                    optLog.setProcVer(verList.get(i));
                    optLog.setTargetType(TargetType.VER.getCode());
                    pRpaProcOptLogService.saveRpaProcOptLog(optLog);
                }
            }
        }
        //申请者
        Map<Long, String> applyUserMap = new HashMap<Long, String>();
        QueryWrapper<ProcUserMap> mapWrapper = new QueryWrapper<>();
        mapWrapper.eq("PROC_CODE", procCode);
        List<ProcUserMap> applyMap = procUserMapMapper.selectList(mapWrapper);

        for (ProcUserMap oneMap : applyMap) {
            Long oneApplyId = oneMap.getUserId();
            String orgCode = oneMap.getOrgCode();
            if (null != oneApplyId) {
                User user = userMapper.selectById(oneApplyId);
                if (user != null) {
                    applyUserMap.put(user.getId(), user.getUserName());
                }
            } else if (StringUtils.isNotBlank(orgCode)) {
                QueryWrapper<User> userWrapper = new QueryWrapper<User>();
                userWrapper.likeRight("ORG_CODE", orgCode);
                List<User> applyUserList = userMapper.selectList(userWrapper);
                if (applyUserList != null) {
                    for (User user : applyUserList) {
                        if (user != null) {
                            applyUserMap.put(user.getId(), user.getUserName());
                        }
                    }
                }
            }
        }

        /* 提醒 申请者 */
        for (Map.Entry<Long, String> applyEntry : applyUserMap.entrySet()) {
            Alerts alerts = new Alerts();
            alerts.setAlertDesc(ResultStatus.PROC_PROCESS.getMsg() + processOne.getProcName() + ResultStatus.PROC_RETURNED.getMsg());
            alerts.setAlertLevel("warn");
            alerts.setAlertModule(SpringUtils.getMessage(I18nKeyEnums.HEAD_VO_STATUS.getKey()+I18nKeyEnums.ALERT_PROCESS_STATUS_UPDATE.getKey(), new Object[0]));
            alerts.setAlertStatus("unsent");
            alerts.setAlertUserid(applyEntry.getKey());
            alerts.setAlertTime(now);
            alerts.setCreateTime(now);
            alerts.setModifyTime(now);
            alerts.setSendApply(true);
            alerts.setSendDeveloper(false);
            alerts.setSendManager(false);
            alerts.setSendOwner(false);
            alerts.setAlertModuleKey(I18nKeyEnums.ALERT_PROCESS_STATUS_UPDATE.getKey());
            alerts.setAlertEmailDesc(ResultStatus.PROC_APPLY.getMsg() + applyEntry.getValue() + "。" + alerts.getAlertDesc());
            alertQueueProducer.pushAlerts(alerts);
        }

        //删除 申请流程对应用户信息
        procUserMapMapper.delete(mapWrapper);
    }

    /**
     * 发布流程文件
     *
     * @param procFile
     * @param procDesc
     * @param user
     * @throws Exception
     */
    @Override
    public Long inSertProccess(MultipartFile procFile, String procDesc, UserDetailsVo user) throws Exception {

        // 校验
        String fileName = procFile.getOriginalFilename();
        if (!fileName.substring(fileName.lastIndexOf(".") + 1).equals("ipkg")) {
            throw new ISearchException(ResultStatus.PROC_FILE_IPKG);
        }

        //生成文件名称
        String procFileName = "P" + ISearchUtils.uuid() + ".ipkg";

        String ipkgPath = fileConfig.getIpkgPath();
        if (!ipkgPath.endsWith("/")) {
            ipkgPath += "/";
        }
        //文件路径
        String procFiles = ipkgPath + procFileName;

        File file = File.createTempFile("P" + ISearchUtils.uuid() + "", fileName.substring(fileName.lastIndexOf(".")));

        //文件上传
        procFile.transferTo(file);
        FileUtils.moveFile(file, new File(procFiles));

        Long fileSize = new File(procFiles).length();

        //读取文件 流程code和流程version
        String proCodeAndVer = readProjectCodeAndVer(procFiles);
        if (StringUtils.isBlank(proCodeAndVer)) {
            throw new ISearchException(ResultStatus.PROC_FILE_IPKG_VERS);
        }
        String[] splits = proCodeAndVer.split("\\|");
        String procCode = splits[0];
        String proVersion = splits[1];
        String proChange = null;
        if (splits.length >= 5) {
            proChange = splits[4];
        }

        //判断版本是否存在
        QueryWrapper<ProcessesVers> queryWrapper = new QueryWrapper<>();
        queryWrapper.eq("PROC_CODE", procCode);
        queryWrapper.eq("PROC_VER", proVersion);
        List<ProcessesVers> verList = processesVersMapper.selectList(queryWrapper);
        Processes pro = new Processes();
        if (!verList.isEmpty()) {
            new File(procFiles).delete();
            throw new ISearchException(ResultStatus.PROC_IN_VERS);
        }

        /**
         * 开发者信息
         */
        String developerUser = null;
        boolean isDeveloper = user.hasIden(Menu.DEVELOPERS);
        if (isDeveloper) {
            developerUser = user.getUserName();
        }
        /**
         * 事业部
         */
        if (!"admin".equals(user.getUserName())) {
            pro.setOrgCode(user.getOrgCode());
            pro.setCurOrgName(user.getOrgName());
        }
        Timestamp now = DateUtils.getTimestamp();
        pro.setProcCode(procCode);
        pro.setDeveloperUser(developerUser);
        pro.setProcDesc(procDesc);
        pro.setProcFile(procFileName);
        pro.setPublishTime(now);
        pro.setStatusCtime(now);
        pro.setCreateTime(now);
        pro.setModifyTime(now);

        //判断流程是否为新增、
        QueryWrapper<Processes> queryWrapperPro = new QueryWrapper<>();
        queryWrapperPro.eq("PROC_CODE", procCode);
        queryWrapperPro.last("Limit 1");
        Processes processes = processMapper.selectOne(queryWrapperPro);
        if (null != processes) {//已存在，沿用原流程名称与开发者
            pro.setProcName(processes.getProcName());
            pro.setId(processes.getId());
            pro.setDeveloperUser(processes.getDeveloperUser());
            developerUser = processes.getDeveloperUser();
            processMapper.updateById(pro);
        } else {
            pro.setProcName(procCode); //流程名称
            pro.setWorkStatus(ProcessesStatus.EDIT.getCode());   //状态改为编辑中
            pro.setOrgCode(user.getOrgCode());
            QueryWrapper<OrgDef> queryOrgDef = new QueryWrapper<>();
            queryOrgDef.eq("ORG_CODE", user.getOrgCode());
            queryOrgDef.last("Limit 1");
            OrgDef orgDef = orgDefMapper.selectOne(queryOrgDef);
            if (null != orgDef) {
                pro.setCurOrgName(orgDef.getCurName());
            }
            processMapper.insert(pro);

        }

        //保存流程文件信息
        ProcessesVers ver = new ProcessesVers();
        ver.setProcCode(procCode);
        ver.setProcFile(procFileName);
        ver.setProcVer(proVersion); //发布版本
        ver.setDeveloperUser(developerUser);
        ver.setWorkStatus(ProcessesStatus.EDIT.getCode());   //状态改为编辑中
        ver.setIsActivity(false);
        ver.setPublishTime(now);
        ver.setStatusCtime(now);
        ver.setCreateTime(now);
        ver.setFileSize(file.length());
        ver.setProChange(proChange);
        ver.setProcName(pro.getProcName());
        ver.setOrgCode(pro.getOrgCode());
        ver.setCurOrgName(pro.getCurOrgName());
        ver.setOwberUserId(pro.getOwberUserId());
        ver.setOwberUser(pro.getOwberUser());
        ver.setFileSize(fileSize);
        processesVersMapper.insert(ver);

        QueryWrapper<ProcessesVers> queryWrapperNewVers = new QueryWrapper<>();
        queryWrapperNewVers.eq("PROC_CODE", pro.getProcCode());
        List<ProcessesVers> newVersList = processesVersMapper.selectList(queryWrapperNewVers);

        //设置流程最新版本
        if (!newVersList.isEmpty()) {
            Collections.sort(newVersList, new ProcVerComparator());
            pro.setProcVer(newVersList.get(0).getProcVer());
            processMapper.updateById(pro);
        }
        //把ipkg文件解压
        String ipkgDirPath = fileConfig.getIpkgDirPath();
        unzipFile(procFiles, ipkgDirPath + procFileName.split("\\.")[0]);
        return pro.getId();
    }


}
