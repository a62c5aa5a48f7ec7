/*
 * Serves an agent's upgrade workflow over HTTP under a configurable path prefix, with each handler
 * delegating to the injected upgrade-job service. An agent fetches its pending job by code,
 * downloads the package file for a job id, and then reports the outcome. Handlers returning
 * ResultVo map an ISearchException to an error built from that exception and any other exception
 * to a generic error after logging it. The result report is accepted through both PUT and POST
 * with identical handling, and no state is kept between requests beyond the service bean.
 */
package com.calvizo.rapi.controller;

import com.calvizo.common.ResultStatus;
import com.calvizo.common.ResultVo;
import com.calvizo.common.base.controller.PageController;
import com.calvizo.common.exception.ISearchException;
import com.calvizo.common.util.DowloadUtil;
import com.calvizo.rapi.model.vo.UpJobInfoVO;
import com.calvizo.rapi.model.vo.UpResultVO;
import com.calvizo.sys.uppkg.model.vo.JobInfoResult;
import com.calvizo.sys.uppkg.service.CdaAgentUpjobService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Api(tags = "升级任务接口")
@RestController
@RequestMapping("/${apiprefix-rapi}/update/client")
public class UppkgJobController extends PageController {

    @Autowired
    private CdaAgentUpjobService cdaAgentUpjobService;

    @PostMapping(value = "/upinfo")
    @ApiOperation(value = "获取升级任务", notes = "获取升级任务")
    public ResultVo<JobInfoResult> upInfo(@RequestBody UpJobInfoVO upJobInfoVO) {
        try {
            // Unlike the result handlers, no blank check is made here, so a missing code is passed
            // to getInfo as it is and the service's reaction decides the reply.
            String agentUncode = upJobInfoVO.getAgentUncode();
            JobInfoResult info = cdaAgentUpjobService.getInfo(agentUncode);
            return ResultVo.ok(info);
        } catch (ISearchException e) {
            // Only the exception message is returned here, while the result handlers also pass the
            // exception's code.
            return ResultVo.error(e.getMessage());
        } catch (Exception e) {
            log.warn("获取升级任务失败！ {}", e);
            return ResultVo.error();
        }
    }

    @PostMapping(value = "/pkgdown")
    @ApiOperation(value = "升级包下载", notes = "获取升级任务")
    public ResponseEntity<Object> pkgDown(@RequestBody UpJobInfoVO upJobInfoVO) {
        // A missing job id still yields HTTP 200, but the body is a ResultVo INVALID_PARAM error
        // instead of a file, so clients must inspect the content before treating it as a package.
        if (upJobInfoVO.getUpJobId() == null) {
            return ResponseEntity.<Object>ok(ResultVo.error(ResultStatus.INVALID_PARAM));
        }
        Long upJobId = upJobInfoVO.getUpJobId();
        // The service turns the job id into a local file path, which DowloadUtil turns into the
        // download response; this method catches no exceptions from either call.
        String filePath = cdaAgentUpjobService.pkgdown(upJobId);
        return DowloadUtil.dowloadLocalFile(filePath);
    }

    @PutMapping(value = "/upresult")
    @ApiOperation(value = "升级任务结果反馈", notes = "升级任务结果反馈")
    public ResultVo<String> upResult(@RequestBody UpResultVO upResultVO) {
        try {
            // Both identifiers are required, and either failing returns INVALID_PARAM before the
            // service is called, so a rejected request changes nothing.
            if (StringUtils.isBlank(upResultVO.getAgentUncode())) {
                return ResultVo.error(ResultStatus.INVALID_PARAM);
            }
            if (upResultVO.getUpJobId() == null) {
                return ResultVo.error(ResultStatus.INVALID_PARAM);
            }
            cdaAgentUpjobService.upResult(upResultVO);
            return ResultVo.ok();
        } catch (ISearchException e) {
            // Service-level failures keep their own code and message, which lets the agent tell
            // them apart from the generic error of the next branch.
            return ResultVo.error(e.getCode(), e.getMessage());
        } catch (Exception e) {
            log.warn("升级任务结果反馈失败！ {}", e);
            return ResultVo.error();
        }
    }

    @PostMapping(value = "/upresult")
    @ApiOperation(value = "升级任务结果反馈", notes = "升级任务结果反馈")
    public ResultVo<String> postUpResult(@RequestBody UpResultVO upResultVO) {
        try {
            if (StringUtils.isBlank(upResultVO.getAgentUncode())) {
                return ResultVo.error(ResultStatus.INVALID_PARAM);
            }
            if (upResultVO.getUpJobId() == null) {
                return ResultVo.error(ResultStatus.INVALID_PARAM);
            }
            cdaAgentUpjobService.upResult(upResultVO);
            return ResultVo.ok();
        } catch (ISearchException e) {
            return ResultVo.error(e.getCode(), e.getMessage());
        } catch (Exception e) {
            log.warn("升级任务结果反馈失败！ {}", e);
            return ResultVo.error();
        }
    }


}
