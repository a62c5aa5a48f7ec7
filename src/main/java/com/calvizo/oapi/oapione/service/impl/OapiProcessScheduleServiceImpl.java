/*
 * Backs the process-schedule service with four jobs: paged schedule lists for the PC and Open-API
 * callers, validating and creating a schedule from an Open-API request, and switching a schedule
 * on or off in XXL-JOB. Both list methods use PageHelper, which binds paging to the current
 * thread, so startPage must run just before the one mapper query it is meant to page. Creation
 * checks the request field by field and stops at the first failed rule with an ISearchException.
 * It then looks up the process, robots, version and organisation, normalises and Base64-encodes
 * the parameters, and hands the finished RpaProcessSchedule to ProcessScheduleService to compute
 * its next run and save it.
 */
package com.calvizo.oapi.oapione.service.impl;

import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.github.pagehelper.PageHelper;
import com.github.pagehelper.PageInfo;
import com.calvizo.common.ResultStatus;
import com.calvizo.common.base.query.PageResult;
import com.calvizo.common.enums.PriorityEnum;
import com.calvizo.common.exception.ISearchException;
import com.calvizo.common.util.DateUtils;
import com.calvizo.common.util.PathUtils;
import com.calvizo.common.util.SpringUtils;
import com.calvizo.common.xxljob.ScheduleXxljobApi;
import com.calvizo.config.i18n.I18nKeyEnums;
import com.calvizo.oapi.oapione.mapper.OapiProcessScheduleMapper;
import com.calvizo.oapi.oapione.mapper.OapiProcessesMapper;
import com.calvizo.oapi.oapione.model.OapiProcesses;
import com.calvizo.oapi.oapione.model.OapiRpaProcessSchedule;
import com.calvizo.oapi.oapione.model.vo.OapiPage;
import com.calvizo.oapi.oapione.model.vo.OapiProcessScheduleVo;
import com.calvizo.oapi.oapione.model.vo.OapiRpaProcessScheduleReturn;
import com.calvizo.oapi.oapione.model.vo.OapiRpaProcessScheduleVo;
import com.calvizo.oapi.oapione.service.OapiProcessScheduleService;
import com.calvizo.rpa.enums.LatestVersion;
import com.calvizo.rpa.enums.ProcessesStatus;
import com.calvizo.rpa.enums.RobotRange;
import com.calvizo.rpa.mapper.CdaAgentMapper;
import com.calvizo.rpa.mapper.ProcessesVersMapper;
import com.calvizo.rpa.model.CdaAgent;
import com.calvizo.rpa.model.ProcessesVers;
import com.calvizo.rpa.model.RpaProcessSchedule;
import com.calvizo.rpa.service.ProcessScheduleService;
import com.calvizo.rpa.service.ProcessesService;
import com.calvizo.rpa.utils.ProcVerComparator;
import com.calvizo.sauth.mapper.OrgDefMapper;
import com.calvizo.sauth.model.OrgDef;

import java.io.UnsupportedEncodingException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.quartz.CronExpression;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class OapiProcessScheduleServiceImpl extends ServiceImpl<OapiProcessScheduleMapper, OapiRpaProcessSchedule> implements OapiProcessScheduleService {
    @Resource
    private OapiProcessScheduleMapper oapiProcessScheduleMapper;
    @Resource
    private OapiProcessesMapper oapiProcessesMapper;
    /**
     * Used only by updateSchedulerStatus to stop a job or start it again after a status change.
     */
    @Autowired
    private ScheduleXxljobApi scheduleXxljobApi;
    @Resource
    private OrgDefMapper orgDefMapper;
    @Resource
    private CdaAgentMapper cdaAgentMapper;
    @Resource
    private ProcessesVersMapper processesVersMapper;
    @Resource
    private ProcessesService processesService;
    /**
     * Shared rpa schedule service that creation relies on for robot-range checks, next-run
     * calculation and the final save, and that the status change uses to load and update the
     * record.
     */
    @Resource
    private ProcessScheduleService processScheduleService;

    /**
     * Only used to log the encoding failure in calibrationParameters.
     */
    private Log log = LogFactory.get(this.getClass());

    /**
     * Pc调度任务列表
     *
     * @param oapirpaProcessScheduleVo
     * @return
     */
    @Override
    public PageResult<Map<String, Object>> processScheduleList(OapiRpaProcessScheduleVo oapirpaProcessScheduleVo) {
        // Paging is armed before validation because the page and size come from the same request;
        // whatever mapper query runs next on this thread is the one that gets paged.
        PageHelper.startPage(oapirpaProcessScheduleVo.getPage(), oapirpaProcessScheduleVo.getSize());
        // 判断优先级
        String priority = oapirpaProcessScheduleVo.getPriority();
        if (StringUtils.isNotBlank(priority)) {
            // PriorityEnum.code turns the caller's label into a stored code; a blank result means
            // the label is unknown.
            priority = PriorityEnum.code(priority);
            if (StringUtils.isBlank(priority)) {
                // Clears the pending page before throwing, so the armed paging does not attach
                // itself to a later query on the same pooled thread.
                PageHelper.clearPage();
                throw new ISearchException(ResultStatus.PARAM_PRIORITY_ERROR);
            }
            // The request object is changed in place so getPageData filters on the code, not the
            // label.
            oapirpaProcessScheduleVo.setPriority(priority);
        }
        List<Map<String, Object>> list = this.oapiProcessScheduleMapper.getPageData(oapirpaProcessScheduleVo);
        if (CollectionUtils.isNotEmpty(list)) {
            for (Map<String, Object> map : list) {
                // 优先级转换
                priority = MapUtils.getString(map, "priority");
                if (StringUtils.isNoneBlank(priority)) {
                    map.put("priority", PriorityEnum.val(priority));
                }
            }
        }
        // PageInfo reads the total from the Page list that PageHelper returned, so the count
        // covers all matching rows, not just this page.
        PageInfo<Map<String, Object>> pageInfo = new PageInfo<Map<String, Object>>(list);
        return new PageResult<Map<String, Object>>(list, pageInfo.getTotal());
    }

    /**
     * Open-Api调度任务列表
     *
     * @param oapiPage
     * @return
     */
    @Override
    public PageResult<OapiRpaProcessScheduleReturn> oApiProcessScheduleList(OapiPage oapiPage) {
        // Same paging pattern with no filter: the list query pages every schedule by the requested
        // page and size.
        PageHelper.startPage(oapiPage.getPage(), oapiPage.getSize());
        List<OapiRpaProcessScheduleReturn> list = oapiProcessScheduleMapper.oApiProcessScheduleList();
        PageInfo<OapiRpaProcessScheduleReturn> pageInfo = new PageInfo<OapiRpaProcessScheduleReturn>(list);
        return new PageResult<OapiRpaProcessScheduleReturn>(list, pageInfo.getTotal());
    }

    /**
     * Open-Api新增调度任务
     *
     * @param scheduleVo
     */
    @Override
    public void calibrationParameters(OapiProcessScheduleVo scheduleVo) {
        // 调度任务名称不能为空
        if (StringUtils.isEmpty(scheduleVo.getSchName())) {
            throw new ISearchException(ResultStatus.PROCSCH_NAME_NLL);
        }
        // 校验任务名称只能包含字母数字中文逗号.特殊字符逗号' ，@_- '
        String patternName = "^[a-zA-Z0-9\\u4e00-\\u9fa5\\,\\，@_-]{0,50}$";
        // Allows only 0 to 50 characters drawn from letters, digits, the CJK range, ASCII and
        // full-width commas, @, _ and -. Emptiness was rejected just above. For example
        // "Daily_Report-1" passes, while "a.b" fails on the period.
        boolean flagName = Pattern.matches(patternName, scheduleVo.getSchName());
        if (!flagName) {
            throw new ISearchException(ResultStatus.PROCSCH_NAME_PATTERN);
        }
        // 判断传入流程标识是否为空
        if (StringUtils.isBlank(scheduleVo.getProcCode())) {
            throw new ISearchException(ResultStatus.PROCVERS_PROCCODE_NULL);
        }
        QueryWrapper<OapiProcesses> query = new QueryWrapper<>();
        query.eq("PROC_CODE", scheduleVo.getProcCode());
        // LIMIT 1 keeps selectOne to a single row; MyBatis-Plus selectOne throws when more than
        // one row comes back.
        query.last("LIMIT 1");
        OapiProcesses processes = oapiProcessesMapper.selectOne(query);
        if (processes == null) {
            throw new ISearchException(ResultStatus.EXT_PROCESS_NOT_FIND);
        }
        // Processes whose client series is "RPAUN" cannot get a new schedule.
        if ("RPAUN".equals(processes.getClientSeries())) {
            throw new ISearchException(ResultStatus.EXT_ADD_SCH_NSUP_UNKNOW_PROC);
        }
        // The process itself must be in the released state, whatever version is requested.
        if (!ProcessesStatus.RELEASE.getCode().equals(processes.getWorkStatus())) {
            throw new ISearchException(ResultStatus.PROC_NOT_RELEASE);
        }
        // 调度周期表达式不能为空
        if (StringUtils.isBlank(scheduleVo.getScheduleExpre())) {
            throw new ISearchException(ResultStatus.PRECESSES_CRONEXPR_ERROR_NULL);
        }
        // 调度周期cron表达式是否有效
        if (!CronExpression.isValidExpression(scheduleVo.getScheduleExpre())) {
            throw new ISearchException(ResultStatus.PRECESSES_CRONEXPR_ERROR);
        }
        // 校验任务名称是否已经存在
        QueryWrapper<OapiRpaProcessSchedule> queryWrapper = new QueryWrapper<>();
        queryWrapper.eq("SCH_NAME", scheduleVo.getSchName());
        queryWrapper.last("LIMIT 1");
        // Schedule names must be unique across all schedules, not only within one process.
        OapiRpaProcessSchedule rpaProcessScheduleBy = oapiProcessScheduleMapper.selectOne(queryWrapper);
        if (null != rpaProcessScheduleBy) {
            throw new ISearchException(ResultStatus.PROCSCH_NAME_ALREADY_EXISTS);
        }
        RpaProcessSchedule processSchedule = new RpaProcessSchedule();
        // 执行机器人
        String execRobotsNo = scheduleVo.getExecRobotsNo();
        // A blank robot list defaults to the DEPTALL range code, which is written to all three
        // robot fields.
        if (StringUtils.isBlank(execRobotsNo)) {
            processSchedule.setExecRobotsNo(RobotRange.DEPTALL.getCode());
            processSchedule.setExecRobotsAlias(RobotRange.DEPTALL.getCode());
            processSchedule.setExecRobotsNames(RobotRange.DEPTALL.getCode());
        } else if (execRobotsNo.contains(RobotRange.DEPTALL.getCode())) {
            processSchedule.setExecRobotsNo(RobotRange.DEPTALL.getCode());
            processSchedule.setExecRobotsAlias(RobotRange.DEPTALL.getCode());
            processSchedule.setExecRobotsNames(RobotRange.DEPTALL.getCode());
        } else if (execRobotsNo.contains(RobotRange.ALL.getCode())) {
            processSchedule.setExecRobotsNo(RobotRange.ALL.getCode());
            processSchedule.setExecRobotsAlias(RobotRange.ALL.getCode());
            processSchedule.setExecRobotsNames(RobotRange.ALL.getCode());
        } else {
            String[] split = execRobotsNo.split(",");
            List<String> idList = new ArrayList<>();
            StringBuilder sbNo = new StringBuilder();
            StringBuilder sbAlias = new StringBuilder();
            StringBuilder sbNames = new StringBuilder();
            // The literal "last" resolves to the process's current version for the range check
            // only; the version stored on the schedule is decided further down.
            String procVer = "last".equals(scheduleVo.getProcVer()) ? processes.getProcVer() : scheduleVo.getProcVer();
            // 开始判断机器人范围
            Integer status = this.processScheduleService.robotJudges(processes.getProcCode(), procVer, processes.getClientSeries(), execRobotsNo, processes.getCompliant());
            // 判断机器人是否正常
            this.processScheduleService.judge(status, processes.getCompliant());
            // Each comma-separated token must match one agent of type robot or scenes, or the
            // whole request fails.
            for (String idStr : split) {
                QueryWrapper<CdaAgent> queryCdaAgent = new QueryWrapper<>();
                queryCdaAgent.eq("AGENT_NO", idStr);
                queryCdaAgent.in("AGENT_TYPE", "robot", "scenes");
                queryCdaAgent.last("LIMIT 1");
                CdaAgent cdaAgentCount = cdaAgentMapper.selectOne(queryCdaAgent);
                if (cdaAgentCount == null) {
                    throw new ISearchException(ResultStatus.PROCSCH_ROBOT_IS_ERROR);
                }
                idList.add(idStr.trim());
                // Each value is wrapped in dashes and followed by a comma. For ids R1,R2 this
                // gives "-R1-,-R2-,", and the trailing comma is cut below to leave "-R1-,-R2-".
                sbNo.append("-").append(cdaAgentCount.getAgentNo()).append("-").append(",");
                sbAlias.append("-").append(cdaAgentCount.getAgentAlias()).append("-").append(",");
                sbNames.append("-").append(cdaAgentCount.getAgentName()).append("-").append(",");
            }
            if (StringUtils.isNotBlank(sbNo)) {
                processSchedule.setExecRobotsNo(sbNo.substring(0, sbNo.length() - 1));
            }
            if (StringUtils.isNotBlank(sbAlias)) {
                processSchedule.setExecRobotsAlias(sbAlias.substring(0, sbAlias.length() - 1));
            }
            if (StringUtils.isNotBlank(sbNames)) {
                processSchedule.setExecRobotsNames(sbNames.substring(0, sbNames.length() - 1));
            }
            // Catches lists with no tokens at all: for example "," splits into an empty array,
            // because Java's split drops trailing empty strings, so the loop never runs.
            if (idList.isEmpty()) {
                throw new ISearchException(ResultStatus.ROBOT_EXECROBOTSNO_NULL);
            }
        }
        String schParam = scheduleVo.getSchParam();
        JSONArray paramJsonArray = null;
        if (StringUtils.isNotBlank(schParam)) {
            try {
                // A schParam that fastjson cannot parse as an array is reported as a
                // parameter-format error.
                paramJsonArray = JSONObject.parseArray(schParam);
            } catch (Exception e) {
                throw new ISearchException(ResultStatus.PROCSCH_SCHPARAM_NOT_JSONARRAY);
            }
            // Each element is read as a JSON object with Value and Type keys. fileValue is read
            // before any rewrite, so a file entry never also enters the numeric branch.
            for (int i = 0; i < paramJsonArray.size(); i++) {
                Object fileValue = paramJsonArray.getJSONObject(i).get("Value");
                Object type = paramJsonArray.getJSONObject(i).get("Type");
                if (("file".equals(type) || "cfile".equals(type)) && null != fileValue) {
                    String pathValue = fileValue.toString();
                    // Values of type file or cfile are replaced with the path
                    // PathUtils.createNewPath derives from them.
                    String newPathStr = PathUtils.createNewPath(pathValue);
                    paramJsonArray.getJSONObject(i).put("Value", newPathStr);
                }
                if (null != fileValue) {
                    // Values of type int, float and checkbox are stored as strings; checkbox
                    // values are also lowercased, so TRUE becomes "true" and 5 becomes "5".
                    if ("int".equals(type) || "float".equals(type) || "checkbox".equals(type)) {
                        String v = fileValue.toString();
                        if ("checkbox".equals(type)) {
                            v = v.toLowerCase();
                        }
                        paramJsonArray.getJSONObject(i).put("Value", v);
                    }
                }
            }
        }
        try {
            Base64.Encoder encoder = Base64.getEncoder();
            if (StringUtils.isNotBlank(schParam)) {
                // The normalised array is serialised back to JSON and Base64-encoded from its
                // UTF-8 bytes; for example "[]" becomes "W10=". A blank schParam leaves the field
                // unset.
                String encodedText = encoder.encodeToString(String.valueOf(paramJsonArray).getBytes("utf-8"));
                processSchedule.setSchParam(encodedText);
            }
        } catch (UnsupportedEncodingException e) {
            log.warn("", e);
        }

        processSchedule.setSchName(scheduleVo.getSchName());
        processSchedule.setScheduleExpre(scheduleVo.getScheduleExpre());
        processSchedule.setProcCode(scheduleVo.getProcCode());
        // Organisation, owner and developer are copied from the process, not taken from the
        // request.
        processSchedule.setOrgCode(processes.getOrgCode());
        processSchedule.setCurOrgName(processes.getCurOrgName());
        processSchedule.setOwberUserId(processes.getOwberUserId());
        processSchedule.setOwberUser(processes.getOwberUser());
        processSchedule.setDeveloperUser(processes.getDeveloperUser());
        // 指定了流程版本且不是最新版本
        if (StringUtils.isNotBlank(scheduleVo.getProcVer()) && !scheduleVo.getProcVer().equals(LatestVersion.LASTER.getCode())) {
            // 根据流程业务键 取出此流程发布版本
            QueryWrapper<ProcessesVers> queryVers = new QueryWrapper<>();
            queryVers.eq("PROC_CODE", processes.getProcCode());
            queryVers.eq("PROC_VER", scheduleVo.getProcVer());
            queryVers.last("LIMIT 1");
            ProcessesVers vers = processesVersMapper.selectOne(queryVers);
            if (null == vers) {
                throw new ISearchException(ResultStatus.PROC_IS_NULL);
            }
            // 判断是否发布版本
            if (!ProcessesStatus.RELEASE.getCode().equals(vers.getWorkStatus())) {
                throw new ISearchException(ResultStatus.PROCVER_NOT_RELEASE);
            }
            processSchedule.setProcVer(vers.getProcVer());
        } else if (StringUtils.isBlank(scheduleVo.getProcVer())) {
            // 查询流程业务键下最新发布的流程版本
            QueryWrapper<ProcessesVers> queryWrapperVers = new QueryWrapper<>();
            queryWrapperVers.eq("PROC_CODE", processes.getProcCode());
            queryWrapperVers.eq("WORK_STATUS", ProcessesStatus.RELEASE.getCode());
            List<ProcessesVers> listVers = processesVersMapper.selectList(queryWrapperVers);
            if (CollectionUtils.isNotEmpty(listVers)) {
                listVers.sort(new ProcVerComparator());
                processSchedule.setProcVer(listVers.get(0).getProcVer());
            }
        } else {
            processSchedule.setProcVer(LatestVersion.LASTER.getCode());
        }
        // Overwrites the organisation name copied from the process with the current name from
        // OrgDef; a process with no org code gets an empty name.
        if (StringUtils.isNotBlank(processes.getOrgCode())) {
            QueryWrapper<OrgDef> queryOrgDef = new QueryWrapper<>();
            queryOrgDef.eq("org_code", processes.getOrgCode());
            queryOrgDef.last("LIMIT 1");
            OrgDef orgDef = orgDefMapper.selectOne(queryOrgDef);
            // 保存组织名称
            processSchedule.setCurOrgName(orgDef.getCurName());
        } else {
            processSchedule.setCurOrgName("");
        }
        // Priority may be null, or 0 to 2 inclusive; for example 3 or -1 is rejected.
        if (null != scheduleVo.getPriority() && (scheduleVo.getPriority() < 0 || scheduleVo.getPriority() > 2)) {
            throw new ISearchException(ResultStatus.PROCSCH_PRIORITY_EXCEPTION);
        }
        processSchedule.setPriority(scheduleVo.getPriority());
        // The timeout, duration, stop-time and retry fields below check only an upper bound (1440,
        // 10080, 99999, 10080, 100); null passes through unchanged.
        if (null != scheduleVo.getPendingTimeout() && scheduleVo.getPendingTimeout() > 1440) {
            throw new ISearchException(ResultStatus.PROCSCH_PENDINGTIMEOUT_EXCEPTION);
        }
        processSchedule.setPendingTimeout(scheduleVo.getPendingTimeout());
        if (null != scheduleVo.getRunningTimeout() && scheduleVo.getRunningTimeout() > 10080) {
            throw new ISearchException(ResultStatus.PROCSCH_RUNNINGTIMEOUT_EXCEPTION);
        }
        processSchedule.setRunningTimeout(scheduleVo.getRunningTimeout());
        if (null != scheduleVo.getHandDoMin() && scheduleVo.getHandDoMin() > 99999) {
            throw new ISearchException(ResultStatus.PROCSCH_HANDDOMIN_EXCEPTION);
        }
        processSchedule.setHandDoMin(scheduleVo.getHandDoMin());
        if (null != scheduleVo.getAutoStopTime() && scheduleVo.getAutoStopTime() > 10080) {
            throw new ISearchException(ResultStatus.PROCSCH_AUTOSTOPTIME_EXCEPTION);
        }
        processSchedule.setAutoStopTime(scheduleVo.getAutoStopTime());
        if (null != scheduleVo.getFailTryTimes() && scheduleVo.getFailTryTimes() > 100) {
            throw new ISearchException(ResultStatus.PROCSCH_FAILTRYTIMES_EXCEPTION);
        }
        processSchedule.setFailTryTimes(scheduleVo.getFailTryTimes());
        // 调度任务模式为自定义
        processSchedule.setScheduleMode("6");
        // 调度周期cron表达式
        processSchedule.setScheduleCommand(processSchedule.getScheduleExpre());
        // 调度周期表达式描述
        processSchedule.setScheduleExpreDesc(SpringUtils.getMessage(I18nKeyEnums.HEAD_VO_STATUS.getKey() + I18nKeyEnums.TRIGGER_CUSTOM_EXPRESSION.getKey()) + processSchedule.getScheduleExpre());

        // 是否启用脚本
        processSchedule.setScript(1);
        // 调度任务状态
        processSchedule.setStatus(0);
        // 运行模式
        processSchedule.setRunMode("time");
        // 任务类型
        processSchedule.setJobType(1);
        // 定时任务完整类路径
        processSchedule.setJobClassPath("com.calvizo.sys.task.RpaCronJob");
        // 标识任务是否为云RPA通用任务
        processSchedule.setCloudJob(true);
        if (StringUtils.isNotBlank(processes.getStudioVer())) {
            processSchedule.setStudioVer(processes.getStudioVer());
        }
        // 客户端系列
        processSchedule.setClientSeries(processes.getClientSeries());
        // The epoch end time is turned into a date string, which must fall after the current time.
        // Timestamp.valueOf then parses that string, so it must be in yyyy-mm-dd hh:mm:ss form.
        if (null != scheduleVo.getEndTime()) {
            String time = DateUtils.timeStampToDate(scheduleVo.getEndTime());
            if (!DateUtils.dateAfter(time, DateUtils.full())) {
                throw new ISearchException(ResultStatus.PROCSCH_DATEAFTER_TIME);
            }
            processSchedule.setEndTime(Timestamp.valueOf(time));
        }
        processSchedule.setCreateTime(DateUtils.getTimestamp());
        processSchedule.setModifyTime(DateUtils.getTimestamp());
        if (null == scheduleVo.getSchJobNums()) {
            //默认为1
            processSchedule.setSchJobNums(1);
        } else {
            // Together with the next check, the job count must be 1 to 10000. For example 10000
            // passes, while 0 and 10001 fail; a negative number fails the regex because of its
            // minus sign.
            String pattern = "^[0-9]{1,5}$";
            boolean flag = Pattern.matches(pattern, scheduleVo.getSchJobNums().toString());
            if (!flag) {
                throw new ISearchException(ResultStatus.PROCSCH_JOBNUMS);
            }
            if (Integer.parseInt(scheduleVo.getSchJobNums().toString()) == 0 || Integer.parseInt(scheduleVo.getSchJobNums().toString()) > 10000) {
                throw new ISearchException("生成任务数必须大于0小于10000");
            }
            processSchedule.setSchJobNums(scheduleVo.getSchJobNums());
        }
        // Tested on the encoded field, but dealUploadFile receives the caller's original schParam
        // string, not the rewritten array.
        if (StringUtils.isNotBlank(processSchedule.getSchParam())) {
            //处理上传文件
            this.processesService.dealUploadFile(schParam);
        }
        // Run last, once mode, command and end time are all set on the schedule; a null result
        // leaves the next run time empty.
        Date nextExeTime = this.processScheduleService.getNextExeTime(processSchedule, 0);
        if (null != nextExeTime) {
            processSchedule.setNextExeTime(new Timestamp(nextExeTime.getTime()));
        }
        // 作者
        processSchedule.setAuthor("Third");
        // 符合性
        processSchedule.setCompliant(processes.getCompliant());
        // 操作系统
        processSchedule.setOperatingSystem(processes.getOperatingSystem());
        // The process-schedule service does the actual insert; this method only validates and
        // builds the record.
        this.processScheduleService.saveRpaProcessSchedule(processSchedule);
    }

    /**
     * 改变调度任务状态
     *
     * @param id
     * @param status
     */
    @Override
    public void updateSchedulerStatus(Long id, Integer status) {
        // The current record is loaded first because its client series and job info id drive the
        // checks and the XXL-JOB call.
        RpaProcessSchedule result = processScheduleService.getById(id);
        if (null == result) {
            throw new ISearchException(ResultStatus.PROCSCH_INFO_ALREADY_EXISTS);
        }
        if ("RPAUN".equals(result.getClientSeries())) {
            throw new ISearchException(ResultStatus.EXT_SCH_SS_NS_UNKNOW);
        }
        RpaProcessSchedule rpaProcessSchedule = new RpaProcessSchedule();
        // Only id and status are set. MyBatis-Plus by default skips null fields on updateById, so
        // only the status column changes.
        rpaProcessSchedule.setId(id);
        rpaProcessSchedule.setStatus(status);
        if (processScheduleService.updateById(rpaProcessSchedule)) {
            // Status 1 stops the XXL-JOB job by the stored job info id. Any other value restarts
            // the job from the record loaded before this update.
            if (status == 1) {//是否暂停
                scheduleXxljobApi.stopXxljobInfo(result.getJobInfoId());
            } else {
                //动态调整任务开关（动态启动任务）
                scheduleXxljobApi.startJobReissue(result);
            }
        } else {
            throw new ISearchException("调度修改启停用异常");
        }
    }

    private String createNewPath(String oldPath) {
        String head = "https://";
        String midStr = "/isa/rpadoc/";
        String oldPathBak = oldPath;
        oldPathBak = oldPathBak.replace(head, "");
        String ip = oldPathBak.substring(0, oldPathBak.indexOf("/"));
        ip = head + ip;
        // The tail is everything after the first "/isa/rpadoc/" segment.
        String end = oldPathBak.substring(oldPathBak.indexOf(midStr) + midStr.length());
        String rt = ip + "/doc/" + end;
        System.out.println(rt);
        return rt;
    }


}
