package com.calvizo.rpa.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.calvizo.common.ResultStatus;
import com.calvizo.common.exception.ISearchException;
import com.calvizo.common.util.DateUtils;
import com.calvizo.common.util.SpringUtils;
import com.calvizo.config.i18n.I18nKeyEnums;
import com.calvizo.rapi.utils.RobotPendingJobCache;
import com.calvizo.rpa.enums.LogOptType;
import com.calvizo.rpa.enums.ProcessesStatus;
import com.calvizo.rpa.enums.RpaJobStatus;
import com.calvizo.rpa.enums.TargetType;
import com.calvizo.rpa.jobstatus.JobStatusCache;
import com.calvizo.rpa.jobstatus.utils.JobStatusFullInofBuilder;
import com.calvizo.rpa.mapper.ProcUserMapMapper;
import com.calvizo.rpa.mapper.ProcessesMapper;
import com.calvizo.rpa.mapper.ProcessesVersMapper;
import com.calvizo.rpa.mapper.RpaJobMapper;
import com.calvizo.rpa.model.ProcUserMap;
import com.calvizo.rpa.model.Processes;
import com.calvizo.rpa.model.ProcessesVers;
import com.calvizo.rpa.model.RpaJob;
import com.calvizo.rpa.model.RpaProcOptLog;
import com.calvizo.rpa.service.ProcessesService;
import com.calvizo.rpa.service.RpaProcOptLogService;
import com.calvizo.sauth.mapper.OrgDefMapper;
import com.calvizo.sauth.model.OrgDef;
import com.calvizo.sauth.model.User;
import com.calvizo.sauth.model.vo.UserDetailsVo;
import com.calvizo.sauth.service.UserService;
import com.calvizo.sys.alert.AlertQueueProducer;
import com.calvizo.sys.model.Alerts;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.annotation.Resource;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class ProcessesServiceImpl extends ServiceImpl<ProcessesMapper, Processes> implements ProcessesService {

    @Resource
    private ProcessesVersMapper processesVersMapper;

    @Resource
    private OrgDefMapper orgDefMapper;

    @Resource
    private ProcUserMapMapper procUserMapMapper;

    @Autowired
    private UserService userService;

    @Autowired
    private RpaJobMapper rpaJobMapper;

    @Autowired
    AlertQueueProducer alertQueueProducer;

    @Autowired
    private RpaProcOptLogService pRpaProcOptLogService;

    @Autowired
    private JobStatusCache jobStatusCache;

    @Autowired
    private RobotPendingJobCache robotPendingJobCache;

    /**
     * 审核待发布的流程：审核通过时删除旧的拥有者信息，存入新的拥有者信息；审核不通过时退回编辑状态。
     * 入参：流程状态、流程编号、流程拥有者信息列表
     */
    @Override
    public ResultStatus procAudit(UserDetailsVo user, String reasonDesc, String workStatus, String procCode,
                                  List<ProcUserMap> procUserMapList) {
        Timestamp now = new Timestamp(new Date().getTime());
        QueryWrapper<Processes> procQuery = new QueryWrapper<>();
        procQuery.eq("PROC_CODE", procCode);
        procQuery.last("Limit 1");

        Processes proc = getOne(procQuery);
        if (null == proc) {
            return ResultStatus.EXT_PROCESS_NOT_FIND;
        }

        if (!proc.getWorkStatus().equals(ProcessesStatus.PRE_RELEASE.getCode())) {
            return ResultStatus.STATUS_NOT_IN_PRERELEAS;
        }

        if (!workStatus.equals(ProcessesStatus.RELEASE.getCode())
                && !workStatus.equals(ProcessesStatus.EDIT.getCode())) {
            return ResultStatus.STATUS_IS_INVALID;
        }

        Timestamp publishTime = proc.getStatusCtime();

        proc.setStatusCtime(now);
        proc.setWorkStatus(workStatus);
        proc.setModifyTime(now);
        baseMapper.updateById(proc);

        Alerts alerts = new Alerts();

        RpaProcOptLog optLog = new RpaProcOptLog();
        List<ProcessesVers> verList = new ArrayList<ProcessesVers>();

        //审核通过
        if (workStatus.equals(ProcessesStatus.RELEASE.getCode())) {

            ProcessesVers newProcVer = baseMapper.getPreReleaseNewVers(procCode);
            if (newProcVer == null) {
                return ResultStatus.OWNER_NOT_EXIST_PRE_RELEASE;
            }
            newProcVer.setWorkStatus(workStatus);
            newProcVer.setStatusCtime(now);
            newProcVer.setModifyTime(now);
            processesVersMapper.updateById(newProcVer);

            alerts.setAlertDesc(ResultStatus.PROC_PROCESS.getMsg() + proc.getProcName()
                                    + ResultStatus.PROC_VERSION.getMsg() + newProcVer.getProcVer()
                                    + ResultStatus.PROC_EXAMINATION_PASSED.getMsg());

            alerts.setAlertLevel("info");

            optLog.setOptUserId(user.getId());
            optLog.setOptUserName(user.getUserAlias() == null ? user.getUserName() : user.getUserAlias());
            if (StringUtils.isNotBlank(user.getOrgCode())) {
                QueryWrapper<OrgDef> query = new QueryWrapper<OrgDef>();
                query.eq("ORG_CODE", user.getOrgCode());
                query.last("Limit 1");

                OrgDef org = orgDefMapper.selectOne(query);
                if (org != null) {
                    optLog.setOptOrgCode(user.getOrgCode());
                    optLog.setOptOrgName((org.getCurName()));
                }
            }
            optLog.setProcName(proc.getProcName());
            optLog.setProcCode(proc.getProcCode());
            optLog.setProcVer(newProcVer.getProcVer());

            optLog.setOptType(LogOptType.APPR.getCode());
            optLog.setOptDesc(proc.getProcName() + "_" + newProcVer.getProcVer()
                                      + pRpaProcOptLogService
                    .getOptDesc(ProcessesStatus.PRE_RELEASE,
                                ProcessesStatus.RELEASE));

            QueryWrapper<ProcUserMap> queryWrapper = new QueryWrapper<>();
            queryWrapper.eq("PROC_CODE", procCode);
            procUserMapMapper.delete(queryWrapper);
            if (null != procUserMapList && procUserMapList.size() > 0) {
                for (ProcUserMap procUserMap : procUserMapList) {
                    procUserMap.setProcCode(procCode);
                    if (StringUtils.isNotEmpty(procUserMap.getOrgCode())) {
                        QueryWrapper<OrgDef> queryWrapperOrgDef = new QueryWrapper<>();
                        queryWrapperOrgDef.eq("ORG_CODE", procUserMap.getOrgCode());
                        List<OrgDef> list = orgDefMapper.selectList(queryWrapperOrgDef);
                        if (list.isEmpty()) {
                            throw new ISearchException(ResultStatus.ORG_NOT_EXITS);
                        }
                    }
                    if (null != procUserMap.getUserId()) {
                        User userOne = userService.getById(procUserMap.getUserId());
                        if (null == userOne) {
                            throw new ISearchException(ResultStatus.USER_NOT_EXIT);
                        }
                    }
                    procUserMap.setCreateTime(DateUtils.getTimestamp());
                    procUserMap.setModifyTime(DateUtils.getTimestamp());
                    procUserMapMapper.insert(procUserMap);
                }
            } else {
                // 说明编号下的用户没有
                QueryWrapper<ProcUserMap> queryMap = new QueryWrapper<>();
                queryMap.eq("PROC_CODE", procCode);
                procUserMapMapper.delete(queryMap);
            }
        } else {
            QueryWrapper<ProcessesVers> verWrapper = new QueryWrapper<>();
            verWrapper.eq("PROC_CODE", procCode);
            verWrapper.eq("WORK_STATUS", ProcessesStatus.PRE_RELEASE.getCode());

            verList = processesVersMapper.selectList(verWrapper);
            baseMapper.updateProcVerWorkStatus(procCode, now);
            alerts.setAlertDesc(ResultStatus.PROC_PROCESS.getMsg() + proc.getProcName()
                                    + ResultStatus.PROC_AUDIT_FAILED.getMsg());
            alerts.setAlertLevel("warn");

            QueryWrapper<RpaJob> queryWrapperJob = new QueryWrapper<>();
            queryWrapperJob.eq("PROC_CODE", procCode);
            queryWrapperJob.eq("STATUS", RpaJobStatus.PENDING.getCode());
            List<RpaJob> rpaJobList = rpaJobMapper.selectList(queryWrapperJob);
            for (RpaJob job : rpaJobList) {
                boolean isExist = robotPendingJobCache.checkHasJob(job.getJobNo(), null);
                // 缓存中存在job时，将不会将作业更新为取消。
                if (isExist) {
                    continue;
                }

                JobStatusFullInofBuilder builder = JobStatusFullInofBuilder
                        .newBuilder(job.getId(), job.getJobNo(), RpaJobStatus.CANCELLED.getCode(), now);
                builder.endTime(now);
                jobStatusCache.chacheStatus(builder.build(), this.getClass().getName());
            }
            optLog.setOptUserId(user.getId());
            optLog.setOptUserName(user.getUserAlias() == null ? user.getUserName() : user.getUserAlias());
            if (StringUtils.isNotBlank(user.getOrgCode())) {
                QueryWrapper<OrgDef> query = new QueryWrapper<OrgDef>();
                query.eq("ORG_CODE", user.getOrgCode());
                query.last("Limit 1");

                OrgDef org = orgDefMapper.selectOne(query);
                if (org != null) {
                    optLog.setOptOrgCode(user.getOrgCode());
                    optLog.setOptOrgName((org.getCurName()));
                }
            }
            optLog.setProcName(proc.getProcName());
            optLog.setProcCode(proc.getProcCode());

            optLog.setOptType(LogOptType.REJECT.getCode());
            optLog.setReasonDesc(reasonDesc);
            optLog.setOptDesc(proc.getProcName()
                                      + pRpaProcOptLogService
                    .getOptDesc(ProcessesStatus.PRE_RELEASE,
                                ProcessesStatus.EDIT));
        }

        alerts.setAlertModule(
                SpringUtils.getMessage(I18nKeyEnums.HEAD_VO_STATUS.getKey() + I18nKeyEnums.ALERT_PROCESS_STATUS_UPDATE
                        .getKey()));
        alerts.setAlertStatus("unsent");
        alerts.setAlertModuleKey(I18nKeyEnums.ALERT_PROCESS_STATUS_UPDATE.getKey());

        UserDetailsVo devUser = userService.findUserByUsername(proc.getDeveloperUser());

        if (null != devUser) {
            alerts.setAlertUserid(devUser.getId());
            alerts.setAlertTime(now);
            alerts.setCreateTime(now);
            alerts.setModifyTime(now);
            alerts.setSendApply(false);
            alerts.setSendDeveloper(true);
            alerts.setSendManager(false);
            alerts.setSendOwner(false);
            alerts.setAlertEmailDesc(
                    ResultStatus.PROC_DEVELOPER.getMsg() + proc.getDeveloperUser() + "," + alerts.getAlertDesc());

            alertQueueProducer.pushAlerts(alerts);

            optLog.setTargetType(TargetType.PROC.getCode());
            optLog.setOwberUser(proc.getOwberUser());
            optLog.setOwberUserId(proc.getOwberUserId());
            optLog.setDeveloperUser(proc.getDeveloperUser());
            optLog.setOrgCode(proc.getOrgCode());

            long time = DateUtils.getIntervals(DateUtils.getTimestamp(), publishTime);
            optLog.setAuthTime(time);
            if (!verList.isEmpty() && verList.size() == 1) {
                optLog.setProcVer(proc.getProcVer());
            }
            if (verList.size() > 1) {
                optLog.setProcVer("-");
            }
            pRpaProcOptLogService.saveRpaProcOptLog(optLog);

            if (verList.size() > 1) {
                for (int i = 0; i < verList.size(); i++) {
                    optLog.setProcVer(verList.get(i).getProcVer());
                    optLog.setTargetType(TargetType.VER.getCode());
                    pRpaProcOptLogService.saveRpaProcOptLog(optLog);
                }
            }

        }
        return ResultStatus.SUCCESS;
    }

}
