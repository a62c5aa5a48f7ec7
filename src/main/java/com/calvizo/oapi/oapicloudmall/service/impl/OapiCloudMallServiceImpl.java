/*
 * Implements the cloud-mall operations against the RPA tables through MyBatis-Plus mappers, inside
 * the transaction declared at class level. robotExistState counts free robot or scenes agents in a
 * fixed organisation. getJobResult loads a job by number, formats its times and attaches
 * share-file URLs. runTask validates the request, builds a pending mall job owned by a fixed user
 * and organisation, hands it to RpaJobService.addJob, and reads the job back by its generated UUID
 * to return the stored id. That read-back assumes addJob has already persisted the job.
 */
package com.calvizo.oapi.oapicloudmall.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.calvizo.common.ResultStatus;
import com.calvizo.common.base.service.impl.IBaseServiceImpl;
import com.calvizo.common.base.sys.license.LicenseCache;
import com.calvizo.common.exception.ISearchException;
import com.calvizo.common.util.DateUtils;
import com.calvizo.config.AbilityConfig;
import com.calvizo.config.FileConfig;
import com.calvizo.oapi.oapicloudmall.model.JobRunResult;
import com.calvizo.oapi.oapicloudmall.model.RobotStateResult;
import com.calvizo.oapi.oapicloudmall.model.vo.OapiCloudRpaJobVo;
import com.calvizo.oapi.oapicloudmall.model.vo.OapiJobRunVO;
import com.calvizo.oapi.oapicloudmall.service.OapiCloudMallService;
import com.calvizo.rpa.enums.ProcessesStatus;
import com.calvizo.rpa.enums.RpaJobStatus;
import com.calvizo.rpa.mapper.CdaAgentMapper;
import com.calvizo.rpa.mapper.ProcessesMapper;
import com.calvizo.rpa.mapper.RpaJobMapper;
import com.calvizo.rpa.mapper.RpaShareFileMapper;
import com.calvizo.rpa.model.Processes;
import com.calvizo.rpa.model.RpaJob;
import com.calvizo.rpa.model.TRpaShareFile;
import com.calvizo.rpa.service.RpaJobService;
import com.calvizo.sauth.mapper.OrgDefMapper;
import com.calvizo.sauth.mapper.UserMapper;
import com.calvizo.sauth.model.OrgDef;
import com.calvizo.sauth.model.User;

import java.io.UnsupportedEncodingException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class OapiCloudMallServiceImpl extends IBaseServiceImpl implements OapiCloudMallService {

    @Autowired
    private CdaAgentMapper cdaAgentMapper;

    @Autowired
    private RpaJobMapper rpaJobMapper;

    @Autowired
    private RpaShareFileMapper rpaShareFileMapper;

    @Autowired
    private LicenseCache licenseCache;

    @Autowired
    private RpaJobService rpaJobService;

    @Autowired
    private UserMapper userMapper;

    @Autowired
    private OrgDefMapper orgDefMapper;

    @Autowired
    private FileConfig fileConfig;

    @Autowired
    private ProcessesMapper processesMapper;

    @Override
    public RobotStateResult robotExistState() {

        //查询云端内置机器人是否存在并在线
        Long count= cdaAgentMapper.selectCount(new QueryWrapper<com.calvizo.rpa.model.CdaAgent>()
                .eq("data_status","free").in("agent_type",
                "robot","scenes")
                .eq("org_code","-001-"));

        // The count covers agents with data_status free, agent_type robot or scenes, and the fixed
        // org_code. Any positive count sets true and zero sets false, so isExist is never left
        // null here.
        RobotStateResult robotStateResult = new RobotStateResult();
        if (count>0){
            robotStateResult.setIsExist(true);
        }else {
            robotStateResult.setIsExist(false);
        }


        return robotStateResult;
    }

    @Override
    public OapiCloudRpaJobVo getJobResult(String jobNo) {
        QueryWrapper<RpaJob> queryWrapper = new QueryWrapper<>();
        queryWrapper.eq("JOB_NO",jobNo);

        // selectOne expects at most one job per number; MyBatis raises an exception if several
        // rows match.
        RpaJob rpaJob = rpaJobMapper.selectOne(queryWrapper);
        if (null == rpaJob){
            throw new ISearchException(ResultStatus.JOB_NOT_EXITS);
        }

        OapiCloudRpaJobVo cloudRpaJobVo = new OapiCloudRpaJobVo();
        // Copies only same-named properties whose types are compatible. The string time and
        // duration fields below are set from the job's values only when those values are non-null.
        BeanUtils.copyProperties(rpaJob,cloudRpaJobVo);

        // 时间为字符串格式
        if (rpaJob.getStartTime() != null ){
            cloudRpaJobVo.setStartTime(DateUtils.timeStampToDate(rpaJob.getStartTime().getTime()));
        }
        if (rpaJob.getEndTime() != null){
            cloudRpaJobVo.setEndTime(DateUtils.timeStampToDate(rpaJob.getEndTime().getTime()));
        }
        //运行时长为 时分秒格式
        if (rpaJob.getRunTimeSec() != null){
            cloudRpaJobVo.setRunTimeSec(DateUtils.secondFormateTime(rpaJob.getRunTimeSec()));
        }

        // 文件路径组装
        QueryWrapper<TRpaShareFile> queryFile = new QueryWrapper<>();
        // Shared files are matched by job number, not by job id.
        queryFile.eq("JOB_NO",jobNo);
        List<TRpaShareFile> fileList =rpaShareFileMapper.selectList(queryFile);
        if (CollectionUtils.isNotEmpty(fileList)){
            List<String> strList = new ArrayList<>();
            for (TRpaShareFile shareFile : fileList){
                // Prefix and path are concatenated with no separator added, so prefix P and path
                // a/b.txt give Pa/b.txt; the configured prefix must supply any needed slash.
                strList.add(fileConfig.getShareFileUrl() + shareFile.getFileAllPath());
            }
            // Only replaced when files exist; otherwise the VO keeps its empty default list.
            cloudRpaJobVo.setFilePath(strList);
        }

        return cloudRpaJobVo;
    }

    @Override
    public JobRunResult runTask(OapiJobRunVO oapiJobRunVO) {

        String studioVer = oapiJobRunVO.getStudioVer();
        String params = oapiJobRunVO.getParams();
        String proCode = oapiJobRunVO.getProcCode();
        String procName = oapiJobRunVO.getProcName();
        String procFile = oapiJobRunVO.getProcFile();
        String publishTime = oapiJobRunVO.getPublishTime();
        String proChange = oapiJobRunVO.getProChange();
        String workStatus = oapiJobRunVO.getWorkStatus();
        String procVer = oapiJobRunVO.getProcVer();
        // Every field except params must be non-blank. Any single blank field fails with a generic
        // ISearchException, which the controller returns as an error result.
        if (StringUtils.isBlank(studioVer) || StringUtils.isBlank(proCode) ||  StringUtils.isBlank(procName)
            || StringUtils.isBlank(procFile)  || StringUtils.isBlank(publishTime) || StringUtils.isBlank(proChange)
            || StringUtils.isBlank(workStatus) || StringUtils.isBlank(procVer) ){

            throw new ISearchException("参数不合法");
        }

        // 解析 下发流程版本号
        String series = AbilityConfig.parseSeriesWithSupport(studioVer);
        // A blank series is treated as an unsupported studio version and stops the request before
        // any database write.
        if (StringUtils.isBlank(series)){
            throw new ISearchException(ResultStatus.PROC_SERIES_SUPPORT_ERR);
        }


        RpaJob job = new RpaJob();
        try {
            Base64.Encoder encoder = Base64.getEncoder();
            // Blank params leave the job parameter unset. Otherwise the string is parsed by
            // fastjson as an array, and a malformed value makes fastjson throw its own exception
            // rather than ISearchException. The array is then re-serialised and Base64-encoded
            // from its UTF-8 bytes.
            if (StringUtils.isNotBlank(params)){
                JSONArray paramJsonArray = JSONObject.parseArray(params);
                String encodedText = encoder.encodeToString(String.valueOf(paramJsonArray).getBytes("utf-8"));
                job.setParameter(encodedText);
            }

        } catch (UnsupportedEncodingException e) {
            // The JVM must support UTF-8, so this branch is not expected to run; getBytes(String)
            // simply declares the checked exception.
            throw new ISearchException("运行参数解析失败");
        }

        // 固定使用的用户和组织机构
        User user = (User) userMapper.selectById(2);

        // Every mall job is owned by the same fixed user (id 2) and organisation (id 1). If either
        // row is missing, the later getOrgCode or getUserName call throws a NullPointerException.
        OrgDef orgDef = (OrgDef)orgDefMapper.selectById(1);


        // This random UUID becomes the job number and is also the key used to read the job back
        // after addJob.
        String uuid = UUID.randomUUID().toString();

        // One timestamp is shared by the schedule, job, create and modify times, so all four are
        // equal.
        Timestamp now = new Timestamp(Calendar.getInstance().getTimeInMillis());

        job.setJobNo(uuid);
        //获取JobOrder 使得有优先级
        job.setJobOrder(System.currentTimeMillis());
        // The same -deptall- marker goes into all three robot fields instead of naming a specific
        // robot.
        job.setExecRobotsNo("-deptall-");
        job.setExecRobotsNames("-deptall-");
        job.setExecRobotsAlias("-deptall-");
        job.setProcCode(proCode);
        job.setProcName(procName);
        job.setProcFile(procFile);
        job.setProcVer(procVer);
        job.setPublishTime(DateUtils.parseTimestamp(publishTime));
        job.setOrgCode(orgDef.getOrgCode());
        job.setDeveloperUser(user.getUserName());
        job.setScheduleTime(now);
        job.setJobTime(now);
        job.setAutoStopTime(0);
        job.setRunTimes(1);
        job.setPriority(1);
        job.setDescription(null);
        job.setCreateTime(now);
        job.setModifyTime(now);
        job.setWorkStatus(workStatus);
        // workStatusDesc is looked up by code. If no ProcessesStatus matches, it stays unset; if
        // several match, the last one wins.
        for (ProcessesStatus value : ProcessesStatus.values()) {
            if (value.getCode().equals(workStatus)){
                job.setWorkStatusDesc(value.getName());
            }
        }
        // 设置所属用户
        job.setOwberUser(user.getUserName());
        job.setOwberUserId(user.getId());

        // jobType receives the fixed user's name, the same value used for the owner and developer
        // user.
        job.setJobType(user.getUserName());
        // This replaces the priority of 1 set earlier, so the stored priority is -1.
        job.setPriority(-1);
        job.setSchType("manager");
        job.setProduceType("manual_run");
        // New jobs start as PENDING; the returned result repeats this code instead of reading it
        // from the stored row.
        job.setStatus(RpaJobStatus.PENDING.getCode());
        job.setStudioVer(studioVer);
        job.setClientSeries(series);

        // 商城标识
        job.setMallJob(true);

        // 查询流程信息
        Processes processes = (Processes) processesMapper.selectOne(new QueryWrapper<Processes>()
                .eq("proc_code",proCode));

        // addJob runs only when the platform license is active and a process with this code
        // exists. Both an inactive license and an unknown process code raise the same license
        // error.
        if (licenseCache.platIsActive() && processes != null){
            rpaJobService.addJob(job,proChange,series,processes.getCompliant(),processes.getOperatingSystem());
        }else {
            log.warn("生成任务失败,license无效");
            throw new ISearchException(ResultStatus.FAILED_TO_GENERATE_TASK_AND_INVALID_LICENSE);
        }
        JobRunResult jobRunResult = new JobRunResult();
        // 将需要字段返回
        QueryWrapper<RpaJob> queryWrapper = new QueryWrapper<>();
        queryWrapper.eq("job_no",uuid);
        // Reads the job back by UUID to obtain the database id assigned during addJob. get(0)
        // throws if no row was stored under this number.
        RpaJob rpaJob = rpaJobMapper.selectList(queryWrapper).get(0);
        jobRunResult.setJobId(rpaJob.getId());
        jobRunResult.setJobNo(uuid);
        // Apart from jobId, the result echoes request values and fixed constants rather than the
        // stored row.
        jobRunResult.setStatus(RpaJobStatus.PENDING.getCode());
        jobRunResult.setProcCode(proCode);
        jobRunResult.setProcFile(procFile);
        jobRunResult.setStudioVer(studioVer);
        jobRunResult.setProcName(procName);
        jobRunResult.setProduceType("manual_run");
        jobRunResult.setProcVer(procVer);

        return jobRunResult;

    }
}
