/*
 * Serves the RPA job endpoints under /{apiprefix-rpa}/job: job and run-record lists, details,
 * stop, delete, redo, replay and monitor lookups, run-log download, job sharing, and table
 * exports. Most handlers resolve the caller from the accesstoken header, copy user id, name and
 * org code onto the query VO, and delegate to RpaJobService or RpaJobShareService. Handlers marked
 * @OperateLog call addDesc or addType while running, so each operation-log entry gets a
 * description naming the job, share or row count. Stop and delete first check the job status; stop
 * moves the status through JobStatusCache, while delete removes the job from the queue and then
 * from the database. The exports build column headers and rows separately, so for each type
 * ("job", "run", "exec") and platform type ("common" or other) the header arrays and the row
 * arrays must have the same length.
 */
package com.calvizo.rpa.controller;

import com.alibaba.fastjson.JSON;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.calvizo.common.ResultStatus;
import com.calvizo.common.ResultVo;
import com.calvizo.common.base.controller.PageController;
import com.calvizo.common.base.query.PageResult;
import com.calvizo.common.base.sys.license.LicenseCache;
import com.calvizo.common.exception.ISearchException;
import com.calvizo.common.export.dom.ExportData;
import com.calvizo.common.export.dom.TableTitle;
import com.calvizo.common.mybatisInterceptor.AuthUtils;
import com.calvizo.common.operationLog.OperateLog;
import com.calvizo.common.operationLog.OperateLog.Desc;
import com.calvizo.common.operationLog.OperateLog.Module;
import com.calvizo.common.operationLog.OperateLog.Type;
import com.calvizo.common.util.DateUtils;
import com.calvizo.config.AbilityConfig;
import com.calvizo.rapi.utils.RobotPendingJobCache;
import com.calvizo.rpa.enums.RpaJobStatus;
import com.calvizo.rpa.jobstatus.JobStatusCache;
import com.calvizo.rpa.message.JobQueueProducer;
import com.calvizo.rpa.model.Processes;
import com.calvizo.rpa.model.RpaJob;
import com.calvizo.rpa.model.RpaJobShare;
import com.calvizo.rpa.model.vo.JobDetailsVo;
import com.calvizo.rpa.model.vo.JobIdVo;
import com.calvizo.rpa.model.vo.QueryIdsVo;
import com.calvizo.rpa.model.vo.QueryJsonVo;
import com.calvizo.rpa.model.vo.RpaJobShareVo;
import com.calvizo.rpa.model.vo.RpaJobVo;
import com.calvizo.rpa.service.ProcessesService;
import com.calvizo.rpa.service.RpaJobService;
import com.calvizo.rpa.service.RpaJobShareService;
import com.calvizo.rpa.session.model.CdaSession;
import com.calvizo.rpa.session.service.CdaSessionService;
import com.calvizo.sauth.model.Menu;
import com.calvizo.sauth.model.vo.UserDetailsVo;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.FileSystemResource;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/*
 *@Title RpaJobController
 *@Description
 *          任务管理
 */
@Api(tags = "任务管理")
@RestController
@RequestMapping("/${apiprefix-rpa}/job")
public class RpaJobController extends PageController {

    /**
     * 验证分享密码的正则表达式
     *
     */
    private static final Pattern PATTERN = Pattern.compile("^[a-zA-Z0-9]{4}$");


    @Autowired
    private RpaJobService rpaJobService;

    /**
     * Used only by deleteJob, to take a finished job off the queue keyed by its series and
     * operating system.
     */
    @Autowired
    private JobQueueProducer jobQueueProducer;

    @Autowired
    private CdaSessionService cdaSessionService;

    @Autowired
    protected ProcessesService processesService;

    @Autowired
    private RpaJobShareService rpaJobShareService;

    /**
     * Its platform type ("common" or other) decides whether export layouts include the extra
     * version or developer/owner columns.
     */
    @Autowired
    private LicenseCache licenseCache;

    /**
     * stoppingJob changes status through this cache rather than writing the job row itself.
     */
    @Autowired
    private JobStatusCache jobStatusCache;

    /**
     * Tells stoppingJob whether a PENDING job has already been handed to a robot and can no longer
     * be cancelled.
     */
    @Autowired
    private RobotPendingJobCache robotPendingJobCache;

    /**
     * 任务列表
     *
     * @param rpaJobVo
     */
    @PostMapping("/list")
    @ApiOperation(value = "任务列表", notes = "任务列表")
    public ResultVo<PageResult<RpaJob>> getJobList(@RequestHeader("accesstoken") String accessToken, @RequestBody RpaJobVo rpaJobVo) {
        // Logs the whole request VO before the token is checked.
        log.info("任务列表分页数据：{}", rpaJobVo);
        try {
            // 验证 token 登录用户
            UserDetailsVo tokenUser = this.findUserInToken(accessToken);
            // An unknown or expired token ends the request here, before any query runs.
            if (null == tokenUser) {
                return ResultVo.error(ResultStatus.TOKEN_NOT_EXITS);
            }

            // 查询列表
            rpaJobVo.setHasOrgParams(true);
            // The page is scoped to the token user, and the org-parameter flag set just above asks
            // the service to apply org filtering.
            PageResult<RpaJob> result = rpaJobService.pageQueryResult(tokenUser, rpaJobVo);

            return ResultVo.ok(result);
        } catch (Exception e) {
            log.warn(e);
            return ResultVo.error();
        }
    }

    /**
     * 任务详情
     *
     * @param jobIdVo
     */
    @PostMapping("/details")
    @ApiOperation(value = "任务详情信息", notes = "任务详情信息")
    public ResultVo<?> getJobDetails(JobIdVo jobIdVo) {
        // JobIdVo has no @RequestBody, so jobId is bound from form or query parameters, not from a
        // JSON body.
        log.info("任务详情信息：{}", jobIdVo);
        if (null == jobIdVo.getJobId()) {
            return ResultVo.error(ResultStatus.NULL_PARAM);
        }
        // Details come straight from the service; a jobId that matches no job is not checked here.
        JobDetailsVo result = rpaJobService.getJobDetails(jobIdVo);
        return ResultVo.ok(result);
    }

    /**
     * 停止任务
     *
     * @param ids
     */
    @PostMapping("/stop")
    @ApiOperation(value = "停止任务", notes = "停止任务")
    @OperateLog(module = Module.JOB, type = Type.MODIFY)
    public ResultVo<?> stoppingJob(String ids) {
        // ids is a comma-separated list; for example "12, ,15" parses to [12, 15], because blank
        // entries are skipped and the rest are trimmed.
        if (StringUtils.isBlank(ids)) {
            return ResultVo.error(ResultStatus.NULL_PARAM);
        }
        String[] jobIdArr = ids.split(",");
        List<Long> list = new ArrayList<>();
        // 如果是批量停止任务操作
        for (String idStr : jobIdArr) {
            if (StringUtils.isBlank(idStr)) {
                continue;
            }
            // A non-numeric entry throws NumberFormatException out of the method, since nothing
            // here catches it.
            list.add(Long.parseLong(idStr.trim()));
        }
        // Input made only of commas or blanks leaves the list empty, so the description records a
        // batch stop of 0 and the method falls through to the OK reply.
        if (list.isEmpty()) {
            this.addDesc(Desc.BATCH_STOP_JOB.getDesc(), 0);
        }

        // 遍歷停止任務隊列
        int size = list.size();
        // Jobs are handled in order and the first error returns at once, so earlier jobs keep
        // their new status; for example "1,2" with job 2 in SUCCESS sets job 1 to STOPPING and
        // then returns STATUS_NO_RUNNING_OR_PENDING.
        for (Long jobId : list) {
            RpaJob job = rpaJobService.getById(jobId);
            if (job != null) {
                // Each found job adds its own job number to the description, so a batch records
                // one entry per job handled before any early return.
                this.addDesc(Desc.STOP_JOB.getDesc(), job.getJobNo());
                String status = job.getStatus();
                if (RpaJobStatus.PENDING.getCode().equals(status)) {
                    // 判斷當前該任务是否在已下發机器人待執行任務隊列中，亦或在緩存匯總還沒來得及更新狀態
                    boolean isExist = robotPendingJobCache.checkHasJob(job.getJobNo(), null);
                    // A pending job already queued for a robot cannot be cancelled: for a single
                    // id the caller gets TASK_ALREAY_ADD_QUEUE, while in a batch that job is
                    // skipped and stays PENDING.
                    if (isExist) {
                        if (size == 1) {
                            // 提示客戶吧，任務已在待執行隊列中無法停止任務
                            return ResultVo.error(ResultStatus.TASK_ALREAY_ADD_QUEUE);
                        }
                    } else {
                        // 改為已取消
                        jobStatusCache.handChacheStatus(jobId, job.getJobNo(), RpaJobStatus.CANCELLED.getCode(), getClass().getName());
                    }
                } else if (RpaJobStatus.RUNNING.getCode().equals(status)) {
                    // A running job goes to STOPPING, not STOPPED; the class name is passed as the
                    // source of the status change.
                    jobStatusCache.handChacheStatus(jobId, job.getJobNo(), RpaJobStatus.STOPPING.getCode(), getClass().getName());
                } else {
                    // Any status other than PENDING or RUNNING, including STOPPING or a finished
                    // state, stops the whole loop with this error.
                    return ResultVo.error(ResultStatus.STATUS_NO_RUNNING_OR_PENDING);
                }
            } else {
                // An id with no job adds a bare STOP_JOB description before the INVALID_PARAM
                // reply.
                this.addDesc(Desc.STOP_JOB.getDesc());
                return ResultVo.error(ResultStatus.INVALID_PARAM);
            }
        }

        // Status changes went through JobStatusCache, so the success reply carries
        // JOB_CHANGE_DELAY instead of a plain OK.
        return ResultVo.ok(ResultStatus.JOB_CHANGE_DELAY);
    }

    /**
     * 删除任务
     *
     * @param queryIdsVo
     */
    @PostMapping("/del")
    @ApiOperation(value = "删除任务", notes = "删除任务")
    @OperateLog(module = Module.JOB, type = Type.DELETE)
    public ResultVo<?> deleteJob(@RequestBody QueryIdsVo queryIdsVo) {
        // Unlike stoppingJob, the ids here come from the JSON body.
        String ids = queryIdsVo.getIds();
        // Every exception, including a bad number in ids, yields a generic error without being
        // logged.
        try {
            if (StringUtils.isBlank(ids)) {
                return ResultVo.error(ResultStatus.NULL_PARAM);
            }
            // 解析待删除的任务ID
            String[] jobId = ids.split(",");
            List<Long> list = new ArrayList<>();
            for (String idStr : jobId) {
                if (StringUtils.isBlank(idStr)) {
                    continue;
                }
                list.add(Long.parseLong(idStr.trim()));
            }

            // With exactly one id, the loop below runs once and fetches that job, so the
            // description can name its job number; if the job is missing the number is null.
            if (list.size() == 1) {
                // 如果是單個刪除則多帶出該任務的任務編號
                RpaJob rpaJob = null;
                String jobNos = null;

                for (Long id : list) {
                    rpaJob = rpaJobService.getById(id);
                }

                if (rpaJob != null) {
                    jobNos = rpaJob.getJobNo();
                }
                this.addDesc(Desc.DELETE_JOB.getDesc(), jobNos);

            } else if (list.size() > 1) {
                // For a batch, the description holds only the count of parsed ids, not their job
                // numbers.
                this.addDesc(Desc.BATCH_DELETE_JOB.getDesc(), list.size());
            }

            // Each job is fetched again here; a missing id returns INVALID_PARAM, and jobs earlier
            // in the list stay deleted.
            for (int i = 0; i < list.size(); i++) {
                Long getId = list.get(i);
                RpaJob job = rpaJobService.getById(getId);
                if (job == null) {
                    return ResultVo.error(ResultStatus.INVALID_PARAM);
                }
                String status = job.getStatus();
                // The process record supplies the studio version; with no process, studioVer stays
                // null and is passed on as null.
                Processes proc = processesService.queryByCode(job.getProcCode());
                String studioVer = null;
                if (null != proc) {
                    studioVer = proc.getStudioVer();
                }
                // The derived series and the job's operating system together select the queue
                // entry that removeJob deletes.
                String series = AbilityConfig.parseSeriesWithSupport(studioVer, false);
                // Only finished states are deletable: SUCCESS, FAILED, STOPPED, PEND_OUTTIME,
                // CANCELLED and RUN_OUTTIME; the queue entry is removed before the database row.
                if (RpaJobStatus.SUCCESS.getCode().equals(status) || RpaJobStatus.FAILED.getCode().equals(status)
                        || RpaJobStatus.STOPPED.getCode().equals(status) || RpaJobStatus.PEND_OUTTIME.getCode().equals(status)
                        || RpaJobStatus.CANCELLED.getCode().equals(status) || RpaJobStatus.RUN_OUTTIME.getCode().equals(status)) {

                    // 刪除MQ中的任務
                    jobQueueProducer.removeJob(job.getJobNo(), series, job.getOperatingSystem());

                    // 刪除DB
                    rpaJobService.removeById(getId);
                } else {
                    // A job still PENDING, RUNNING or STOPPING aborts here; for example "5,6" with
                    // job 6 RUNNING deletes job 5 and then returns this error.
                    return ResultVo.error(ResultStatus.STATUS_NO_FAILEND_OR_SUCCESS);
                }
            }

            return ResultVo.ok();
        } catch (Exception e) {
            return ResultVo.error();
        }

    }

    /**
     * 重做任务
     *
     * @param id
     */
    @PostMapping("/redo")
    @ApiOperation(value = "重做任务", notes = "重做任务")
    @OperateLog(module = Module.JOB, type = Type.CREATE)
    public ResultVo<?> redoJob(@RequestHeader(value = "accesstoken", required = true) String accesstoken, Long id) {
        // The token user may be null; it is passed to the service unchanged.
        UserDetailsVo tokenUser = this.findUserInToken(accesstoken);
        if (id == null) {
            return ResultVo.error(ResultStatus.NULL_PARAM);
        }
        // The job is read only to put its number in the description; redoJob is still called when
        // the id matches no job.
        RpaJob job = rpaJobService.getById(id);
        String jobNo = null;
        if (job != null) {
            jobNo = job.getJobNo();
        }
        this.addDesc(Desc.REDO_JOB.getDesc(), jobNo);
        // Re-running, and any failure while doing so, is left to the service; there is no catch
        // here.
        rpaJobService.redoJob(id, tokenUser);


        return ResultVo.ok();
    }

    @PostMapping("/records")
    @ApiOperation(value = "机器人任务录像回放", notes = "机器人任务录像回放")
    public ResultVo<?> records(@RequestParam("id") Long id) {
        // The service builds the whole ResultVo, including its own error statuses, and it is
        // returned unchanged.
        return rpaJobService.records(id);
    }

    @PostMapping("/records9")
    @ApiOperation(value = "机器人任务录像回放", notes = "机器人任务录像回放")
    public ResultVo<?> records9(@RequestParam("id") Long id) {
        // Same contract as records, handled by the service's records9 path.
        return rpaJobService.records9(id);
    }

    @PostMapping("/monitor")
    @ApiOperation(value = "机器人任务实时监控", notes = "机器人任务实时监控")
    public ResultVo<?> monitor(@RequestParam("id") Long id) {
        // Returns the service's live-monitor result unchanged.
        return rpaJobService.monitor(id);
    }

    /**
     * 流程运行日志
     *
     * @param jobNo
     */
    @PostMapping("/runlogs")
    @ApiOperation(value = "下载流程运行日志", notes = "下载流程运行日志")
    @OperateLog(module = Module.JOB, type = Type.DOWNLOAD)
    public ResponseEntity<?> open(String jobNo) {
        try {
            // The description is recorded before the lookup, so failed downloads are logged with
            // the requested job number too.
            this.addDesc(Desc.DOWNLOAD_LOG.getDesc(), jobNo);

            String cdaLogPath = this.rpaJobService.getCdaLogPathByJobNo(jobNo);

            //验证文件是否为空
            if (StringUtils.isBlank(cdaLogPath)) {
                // A missing path is reported as a ResultVo inside an HTTP 200 response, not as a
                // 404, so clients must check the body type.
                return ResponseEntity.ok(new ResultVo<>(ResultStatus.FILE_NOT_FOUND));
            }

            // The path comes from the service as an absolute or working-directory-relative file
            // path.
            File file = new File(cdaLogPath);

            if (!file.exists()) {
                return ResponseEntity.ok(new ResultVo<>(ResultStatus.FILE_NOT_FOUND));
            }

            String fileName = file.getName();

            HttpHeaders headers = new HttpHeaders();
            headers.add("Cache-Control", "no-cache, no-store, must-revalidate");
            // The file name is URL-encoded as UTF-8, where URLEncoder turns spaces into '+'; for
            // example "run log.txt" is sent as "run+log.txt".
            headers.add("Content-Disposition", "attachment; filename=" + URLEncoder.encode(fileName, "utf-8"));
            headers.add("Pragma", "no-cache");
            headers.add("Expires", "0");
            headers.add("Last-Modified", new Date().toString());
            // The no-cache headers, together with an ETag taken from the current millisecond, keep
            // clients and proxies from reusing an earlier download.
            headers.add("ETag", String.valueOf(System.currentTimeMillis()));

            // The file is streamed through FileSystemResource, with the length taken from
            // file.length() when the response is built.
            return ResponseEntity
                    .ok()
                    .headers(headers)
                    .contentLength(file.length())
                    .contentType(MediaType.parseMediaType("application/octet-stream"))
                    .body(new FileSystemResource(file));
        } catch (Exception e) {
            // Any I/O or encoding failure becomes a FAIL ResultVo with status 200.
            log.warn(e);
            return ResponseEntity.ok(new ResultVo<>(ResultStatus.FAIL));
        }

    }

    /**
     * 运行记录列表
     *
     * @param accesstoken
     * @param rpaJobVo
     */
    @PostMapping("/commList")
    @ApiOperation(value = "运行记录列表", notes = "运行记录列表")
    public ResultVo<?> openRecordJobList(@RequestHeader("accesstoken") String accesstoken, @RequestBody RpaJobVo rpaJobVo) {
        log.info("运行记录列表数据：{}", rpaJobVo);
        try {
            // A null user from a bad token throws NullPointerException on the next line, which the
            // catch turns into a generic error.
            UserDetailsVo userVo = this.findUserInToken(accesstoken);
            Long loginUserId = userVo.getId();
            String loginUserName = userVo.getUserName();
            String loginOrgCode = userVo.getOrgCode();
            rpaJobVo.setUserId(loginUserId);
            rpaJobVo.setUserName(loginUserName);
            rpaJobVo.setLogOrgCode(loginOrgCode);
            rpaJobVo.setMenuId(rpaJobVo.getMenuId());
            // The query is scoped by the caller's id, name and org code set above.
            return ResultVo.ok(rpaJobService.openRecordJobList(rpaJobVo));
        } catch (Exception e) {
            log.warn(e);
            return ResultVo.error();
        }
    }

    /**
     * 运行记录详情列表
     *
     * @param jobIdVo
     */
    @PostMapping("/recordDetail")
    @ApiOperation(value = "运行记录详情列表", notes = "运行记录详情列表")
    public ResultVo<?> recordDetail(JobIdVo jobIdVo) {
        log.info("运行记录详情列表：{}", jobIdVo);
        // Same parameter binding and null check as getJobDetails, but the result comes from the
        // service's record-detail query.
        if (null == jobIdVo.getJobId()) {
            return ResultVo.error(ResultStatus.NULL_PARAM);
        }
        JobDetailsVo result = rpaJobService.recordJobList(jobIdVo);
        return ResultVo.ok(result);
    }

    /**
     * 分享信息
     *
     * @param rpaJobVo
     */
    @PostMapping("/message")
    @ApiOperation(value = "分享信息", notes = "分享信息")
    public ResultVo<?> shareJobList(@RequestHeader("accesstoken") String accesstoken, @RequestBody RpaJobVo rpaJobVo) {
        log.info("分享信息：{}", rpaJobVo);
        try {
            // As in openRecordJobList, an unknown token surfaces as a generic error through the
            // catch.
            UserDetailsVo userVo = this.findUserInToken(accesstoken);
            Long loginUserId = userVo.getId();
            String loginUserName = userVo.getUserName();
            rpaJobVo.setUserId(loginUserId);
            rpaJobVo.setUserName(loginUserName);
            // The service returns a map, passed to the client as is.
            Map<String, Object> result = rpaJobService.shareJobList(rpaJobVo);
            return ResultVo.ok(result);
        } catch (Exception e) {
            log.warn(e);
            return ResultVo.error();
        }
    }

    /**
     * 分享保存
     */
    @PostMapping("/save")
    @ApiOperation(value = "分享保存", notes = "分享保存")
    @OperateLog(module = Module.SHARE, type = Type.CREATE)
    public ResultVo<?> shareJobSave(@RequestHeader(value = "accesstoken", required = true) String accesstoken, RpaJobShareVo shareVo) {
        log.info("分享信息：{}", shareVo);
        // The description uses the raw jobId from the request and is set before the token is
        // checked.
        this.addDesc(Desc.SAVE_SHARE.getDesc(), shareVo.getJobId());
        // No try block here, so a null user or a service failure propagates to the framework.
        UserDetailsVo userVo = this.findUserInToken(accesstoken);
        Long loginUserId = userVo.getId();
        String loginUserName = userVo.getUserName();
        shareVo.setUserId(loginUserId);
        shareVo.setCurName(loginUserName);
        // 分享有效期校验
        if (StringUtils.isNotEmpty(shareVo.getExpiryTime()) && !DateUtils.dateAfter(shareVo.getExpiryTime(), DateUtils.full())) {
            return ResultVo.error(ResultStatus.JOB_LESS_NOW);
        }
        // 分享密码校验
        if (StringUtils.isNotEmpty(shareVo.getPasswd())) {
            // PATTERN is anchored with ^ and $, so lookingAt acts as a full match: exactly four
            // ASCII letters or digits, such as "ab12"; "ab1" and "ab123" both fail.
            Matcher matcher = PATTERN.matcher(shareVo.getPasswd());
            boolean flag = matcher.lookingAt();
            if (!flag) {
                //分享密码4个字母数字
                return ResultVo.error(ResultStatus.JOB_SHARE_PASSWOLD);
            }
        }
        // Saving happens only after both checks pass, with user id and name already taken from the
        // token.
        rpaJobShareService.shareJobSave(shareVo);
        return ResultVo.ok();
    }

    /**
     * 分享有效期
     *
     * @param jobShareVo
     */
    @PostMapping("/validity")
    @ApiOperation(value = "分享有效期", notes = "分享有效期")
    @OperateLog(module = Module.SHARE, type = Type.CREATE)
    public ResultVo<?> shareValidity(RpaJobShareVo jobShareVo) {
        log.info("分享有效期：{}", jobShareVo);

        // A non-blank expiry is logged as setting a validity period.
        if (StringUtils.isNotBlank(jobShareVo.getExpiryTime())) {
            this.addDesc(Desc.VALID_SHARE.getDesc(), jobShareVo.getExpiryTime());
        } else {
            // 有效期为空时记为取消有效期
            this.addType(OperateLog.Type.DELETE.getType());
            this.addDesc(Desc.EMPTY_VALID_SHARE.getDesc(), jobShareVo.getId());
        }
        // The service decides the outcome and returns a string that is passed to the client.
        String result = rpaJobService.shareValidity(jobShareVo);
        return ResultVo.ok(result);
    }

    /**
     * 分享设置密码
     *
     * @param jobShareVo
     */
    @PostMapping("/cipher")
    @ApiOperation(value = "分享设置密码", notes = "分享设置密码")
    @OperateLog(module = Module.SHARE, type = Type.CREATE)
    public ResultVo<?> shareCipher(@RequestBody RpaJobShareVo jobShareVo) {
        // 识别是设置密码还是取消密码，如果取消需要将类型改为删除状态
        // 设置密码：random
        if ("random".equals(jobShareVo.getType())) {
            // Type "random" means setting a password.
            this.addDesc(Desc.PASSWORD_SHARE.getDesc(), jobShareVo.getId());
        } else {
            // Any other type, null included, is treated as removing the password and logged as a
            // DELETE.
            this.addType(OperateLog.Type.DELETE.getType());
            this.addDesc(Desc.EMPTY_PASSWORD_SHARE.getDesc(), jobShareVo.getId());
        }
        log.info("分享设置密码：{}", jobShareVo);
        // The service returns a string result, passed back as the response data.
        String result = rpaJobService.shareCipher(jobShareVo);
        return ResultVo.ok(result);
    }

    /**
     * 分享记录列表
     *
     * @param jobVo
     */
    @PostMapping("/shareList")
    @ApiOperation(value = "分享记录列表", notes = "分享记录列表")
    public ResultVo<?> shareRecordsList(@RequestHeader("accesstoken") String accesstoken, @RequestBody RpaJobVo jobVo) {
        log.info("分享记录列表：{}", jobVo);
        try {
            // As elsewhere, an unknown token fails on the next line and is caught as a generic
            // error.
            UserDetailsVo userVo = this.findUserInToken(accesstoken);
            Long loginUserId = userVo.getId();
            String loginUserName = userVo.getUserName();
            jobVo.setUserId(loginUserId);
            // Here the org filter comes from AuthUtils.parseAuthDepts over the user, not from the
            // user's single org code as in the other list handlers.
            jobVo.setLogOrgCode(AuthUtils.parseAuthDepts(userVo));
            jobVo.setUserName(loginUserName);
            // Returns the page of shared jobs visible to the caller.
            PageResult<RpaJob> result = rpaJobService.shareRecordsList(jobVo);

            return ResultVo.ok(result);
        } catch (Exception e) {
            log.warn(e);
            return ResultVo.error();
        }
    }

    /**
     * 批量删除
     *
     * @param queryJsonVo
     */
    @PostMapping("/cancel")
    @ApiOperation(value = "批量删除", notes = "取消分享")
    @OperateLog(module = Module.SHARE, type = Type.DELETE)
    public ResultVo<?> cancelSharing(@RequestBody QueryJsonVo queryJsonVo) {
        // userIds and ids are parallel comma-separated lists from the JSON body; only ids is
        // required.
        String userIds = queryJsonVo.getUserIds();
        String ids = queryJsonVo.getIds();
        if (StringUtils.isBlank(ids)) {
            return ResultVo.error(ResultStatus.NULL_PARAM);
        }
        String[] jobId = ids.split(",");
        String[] userId = userIds.split(",");
        List<Long> list = new ArrayList<>();
        List<Long> longs = new ArrayList<>();
        // Both lists are parsed the same way: blanks skipped, entries trimmed, a non-number throws
        // out of the method.
        for (String idStr : jobId) {
            if (StringUtils.isBlank(idStr)) {
                continue;
            }
            list.add(Long.parseLong(idStr.trim()));
        }
        for (String idSkr : userId) {
            if (StringUtils.isBlank(idSkr)) {
                continue;
            }
            longs.add(Long.parseLong(idSkr.trim()));
        }
        // With exactly one job and one user, the matching share row is read so the description can
        // name the sharer; otherwise it records the count of job ids.
        if (list.size() == 1 && longs.size() == 1) {
            QueryWrapper<RpaJobShare> wrapperJob = new QueryWrapper<>();
            wrapperJob.eq("job_id", list.get(0));
            wrapperJob.eq("user_id", longs.get(0));
            // The raw "Limit 1" suffix keeps getOne from seeing several rows when duplicates
            // exist.
            wrapperJob.last("Limit 1");
            RpaJobShare share = rpaJobShareService.getOne(wrapperJob);
            this.addDesc(Desc.DELETE_SHARE.getDesc(), share == null ? null : share.getCurName());
        } else {
            this.addDesc(Desc.UN_SHARE.getDesc(), list.size());
        }

        log.info("取消分享：{}", ids);
        try {
            // 取消分享
            if (StringUtils.isBlank(ids)) {
                return ResultVo.error(ResultStatus.NULL_PARAM);
            }
            // The service receives the original strings, not the parsed lists, and does its own
            // parsing.
            rpaJobService.cancelSharing(userIds, ids);
            return ResultVo.ok();
        } catch (Exception e) {
            log.warn(e);
            return ResultVo.error();
        }
    }

    /**
     * 分享打开
     *
     * @param ids
     */
    @PostMapping("/open")
    @ApiOperation(value = "分享打开", notes = "分享打开")
    @OperateLog(module = Module.SHARE, type = Type.MODIFY)
    public ResultVo<?> openShare(String ids) {
        log.info("分享打开：{}", ids);
        // The raw ids string becomes the description, so a batch is logged as one comma-separated
        // entry.
        this.addDesc(Desc.OPEN_SHARE.getDesc(), ids);
        try {
            // 打开分享
            if (StringUtils.isBlank(ids)) {
                return ResultVo.error(ResultStatus.NULL_PARAM);
            }
            // Opening is done entirely by the service; any failure becomes a generic error.
            rpaJobService.openShare(ids);
            return ResultVo.ok();
        } catch (Exception e) {
            log.warn(e);
            return ResultVo.error();
        }
    }

    /**
     * 分享关闭
     *
     * @param ids
     */
    @PostMapping("/close")
    @ApiOperation(value = "分享关闭", notes = "分享关闭")
    @OperateLog(module = Module.SHARE, type = Type.MODIFY)
    public ResultVo<?> closeShare(String ids) {
        log.info("分享关闭：{}", ids);
        // Logged the same way as openShare, with the raw ids string.
        this.addDesc(Desc.CLOSE_SHARE.getDesc(), ids);
        try {
            // 关闭分享
            if (StringUtils.isBlank(ids)) {
                return ResultVo.error(ResultStatus.NULL_PARAM);
            }
            // The service does the work on the raw ids string.
            rpaJobService.closeShare(ids);
            return ResultVo.ok();
        } catch (Exception e) {
            log.warn(e);
            return ResultVo.error();
        }
    }

    /**
     * 分享校验
     *
     * @param jobShareVo
     */
    @PostMapping("/tokenValidity")
    @ApiOperation(value = "分享校验", notes = "分享校验")
    public ResultVo<?> tokenValidity(RpaJobShareVo jobShareVo) {
        log.info("分享校验：{}", jobShareVo);
        // No token header is read here; checking the share is left entirely to the service, and
        // its result is returned as data.
        return ResultVo.ok(rpaJobService.tokenValidity(jobShareVo));
    }

    /**
     * 分享密码校验
     *
     * @param jobShareVo
     */
    @PostMapping("/passwdValidity")
    @ApiOperation(value = "分享密码校验", notes = "分享密码校验")
    public ResultVo<?> passwdValidity(RpaJobShareVo jobShareVo) {
        log.info("密码校验：{}", jobShareVo);
        // As with tokenValidity, the service decides the password check and returns its result as
        // data.
        return ResultVo.ok(rpaJobService.passwdValidity(jobShareVo));
    }

    @GetMapping("/snapshot")
    @ApiOperation(value = "获取录像缩略图", notes = "获取录像缩略图")
    public ResultVo<?> snapshot(@RequestParam("sessionNo") String sessionNo) {
        try {
            // Finds one session row by session_no; with "Limit 1", duplicate numbers resolve to
            // whichever row the database returns first.
            QueryWrapper<CdaSession> wrapper = new QueryWrapper<>();
            wrapper.eq("session_no", sessionNo);
            wrapper.last("Limit 1");
            CdaSession cdaSession = cdaSessionService.getOne(wrapper);
            // An unknown session is not an error: the reply is OK with no data.
            if (null == cdaSession) {
                return ResultVo.ok();
            }
            String sessionFile = cdaSession.getSessionFile();

            // The JSON path reuses the third-last and second-last segments of the session file
            // path; for example "/x/y/a/b/s.dat" gives sessionImage + "/a/b/" + sessionNo + "/" +
            // sessionNo + ".json".
            String[] arrStr = sessionFile.split("/");
            String jsonFilePath = fileConfig.getSessionImage() + "/" + arrStr[arrStr.length - 3] + "/"
                    + arrStr[arrStr.length - 2] + "/" + sessionNo + "/" + (sessionNo + ".json");

            // A path with fewer than three segments throws ArrayIndexOutOfBoundsException above,
            // which the catch turns into FAIL.
            File file = new File(jsonFilePath);
            if (!file.exists()) {
                // A missing thumbnail index is also answered with an empty OK.
                return ResultVo.ok();
            }
            // Read with the platform default charset, since no charset is passed.
            String jsonStr = FileUtils.readFileToString(file);

            // Every "/doc/thumbnail/" in the raw text is replaced with the longer prefix before
            // the JSON is parsed into a Map, so the client gets the rewritten URLs.
            return ResultVo.ok(JSON.parseObject(jsonStr.replace("/doc/thumbnail/", "/doc/tid20220831114008942/thumbnail/"), Map.class));
        } catch (Exception e) {
            log.warn(e);
            return new ResultVo<>(ResultStatus.FAIL);
        }
    }

    /**
     * 任务管理/监控任务/执行日志列表 导出
     */
    @PostMapping("/export")
    @ApiOperation(value = "导出", notes = "导出")
    @OperateLog(module = Module.JOB, type = Type.EXPORT)
    public void exportJob(HttpServletResponse response, @RequestBody RpaJobVo rpaJobVo) {
        // The user comes from the current menu id in the body, not from an access token.
        UserDetailsVo user = this.findUserByCurMenuId(rpaJobVo.getMenuId());
        String exportType = rpaJobVo.getExportType();
        // A missing export type throws ISearchException instead of returning a ResultVo, because
        // this handler writes the response itself.
        if (StringUtils.isBlank(exportType)) {
            throw new ISearchException(ResultStatus.NULL_PARAM);
        }

        // 处理时间大小调换
        if (StringUtils.isNotBlank(rpaJobVo.getTimeStart()) && StringUtils.isNotBlank(rpaJobVo.getTimeEnd())) {
            // The two dates are passed to DateUtils.verifyDate and stored back in the order it
            // returns, so a reversed range is put right before querying.
            String[] date = DateUtils.verifyDate(rpaJobVo.getTimeStart(), rpaJobVo.getTimeEnd());
            rpaJobVo.setTimeStart(date[0]);
            rpaJobVo.setTimeEnd(date[1]);
        }

        String name = null;

        // The role prefix for run and exec titles comes from the current menu; later checks
        // override earlier ones, so a menu matching several roles gets the apply-user label.
        if (user.getCurIdenMenu() != null) {
            if (Menu.hasDeveloper(user.getCurIdenMenu().getId())) {
                name = ResultStatus.DEVELOPER.getMsg();
            }

            if (Menu.hasOwner(user.getCurIdenMenu().getId())) {
                name = ResultStatus.EXPORT_OWNER.getMsg();
            }

            if (Menu.hasApplyUser(user.getCurIdenMenu().getId())) {
                name = ResultStatus.OWNER.getMsg();
            }
        }

        // The export type given here becomes the output format; "xlsx" also takes the sheet-based
        // branch below.
        ExportData reportData = new ExportData(exportType);
        if ("job".equals(rpaJobVo.getType())) {
            reportData.setFileName(ResultStatus.EXPORT_TASK_LIST.getMsg());
            reportData.setTitle(ResultStatus.EXPORT_TASK_LIST.getMsg());
            reportData.setSubtitle(ResultStatus.EXPORT_TASK_LIST.getMsg());
        }

        // With no matching menu, name is still null here, and string concatenation writes it as
        // the text "null".
        if ("run".equals(rpaJobVo.getType())) {
            reportData.setFileName(name + ResultStatus.EXPORT_RUNNING_RECORD.getMsg());
            reportData.setTitle(name + ResultStatus.EXPORT_RUNNING_RECORD.getMsg());
            reportData.setSubtitle(name + ResultStatus.EXPORT_RUNNING_RECORD.getMsg());
        }

        if ("exec".equals(rpaJobVo.getType())) {
            reportData.setFileName(name + ResultStatus.EXPORT_EXCEPTION_RECORD.getMsg());
            reportData.setTitle(name + ResultStatus.EXPORT_EXCEPTION_RECORD.getMsg());
            reportData.setSubtitle(name + ResultStatus.EXPORT_EXCEPTION_RECORD.getMsg());
        }

        // The alias is preferred as creator; the user name is used only when the alias is blank.
        if (StringUtils.isNotBlank(user.getUserAlias())) {
            reportData.setCreateUser(user.getUserAlias());
        } else {
            reportData.setCreateUser(user.getUserName());
        }
        reportData.setShowCreate(true);
        reportData.setShowFoot(true);
        reportData.setShowTitle(true);

        // 头部
        List<TableTitle> tableTitleList = null;
        // 数据
        List<String[]> datasList = null;

        // 如果是任务管理
        if ("job".equals(rpaJobVo.getType())) {
            Integer[] percArr = null;
            Integer[] excWidthArr = null;
            String[] titleArr = null;
            Integer[] alignTypeArr = null;

            // The "common" platform gets 11 columns without the studio version; any other gets a
            // twelfth, and buildDatas checks the same platform type so row lengths match.
            if ("common".equals(licenseCache.findPlatFormType())) {
                percArr = new Integer[]{10, 10, 10, 7, 7, 7, 9, 10, 10, 10, 15};
                excWidthArr = new Integer[]{10, 10, 10, 7, 7, 7, 9, 10, 10, 10, 15};
                titleArr = new String[]{
                        ResultStatus.EXPORT_PROCESS_NAME.getMsg(),
                        ResultStatus.EXPORT_PROCESS_VER.getMsg(),
                        ResultStatus.EXPORT_OPERATOR.getMsg(),
                        ResultStatus.EXPORT_SCHEDULE_NAME.getMsg(),
                        ResultStatus.ROBOT.getMsg(),
                        ResultStatus.DEPARTMENT.getMsg(),
                        ResultStatus.OPERATING_STATUS.getMsg(),
                        ResultStatus.EXPORT_PLAN_TIME.getMsg(),
                        ResultStatus.EXPORT_START_TIME.getMsg(),
                        ResultStatus.EXPORT_RUNNING_TIME.getMsg(),
                        ResultStatus.EXPORT_WAITING_TIME.getMsg()
                };
                alignTypeArr = new Integer[]{1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
            } else {
                percArr = new Integer[]{10, 10, 10, 7, 7, 7, 9, 10, 10, 10, 5, 5};
                excWidthArr = new Integer[]{10, 10, 10, 7, 7, 7, 9, 10, 10, 10, 5, 5};
                titleArr = new String[]{
                        ResultStatus.EXPORT_PROCESS_NAME.getMsg(),
                        ResultStatus.EXPORT_PROCESS_VER.getMsg(),
                        ResultStatus.EXPORT_OPERATOR.getMsg(),
                        ResultStatus.EXPORT_SCHEDULE_NAME.getMsg(),
                        ResultStatus.ROBOT.getMsg(),
                        ResultStatus.DEPARTMENT.getMsg(),
                        ResultStatus.OPERATING_STATUS.getMsg(),
                        ResultStatus.EXPORT_PLAN_TIME.getMsg(),
                        ResultStatus.EXPORT_START_TIME.getMsg(),
                        ResultStatus.EXPORT_RUNNING_TIME.getMsg(),
                        ResultStatus.EXPORT_WAITING_TIME.getMsg(),
                        ResultStatus.PROCCESS_DEV_VERSION.getMsg()
                };
                alignTypeArr = new Integer[]{1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
            }

            // The four arrays are parallel, one entry per column, so they must all keep the same
            // length as the row arrays.
            tableTitleList = reportData.buildTitleList(percArr, excWidthArr, titleArr, alignTypeArr);

            // The row count read from datasList right after this call goes into the export
            // description.
            datasList = buildDatas(user, rpaJobVo);
            // 增加导出日志
            this.addDesc(Desc.EXPORT_JOB.getDesc(), datasList.size());
        }

        // Run records always use 12 columns, whatever the platform type.
        if ("run".equals(rpaJobVo.getType())) {
            // 头部
            Integer[] percArr = {10, 10, 10, 7, 7, 7, 9, 10, 10, 10, 5, 5};
            Integer[] excWidthArr = {10, 10, 10, 7, 7, 7, 9, 10, 10, 10, 5, 5};
            String[] titleArr = {
                    ResultStatus.EXPORT_PROCESS_NAME.getMsg(),
                    ResultStatus.EXPORT_PROCESS_VER.getMsg(),
                    ResultStatus.EXPORT_OPERATOR.getMsg(),
                    ResultStatus.EXPORT_SCHEDULE_NAME.getMsg(),
                    ResultStatus.ROBOT.getMsg(),
                    ResultStatus.DEPARTMENT.getMsg(),
                    ResultStatus.OPERATING_STATUS.getMsg(),
                    ResultStatus.EXPORT_PLAN_TIME.getMsg(),
                    ResultStatus.EXPORT_START_TIME.getMsg(),
                    ResultStatus.EXPORT_RUNNING_TIME.getMsg(),
                    ResultStatus.EXPORT_WAITING_TIME.getMsg(),
                    ResultStatus.PROCCESS_DEV_VERSION.getMsg()
            };
            Integer[] alignTypeArr = {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
            tableTitleList = reportData.buildTitleList(percArr, excWidthArr, titleArr, alignTypeArr);
            datasList = buildDatas(user, rpaJobVo);
            this.addDesc(Desc.EXPORT_RUN.getDesc(), datasList.size());
        }

        // Exception records use 10 columns, with no version column but with exception name and
        // content.
        if ("exec".equals(rpaJobVo.getType())) {
            // 头部
            Integer[] percArr = {10, 10, 10, 10, 10, 10, 10, 10, 10, 10};
            Integer[] excWidthArr = {10, 10, 10, 10, 10, 10, 10, 10, 10, 10};
            String[] titleArr = {
                    ResultStatus.EXPORT_PROCESS_NAME.getMsg(),
                    ResultStatus.EXPORT_OPERATOR.getMsg(),
                    ResultStatus.EXPORT_SCHEDULE_NAME.getMsg(),
                    ResultStatus.ROBOT.getMsg(),
                    ResultStatus.DEPARTMENT.getMsg(),
                    ResultStatus.EXPORT_EXCEPTION_NAME.getMsg(),
                    ResultStatus.EXPORT_ABNORMAL_CONTENT.getMsg(),
                    ResultStatus.EXPORT_RUNNING_TIME.getMsg(),
                    ResultStatus.EXPORT_PLAN_TIME.getMsg(),
                    ResultStatus.PROCCESS_DEV_VERSION.getMsg()
            };
            Integer[] alignTypeArr = {1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
            tableTitleList = reportData.buildTitleList(percArr, excWidthArr, titleArr, alignTypeArr);
            datasList = buildDatas(user, rpaJobVo);
            this.addDesc(Desc.EXPORT_EXCE.getDesc(), datasList.size());
        }

        // 如果是excel文件
        if ("xlsx".equals(exportType)) {
            // The sheet name also keys the title and data maps, so all three must use the same
            // string.
            String sheetName = null;

            if ("job".equals(rpaJobVo.getType())) {
                sheetName = ResultStatus.EXPORT_TASK_LIST.getMsg();
            }

            if ("run".equals(rpaJobVo.getType())) {
                sheetName = name + ResultStatus.EXPORT_RUNNING_RECORD.getMsg();
            }

            // The exec sheet name has no role prefix, although its file name and title do.
            if ("exec".equals(rpaJobVo.getType())) {
                sheetName = ResultStatus.EXPORT_EXCEPTION_RECORD.getMsg();
            }

            // A single-sheet workbook is built from one-entry maps keyed by the sheet name.
            List<String> sheetNames = new ArrayList<>();
            sheetNames.add(sheetName);
            reportData.setSheetNames(sheetNames);

            // 多个sheet的标题栏
            Map<String, List<TableTitle>> sheetTitles = new HashMap<>();
            sheetTitles.put(sheetName, tableTitleList);
            reportData.setSheetTitles(sheetTitles);

            Map<String, List<String[]>> sheetDatas = new HashMap<>();
            sheetDatas.put(sheetName, datasList);
            reportData.setSheetDatas(sheetDatas);
        } else {
            // Other formats take the flat title and data lists instead of the sheet maps.
            reportData.setDatas(datasList);
            reportData.setTitles(tableTitleList);
        }

        // With a type that is not job, run or exec, the titles and data passed on are null.
        exportDatas(response, reportData);
    }

    /**
     * 对应列表的数据
     */
    private List<String[]> buildDatas(UserDetailsVo userVo, RpaJobVo rpaJobVo) {
        // result stays null unless the type is job, run or exec, in which case an empty list is
        // returned.
        PageResult<RpaJob> result = null;
        List<String[]> datas = new ArrayList<>();

        // 任务管理列表
        if ("job".equals(rpaJobVo.getType())) {
            // Capped at 10000 rows; the page is left as the caller sent it, unlike run and exec,
            // which reset it to 1.
            rpaJobVo.setSize(10000);
            // 任务查询基本信息
            Long loginUserId = userVo.getId();
            String loginUserName = userVo.getUserName();
            String loginOrgCode = userVo.getOrgCode();
            rpaJobVo.setUserId(loginUserId);
            rpaJobVo.setUserName(loginUserName);
            rpaJobVo.setLogOrgCode(loginOrgCode);
            // Job management uses jobList, while run and exec records use openRecordJobLists.
            result = rpaJobService.jobList(rpaJobVo);
        }

        // 运行记录列表
        if ("run".equals(rpaJobVo.getType())) {
            // 任务查询基本信息
            Long loginUserId = userVo.getId();
            String loginUserName = userVo.getUserName();
            String loginOrgCode = userVo.getOrgCode();
            rpaJobVo.setUserId(loginUserId);
            rpaJobVo.setUserName(loginUserName);
            rpaJobVo.setLogOrgCode(loginOrgCode);
            rpaJobVo.setMenuId(rpaJobVo.getMenuId());
            // Run records are exported as page 1 of at most 10000 rows, so anything beyond that is
            // left out.
            rpaJobVo.setSize(10000);
            rpaJobVo.setPage(1);
            result = rpaJobService.openRecordJobLists(rpaJobVo);
        }

        // 异常记录列表
        if ("exec".equals(rpaJobVo.getType())) {
            // 任务查询基本信息
            Long loginUserId = userVo.getId();
            String loginUserName = userVo.getUserName();
            String loginOrgCode = userVo.getOrgCode();
            rpaJobVo.setUserId(loginUserId);
            rpaJobVo.setUserName(loginUserName);
            rpaJobVo.setLogOrgCode(loginOrgCode);
            rpaJobVo.setMenuId(rpaJobVo.getMenuId());
            rpaJobVo.setSize(10000);
            rpaJobVo.setPage(1);
            // Differs from the run case only by the exceptionNum filter "0" passed to the same
            // service query.
            rpaJobVo.setExceptionNum("0");
            result = rpaJobService.openRecordJobLists(rpaJobVo);
        }

        // A null page result adds no rows.
        if (result != null) {
            for (RpaJob job : result.getItems()) {
                // 每列的值
                String[] oneDate = null;
                // Status codes are turned into display text; a code not listed keeps whatever
                // statusMap the job already had.
                if (RpaJobStatus.PENDING.getCode().equals(job.getStatus())) {
                    job.setStatusMap(ResultStatus.STATUS_PENDING.getMsg());
                } else if (RpaJobStatus.CANCELLED.getCode().equals(job.getStatus())) {
                    job.setStatusMap(ResultStatus.STATUS_CANCELLED.getMsg());
                } else if (RpaJobStatus.RUNNING.getCode().equals(job.getStatus())) {
                    job.setStatusMap(ResultStatus.STATUS_RUNNING.getMsg());
                } else if (RpaJobStatus.PEND_OUTTIME.getCode().equals(job.getStatus())) {
                    job.setStatusMap(ResultStatus.STATUS_PEND_OUT_TIME.getMsg());
                } else if (RpaJobStatus.STOPPED.getCode().equals(job.getStatus())) {
                    job.setStatusMap(ResultStatus.STATUS_STOPPED.getMsg());
                } else if (RpaJobStatus.FAILED.getCode().equals(job.getStatus())) {
                    job.setStatusMap(ResultStatus.STATUS_FAILED.getMsg());
                } else if (RpaJobStatus.SUCCESS.getCode().equals(job.getStatus())) {
                    job.setStatusMap(ResultStatus.STATUS_SUCCEED.getMsg());
                } else if (RpaJobStatus.STOPPING.getCode().equals(job.getStatus())) {
                    job.setStatusMap(ResultStatus.STATUS_STOPPING.getMsg());
                } else if (RpaJobStatus.RUN_OUTTIME.getCode().equals(job.getStatus())) {
                    job.setStatusMap(ResultStatus.STATUS_RUN_OUT_TIME.getMsg());
                }

                // The pending time, taken in seconds, is formatted by DateUtils for the export
                // column.
                job.setPendingTimeDesc(DateUtils.secondFormateTime(job.getPendingTime()));
                // 任务管理导出内容
                if ("job".equals(rpaJobVo.getType())) {
                    // The array length must match the header chosen by the same platform check in
                    // exportJob; index 11 holds the studio version only on non-common platforms.
                    if ("common".equals(licenseCache.findPlatFormType())) {
                        oneDate = new String[11];
                    } else {
                        oneDate = new String[12];
                        oneDate[11] = (job.getStudioVer());
                    }
                    oneDate[0] = (job.getProcName());
                    oneDate[1] = (job.getProcVer());
                    oneDate[2] = (job.getTypeDesc());
                    oneDate[3] = (job.getSchName());
                    oneDate[4] = (job.getCurrRobotName());
                    oneDate[5] = (job.getCurOrgName());
                    oneDate[6] = (job.getStatusMap());
                    // When there is no schedule time, the plan-time column shows the creation time
                    // instead.
                    if (job.getScheduleTime() == null) {
                        oneDate[7] = (DateUtils.getDayTime(job.getCreateTime()));
                    } else {
                        oneDate[7] = (DateUtils.getDayTime(job.getScheduleTime()));
                    }
                    // A job that never started gets an empty start-time cell rather than null.
                    if (job.getStartTime() == null) {
                        oneDate[8] = "";
                    } else {
                        oneDate[8] = (DateUtils.getDayTime(job.getStartTime()));
                    }
                    oneDate[9] = (job.getRuntime());
                    oneDate[10] = (job.getPendingTimeDesc());
                }
                // 运行记录导出内容
                if ("run".equals(rpaJobVo.getType())) {
                    oneDate = new String[12];
                    oneDate[0] = (job.getProcName());
                    oneDate[1] = (job.getProcVer());
                    oneDate[2] = (job.getTypeDesc());
                    oneDate[3] = (job.getSchName());
                    oneDate[4] = (job.getCurrRobotName());
                    oneDate[5] = (job.getCurOrgName());
                    oneDate[6] = (job.getStatusMap());
                    // 计划时间为空时显示任务的创建时间
                    if (job.getScheduleTime() == null) {
                        oneDate[7] = (DateUtils.getDayTime(job.getCreateTime()));
                    } else {
                        oneDate[7] = (DateUtils.getDayTime(job.getScheduleTime()));
                    }
                    if (job.getStartTime() == null) {
                        oneDate[8] = "";
                    } else {
                        oneDate[8] = (DateUtils.getDayTime(job.getStartTime()));
                    }
                    oneDate[9] = (job.getRuntime());
                    oneDate[10] = (job.getPendingTimeDesc());
                    oneDate[11] = (job.getStudioVer());
                }
                // 异常记录导出内容
                if ("exec".equals(rpaJobVo.getType())) {
                    // Ten cells, in the same order as the exec header in exportJob.
                    oneDate = new String[10];
                    oneDate[0] = (job.getProcName());
                    oneDate[1] = (job.getTypeDesc());
                    oneDate[2] = (job.getSchName());
                    oneDate[3] = (job.getCurrRobotName());
                    oneDate[4] = (job.getCurOrgName());
                    oneDate[5] = (job.getExceptionName());
                    String exceptionContent = job.getExceptionContent();
                    if (StringUtils.isNotBlank(exceptionContent)) {
                        // Commas, periods and CR/LF characters are stripped so the content fits
                        // one cell; for example "a,b.\r\nc" becomes "abc".
                        exceptionContent = exceptionContent
                                .replaceAll(",", "")
                                .replaceAll(",,", "")
                                .replaceAll("\\.", "")
                                .replaceAll("\r", "")
                                .replaceAll("\n", "")
                                .replaceAll("\r\n", "")
                                .replaceAll("\\r\\n", "");
                    }
                    oneDate[6] = (exceptionContent);
                    oneDate[7] = (job.getRuntime());
                    // Unlike job and run rows, the plan time here has no fallback to the creation
                    // time.
                    oneDate[8] = (DateUtils.getDayTime(job.getScheduleTime()));
                    oneDate[9] = (job.getStudioVer());
                }
                // Each matched job adds exactly one row, in service order.
                datas.add(oneDate);
            }
        }
        return datas;
    }

    /**
     * 任务管理/任务录像/分享管理列表 导出
     */
    @PostMapping("/shareExport")
    @ApiOperation(value = "分享管理导出", notes = "分享管理导出")
    @OperateLog(module = Module.SHARE, type = Type.EXPORT)
    public void shareExport(HttpServletResponse response, @RequestHeader("accesstoken") String accesstoken, @RequestBody RpaJobVo jobVo) {
        // This export takes the user from the access token; a null user throws on the first use
        // below.
        UserDetailsVo user = this.findUserInToken(accesstoken);

        String exportType = jobVo.getExportType();
        // As in exportJob, a missing export type throws instead of returning.
        if (StringUtils.isBlank(exportType)) {
            throw new ISearchException(ResultStatus.NULL_PARAM);
        }

        ExportData reportData = new ExportData(exportType);
        reportData.setFileName(ResultStatus.EXPORT_SHARING_MANAGEMENT.getMsg());
        reportData.setTitle(ResultStatus.EXPORT_SHARING_MANAGEMENT.getMsg());
        reportData.setSubtitle(ResultStatus.EXPORT_SHARING_MANAGEMENT.getMsg());
        if (StringUtils.isNotBlank(user.getUserAlias())) {
            reportData.setCreateUser(user.getUserAlias());
        } else {
            reportData.setCreateUser(user.getUserName());
        }
        reportData.setShowCreate(true);
        reportData.setShowFoot(true);
        reportData.setShowTitle(true);

        // 头部
        Integer[] percArr = null;
        Integer[] excWidthArr = null;
        String[] titleArr = null;
        Integer[] alignTypeArr = null;
        // "common" gets 7 columns; other platforms get 10, adding developer, owner and studio
        // version, and shareDatas repeats this check so rows match.
        if ("common".equals(licenseCache.findPlatFormType())) {
            percArr = new Integer[]{15, 15, 13, 13, 15, 14, 15};
            excWidthArr = new Integer[]{15, 15, 13, 13, 15, 14, 15};
            titleArr = new String[]{
                    ResultStatus.EXPORT_PROCESS_NAME.getMsg(),
                    ResultStatus.EXPORT_PROCESS_VER.getMsg(),
                    ResultStatus.EXPORT_EXECUTION_ROBOT.getMsg(),
                    ResultStatus.EXPORT_TASK_START_TIME.getMsg(),
                    ResultStatus.EXPORT_TASK_END_TIME.getMsg(),
                    ResultStatus.EXPORT_SHARER.getMsg(),
                    ResultStatus.EXPORT_SHARE_TIME.getMsg()
            };
            alignTypeArr = new Integer[]{1, 1, 1, 1, 1, 1, 1};
        } else {
            percArr = new Integer[]{10, 10, 10, 10, 10, 10, 10, 10, 10, 10};
            excWidthArr = new Integer[]{10, 10, 10, 10, 10, 10, 10, 10, 10, 10};
            titleArr = new String[]{
                    ResultStatus.EXPORT_PROCESS_NAME.getMsg(),
                    ResultStatus.EXPORT_PROCESS_VER.getMsg(),
                    ResultStatus.EXPORT_EXECUTION_ROBOT.getMsg(),
                    ResultStatus.DEVELOPER.getMsg(),
                    ResultStatus.EXPORT_OWNER.getMsg(),
                    ResultStatus.EXPORT_TASK_START_TIME.getMsg(),
                    ResultStatus.EXPORT_TASK_END_TIME.getMsg(),
                    ResultStatus.EXPORT_SHARER.getMsg(),
                    ResultStatus.EXPORT_SHARE_TIME.getMsg(),
                    ResultStatus.PROCCESS_DEV_VERSION.getMsg()
            };
            alignTypeArr = new Integer[]{1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
        }
        // Titles are built before the data query, so the header layout follows the platform type
        // at this moment.
        List<TableTitle> tableTitleList = reportData.buildTitleList(percArr, excWidthArr, titleArr, alignTypeArr);
        // 数据
        List<String[]> datasList = shareDatas(user, jobVo);
        // The description records how many share rows were exported.
        this.addDesc(Desc.EXPORT_SHARE.getDesc(), datasList.size());
        // 如果是excel文件
        if ("xlsx".equals(exportType)) {
            // Single-sheet workbook keyed by the share-management title, built the same way as in
            // exportJob.
            String sheetName = ResultStatus.EXPORT_SHARING_MANAGEMENT.getMsg();
            List<String> sheetNames = new ArrayList<>();
            sheetNames.add(sheetName);
            reportData.setSheetNames(sheetNames);

            // 多个sheet的标题栏
            Map<String, List<TableTitle>> sheetTitles = new HashMap<>();
            sheetTitles.put(sheetName, tableTitleList);
            reportData.setSheetTitles(sheetTitles);
            // 多个sheet的数据
            Map<String, List<String[]>> sheetDatas = new HashMap<>();
            sheetDatas.put(sheetName, datasList);
            reportData.setSheetDatas(sheetDatas);
        } else {
            reportData.setDatas(datasList);
            reportData.setTitles(tableTitleList);
        }

        // The response is written in the chosen format; nothing is returned to Spring.
        exportDatas(response, reportData);

    }

    /**
     * Queries the shares visible to the user as page 1 of at most 10000 rows and turns each into a
     * string row laid out like shareExport's header.
     */
    private List<String[]> shareDatas(UserDetailsVo userVo, RpaJobVo jobVo) {
        // 每行数据
        List<String[]> datas = new ArrayList<String[]>(9);
        // 分享管理列表内容
        Long loginUserId = userVo.getId();
        String loginOrgCode = userVo.getOrgCode();
        String loginUserName = userVo.getUserName();
        jobVo.setUserId(loginUserId);
        jobVo.setLogOrgCode(loginOrgCode);
        jobVo.setUserName(loginUserName);
        jobVo.setPage(1);
        jobVo.setSize(10000);
        // Uses the same service query as shareRecordsList, but with the org code from the user
        // record.
        PageResult<RpaJob> result = rpaJobService.shareRecordsList(jobVo);
        // 每列的值
        for (RpaJob job : result.getItems()) {
            // The stored "open" and "close" values are replaced by their display text on the job
            // object.
            if ("open".equals(job.getShareStatus())) {
                job.setShareStatus(ResultStatus.EXPORT_OPEN.getMsg());
            }
            if ("close".equals(job.getShareStatus())) {
                job.setShareStatus(ResultStatus.EXPORT_CLOSE.getMsg());
            }
            String[] oneDate;
            // The platform type is read again per row, so it must give the same answer as when the
            // header was built.
            if ("common".equals(licenseCache.findPlatFormType())) {
                oneDate = new String[7];
                oneDate[0] = job.getProcName();        //流程名
                oneDate[1] = job.getProcVer();        //版本
                oneDate[2] = job.getCurrRobotName();        //执行机器人
                oneDate[3] = job.getStartTime() == null ? "" : (DateUtils.formatDate(job.getStartTime()));    //任务开始时间
                oneDate[4] = job.getEndTime() == null ? "" : (DateUtils.formatDate(job.getEndTime()));    //任务结束时间
                oneDate[5] = job.getCurName();        //分享人
                // The share time is already a string, so null is simply replaced with an empty
                // cell.
                oneDate[6] = job.getShareTime() == null ? "" : (job.getShareTime());        //分享时间
            } else {
                oneDate = new String[10];
                oneDate[0] = job.getProcName();        //流程名
                oneDate[1] = job.getProcVer();        //版本
                oneDate[2] = job.getCurrRobotName();        //执行机器人
                oneDate[3] = job.getDeveloperUser();        //开发者
                oneDate[4] = job.getOwberUser();        //所有者
                oneDate[5] = job.getStartTime() == null ? "" : (DateUtils.formatDate(job.getStartTime())); //任务开始时间
                oneDate[6] = job.getEndTime() == null ? "" : (DateUtils.formatDate(job.getEndTime()));        //任务结束时间
                oneDate[7] = job.getCurName();        //分享人
                oneDate[8] = job.getShareTime() == null ? "" : (job.getShareTime());        //分享时间
                // The studio version is the tenth column, present only on non-common platforms.
                oneDate[9] = job.getStudioVer();
            }
            datas.add(oneDate);
        }
        return datas;
    }

}
