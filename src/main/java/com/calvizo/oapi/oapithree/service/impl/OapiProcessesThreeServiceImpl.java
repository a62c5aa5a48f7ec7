/*
 * Serves process-definition listing and deletion across the process, version, schedule and job
 * tables. Both page queries call PageHelper.startPage right before a single mapper query and read
 * the total through PageInfo. Deletion runs in a fixed order. It first refuses if any pending job
 * for the process code is already in the robot pending cache. It then archives and removes the
 * process row, removes its schedules and their xxl-job entries, and marks its pending jobs
 * cancelled in the job status cache. Last, for each version it moves the package file into a
 * delete folder, drops the extracted folder, and archives and removes the version row.
 */
package com.calvizo.oapi.oapithree.service.impl;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.io.IORuntimeException;
import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.github.pagehelper.PageHelper;
import com.github.pagehelper.PageInfo;
import com.calvizo.common.ResultStatus;
import com.calvizo.common.base.query.PageResult;
import com.calvizo.common.exception.ISearchException;
import com.calvizo.common.xxljob.ScheduleXxljobApi;
import com.calvizo.config.FileConfig;
import com.calvizo.oapi.oapione.mapper.OapiProcessesDelMapper;
import com.calvizo.oapi.oapione.mapper.OapiProcessesVersDelMapper;
import com.calvizo.oapi.oapione.mapper.OapiProcessesVersMapper;
import com.calvizo.oapi.oapione.model.OapiProcesses;
import com.calvizo.oapi.oapione.model.OapiProcessesDel;
import com.calvizo.oapi.oapione.model.OapiProcessesVers;
import com.calvizo.oapi.oapione.model.OapiProcessesVersDel;
import com.calvizo.oapi.oapione.model.OapiRpaJob;
import com.calvizo.oapi.oapione.model.OapiRpaProcessSchedule;
import com.calvizo.oapi.oapione.model.vo.OapiProcVo;
import com.calvizo.oapi.oapione.model.vo.ProcVerInfo;
import com.calvizo.oapi.oapithree.mapper.OapiProcessScheduleThreeMapper;
import com.calvizo.oapi.oapithree.mapper.OapiProcessesThreeMapper;
import com.calvizo.oapi.oapithree.mapper.OapiRpaJobThreeMapper;
import com.calvizo.oapi.oapithree.service.OapiProcessesThreeService;
import com.calvizo.rapi.utils.RobotPendingJobCache;
import com.calvizo.rpa.enums.RpaJobStatus;
import com.calvizo.rpa.jobstatus.JobStatusCache;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * <p>流程定义服务实现类</p>
 */
@Service
@Transactional
public class OapiProcessesThreeServiceImpl extends ServiceImpl<OapiProcessesThreeMapper, OapiProcesses> implements OapiProcessesThreeService {

    protected final Log log = LogFactory.get(this.getClass());

    @Autowired
    private OapiProcessScheduleThreeMapper oapiProcessScheduleMapper;

    @Autowired
    private OapiProcessesVersMapper oapiProcessesVersMapper;

    @Autowired
    private OapiProcessesDelMapper oapiProcessesDelMapper;

    @Autowired
    private OapiProcessesVersDelMapper oapiProcessesVersDelMapper;

    @Autowired
    private OapiRpaJobThreeMapper oapiRpaJobMapper;

    @Autowired
    private ScheduleXxljobApi scheduleXxljobApi;

    @Autowired
    private FileConfig fileConfig;

    @Autowired
    private JobStatusCache jobStatusCache;

    @Autowired
    private RobotPendingJobCache robotPendingJobCache;

    @Override
    public PageResult<OapiProcesses> pageQuery(OapiProcVo processesVo) {
        // startPage binds to the next query run on this thread, so nothing may query between it
        // and getPageData.
        PageHelper.startPage(processesVo.getPage(), processesVo.getSize());
        List<OapiProcesses> list = baseMapper.getPageData(processesVo);
        // The total is read from the list the paged query returned, so PageInfo must wrap that
        // list directly rather than a copy.
        PageInfo<OapiProcesses> pageInfo = new PageInfo<>(list);
        return new PageResult<>(list, pageInfo.getTotal());
    }

    @Override
    public PageResult<ProcVerInfo> versionPageData(OapiProcessesVers procVer, int page, int size) {
        PageHelper.startPage(page, size);
        List<OapiProcessesVers> list = oapiProcessesVersMapper.getPageData(procVer);
        // PageInfo is built from the mapper's list before conversion, because the copied
        // ProcVerInfo list carries no page total of its own.
        PageInfo<OapiProcessesVers> pageInfo = new PageInfo<>(list);
        List<ProcVerInfo> voList = new ArrayList<>();
        // A null list is skipped and leaves voList empty.
        if (null != list) {
            for (OapiProcessesVers ver : list) {
                ProcVerInfo info = new ProcVerInfo();
                // 注意，他们的属性只能 少于003的 模型类，如果需要，自己写
                BeanUtils.copyProperties(ver, info);
                voList.add(info);
            }
        }
        return new PageResult<>(voList, pageInfo.getTotal());
    }

    /**
     * Throws EXT_PROCESS_NOT_FIND when no row has this id, and TASK_ALREAY_ADD_QUEUE when any
     * pending job is already queued; both checks run before any row or file is changed.
     */
    @Override
    public void deleteProcess(Long id) {
        OapiProcesses processes = baseMapper.selectById(id);
        if (null == processes) {
            throw new ISearchException(ResultStatus.EXT_PROCESS_NOT_FIND);
        }

        QueryWrapper<OapiRpaJob> jobWrapper = new QueryWrapper<>();
        jobWrapper.eq("PROC_CODE", processes.getProcCode());
        // Only PENDING jobs are collected, and the same list is reused below for cancelling, so
        // jobs in other states are left untouched.
        jobWrapper.eq("status", RpaJobStatus.PENDING.getCode());
        List<OapiRpaJob> jobList = oapiRpaJobMapper.selectList(jobWrapper);
        if (CollectionUtils.isNotEmpty(jobList)) {
            for (OapiRpaJob oapiRpaJob : jobList) {
                boolean isExist = robotPendingJobCache.checkHasJob(oapiRpaJob.getJobNo(), null);
                if (isExist) {// 存在说明已经添加了
                    // One queued job is enough to abort the whole deletion.
                    throw new ISearchException(ResultStatus.TASK_ALREAY_ADD_QUEUE);
                }
            }
        }
        // The archive copy is written before the delete so the row's data survives in the delete
        // table.
        insertProce(processes);
        baseMapper.deleteById(processes.getId());

        QueryWrapper<OapiRpaProcessSchedule> wrapper = new QueryWrapper<>();
        wrapper.eq("PROC_CODE", processes.getProcCode());
        List<OapiRpaProcessSchedule> schList = oapiProcessScheduleMapper.selectList(wrapper);
        if (CollectionUtils.isNotEmpty(schList)) {
            // Each schedule row is removed together with its xxl-job entry, looked up by the
            // schedule's job info id.
            for (OapiRpaProcessSchedule rpaProcessSchedule : schList) {
                oapiProcessScheduleMapper.deleteById(rpaProcessSchedule.getId());
                scheduleXxljobApi.delXxljobInfo(rpaProcessSchedule.getJobInfoId());
            }
        }

        // 同时删除相关的job,将未处理的任务设置为取消状态
        if (CollectionUtils.isNotEmpty(jobList)) {
            for (OapiRpaJob oapiRpaJob : jobList) {
                // Cancellation goes through the status cache, with this class name passed as the
                // source, instead of a direct update of the job row.
                jobStatusCache.chacheStatus(oapiRpaJob.getId(), oapiRpaJob.getJobNo(), RpaJobStatus.CANCELLED.getCode(), this.getClass().getName());
            }
        }

        QueryWrapper<OapiProcessesVers> wrapperVers = new QueryWrapper<>();
        wrapperVers.eq("PROC_CODE", processes.getProcCode());
        List<OapiProcessesVers> verList = oapiProcessesVersMapper.selectList(wrapperVers);
        if (CollectionUtils.isNotEmpty(verList)) {
            for (OapiProcessesVers oapiProcessesVer : verList) {
                // 还要对应的文件进行移动
                String fileName = oapiProcessesVer.getProcFile();  // proc_code_0.0.0.ipkg
                // Paths are built by plain concatenation, so getIpkgPath is expected to end with a
                // separator.
                File ipkg = new File(fileConfig.getIpkgPath() + fileName);
                File delIpkg = new File(fileConfig.getIpkgPath() + "delete" + File.separator + fileName);
                // The extracted folder name is the file name up to its last dot, e.g.
                // proc_code_0.0.0.ipkg gives proc_code_0.0.0. A name with no dot makes substring
                // throw, and the catch below does not handle that exception.
                File ipkgDir = new File(fileConfig.getIpkgPath() + "dirs" + File.separator + fileName.substring(0, fileName.lastIndexOf(".")));
                try {
                    // The move overwrites any file of the same name already in the delete folder.
                    FileUtil.move(ipkg, delIpkg, true);
                    FileUtil.del(ipkgDir);
                } catch (IORuntimeException e) {
                    // A failed move or delete is only logged, so the version row is still archived
                    // and removed even if the file stays where it was.
                    log.warn(e);
                }
                insetVers(oapiProcessesVer);
                oapiProcessesVersMapper.deleteById(oapiProcessesVer.getId());
            }
        }
    }

    /**
     * Copies the process fields one by one into a new delete-table row; the id is not copied, and
     * any field not listed here is dropped.
     */
    private void insertProce(OapiProcesses processes) {
        OapiProcessesDel proceDel = new OapiProcessesDel();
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
        oapiProcessesDelMapper.insert(proceDel);
    }

    /**
     * Archives a version row field by field in the same way; the source's isActivity value goes
     * into the activity field.
     */
    private void insetVers(OapiProcessesVers processesVers) {
        OapiProcessesVersDel vers = new OapiProcessesVersDel();
        vers.setProcCode(processesVers.getProcCode());
        vers.setProcFile(processesVers.getProcFile());
        vers.setProcVer(processesVers.getProcVer());
        vers.setFileSize(processesVers.getFileSize());
        vers.setDeveloperUser(processesVers.getDeveloperUser());
        vers.setActivity(processesVers.getIsActivity());
        vers.setPublishTime(processesVers.getPublishTime());
        vers.setProcDesc(processesVers.getProcDesc());
        vers.setVerExplain(processesVers.getVerExplain());
        vers.setWorkStatus(processesVers.getWorkStatus());
        vers.setStatusCtime(processesVers.getStatusCtime());
        vers.setCreateTime(processesVers.getCreateTime());
        vers.setModifyTime(processesVers.getModifyTime());
        oapiProcessesVersDelMapper.insert(vers);
    }
}
