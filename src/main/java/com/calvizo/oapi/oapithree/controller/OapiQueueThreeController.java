/*
 * Exposes a REST API for work queues: listing, creating, deleting and clearing queues, and
 * pushing, popping, editing, deleting and listing queue items. Most endpoints only check or
 * reshape request fields and hand off to OapiQueueService. Deleting and clearing also remove the
 * queue's item documents from the tenant's Elasticsearch indices, deleting again until a query
 * finds no hits. Creating a queue fills in defaults, validates the request, checks that the
 * organisation exists and that the name is unique, and turns the robot list into the stored
 * robotsNo and agentAlias strings before saving. Every endpoint receives the token authentication
 * object as a request attribute, though none of them reads it.
 */
package com.calvizo.oapi.oapithree.controller;

import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.calvizo.api.apione.model.QueueItem;
import com.calvizo.api.apione.model.vo.DeleteQueueItemVo;
import com.calvizo.api.apione.model.vo.UpdateQueueVo;
import com.calvizo.common.ResultStatus;
import com.calvizo.common.ResultVo;
import com.calvizo.common.base.query.PageResult;
import com.calvizo.common.elastic.Elastic;
import com.calvizo.common.elastic.ElasticQuery;
import com.calvizo.common.elastic.ElasticResult;
import com.calvizo.common.elastic.ElasticService;
import com.calvizo.common.interceptor.security.ApiOAuthSecurityHandler;
import com.calvizo.common.util.DateUtils;
import com.calvizo.common.validator.ValidatorUtils;
import com.calvizo.common.validator.group.AddGroup;
import com.calvizo.oapi.oapione.model.OapiQueue;
import com.calvizo.oapi.oapione.model.OapiRobot;
import com.calvizo.oapi.oapione.model.QueueItemVo;
import com.calvizo.oapi.oapione.model.vo.OapiQueueAddVo;
import com.calvizo.oapi.oapione.model.vo.OapiQueueItemQueryVo;
import com.calvizo.oapi.oapione.model.vo.OapiQueueVo;
import com.calvizo.oapi.oapione.model.vo.QueueDeleteVo;
import com.calvizo.oapi.oapione.service.OapiQueueService;
import com.calvizo.oapi.oapithree.model.OapiQueueDelDto;
import com.calvizo.oapi.oapithree.service.OapiRobotThreeService;
import com.calvizo.rpa.enums.RobotRange;
import com.calvizo.sauth.service.OrgDefService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.validation.Valid;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestAttribute;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * All routes sit under /${apiprefix-oapi-v3}/queue, with the prefix resolved from configuration
 * when the mapping is registered.
 */
@RestController
@Api(tags = "第三方任务数据")
@RequestMapping("/${apiprefix-oapi-v3}/queue")
public class OapiQueueThreeController {

    private Log logger = LogFactory.get(getClass());

    @Autowired
    private OapiQueueService oapiQueueService;

    /**
     * Used only by addQueue, to look up robots by agent number when an explicit robot list is
     * given.
     */
    @Autowired
    private OapiRobotThreeService oapiRobotService;

    /**
     * Used by the delete and clear endpoints to purge item documents and data-access records from
     * the tenant-scoped Elasticsearch indices.
     */
    @Autowired
    private ElasticService elasticService;

    /**
     * addQueue treats a null result from getOrgList as an unknown organisation code.
     */
    @Autowired
    private OrgDefService orgDefService;
    @Autowired
    private RedisTemplate<String, Object> redisTemplate;


    /**
     * All three query parameters are required, so Spring rejects the request before this runs if
     * one is missing; the page values go to the service unchanged, with no bounds check here.
     */
    @GetMapping(value = "")
    @ApiOperation(value = "空间列表", notes = "空间列表")
    public ResultVo<PageResult<OapiQueue>> assetList(@RequestAttribute ApiOAuthSecurityHandler.TokenAuthenticateVo tokenAuthenticate,
                                                     @ApiParam(name = "queueName", value = "空间名", required = true) @RequestParam String queueName,
                                                     @ApiParam(name = "page", value = "当前页", required = true) @RequestParam Integer page,
                                                     @ApiParam(name = "size", value = "每页数量", required = true) @RequestParam Integer size){

        OapiQueueVo queueVo = new OapiQueueVo();
        queueVo.setPage(page);
        queueVo.setSize(size);
        queueVo.setQueueName(queueName);
        PageResult<OapiQueue> queueList = oapiQueueService.getQueueList(queueVo);

        return ResultVo.ok(queueList);
    }


    /**
     * Removes the database row first and then purges Elasticsearch, so a failure during the purge
     * leaves the row gone but some documents behind.
     */
    @PostMapping(value = "del")
    @ApiOperation(value = "删除空间", notes = "删除空间")
    public ResultVo<String> deleteQueue(@RequestAttribute ApiOAuthSecurityHandler.TokenAuthenticateVo tokenAuthenticate, @RequestBody OapiQueueDelDto oapiQueueDelDto) {
        Long queueId = oapiQueueDelDto.getQueueId();
        String queueName = oapiQueueDelDto.getQueueName();
        OapiQueueVo queueVo = new OapiQueueVo();
        queueVo.setQueueId(queueId);
        queueVo.setQueueName(queueName);

        // A code of 0 means the queue was found and may be removed, and the result payload then
        // holds the OapiQueue that is cast below; any other code goes back to the caller
        // unchanged.
        ResultVo result = oapiQueueService.validationDeleteOrempty(queueVo); //校验删除时的异常情况
        if (result.getCode() != 0) {
            return result;
        }

        OapiQueue queue = (OapiQueue) result.getResult();

        oapiQueueService.removeById(queue.getId());

        // Matches item documents by queue_name rather than id, in pages of 5000, so each delete
        // call may cover only part of a large queue.
        ElasticQuery queryES = ElasticQuery.ElasticQueryBuilder.newBuilder()
                .index(Elastic.ESKeyItems.QUEUE_ITEM_INDEX.getTenantKey())
                .match(Elastic.Query.must, "queue_name", queue.getQueueName())
                .page(new ElasticQuery.ElasticPage(1, 5000))
                .build();
        // Queries before each delete and stops only when the total reaches zero, so a queue with
        // no items skips the delete call entirely.
        while (elasticService.query(queryES).getTotal() > 0) {
            elasticService.delete(queryES);
        }

        // Data-access records are tied to the queue by its id together with data_module "queue",
        // so records for other modules that share the same id are left alone.
        ElasticQuery queryAccess = ElasticQuery.ElasticQueryBuilder.newBuilder()
                .index(Elastic.ESKeyItems.DATA_ACCESS_INDEX.getTenantKey())
                .term(Elastic.Query.must, "id", queue.getId())
                .term(Elastic.Query.must, "data_module", "queue")
                .page(new ElasticQuery.ElasticPage(1, 5000))
                .build();
        while (elasticService.query(queryAccess).getTotal() > 0) {
            elasticService.delete(queryAccess);
        }

        return ResultVo.ok();
    }

    /**
     * Runs the same checks as deleteQueue but keeps the queue row and its access records; only the
     * item documents are removed.
     */
    @PostMapping(value = "/clear")
    @ApiOperation(value = "清空空间", notes = "清空空间")
    public ResultVo<String> emptyQueue(@RequestAttribute ApiOAuthSecurityHandler.TokenAuthenticateVo tokenAuthenticate, @RequestBody OapiQueueDelDto oapiQueueDelDto) {
        Long queueId = oapiQueueDelDto.getQueueId();
        String queueName = oapiQueueDelDto.getQueueName();
        OapiQueueVo queueVo = new OapiQueueVo();
        queueVo.setQueueId(queueId);
        queueVo.setQueueName(queueName);

        ResultVo result = oapiQueueService.validationDeleteOrempty(queueVo); //校验删除时的异常情况
        if (result.getCode() != 0) {
            return result;
        }

        OapiQueue queue = (OapiQueue) result.getResult();

        ElasticQuery queryES = ElasticQuery.ElasticQueryBuilder.newBuilder()
                .index(Elastic.ESKeyItems.QUEUE_ITEM_INDEX.getTenantKey())
                .match(Elastic.Query.must, "queue_name", queue.getQueueName())
                .page(new ElasticQuery.ElasticPage(1, 5000))
                .build();
        deleteAQueue(queue);

        return ResultVo.ok();
    }


    /**
     * Deletes first and then re-queries, calling itself again while hits remain, so each extra
     * round adds one level of recursion; a queue whose items number at most one page finishes
     * after one delete and one query.
     */
    private void deleteAQueue(OapiQueue queue) {
        ElasticQuery queryES = ElasticQuery.ElasticQueryBuilder.newBuilder()
                .index(Elastic.ESKeyItems.QUEUE_ITEM_INDEX.getTenantKey())
                .match(Elastic.Query.must, "queue_name", queue.getQueueName())
                .page(new ElasticQuery.ElasticPage(1, 5000))
                .build();
        elasticService.delete(queryES);

        ElasticResult data = elasticService.query(queryES);
        long total = data.getTotal();
        if (total > 0) {
            //delete again
            deleteAQueue(queue);
        }
    }

    @PostMapping(value = "add")
    @ApiOperation(value = "新增空间", notes = "新增空间")
    public ResultVo<String> addQueue(@RequestAttribute ApiOAuthSecurityHandler.TokenAuthenticateVo tokenAuthenticate, @RequestBody OapiQueueAddVo queue) {
        OapiQueue oapiQueue = new OapiQueue();
        // Defaults are written into the request object before validation, so the AddGroup
        // constraints see 500 max items, 0 retries and a timeout of 0 instead of nulls.
        if (null == queue.getQueueMaxItems()) {
            queue.setQueueMaxItems(500L);
        }
        if (null == queue.getFailTryTimes()) {
            queue.setFailTryTimes(0);
        }
        if (null == queue.getTimeOut()) {
            queue.setTimeOut(0L);
        }
        ResultVo result = ValidatorUtils.validateEntityResult(queue, AddGroup.class);
        if(result.getCode() != 0){
            return result;
        }

        if (null == orgDefService.getOrgList(queue.getOrgCode())) {
            return ResultVo.error(ResultStatus.ORG_NOT_EXITS);
        }

        // Both ends are inclusive: a 2-character or 64-character name passes, and a 1-character
        // name also gets QUEUE_IS_LONG.
        int length = queue.getQueueName().length();
        if (length < 2 || length > 64) {
            return ResultVo.error(ResultStatus.QUEUE_IS_LONG);
        }

        // The name must match no existing row exactly; this check runs after the organisation and
        // length checks, so those errors take precedence.
        QueryWrapper<OapiQueue> query = new QueryWrapper<>();
        query.eq("QUEUE_NAME", queue.getQueueName());
        if(oapiQueueService.getOne(query) != null){
            return ResultVo.error(ResultStatus.QUEUE_NAME_EXITS);
        }

        String robotsNo = queue.getRobotsNo();
        // A missing or blank robot list makes the queue open to the department, with the DEPTALL
        // code stored in both robotsNo and agentAlias.
        if (StringUtils.isBlank(robotsNo)) {
            oapiQueue.setRobotsNo(RobotRange.DEPTALL.getCode());
            oapiQueue.setAgentAlias(RobotRange.DEPTALL.getCode());
        } else {
            robotsNo = robotsNo.trim();
            // The ALL and DEPTALL codes are recognised only when the whole trimmed value equals
            // them, not when they appear inside a comma-separated list.
            if (RobotRange.ALL.getCode().equals(robotsNo)) {
                oapiQueue.setRobotsNo(RobotRange.ALL.getCode());
                oapiQueue.setAgentAlias(RobotRange.ALL.getCode());
            } else if (RobotRange.DEPTALL.getCode().equals(robotsNo)) {
                oapiQueue.setRobotsNo(RobotRange.DEPTALL.getCode());
                oapiQueue.setAgentAlias(RobotRange.DEPTALL.getCode());
            } else {
                // noCacheList drops repeated agent numbers after trimming, so each one is encoded
                // and looked up only once.
                List<String> noCacheList = new ArrayList<>();
                String[] agentNoArr = robotsNo.split(",");
                StringBuilder rNoStr = new StringBuilder();
                StringBuilder stb = new StringBuilder();
                for (String agentNo : agentNoArr) {
                    if (StringUtils.isBlank(agentNo)) {
                        continue;
                    }
                    agentNo = agentNo.trim();
                    if (noCacheList.contains(agentNo)) {
                        continue;
                    }
                    noCacheList.add(agentNo);
                    // Each agent number is wrapped as -no-, so " a, b ,a" builds "-a-,-b-," and is
                    // stored as "-a-,-b-" once the trailing comma is cut off.
                    rNoStr.append("-");
                    rNoStr.append(agentNo);
                    rNoStr.append("-,");

                    QueryWrapper<OapiRobot> agentQueryWrapper = new QueryWrapper<>();
                    agentQueryWrapper.eq("AGENT_NO", agentNo);
                    // Robots of type studio are excluded, so an agent number that only matches a
                    // studio robot adds nothing to the alias list.
                    agentQueryWrapper.notIn("AGENT_TYPE",new Object[]{"studio"});
                    List<OapiRobot> agentList = oapiRobotService.list(agentQueryWrapper);

                    if (null != agentList && !agentList.isEmpty()) {
                        String agentAlias = null;
                        // Every non-blank alias of every matching robot is appended with a comma;
                        // an agent number with no matching robot still stays in robotsNo.
                        for (OapiRobot agent : agentList) {
                            agentAlias = agent.getAgentAlias();
                            if (StringUtils.isNotBlank(agentAlias)) {
                                stb.append(agentAlias);
                                stb.append(",");
                            }
                        }
                    }
                }

                // rNoStr is empty only when every comma-separated entry is blank, for example
                // ",,", because entries are appended before the robot lookup; unmatched numbers do
                // not trigger this error.
                if (rNoStr.length() == 0) {
                    return ResultVo.error(ResultStatus.ASSET_AGENT_NOT_EXITS);
                } else {
                    if (stb.length() == 0) {
                        // When no matched robot has a non-blank alias, an empty string is stored
                        // rather than null.
                        oapiQueue.setAgentAlias("");
                    } else {
                        oapiQueue.setAgentAlias(stb.substring(0, stb.length() - 1));
                    }
                    oapiQueue.setRobotsNo(rNoStr.substring(0, rNoStr.length() - 1));
                }
            }
        }

        // One timestamp is used for both fields, so a new queue starts with identical create and
        // modify times.
        java.sql.Timestamp now = Timestamp.valueOf(DateUtils.full());
        oapiQueue.setCreateTime(now);
        oapiQueue.setModifyTime(now);
        oapiQueue.setQueueName(queue.getQueueName());
        oapiQueue.setQueueMaxItems(queue.getQueueMaxItems());
        oapiQueue.setFailTryTimes(queue.getFailTryTimes());
        oapiQueue.setQueueDesc(queue.getQueueDesc());
        oapiQueue.setTimeOut(queue.getTimeOut());
        oapiQueue.setOrgCode(queue.getOrgCode());

        oapiQueueService.save(oapiQueue);
        return ResultVo.ok();
    }

    @GetMapping(value = "item/pop")
    @ApiOperation(value = "POP任务数据队列项", notes = "POP任务数据队列项")
    public ResultVo<?> popQueueItem(@RequestAttribute ApiOAuthSecurityHandler.TokenAuthenticateVo tokenAuthenticate,
                                    @ApiParam(name = "queueName", value = "空间名", required = true) @RequestParam(name = "queueName") String queueName) {
        // Only a blank name is rejected here; what is popped, and what the map holds when the
        // queue is empty or unknown, is decided by popQueueItem in the service.
        if (StringUtils.isBlank(queueName)) {
            return ResultVo.error(ResultStatus.QUEUE_NAME_NOT_NULL);
        }
        Map<String, Object> map = oapiQueueService.popQueueItem(queueName);
        return ResultVo.ok(map);
    }

    @PostMapping(value = "addItem")
    @ApiOperation(value = "新增任务数据队列项", notes = "新增任务数据队列项")
    public ResultVo<QueueItem> addQueueItem(@RequestAttribute ApiOAuthSecurityHandler.TokenAuthenticateVo tokenAuthenticate,
                                            @Valid @RequestBody QueueItemVo item
                                            ) {
        // keys, when present, must be a JSON array whose elements each carry non-null "key" and
        // "value"; [{"key":"a","value":1}] passes, while [{"key":"a"}] or a string that is not
        // valid JSON returns KEYS_IS_NOT_CORRECT_FORMAT.
        if (StringUtils.isNotBlank(item.getKeys())) {
            String keys = item.getKeys();
            try {
                JSONArray arry = JSONArray.parseArray(keys);

                for (int i = 0; i < arry.size(); i++) {
                    JSONObject obj = arry.getJSONObject(i);
                    if (obj.get("key") == null || obj.get("value") == null) {
                        return ResultVo.error(ResultStatus.KEYS_IS_NOT_CORRECT_FORMAT);
                    }
                }
            } catch (Exception e) {
                return ResultVo.error(ResultStatus.KEYS_IS_NOT_CORRECT_FORMAT);
            }
        }

        // The item goes to the service as received; the parsed array is used only for the check
        // above.
        oapiQueueService.addQueueItem(item);

        return ResultVo.ok();
    }

    @PostMapping(value = "delItem")
    @ResponseBody
    @ApiOperation(value = "删除任务数据队列项", notes = "删除任务数据队列项")
    public ResultVo<Object> deleteQueueItem(@RequestAttribute ApiOAuthSecurityHandler.TokenAuthenticateVo tokenAuthenticate, @RequestBody QueueDeleteVo deleteVo) {

        // Uses isEmpty rather than isBlank, so a name made only of whitespace gets past this check
        // and reaches the service.
        if (StringUtils.isEmpty(deleteVo.getQueueName())) {
            return ResultVo.error(ResultStatus.QUEUE_NAME_NOT_NULL);
        }
        // A null items field is rejected, but an empty one is passed through to the service.
        if (deleteVo.getItems() == null) {
            return ResultVo.error(ResultStatus.QUEUE_ITEMS_IS_NULL);
        }

        DeleteQueueItemVo deleteQueueItemVo = new DeleteQueueItemVo();
        deleteQueueItemVo.setQueueName(deleteVo.getQueueName());
        deleteQueueItemVo.setItems(deleteVo.getItems());

        // The service's ResultVo is returned as-is, so its code and message reach the caller
        // unchanged.
        return oapiQueueService.deleteQueueItem(deleteQueueItemVo);
    }

    @PostMapping(value = "editItem")
    @ResponseBody
    @ApiOperation(value = "更新任务数据队列项", notes = "更新任务数据队列项")
    public ResultVo<String> updateQueueItem(@RequestAttribute ApiOAuthSecurityHandler.TokenAuthenticateVo tokenAuthenticate, @RequestBody UpdateQueueVo updateQueueVo) {
        // No checks are made here; all validation of the update is left to the service.
        return oapiQueueService.updateQueueItem(updateQueueVo);
    }

    @GetMapping(value = "item")
    @ApiOperation(value = "获取任务数据队列项列表", notes = "获取任务数据队列项列表")
    public ResultVo<PageResult<QueueItem>> listQueueItem(@RequestAttribute ApiOAuthSecurityHandler.TokenAuthenticateVo tokenAuthenticate, OapiQueueItemQueryVo query) {
        // A blank name gets QUEUE_NOT_EXIST rather than QUEUE_NAME_NOT_NULL, unlike the pop and
        // delete endpoints.
        if (StringUtils.isBlank(query.getQueueName())) {
            return ResultVo.error(ResultStatus.QUEUE_NOT_EXIST);
        }
        return ResultVo.ok(oapiQueueService.listQueueItem(query));
    }
}
