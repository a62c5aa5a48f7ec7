/*
 * Keeps the rows that bind a robot number to a process code and version, and carries a change of
 * that binding through to the schedules that robot executes. bindProc and unbindProc write or
 * delete binding rows and pass the same change to ScenesAgentProcProducer. scenedetail and
 * hasSceneProcGrant only read those rows. changeScenesSchProc pages through the robot's schedules
 * whose process differs from the new one, in pages of 20. For each one it rewrites the schedule's
 * process fields, re-registers the schedule with xxl-job, and marks its old pending jobs as
 * cancelled through the job status cache.
 */
package com.calvizo.rpa.service.impl;

import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.UpdateWrapper;
import com.baomidou.mybatisplus.core.toolkit.CollectionUtils;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.github.pagehelper.page.PageMethod;
import com.calvizo.common.ResultStatus;
import com.calvizo.common.ResultVo;
import com.calvizo.common.exception.ISearchException;
import com.calvizo.common.util.DateUtils;
import com.calvizo.common.xxljob.ScheduleXxljobApi;
import com.calvizo.rapi.utils.RobotPendingJobCache;
import com.calvizo.rpa.enums.RpaJobStatus;
import com.calvizo.rpa.jobstatus.JobStatusCache;
import com.calvizo.rpa.jobstatus.utils.JobStatusFullInofBuilder;
import com.calvizo.rpa.mapper.ProcessScheduleMapper;
import com.calvizo.rpa.mapper.ProcessesMapper;
import com.calvizo.rpa.mapper.RpaJobMapper;
import com.calvizo.rpa.mapper.ScenesAgentProcMapper;
import com.calvizo.rpa.message.ScenesAgentProcProducer;
import com.calvizo.rpa.model.Processes;
import com.calvizo.rpa.model.RpaJob;
import com.calvizo.rpa.model.RpaProcessSchedule;
import com.calvizo.rpa.model.ScenesAgentProc;
import com.calvizo.rpa.model.vo.ScenesAgentProcVo;
import com.calvizo.rpa.service.ProcessScheduleService;
import com.calvizo.rpa.service.ScenesAgentProcService;
import com.calvizo.sauth.mapper.OrgDefMapper;
import com.calvizo.sauth.model.OrgDef;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * <p>
 * 场景机器人有权限的流程 服务实现类
 * </p>
 *
 */
@Service
@Transactional
public class ScenesAgentProcServiceImpl extends ServiceImpl<ScenesAgentProcMapper, ScenesAgentProc> implements ScenesAgentProcService {


    /**
     * Written to only by changeScenesSchProc, to record the xxl-job outcome for each rebound
     * schedule.
     */
    private Log log = LogFactory.get(this.getClass());

    @Autowired
    ProcessScheduleService processScheduleService;

    @Autowired
    ScenesAgentProcProducer scenesAgentProcProducer;

    @Autowired
    private ProcessScheduleMapper processScheduleMapper;

    /**
     * Looks up the new process in changeScenesSchProc; scenedetail uses processesMapper for the
     * same query.
     */
    @Autowired
    private ProcessesMapper processMapper;

    @Autowired
    private ProcessesMapper processesMapper;

    @Autowired
    private OrgDefMapper orgDefMapper;

    @Autowired
    private RpaJobMapper rpaJobMapper;

    /**
     * Answers whether a pending job is still held for the robot; changeScenesSchProc leaves such
     * jobs alone.
     */
    @Autowired
    private RobotPendingJobCache robotPendingJobCache;

    /**
     * Receives the CANCELLED status for pending jobs that changeScenesSchProc cancels.
     */
    @Autowired
    private JobStatusCache jobStatusCache;

    @Autowired
    private ScheduleXxljobApi scheduleXxljobApi;




    /**
     * Inserts one binding row with the agent number in ROBOTS_NO and sets both timestamps to the
     * same moment. Nothing here checks for an existing row with the same robot, so a repeated call
     * adds another row.
     */
    @Override
    public void bindProc(ScenesAgentProcVo scenesAgentProcVo) {

        ScenesAgentProc scenesAgentProc = new ScenesAgentProc();
        scenesAgentProc.setRobotsNo(scenesAgentProcVo.getExtendAgentNo());
        scenesAgentProc.setAgentAlias(scenesAgentProcVo.getAgentAlias());
        scenesAgentProc.setProcCode(scenesAgentProcVo.getProcCode());
        scenesAgentProc.setProcVer(scenesAgentProcVo.getProcVer());

        scenesAgentProc.setCreateTime(DateUtils.getTimestamp());
        scenesAgentProc.setModifyTime(DateUtils.getTimestamp());
        this.save(scenesAgentProc);


        // Runs only after save returns, so the producer is never told about a row whose insert
        // threw.
        scenesAgentProcProducer.addDatas(scenesAgentProcVo.getExtendAgentNo(),scenesAgentProcVo.getProcCode(),scenesAgentProcVo.getProcVer());

    }

    /**
     * Deletes every binding row for the robot, whatever its process, then tells the producer to
     * drop the robot's data. It does nothing to schedules or jobs.
     */
    @Override
    public void unbindProc(String robotsNo) {

        QueryWrapper<ScenesAgentProc> queryWrapper = new QueryWrapper<>();
        queryWrapper.eq("ROBOTS_NO",robotsNo);
        this.remove(queryWrapper);

        scenesAgentProcProducer.removeDatas(robotsNo);


    }

    /**
     * Reads the binding rows for the robot but only uses the first in list order. It fills in
     * display fields from the matching process. If the robot has no rows, the result is
     * ResultVo.ok(null).
     */
    @Override
    public ResultVo<?> scenedetail(String robotsNo) {
        //通过机器人编号查找机器人获取所有关联的流程
        QueryWrapper<ScenesAgentProc> queryWrapper = new QueryWrapper<>();
        queryWrapper.eq("ROBOTS_NO",robotsNo);
        List<ScenesAgentProc> list = this.list(queryWrapper);
        ScenesAgentProc scenesAgentProc = null;
        if(CollectionUtils.isNotEmpty(list)){
            scenesAgentProc = list.get(0);
        }
        String procName = null;
        if(null != scenesAgentProc){

            //通过关联流程编号查找流程详情
            String procCode = scenesAgentProc.getProcCode();
            QueryWrapper<Processes> procWrapper = new QueryWrapper<>();
            procWrapper.eq("PROC_CODE",procCode);
            procWrapper.last("Limit 1");
            Processes processes = processesMapper.selectOne(procWrapper);
            // With no process row for the code, the code itself is used as the name and the
            // compliance, OS and client fields stay unset.
            procName = null != processes ? processes.getProcName(): procCode;
            scenesAgentProc.setProcName(procName);
            if(processes!=null){
                scenesAgentProc.setCompliant(processes.getCompliant());
                scenesAgentProc.setOperatingSystem(processes.getOperatingSystem());
                scenesAgentProc.setClientSeries(processes.getClientSeries());
            }

        }

        return ResultVo.ok(scenesAgentProc);
    }

    /**
     * True when at least one row matches all three of robot, code and version; a match on code
     * alone with another version gives false.
     */
    @Override
    public Boolean hasSceneProcGrant(String extendAgentNo, String procCode, String procVer) {

        QueryWrapper<ScenesAgentProc> queryWrapper = new QueryWrapper<>();
        queryWrapper.eq("ROBOTS_NO",extendAgentNo);
        queryWrapper.eq("PROC_CODE",procCode);
        queryWrapper.eq("PROC_VER",procVer);
        List<ScenesAgentProc> list = this.list(queryWrapper);
        if(CollectionUtils.isEmpty(list)){
            return false;
        }
        return true;
    }


    /**
     * 更改场景机器人非当前关联任务 exten_agent_no 的流程
     * @param scenesAgentProcVo
     */
    @Override
    public void changeScenesSchProc(ScenesAgentProcVo scenesAgentProcVo) {

        String extendAgentNo = scenesAgentProcVo.getExtendAgentNo();
        String newProcCode = scenesAgentProcVo.getProcCode();
        String newProcVer = scenesAgentProcVo.getProcVer();

        List<RpaProcessSchedule>  processSchedules;
        //分页处理，每页20，id 从小到大处理
        Long minId = 0L;

        // Loops until a page comes back empty. Each page holds schedules with id above minId, so
        // the cursor only moves forward. Updated schedules also stop matching the "different
        // process" filter, so none is handled twice.
        while ((processSchedules = pageProcessSchedule(minId, extendAgentNo, newProcCode,newProcVer))!=null&& !processSchedules.isEmpty()){

            for (RpaProcessSchedule oldPs:processSchedules) {

                Long scheduleId = oldPs.getId();
                String oldProcCode = oldPs.getProcCode();
                String oldProcVer = oldPs.getProcVer();


                // Keeps minId at the largest id seen. Rows arrive in ascending id order, so after
                // a page of ids 5..24 the next query asks for id > 24.
                if(scheduleId.compareTo(minId)>0){
                    //更新最大id值
                    minId = scheduleId;
                }

                RpaProcessSchedule upSchedule = new RpaProcessSchedule();
                upSchedule.setId(scheduleId);
                upSchedule.setProcCode(newProcCode);
                upSchedule.setProcVer(newProcVer);


                // The lookup depends only on the new code, yet it runs for every schedule. If no
                // process exists, the unchecked ISearchException ends the whole call. Under the
                // class-level @Transactional that rolls back, by default, the schedule updates
                // already made in this call; xxl-job changes are outside that rollback.
                QueryWrapper<Processes> queryWrapper = new QueryWrapper<>();
                queryWrapper.eq("PROC_CODE",newProcCode);
                queryWrapper.last("Limit 1");
                Processes process = processMapper.selectOne(queryWrapper);
                if (null == process) {
                    throw new ISearchException(ResultStatus.EXT_PROCESS_NOT_FIND);
                }

                // Every schedule in this call gets the new process's org, owner, developer, studio
                // version and client series, so it inherits the process's ownership.
                upSchedule.setModifyTime(new java.sql.Timestamp(java.util.Calendar.getInstance().getTimeInMillis()));
                upSchedule.setOrgCode(process.getOrgCode());
                upSchedule.setOwberUserId(process.getOwberUserId());
                upSchedule.setOwberUser(process.getOwberUser());
                upSchedule.setDeveloperUser(process.getDeveloperUser());
                upSchedule.setStudioVer(process.getStudioVer());
                upSchedule.setClientSeries(process.getClientSeries());
                // With an org code, the org's current name is copied; a blank org code stores an
                // empty name, not null.
                if (StringUtils.isNotBlank(process.getOrgCode())) {
                    QueryWrapper<OrgDef> queryOrgDef = new QueryWrapper<>();
                    queryOrgDef.eq("ORG_CODE", process.getOrgCode());
                    queryOrgDef.last("Limit 1");
                    OrgDef orgDef = orgDefMapper.selectOne(queryOrgDef);
                    upSchedule.setCurOrgName(orgDef.getCurName());
                } else {
                    upSchedule.setCurOrgName("");
                }

                //修改调度,重新绑定流程,调度id不变
                processScheduleMapper.updateById(upSchedule);

                //重新修改定时任务，流程
                RpaProcessSchedule newPs = processScheduleMapper.findProcessSchedule(scheduleId);
                // The schedule is re-read after updateById so that xxl-job gets the full row. The
                // developer is used as the job author.
                newPs.setAuthor(newPs.getDeveloperUser());
                // job_info_id is updated only when xxl-job accepts the schedule. Any exception is
                // logged and swallowed, so the schedule keeps its new process, the loop goes on,
                // and the pending-job step below still runs.
                try {
                    Integer infoId = scheduleXxljobApi.saveOrUpdateXxljobInfo(newPs);//保存调度到xxl-job
                    //更新调度表的jobid
                    UpdateWrapper<RpaProcessSchedule> updateWrapper = new UpdateWrapper<>();
                    updateWrapper.eq("id",newPs.getId());
                    updateWrapper.set("job_info_id",infoId);
                    processScheduleService.update(updateWrapper);
                    log.warn("\u573a\u666f\u673a\u5668\u4eba\u91cd\u65b0\u7ed1\u5b9a\u6d41\u7a0b \u5220\u9664\u8001\u4efb\u52a1 {} \uff1a\u6210\u529f", oldPs);
                    log.warn("\u573a\u666f\u673a\u5668\u4eba\u91cd\u65b0\u7ed1\u5b9a\u6d41\u7a0b \u65b0\u589e\u65b0\u4efb\u52a1 {} \uff1a\u6210\u529f", newPs);
                } catch (ISearchException e) {
                    // An ISearchException carrying QATZ_JOB_EXIST gets an extra log line before
                    // the same failure lines as any other error.
                    if (e.getCode() == ResultStatus.QATZ_JOB_EXIST.getCode()) {
                        log.warn("\u573a\u666f\u673a\u5668\u4eba\u91cd\u65b0\u7ed1\u5b9a\u6d41\u7a0b \u65b0\u589e\u65b0\u4efb\u52a1 {} \uff0c\u5df2\u5b58\u5728", newPs);
                    }
                    log.warn("\u573a\u666f\u673a\u5668\u4eba\u91cd\u65b0\u7ed1\u5b9a\u6d41\u7a0b \u5220\u9664\u8001\u4efb\u52a1 {} \uff1a\u5931\u8d25", oldPs);
                    log.warn("\u573a\u666f\u673a\u5668\u4eba\u91cd\u65b0\u7ed1\u5b9a\u6d41\u7a0b \u65b0\u589e\u65b0\u4efb\u52a1 {} \uff1a\u5931\u8d25", newPs);
                }catch (Exception e) {
                    log.warn("\u573a\u666f\u673a\u5668\u4eba\u91cd\u65b0\u7ed1\u5b9a\u6d41\u7a0b \u5220\u9664\u8001\u4efb\u52a1 {} \uff1a\u5931\u8d25", oldPs);
                    log.warn("\u573a\u666f\u673a\u5668\u4eba\u91cd\u65b0\u7ed1\u5b9a\u6d41\u7a0b \u65b0\u589e\u65b0\u4efb\u52a1 {} \uff1a\u5931\u8d25", newPs);
                }

                //将机器人下的旧等待的任务修改为取消
                QueryWrapper<RpaJob> queryWrapperJob = new QueryWrapper<>();
                // Only jobs still PENDING under this schedule, this robot and the old code and
                // version are candidates; running or finished jobs and jobs of other robots are
                // untouched.
                queryWrapperJob.eq("SCHEDULE_ID",scheduleId);
                queryWrapperJob.eq("PROC_CODE",oldProcCode);
                queryWrapperJob.eq("PROC_VER",oldProcVer);
                queryWrapperJob.eq("STATUS",RpaJobStatus.PENDING.getCode());
                queryWrapperJob.eq("EXEC_ROBOTS_NO",extendAgentNo);
                List<RpaJob> jobs = rpaJobMapper.selectList(queryWrapperJob);
                if(jobs!=null && !jobs.isEmpty()){

                    for (RpaJob job: jobs) {

                        //检查当前任务在缓存中是否存在，不存在则取消
                        boolean isExist = robotPendingJobCache.checkHasJob(job.getJobNo(), extendAgentNo);
                        // A job that the cache reports as held for this robot is skipped. Only
                        // pending jobs the cache does not report get cancelled.
                        if (isExist) {
                            continue;
                        }

                        //修改任务状态为取消
                        JobStatusFullInofBuilder builder = JobStatusFullInofBuilder.newBuilder(job.getId(), job.getJobNo(), RpaJobStatus.CANCELLED.getCode());
                        // The cancellation goes through the status cache with this class's name as
                        // the source, not straight to the job table.
                        jobStatusCache.chacheStatus(builder.build(),this.getClass().getName());

                    }
                }



            }


        }

    }


    /**
     * Returns the next page of at most 20 schedules executed by the robot with id greater than
     * minId, in ascending id order, whose code or version differs from the given pair.
     */
    private List<RpaProcessSchedule> pageProcessSchedule(Long minId,String extendAgentNo,String procCode,String procVer){

        QueryWrapper<RpaProcessSchedule> queryWrapper = new QueryWrapper<>();
        queryWrapper.gt("id",minId);
        // The nested and() puts the OR in its own brackets; without it the OR would bind with the
        // robot filter and return other robots' schedules.
        queryWrapper.and(wrapper -> wrapper.ne("PROC_CODE",procCode).or().ne("PROC_VER",procVer));
        queryWrapper.eq("EXEC_ROBOTS_NO",extendAgentNo);
        queryWrapper.orderByAsc("id");
        // PageHelper applies the page only to the next query on this thread, so startPage must
        // come right before selectList. Page 1 is always asked for because the id cursor, not the
        // page number, does the advancing.
        PageMethod.startPage(1, 20);
        List<RpaProcessSchedule> processSchedules = processScheduleMapper.selectList(queryWrapper);
        return processSchedules;

    }
}
