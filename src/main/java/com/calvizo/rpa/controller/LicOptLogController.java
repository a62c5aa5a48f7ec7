/*
 * Serves the paged list of robot license operation log entries for the caller identified by the
 * accesstoken header. Before the query runs, an English transfer-reason code in the filter is
 * swapped for its Chinese label through transReason, so the service receives the label instead of
 * the code.
 */
package com.calvizo.rpa.controller;

import com.calvizo.common.ResultStatus;
import com.calvizo.common.ResultVo;
import com.calvizo.common.base.controller.PageController;
import com.calvizo.common.base.query.PageResult;
import com.calvizo.rpa.model.LicenseOptLog;
import com.calvizo.rpa.model.vo.LicOptLogVo;
import com.calvizo.rpa.service.LicOptLogService;
import com.calvizo.sauth.model.vo.UserDetailsVo;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * <p>
 * 前端控制器
 * </p>
 *
 */
@Api(tags = "机器人操作日志")
@RestController
@RequestMapping("/${apiprefix-rpa}/opglog")
public class LicOptLogController extends PageController {

    @Autowired
    private  LicOptLogService licOpgLogService;

    @PostMapping("list")
    @ApiOperation(value = "机器人操作日志列表",notes = "机器人操作日志列表")
    public ResultVo<PageResult<?>> getLicOpgLogList(@RequestHeader("accesstoken") String accessToken,
                                                    @RequestBody LicOptLogVo licOptLogVo) {
        try {
            UserDetailsVo userVo = findUserInToken(accessToken);
            // A token that resolves to no user stops the request with TOKEN_NOT_EXITS.
            if(null == userVo) {
                return ResultVo.error(ResultStatus.TOKEN_NOT_EXITS);
            }
            // Null or empty reasons skip the translation and reach the service unchanged.
            if (StringUtils.isNotEmpty(licOptLogVo.getTransReason())){
                String transReason = transReason(licOptLogVo.getTransReason());
                licOptLogVo.setTransReason(transReason);
            }
            PageResult<LicenseOptLog> result = licOpgLogService.getLicOpgLogList(userVo, licOptLogVo);
            return ResultVo.ok(result);
        } catch (Exception e) {
            // Any exception, including one from the service query, is returned as the generic
            // error without details.
            return ResultVo.error();
        }
    }
    /**
     * Maps the five known reason codes to their labels by exact, case-sensitive match; any other
     * value, such as "Expired", is returned unchanged. The checks run in sequence on the updated
     * value, but no label equals another code, so at most one replacement happens.
     */
    private String transReason(String transReason){
        if (transReason.equals("invalid")){
            transReason = "许可无效";
        }
        if (transReason.equals("manual")){
            transReason = "手动转移许可";
        }
        if (transReason.equals("expired")){
            transReason = "许可过期";
        }
        if (transReason.equals("errorCode")){
            transReason = "机器码错误";
        }
        if (transReason.equals("notEffective")){
            transReason = "未生效";
        }
        return transReason;
    }

}
