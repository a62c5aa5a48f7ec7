/*
 * Serves the RPA dashboard's read-only statistics endpoints. Each handler turns an optional
 * begDate/endDate pair into a full-day time range through verifyDate. It then resolves the caller
 * from the accesstoken header with findUserInToken, passes both to DashboardService and wraps the
 * result with ResultVo.ok. Most handlers scope their query by the departments that
 * AuthUtils.parseAuthDepts derives from the user, while the numbers and runTime endpoints pass the
 * whole user object. List endpoints default their size to 10, and the jobs endpoints pick a query
 * or a grouping from a type parameter, with a fallback when it is blank.
 */
package com.calvizo.rpa.controller;

import com.calvizo.common.ResultStatus;
import com.calvizo.common.ResultVo;
import com.calvizo.common.base.controller.PageController;
import com.calvizo.common.exception.BizException;
import com.calvizo.common.mybatisInterceptor.AuthUtils;
import com.calvizo.common.util.DateUtils;
import com.calvizo.rpa.enums.RpaJobStatus;
import com.calvizo.rpa.service.DashboardService;
import com.calvizo.sauth.model.vo.UserDetailsVo;

import io.swagger.annotations.ApiOperation;

import java.util.concurrent.ExecutionException;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/${apiprefix-rpa}/dashboard/")
public class DashboardController extends PageController {

    /**
     * Every endpoint here delegates to this single service; the controller does no data access
     * itself.
     */
    @Autowired
    private DashboardService dashboardService;

    /**
     * Returns the headline figures for the period. Unlike most handlers it passes the full token
     * user rather than its department list. The checked ExecutionException and
     * InterruptedException declared here are not caught in this method.
     */
    @GetMapping("/numbers")
    @ApiOperation(value = "数字模块", notes = "数字模块")
    public ResultVo<?> digitalSignage(@RequestHeader("accesstoken") String accessToken, String begDate, String endDate) throws ExecutionException, InterruptedException {
        // An invalid range throws BizException from verifyDate before the token is looked up.
        String[] date = verifyDate(begDate, endDate);
        UserDetailsVo tokenUser = findUserInToken(accessToken);
        return ResultVo.ok(dashboardService.digitalSignage(date[0], date[1], tokenUser));
    }

    /**
     * 查询运行中的机器人列表
     *
     * @param accessToken
     * @param size
     * @return
     */
    @GetMapping("/robot/run")
    @ApiOperation(value = "获取运行中的机器人", notes = "获取运行中的机器人")
    public ResultVo<?> robotInRun(@RequestHeader("accesstoken") String accessToken, String begDate, String endDate, Integer size) {
        // A missing size falls back to 10 rows; any supplied value, including zero or a negative
        // number, is forwarded as is.
        size = size == null ? 10 : size;
        String[] date = verifyDate(begDate, endDate);
        UserDetailsVo tokenUser = findUserInToken(accessToken);
        // The service receives the department scope computed by AuthUtils.parseAuthDepts rather
        // than the user object itself.
        return ResultVo.ok(dashboardService.getBusyRobot(date[0], date[1], AuthUtils.parseAuthDepts(tokenUser),size));
    }

    /**
     * 查询异常的机器人列表
     *
     * @param accessToken
     * @param size
     * @return
     */
    @GetMapping("/robot/error")
    @ApiOperation(value = "获取异常的机器人", notes = "获取异常的机器人")
    public ResultVo<?> robotInError(@RequestHeader("accesstoken") String accessToken, Integer size) {
        size = size == null ? 10 : size;
        UserDetailsVo tokenUser = findUserInToken(accessToken);
        // Takes no date range: error robots are queried with only the user and the size, so no
        // period applies to this list.
        return ResultVo.ok(dashboardService.getErrorRobot(tokenUser,size));
    }

    /**
     * 机器人部门负载
     *
     * @param accessToken
     * @return
     */
    @GetMapping("/robot/unitload")
    @ApiOperation(value = "机器人部门负载", notes = "机器人部门负载")
    public ResultVo<?> unitload(@RequestHeader("accesstoken") String accessToken, String begDate, String endDate) {
        // Here the token is resolved before the dates are checked; neither step depends on the
        // other, so the order does not change the result.
        UserDetailsVo tokenUser = findUserInToken(accessToken);
        String[] date = verifyDate(begDate, endDate);
        return ResultVo.ok(dashboardService.getRobotsLoad(date[0], date[1], AuthUtils.parseAuthDepts(tokenUser)));
    }

    /**
     * 部门流程等待时间
     *
     * @param accessToken
     * @return
     */
    @GetMapping("/process/waittime")
    @ApiOperation(value = "部门流程等待时间", notes = "部门流程等待时间")
    public ResultVo<?> procWaitTime(@RequestHeader("accesstoken") String accessToken, String begDate, String endDate) {
        String[] date = verifyDate(begDate, endDate);
        UserDetailsVo tokenUser = findUserInToken(accessToken);
        return ResultVo.ok(dashboardService.getProcWaitTime(date[0], date[1], AuthUtils.parseAuthDepts(tokenUser)));
    }

    /**
     * 无机器人使用次数
     *
     * @param accessToken
     * @return
     */
    @GetMapping("/robot/nouse")
    @ApiOperation(value = "无机器人使用次数", notes = "无机器人使用次数")
    public ResultVo<?> noRobotTimes(@RequestHeader("accesstoken") String accessToken, String begDate, String endDate) {
        UserDetailsVo tokenUser = findUserInToken(accessToken);
        String[] date = verifyDate(begDate, endDate);
        return ResultVo.ok(dashboardService.getNoRobotTimes(date[0], date[1], AuthUtils.parseAuthDepts(tokenUser)));
    }

    /**
     * 机器人运行时长
     *
     * @param accessToken
     * @return
     */
    @GetMapping("/robot/runtime")
    @ApiOperation(value = "机器人运行时长", notes = "运行时长")
    public ResultVo<?> robotRunTime(@RequestHeader("accesstoken") String accessToken, String begDate, String endDate) {
        String[] date = verifyDate(begDate, endDate);
        UserDetailsVo tokenUser = findUserInToken(accessToken);
        return ResultVo.ok(dashboardService.getRobotRunTime(date[0], date[1], AuthUtils.parseAuthDepts(tokenUser)));
    }

    /**
     * 任务趋势
     *
     * @param accessToken
     * @return
     */
    @GetMapping("/task/trend")
    @ApiOperation(value = "任务趋势", notes = "任务趋势")
    public ResultVo<?> taskTrend(@RequestHeader("accesstoken") String accessToken, String begDate, String endDate) {
        String[] date = verifyDate(begDate, endDate);
        UserDetailsVo tokenUser = findUserInToken(accessToken);
        return ResultVo.ok(dashboardService.getTaskTrend(date[0], date[1], AuthUtils.parseAuthDepts(tokenUser)));
    }

    /**
     * 任务列表
     *
     * @param accessToken
     * @return
     */
    @GetMapping("/jobs")
    @ApiOperation(value = "获取最近运行的任务", notes = "获取最近运行的任务")
    public ResultVo<?> getJobs(@RequestHeader("accesstoken") String accessToken, String begDate, String endDate, Integer size, String type) {
        size = size == null ? 10 : size;
        String[] date = verifyDate(begDate, endDate);
        UserDetailsVo tokenUser = findUserInToken(accessToken);
        // A blank type means successful jobs, so calling /jobs with no type returns the latest
        // successes.
        if (StringUtils.isBlank(type)) {
            type = RpaJobStatus.SUCCESS.getCode();
        }
        // Only an exact, case-sensitive match with the success code selects successful jobs; every
        // other value, including unknown strings, goes to the error-job query.
        if (type.equals(RpaJobStatus.SUCCESS.getCode())) {
            return ResultVo.ok(dashboardService.getSuccessJobs(date[0], date[1], AuthUtils.parseAuthDepts(tokenUser),size));
        } else {
            return ResultVo.ok(dashboardService.getErrorJobs(date[0], date[1], AuthUtils.parseAuthDepts(tokenUser),size)
            );
        }
    }

    /**
     * 任务分组统计
     *
     * @param accessToken
     * @return
     */
    @GetMapping("/jobs/group")
    @ApiOperation(value = "任务分组统计", notes = "任务分组统计")
    public ResultVo<?> getJobsGroup(@RequestHeader("accesstoken") String accessToken, String begDate, String endDate, String type) {
        String[] date = verifyDate(begDate, endDate);
        UserDetailsVo tokenUser = findUserInToken(accessToken);
        if (StringUtils.isBlank(type)) {
            // A blank type defaults to the literal "exception"; non-blank values are forwarded to
            // the service without checking.
            type = "exception";
        }
        return ResultVo.ok(dashboardService.getJobsGroup(date[0], date[1], AuthUtils.parseAuthDepts(tokenUser),type));
    }

    /**
     * 验证日期参数的合法性
     *
     * @param begDate
     * @param endDate
     * @return
     */
    public String[] verifyDate(String begDate, String endDate) {
        String[] date = new String[2];
        // When both bounds are missing the range defaults to the last week. begDate becomes today
        // minus seven days in yyyy-MM-dd form and endDate becomes today, so the window spans eight
        // calendar dates once the times are appended.
        if (StringUtils.isBlank(begDate) && StringUtils.isBlank(endDate)) {
            String now = DateUtils.date();
            begDate = DateUtils.formatDate(DateUtils.addDays(DateUtils.parseDate(now,"yyyy-MM-dd"), -7),"yyyy-MM-dd");
            endDate = now;
        }
        // Supplying only one bound is rejected with DASH_BOARD_DATE; the content of a non-blank
        // date is not parsed or checked here.
        if (StringUtils.isBlank(begDate) || StringUtils.isBlank(endDate)) {
            throw new BizException(ResultStatus.DASH_BOARD_DATE);
        }
        // Times are appended so both end days are inclusive: begDate d and endDate e become "d
        // 00:00:00" and "e 23:59:59". The result is a proper datetime only when the inputs are
        // plain day strings.
        date[0] = begDate + " 00:00:00";
        date[1] = endDate + " 23:59:59";
        return date;
    }

    /**
     * 工作小时数
     *
     * @param accessToken
     * @return
     */
    @GetMapping("/runTime")
    @ApiOperation(value = "工作小时数", notes = "工作小时数")
    public ResultVo<?> getJobsGroup(@RequestHeader("accesstoken") String accessToken, String begDate, String endDate) {
        String[] date = verifyDate(begDate, endDate);
        UserDetailsVo tokenUser = findUserInToken(accessToken);
        // Returns working-hour totals over the range and, like the numbers endpoint, passes the
        // whole token user. In Java it overloads getJobsGroup and differs from the grouped-jobs
        // handler only by having no type parameter.
        return ResultVo.ok(dashboardService.getRunTime(date[0], date[1], tokenUser));
    }


}
