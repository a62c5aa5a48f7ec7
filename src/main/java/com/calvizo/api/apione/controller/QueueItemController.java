/*
 * Exposes list, add, pop, delete and update operations on queue items for an authenticated agent.
 * Each handler takes the organisation, agent and user context from the token attribute and passes
 * it, with the request data, to QueueItemService. Delete and update return the service's ResultVo
 * directly, while the others wrap the service output in ResultVo.ok.
 */
package com.calvizo.api.apione.controller;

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

import java.util.Map;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.validator.constraints.Length;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestAttribute;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/${apiprefix-pyapi}/queue/item")
@Validated
public class QueueItemController {

    @Autowired
    private QueueItemService queueItemService;

    /**
     * 查询队列项
     */
    @GetMapping
    public ResultVo<PageResult<QueueItem>> listQueueItem(@RequestAttribute
                                                                ApiOAuthSecurityHandler.TokenAuthenticateVo tokenAuthenticate,
                                              @Valid QueueItemQuery query) {
        String agentNo=tokenAuthenticate.getAgentNo();
        // A status of exactly "succ" is replaced with the code of ItemQueueStatus.SUCC before
        // querying; any other status value passes through untouched.
        if(StringUtils.isNotBlank(query.getStatus()) && "succ".equals(query.getStatus())){
            query.setStatus(ItemQueueStatus.SUCC.getCode());
        }
        // Results are scoped to the token's organisation and agent number; unlike pop, there is no
        // fallback to an agent number supplied in the request.
        return ResultVo.ok(queueItemService.listQueueItem(query, tokenAuthenticate.getOrgCode(),agentNo));
    }

    /**
     * 添加队列项
     */
    @PostMapping
    public ResultVo<?> addQueueItem(@RequestAttribute
                                   ApiOAuthSecurityHandler.TokenAuthenticateVo tokenAuthenticate,
                                    @Valid @RequestBody AddQueueItem queueItem) {
            // The whole token is handed over so the service can pick the identity fields it needs.
            queueItemService.addQueueItem(queueItem,tokenAuthenticate);
            return ResultVo.ok();
    }

    /**
     * 弹出队列项
     */
    @GetMapping("/pop")
    public ResultVo<Map<String,Object>> popQueueItem(@RequestAttribute
                                                          ApiOAuthSecurityHandler.TokenAuthenticateVo tokenAuthenticate,
                                          @Valid @NotBlank(message = "{queueItem.queueName.notBlank}") @Length(min = 2, max = 64, message = "{queueItem.queueName.length}") String queueName,BaseApiVo baseApi) {
        String agentNo=tokenAuthenticate.getAgentNo();
        String agentType=tokenAuthenticate.getAgentType();
        // When the token carries no agent number, the one sent in the request is used instead. For
        // example, a blank token agent and a request agentNo of A7 give A7.
        if(StringUtils.isBlank(agentNo)){
            agentNo=baseApi.getAgentNo();
        }
        // The service's map is wrapped unchanged in an ok result.
        Map<String,Object> map=queueItemService.popQueueItem(queueName,tokenAuthenticate.getOrgCode(),baseApi,agentNo,agentType);
        return ResultVo.ok(map);
    }

    /**
     * 删除队列项
     */
    @DeleteMapping
    public ResultVo<Object> deleteQueueItem(@RequestAttribute
                                                ApiOAuthSecurityHandler.TokenAuthenticateVo tokenAuthenticate,@RequestBody DeleteQueueItemVo deleteQueueItemVo) {
        String agentNo=tokenAuthenticate.getAgentNo();
        String agentType=tokenAuthenticate.getAgentType();

        return queueItemService.deleteQueueItem(deleteQueueItemVo, tokenAuthenticate.getOrgCode(),agentNo,agentType);
    }

    /**
     * 更新队列项
     */
    @PutMapping
    public ResultVo<Object> updateQueueItem(@RequestAttribute
                                                ApiOAuthSecurityHandler.TokenAuthenticateVo tokenAuthenticate,@RequestBody UpdateQueueItemVo updateQueueItemVo) {
        return queueItemService.updateQueueItem(updateQueueItemVo, tokenAuthenticate);
    }

}
