/*
 * Manages process schedules and keeps the xxl-job task of each timed schedule in step with its
 * database row. Save and edit first compute the next execution time from the cron expression, then
 * write the row, then call syncXxljob. syncXxljob registers or updates the task and writes its id
 * back, or deletes the task once the schedule is no longer timed. setScheduleTime builds the cron
 * expression and checks the calendar days, then goes through the edit path and rewrites the
 * calendar day rows. List methods share listQuery and page, and user and department shares live in
 * t_rpa_sched_user_map.
 */
package com.calvizo.rpa.service.impl;

import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;
import com.baomidou.mybatisplus.core.conditions.update.UpdateWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.calvizo.common.ResultStatus;
import com.calvizo.common.ResultVo;
import com.calvizo.common.base.query.PageResult;
import com.calvizo.common.exception.ISearchException;
import com.calvizo.common.mybatisInterceptor.AuthUtils;
import com.calvizo.common.quartz.utils.CronExpressionFactory;
import com.calvizo.common.quartz.utils.TriggerTimeUtils;
import com.calvizo.common.util.DateUtils;
import com.calvizo.common.xxljob.ScheduleXxljobApi;
import com.calvizo.config.CompliantConfig;
import com.calvizo.rpa.enums.LatestVersion;
import com.calvizo.rpa.enums.RobotRange;
import com.calvizo.rpa.mapper.CdaAgentMapper;
import com.calvizo.rpa.mapper.ProcessScheduleMapper;
import com.calvizo.rpa.mapper.SchCalScriptMapper;
import com.calvizo.rpa.mapper.SchedUserMapMapper;
import com.calvizo.rpa.message.ScenesAgentProcProducer;
import com.calvizo.rpa.model.CdaAgent;
import com.calvizo.rpa.model.RpaProcessSchedule;
import com.calvizo.rpa.model.SchCalScript;
import com.calvizo.rpa.model.SchedUserMap;
import com.calvizo.rpa.model.vo.RpaProcessScheduleVo;
import com.calvizo.rpa.model.vo.SchedUserMapVo;
import com.calvizo.rpa.model.vo.UserShareVo;
import com.calvizo.rpa.service.ProcessScheduleService;
import com.calvizo.rpa.service.RpaJobService;
import com.calvizo.rpa.utils.ClientVerUtils;
import com.calvizo.sauth.mapper.UserMapper;
import com.calvizo.sauth.model.User;
import com.calvizo.sauth.model.vo.UserDetailsVo;
import com.github.pagehelper.PageHelper;
import com.github.pagehelper.PageInfo;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 流程调度：调度的增删改查（定时调度同步到 xxl-job）、执行时间计算、执行机器人校验、调度分享给使用者。
 */
@Service
@Transactional
public class ProcessScheduleServiceImpl extends ServiceImpl<ProcessScheduleMapper, RpaProcessSchedule> implements ProcessScheduleService {

    @Autowired
    private RpaJobService rpaJobService;

    /**
     * Only a schedule whose runMode equals this value gets a cron expression and an xxl-job task.
     */
    private static final String RUN_MODE_TIME = "time";

    private Log log = LogFactory.get(this.getClass());

    @Autowired
    private ProcessScheduleMapper processScheduleMapper;

    @Autowired
    private SchCalScriptMapper schCalScriptMapper;

    @Autowired
    private SchedUserMapMapper schedUserMapMapper;

    @Autowired
    private CdaAgentMapper cdaAgentMapper;

    @Autowired
    private UserMapper userMapper;

    @Autowired
    private ScheduleXxljobApi scheduleXxljobApi;

    @Autowired
    private ScenesAgentProcProducer scenesAgentProcProducer;

    /**
     * The org filter is a MySQL REGEXP anchored at the start, so orgCode may list several
     * prefixes. For example, "01|02" becomes ^(01|02) and matches codes that begin with 01 or 02.
     */
    @Override
    public PageResult<RpaProcessSchedule> processScheduleList(RpaProcessScheduleVo procV) {
        QueryWrapper<RpaProcessSchedule> qw = listQuery(procV);
        if (StringUtils.isNotBlank(procV.getOrgCode())) {
            qw.apply("ORG_CODE REGEXP CONCAT('^(', {0}, ')')", procV.getOrgCode());
        }
        return page(procV, qw);
    }

    /**
     * Returns the stored calendar days for one schedule and one calendar as date strings, oldest
     * first. processNo is matched against SCH_ID and procCode against CAL_ID.
     */
    @Override
    public List<String> script(Long processNo, Long procCode) {
        QueryWrapper<SchCalScript> qw = new QueryWrapper<>();
        qw.eq("SCH_ID", processNo).eq("CAL_ID", procCode).orderByAsc("ADDED_DAY");
        List<String> days = new ArrayList<>();
        for (SchCalScript script : schCalScriptMapper.selectList(qw)) {
            days.add(DateUtils.formatDate(script.getAddedDay(), DateUtils.DATE));
        }
        return days;
    }

    /**
     * createTime is kept when the caller supplies one, while modifyTime is always set to now. The
     * next execution time is computed before the insert so the row holds it. The xxl-job sync runs
     * only after a successful insert, because its follow-up update locates the row by id.
     */
    @Override
    public boolean saveRpaProcessSchedule(RpaProcessSchedule rpaProcessSchedule) {
        Timestamp now = DateUtils.getTimestamp();
        if (rpaProcessSchedule.getCreateTime() == null) {
            rpaProcessSchedule.setCreateTime(now);
        }
        rpaProcessSchedule.setModifyTime(now);
        fillNextExeTime(rpaProcessSchedule);
        boolean saved = save(rpaProcessSchedule);
        if (saved) {
            syncXxljob(rpaProcessSchedule);
        }
        return saved;
    }

    /**
     * An unknown id returns false and changes nothing. Otherwise the xxl-job task is removed
     * first, then every share row (user and department), then the schedule row.
     */
    @Override
    public boolean delRpaProcessSchedule(long id) {
        RpaProcessSchedule schedule = getById(id);
        if (schedule == null) {
            return false;
        }
        scheduleXxljobApi.delXxljobInfo(schedule.getJobInfoId());
        schedUserMapMapper.delete(new QueryWrapper<SchedUserMap>().eq("SCHED_ID", id));
        return removeById(id);
    }

    @Override
    public boolean editRpaProcessSchedule(RpaProcessSchedule rpaProcessSchedule) {
        // 编辑表单不带 xxl-job 任务和启停状态时沿用库中的，任务才能随之更新
        RpaProcessSchedule stored = rpaProcessSchedule.getId() == null ? null : getById(rpaProcessSchedule.getId());
        if (stored != null && rpaProcessSchedule.getJobInfoId() == null) {
            rpaProcessSchedule.setJobInfoId(stored.getJobInfoId());
        }
        if (stored != null && rpaProcessSchedule.getStatus() == null) {
            rpaProcessSchedule.setStatus(stored.getStatus());
        }
        // The next execution time is recomputed from the expression the edited schedule now
        // carries, before the row is written and synced.
        rpaProcessSchedule.setModifyTime(DateUtils.getTimestamp());
        fillNextExeTime(rpaProcessSchedule);
        boolean updated = updateById(rpaProcessSchedule);
        if (updated) {
            syncXxljob(rpaProcessSchedule);
        }
        return updated;
    }

    /**
     * Applies the same filters as processScheduleList, but without the org-prefix regexp.
     */
    @Override
    public PageResult<RpaProcessSchedule> scheduleList(RpaProcessScheduleVo procV) {
        return page(procV, listQuery(procV));
    }

    @Override
    public PageResult<RpaProcessSchedule> processScheduleOwnerList(RpaProcessScheduleVo procV) {
        // A share row with a null USER_ID is a department share, and it matches only on an exact
        // ORG_CODE equal to the caller's.
        QueryWrapper<RpaProcessSchedule> qw = listQuery(procV);
        // 所有者自己的调度，以及分享给本人或本部门的调度
        qw.and(w -> w.eq("OWBER_USER_ID", procV.getUserId())
                .or().inSql("ID", "SELECT SCHED_ID FROM t_rpa_sched_user_map WHERE USER_ID = " + procV.getUserId())
                .or(StringUtils.isNotBlank(procV.getOrgCode()), o -> o.inSql("ID",
                        "SELECT SCHED_ID FROM t_rpa_sched_user_map WHERE USER_ID IS NULL AND ORG_CODE = '"
                                + procV.getOrgCode().replace("'", "") + "'")));
        // Paging covers the combined condition. Each returned row then costs two more mapper
        // queries, so a page of 10 rows issues 20.
        PageResult<RpaProcessSchedule> result = page(procV, qw);
        // 每个调度的使用者（用户、部门），同 ownerSingleton
        for (RpaProcessSchedule sch : result.getItems()) {
            Map<String, Object> users = new HashMap<>();
            users.put("user", processScheduleMapper.getSchUsersOrUserDepts(sch.getId(), "user"));
            users.put("dept", processScheduleMapper.getSchUsersOrUserDepts(sch.getId(), "dept"));
            sch.setUsers(users);
        }
        return result;
    }

    /**
     * Searches users within the departments of the first argument, matching ownerVo's userName
     * against name or alias, and pages by ownerVo's page and size.
     */
    @Override
    public PageResult<User> ownerByUser(UserDetailsVo userDetailsVo, UserDetailsVo ownerVo) {
        QueryWrapper<User> qw = userQuery(userDetailsVo, ownerVo.getUserName());
        // PageHelper applies only to the next query, so startPage has to come directly before
        // selectList.
        PageHelper.startPage(ownerVo.getPage(), ownerVo.getSize());
        List<User> users = userMapper.selectList(qw);
        return new PageResult<>(users, new PageInfo<>(users).getTotal());
    }

    /**
     * likeRight makes orgCode a starts-with match. The process name is matched through a subquery
     * on t_rpa_process with single quotes removed, and the result is neither paged nor ordered.
     */
    @Override
    public List<RpaProcessSchedule> scheduleprocCodeList(String orgCode, String processesName) {
        QueryWrapper<RpaProcessSchedule> qw = new QueryWrapper<>();
        qw.likeRight(StringUtils.isNotBlank(orgCode), "ORG_CODE", orgCode);
        if (StringUtils.isNotBlank(processesName)) {
            qw.inSql("PROC_CODE", "SELECT PROC_CODE FROM t_rpa_process WHERE PROC_NAME LIKE '%"
                    + processesName.replace("'", "") + "%'");
        }
        return list(qw);
    }

    /**
     * Replaces the user shares of a schedule. Only rows with a USER_ID are deleted, so department
     * shares survive, and a blank userIds just clears the user shares.
     */
    @Override
    public void saveUserShare(UserShareVo userShareVo) {
        Long schedId = userShareVo.getJobId();
        schedUserMapMapper.delete(new QueryWrapper<SchedUserMap>().eq("SCHED_ID", schedId).isNotNull("USER_ID"));
        if (StringUtils.isBlank(userShareVo.getUserIds())) {
            return;
        }
        Timestamp now = DateUtils.getTimestamp();
        // Ids are trimmed and blank entries skipped: "5, ,7" inserts rows for users 5 and 7. A
        // non-numeric id makes Long.valueOf throw, and "5,5" inserts two rows.
        for (String id : userShareVo.getUserIds().split(",")) {
            if (StringUtils.isBlank(id)) {
                continue;
            }
            User user = userMapper.selectById(Long.valueOf(id.trim()));
            // An unknown user id stops the loop with USER_NOT_EXIT after earlier ids in the list
            // have already been inserted.
            if (user == null) {
                throw new ISearchException(ResultStatus.USER_NOT_EXIT);
            }
            SchedUserMap map = new SchedUserMap();
            map.setSchedId(schedId);
            map.setUserId(user.getId());
            // Stores the user's department at the moment of sharing. Later department changes do
            // not update this row.
            map.setOrgCode(user.getOrgCode());
            map.setCreateTime(now);
            map.setModifyTime(now);
            schedUserMapMapper.insert(map);
        }
    }

    /**
     * Lists only user shares, not department shares, as maps with userId, userName and userAlias.
     * A share whose user no longer exists is skipped.
     */
    @Override
    public List<Map<String, Object>> echoUserShare(Long schedId) {
        List<Map<String, Object>> result = new ArrayList<>();
        QueryWrapper<SchedUserMap> qw = new QueryWrapper<SchedUserMap>().eq("SCHED_ID", schedId).isNotNull("USER_ID");
        for (SchedUserMap map : schedUserMapMapper.selectList(qw)) {
            User user = userMapper.selectById(map.getUserId());
            if (user != null) {
                Map<String, Object> one = new HashMap<>();
                one.put("userId", user.getId());
                one.put("userName", user.getUserName());
                one.put("userAlias", user.getUserAlias());
                result.add(one);
            }
        }
        return result;
    }

    /**
     * The orgCode argument is passed to userQuery as search text, so it is matched against user
     * name and alias. The result is not paged.
     */
    @Override
    public List<SchedUserMapVo> queryOwnerByUser(UserDetailsVo schedule, String orgCode) {
        List<SchedUserMapVo> result = new ArrayList<>();
        for (User user : userMapper.selectList(userQuery(schedule, orgCode))) {
            SchedUserMapVo vo = new SchedUserMapVo();
            vo.setUserId(user.getId());
            vo.setUserName(user.getUserName());
            vo.setUserAlias(user.getUserAlias());
            vo.setOrgCode(user.getOrgCode());
            result.add(vo);
        }
        return result;
    }

    /**
     * nums is a zero-based index: nums + 1 fire times after now are requested and the last one is
     * returned. So 0 gives the next run and 2 the third. The result is null when there is no
     * expression, when fewer times exist, or when that time falls after endTime.
     */
    @Override
    public Date getNextExeTime(RpaProcessSchedule schedule, int nums) {
        if (StringUtils.isBlank(schedule.getScheduleExpre())) {
            return null;
        }
        List<Date> times = TriggerTimeUtils.findNextTimes(schedule.getScheduleExpre(), nums + 1, new Date());
        if (times == null || times.size() <= nums) {
            return null;
        }
        Date next = times.get(nums);
        return schedule.getEndTime() != null && next.after(schedule.getEndTime()) ? null : next;
    }

    /**
     * 按日历执行（工作日/周末）的定时调度：执行日期必须在日历的执行日中
     */
    @Override
    public void nextTimesSatisfy(RpaProcessSchedule schedule, List<String> next, Date current) {
        // Null or empty input passes without any check.
        if (current == null || next == null || next.isEmpty()) {
            return;
        }
        // Matching uses startsWith, so an entry such as "2020-01-06 08:00" still matches the date
        // "2020-01-06". If no entry matches, PROCSCH_DATEAFTER_TIME is thrown.
        String day = DateUtils.formatDate(current, DateUtils.DATE);
        for (String one : next) {
            if (one != null && one.startsWith(day)) {
                return;
            }
        }
        throw new ISearchException(ResultStatus.PROCSCH_DATEAFTER_TIME);
    }

    /**
     * Counts the schedules that are bound to this exact process code and version.
     */
    @Override
    public Long getProcessWithScheduleNums(String procCode, String procVer) {
        return count(new QueryWrapper<RpaProcessSchedule>().eq("PROC_CODE", procCode).eq("PROC_VER", procVer));
    }

    /**
     * Loads the schedule and sets schOwnerName to the dash-wrapped names of its shared users, for
     * example "-u1-,-u2-", or null when it has none. An unknown id returns null.
     */
    @Override
    public RpaProcessSchedule getSchOwnerOrgCodeUserName(RpaProcessScheduleVo procVo) {
        RpaProcessSchedule schedule = getById(procVo.getId());
        if (schedule == null) {
            return null;
        }
        // 调度的使用者（分享的用户），形如 -用户名-,-用户名-
        StringBuilder names = new StringBuilder();
        for (SchedUserMap map : schedUserMapMapper.selectList(new QueryWrapper<SchedUserMap>()
                .eq("SCHED_ID", schedule.getId()).isNotNull("USER_ID"))) {
            User user = userMapper.selectById(map.getUserId());
            if (user != null) {
                // A comma goes in only before the second and later names, so there is never a
                // leading separator.
                names.append(names.length() > 0 ? "," : "").append("-").append(user.getUserName()).append("-");
            }
        }
        schedule.setSchOwnerName(names.length() > 0 ? names.toString() : null);
        return schedule;
    }

    /**
     * Throws on the first rule that fails, in the order written, and otherwise returns true. Only
     * oName "edit" requires an id.
     */
    @Override
    public Boolean checkRunModeProcessSchedule(RpaProcessSchedule pSchedule, String oName) {
        if (pSchedule == null) {
            throw new ISearchException(ResultStatus.PROCSCH_NULL_NOT);
        }
        if ("edit".equals(oName) && pSchedule.getId() == null) {
            throw new ISearchException(ResultStatus.PROCSCH_NULL_NOT);
        }
        if (StringUtils.isBlank(pSchedule.getSchName())) {
            throw new ISearchException(ResultStatus.PROCSCH_NAME_NLL);
        }
        // length() counts UTF-16 units, so 64 Chinese characters pass and 65 fail.
        if (pSchedule.getSchName().length() > 64) {
            throw new ISearchException(ResultStatus.PROCSCH_NAME_LENGTH);
        }
        if (pSchedule.getPriority() != null && (pSchedule.getPriority() < 0 || pSchedule.getPriority() > 2)) {
            throw new ISearchException(ResultStatus.PROCSCH_PRIORITY_EXCEPTION);
        }
        if (pSchedule.getPendingTimeout() != null && pSchedule.getPendingTimeout() < 0) {
            throw new ISearchException(ResultStatus.PROCSCH_PENDINGTIMEOUT_EXCEPTION);
        }
        if (pSchedule.getRunningTimeout() != null && pSchedule.getRunningTimeout() < 0) {
            throw new ISearchException(ResultStatus.PROCSCH_RUNNINGTIMEOUT_EXCEPTION);
        }
        if (pSchedule.getHandDoMin() != null && pSchedule.getHandDoMin() < 0) {
            throw new ISearchException(ResultStatus.PROCSCH_HANDDOMIN_EXCEPTION);
        }
        if (pSchedule.getAutoStopTime() != null && pSchedule.getAutoStopTime() < 0) {
            throw new ISearchException(ResultStatus.PROCSCH_AUTOSTOPTIME_EXCEPTION);
        }
        if (pSchedule.getFailTryTimes() != null && pSchedule.getFailTryTimes() < 0) {
            throw new ISearchException(ResultStatus.PROCSCH_FAILTRYTIMES_EXCEPTION);
        }
        if (pSchedule.getSchJobNums() == null) {
            throw new ISearchException(ResultStatus.PROCSCH_JOBNUMS_ISNULL);
        }
        // schJobNums must be present and at least 1. The null check runs first, so each case has
        // its own error status.
        if (pSchedule.getSchJobNums() <= 0) {
            throw new ISearchException(ResultStatus.PROCSCH_JOBNUMS_ZERO);
        }
        return true;
    }

    /**
     * True only when procCode is non-blank and at least one schedule of that process has
     * DEVELOPER_USER equal to userName.
     */
    @Override
    public Boolean versionJudge(String userName, String procCode) {
        return StringUtils.isNotBlank(procCode)
                && count(new QueryWrapper<RpaProcessSchedule>().eq("PROC_CODE", procCode).eq("DEVELOPER_USER", userName)) > 0;
    }

    /**
     * The scene's binding is read as "procCode_procVer". The check passes when nothing is bound,
     * or when the binding is any version of this process. The underscore keeps "P1" from matching
     * "P10_2".
     */
    @Override
    public Boolean SceneJudge(String sceneCode, String userName, String procCode) {
        String bound = scenesAgentProcProducer.checkExistsKey(sceneCode);
        return bound == null || bound.startsWith(procCode + "_");
    }

    /**
     * 校验执行机器人：0 正常；1 机器人不存在；2 机器人与流程系列不匹配；3 场景机器人绑定的流程已变更
     */
    @Override
    public Integer robotJudges(String procCode, String procVer, String procSeries, String execRobotsNo, Integer compliant) {
        // Blank, ALL or DEPTALL needs no per-robot check, so 0 is returned without any query.
        if (StringUtils.isBlank(execRobotsNo) || RobotRange.ALL.getCode().equals(execRobotsNo)
                || RobotRange.DEPTALL.getCode().equals(execRobotsNo)) {
            return 0;
        }
        // Each entry is trimmed and stripped of surrounding dashes: "-A01-,-A02-" checks A01 and
        // then A02. The first failing robot decides the returned code.
        for (String no : execRobotsNo.split(",")) {
            String agentNo = StringUtils.strip(no.trim(), "-");
            if (StringUtils.isBlank(agentNo)) {
                continue;
            }
            // LIMIT 1 stops selectOne from failing when several rows share an AGENT_NO.
            CdaAgent agent = cdaAgentMapper.selectOne(new QueryWrapper<CdaAgent>().eq("AGENT_NO", agentNo).last("LIMIT 1"));
            if (agent == null) {
                return 1;
            }
            String agentSeries = agent.getClientSeries();
            // A blank procSeries skips the series check. A mismatch is tolerated only in compliant
            // mode, and only when ClientVerUtils marks both series as enterprise.
            if (StringUtils.isNotBlank(procSeries) && !procSeries.equals(agentSeries)
                    && !(CompliantConfig.COMPLIANT_MODE.equals(compliant) && ClientVerUtils.isEnterpriseRpa(procSeries)
                    && ClientVerUtils.isEnterpriseRpa(agentSeries))) {
                return 2;
            }
            // Applies only to scene robots with a pinned version. The binding is looked up by the
            // agent's extend number, and no binding passes.
            if (CdaAgent.whetherScenesAgent(agentNo) && !LatestVersion.LASTER.getCode().equals(procVer)) {
                String bound = scenesAgentProcProducer.checkExistsKey(agent.getExtendAgentNo());
                if (bound != null && !bound.equals(procCode + "_" + procVer)) {
                    return 3;
                }
            }
        }
        return 0;
    }

    @Override
    public void judge(Integer code, Integer flag) {
        // A null code does nothing. Any other code is handed to rpaJobService.judge.
        if (code != null) {
            rpaJobService.judge(code);
        }
    }

    /**
     * 设置调度的执行时间（"add" 首次设置、"edit" 修改）：生成 cron 表达式，保存日历例外日，同步到 xxl-job
     */
    @Override
    public ResultVo<?> setScheduleTime(RpaProcessSchedule rpaSchedule, List<String> schedTime, String remark) {
        // Timed mode needs scheduleMode as an integer string, or NULL_PARAM is returned. The
        // factory returns a pipe-separated string, and parts 1 and 2 become the expression and its
        // description.
        if (RUN_MODE_TIME.equals(rpaSchedule.getRunMode())) {
            if (StringUtils.isBlank(rpaSchedule.getScheduleMode())) {
                return ResultVo.error(ResultStatus.NULL_PARAM);
            }
            String[] expr = CronExpressionFactory.getCronExpression(Integer.valueOf(rpaSchedule.getScheduleMode()),
                    rpaSchedule.getScheduleCommand(), rpaSchedule.getScheduleTime()).split("\\|");
            rpaSchedule.setScheduleExpre(expr[1]);
            rpaSchedule.setScheduleExpreDesc(expr[2]);
        } else {
            rpaSchedule.setScheduleExpre(null);
            rpaSchedule.setScheduleExpreDesc(null);
        }
        // endTime must be later than now, so an endTime equal to now is also rejected.
        if (rpaSchedule.getEndTime() != null && !rpaSchedule.getEndTime().after(new Date())) {
            return ResultVo.error(ResultStatus.PROCSCH_ENDTIME_DATE);
        }
        // Runs before any write, so a date outside the calendar days leaves the row untouched. In
        // mode "0", scheduleCommand is parsed as the run date.
        if ("0".equals(rpaSchedule.getScheduleMode()) && isCalendarScript(rpaSchedule)) {
            nextTimesSatisfy(rpaSchedule, schedTime, DateUtils.strToDate(rpaSchedule.getScheduleCommand()));
        }
        // The edit path recomputes the next time and syncs xxl-job using the expression set above.
        if (!editRpaProcessSchedule(rpaSchedule)) {
            return ResultVo.error();
        }
        // An explicit update wrapper writes the nulls, whatever updateById does with null fields.
        if (!RUN_MODE_TIME.equals(rpaSchedule.getRunMode())) {
            update(null, new LambdaUpdateWrapper<RpaProcessSchedule>().eq(RpaProcessSchedule::getId, rpaSchedule.getId())
                    .set(RpaProcessSchedule::getScheduleExpre, null)
                    .set(RpaProcessSchedule::getScheduleExpreDesc, null)
                    .set(RpaProcessSchedule::getNextExeTime, null));
        }
        // Calendar days are replaced wholesale. All rows are deleted, and they are reinserted only
        // for script 2 or 3, so switching to unrestricted leaves none.
        schCalScriptMapper.delete(new QueryWrapper<SchCalScript>().eq("SCH_ID", rpaSchedule.getId()));
        if (isCalendarScript(rpaSchedule) && schedTime != null) {
            Timestamp now = DateUtils.getTimestamp();
            for (String day : schedTime) {
                SchCalScript script = new SchCalScript();
                script.setSchId(rpaSchedule.getId());
                script.setCalId(rpaSchedule.getCalendarId());
                script.setAddedDay(DateUtils.strToDate(day));
                script.setCreateTime(now);
                script.setModifyTime(now);
                schCalScriptMapper.insert(script);
            }
        }
        // remark only appears in this log text, for example "add" or "edit".
        log.info("调度{}的执行时间已{}", rpaSchedule.getId(), remark);
        return ResultVo.ok();
    }

    /**
     * equals on the Integer constants makes a null script return false.
     */
    private static boolean isCalendarScript(RpaProcessSchedule schedule) {
        return RpaProcessSchedule.SCRIPT_WEEKEND.equals(schedule.getScript())
                || RpaProcessSchedule.SCRIPT_WORK_DAY.equals(schedule.getScript());
    }

    /**
     * A null next time clears nextExeTime instead of leaving a stale value.
     */
    private void fillNextExeTime(RpaProcessSchedule schedule) {
        Date next = getNextExeTime(schedule, 0);
        schedule.setNextExeTime(next == null ? null : new Timestamp(next.getTime()));
    }

    /** 定时调度保存到 xxl-job；不再定时的调度从 xxl-job 删除 */
    private void syncXxljob(RpaProcessSchedule schedule) {
        // A task is kept only when the schedule is timed and has an expression.
        if (RUN_MODE_TIME.equals(schedule.getRunMode()) && StringUtils.isNotBlank(schedule.getScheduleExpre())) {
            Integer jobInfoId = scheduleXxljobApi.saveOrUpdateXxljobInfo(schedule);
            // The id is written back only when it changes, through a single-column update instead
            // of a second updateById.
            if (jobInfoId != null && !jobInfoId.equals(schedule.getJobInfoId())) {
                schedule.setJobInfoId(jobInfoId);
                update(null, new UpdateWrapper<RpaProcessSchedule>()
                        .eq("ID", schedule.getId()).set("JOB_INFO_ID", jobInfoId));
            }
        } else if (schedule.getJobInfoId() != null) {
            scheduleXxljobApi.delXxljobInfo(schedule.getJobInfoId());
            schedule.setJobInfoId(null);
            update(null, new UpdateWrapper<RpaProcessSchedule>()
                    .eq("ID", schedule.getId()).set("JOB_INFO_ID", null));
        }
    }

    /**
     * Each filter is added only when its value is set. ORG_CODE is a starts-with match, and the
     * process name goes through a subquery with single quotes removed.
     */
    private QueryWrapper<RpaProcessSchedule> listQuery(RpaProcessScheduleVo procV) {
        QueryWrapper<RpaProcessSchedule> qw = new QueryWrapper<>();
        qw.like(StringUtils.isNotBlank(procV.getSchName()), "SCH_NAME", procV.getSchName())
                .eq(StringUtils.isNotBlank(procV.getProcCode()), "PROC_CODE", procV.getProcCode())
                .eq(StringUtils.isNotBlank(procV.getProcVer()), "PROC_VER", procV.getProcVer())
                .eq(procV.getStatus() != null, "STATUS", procV.getStatus())
                .eq(StringUtils.isNotBlank(procV.getRunMode()), "RUN_MODE", procV.getRunMode())
                .likeRight(StringUtils.isNotBlank(procV.getQueryOrgCode()), "ORG_CODE", procV.getQueryOrgCode());
        if (StringUtils.isNotBlank(procV.getProcName())) {
            qw.inSql("PROC_CODE", "SELECT PROC_CODE FROM t_rpa_process WHERE PROC_NAME LIKE '%"
                    + procV.getProcName().replace("'", "") + "%'");
        }
        // The highest id comes first.
        qw.orderByDesc("ID");
        return qw;
    }

    /**
     * Total comes from PageInfo, which reads the count that PageHelper attached to the returned
     * list.
     */
    private PageResult<RpaProcessSchedule> page(RpaProcessScheduleVo procV, QueryWrapper<RpaProcessSchedule> qw) {
        PageHelper.startPage(procV.getPage(), procV.getSize());
        List<RpaProcessSchedule> list = processScheduleMapper.selectList(qw);
        return new PageResult<>(list, new PageInfo<>(list).getTotal());
    }

    /** 登录用户权限部门内的用户，按用户名或别名模糊查询 */
    private QueryWrapper<User> userQuery(UserDetailsVo loginUser, String query) {
        QueryWrapper<User> qw = new QueryWrapper<>();
        // Admin, or a user with any org definition or authorized departments, is filtered by the
        // regexp built from AuthUtils.parseAuthDept. Anyone else sees only their own exact
        // ORG_CODE.
        boolean hasDept = loginUser.getOrgDef() != null
                || (loginUser.getAuthOrgCodes() != null && !loginUser.getAuthOrgCodes().isEmpty());
        if ("admin".equals(loginUser.getUserName()) || hasDept) {
            qw.apply("ORG_CODE REGEXP CONCAT('^(', {0}, ')')", AuthUtils.parseAuthDept(loginUser));
        } else {
            qw.eq("ORG_CODE", loginUser.getOrgCode());
        }
        if (StringUtils.isNotBlank(query)) {
            // The OR is wrapped in and(...) so it cannot widen past the department condition.
            qw.and(w -> w.like("USER_NAME", query).or().like("USER_ALIAS", query));
        }
        return qw.orderByAsc("ID");
    }
}
