package com.calvizo.rpa.service.impl;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.calvizo.common.util.DateUtils;
import com.calvizo.common.util.SpringUtils;
import com.calvizo.common.xxljob.ScheduleXxljobApi;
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
import com.calvizo.sauth.mapper.UserMapper;
import com.calvizo.sauth.model.User;
import com.calvizo.sys.model.Alerts;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.annotation.Resource;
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
    private ProcessScheduleMapper processScheduleMapper;

    @Resource
    private ProcUserMapMapper procUserMapMapper;

    @Autowired
    private RpaJobMapper rpaJobMapper;

    @Resource
    private SchCalScriptMapper schCalScriptMapper;

	@Autowired
	private UserMapper userMapper;
    @Autowired
    private RpaProcOptLogService pRpaProcOptLogService;

    @Autowired
    private JobStatusCache jobStatusCache;
    
    @Autowired
    private RobotPendingJobCache robotPendingJobCache;

    @Autowired
    private ScheduleXxljobApi scheduleXxljobApi;

    /**
     * 记录流程状态变更的操作日志。
     */
    private void saveOptLog(Processes oldProcesses, Processes newProcesses) {

        if (newProcesses.getOwberUserId() == null) {
            newProcesses.setOwberUserId(oldProcesses.getOwberUserId());
        }

        if (oldProcesses.getWorkStatus().equals(newProcesses.getWorkStatus())) {
            return;
        }

        // 编辑
        if (ProcessesStatus.EDIT.getCode().equals(oldProcesses.getWorkStatus())) {
            RpaProcOptLog optLog = new RpaProcOptLog();

            // 编辑 -> 预申请
            if (ProcessesStatus.PRE_RELEASE.getCode().equals(newProcesses.getWorkStatus())) {
                optLog.setOptDesc(pRpaProcOptLogService.getOptDesc(ProcessesStatus.EDIT, ProcessesStatus.PRE_RELEASE));
                optLog.setOptType(LogOptType.RELEASE.getCode());

            } else if (ProcessesStatus.RELEASE.getCode().equals(newProcesses.getWorkStatus())) {
                optLog.setOptDesc(pRpaProcOptLogService.getOptDesc(ProcessesStatus.EDIT, ProcessesStatus.RELEASE));
                optLog.setOptType(LogOptType.APPR.getCode());
                long time = DateUtils.getIntervals(DateUtils.getTimestamp(), oldProcesses.getStatusCtime());
                optLog.setAuthTime(time);   //授权时长
            }

            ProcessesVers vers = processMapper.getNewVers(oldProcesses.getProcCode(), ProcessesStatus.EDIT.getCode());
            if(null != vers) {
            	optLog.setProcVer(vers.getProcVer());//版本号
                optLog.setOptDesc(newProcesses.getProcName()+"_"+vers.getProcVer()+optLog.getOptDesc());
            } else {
                optLog.setOptDesc(newProcesses.getProcName()+optLog.getOptDesc());
            }
            optLog.setProcName(newProcesses.getProcName());
            optLog.setProcCode(newProcesses.getProcCode());//业务标识
            optLog.setTargetType(TargetType.PROC.getCode());
            optLog.setOwberUserId(newProcesses.getOwberUserId());
            optLog.setOwberUser(newProcesses.getOwberUser());
            optLog.setDeveloperUser(newProcesses.getDeveloperUser());
            optLog.setOrgCode(newProcesses.getOrgCode());
            pRpaProcOptLogService.saveRpaProcOptLog(optLog);
        }

        //预申请
        if (ProcessesStatus.PRE_RELEASE.getCode().equals(oldProcesses.getWorkStatus())) {
            RpaProcOptLog optLog = new RpaProcOptLog();

            // 预申请 -> 编辑
            if (ProcessesStatus.EDIT.getCode().equals(newProcesses.getWorkStatus())) {
                optLog.setOptDesc(newProcesses.getProcName() + pRpaProcOptLogService.getOptDesc(ProcessesStatus.PRE_RELEASE, ProcessesStatus.EDIT));
                optLog.setOptType(LogOptType.REJECT.getCode());//拒绝

                long time = DateUtils.getIntervals(DateUtils.getTimestamp(), oldProcesses.getStatusCtime());
                optLog.setAuthTime(time);   //授权时长

            } else if (ProcessesStatus.RELEASE.getCode().equals(newProcesses.getWorkStatus())) {

                ProcessesVers vers = processMapper.getNewVers(oldProcesses.getProcCode(), ProcessesStatus.PRE_RELEASE.getCode());

                optLog.setProcVer(vers.getProcVer());//版本号
                optLog.setOptDesc(newProcesses.getProcName() + "_" + vers.getProcVer() + pRpaProcOptLogService.getOptDesc(ProcessesStatus.PRE_RELEASE, ProcessesStatus.RELEASE));
                optLog.setOptType(LogOptType.APPR.getCode());

                long time = DateUtils.getIntervals(DateUtils.getTimestamp(), oldProcesses.getStatusCtime());
                optLog.setAuthTime(time);   //授权时长
            }

            optLog.setProcName(newProcesses.getProcName());
            optLog.setProcCode(newProcesses.getProcCode());//业务标识
            optLog.setTargetType(TargetType.PROC.getCode());
            optLog.setOwberUserId(newProcesses.getOwberUserId());
            optLog.setOwberUser(newProcesses.getOwberUser());
            optLog.setDeveloperUser(newProcesses.getDeveloperUser());
            optLog.setOrgCode(newProcesses.getOrgCode());
            pRpaProcOptLogService.saveRpaProcOptLog(optLog);
        }

        if (ProcessesStatus.RELEASE.getCode().equals(oldProcesses.getWorkStatus())) {
            RpaProcOptLog optLog = new RpaProcOptLog();

            // 生效 -> 预申请：不记录日志
            if (ProcessesStatus.PRE_RELEASE.getCode().equals(newProcesses.getWorkStatus())) {
                return;
            }

            // 生效 -> 编辑
            if (ProcessesStatus.EDIT.getCode().equals(newProcesses.getWorkStatus())) {
                optLog.setOptDesc(newProcesses.getProcName() + pRpaProcOptLogService.getOptDesc(ProcessesStatus.RELEASE, ProcessesStatus.EDIT));
                optLog.setOptType(LogOptType.BACK.getCode());//退回
            }

            optLog.setProcName(newProcesses.getProcName());
            optLog.setProcCode(newProcesses.getProcCode());//业务标识
            optLog.setTargetType(TargetType.PROC.getCode());
            optLog.setOwberUserId(newProcesses.getOwberUserId());
            optLog.setOwberUser(newProcesses.getOwberUser());
            optLog.setDeveloperUser(newProcesses.getDeveloperUser());
            optLog.setOrgCode(newProcesses.getOrgCode());
            pRpaProcOptLogService.saveRpaProcOptLog(optLog);
        }
    }

    /**
     * 根据状态变更同步版本状态、生成提醒，
     * 并在流程由生效变更时清理调度与待办任务。
     */
    private void upProStatus(Processes oldProcesses, Processes newProcesses) {

        Timestamp now = DateUtils.getTimestamp();
        QueryWrapper<ProcessesVers> queryWrapperNewVers = new QueryWrapper<>();
        queryWrapperNewVers.eq("PROC_CODE", oldProcesses.getProcCode());
        List<ProcessesVers> newVersList = processesVersMapper.selectList(queryWrapperNewVers);

        ProcessesVers lastVer = null;
        if (!newVersList.isEmpty()) {
            Collections.sort(newVersList,  new ProcVerComparator());
            lastVer = newVersList.get(0);
        }

        if (ProcessesStatus.EDIT.getCode().equals(oldProcesses.getWorkStatus())) {
        	
        	String newStatus = null;
        	Alerts alerts = null;
        	String descLast = "";
        	User devUser = null;
        	
            if (ProcessesStatus.PRE_RELEASE.getCode().equals(newProcesses.getWorkStatus())) {
            	
            	newStatus = ProcessesStatus.PRE_RELEASE.getCode();
            	alerts = new Alerts();
            	
            	descLast = SpringUtils.getMessage(I18nKeyEnums.HEAD_COMMON.getKey()+I18nKeyEnums.COMMON_WAIT_REV.getKey());
            	if (null == newProcesses.getOwberUserId()) {
                    alerts.setAlertUserid(oldProcesses.getOwberUserId());
                } else {
                    alerts.setAlertUserid(newProcesses.getOwberUserId());
                }
            	alerts.setSendOwner(true);
        		alerts.setSendDeveloper(false);
            }
            else if (ProcessesStatus.RELEASE.getCode().equals(newProcesses.getWorkStatus())) {	
            	
            	newStatus = ProcessesStatus.RELEASE.getCode();
               
            	devUser = userMapper.getByUserName(newProcesses.getDeveloperUser());
            	if(null != devUser) {
            		alerts = new Alerts();
            		descLast = SpringUtils.getMessage(I18nKeyEnums.HEAD_COMMON.getKey()+I18nKeyEnums.COMMON_APPROVED.getKey());
            		alerts.setSendDeveloper(true);
            		alerts.setSendOwner(false);
            		alerts.setAlertUserid(devUser.getId());
            	}
            }
            
            if(null != newStatus) {
            	if (null != lastVer) {
            		lastVer.setWorkStatus(newStatus);
            		lastVer.setStatusCtime(now);
            		lastVer.setModifyTime(now);
            		processesVersMapper.updateById(lastVer);

            		if (null != alerts) {
            			alerts.setAlertDesc(SpringUtils.getMessage(I18nKeyEnums.HEAD_COMMON.getKey()+I18nKeyEnums.COMMON_PROC_VER_INFO.getKey(), newProcesses.getProcName(), lastVer.getProcVer())+descLast);
            		}
            	}
            	else if (null != alerts) {
            		alerts.setAlertDesc(SpringUtils.getMessage(I18nKeyEnums.HEAD_COMMON.getKey()+I18nKeyEnums.COMMON_PROC_INFO.getKey(), newProcesses.getProcName())+descLast);
            	}
            }
        }

        if (ProcessesStatus.PRE_RELEASE.getCode().equals(oldProcesses.getWorkStatus())) {

            // 预申请 -> 编辑：更新版本状态
            if (ProcessesStatus.EDIT.getCode().equals(newProcesses.getWorkStatus())) {

                processesVersMapper.updateVerStatus(newProcesses.getWorkStatus(), ProcessesStatus.PRE_RELEASE.getCode(), oldProcesses.getProcCode());
            }
            // 预申请 -> 生效：最新版本置为生效
            else if (ProcessesStatus.RELEASE.getCode().equals(newProcesses.getWorkStatus()) && null != lastVer) {

                lastVer.setWorkStatus(ProcessesStatus.RELEASE.getCode());
                lastVer.setStatusCtime(now);
                lastVer.setModifyTime(now);
                processesVersMapper.updateById(lastVer);
            }
        }

        if (ProcessesStatus.RELEASE.getCode().equals(oldProcesses.getWorkStatus())) {
            // 生效 -> 预申请：更新版本状态
            if (ProcessesStatus.PRE_RELEASE.getCode().equals(newProcesses.getWorkStatus())) {

                processesVersMapper.updateVerStatus(newProcesses.getWorkStatus(), ProcessesStatus.RELEASE.getCode(), oldProcesses.getProcCode());

            } else if (ProcessesStatus.EDIT.getCode().equals(newProcesses.getWorkStatus())) {// 生效 -> 编辑
            	
                processesVersMapper.updateVerStatus(newProcesses.getWorkStatus(), null, oldProcesses.getProcCode());

                // 收集该流程的使用人
                Map<Long, String> applyUserMap = new HashMap<>();
                String procCode = oldProcesses.getProcCode();
                QueryWrapper<ProcUserMap> mapWrapper = new QueryWrapper<>();
                mapWrapper.eq("PROC_CODE", procCode);
                List<ProcUserMap> applyMap = procUserMapMapper.selectList(mapWrapper);
                for (ProcUserMap oneMap : applyMap) {
                    Long oneApplyId = oneMap.getUserId();
                    String orgCode = oneMap.getOrgCode();
                    if (null != oneApplyId) {
                        User user = userMapper.selectById(oneApplyId);
                        applyUserMap.put(user.getId(), user.getUserName());
                    } else if (StringUtils.isNotBlank(orgCode)) {
                        QueryWrapper<User> userWrapper = new QueryWrapper<>();
                        userWrapper.likeRight("ORG_CODE", orgCode);
                        List<User> applyUserList = userMapper.selectList(userWrapper);
                        for (User user : applyUserList) {
                            applyUserMap.put(user.getId(), user.getUserName());
                        }
                    }
                }
            }

            // 删除调度定时任务
            if (!newProcesses.getWorkStatus().equals(ProcessesStatus.RELEASE.getCode())) {
                QueryWrapper<RpaProcessSchedule> queryWrapperSchedule = new QueryWrapper<>();
                queryWrapperSchedule.eq("PROC_CODE", oldProcesses.getProcCode());
                List<RpaProcessSchedule> schedules = processScheduleMapper.selectList(queryWrapperSchedule);
                for (RpaProcessSchedule rpa : schedules) {
                    QueryWrapper<SchCalScript> querySchedule = new QueryWrapper<>();
                    querySchedule.eq("SCH_ID", rpa.getId());
                    schCalScriptMapper.delete(querySchedule);

                    //删除XXL-Job定时
                    scheduleXxljobApi.delXxljobInfo(rpa.getJobInfoId());
                    
                    processScheduleMapper.deleteById(rpa.getId());
                }
            }

            // 取消待办中的任务
            QueryWrapper<RpaJob> queryWrapperJob = new QueryWrapper<>();
            queryWrapperJob.eq("PROC_CODE", oldProcesses.getProcCode());
            queryWrapperJob.eq("STATUS", RpaJobStatus.PENDING.getCode());
            List<RpaJob> rpaJobList = rpaJobMapper.selectList(queryWrapperJob);
            for(RpaJob job:rpaJobList) {
            	// 缓存中已有的待办任务跳过
            	boolean isExist = robotPendingJobCache.checkHasJob(job.getJobNo(), null);
            	if(isExist) {
            		continue;
            	}
            	JobStatusFullInofBuilder builder = JobStatusFullInofBuilder.newBuilder(
            			job.getId(), job.getJobNo(), RpaJobStatus.CANCELLED.getCode(), now);
            	builder.endTime(now);
            	jobStatusCache.chacheStatus(builder.build(), this.getClass().getName());
            }
        }
    }

	@Override
	public RpaProcessSchedule getSchedulesById(Long id) {
		return processMapper.getSchedulesById(id);
	}
	
	@Override
	public Processes getProcessesById(Long id) {
		return processMapper.getProcessesById(id);
	}
	
	@Override
	public Object unipkg(ZipFile zf,int type,String proName,Integer nodeId) throws Exception {
		zf.entries();
		if(type==0) {
			List<String> list = new ArrayList<String>();
			ZipEntry zn = zf.getEntry("Project.pro");
			JSONObject json = new JSONObject();
			JSONObject projectPro = readInputStream(zf.getInputStream(zn));
			JSONObject proInfo = projectPro.getJSONObject("ProInfo");
			json.put("projName", proInfo.getString("ProName"));
			JSONArray nodeList = projectPro.getJSONArray("SequenceList");
			for (int i = 0; i < nodeList.size(); i++) {
				list.add(nodeList.getJSONObject(i).getString("seq"));
			}
			json.put("procs", list);
		
			return json;
		}
		if(type==2) {
			return getProcessAttribute(zf,proName);
		}
		if(type==3) {
			return getProcessNodeAttribute(zf,proName,nodeId);
		}
		if(type==4) {
			return getVariables(zf, proName);
		}
		if(type==5) {
			return getVariablesAttribute(zf,proName,nodeId);
		}
		return null;
	}
}
