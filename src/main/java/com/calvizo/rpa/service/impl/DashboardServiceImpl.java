/*
 * Serves the figures and lists of an RPA dashboard. digitalSignage computes five headline counts
 * by running four callables on separate threads and waiting for all of them. Most list methods put
 * the date range and org code into a parameter map, pass it to DashBoardMapper and sometimes
 * reformat time columns in the returned rows. getErrorRobot and getRunTime instead build
 * QueryWrapper queries scoped through the inherited addOrgCodeParams.
 */
package com.calvizo.rpa.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.calvizo.common.base.service.impl.ISearchServiceImpl;
import com.calvizo.common.base.sys.license.LicenseCache;
import com.calvizo.common.util.DateUtils;
import com.calvizo.common.util.ISearchUtils;
import com.calvizo.rpa.enums.RobotDataStatus;
import com.calvizo.rpa.enums.RpaJobStatus;
import com.calvizo.rpa.mapper.CdaAgentMapper;
import com.calvizo.rpa.mapper.DashBoardMapper;
import com.calvizo.rpa.mapper.ProcessesMapper;
import com.calvizo.rpa.mapper.RpaJobMapper;
import com.calvizo.rpa.message.ProcessesCallable;
import com.calvizo.rpa.message.RobotLicenseCallable;
import com.calvizo.rpa.message.RunTaskCallable;
import com.calvizo.rpa.message.TaskExceptionCallable;
import com.calvizo.rpa.model.CdaAgent;
import com.calvizo.rpa.model.RpaJob;
import com.calvizo.rpa.service.DashboardService;
import com.calvizo.sauth.model.vo.UserDetailsVo;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import javax.annotation.Resource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class DashboardServiceImpl extends ISearchServiceImpl<RpaJobMapper, RpaJob> implements DashboardService {
    @Resource
    private CdaAgentMapper cdaAgentMapper;
    @Autowired
    private LicenseCache licenseCache;
    @Resource
    private RpaJobMapper rpaJobMapper;
    @Resource
    private DashBoardMapper dashBoardMapper;
    @Resource
    private ProcessesMapper processMapper;
    /**
     * These are column names used in QueryWrapper conditions, so each condition names its column
     * in one place.
     */
    private static final String ORG_CODE = "ORG_CODE";
    private static final String CREATE_TIME = "CREATE_TIME";
    private static final String START_TIME = "START_TIME";
    private static final String DATA_STATUS = "DATA_STATUS";
    private static final String LAST_HEART_TIME = "LAST_HEART_TIME";
    private static final String AGENT_TYPE = "AGENT_TYPE";
    private static final String LIC_STATUS = "LIC_STATUS";
    private static final String LIC_SN = "LIC_SN";
    private static final String JOB_TIME = "JOB_TIME";


    @Override
    public Map<String, Object> digitalSignage(String begDate, String endDate, UserDetailsVo tokenUser) throws ExecutionException, InterruptedException {
        Map<String, Object> map = new HashMap<>();
        /**
         *  机器人数及即将到期机器人数
         */
        RobotLicenseCallable robotLicenseCallable = new RobotLicenseCallable();
        robotLicenseCallable.setBegDate(begDate);
        robotLicenseCallable.setEndDate(endDate);
        robotLicenseCallable.setTokenUser(tokenUser);
        robotLicenseCallable.setCdaAgentMapper(cdaAgentMapper);
        robotLicenseCallable.setLicenseCache(licenseCache);
        // A FutureTask wraps the callable so that the started thread's result, or its exception,
        // can be collected later through get.
        FutureTask<Integer[]> task = new FutureTask<>(robotLicenseCallable);
        new Thread(task).start();

        /**
         *  运行任务总数
         */
        RunTaskCallable runTaskCallable = new RunTaskCallable();
        runTaskCallable.setBegDate(begDate);
        runTaskCallable.setEndDate(endDate);
        runTaskCallable.setTokenUser(tokenUser);
        runTaskCallable.setRpaJobMapper(rpaJobMapper);
        FutureTask<Integer> taskRunTask = new FutureTask<>(runTaskCallable);
        new Thread(taskRunTask).start();
        /**
         *  任务异常数
         */
        TaskExceptionCallable taskExceptionCallable = new TaskExceptionCallable();
        taskExceptionCallable.setBegDate(begDate);
        taskExceptionCallable.setEndDate(endDate);
        taskExceptionCallable.setTokenUser(tokenUser);
        taskExceptionCallable.setRpaJobMapper(rpaJobMapper);
        FutureTask<Integer> taskTaskException = new FutureTask<>(taskExceptionCallable);
        new Thread(taskTaskException).start();
        /**
         *  流程数
         */
        ProcessesCallable processesCallable = new ProcessesCallable();
        processesCallable.setBegDate(begDate);
        processesCallable.setEndDate(endDate);
        processesCallable.setTokenUser(tokenUser);
        processesCallable.setProcessMapper(processMapper);
        FutureTask<Integer> taskProcesses = new FutureTask<>(processesCallable);
        new Thread(taskProcesses).start();

        // The robot callable returns two counts in one array: index 0 fills robotCount and index 1
        // fills expiringRobotCount.
        Integer[] callable = task.get();
        map.put("robotCount", callable[0]);
        map.put("expiringRobotCount", callable[1]);
        map.put("jobCount", taskRunTask.get());
        map.put("errorJobCount", taskTaskException.get());
        map.put("procCount", taskProcesses.get());

        return map;
    }

    @Override
    public List<Map<String, Object>> getBusyRobot(String begDate, String endDate, String orgCode, Integer size) {
        Map<String, Object> pm = new HashMap<>();
        pm.put("orgCode", orgCode);
        pm.put("size", size);
        pm.put("endDate", endDate);
        pm.put("begDate", begDate);
        pm.put("jobStatus", RpaJobStatus.RUNNING.getCode());
        List<Map<String, Object>> robots = dashBoardMapper.getBusyRobot(pm);
        // The current time is read once, so every row is measured against the same instant.
        String now = DateUtils.getCurrentDate();
        for (Map<String, Object> map : robots) {
            // The string start is needed both for the interval calculation and to overwrite the
            // raw Timestamp in the row.
            String start = DateUtils.timeStampToStr((Timestamp) map.get("startTime"));
            long runTime = DateUtils.getInterval(start, now) / 1000;
            map.put("runTime", DateUtils.secondFormateTime(runTime));
            map.put("startTime", start);
        }
        return robots;
    }

    @Override
    public List<Map<String, Object>> getErrorRobot(UserDetailsVo tokenUser, Integer size) {
        // Returns offline agents, most recently heard from first, with columns aliased to
        // robotName, dataStatus, lastHeartTime and licStatus.
        QueryWrapper<CdaAgent> cdaQuery = new QueryWrapper();
        cdaQuery.select("id","AGENT_ALIAS as  robotName",
                "DATA_STATUS as  dataStatus","LAST_HEART_TIME as  lastHeartTime","LIC_STATUS as licStatus");
        // A null or negative size falls back to 5. Zero is kept, which produces "limit 0" and an
        // empty list.
        if (null == size || size<0) {
            size = 5;
        }
        addOrgCodeParams(cdaQuery,tokenUser);
        // Only agents of type robot, assistant or scenes count as robots here.
        cdaQuery.in(AGENT_TYPE, "robot", "assistant", "scenes");
        cdaQuery.eq(DATA_STATUS, RobotDataStatus.OFFLINE.getCode());
        cdaQuery.orderByDesc(LAST_HEART_TIME);
        // last appends raw SQL text to the end of the query. It works only because size is an
        // Integer and so renders as digits.
        cdaQuery.last(" limit " + size);
        return cdaAgentMapper.selectMaps(cdaQuery);
    }

    @Override
    public List<Map<String, Object>> getRobotsLoad(String begDate, String endDate, String orgCode) {
        Map<String, Object> pm = new HashMap<>();
        pm.put("orgCode", orgCode);
        pm.put("endDate", endDate);
        pm.put("begDate", begDate);
        return dashBoardMapper.getDeptRobotsCount(pm);
    }

    @Override
    public List<Map<String, Object>> getProcWaitTime(String begDate, String endDate, String orgCode) {
        // The mapper returns each department's wait time as a BigDecimal of seconds. longValue
        // drops any fractional seconds before the conversion to hours.
        Map<String, Object> pm = new HashMap<>();
        pm.put("orgCode", orgCode);
        pm.put("endDate", endDate);
        pm.put("begDate", begDate);
        List<Map<String, Object>> list = dashBoardMapper.getDeptProcWaitTime(pm);
        for (Map<String, Object> map : list) {
            map.put("value", DateUtils.secondToHours(((BigDecimal)map.get("value")).longValue()));
            // This reads the value just replaced on the line above, so valueDesc is derived from
            // the converted hours, not from the raw seconds.
            Long t = (Long) map.get("value");
            map.put("valueDesc", ISearchUtils.dateUnit(t));
        }
        return list;
    }

    @Override
    public List<Map<String, Object>> getRobotRunTime(String begDate, String endDate, String orgCode) {
        Map<String, Object> pm = new HashMap<>();
        pm.put("orgCode", orgCode);
        pm.put("endDate", endDate);
        pm.put("begDate", begDate);
        return dashBoardMapper.getRobotRunTime(pm);
    }

    @Override
    public List<Map<String, Object>> getTaskTrend(String begDate, String endDate, String orgCode) {
        Map<String, Object> pm = new HashMap<>();
        pm.put("orgCode", orgCode);
        pm.put("endDate", endDate);
        pm.put("begDate", begDate);
        return dashBoardMapper.getTaskTrend(pm);
    }

    @Override
    public List<Map<String, Object>> getSuccessJobs(String begDate, String endDate, String orgCode, int size) {
        Map<String, Object> pm = new HashMap<>();
        pm.put("orgCode", orgCode);
        pm.put("endDate", endDate);
        pm.put("begDate", begDate);
        pm.put("size", size);
        List<Map<String, Object>> maps = dashBoardMapper.getJobsByStatus(pm);
        for (Map<String, Object> map : maps) {
            map.put("runTime", DateUtils.secondFormateTime((Long) map.get("runTime")));
        }
        return maps;
    }

    @Override
    public List<Map<String, Object>> getErrorJobs(String begDate, String endDate, String orgCode, int size) {
        // The FAILED status code is passed as statusLists, so getJobsByStatus is asked for failed
        // jobs only.
        String statusLists = RpaJobStatus.FAILED.getCode();
        Map<String, Object> pm = new HashMap<>();
        pm.put("orgCode", orgCode);
        pm.put("endDate", endDate);
        pm.put("begDate", begDate);
        pm.put("statusLists", statusLists);
        pm.put("size", size);
        List<Map<String, Object>> maps = dashBoardMapper.getJobsByStatus(pm);
        for (Map<String, Object> map : maps) {
            map.put("runTime", DateUtils.secondFormateTime((Long) map.get("runTime")));
        }
        return maps;
    }

    @Override
    public List<Map<String, Object>> getNoRobotTimes(String begDate, String endDate, String orgCode) {
        Map<String, Object> pm = new HashMap<>();
        pm.put("orgCode", orgCode);
        pm.put("endDate", endDate);
        pm.put("begDate", begDate);
        return dashBoardMapper.getNoRobotTimes(pm);
    }

    @Override
    public List<Map<String, Object>> getJobsGroup(String begDate, String endDate, String orgCode, String type) {
        Map<String, Object> pm = new HashMap<>();
        pm.put("orgCode", orgCode);
        pm.put("endDate", endDate);
        pm.put("begDate", begDate);
        switch (type) {
            case "exception":
                return dashBoardMapper.getJobGroupByException(pm);
            case "robot":
                return dashBoardMapper.getJobGroupByRobot(pm);
            case "dept":
                return dashBoardMapper.getJobGroupByDept(pm);
            default:
                return dashBoardMapper.getJobGroupByProc(pm);
        }
    }

    @Override
    public Long getRunTime(String begDate, String endDate, UserDetailsVo tokenUser) {
        QueryWrapper<RpaJob> runTimeQuery = new QueryWrapper<>();
        runTimeQuery.select("SUM(RUN_TIME_SEC) AS runTime");
        Long second = null;
        addOrgCodeParams(runTimeQuery,tokenUser);
        // ge and le make the JOB_TIME range inclusive at both ends.
        runTimeQuery.ge(JOB_TIME, begDate);
        runTimeQuery.le(JOB_TIME, endDate);
        List<RpaJob> runTimeList = rpaJobMapper.selectList(runTimeQuery);
        // The aggregate query yields at most one row, so only element 0 is checked. If the sum is
        // SQL NULL, that row can come back null and second stays null.
        if (runTimeList != null && runTimeList.get(0) != null) {
            second = DateUtils.secondToHours(Long.parseLong(runTimeList.get(0).getRuntime()));
        }
        return second;
    }
}
