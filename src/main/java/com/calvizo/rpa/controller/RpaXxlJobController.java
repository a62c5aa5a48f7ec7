/*
 * Exposes REST endpoints that forward to two job-scheduler clients: XxlJobService for listing,
 * starting and stopping jobs, and ScheduleXxljobApi for firing one run. Listing, start and stop
 * call the service directly. The execute endpoint first searches for the job by handler and
 * author, then triggers the first match through the scheduling API. Every endpoint turns a thrown
 * exception into a ResultVo error instead of letting it reach the caller.
 */
package com.calvizo.rpa.controller;

import com.calvizo.common.ResultStatus;
import com.calvizo.common.ResultVo;
import com.calvizo.common.base.controller.PageController;
import com.calvizo.common.exception.ISearchException;
import com.calvizo.common.xxljob.ScheduleXxljobApi;
import com.calvizo.xxljobadminsdk.model.XxlJobInfo;
import com.calvizo.xxljobadminsdk.service.XxlJobService;
import com.calvizo.xxljobadminsdk.vo.JobInfoPageItem;
import com.calvizo.xxljobadminsdk.vo.JobInfoPageResult;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * @Description 定时任务开放接口
 */
@Api(tags = {"xxl-job定时任务开放接口"})
@RestController
@RequestMapping(value = "/rpa/xxlJob")
public class RpaXxlJobController extends PageController {

    // Used for the listing, start and stop operations, and for the lookup that precedes a one-off
    // run.
    @Autowired
    private XxlJobService xxlJobService;

    // Used only to fire one immediate run once the job's id has been found.
    @Autowired
    private ScheduleXxljobApi scheduleXxljobApi;

    // The filter values come from the JSON body, but the page window is fixed in code.
    @PostMapping(value = "/getXxlJobList")
    @ApiOperation(value = "查询任务列表", notes = "查询任务列表")
    public ResultVo<?> getXxlJobList(@RequestBody XxlJobInfo xxlJobInfo) {
        try {
            // The arguments 0 and 20 are fixed, so the caller cannot choose which page to fetch.
            // The remaining arguments are, in order, jobGroup, triggerStatus, jobDesc,
            // executorHandler and author.
            JobInfoPageResult jobInfoPageResult = xxlJobService.pageList(0, 20, xxlJobInfo.getJobGroup(),
                    xxlJobInfo.getTriggerStatus(), xxlJobInfo.getJobDesc(), xxlJobInfo.getExecutorHandler(), xxlJobInfo.getAuthor());
            // Only the row list is returned; any other fields of the page result are dropped.
            return ResultVo.ok(jobInfoPageResult.getData());
        } catch (Exception e) {
            // The exception is neither logged nor passed on, so every failure reaches the caller
            // as the same generic error.
            return ResultVo.error();
        }
    }

    @GetMapping(value = "/start")
    @ApiOperation(value = "启用定时任务", notes = "启用定时任务")
    public ResultVo<?> startXxlJob(@RequestParam(value = "id") Integer id) {
        try {
            xxlJobService.start(id);
            return ResultVo.ok();
        } catch (Exception e) {
            return ResultVo.error();
        }
    }

    @GetMapping(value = "/stop")
    @ApiOperation(value = "停用定时任务", notes = "停用定时任务")
    public ResultVo<?> stopXxlJob(@RequestParam(value = "id") Integer id) {
        try {
            xxlJobService.stop(id);
            return ResultVo.ok();
        } catch (Exception e) {
            return ResultVo.error();
        }
    }


    // The job is identified by executor handler and author rather than by id, and its stored
    // parameters are reused for the run.
    @GetMapping(value = "/executeJob")
    @ApiOperation(value = "执行一次定时任务", notes = "执行一次定时任务")
    public ResultVo<?> executeJob(@RequestParam(value = "executorHandler") String executorHandler, @RequestParam(value = "author") String author) {
        try {
            // This uses the same argument order as the list query. It fixes jobGroup to 0,
            // triggerStatus to -1 and jobDesc to null, so only the handler and the author filter
            // the search.
            JobInfoPageResult jobInfoPageResult = xxlJobService.pageList(0, 20, 0, -1,
                    null, executorHandler, author);
            List<JobInfoPageItem> itemList = jobInfoPageResult.getData();
            // If several jobs match, only the first row in the returned order is run and the
            // others are ignored.
            if (itemList.size() > 0) {
                JobInfoPageItem jobInfoPageItem = itemList.get(0);
                // The run uses the job's saved executorParam, so the caller cannot pass its own
                // parameters.
                scheduleXxljobApi.triggerJob(jobInfoPageItem.getId(), jobInfoPageItem.getExecutorParam());
                return ResultVo.ok();
            } else {
                // An empty result is reported with a specific status, not the generic error.
                return ResultVo.error(ResultStatus.XXL_JOB_NOT_EXIST);
            }
        } catch (ISearchException e) {
            log.error(e);
            return ResultVo.error(e.getResultCode());
        } catch (Exception e) {
            // Any other failure, including a NullPointerException if the lookup returned no list,
            // is logged and answered with the generic error.
            log.error(e);
            return ResultVo.error();
        }
    }

}
