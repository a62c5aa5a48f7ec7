/*
 * REST handlers for an external API that manages queues (called spaces in the UI strings) and
 * their task data items. Queue definitions live in a database table reached through
 * OapiQueueService; queue items and data-access records live in tenant-specific Elasticsearch
 * indices, which the delete and clear handlers purge in batches by queue name. Queue creation
 * validates and normalises its input here: defaults, organisation existence, name length and
 * uniqueness, and the robot range. Item pop, add, delete, update and list are mostly handed to the
 * service after light parameter checks.
 */
package com.calvizo.oapi.oapione.controller;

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
import com.calvizo.common.elastic.Elastic.ESKeyItems;
import com.calvizo.common.elastic.ElasticQuery;
import com.calvizo.common.elastic.ElasticQuery.ElasticPage;
import com.calvizo.common.elastic.ElasticResult;
import com.calvizo.common.elastic.ElasticService;
import com.calvizo.common.interceptor.security.ApiOAuthSecurityHandler.TokenAuthenticateVo;
import com.calvizo.common.util.DateUtils;
import com.calvizo.common.util.ISearchUtils;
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
import com.calvizo.oapi.oapione.service.OapiRobotService;
import com.calvizo.rpa.enums.RobotRange;
import com.calvizo.sauth.service.OrgDefService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.validation.Valid;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestAttribute;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * 外部队列API
 */
@RestController
@Api(tags = "第三方任务数据")
@RequestMapping("/${apiprefix-oapi}/queue")
public class OapiQueueController {
    private Log logger = LogFactory.get(this.getClass());
    @Autowired
    private OapiQueueService oapiQueueService;
    @Autowired
    private OapiRobotService oapiRobotService;
    /**
     * Used directly by the delete and clear handlers to query and delete Elasticsearch documents
     * keyed by queue_name.
     */
    @Autowired
    private ElasticService elasticService;
    /**
     * Used only by addQueue to confirm that the requested organisation code exists.
     */
    @Autowired
    private OrgDefService orgDefService;
    @Autowired
    private RedisTemplate<String, Object> redisTemplate;

    /**
     * 列表
     * 
     * @param queueName
     * @param page
     * @param size
     */
    @GetMapping("")
    @ApiOperation(value = "空间列表", notes = "空间列表")
    public ResultVo<PageResult<OapiQueue>> assetList(@RequestAttribute TokenAuthenticateVo tokenAuthenticate,
            @ApiParam(name = "queueName", value = "空间名") @RequestParam(required = false) String queueName,
            @ApiParam(name = "page", value = "当前页", required = true) @RequestParam Integer page,
            @ApiParam(name = "size", value = "每页数量", required = true) @RequestParam Integer size) {
        // page and size are required request parameters and queueName is optional; they are passed
        // unchanged to the service, which does the filtering and paging.
        OapiQueueVo queueVo = new OapiQueueVo();
        queueVo.setPage(page);
        queueVo.setSize(size);
        queueVo.setQueueName(queueName);
        PageResult<OapiQueue> queueList = this.oapiQueueService.getQueueList(queueVo);
        return ResultVo.ok(queueList);
    }

    /**
     * 删除空间
     * 
     * @param queueId
     * @param queueName
     */
    @DeleteMapping("")
    @ApiOperation(value = "删除空间", notes = "删除空间")
    public ResultVo<String> deleteQueue(@RequestAttribute TokenAuthenticateVo tokenAuthenticate,
            @ApiParam(name = "queueId", value = "空间id") @RequestParam(required = false) Long queueId,
            @ApiParam(name = "queueName", value = "空间名") @RequestParam(required = false) String queueName) {
        OapiQueueVo queueVo = new OapiQueueVo();
        queueVo.setQueueId(queueId);
        queueVo.setQueueName(queueName);
        // Both identifiers are optional, so resolving the queue is left to the service. A non-zero
        // code is sent back to the caller unchanged. A zero code means the result holds the
        // resolved OapiQueue, which the cast on the next line relies on.
        ResultVo result = this.oapiQueueService.validationDeleteOrempty(queueVo);
        if (result.getCode() != 0) {
            return result;
        }
        OapiQueue queue = (OapiQueue) result.getResult();
        // The table row is removed before the Elasticsearch cleanup, so the queue is already gone
        // from listings while its items are still being purged.
        oapiQueueService.removeById(queue.getId());
        // 删除es数据
        ElasticQuery queryES = ElasticQuery.ElasticQueryBuilder.newBuilder()
                .index(ESKeyItems.QUEUE_ITEM_INDEX.getTenantKey())
                .match(Elastic.Query.must, "queue_name", queue.getQueueName())
                .page(new ElasticPage(1, 5000))
                .build();
        // Deletes repeat until a fresh query reports a total of zero, so documents left after one
        // delete-by-query pass are removed in later passes. Each query reads pages of 5000.
        while(elasticService.query(queryES).getTotal() > 0) {
            elasticService.delete(queryES);
        }
        // 删除获取的数据
        ElasticQuery queryAccess = ElasticQuery.ElasticQueryBuilder.newBuilder()
                .index(ESKeyItems.DATA_ACCESS_INDEX.getTenantKey())
                .term(Elastic.Query.must, "queue_name", queue.getQueueName())
                .term(Elastic.Query.must, "data_module", "queue")
                .page(new ElasticPage(1, 5000))
                .build();
        while(elasticService.query(queryAccess).getTotal() > 0) {
            elasticService.delete(queryAccess);
        }
        return ResultVo.ok();
    }

    /**
     * 清空空间数据
     * 
     * @param queueId
     * @param queueName
     */
    @PutMapping("/clear")
    @ApiOperation(value = "清空空间", notes = "清空空间")
    public ResultVo<String> emptyQueue(@RequestAttribute TokenAuthenticateVo tokenAuthenticate,
            @ApiParam(name = "queueId", value = "空间id") @RequestParam(required = false) Long queueId,
            @ApiParam(name = "queueName", value = "空间名") @RequestParam(required = false) String queueName) {
        OapiQueueVo queueVo = new OapiQueueVo();
        queueVo.setQueueId(queueId);
        queueVo.setQueueName(queueName);
        // Same validation as deleteQueue. Clearing removes the queue's items but keeps the queue
        // row and its data-access records.
        ResultVo result = this.oapiQueueService.validationDeleteOrempty(queueVo);
        if (result.getCode() != 0) {
            return result;
        }
        OapiQueue queue = (OapiQueue) result.getResult();
        ElasticQuery queryES = ElasticQuery.ElasticQueryBuilder.newBuilder()
                .index(ESKeyItems.QUEUE_ITEM_INDEX.getTenantKey())
                .match(Elastic.Query.must, "queue_name", queue.getQueueName())
                .page(new ElasticPage(1, 5000))
                .build();
        // The recursive helper repeats deletion until the index reports no items left for this
        // queue name.
        this.deleteAQueue(queue);
        return ResultVo.ok();
    }

    /**
     * 清空空间中的数据
     * 
     * @param queue
     */
    private void deleteAQueue(OapiQueue queue) {
        // Rebuilds the same match query on each call. It deletes first and counts afterwards, so
        // one delete is issued even when the queue is already empty, and it recurses while the
        // count stays above zero.
        ElasticQuery queryES = ElasticQuery.ElasticQueryBuilder.newBuilder()
                .index(ESKeyItems.QUEUE_ITEM_INDEX.getTenantKey())
                .match(Elastic.Query.must, "queue_name", queue.getQueueName())
                .page(new ElasticPage(1, 5000))
                .build();
        elasticService.delete(queryES);
        ElasticResult data = elasticService.query(queryES);
        long total = data.getTotal();
        if (total > 0) {
            this.deleteAQueue(queue);
        }
    }

    /**
     * 新增空间
     * 
     * @param queue
     */
    @PostMapping
    @ApiOperation(value = "新增空间", notes = "新增空间")
    public ResultVo<String> addQueue(@RequestAttribute TokenAuthenticateVo tokenAuthenticate,
            @RequestBody OapiQueueAddVo queue) {
        OapiQueue oapiQueue = new OapiQueue();
        // 队列最大容量默认500
        if (null == queue.getQueueMaxItems()) {
            queue.setQueueMaxItems(500L);
        }
        // 默认0
        if (null == queue.getFailTryTimes()) {
            queue.setFailTryTimes(0);
        }
        // 默认0
        if (null == queue.getTimeOut()) {
            queue.setTimeOut(0L);
        }
        ResultVo result = ValidatorUtils.validateEntityResult(queue, AddGroup.class);
        if (result.getCode() != 0) {
            return result;
        }
        // A null organisation list for the code is treated as an unknown organisation.
        if (null == orgDefService.getOrgList(queue.getOrgCode())) {
            return ResultVo.error(ResultStatus.ORG_NOT_EXITS);
        }
        // The name length must be between 2 and 64 inclusive: "a" is rejected and "ab" is
        // accepted. This reads the name after validation has passed.
        int length = queue.getQueueName().length();
        if (!(length >= 2 && length <= 64)) {
            return ResultVo.error(ResultStatus.QUEUE_IS_LONG);
        }
        //判断是否有重复的名字
        QueryWrapper<OapiQueue> query = new QueryWrapper<>();
        // Uniqueness is checked on the exact name across all queues, with no filter on
        // organisation. "Limit 1" is appended as raw SQL so that only one row is fetched.
        query.eq("QUEUE_NAME", queue.getQueueName());
        query.last("Limit 1");
        if (oapiQueueService.getOne(query) != null) {
            return ResultVo.error(ResultStatus.QUEUE_NAME_EXITS);
        }

        String robotsNo = queue.getRobotsNo();
        // 没有应用范围传,默认部门下全部
        if (StringUtils.isBlank(robotsNo)) {
            oapiQueue.setRobotsNo(RobotRange.DEPTALL.getCode());
            oapiQueue.setAgentAlias(RobotRange.DEPTALL.getCode());
        } else {
            //对机器人编号数组去重
            String[] strArrFisrt = robotsNo.split(",");
            // The toString form of oneClear's result is split on commas again, so that form must
            // stay comma-separated for the loop below to see one robot number per element.
            String robNo = ISearchUtils.oneClear(strArrFisrt).toString();
            String[] strArr = robNo.split(",");
            List<String> aliasList = new ArrayList<>();
            // 校验机器人编号和类型是否正确
            for (int i = 0; i < strArr.length; i++) {
                // Each entry other than the department-wide code must resolve to a robot whose
                // client series is not "RPAUN". One bad entry rejects the whole request. A valid
                // entry has its alias collected and is wrapped in hyphens, so "R01" becomes
                // "-R01-".
                if (!strArr[i].equals(RobotRange.DEPTALL.getCode())) {
                    OapiRobot robot = this.oapiRobotService.isRobot(strArr[i]);
                    if (robot == null) {
                        return ResultVo.error(ResultStatus.EXT_ROBOT_NOT_FIND);
                    }
                    if ("RPAUN".equals(robot.getClientSeries())) {
                        return ResultVo.error(ResultStatus.EXT_QUEUE_NSUP_UNKNOW_ROBOT);
                    }
                    aliasList.add(robot.getAgentAlias());
                    strArr[i] = "-" + strArr[i] + "-";
                }
            }
            String aliasStr = null;
            // If the department-wide code appears anywhere in the list, it replaces the whole
            // range and any named robots are dropped. Otherwise "R01,R02" is stored as
            // "-R01-,-R02-", with aliases joined in the same order.
            if (Arrays.asList(strArr).contains(RobotRange.DEPTALL.getCode())) {
                robotsNo = RobotRange.DEPTALL.getCode();
                aliasStr = RobotRange.DEPTALL.getCode();
            } else {
                aliasStr = StringUtils.join(aliasList, ",");
                robotsNo = StringUtils.join(strArr,",");
            }
            oapiQueue.setRobotsNo(robotsNo);
            oapiQueue.setAgentAlias(aliasStr);
        }
        // Timestamp.valueOf only accepts the JDBC timestamp text form "yyyy-mm-dd
        // hh:mm:ss[.f...]", so DateUtils.full must return text in that shape.
        oapiQueue.setCreateTime(Timestamp.valueOf(DateUtils.full()));
        oapiQueue.setQueueName(queue.getQueueName());
        oapiQueue.setQueueMaxItems(queue.getQueueMaxItems());
        oapiQueue.setFailTryTimes(queue.getFailTryTimes());
        oapiQueue.setQueueDesc(queue.getQueueDesc());
        oapiQueue.setTimeOut(queue.getTimeOut());
        oapiQueue.setOrgCode(queue.getOrgCode());
        this.oapiQueueService.save(oapiQueue);
        return ResultVo.ok();
    }

    /**
     * pop队列数据功能
     * 
     * @param queueName
     */
    @GetMapping("item/pop")
    @ApiOperation(value = "POP任务数据队列项", notes = "POP任务数据队列项")
    public ResultVo<?> popQueueItem(@RequestAttribute TokenAuthenticateVo tokenAuthenticate,
            @ApiParam(name = "queueName", value = "空间名", required = true) @RequestParam(name = "queueName") String queueName) {
        // The service returns the popped item as a map, which is wrapped in a success result as
        // is.
        if (StringUtils.isBlank(queueName)) {
            return ResultVo.error(ResultStatus.QUEUE_NAME_NOT_NULL);
        }
        Map<String, Object> map = this.oapiQueueService.popQueueItem(queueName);
        return ResultVo.ok(map);
    }

    /**
     * 新增任务数据队列项
     * 
     * @param item
     */
    @PostMapping("item")
    @ApiOperation(value = "新增任务数据队列项", notes = "新增任务数据队列项")
    public ResultVo<QueueItem> addQueueItem(@RequestAttribute TokenAuthenticateVo tokenAuthenticate,
            @Valid @RequestBody QueueItemVo item) {
        // keys is optional. When present, it must parse as a JSON array whose elements each carry
        // non-null "key" and "value" entries. For example, [{"key":"a","value":"1"}] passes,
        // [{"key":"a"}] fails, and "[]" passes. Any exception while parsing or reading the
        // elements gives the same format error.
        if(StringUtils.isNotBlank(item.getKeys())) {
            String keys = item.getKeys();
            try {
                // 判断key json是否正确
                JSONArray arry = JSONArray.parseArray(keys);
                for (int i = 0; i < arry.size(); i++) {
                    JSONObject obj = arry.getJSONObject(i);
                    if(obj.get("key") == null || obj.get("value") == null) {
                        return ResultVo.error(ResultStatus.KEYS_IS_NOT_CORRECT_FORMAT);
                    }
                }
            } catch (Exception e) {
                return ResultVo.error(ResultStatus.KEYS_IS_NOT_CORRECT_FORMAT);
            }
        }
        // Bean validation from @Valid has already run on the body before this method is entered.
        oapiQueueService.addQueueItem(item);
        return ResultVo.ok();
    }

    /**
     * 删除队列数据项
     * 
     * @param deleteVo
     */
    @DeleteMapping("item")
    @ResponseBody
    @ApiOperation(value = "删除任务数据队列项", notes = "删除任务数据队列项")
    public ResultVo<Object> deleteQueueItem(@RequestAttribute TokenAuthenticateVo tokenAuthenticate,
            @RequestBody QueueDeleteVo deleteVo) {
        // isEmpty lets a whitespace-only queue name through, unlike the isBlank checks elsewhere.
        // An empty items list passes on to the service, and only a null list is rejected here.
        if (StringUtils.isEmpty(deleteVo.getQueueName())) {
            return ResultVo.error(ResultStatus.QUEUE_NAME_NOT_NULL);
        }
        if (deleteVo.getItems() == null) {
            return ResultVo.error(ResultStatus.QUEUE_ITEMS_IS_NULL);
        }
        DeleteQueueItemVo deleteQueueItemVo = new DeleteQueueItemVo();
        deleteQueueItemVo.setQueueName(deleteVo.getQueueName());
        deleteQueueItemVo.setItems(deleteVo.getItems());
        // The service's ResultVo, success or error, is returned to the caller unchanged.
        return this.oapiQueueService.deleteQueueItem(deleteQueueItemVo);
    }

    /**
     * 更新队列数据项
     * 
     * @param updateQueueVo
     */
    @PutMapping("item")
    @ResponseBody
    @ApiOperation(value = "更新任务数据队列项", notes = "更新任务数据队列项")
    public ResultVo<String> updateQueueItem(@RequestAttribute TokenAuthenticateVo tokenAuthenticate,
            @RequestBody UpdateQueueVo updateQueueVo) {
        // No checks are made here; the request body is forwarded as is and the service's result is
        // returned directly.
        return oapiQueueService.updateQueueItem(updateQueueVo);
    }

    /**
     * 队列数据项
     * 
     * @param query
     */
    @GetMapping("item")
    @ApiOperation(value = "获取任务数据队列项列表", notes = "获取任务数据队列项列表")
    public ResultVo<PageResult<QueueItem>> listQueueItem(@RequestAttribute TokenAuthenticateVo tokenAuthenticate,
            OapiQueueItemQueryVo query) {
        // The query object has no @RequestBody, so Spring binds it from request parameters. A
        // blank queue name is answered with QUEUE_NOT_EXIST rather than a missing-name error.
        if (StringUtils.isBlank(query.getQueueName())) {
            return ResultVo.error(ResultStatus.QUEUE_NOT_EXIST);
        }
        return ResultVo.ok(this.oapiQueueService.listQueueItem(query));
    }
}
