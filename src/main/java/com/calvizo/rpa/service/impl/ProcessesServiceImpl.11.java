package com.calvizo.rpa.service.impl;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.github.pagehelper.PageHelper;
import com.github.pagehelper.PageInfo;
import com.calvizo.common.ResultStatus;
import com.calvizo.common.base.query.PageResult;
import com.calvizo.common.exception.ISearchException;
import com.calvizo.common.util.DateUtils;
import com.calvizo.config.FileConfig;
import com.calvizo.rpa.enums.ProcessesStatus;
import com.calvizo.rpa.enums.RobotRange;
import com.calvizo.rpa.enums.RpaJobStatus;
import com.calvizo.rpa.mapper.ProcessesDelMapper;
import com.calvizo.rpa.mapper.ProcessesMapper;
import com.calvizo.rpa.mapper.ProcessesVersMapper;
import com.calvizo.rpa.model.Processes;
import com.calvizo.rpa.model.ProcessesDel;
import com.calvizo.rpa.model.ProcessesVers;
import com.calvizo.rpa.model.RpaJob;
import com.calvizo.rpa.model.vo.ProcessesVo;
import com.calvizo.rpa.service.ProcessesService;
import com.calvizo.rpa.service.ProcessesVersService;
import com.calvizo.rpa.utils.ProcVerComparator;
import com.calvizo.sauth.mapper.OrgDefMapper;
import com.calvizo.sauth.model.OrgDef;
import com.calvizo.sauth.model.vo.UserDetailsVo;
import java.io.File;
import java.io.IOException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class ProcessesServiceImpl extends ServiceImpl<ProcessesMapper, Processes> implements ProcessesService {

    @Resource
    private ProcessesMapper processMapper;

    @Resource
    private ProcessesVersMapper processesVersMapper;

    @Resource
    private OrgDefMapper orgDefMapper;

    @Autowired
    private FileConfig fileConfig;

    @Autowired
    private ProcessesDelMapper processesDelMapper;

    @Autowired
    private ProcessesVersService processesVersService;

    @Override
    public void insertProce(Processes processes) {
        ProcessesDel proceDel = new ProcessesDel();
        proceDel.setProcCode(processes.getProcCode());
        proceDel.setProcName(processes.getProcName());
        proceDel.setProcFile(processes.getProcFile());
        proceDel.setDeveloperUser(processes.getDeveloperUser());
        proceDel.setOwberUserId(processes.getOwberUserId());
        proceDel.setOwberUser(processes.getOwberUser());
        proceDel.setOrgCode(processes.getOrgCode());
        proceDel.setPublishTime(processes.getPublishTime());
        proceDel.setProcDesc(processes.getProcDesc());
        proceDel.setPendingTimeout(processes.getPendingTimeout());
        proceDel.setRunningTimeout(processes.getRunningTimeout());
        proceDel.setHandDoMin(processes.getHandDoMin());
        proceDel.setAutoStopTime(processes.getAutoStopTime());
        proceDel.setFailTryTimes(processes.getFailTryTimes());
        proceDel.setProcIcon(processes.getProcIcon());
        proceDel.setKeyWords(processes.getKeyWords());
        proceDel.setWorkStatus(processes.getWorkStatus());
        proceDel.setStatusCtime(processes.getStatusCtime());
        proceDel.setCreateTime(processes.getCreateTime());
        proceDel.setModifyTime(processes.getModifyTime());
        processesDelMapper.insert(proceDel);
    }

    @Override
    public PageResult<Processes> schProcList(ProcessesVo processesVo) {
        PageHelper.startPage(processesVo.getPage(), processesVo.getSize());
        List<Processes> list = ((ProcessesMapper)this.baseMapper).schProcList(processesVo);

        if(list!=null&&!list.isEmpty()){
            for(Processes proc:list){
                QueryWrapper<ProcessesVers> queryWrapper = new QueryWrapper<>();
                queryWrapper.eq("PROC_CODE", proc.getProcCode());
                queryWrapper.eq("WORK_STATUS", "release");
                List<ProcessesVers> versList = processesVersService.list(queryWrapper);
                if (CollectionUtils.isNotEmpty(versList)){
                    Collections.sort(versList, new ProcVerComparator());
                    proc.setProcVer(versList.get(0).getProcVer());
                }
                proc.setProcIcon(fileConfig.getImgUrl() + proc.getProcIcon());
            }
        }

        PageInfo<Processes> pageInfo = new PageInfo<Processes>(list);
        return new PageResult<>(list, pageInfo.getTotal());
    }

    @Override
    public List<Map<String, Object>> getProUsersOrUserDepts(String procCode, String type) {
        return processMapper.getProUsersOrUserDepts(procCode, type);
    }

    @Override
    public RpaJob saveParam(ProcessesVo processes, String jsonString, UserDetailsVo user) {
        String procCode = processes.getProcCode();
        Timestamp now = new Timestamp(Calendar.getInstance().getTimeInMillis());

        // 应用范围
        List<Map<String, Object>> applyUser = processMapper.getOrgCodeUserName(procCode);

        // 获取job中 proc_code proc_name proc_ver proc_file  owber_user  description key_words job_date work_status
        QueryWrapper<Processes> queryWrapper = new QueryWrapper<Processes>();
        queryWrapper.eq("proc_code", procCode);
        queryWrapper.last("Limit 1");
        Processes proc = processMapper.selectOne(queryWrapper);
        if (proc == null) {
            throw new ISearchException(ResultStatus.PROC_PROCESS_EMPTY);
        }

        QueryWrapper<ProcessesVers> queryWrapperVer = new QueryWrapper<ProcessesVers>();
        queryWrapperVer.eq("proc_code", procCode).eq("proc_ver", processes.getProcVer());
        queryWrapperVer.last("Limit 1");
        ProcessesVers procVer = processesVersMapper.selectOne(queryWrapperVer);
        if (procVer == null) {
            throw new ISearchException(ResultStatus.PROC_PROCESS_VERSION_EMPTY);
        }

        RpaJob job = new RpaJob();
        if (!applyUser.isEmpty()) {
            job.setApplyUsers(String.valueOf(applyUser.get(0).get("applyUser")));
            job.setApplyUsersDesc(String.valueOf(applyUser.get(0).get("applyDesc")));
        }

        String workStatusDesc = getWorkStatusDesc(procVer.getWorkStatus());
        job.setParameter(jsonString);
        job.setExecRobotsNo(RobotRange.DEPTALL.getCode());
        job.setExecRobotsNames(RobotRange.DEPTALL.getCode());
        job.setExecRobotsAlias(RobotRange.DEPTALL.getCode());
        job.setJobNo(UUID.randomUUID().toString());
        job.setJobOrder(System.currentTimeMillis());
        job.setProcCode(procCode);
        job.setProcFile(procVer.getProcFile());
        job.setFailTryTimes(10);
        job.setProcName(proc.getProcName());
        job.setProcVer(processes.getProcVer());
        job.setWorkStatus(procVer.getWorkStatus());
        job.setWorkStatusDesc(workStatusDesc);
        job.setIdentityDesc(user.getCurIdenMenu().getMenuName()); //标识类型取当前身份的中文描述
        job.setPublishTime(proc.getPublishTime());
        job.setOrgCode(proc.getOrgCode());
        job.setDeveloperUser(proc.getDeveloperUser());
        job.setJobTime(now);
        job.setProduceType("manual_run");
        if (StringUtils.isNotBlank(proc.getOrgCode())) {
            QueryWrapper<OrgDef> queryOrgDef = new QueryWrapper<OrgDef>();
            queryOrgDef.eq("org_code", proc.getOrgCode());
            queryOrgDef.last("Limit 1");
            OrgDef orgDef = orgDefMapper.selectOne(queryOrgDef);
            job.setCurOrgName(orgDef.getCurName());
        } else {
            job.setCurOrgName("");
        }
        job.setStatus(RpaJobStatus.PENDING.getCode());
        job.setPendingTimeout(proc.getPendingTimeout());
        job.setRunningTimeout(proc.getRunningTimeout());
        job.setProcHandDoMin(0);
        job.setAutoStopTime(proc.getAutoStopTime());
        job.setFailTryTimes(0);
        job.setRunTimes(1);
        job.setPriority(0);
        job.setDescription(proc.getProcDesc());
        job.setCreateTime(now);
        job.setModifyTime(now);
        job.setOwberUser(proc.getOwberUser());
        job.setOwberUserId(proc.getOwberUserId());
        job.setJobType(user.getUserName());
        job.setScheduleTime(now); // 定时调度生效时间
        job.setStudioVer(proc.getStudioVer());
        job.setClientSeries(proc.getClientSeries());
        return job;
    }

    @Override
    public void dealUploadFile(String jsonString) {
        //{"Inputs":xxx}
        String stringParam = "{\"Inputs\":" + jsonString + "}";
        JSONObject jsonObject = JSONObject.parseObject(stringParam.replace(" ", ""));
        JSONArray arrays = jsonObject.getJSONArray("Inputs");
        for (int i = 0; i < arrays.size(); i++) {
            if ("file".equals(arrays.getJSONObject(i).get("Type"))
                    || "cfile".equals(arrays.getJSONObject(i).get("Type"))) {
                if (arrays.getJSONObject(i).get("Value") != null) {
                    String pathValue = arrays.getJSONObject(i).get("Value").toString();
                    if (!StringUtils.isEmpty(pathValue)) {
                        if (pathValue.startsWith("url:")) {
                            pathValue = pathValue.substring(4);
                            if (pathValue.contains(fileConfig.getFileFormal())) {
                                String endPath = pathValue.substring(pathValue.indexOf(fileConfig.getFileFormal()) + fileConfig.getFileFormal().length());
                                File tmepFile = new File(fileConfig.getFileTemp() + File.separator + endPath);
                                File targetFile = new File(fileConfig.getFileFormal() + File.separator + DateUtils.formatDate(DateUtils.getNow(), "yyyyMMdd") + File.separator + tmepFile.getName());
                                //临时文件存在则移动至正式目录
                                if (tmepFile.exists() && isWithinDir(new File(fileConfig.getFileTemp()), tmepFile)) {
                                    if (!targetFile.getParentFile().exists() || !targetFile.getParentFile().isDirectory()) {
                                        targetFile.getParentFile().mkdirs();
                                    }
                                    tmepFile.renameTo(targetFile);
                                }
                            }
                        }
                    }
                }
            }
        }

        //清除临时目录的文件
        File dirTemp = new File(fileConfig.getFileTemp());
        File[] files = dirTemp.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    File[] fileTmps = file.listFiles();
                    for (File fileTmp : fileTmps) {
                        fileTmp.delete();
                    }
                }
                file.delete();
            }
        }
    }

    @Override
    public RpaJob saveMyJob(ProcessesVo processes, String jsonString, UserDetailsVo user) {
        String procCode = processes.getProcCode();
        String proVer = processes.getProcVer();
        Timestamp now = new Timestamp(Calendar.getInstance().getTimeInMillis());

        // 应用范围
        List<Map<String, Object>> applyUser = processMapper.getOrgCodeUserName(procCode);

        // 获取job中 proc_code proc_name proc_ver proc_file  owber_user  description key_words job_date work_status
        QueryWrapper<Processes> queryWrapper = new QueryWrapper<Processes>();
        queryWrapper.eq("proc_code", procCode);
        queryWrapper.last("Limit 1");
        Processes proc = processMapper.selectOne(queryWrapper);
        if (proc == null) {
            throw new ISearchException(ResultStatus.PROC_PROCESS_EMPTY);
        }

        QueryWrapper<ProcessesVers> queryWrapperVer = new QueryWrapper<ProcessesVers>();
        queryWrapperVer.eq("proc_code", procCode).eq("proc_ver", proVer);
        queryWrapperVer.last("Limit 1");
        ProcessesVers procVer = processesVersMapper.selectOne(queryWrapperVer);
        if (procVer == null) {
            throw new ISearchException(ResultStatus.PROC_PROCESS_VERSION_EMPTY);
        }

        RpaJob job = new RpaJob();
        if (!applyUser.isEmpty()) {
            job.setApplyUsers(String.valueOf(applyUser.get(0).get("applyUser")));
            job.setApplyUsersDesc(String.valueOf(applyUser.get(0).get("applyDesc")));
        }

        String workStatusDesc = getWorkStatusDesc(procVer.getWorkStatus());
        job.setParameter(jsonString);
        job.setExecRobotsNo("-" + user.getUserName() + "-");
        job.setExecRobotsNames("-" + user.getUserName() + "-");
        job.setExecRobotsAlias("-" + user.getUserName() + "-");
        job.setJobNo(UUID.randomUUID().toString());
        job.setJobOrder(System.currentTimeMillis());
        job.setProcCode(procCode);
        job.setProcFile(procVer.getProcFile());
        job.setWorkStatus(procVer.getWorkStatus());
        job.setWorkStatusDesc(workStatusDesc);
        job.setIdentityDesc(user.getCurIdenMenu().getMenuName()); //标识类型取当前身份的中文描述
        job.setFailTryTimes(10);
        job.setProcName(proc.getProcName());
        job.setProcVer(proVer);
        job.setPublishTime(proc.getPublishTime());
        job.setOrgCode(proc.getOrgCode());
        job.setDeveloperUser(proc.getDeveloperUser());
        job.setJobTime(now);
        job.setProduceType("manual_run");
        if (StringUtils.isNotBlank(proc.getOrgCode())) {
            QueryWrapper<OrgDef> queryOrgDef = new QueryWrapper<OrgDef>();
            queryOrgDef.eq("org_code", proc.getOrgCode());
            queryOrgDef.last("Limit 1");
            OrgDef orgDef = orgDefMapper.selectOne(queryOrgDef);
            job.setCurOrgName(orgDef.getCurName());
        } else {
            job.setCurOrgName("");
        }
        job.setStatus(RpaJobStatus.PENDING.getCode());
        job.setPendingTimeout(proc.getPendingTimeout());
        job.setRunningTimeout(proc.getRunningTimeout());
        job.setProcHandDoMin(0);
        job.setAutoStopTime(proc.getAutoStopTime());
        job.setFailTryTimes(0);
        job.setRunTimes(1);
        job.setPriority(0);
        job.setDescription(proc.getProcDesc());
        job.setCreateTime(now);
        job.setModifyTime(now);
        job.setOwberUser(proc.getOwberUser());
        job.setOwberUserId(proc.getOwberUserId());
        job.setJobType(user.getUserName());
        job.setScheduleTime(now); // 定时调度生效时间
        job.setStudioVer(proc.getStudioVer());
        job.setClientSeries(proc.getClientSeries());
        return job;
    }

    private static boolean isWithinDir(File baseDir, File file) {
        try {
            String basePath = baseDir.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return filePath.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    private String getWorkStatusDesc(String workStatus) {
        String statusDesc = "";
        if (workStatus.equals(ProcessesStatus.EDIT.getCode())) {
            statusDesc = ProcessesStatus.EDIT.getName();
        } else if (workStatus.equals(ProcessesStatus.PRE_RELEASE.getCode())) {
            statusDesc = ProcessesStatus.PRE_RELEASE.getName();
        } else if (workStatus.equals(ProcessesStatus.RELEASE.getCode())) {
            statusDesc = ProcessesStatus.RELEASE.getName();
        } else if (workStatus.equals(ProcessesStatus.DELETED.getCode())) {
            statusDesc = ProcessesStatus.DELETED.getName();
        }
        return statusDesc;
    }
}
