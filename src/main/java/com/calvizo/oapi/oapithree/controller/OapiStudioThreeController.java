/*
 * Exposes a third-party studio API under a configurable v3 path prefix: a paged studio listing, an
 * alias edit and a licence unbind for studio agents. Each handler receives the token
 * authentication object as a request attribute but never reads it. Listing and editing copy
 * request fields into an OapiStudioVo and hand it to OapiStudioService. Unbinding first resolves
 * every id to a studio agent through CdaAgentService and only then calls LicenseService, so an
 * unknown id stops the request before anything is unbound.
 */
package com.calvizo.oapi.oapithree.controller;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.calvizo.common.ResultStatus;
import com.calvizo.common.ResultVo;
import com.calvizo.common.base.query.PageResult;
import com.calvizo.common.exception.ISearchException;
import com.calvizo.common.interceptor.security.ApiOAuthSecurityHandler;
import com.calvizo.oapi.oapione.model.OapiRobot;
import com.calvizo.oapi.oapione.model.vo.OapiPage;
import com.calvizo.oapi.oapione.model.vo.OapiStudioVo;
import com.calvizo.oapi.oapione.service.OapiStudioService;
import com.calvizo.oapi.oapithree.model.OapiIdsDelDto;
import com.calvizo.oapi.oapithree.model.OapiStudioDelDto;
import com.calvizo.rpa.model.CdaAgent;
import com.calvizo.rpa.service.CdaAgentService;
import com.calvizo.sys.service.LicenseService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestAttribute;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@Api(tags = "第三方设计器接口")
@RequestMapping("/${apiprefix-oapi-v3}/studio")
public class OapiStudioThreeController {

    @Autowired
    private OapiStudioService oapiStudioService;

    @Autowired
    private LicenseService licenseService;

    @Autowired
    private CdaAgentService cdaAgentService;

    @GetMapping("")
    @ApiOperation(value = "设计器列表", notes = "设计器列表")
    public ResultVo<PageResult<OapiRobot>> getStudioList(@RequestAttribute ApiOAuthSecurityHandler.TokenAuthenticateVo tokenAuthenticate, OapiPage page) {
        OapiStudioVo studioVo = new OapiStudioVo();
        // Only page and size are copied, so every other filter on the value object stays unset
        // when the service runs.
        studioVo.setPage(page.getPage());
        studioVo.setSize(page.getSize());
        PageResult<OapiRobot> result = oapiStudioService.getStudioList(studioVo);
        return ResultVo.ok(result);
    }

    @PostMapping("/edit")
    @ApiOperation(value = "修改设计器", notes = "修改设计器")
    public ResultVo<String> editStudio(@RequestAttribute ApiOAuthSecurityHandler.TokenAuthenticateVo tokenAuthenticate,@RequestBody OapiStudioDelDto oapiStudioDelDto) {
        Long id = oapiStudioDelDto.getId();
        String studioAlias = oapiStudioDelDto.getStudioAlias();
        OapiStudioVo studioVo = new OapiStudioVo();
        studioVo.setId(id);
        studioVo.setStudioAlias(studioAlias);
        // A null id returns STUDIO_ID_IS_NULL without calling the service. The alias is not
        // checked and may reach the service as null.
        if(studioVo.getId() == null){
            return ResultVo.error(ResultStatus.STUDIO_ID_IS_NULL);
        }
        oapiStudioService.editStudio(studioVo);
        return ResultVo.ok();
    }

    @PostMapping("/unbind")
    @ApiOperation(value = "解绑设计器", notes = "解绑设计器")
    public ResultVo<?> unbindRobot(@RequestAttribute ApiOAuthSecurityHandler.TokenAuthenticateVo tokenAuthenticate,@RequestBody OapiIdsDelDto oapiIdsDelDto) {
        String ids = oapiIdsDelDto.getIds();
        // isBlank rejects null, empty and whitespace-only input alike with NULL_PARAM.
        if(StringUtils.isBlank(ids)){
            return ResultVo.error(ResultStatus.NULL_PARAM);
        }
        List<CdaAgent> agentList = queryAgentByIds(ids);
        // The flag and the "license" string are passed through unchanged, and the agent list is
        // already fully resolved here.
        licenseService.unbind(agentList, true, "license");
        return ResultVo.ok();
    }

    // Resolves comma-separated ids to studio agents; fails if any id is not a studio
    private List<CdaAgent> queryAgentByIds(String ids){
        // Pieces are not trimmed, so "3,7" parses but "3, 7" makes parseLong throw on " 7". A
        // duplicate id such as "3,3" adds the same agent twice.
        String[] arrIds = ids.split(",");
        List<CdaAgent> agentList = new ArrayList<>();
        for (String id : arrIds) {
            Long agentId = Long.parseLong(id);
            QueryWrapper<CdaAgent> queryWrapper = new QueryWrapper<>();
            queryWrapper.eq("ID",agentId);
            // Both conditions must match, so an existing agent of another type counts as missing.
            queryWrapper.eq("AGENT_TYPE", "studio");
            // The raw clause is appended to the SQL so that getOne sees at most one row.
            queryWrapper.last("Limit 1");
            CdaAgent cdaAgent = cdaAgentService.getOne(queryWrapper);
            if(cdaAgent == null){
                // Throwing here discards the agents collected so far, so the unbind call is never
                // reached.
                throw new ISearchException(ResultStatus.STUDIO_NOT_EXIST);
            }
            if (null != cdaAgent) {
                agentList.add(cdaAgent);
            }
        }
        return agentList;
    }



}
