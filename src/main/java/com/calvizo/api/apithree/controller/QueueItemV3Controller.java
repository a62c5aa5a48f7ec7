/*
 * Exposes the endpoints for task queue items: paged listing, adding, popping the next item from a
 * named queue, deleting and updating. Each endpoint takes identity fields such as the organisation
 * code, agent number and agent type from the TokenAuthenticateVo request attribute and delegates
 * to QueueItemService. Delete and update return the service's ResultVo directly, while the others
 * wrap the service result in ResultVo.ok. @Validated on the class turns on the constraint
 * annotations on the pop endpoint's plain queueName parameter.
 */
package com.calvizo.api.apithree.controller;

import com.calvizo.api.apione.model.QueueItem;
import com.calvizo.api.apione.model.vo.AddQueueItem;
import com.calvizo.api.apione.model.vo.BaseApiVo;
import com.calvizo.api.apione.model.vo.DeleteQueueItemVo;
import com.calvizo.api.apione.model.vo.QueueItemQuery;
import com.calvizo.api.apione.model.vo.UpdateQueueItemVo;
import com.calvizo.api.apione.service.QueueItemService;
import com.calvizo.common.ResultVo;
import com.calvizo.common.base.query.PageResult;
import com.calvizo.common.interceptor.security.ApiOAuthSecurityHandler;
import com.calvizo.rpa.enums.ItemQueueStatus;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.Map;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.validator.constraints.Length;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestAttribute;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 *  任务数据项相关接口
 *
 **/
@Api(tags = "任务数据项相关接口")
@RestController
@RequestMapping("/${apiprefix-pyapi-v3}/queue/item")
@Validated
public class QueueItemV3Controller {
    @Autowired
    private QueueItemService queueItemService;

    @GetMapping
    @ApiOperation(value = "任务数据项列表", notes = "任务数据项列表")
    public ResultVo<PageResult<QueueItem>> listQueueItem(
            @RequestAttribute ApiOAuthSecurityHandler.TokenAuthenticateVo tokenAuthenticate,
            @Valid QueueItemQuery query) {
        String agentNo = tokenAuthenticate.getAgentNo();
        // A status of exactly "succ" is replaced by ItemQueueStatus.SUCC's code before the query
        // runs, and any other value, blank included, is passed through unchanged.
        if(StringUtils.isNotBlank(query.getStatus()) && "succ".equals(query.getStatus())){
            query.setStatus(ItemQueueStatus.SUCC.getCode());
        }

        // The listing is limited by the token's organisation code and agent number, not by values
        // the client puts in the query.
        return ResultVo.ok(queueItemService.listQueueItem(query, tokenAuthenticate.getOrgCode(), agentNo));
    }


    @PostMapping
    @ApiOperation(value = "新增任务数据项", notes = "新增任务数据项")
    public ResultVo<?> addQueueItem(@RequestAttribute ApiOAuthSecurityHandler.TokenAuthenticateVo tokenAuthenticate,
                                     @Valid @RequestBody AddQueueItem queueItem) {
        // Unlike the other endpoints, this one hands the whole token to the service instead of
        // selected fields.
        queueItemService.addQueueItem(queueItem, tokenAuthenticate);
        return ResultVo.ok();
    }

    @GetMapping("/pop")
    @ApiOperation(value = "POP任务数据队列项", notes = "POP任务数据队列项")
    public ResultVo<Map<String,Object>> popQueueItem(
            @RequestAttribute ApiOAuthSecurityHandler.TokenAuthenticateVo tokenAuthenticate,
            @ApiParam(value = "队列名", required = true)
            @Valid @NotBlank(message = "{queueItem.queueName.notBlank}")
            @Length(min = 2, max = 64, message = "{queueItem.queueName.length}")
            @RequestParam String queueName,
            BaseApiVo baseApi){
        // Method validation has already required a non-blank queue name of 2 to 64 characters, and
        // the agent number falls back to the request's BaseApiVo only when the token has none.
        String agentNo = tokenAuthenticate.getAgentNo();
        if(StringUtils.isBlank(agentNo)){
            agentNo = baseApi.getAgentNo();
        }
        String agentType = tokenAuthenticate.getAgentType();
        // The service gets both the resolved agent number and the whole BaseApiVo, and the popped
        // item is returned as the map the service builds.
        Map<String,Object> map = queueItemService.popQueueItem(queueName, tokenAuthenticate.getOrgCode(),
                baseApi, agentNo, agentType);
        return ResultVo.ok(map);
    }


    @PostMapping("/del")
    @ApiOperation(value = "删除任务数据队列项", notes = "删除任务数据队列项")
    public  ResultVo<Object> deleteQueueItem(@RequestAttribute ApiOAuthSecurityHandler.TokenAuthenticateVo tokenAuthenticate,
                                             @RequestBody DeleteQueueItemVo deleteQueueItemVo){
        String agentNo = tokenAuthenticate.getAgentNo();
        String agentType = tokenAuthenticate.getAgentType();
        // The service builds the whole response, so it decides the success or failure codes, and
        // without @Valid the request body gets no bean validation here.
        return queueItemService.deleteQueueItem(deleteQueueItemVo, tokenAuthenticate.getOrgCode(), agentNo, agentType);
    }

    @PostMapping("/edit")
    @ApiOperation(value = "更新任务数据队列项", notes = "更新任务数据队列项")
    public  ResultVo<Object> updateQueueItem(@RequestAttribute ApiOAuthSecurityHandler.TokenAuthenticateVo tokenAuthenticate,
                                             @RequestBody UpdateQueueItemVo updateQueueItemVo){
        // As with delete, the body is not validated at this layer and the service's ResultVo is
        // returned unchanged.
        return queueItemService.updateQueueItem(updateQueueItemVo, tokenAuthenticate);
    }

}
