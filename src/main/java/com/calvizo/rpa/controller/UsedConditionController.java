/*
 * Returns a paged usage list for a caller identified by the accesstoken header. The token is
 * resolved to a user first, and the query runs only if that succeeds, but the user is not
 * otherwise passed to the query.
 */
package com.calvizo.rpa.controller;

import com.calvizo.common.ResultStatus;
import com.calvizo.common.ResultVo;
import com.calvizo.common.base.controller.PageController;
import com.calvizo.common.base.query.PageResult;
import com.calvizo.rpa.model.vo.UsedConditionVo;
import com.calvizo.rpa.service.LicOptLogService;
import com.calvizo.sauth.model.vo.UserDetailsVo;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * @Description 使用情况
 */
@Api(tags = {"使用情况"})
@RestController
@RequestMapping(value = "/${apiprefix-rpa}/usedcondition")
public class UsedConditionController extends PageController {

    // Supplies the paged usage rows as maps, so the columns are whatever the service returns.
    @Autowired
    private LicOptLogService licOpgLogService;

    @PostMapping("/list")
    @ApiOperation(value = "使用情况列表", notes = "使用情况列表")
    public ResultVo<PageResult<?>> getUsedConditionList(@RequestHeader("accesstoken") String accessToken,
                                                        UsedConditionVo usedConditionVo) {
        try {
            // A token that resolves to no user stops the request with TOKEN_NOT_EXITS before any
            // query runs.
            UserDetailsVo userVo = findUserInToken(accessToken);
            if (null == userVo) {
                return ResultVo.error(ResultStatus.TOKEN_NOT_EXITS);
            }

            // The filter object is bound from request parameters, not from a body.
            PageResult<Map<String, Object>> result = licOpgLogService.getUsedConditionList(usedConditionVo);
            return ResultVo.ok(result);
        } catch (Exception e) {
            return ResultVo.error();
        }
    }
}
