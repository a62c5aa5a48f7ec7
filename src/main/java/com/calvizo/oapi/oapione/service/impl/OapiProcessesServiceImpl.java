/*
 * Lists stored processes and their versions page by page, and deletes a process by archiving it
 * into deletion tables. Deletion runs in a fixed order. It first refuses processes of the "RPAUN"
 * series and processes with a pending job already held in the robot pending-job cache. Next it
 * archives and removes the process row, then drops its schedule rows and their xxl-job entries,
 * and marks pending jobs cancelled in the job status cache. Last, each version's package file is
 * moved to a delete folder, its extracted folder is removed, and the version row is archived and
 * deleted.
 */
package com.calvizo.oapi.oapione.service.impl;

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
import com.calvizo.oapi.oapione.mapper.OapiProcessScheduleMapper;
import com.calvizo.oapi.oapione.mapper.OapiProcessesDelMapper;
import com.calvizo.oapi.oapione.mapper.OapiProcessesMapper;
import com.calvizo.oapi.oapione.mapper.OapiProcessesVersDelMapper;
import com.calvizo.oapi.oapione.mapper.OapiProcessesVersMapper;
import com.calvizo.oapi.oapione.mapper.OapiRpaJobMapper;
import com.calvizo.oapi.oapione.model.OapiProcesses;
import com.calvizo.oapi.oapione.model.OapiProcessesDel;
import com.calvizo.oapi.oapione.model.OapiProcessesVers;
import com.calvizo.oapi.oapione.model.OapiProcessesVersDel;
import com.calvizo.oapi.oapione.model.OapiRpaJob;
import com.calvizo.oapi.oapione.model.OapiRpaProcessSchedule;
import com.calvizo.oapi.oapione.model.vo.OapiProcVo;
import com.calvizo.oapi.oapione.model.vo.ProcVerInfo;
import com.calvizo.oapi.oapione.service.OapiProcessesService;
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

@Service
@Transactional
public class OapiProcessesServiceImpl extends ServiceImpl<OapiProcessesMapper, OapiProcesses>
		implements OapiProcessesService {

	/**
	 * Used only to record file errors that deleteProcess tolerates.
	 */
	protected final Log log = LogFactory.get(getClass());
	
	@Autowired
	private OapiProcessesMapper oapiProcessesMapper;
	@Autowired
	private OapiProcessScheduleMapper oapiProcessScheduleMapper;
	@Autowired
	private OapiProcessesVersMapper oapiProcessesVersMapper;
	@Autowired
	private OapiProcessesDelMapper oapiProcessesDelMapper;
	@Autowired
	private OapiProcessesVersDelMapper oapiProcessesVersDelMapper;
	@Autowired
	private OapiRpaJobMapper oapiRpaJobMapper;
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
		// startPage must come right before the mapper call, because PageHelper limits only the
		// next query; for example page 2, size 10 returns rows 11 to 20.
		PageHelper.startPage(processesVo.getPage(), processesVo.getSize());
		List<OapiProcesses> list = oapiProcessesMapper.getPageData(processesVo);
		// PageInfo reads the full row count from the paged list, so the total covers all matches,
		// not just this page.
		PageInfo<OapiProcesses> pageInfo = new PageInfo<>(list);
		return new PageResult<>(list,pageInfo.getTotal());
	}

	@Override
	public PageResult<ProcVerInfo> versionPageData(OapiProcessesVers procVer, int page, int size) {
		// Same PageHelper pattern as pageQuery: the limit binds to the getPageData query that
		// follows.
		PageHelper.startPage(page, size);
		List<OapiProcessesVers> list = oapiProcessesVersMapper.getPageData(procVer);
		// The total is read from the original mapper list, because voList is a plain ArrayList
		// that holds no paging data.
		PageInfo<OapiProcessesVers> pageInfo = new PageInfo<>(list);
		List<ProcVerInfo> voList = new ArrayList<>();
		if (null != list) {
			for (OapiProcessesVers ver : list) {
				ProcVerInfo info = new ProcVerInfo();
				// Copies only properties whose names and types match between the version entity
				// and the view object.
				BeanUtils.copyProperties(ver, info);
				voList.add(info);
			}
		}
		return new PageResult<>(voList,pageInfo.getTotal());
	}

	@Override
	public void deleteProcess(Long id) {
		OapiProcesses processes = oapiProcessesMapper.selectById(id);
		if (null == processes) {
			throw new ISearchException(ResultStatus.EXT_PROCESS_NOT_FIND);
		}
		// Processes of this series are rejected before any lookup or write happens.
		if ("RPAUN".equals(processes.getClientSeries())) {
			throw new ISearchException(ResultStatus.EXT_DEL_NOT_SUP_UNKNOW);
		}
		
		//删除前先查未执行任务， 判断是否已经加入到队列， 增加到队列则不能删除
		QueryWrapper<OapiRpaJob> jobWrapper = new QueryWrapper<>();
		// These pending jobs are gathered here to check the queue, and the same list is reused
		// below to cancel them.
		jobWrapper.eq("PROC_CODE", processes.getProcCode());
		jobWrapper.eq("status", RpaJobStatus.PENDING.getCode());
		List<OapiRpaJob> jobList = oapiRpaJobMapper.selectList(jobWrapper);
		if(CollectionUtils.isNotEmpty(jobList)) {
			for(OapiRpaJob oapiRpaJob : jobList) {
				// A single pending job already in the robot queue aborts the whole delete, and
				// nothing has been written yet at this point.
				boolean isExist = robotPendingJobCache.checkHasJob(oapiRpaJob.getJobNo(), null);
				if(isExist) {
					throw new ISearchException(ResultStatus.TASK_ALREAY_ADD_QUEUE);
				}
			}
		}
		
		// The archive copy is inserted before the delete so that the row's data still exists to
		// copy.
		insertProce(processes);
		oapiProcessesMapper.deleteById(processes.getId());
		
		//删除流程定时任务
		QueryWrapper<OapiRpaProcessSchedule> wrapper = new QueryWrapper<>();
		wrapper.eq("PROC_CODE", processes.getProcCode());
		List<OapiRpaProcessSchedule> schList = oapiProcessScheduleMapper.selectList(wrapper);
		if(CollectionUtils.isNotEmpty(schList)) {
			for(OapiRpaProcessSchedule rpaProcessSchedule : schList) {
				oapiProcessScheduleMapper.deleteById(rpaProcessSchedule.getId());
				// Each schedule row's linked xxl-job entry is removed by its job info id, along
				// with the row.
				scheduleXxljobApi.delXxljobInfo(rpaProcessSchedule.getJobInfoId());
			}
		}
		//取消所有未执行任务
		if(CollectionUtils.isNotEmpty(jobList)) {
			for(OapiRpaJob oapiRpaJob : jobList) {
				// Cancellation is written through the status cache, with this class name recorded
				// as the source.
				jobStatusCache.chacheStatus(oapiRpaJob.getId(),oapiRpaJob.getJobNo(),RpaJobStatus.CANCELLED.getCode(),this.getClass().getName());
			}
		}
		//删除版本并移走文件
		QueryWrapper<OapiProcessesVers> wrapperVers = new QueryWrapper<>();
		wrapperVers.eq("PROC_CODE", processes.getProcCode());
		List<OapiProcessesVers> verList = oapiProcessesVersMapper.selectList(wrapperVers);
		if(CollectionUtils.isNotEmpty(verList)) {
			for(OapiProcessesVers oapiProcessesVer : verList) {
				String fileName = oapiProcessesVer.getProcFile();
				//ipkg文件移动
				File ipkg = new File(fileConfig.getIpkgPath()+fileName);
				File delIpkg = new File(fileConfig.getIpkgPath()+"delete"+File.separator+fileName);
				//删除旧的文件夹目录
				File ipkgDir = new File(fileConfig.getIpkgPath()+"dirs"+File.separator+fileName.substring(0, fileName.lastIndexOf(".")));
				try {
					// Overwrite is true, so a file of the same name already in the delete folder
					// is replaced.
					FileUtil.move(ipkg,delIpkg,true);
					FileUtil.del(ipkgDir);
				} catch (IORuntimeException e) {
					log.warn(e);
				}
				insetVers(oapiProcessesVer);
				oapiProcessesVersMapper.deleteById(oapiProcessesVer.getId());
			}
		}
	}

	/**
	 * Builds the archive record field by field from the live process; the id is not copied.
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

	private void insetVers(OapiProcessesVers processesVers) {
		OapiProcessesVersDel vers = new OapiProcessesVersDel();
		vers.setProcCode(processesVers.getProcCode());
		vers.setProcFile(processesVers.getProcFile());
		vers.setProcVer(processesVers.getProcVer());
		vers.setFileSize(processesVers.getFileSize());
		vers.setDeveloperUser(processesVers.getDeveloperUser());
		// Field names differ here (isActivity to activity), which is one reason the copy is
		// written out by hand rather than by property matching.
		vers.setActivity(processesVers.getIsActivity());
		vers.setPublishTime(processesVers.getPublishTime());
		vers.setProcDesc(processesVers.getProcDesc());
		vers.setVerExplain(processesVers.getVerExplain());
		vers.setWorkStatus(processesVers.getWorkStatus());
		vers.setStatusCtime(processesVers.getStatusCtime());
		vers.setCreateTime(processesVers.getCreateTime());
		vers.setModifyTime(processesVers.getModifyTime());
		// Like insertProce, the version id is not carried over to the archive row.
		oapiProcessesVersDelMapper.insert(vers);
	}

}
