package com.calvizo.rpa.service.impl;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.io.IORuntimeException;
import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.UpdateWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.calvizo.common.ResultStatus;
import com.calvizo.common.exception.ISearchException;
import com.calvizo.common.util.DateUtils;
import com.calvizo.common.util.SpringUtils;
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
import com.calvizo.rpa.mapper.ProcessesDelMapper;
import com.calvizo.rpa.mapper.ProcessesMapper;
import com.calvizo.rpa.mapper.ProcessesVersDelMapper;
import com.calvizo.rpa.mapper.ProcessesVersMapper;
import com.calvizo.rpa.mapper.RpaJobMapper;
import com.calvizo.rpa.mapper.RpaProcOptLogMapper;
import com.calvizo.rpa.model.ProcUserMap;
import com.calvizo.rpa.model.Processes;
import com.calvizo.rpa.model.ProcessesDel;
import com.calvizo.rpa.model.ProcessesVers;
import com.calvizo.rpa.model.ProcessesVersDel;
import com.calvizo.rpa.model.RpaJob;
import com.calvizo.rpa.model.RpaProcOptLog;
import com.calvizo.rpa.model.RpaProcessSchedule;
import com.calvizo.rpa.model.vo.ProcessesVo;
import com.calvizo.rpa.service.ProcessesService;
import com.calvizo.rpa.service.RpaProcOptLogService;
import com.calvizo.rpa.utils.ProcVerComparator;
import com.calvizo.sauth.mapper.OrgDefMapper;
import com.calvizo.sauth.mapper.UserMapper;
import com.calvizo.sauth.model.OrgDef;
import com.calvizo.sauth.model.User;
import com.calvizo.sauth.model.vo.UserDetailsVo;
import com.calvizo.sys.alert.AlertQueueProducer;
import com.calvizo.sys.model.Alerts;
import java.io.File;
import java.sql.Timestamp;
import java.util.Collections;
import java.util.List;

import javax.annotation.Resource;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class ProcessesServiceImpl extends ServiceImpl<ProcessesMapper, Processes> implements ProcessesService {
	protected final Log log = LogFactory.get(getClass());
	
	@Resource
	private ProcessesMapper processMapper;
	@Resource
	private  ProcessesVersMapper processesVersMapper;
	@Resource
	private  ProcessScheduleMapper processScheduleMapper;
	@Resource
	private  OrgDefMapper orgDefMapper;
	@Resource
	private ProcUserMapMapper procUserMapMapper;
	@Autowired
	private FileConfig fileConfig;
	@Autowired
	private RpaJobMapper rpaJobMapper;
	@Autowired
	private ProcessesDelMapper processesDelMapper;
	@Autowired
	private ProcessesVersDelMapper processesVersDelMapper;
	@Autowired
	AlertQueueProducer alertQueueProducer;
	@Autowired
	private UserMapper userMapper;
	@Autowired
	private RpaProcOptLogService pRpaProcOptLogService;
	@Autowired
	private RpaProcOptLogMapper rpaProcOptLogMapper;
	@Autowired
	private JobStatusCache jobStatusCache;
	@Autowired
	private RobotPendingJobCache robotPendingJobCache;

	@Override
	public void devUpProcStatus(ProcessesVo processesVo,UserDetailsVo userVo){
		List<ProcessesVers> allVers;
		ProcessesVers vers;
		QueryWrapper<ProcessesVers> verWrapper;
		String version;
		int verCount;
		String fileName;
		File ipkg;
		File delIpkg;
		File ipkgDir;
		Timestamp now =  DateUtils.getTimestamp();
		Long procId = processesVo.getId();
		String  procCode = processesVo.getProcCode();
		String  workStatus = processesVo.getWorkStatus();
		Processes proc = this.getById(procId);
		if(null == proc){
			throw new ISearchException(ResultStatus.EXT_PROCESS_NOT_FIND);
		}

		if(null!= processesVo.getOwberUserId()){
			proc.setOwberUserId(processesVo.getOwberUserId());
			proc.setOwberUser(processesVo.getOwberUser());

			User userOne=userMapper.getByUserName(processesVo.getOwberUser());
			if(null!=userOne){
				proc.setOrgCode(userOne.getOrgCode());
				//查询组织机构的 层次名称
				QueryWrapper<OrgDef> query = new QueryWrapper<>();
				query.eq("ORG_CODE", userOne.getOrgCode());
				query.last("Limit 1");
				OrgDef orgDef = orgDefMapper.selectOne(query);
				if (null!=orgDef){
					proc.setCurOrgName(orgDef.getCurName());
				}
			}

		}
		if(ProcessesStatus.PRE_RELEASE.getCode().equals(workStatus)){
			if(!ProcessesStatus.EDIT.getCode().equals(proc.getWorkStatus())){
				throw new ISearchException(ResultStatus.EDIT_TO_PRE_RELEASE);
			}
			proc.setWorkStatus(ProcessesStatus.PRE_RELEASE.getCode());
			proc.setStatusCtime(now);
			proc.setModifyTime(now);
			//查看是否有版本已经预发布或发布
			verWrapper = new QueryWrapper<ProcessesVers>();
			verWrapper.eq("PROC_CODE",procCode);
			verWrapper.and(wrapper -> wrapper.eq("WORK_STATUS",ProcessesStatus.PRE_RELEASE.getCode()).or().eq("WORK_STATUS",ProcessesStatus.RELEASE.getCode()));
			verCount = Math.toIntExact(processesVersMapper.selectCount(verWrapper));
			verWrapper = new QueryWrapper<ProcessesVers>();
			verWrapper.eq("PROC_CODE",procCode);
			allVers = processesVersMapper.selectList(verWrapper);
			vers = null;
			//查找最大版本
			if (0 == verCount && !allVers.isEmpty()) {
				// 使用比较器进行版本号排序
				Collections.sort(allVers, new ProcVerComparator());
				// 取最大版本号
				vers = allVers.get(0);
				vers.setWorkStatus(ProcessesStatus.PRE_RELEASE.getCode());
				vers.setStatusCtime(now);
				vers.setModifyTime(now);
				processesVersMapper.updateById(vers);
			}
			processMapper.updateById(proc);
			if (StringUtils.isNotEmpty(proc.getOwberUser())){
				UpdateWrapper<ProcessesVers> updateWrapperVers = new UpdateWrapper<>();
				updateWrapperVers.set("OWBER_USER_ID",proc.getOwberUserId());
				updateWrapperVers.set("OWBER_USER", proc.getOwberUser());
				updateWrapperVers.eq("PROC_CODE", proc.getProcCode());
				processesVersMapper.update(null, updateWrapperVers);
			}
			Alerts alerts = new Alerts();
			if (null == vers) {
				alerts.setAlertDesc(ResultStatus.PROC_PROCESS.getMsg()+proc.getProcName() + ResultStatus.PROC_MODERATED.getMsg());
			}else {
				alerts.setAlertDesc(ResultStatus.PROC_PROCESS.getMsg()+proc.getProcName() + ResultStatus.PROC_VERSION.getMsg() + vers.getProcVer()
						+ ResultStatus.PROC_MODERATED.getMsg());
			}
			alerts.setAlertLevel("info");
			alerts.setAlertModule(SpringUtils.getMessage(I18nKeyEnums.HEAD_VO_STATUS.getKey()+I18nKeyEnums.ALERT_PROCESS_STATUS_UPDATE.getKey()));
			alerts.setAlertStatus("unsent");
			alerts.setAlertUserid(proc.getOwberUserId());
			alerts.setAlertModuleKey(I18nKeyEnums.ALERT_PROCESS_STATUS_UPDATE.getKey());
			alerts.setAlertTime(now);
			alerts.setCreateTime(now);
			alerts.setModifyTime(now);
			alerts.setSendApply(false);
			alerts.setSendDeveloper(false);
			alerts.setSendManager(false);
			alerts.setSendOwner(true);
			alerts.setAlertEmailDesc(ResultStatus.PROC_OWNER.getMsg() + proc.getOwberUser() + "。"
					+ alerts.getAlertDesc());
			alertQueueProducer.pushAlerts(alerts);

			RpaProcOptLog optLog = new RpaProcOptLog();
			optLog.setOptUserId(userVo.getId());//操作人
			optLog.setOptUserName(userVo.getUserAlias() == null ? userVo.getUserName() : userVo.getUserAlias());
			if (StringUtils.isNotBlank(userVo.getOrgCode())) {
				//查询组织机构的 层次名称
				QueryWrapper<OrgDef> query = new QueryWrapper<>();
				query.eq("ORG_CODE", userVo.getOrgCode());
				query.last("Limit 1");
				OrgDef org = orgDefMapper.selectOne(query);
				if (org != null) {
					optLog.setOptOrgCode(userVo.getOrgCode());
					optLog.setOptOrgName(org.getCurName());
				}
			}
			optLog.setTargetType(TargetType.PROC.getCode());
			optLog.setProcName(proc.getProcName());
			optLog.setProcCode(proc.getProcCode());
			version = "";
			if (vers != null) {
				optLog.setProcVer(vers.getProcVer());
				version = vers.getProcVer();
			}
			optLog.setOwberUser(proc.getOwberUser());
			optLog.setOptType(LogOptType.RELEASE.getCode());
			optLog.setOwberUserId(proc.getOwberUserId());
			optLog.setDeveloperUser(proc.getDeveloperUser());
			optLog.setOrgCode(proc.getOrgCode());

			optLog.setOptDesc(proc.getProcName() +"_"+version + pRpaProcOptLogService.getOptDesc(
					ProcessesStatus.EDIT, ProcessesStatus.PRE_RELEASE));
			pRpaProcOptLogService.saveRpaProcOptLog(optLog);

		}else if (ProcessesStatus.EDIT.getCode().equals(workStatus)){
			if(!ProcessesStatus.PRE_RELEASE.getCode().equals(proc.getWorkStatus())){
				throw new ISearchException(ResultStatus.PRE_RELEASE_TO_EDIT);
			}
			proc.setWorkStatus(ProcessesStatus.EDIT.getCode());
			proc.setStatusCtime(now);
			proc.setModifyTime(now);
			processMapper.updateById(proc);
			UpdateWrapper<ProcessesVers> upWrapper = new UpdateWrapper<>();
			upWrapper.eq("PROC_CODE",procCode);
			upWrapper.set("WORK_STATUS",ProcessesStatus.EDIT.getCode());
			upWrapper.set("STATUS_CTIME",now);
			upWrapper.set("modify_time",now);
			processesVersMapper.update(null, upWrapper);
			QueryWrapper<ProcUserMap> queryWrapper =new QueryWrapper<>();
			queryWrapper.eq("PROC_CODE",procCode);
			procUserMapMapper.delete(queryWrapper);
			RpaProcOptLog optLog = new RpaProcOptLog();
			optLog.setOptUserId(userVo.getId());//操作人
			optLog.setOptUserName(userVo.getUserAlias() == null ? userVo.getUserName() : userVo.getUserAlias());
			if (StringUtils.isNotBlank(userVo.getOrgCode())) {
				//查询组织机构的 层次名称
				QueryWrapper<OrgDef> query = new QueryWrapper<>();
				query.eq("ORG_CODE", userVo.getOrgCode());
				query.last("Limit 1");
				OrgDef org = orgDefMapper.selectOne(query);
				if (org != null) {
					optLog.setOptOrgCode(userVo.getOrgCode());
					optLog.setOptOrgName(org.getCurName());
				}
			}
			optLog.setProcVer(proc.getProcVer());
			optLog.setTargetType(TargetType.PROC.getCode());
			optLog.setProcName(proc.getProcName());
			optLog.setProcCode(proc.getProcCode());
			optLog.setOwberUser(proc.getOwberUser());
			optLog.setOptType(LogOptType.DEVBACK.getCode());
			optLog.setOwberUserId(proc.getOwberUserId());
			optLog.setDeveloperUser(proc.getDeveloperUser());
			optLog.setOrgCode(proc.getOrgCode());
			optLog.setOptDesc( proc.getProcName() + pRpaProcOptLogService.getOptDesc(
					ProcessesStatus.PRE_RELEASE, ProcessesStatus.EDIT));
			pRpaProcOptLogService.saveRpaProcOptLog(optLog);
		}else if(ProcessesStatus.DELETED.getCode().equals(workStatus)){
			QueryWrapper<RpaJob> queryWrapperJob=new QueryWrapper<>();
			queryWrapperJob.eq("PROC_CODE", proc.getProcCode());
			queryWrapperJob.eq("STATUS", RpaJobStatus.PENDING.getCode());
			List<RpaJob> jobList=rpaJobMapper.selectList(queryWrapperJob);
			if (jobList != null && jobList.size() > 0) {
				Boolean flag = false;
				for (RpaJob job : jobList) {
					boolean isExist = robotPendingJobCache.checkHasJob(job.getJobNo(), null);
					if (isExist){
						flag = true;
						break;
					}
				}
				if(flag){
					throw new ISearchException(ResultStatus.TASK_ALREAY_ADD_QUEUE);
				}
				for (RpaJob job : jobList) {
					JobStatusFullInofBuilder builder = JobStatusFullInofBuilder.newBuilder(job.getId(), job.getJobNo(),
							RpaJobStatus.CANCELLED.getCode(), now);
					builder.endTime(now);
					jobStatusCache.chacheStatus(builder.build(), this.getClass().getName());
				}
			}
			if(!ProcessesStatus.EDIT.getCode().equals(proc.getWorkStatus())){
				//需要预发布返回修改才能操作删除
				throw new ISearchException(ResultStatus.EDIT_TO_DELETE);
			}
			//删除操作日志
			rpaProcOptLogMapper.deleteByCodeAndVer(proc.getProcCode(), null);
			
			//物理移动包并删除版本信息
			verWrapper = new QueryWrapper<ProcessesVers>();
			verWrapper.eq("PROC_CODE",procCode);
			allVers = processesVersMapper.selectList(verWrapper);
			for (ProcessesVers procVer : allVers) {
				fileName = procVer.getProcFile();
				ipkg = new File(fileConfig.getIpkgPath()+fileName);
				delIpkg = new File(fileConfig.getIpkgPath()+"delete"+File.separator+fileName);
				ipkgDir = new File(fileConfig.getIpkgPath()+"dirs"+File.separator+fileName.substring(0,fileName.lastIndexOf(".")));
				try{
					FileUtil.move(ipkg, delIpkg, true);
					//删除dirs目录下的文件夹
					FileUtil.del(ipkgDir);
				}catch(IORuntimeException e){
					log.warn(e);
				}
				ProcessesVersDel verDel = ProcessesVersDel.buildFromVer(procVer);
				processesVersDelMapper.insert(verDel);//记录历史版本移动信息
				processesVersMapper.deleteById(procVer.getId());
			}
			ProcessesDel procDel = ProcessesDel.buildFromVer(proc);
			processesDelMapper.insert(procDel);//记录流程移动信息
			processMapper.deleteById(proc.getId());
			
		}
	}



	@Override
	public String processReturnPrompt(String procCode) {
		QueryWrapper<ProcessesVers> queryWrapperVer = new QueryWrapper<ProcessesVers>();
		queryWrapperVer.eq("PROC_CODE", procCode);
		queryWrapperVer.eq("WORK_STATUS", ProcessesStatus.RELEASE.getCode());
		int verCount = Math.toIntExact(processesVersMapper.selectCount(queryWrapperVer));

		QueryWrapper<RpaProcessSchedule> queryWrapper = new QueryWrapper<RpaProcessSchedule>();
		queryWrapper.eq("PROC_CODE", procCode);
		int scheduleCount = Math.toIntExact(processScheduleMapper.selectCount(queryWrapper));

		QueryWrapper<RpaJob> jobQueryWrapper = new QueryWrapper<RpaJob>();
		jobQueryWrapper.eq("PROC_CODE", procCode);
		jobQueryWrapper.eq("STATUS", RpaJobStatus.PENDING.getCode());
		List<RpaJob> jobList = rpaJobMapper.selectList(jobQueryWrapper);
		int jobCount = 0;
		for (RpaJob job : jobList) {
			boolean isExist = robotPendingJobCache.checkHasJob(job.getJobNo(), null);
			if(isExist){
				continue;
			}
			jobCount ++;
		}
		return SpringUtils.getMessage(I18nKeyEnums.HEAD_COMMON.getKey()+I18nKeyEnums.COMMON_PROC_RETURN.getKey(),verCount,scheduleCount,jobCount);
		
	}
	
	
}
