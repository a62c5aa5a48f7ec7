/*
 * Serves the apply module's welcome page: a quick-run grid of processes, adding or removing a
 * favourite, the user's robot summary, recent and last successful runs, recently used files, and
 * reading or changing a job's status. Most endpoints resolve the caller from the accesstoken
 * header with findUserInToken, copy user fields into the service call and wrap the result in
 * ResultVo. The quick-run grid and both run-history endpoints call verifyDate with blank inputs,
 * so they always cover today and the six days before it. Handlers marked OperateLog add log
 * descriptions through addDesc before calling the service.
 */
package com.calvizo.apply.controller;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.calvizo.apply.model.TRpaProcApplyCol;
import com.calvizo.apply.model.vo.CollectionVo;
import com.calvizo.apply.service.ApplytWelcomeService;
import com.calvizo.common.ResultStatus;
import com.calvizo.common.ResultVo;
import com.calvizo.common.base.controller.PageController;
import com.calvizo.common.base.query.PageResult;
import com.calvizo.common.exception.BizException;
import com.calvizo.common.operationLog.OperateLog;
import com.calvizo.common.util.DateUtils;
import com.calvizo.rpa.model.ProcessesVers;
import com.calvizo.rpa.model.RpaJob;
import com.calvizo.rpa.model.vo.JobStatusVo;
import com.calvizo.rpa.model.vo.RpaJobVo;
import com.calvizo.rpa.service.ProcessesVersService;
import com.calvizo.rpa.utils.ProcVerComparator;
import com.calvizo.sauth.model.vo.UserDetailsVo;

import io.swagger.annotations.ApiOperation;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 欢迎页相关接口
 */
@RestController
@RequestMapping("/${apiprefix-apply}/welcome")
public class ApplyWelcomeController extends PageController {
    
    /**
     * Backs all eight endpoints, including the favourite save and delete.
     */
    @Autowired
    private ApplytWelcomeService applytWelcomeService;

    /**
     * Used only by quickRun, to find the released versions of each listed process.
     */
    @Autowired
    private ProcessesVersService processesVersService;


    /**
     * Builds the grid for the caller and type, adding to each entry a full icon URL, whether the
     * caller favourited it under the current identity, and its newest released version; entries
     * with no released version are dropped.
     */
    @GetMapping("/quickrun")
    @ApiOperation(value = "获取九宫格数据", notes = "获取九宫格数据")
    public ResultVo<?> quickRun(@RequestHeader(value = "accesstoken") String accessToken, String type) {
        // 取当前用户
        UserDetailsVo tokenUser = findUserInToken(accessToken);
        // Blank inputs select the default window: for today D the range is D−6 00:00:00 to D
        // 23:59:59.
        String[] date = verifyDate("", "");
        List<Map<String, Object>> list = applytWelcomeService.getQuickRunData(date[0], date[1], tokenUser, type);
        // An explicit Iterator lets entries be removed with it.remove() during the loop; removing
        // through the list inside a for-each could throw ConcurrentModificationException.
        for (Iterator<Map<String, Object>> it = list.iterator(); it.hasNext();) {
            Map<String, Object> map = it.next();
            // Prefixes the configured image base to the stored icon value; a null icon becomes the
            // base followed by the text null.
            map.put("procIcon", fileConfig.getImgUrl() + map.get("procIcon"));
            String procCode = (String) map.get("procCode");
            // 设置是否收藏
            map.put("isCollection", applytWelcomeService.isCollection(procCode,tokenUser.getId() ,tokenUser.getCurIdenMenu().getId()));
            // 取版本,最新的版本
            QueryWrapper<ProcessesVers> proceWrapper = new QueryWrapper<>();
            // Only versions of this process whose WORK_STATUS is release are candidates, so other
            // states never count as the newest version.
            proceWrapper.eq("PROC_CODE", procCode);
            proceWrapper.eq("WORK_STATUS","release");
            List<ProcessesVers> procVersList = processesVersService.list(proceWrapper);
            // A process with no released version is removed from the grid instead of being shown
            // without a version.
            if(procVersList.isEmpty()) {
                it.remove();
                continue;
            }
            // Index 0 after sorting is reported as newVer, so the order ProcVerComparator defines
            // decides which version that is.
            Collections.sort(procVersList, new ProcVerComparator());
            ProcessesVers newVer = procVersList.get(0);
            map.put("newVer", newVer.getProcVer());
        }
        return ResultVo.ok(list);
    }

    /**
     * 收藏或是不收藏
     * 
     * @param accessToken
     * @param vo
     * @return
     */
    @PostMapping("/save/collection")
    @ApiOperation(value = "流程收藏", notes = "流程收藏")
    @OperateLog(module = OperateLog.Module.PROC, type = OperateLog.Type.CREATE)
    public ResultVo<?> saveCollection(@RequestHeader(value = "accesstoken") String accessToken,
                    @RequestBody CollectionVo vo) {
        UserDetailsVo tokenUser = findUserInToken(accessToken);
        // The favourite ties the process code to the user and the current identity menu id, the
        // same three keys the delete branch matches on.
        TRpaProcApplyCol col = new TRpaProcApplyCol();
        col.setProcCode(vo.getProcCode());
        col.setUserId(tokenUser.getId());
        col.setUserName(tokenUser.getUserName());
        col.setUserAlias(tokenUser.getUserAlias());
        col.setIdenId(tokenUser.getCurIdenMenu().getId());
        // Only the exact string add saves; any other operation value, including null, deletes the
        // matching favourite.
        if("add".equals(vo.getOperation())) {
            // 添加操作描述
            addDesc(OperateLog.Desc.PROCESS_COLLECTION.getDesc(), vo.getProcCode());
            // The save result is wrapped directly in a ResultVo, while the delete branch falls
            // through to a plain ok.
            return new ResultVo<>(applytWelcomeService.saveTRpaProcApplyCol(col));
        } else{
            // 添加操作类型，删除
            addType(OperateLog.Type.DELETE.getType());
            // For removal the log type is passed as DELETE instead of the annotation's CREATE, and
            // the description records the unfavourite with the process code.
            addDesc(OperateLog.Desc.PROCESS_UN_FAVORITE.getDesc(), vo.getProcCode());
            applytWelcomeService.delTRpaProcApplyCol(vo.getProcCode(), tokenUser.getId(), tokenUser.getCurIdenMenu().getId());
        }
        return ResultVo.ok();
    }

    /**
     * 我的机器人
     * 
     * @param accessToken
     * @param type
     * @return
     */
    @GetMapping("/robotinfo")
    @ApiOperation(value = "获取我的机器人信息", notes = "获取我的机器人信息")
    public ResultVo<?> robotInfo(@RequestHeader(value = "accesstoken") String accessToken, String type) {
        // 取当前用户
        UserDetailsVo tokenUser = findUserInToken(accessToken);
        return ResultVo.ok(applytWelcomeService.getRobotInfo(tokenUser));
    }

    /**
     * 最近运行记录分页数据
     * 
     * @param accesstoken
     * @param rpaJobVo
     * @return
     */
    @PostMapping("/commList")
    @ApiOperation(value = "最近运行记录", notes = "最近运行记录")
    public ResultVo<?> recentOperationRecordList(@RequestHeader(value = "accesstoken") String accesstoken,RpaJobVo rpaJobVo) {
        log.info("最近运行记录列表数据：{}", rpaJobVo);
        // Any exception inside, whether from the token lookup or the service, is logged at warn
        // level and answered with a generic ResultVo.error instead of propagating.
        try {
            UserDetailsVo userVo = findUserInToken(accesstoken);
            Long loginUserId = userVo.getId();
            String loginUserName = userVo.getUserName();
            String loginOrgCode = userVo.getOrgCode();
            // User id, name and org code from the token replace whatever the request carried for
            // these fields.
            rpaJobVo.setUserId(loginUserId);
            rpaJobVo.setUserName(loginUserName);
            rpaJobVo.setLogOrgCode(loginOrgCode);
            // Any timeStart or timeEnd sent by the client is overwritten with the seven-day window
            // ending today.
            String[] date = verifyDate("", "");
            rpaJobVo.setTimeStart(date[0]);
            rpaJobVo.setTimeEnd(date[1]);
            PageResult<RpaJob> result = applytWelcomeService.recentOperationRecord(rpaJobVo);
            return ResultVo.ok(result);
        } catch (Exception e) {
            log.warn(e);
            return ResultVo.error();
        }
    }
    
    /**
     * Returns only the first record of a one-row page of successful runs, or null data when there
     * is none.
     */
    @GetMapping("/lasttime")
    @ApiOperation(value = "最近一次运行记录", notes = "最近一次运行记录")
    public ResultVo<?> lastTime(@RequestHeader(value = "accesstoken") String accesstoken,RpaJobVo rpaJobVo) {
        log.info("最近运行记录列表数据：{}", rpaJobVo);
        try {
            UserDetailsVo userVo = findUserInToken(accesstoken);
            Long loginUserId = userVo.getId();
            String loginUserName = userVo.getUserName();
            String loginOrgCode = userVo.getOrgCode();
            rpaJobVo.setUserId(loginUserId);
            rpaJobVo.setUserName(loginUserName);
            rpaJobVo.setLogOrgCode(loginOrgCode);
            // Page 0 with size 1 and status succ makes the service return at most one successful
            // run in the window.
            rpaJobVo.setSize(1);
            rpaJobVo.setPage(0);
            rpaJobVo.setStatus("succ");
            String[] date = verifyDate("", "");
            rpaJobVo.setTimeStart(date[0]);
            rpaJobVo.setTimeEnd(date[1]);
            PageResult<RpaJob> result = applytWelcomeService.recentOperationRecord(rpaJobVo);
            // An empty page yields ok with null data rather than an error.
            return ResultVo.ok(result.getItems().isEmpty() ? null : result.getItems().get(0));
        } catch (Exception e) {
            log.warn(e);
            return ResultVo.error();
        }
    }
    
    /**
     * 最近使用的文件
     * 
     * @param accesstoken
     * @param rpaJobVo
     * @return
     */
    @GetMapping("/recentlyused")
    @ApiOperation(value = "最近使用的文件", notes = "最近使用的文件")
    public ResultVo<?> recentlyUsed(@RequestHeader(value = "accesstoken") String accesstoken,RpaJobVo rpaJobVo) {
        UserDetailsVo userVo = findUserInToken(accesstoken);
        Map<String,Object> pm = new HashMap<String,Object>();
        // The service query receives a map holding only the userName key taken from the token.
        pm.put("userName", userVo.getUserName());
        return ResultVo.ok(applytWelcomeService.recentlyUsed(pm));
    }
    
    /**
     * 修改任务状态
     * 
     * @param jobStatusVo
     * @return
     */
    @PostMapping("/job/status")
    @ApiOperation(value = "修改任务状态", notes = "修改任务状态")
    @OperateLog(module = OperateLog.Module.RUN, type = OperateLog.Type.MODIFY)
    public ResultVo<?> updateJobStatus(@RequestBody JobStatusVo jobStatusVo) {
    	String jobNo = jobStatusVo.getJobNo();
    	String status = jobStatusVo.getStatus();
    	// The log description records both the job number and the requested status.
    	addDesc(OperateLog.Desc.MODIFY_TASK_STATUS.getDesc(),jobNo,status);
        // The service builds the ResultVo itself, so the success or failure shape is decided
        // there.
        return applytWelcomeService.updateJobStatus(jobNo, status);
    }
    
    /**
     * 获取任务状态
     * 
     * @param accesstoken
     * @param jobNo
     * @return
     */
    @GetMapping("/job/status")
    @ApiOperation(value = "获取任务状态", notes = "获取任务状态")
    public ResultVo<?> getJobStatus(@RequestHeader(value = "accesstoken") String accesstoken, String jobNo) {
    	UserDetailsVo userVo = findUserInToken(accesstoken);
        // The resolved user is passed to the service along with the job number.
        return ResultVo.ok(applytWelcomeService.getJobStatus(jobNo, userVo));
    }
    
    /**
     * 
     * @MethodName  : verifyDate
     * @Description : 七日看板校验+查询条件
     * @param begDate
     * @param endDate
     */
    private String[] verifyDate(String begDate, String endDate) {
        // Both slots are filled before returning; the method throws instead of returning nulls.
        String[] date = new String[2];
        // 看板
        if((StringUtils.isBlank(begDate) && StringUtils.isBlank(endDate))){
            // The current date string is reparsed with the yyyy-MM-dd pattern, so it must be in
            // that form.
            String now = DateUtils.date();
            // Moving back six days gives seven calendar days counting today: today D yields
            // begDate D−6 and endDate D.
            begDate = DateUtils.formatDate(DateUtils.addDays(DateUtils.parseDate(now, "yyyy-MM-dd"), -6),"yyyy-MM-dd");
            endDate = now;
        }
        // Each bound is widened to a full day, so begin B and end E become B 00:00:00 and E
        // 23:59:59; exactly one blank date leads to BizException with DASH_BOARD_DATE.
        if((!StringUtils.isBlank(begDate) && !StringUtils.isBlank(endDate))){
            date[0] = begDate + " 00:00:00";
            date[1]= endDate + " 23:59:59";
        }else {
            throw new BizException(ResultStatus.DASH_BOARD_DATE);
        }
        return date;
    }
    
}
