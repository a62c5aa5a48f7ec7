/*
 * Keeps queue items as Elasticsearch documents and uses three Redis lists per queue, one each for
 * high, normal and low priority, as the order in which items are handed out. Adding an item checks
 * access and capacity, indexes the document plus an audit record, then left-pushes its ES id and
 * deadline onto the list for its priority. Popping right-pops high first, then normal, then low,
 * and only hands out an item that ES still shows as pending or retry. Pop, update and delete never
 * edit the item document here; each pushes a status message (running, the caller's success or
 * failure, or deleted) onto the shared QUEUE_ITEM_STATUS list. The list, pop, add, update and
 * delete methods first call the queue-record lookup, which throws when the queue is missing or the
 * caller may not use it, and queueEsSyncRedis rebuilds the Redis lists from pending and retry
 * documents in ES.
 */
package com.calvizo.api.apione.service.impl;

import com.alibaba.fastjson.JSON;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.calvizo.api.apione.constants.PriorityEnum;
import com.calvizo.api.apione.mapper.QueueItemMapper;
import com.calvizo.api.apione.model.QueueItem;
import com.calvizo.api.apione.model.vo.AddQueueItem;
import com.calvizo.api.apione.model.vo.BaseApiVo;
import com.calvizo.api.apione.model.vo.DeleteQueueItemVo;
import com.calvizo.api.apione.model.vo.QueueItemKey;
import com.calvizo.api.apione.model.vo.QueueItemQuery;
import com.calvizo.api.apione.model.vo.UpdateQueueItemVo;
import com.calvizo.api.apione.service.QueueItemService;
import com.calvizo.common.ResultStatus;
import com.calvizo.common.ResultVo;
import com.calvizo.common.base.query.PageResult;
import com.calvizo.common.elastic.Elastic;
import com.calvizo.common.elastic.ElasticException;
import com.calvizo.common.elastic.ElasticQuery;
import com.calvizo.common.elastic.ElasticResult;
import com.calvizo.common.elastic.ElasticService;
import com.calvizo.common.exception.BizException;
import com.calvizo.common.exception.ISearchException;
import com.calvizo.common.interceptor.security.ApiOAuthSecurityHandler;
import com.calvizo.common.redis.RedisKeyItems;
import com.calvizo.common.redis.RedisUtils;
import com.calvizo.common.util.DateUtils;
import com.calvizo.common.util.ISearchUtils;
import com.calvizo.config.FileConfig;
import com.calvizo.rpa.enums.ItemQueueStatus;
import com.calvizo.rpa.enums.RobotRange;
import com.calvizo.rpa.model.Processes;
import com.calvizo.rpa.service.ProcessesService;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

@Service
public class QueueItemServiceImpl implements QueueItemService {

    private static final Logger log = LoggerFactory.getLogger(QueueItemServiceImpl.class);

    @Autowired
    private ElasticService elasticService;
    @Autowired
    private QueueItemMapper queueItemMapper;
    @Autowired
    @Lazy
    private ProcessesService processesService;
    @Autowired
    private RedisUtils redisUtils;
    @Autowired
    private FileConfig fileConfig;


    @Override
    public PageResult<QueueItem> listQueueItem(QueueItemQuery query, String orgCode, String agentNo) {
        // A token without an agent number falls back to the agent number sent in the query, so the
        // permission check below can still take the robot branch.
        if (StringUtils.isBlank(agentNo)) {
            agentNo = query.getAgentNo();
        }
        // Called only for its checks: it throws when the queue does not exist or the caller has no
        // access, and its returned record is not used.
        getQueueByQueueName(query.getQueueName(), orgCode, agentNo);
        // These defaults stand if ES fails: the exception is only logged, and the caller gets an
        // empty page with total 0 instead of an error.
        List<Map<String, Object>> hits = null;
        long total = 0;
        try {
            // Newest documents come first; page and size come straight from the query object.
            ElasticQuery.ElasticQueryBuilder builder = ElasticQuery.ElasticQueryBuilder.newBuilder()
                    .index(Elastic.ESKeyItems.QUEUE_ITEM_INDEX.getTenantKey()).sort("@timestamp", Elastic.Order.desc)
                    .page(new ElasticQuery.ElasticPage(query.getPage(), query.getSize()));

            if (StringUtils.isNotBlank(query.getQueueName())) {
                builder.term(Elastic.Query.must, "queue_name", query.getQueueName());
            }
            if (StringUtils.isNotBlank(query.getPriority())) {
                builder.term(Elastic.Query.must, "priority", query.getPriority());
            }
            if (StringUtils.isNotBlank(query.getStatus())) {
                builder.term(Elastic.Query.must, "status", query.getStatus());
            }
            // The expression is passed as a raw Lucene query string and must match together with
            // the term filters above.
            if (StringUtils.isNotBlank(query.getExpression())) {
                builder.lucene(Elastic.Query.must, query.getExpression());
            }
            // Both bounds are inclusive, and each is added only when given, so a start time alone
            // gives an open-ended range.
            if (StringUtils.isNotEmpty(query.getStartTime())) {
                builder.from(Elastic.Query.must, "@timestamp", Elastic.Query.gte, query.getStartTime());
            }
            if (StringUtils.isNotEmpty(query.getEndTime())) {
                builder.to(Elastic.Query.must, "@timestamp", Elastic.Query.lte, query.getEndTime());
            }

            ElasticResult esResult = elasticService.query(builder.build());
            hits = esResult.getHits();
            total = esResult.getTotal();
        } catch (ElasticException e) {
            log.warn(e.getMessage());
        }

        // convertToBean turns each hit into a map of bean fields plus custom keys, so the items
        // are maps even though the declared element type is QueueItem.
        PageResult result = new PageResult<>();
        result.setItems(convertToBean(hits));
        result.setTotal(total);
        return result;
    }

    @Override
    public Map<String, Object> popQueueItem(String queueName, String orgCode, BaseApiVo baseApi, String agentNo, String agentType) {
        // The returned record is needed here because its queue name is used in the ES filter
        // below.
        QueueItem queue = getQueueByQueueName(queueName, orgCode, agentNo);
        // Each pass takes one entry from Redis; the loop repeats only when ES no longer shows that
        // entry as pending or retry, so stale entries are dropped one by one.
        while (true) {
            String id = null;
            String deadline = null;
            // High priority is tried first, then normal, then low. popKey keeps the key of the
            // last list tried, which is the list the entry came from whenever an entry was found.
            String popKey = RedisKeyItems.QUEUEH.getKey() + RedisKeyItems.KEY_SPLIT.getKey() + queueName;
            // Entries are pushed with leftPush and taken with rightPop, so within one list the
            // oldest entry comes out first.
            Map<String, Object> redisqueue = (Map<String, Object>) redisUtils.rightPop(popKey);
            if (redisqueue != null) {
                id = String.valueOf(redisqueue.get("id"));
                deadline = String.valueOf(redisqueue.get("deadline"));
            } else {
                popKey = RedisKeyItems.QUEUEN.getKey() + RedisKeyItems.KEY_SPLIT.getKey() + queueName;
                redisqueue = (Map<String, Object>) redisUtils.rightPop(popKey);
                if (redisqueue != null) {
                    id = String.valueOf(redisqueue.get("id"));
                    deadline = String.valueOf(redisqueue.get("deadline"));
                } else {
                    popKey = RedisKeyItems.QUEUEL.getKey() + RedisKeyItems.KEY_SPLIT.getKey() + queueName;
                    redisqueue = (Map<String, Object>) redisUtils.rightPop(popKey);
                    if (redisqueue != null) {
                        id = String.valueOf(redisqueue.get("id"));
                        deadline = String.valueOf(redisqueue.get("deadline"));
                    }
                }
            }
            // String.valueOf turns a missing map value into the text "null", which is not blank,
            // so this returns null mainly when all three lists were empty.
            if (StringUtils.isBlank(id) || StringUtils.isBlank(deadline)) {
                return null;
            }

            long total = 0;
            List<Map<String, Object>> hits = null;
            try {
                // The Redis entry holds the ES document id, so the lookup matches on _id and also
                // requires pending or retry status in this queue; one hit is enough.
                ElasticQuery.ElasticQueryBuilder eBuilder = ElasticQuery.ElasticQueryBuilder.newBuilder()
                        .index(Elastic.ESKeyItems.QUEUE_ITEM_INDEX.getTenantKey())
                        .terms(Elastic.Query.must, "status", new Object[]{ItemQueueStatus.PENDING.getCode(), ItemQueueStatus.RETRY.getCode()})
                        .term(Elastic.Query.must, "queue_name", queue.getQueueName())
                        .term(Elastic.Query.must, "_id", id)
                        .page(new ElasticQuery.ElasticPage(1, 1))
                        .sort("@timestamp", Elastic.Order.asc);

                ElasticResult elasticResult = elasticService.query(eBuilder.build());
                total = elasticResult.getTotal();
                hits = elasticResult.getHits();
            } catch (ElasticException e) {
                log.warn(e.getMessage());
                // The popped entry is pushed back onto the right end of its own list, the end
                // rightPop reads from, so it is the next one taken once ES is reachable again.
                redisUtils.rightPush(popKey, redisqueue);
                throw new ISearchException(ResultStatus.ES_CONNECTION_FAILED);
            }

            if (total > 0 && hits != null) {
                // A deadline earlier than now throws; the entry has already been popped and is not
                // pushed back.
                if (ObjectUtils.isNotEmpty(deadline) && DateUtils.dateBefore(deadline, DateUtils.getCurrentDate())) {
                    throw new BizException(ResultStatus.DEADLINE_LESS_NOW);
                }
                Map<String, Object> queueMap = hits.get(0);
                // 把状态发送到rds，并转化成 Map 返回.
                return updateEsAndConvertToBean(queueMap, orgCode, baseApi, agentNo, agentType);
            }
            // 如果ES中未查到该项 , 继续取下一项
        }
    }

    /**
     * The caller's token supplies org, agent and agent type; these are copied into the ES document
     * and used for the access check.
     */
    @Override
    public boolean addQueueItem(AddQueueItem queueItem, ApiOAuthSecurityHandler.TokenAuthenticateVo tokenAuthenticateVo) {
        String orgCode = tokenAuthenticateVo.getOrgCode();
        String agentNo = tokenAuthenticateVo.getAgentNo();
        String agentType = tokenAuthenticateVo.getAgentType();
        // The queue record is used as a template for the item: its priority and deadline are
        // replaced on this in-memory object by the values sent in the request before it is passed
        // on to be indexed.
        QueueItem queue = getQueueByQueueName(queueItem.getQueueName(), orgCode, agentNo);
        queue.setPriority(queueItem.getPriority());
        if (queueItem.getDeadline() != null) {
            queue.setDeadline(DateUtils.formatDate(queueItem.getDeadline(), "yyyy-MM-dd HH:mm:ss"));
        }
        // Only pending and retry items of this org and queue count. Example: with a maximum of 100
        // and 100 such items already stored, the request is rejected.
        long queueItemTotal = getQueueItemTotal(queue.getQueueName(), orgCode);
        if (queueItemTotal >= queue.getQueueMaxItems()) {
            log.error(" [{}]部门  [{}] 队列 超过该任务数据队列的项最大数", orgCode, queueItem.getQueueName());
            throw new BizException(ResultStatus.QUEUES_EXCEED_MAX_ITEMS);
        }
        // Returns the ES-generated document id, which is what the Redis entry stores and what
        // popQueueItem later matches on _id.
        String id = queueItemElasticAdd(orgCode, queue, queueItem, agentNo, agentType);

        Map<String, Object> queueRds = new HashMap<>();
        queueRds.put("id", id);
        queueRds.put("deadline", queue.getDeadline());
        // A priority that is not one of the three enum names still gets indexed in ES but is
        // pushed onto no list, so popQueueItem never hands it out.
        if (PriorityEnum.high.name().equals(queueItem.getPriority())) {
            redisUtils.leftPush(RedisKeyItems.QUEUEH.getKey() + RedisKeyItems.KEY_SPLIT.getKey() + queueItem.getQueueName(), queueRds);
        }
        if (PriorityEnum.normal.name().equals(queueItem.getPriority())) {
            redisUtils.leftPush(RedisKeyItems.QUEUEN.getKey() + RedisKeyItems.KEY_SPLIT.getKey() + queueItem.getQueueName(), queueRds);
        }
        if (PriorityEnum.low.name().equals(queueItem.getPriority())) {
            redisUtils.leftPush(RedisKeyItems.QUEUEL.getKey() + RedisKeyItems.KEY_SPLIT.getKey() + queueItem.getQueueName(), queueRds);
        }
        return true;
    }

    /**
     * Counts pending and retry items for one org and queue. A failed ES query is only logged and
     * returns 0.
     */
    public long getQueueItemTotal(String queueName, String orgCode) {
        long total = 0;
        try {
            ElasticQuery.ElasticQueryBuilder eBuilder = ElasticQuery.ElasticQueryBuilder.newBuilder()
                    .index(Elastic.ESKeyItems.QUEUE_ITEM_INDEX.getTenantKey())
                    .terms(Elastic.Query.must, "status", new Object[]{ItemQueueStatus.PENDING.getCode(), ItemQueueStatus.RETRY.getCode()})
                    .matchPhrase(Elastic.Query.must, "org_code", orgCode)
                    .term(Elastic.Query.must, "queue_name", queueName);

            ElasticResult elasticResult = elasticService.query(eBuilder.build());
            total = elasticResult.getTotal();
        } catch (ElasticException e) {
            log.warn(e.getMessage());
        }
        return total;
    }

    @Override
    public ResultVo<Object> deleteQueueItem(DeleteQueueItemVo deleteQueueItemVo, String orgCode, String agentNo, String agentType) {
        // A blank org code is refused before any lookup or parsing.
        if (StringUtils.isBlank(orgCode)) {
            return new ResultVo<Object>(ResultStatus.NOT_AUTHORIZED);
        }
        Object items = deleteQueueItemVo.getItems();
        if (items == null) {
            return new ResultVo<Object>(ResultStatus.QUEUE_ITEMS_ERROR);
        }
        String queueName = deleteQueueItemVo.getQueueName();
        getQueueByQueueName(queueName, orgCode, agentNo);
        List<Map<String, String>> paramItems = new ArrayList<>();
        // items may be a list of item-number strings, a list of maps with an itemNo key, one such
        // map, or one string. Each form is normalised into a list of maps keyed by itemNo.
        if (items instanceof List) {
            List<?> list = (List<?>) items;
            list.forEach(one -> {
                if (one instanceof String) {
                    Map<String, String> itemsMap = new HashMap<>();
                    itemsMap.put("itemNo", (String) one);
                    paramItems.add(itemsMap);
                } else if (one instanceof Map) {
                    List<Map<String, String>> itemsList = new ArrayList<>();
                    Map<String, String> mapOne = (Map<String, String>) one;
                    String itemno = mapOne.get("itemNo");
                    if (StringUtils.isNotBlank(itemno)) {
                        // A map's itemNo may hold a bracketed, comma-separated list. Example:
                        // "['a1','b2']" loses its brackets, splits into "'a1'" and "'b2'", and
                        // loses the quotes, giving a1 and b2. Spaces are not trimmed, so "'a1',
                        // 'b2'" gives a1 and " 'b2".
                        if (itemno.startsWith("[")) {
                            itemno = itemno.substring(1);
                        }
                        if (itemno.endsWith("]")) {
                            itemno = itemno.substring(0, itemno.length() - 1);
                        }
                        List<String> array = Arrays.asList(itemno.split(","));
                        array.forEach(item -> {
                            if (item.startsWith("'")) {
                                item = item.substring(1);
                            }
                            if (item.endsWith("'")) {
                                item = item.substring(0, item.length() - 1);
                            }
                            Map<String, String> itemsMap = new HashMap<>();
                            itemsMap.put("itemNo", item);
                            itemsList.add(itemsMap);
                        });
                    }
                    paramItems.addAll(itemsList);
                }
            });
        } else if (items instanceof Map) {
            // A single map is added as it is, so it must already carry an itemNo key.
            paramItems.add((Map<String, String>) items);
        } else if (items instanceof String) {
            Map<String, String> itemsMap = new HashMap<>();
            itemsMap.put("itemNo", (String) items);
            // The map is built first, but an empty string still returns before it is added.
            if (StringUtils.isEmpty((String) items)) {
                return new ResultVo<Object>(ResultStatus.QUEUE_ITEMS_IS_NULL);
            }
            paramItems.add(itemsMap);
        }
        // Reached when a list holds no strings or maps, or its maps have blank itemNo values.
        if (paramItems.isEmpty()) {
            return new ResultVo<Object>(ResultStatus.QUEUE_ITEMS_IS_NULL);
        }
        List<Map<String, Object>> hits = null;
        try {
            ElasticQuery.ElasticQueryBuilder eBuilder = ElasticQuery.ElasticQueryBuilder.newBuilder()
                    .index(Elastic.ESKeyItems.QUEUE_ITEM_INDEX.getTenantKey());
            // One page of up to 10000 hits.
            eBuilder.page(new ElasticQuery.ElasticPage(1, 10000));
            ElasticQuery.ElasticQueryBuilder subBuilder = ElasticQuery.ElasticQueryBuilder.newBuilder();
            for (Map<String, String> map : paramItems) {
                String itemNo = map.get("itemNo");
                // Each item number becomes a should clause inside a sub-query that must match, so
                // a document matching any listed number is returned.
                subBuilder.term(Elastic.Query.should, "item_no", itemNo);
                // Every item number must exist in the named queue. The first one that does not
                // throws, before any status message is pushed, so a partial match deletes nothing.
                getQueueByQueueNameAndItemNo(queueName, itemNo);

            }
            eBuilder.sub(Elastic.Query.must, subBuilder.build());
            ElasticResult result = elasticService.query(eBuilder.build());
            hits = result.getHits();
        } catch (ElasticException e) {
            log.warn(e.getMessage());
        }

        Map<String, String> queueNameMap = new HashMap<>();

        // Also reached when the ES query above failed, since hits stays null.
        if (CollectionUtils.isEmpty(hits)) {
            return new ResultVo<Object>(ResultStatus.QUEUE_ITEMS_ERROR);
        }

        // Each hit gets a DELETED status message on the shared status list; the ES document itself
        // is not changed by this method.
        for (Map<String, Object> map : hits) {
            queueNameMap.put(MapUtils.getString(map, "item_no"), (MapUtils.getString(map, "queue_name")));
            //rds
            Map<String, Object> queueStatusRds = new HashMap<>();
            queueStatusRds.put("itemNo", MapUtils.getString(map, "item_no"));
            queueStatusRds.put("status", ItemQueueStatus.DELETED.getCode());
            queueStatusRds.put("result", null);
            queueStatusRds.put("queueName", MapUtils.getString(map, "queue_name"));
            // A blank agent number is sent as an empty string, not null.
            if (StringUtils.isNotBlank(agentNo)) {
                queueStatusRds.put("agentNo", agentNo);
            } else {
                queueStatusRds.put("agentNo", "");
            }
            if (map.get("job_no") != null) {
                queueStatusRds.put("jobNo", map.get("job_no"));
            } else {
                queueStatusRds.put("jobNo", null);
            }
            if (map.get("proc_code") != null) {
                queueStatusRds.put("procCode", map.get("proc_code"));
            } else {
                queueStatusRds.put("procCode", null);
            }
            queueStatusRds.put("orgCode", orgCode);
            queueStatusRds.put("agentType", agentType);
            redisUtils.leftPush(RedisKeyItems.QUEUE_ITEM_STATUS.getKey(), queueStatusRds);
        }
        return ResultVo.ok();
    }

    @Override
    public ResultVo<Object> updateQueueItem(UpdateQueueItemVo updateQueueItemVo, ApiOAuthSecurityHandler.TokenAuthenticateVo tokenAuthenticate) {

        String orgCode = tokenAuthenticate.getOrgCode();
        String agentNo = tokenAuthenticate.getAgentNo();
        String agentType = tokenAuthenticate.getAgentType();
        // A blank org code is refused before the queue or the item is looked up.
        if (StringUtils.isBlank(orgCode)) {
            return new ResultVo<Object>(ResultStatus.NOT_AUTHORIZED);
        }

        String itemNo = updateQueueItemVo.getItemNo();
        String status = updateQueueItemVo.getStatus();
        String result = updateQueueItemVo.getResult();
        String queueName = updateQueueItemVo.getQueueName();
        // Order of checks: queue access, then a non-blank item number, then that the item exists
        // in this queue, and only then the status value.
        getQueueByQueueName(queueName, orgCode, agentNo);
        if (StringUtils.isBlank(itemNo)) {
            return new ResultVo<Object>(ResultStatus.QUEUE_ITEM_NO_IS_NULL);
        }
        getQueueByQueueNameAndItemNo(queueName, itemNo);

        // Only the success and failed codes are accepted; any other status, or null, is refused.
        if (!ItemQueueStatus.SUCC.getCode().equals(status) && !ItemQueueStatus.FAILED.getCode().equals(status)) {
            return new ResultVo<Object>(ResultStatus.STATUS_ERROR);
        }
        Map<String, Object> queueStatusRds = new HashMap<>();
        queueStatusRds.put("itemNo", itemNo);
        queueStatusRds.put("status", status);
        queueStatusRds.put("result", result);
        queueStatusRds.put("queueName", queueName);
        if (StringUtils.isNotBlank(agentNo)) {
            queueStatusRds.put("agentNo", agentNo);
        } else {
            queueStatusRds.put("agentNo", "");
        }

        // Job number and process code come from the request as sent, not from the stored item.
        queueStatusRds.put("jobNo", updateQueueItemVo.getJobNo());
        queueStatusRds.put("procCode", updateQueueItemVo.getProcCode());

        queueStatusRds.put("orgCode", orgCode);
        queueStatusRds.put("agentType", agentType);
        redisUtils.leftPush(RedisKeyItems.QUEUE_ITEM_STATUS.getKey(), queueStatusRds);
        return ResultVo.ok();
    }

    /**
     * Builds the ES document for a new item and returns the id ES assigns to it.
     */
    private String queueItemElasticAdd(String orgCode, QueueItem queue, AddQueueItem queueItem, String agentNo, String agentType) {

        Map<String, Object> params = new HashMap<>();
        List<QueueItemKey> keys = queueItem.getKeys();
        if (CollectionUtils.isNotEmpty(keys)) {
            // Each custom key with a non-blank name becomes a top-level field. The fixed fields
            // below are put afterwards, so a custom key with the same name, such as "status", is
            // overwritten.
            for (QueueItemKey itemKey : keys) {
                if (StringUtils.isNotBlank(itemKey.getKey())) {
                    params.put(itemKey.getKey(), itemKey.getValue());
                }
            }
            params.put("custom_keys", JSON.toJSONString(keys));// custom_keys 用于转 bean 对象.
        }
        // Drops a custom key named queueName, so the document keeps only the queue_name field for
        // the queue.
        params.remove("queueName");
        params.put("queue_name", queue.getQueueName());
        params.put("status", ItemQueueStatus.PENDING.getCode());
        params.put("job_no", queueItem.getJobNo());
        params.put("proc_code", queueItem.getProcCode());
        params.put("agent_no", agentNo);//机器人id
        // Retry count and the capacity limit are copied from the queue record into every item.
        params.put("fail_try_times", queue.getFailTryTimes());
        params.put("queue_max_items", queue.getQueueMaxItems());
        // agent_no above keeps the value as given, possibly null, while robot_no and the audit
        // record below use the empty string.
        if (StringUtils.isBlank(agentNo)) {
            agentNo="";
        }
        // The agent number is wrapped in dashes. Example: agent "R1" gives "-R1-", and no agent
        // gives "--".
        params.put("robot_no", "-" + agentNo + "-");
        params.put("queue_desc", queue.getQueueDesc());
        // This is the queue record's id, not the ES document id that is returned.
        params.put("id", queue.getId());
        // A fresh random UUID is the item number that update and delete use to find the item.
        params.put("item_no", UUID.randomUUID().toString());
        params.put("create_time", DateUtils.full());
        // Items without a deadline get deadline_null set to -1 and no deadline field. retryToRedis
        // reads this marker when it rebuilds a Redis list.
        if (StringUtils.isBlank(queue.getDeadline())) {
            params.put("deadline_null", -1);
        }else {
            params.put("deadline", queue.getDeadline());
        }
        params.put("priority", queue.getPriority());
        params.put("run_times", 0);
        params.put("org_code", orgCode);
        params.put("agent_type", agentType);
        String id;
        try {
            // The caller gets an ES connection error if indexing fails, and nothing is pushed to
            // Redis.
            id = elasticService.indexByMap(Elastic.ESKeyItems.QUEUE_ITEM_INDEX.getTenantKey(), params);
        } catch (ElasticException e) {
            throw new ISearchException(ResultStatus.ES_CONNECTION_FAILED);
        }

        // The audit record is written after the item is stored, so if this second index fails the
        // item already exists in ES but is never pushed to Redis.
        addEsIndex(params, "create", agentNo, agentType, queueItem.getJobNo(), queueItem.getProcCode());
        return id;
    }

    //校验队列是否存在及访问权限
    private QueueItem getQueueByQueueName(String queueName, String orgCode, String agentNo) {

        // The queue is looked up by name alone and the first row wins; org and robot limits are
        // checked on the record afterwards.
        QueryWrapper wrapper = new QueryWrapper();
        wrapper.eq("QUEUE_NAME", queueName);
        wrapper.last("LIMIT 1");
        QueueItem queueItem = (QueueItem) queueItemMapper.selectOne(wrapper);
        if (queueItem == null) {
            throw new BizException(ResultStatus.QUEUES_NOT_EXIST);
        }
        //请求头中有agentNo,表示用户为机器人，则根据指定robotno,agentno, 控制访问 robot_no 为描述该队列能被哪些机器人访问。控制队列可见范围
        // 部分，表示robot_no要包含当前请求角标识,orgcode将被忽略，指定队列到机器人
        if (StringUtils.isNotEmpty(agentNo) && queueItem.getRobotNo().contains(agentNo)) {
            return queueItem;
        }
        // 创建队列指定的范围为本部门,表示：机器人与队列不存在配置关系，且访问部门要和指定的部门相符，才有权限访问指定队列
        if (queueItem.getRobotNo().contains(RobotRange.DEPTALL.getCode()) && StringUtils.isNotBlank(orgCode) && orgCode.startsWith(queueItem.getOrgCode())) {
            return queueItem;
        }
        // 本部门及下部门,表示：机器人与队列不存在配置关系，且访问部门的上级部门要和指定的部门相符，才有权限访问指定队列
        if (queueItem.getRobotNo().contains(RobotRange.ALL.getCode()) && (StringUtils.isBlank(orgCode) || orgCode.startsWith(queueItem.getOrgCode()))) {
            return queueItem;
        }
        //非机器人访问,创建部门和访问部门也要相符
        if (StringUtils.isEmpty(agentNo) && StringUtils.isNotBlank(queueItem.getOrgCode()) && StringUtils.isNotBlank(orgCode) && orgCode.startsWith(queueItem.getOrgCode())) {
            return queueItem;
        }
        log.error(" [{}]部门 无权权限访问 [{}] 队列", orgCode, queueName);
        throw new BizException(ResultStatus.QUEUE_NO_PERMISSION);
    }

    /**
     * Only checks existence: it throws when no document has this queue name and item number, and
     * does not check status or org.
     */
    private void getQueueByQueueNameAndItemNo(String queueName, String itemNo) {
        List<Map<String, Object>> hits = null;
        try {
            ElasticQuery.ElasticQueryBuilder eBuilder = ElasticQuery.ElasticQueryBuilder.newBuilder()
                    .index(Elastic.ESKeyItems.QUEUE_ITEM_INDEX.getTenantKey())
                    .term(Elastic.Query.must, "queue_name", queueName)
                    .term(Elastic.Query.must, "item_no", itemNo)
                    .page(new ElasticQuery.ElasticPage(1, 1))
                    .sort("@timestamp", Elastic.Order.asc);

            ElasticResult elasticResult = elasticService.query(eBuilder.build());
            hits = elasticResult.getHits();
        } catch (ElasticException e) {
            // Unlike the list and count queries, an ES failure here stops the caller with an
            // error.
            throw new ISearchException(ResultStatus.ES_CONNECTION_FAILED);
        }

        if (CollectionUtils.isEmpty(hits)) {
            throw new ISearchException(ResultStatus.QUEUE_ITEM_NOTMATCH);
        }
    }

    /**
     * Does not write ES itself. It pushes a RUNNING status message for the popped item and returns
     * the item converted to a map.
     */
    private Map<String, Object> updateEsAndConvertToBean(Map<String, Object> resultMap, String orgCode, BaseApiVo baseApi, String agentNo, String agentType) {
        Map<String, Object> queueStatusRds = new HashMap<>();
        queueStatusRds.put("itemNo", resultMap.get("item_no"));
        queueStatusRds.put("status", ItemQueueStatus.RUNNING.getCode());
        queueStatusRds.put("result", null);
        queueStatusRds.put("queueName", resultMap.get("queue_name"));
        // The agent number is the caller's if given, otherwise the one stored on the document, and
        // otherwise an empty string.
        queueStatusRds.put("agentNo", "");
        if (StringUtils.isNotBlank(agentNo)) {
            queueStatusRds.put("agentNo", agentNo);
        } else if (resultMap.get("agent_no") != null) {
            queueStatusRds.put("agentNo", resultMap.get("agent_no"));
        }
        if (resultMap.get("job_no") != null) {
            queueStatusRds.put("jobNo", resultMap.get("job_no"));
        } else {
            queueStatusRds.put("jobNo", null);
        }
        if (resultMap.get("proc_code") != null) {
            queueStatusRds.put("procCode", resultMap.get("proc_code"));
        } else {
            queueStatusRds.put("procCode", null);
        }
        queueStatusRds.put("orgCode", orgCode);
        queueStatusRds.put("agentType", agentType);
        redisUtils.leftPush(RedisKeyItems.QUEUE_ITEM_STATUS.getKey(), queueStatusRds);
        return mapConverttQueueItem(resultMap);
    }

    /**
     * Null or empty input gives an empty list, and null hits inside the list are skipped.
     */
    private List<Map<String, Object>> convertToBean(List<Map<String, Object>> hits) {
        List<Map<String, Object>> list = new ArrayList<>();
        if (CollectionUtils.isEmpty(hits)) {
            return list;
        }
        for (Map<String, Object> item : hits) {
            if (item == null) {
                continue;
            }
            Map<String, Object> queueItem = mapConverttQueueItem(item);
            list.add(queueItem);
        }
        return list;
    }

    /**
     * Copies known ES fields into a QueueItem and round-trips it through fastjson, so the map keys
     * are the bean's property names. By fastjson's default, null properties are left out.
     */
    private Map<String, Object> mapConverttQueueItem(Map item) {
        QueueItem queueItem = new QueueItem();
        Map map = (Map) item;
        queueItem.setId(convertStr(map.get("id")));
        queueItem.setQueueName(convertStr(map.get("queue_name")));
        queueItem.setPriority(convertStr(map.get("priority")));
        queueItem.setDeadline(convertStr(map.get("deadline")));
        queueItem.setRobotNo(convertStr(map.get("robot_no")));
        queueItem.setFailTryTimes(convertInt(map.get("fail_try_times")));
        queueItem.setQueueMaxItems(convertInt(map.get("queue_max_items")));
        queueItem.setQueueDesc(convertStr(map.get("queue_desc")));
        queueItem.setItemNo(convertStr(map.get("item_no")));
        queueItem.setRunTimes(convertInt(map.get("run_times")));
        queueItem.setTimestamp(convertStr(map.get("@timestamp")));
        queueItem.setStatus(convertStr(map.get("status")));
        queueItem.setStartTime(convertStr(map.get("start_time")));
        queueItem.setEndTime(convertStr(map.get("end_time")));
        queueItem.setFailDesc(convertStr(map.get("fail_desc")));
        queueItem.setJobNo(convertStr(map.get("job_no")));

        Map<String, Object> returnMap = JSON.parseObject(JSON.toJSONString(queueItem));
        // custom_keys holds the JSON written when the item was added. Each key with a non-blank
        // name goes in at the top level and replaces a bean field with the same name.
        List<Map<String, Object>> customKey = JSON.parseObject((convertStr(map.get("custom_keys"))), List.class);
        if (CollectionUtils.isNotEmpty(customKey)) {
            for (Map<String, Object> itemKey : customKey) {
                if (StringUtils.isNotBlank(convertStr(itemKey.get("key")))) {
                    returnMap.put(convertStr(itemKey.get("key")), itemKey.get("value"));
                }
            }
        }

        return returnMap;
    }

    /**
     * Works on the text form. Example: 3 or "3" gives 3, while text that is not an integer, such
     * as "3.0", throws NumberFormatException.
     */
    private Integer convertInt(Object obj) {
        if (obj == null) {
            return null;
        }
        return Integer.valueOf(convertStr(obj));
    }

    private String convertStr(Object obj) {
        if (obj == null) {
            return null;
        }
        return String.valueOf(obj);
    }

    /**
     * Writes an audit copy of the item to the data access index, tagged with the given action.
     */
    public void addEsIndex(Map<String, Object> params, String action, String agentNo, String agentType, String jobNo, String procCode) {
        Map<String, Object> document = new HashMap<>();
        // data_no is put before putAll, so a data_no field in params replaces the generated one.
        document.put("data_no", ISearchUtils.uuid());
        document.putAll(params);
        document.put("data_module", "queue");
        document.put("action", action);
        document.put("proc_code", procCode);
        // robot_no here is the plain agent number, replacing the dashed form copied from params.
        if (StringUtils.isNotBlank(agentNo)) {
            document.put("robot_no", agentNo);
        } else {
            document.put("robot_no", "");
        }
        if (StringUtils.isNotBlank(agentType)) {
            document.put("agent_type", agentType);
        } else {
            document.put("agent_type", "");
        }
        document.put("job_no", jobNo);
        // The process name is added only when a process code is given and the lookup finds a
        // process.
        if (StringUtils.isNotBlank(procCode)) {
            Processes processes = processesService.queryByCode(procCode);
            if (processes != null) {
                document.put("proc_name", processes.getProcName());
            }
        }
        try {
            elasticService.indexByMap(Elastic.ESKeyItems.DATA_ACCESS_INDEX.getTenantKey(), document);
        } catch (ElasticException e) {
            throw new ISearchException(ResultStatus.ES_CONNECTION_FAILED);
        }
    }


    /**
     * Rebuilds the Redis priority lists from ES in two passes, pending items first and retry items
     * second, then makes sure the license folder and its marker file exist. It always returns
     * true.
     */
    @Override
    public boolean queueEsSyncRedis() {
        // Pages hold 1000 documents sorted oldest first, starting from a fixed early date, so
        // every pending item is included.
        int page = 1;
        int size = 1000;
        QueueItem lastItem = new QueueItem();
        String date = "2010-01-01 00:00:00";
        while (true) {
            List<Map<String, Object>> maps = null;
            try {
                ElasticQuery.ElasticQueryBuilder builder = ElasticQuery.ElasticQueryBuilder.newBuilder()
                        .index(Elastic.ESKeyItems.QUEUE_ITEM_INDEX.getTenantKey()).sort("@timestamp", Elastic.Order.asc);
                builder.term(Elastic.Query.must, "status", "pending");

                //每翻10页后回到第一页，并从上一批最后一项的时间戳开始继续查
                if (page >= 10) {
                    page = 1;
                    if (StringUtils.isNotEmpty(lastItem.getTimestamp())) {
                        date = lastItem.getTimestamp();
                    }
                }
                builder.from(Elastic.Query.must, "@timestamp", Elastic.Query.gte, date);
                builder.page(new ElasticQuery.ElasticPage(page, size));
                ElasticResult esResult = elasticService.query(builder.build());

                maps = esResult.getHits();
            } catch (ElasticException e) {
                log.warn(e.getMessage());
            }
            // The pass ends on an empty page and also on an ES failure, since maps stays null.
            if (!CollectionUtils.isNotEmpty(maps)) {
                break;
            } else {
                for (int i = 0; i < maps.size(); i++) {
                    Map<String, Object> map = maps.get(i);
                    QueueItem queueItem = new QueueItem();
                    queueItem.setId(convertStr(map.get("id")));
                    queueItem.setQueueName(convertStr(map.get("queue_name")));
                    queueItem.setPriority(convertStr(map.get("priority")));
                    queueItem.setDeadline(convertStr(map.get("deadline")));
                    queueItem.setRobotNo(convertStr(map.get("robot_no")));
                    queueItem.setFailTryTimes(convertInt(map.get("fail_try_times")));
                    queueItem.setQueueMaxItems(convertInt(map.get("queue_max_items")));
                    queueItem.setQueueDesc(convertStr(map.get("queue_desc")));
                    queueItem.setItemNo(convertStr(map.get("item_no")));
                    queueItem.setRunTimes(convertInt(map.get("run_times")));
                    queueItem.setTimestamp(convertStr(map.get("@timestamp")));
                    queueItem.setStatus(convertStr(map.get("status")));
                    queueItem.setStartTime(convertStr(map.get("start_time")));
                    queueItem.setEndTime(convertStr(map.get("end_time")));
                    queueItem.setFailDesc(convertStr(map.get("fail_desc")));
                    queueItem.setJobNo(convertStr(map.get("job_no")));

                    // An item whose priority is not high, normal or low is not written to any
                    // list.
                    if (StringUtils.isNotBlank(queueItem.getPriority()) && "high".equals(queueItem.getPriority())) {
                        String queKey = RedisKeyItems.QUEUEH.getKey();
                        extracted(queueItem, queKey);
                    }
                    if (StringUtils.isNotBlank(queueItem.getPriority()) && "normal".equals(queueItem.getPriority())) {
                        String queKey = RedisKeyItems.QUEUEN.getKey();
                        extracted(queueItem, queKey);
                    }
                    if (StringUtils.isNotBlank(queueItem.getPriority()) && "low".equals(queueItem.getPriority())) {
                        String queKey = RedisKeyItems.QUEUEL.getKey();
                        extracted(queueItem, queKey);
                    }
                    // 表示当前取的是最后一项 的值进行保留并传入下一次查询.
                    if (i == maps.size() - 1) {
                        lastItem = queueItem;
                    }
                }
                page++;
            }
        }
        // Same paging as the pending pass, but for retry items, which go to retryToRedis and so to
        // the end that pops first.
        page = 1;
        size = 1000;
        QueueItem retryQueue = new QueueItem();
        date = "2010-01-01 00:00:00";
        while (true) {
            List<Map<String, Object>> retryMaps = null;
            try {
                ElasticQuery.ElasticQueryBuilder retryBuild = ElasticQuery.ElasticQueryBuilder.newBuilder()
                        .index(Elastic.ESKeyItems.QUEUE_ITEM_INDEX.getTenantKey()).sort("@timestamp", Elastic.Order.asc);

                //每翻10页后回到第一页，并从上一批最后一项的时间戳开始继续查
                if (page >= 10) {
                    page = 1;
                    if (StringUtils.isNotEmpty(retryQueue.getTimestamp())) {
                        date = retryQueue.getTimestamp();
                    }
                }
                retryBuild.from(Elastic.Query.must, "@timestamp", Elastic.Query.gte, date);
                retryBuild.page(new ElasticQuery.ElasticPage(page, size));
                retryBuild.term(Elastic.Query.must, "status", "retry");
                ElasticResult retryResult = elasticService.query(retryBuild.build());

                retryMaps = retryResult.getHits();
            } catch (ElasticException e) {
                log.warn(e.getMessage());
            }
            if (!CollectionUtils.isNotEmpty(retryMaps)) {
                break;
            } else {
                for (int i = 0; i < retryMaps.size(); i++) {
                    Map<String, Object> map = retryMaps.get(i);
                    QueueItem queueItem = new QueueItem();
                    queueItem.setId(convertStr(map.get("id")));
                    queueItem.setQueueName(convertStr(map.get("queue_name")));
                    queueItem.setPriority(convertStr(map.get("priority")));
                    queueItem.setDeadline(convertStr(map.get("deadline")));
                    queueItem.setRobotNo(convertStr(map.get("robot_no")));
                    queueItem.setFailTryTimes(convertInt(map.get("fail_try_times")));
                    queueItem.setQueueMaxItems(convertInt(map.get("queue_max_items")));
                    queueItem.setQueueDesc(convertStr(map.get("queue_desc")));
                    queueItem.setItemNo(convertStr(map.get("item_no")));
                    queueItem.setRunTimes(convertInt(map.get("run_times")));
                    queueItem.setTimestamp(convertStr(map.get("@timestamp")));
                    queueItem.setStatus(convertStr(map.get("status")));
                    queueItem.setStartTime(convertStr(map.get("start_time")));
                    queueItem.setEndTime(convertStr(map.get("end_time")));
                    queueItem.setFailDesc(convertStr(map.get("fail_desc")));
                    queueItem.setJobNo(convertStr(map.get("job_no")));
                    // Only the retry pass reads deadline_null, because only retryToRedis uses it.
                    queueItem.setDeadlineNull(convertStr(map.get("deadline_null")));

                    if (StringUtils.isNotBlank(queueItem.getPriority()) && "high".equals(queueItem.getPriority())) {
                        String queKey = RedisKeyItems.QUEUEH.getKey();
                        retryToRedis(queueItem, queKey);
                    }
                    if (StringUtils.isNotBlank(queueItem.getPriority()) && "normal".equals(queueItem.getPriority())) {
                        String queKey = RedisKeyItems.QUEUEN.getKey();
                        retryToRedis(queueItem, queKey);
                    }
                    if (StringUtils.isNotBlank(queueItem.getPriority()) && "low".equals(queueItem.getPriority())) {
                        String queKey = RedisKeyItems.QUEUEL.getKey();
                        retryToRedis(queueItem, queKey);
                    }
                    // 表示当前取的是最后一项 的值进行保留并传入下一次查询.
                    if (i == retryMaps.size() - 1) {
                        retryQueue = queueItem;
                    }
                }
                page++;
            }
        }
        // The license path and the file name are joined by plain concatenation, so the file lands
        // inside the folder only when the configured path ends with a separator.
        String licensePath = fileConfig.getLicensePath();
        String fileName = "TemporaryUpgradeFile";
        File file = new File(licensePath);
        //文件夹创建
        if (!file.exists()) {
            try {
                file.mkdirs();
            } catch (SecurityException e) {
                log.warn("文件夹已存在");
            }

        }
        //创建文件
        File filePathName = new File(licensePath + fileName);
        if (!filePathName.exists()) {
            try {
                // createNewFile does nothing when the file already exists; an IOException is only
                // logged, and the method still returns true.
                filePathName.createNewFile();
            } catch (IOException e) {
                log.warn("文件夹创建失败");
            }
        }
        return true;
    }


    /**
     * Adds a pending item to the left end of its list, so it is popped after everything already
     * queued.
     */
    private void extracted(QueueItem queueItem, String queKey) {
        boolean b = redisUtils.hasKey(queKey + RedisKeyItems.KEY_SPLIT.getKey() + queueItem.getQueueName());
        // When the list exists, the whole list is read and the item is added only if its id is not
        // already there. This check is what keeps repeated syncs from adding duplicates.
        if (b) {
            List<Object> list = redisUtils.getList(queKey + RedisKeyItems.KEY_SPLIT.getKey() + queueItem.getQueueName());
            List<String> redisIds = new ArrayList<>();
            for (Object o : list) {
                Map<String, Object> omap = (Map<String, Object>) o;
                String reId = (String) omap.get("id");
                redisIds.add(reId);
            }
            if (StringUtils.isNotBlank(queueItem.getId()) && !redisIds.contains(queueItem.getId())) {
                String id = queueItem.getId();
                Map<String, Object> queueRds = new HashMap<>();
                queueRds.put("id", id);
                queueRds.put("deadline", queueItem.getDeadline());
                redisUtils.leftPush(queKey + RedisKeyItems.KEY_SPLIT.getKey() + queueItem.getQueueName(), queueRds);
            }
        } else {
            // When the list does not exist yet, the entry is pushed without the id check, so a
            // blank id is also added.
            String id = "";
            Map<String, Object> queueRds = new HashMap<>();
            queueRds.put("id", queueItem.getId());
            queueRds.put("deadline", queueItem.getDeadline());
            redisUtils.leftPush(queKey + RedisKeyItems.KEY_SPLIT.getKey() + queueItem.getQueueName(), queueRds);
        }
    }

    /**
     * Pushes a retry item to the right end, the same end rightPop reads from, so retry items are
     * handed out before pending items already in the list.
     */
    private void retryToRedis(QueueItem queueItem, String queKey) {
        boolean b = redisUtils.hasKey(queKey + RedisKeyItems.KEY_SPLIT.getKey() + queueItem.getQueueName());
        if (b) {
            List<Object> list = redisUtils.getList(queKey + RedisKeyItems.KEY_SPLIT.getKey() + queueItem.getQueueName());
            List<String> redisIds = new ArrayList<>();
            for (Object o : list) {
                Map<String, Object> omap = (Map<String, Object>) o;
                String reId = (String) omap.get("id");
                redisIds.add(reId);
            }
            if (StringUtils.isNotBlank(queueItem.getId()) && !redisIds.contains(queueItem.getId())) {
                String id = queueItem.getId();
                Map<String, Object> queueRds = new HashMap<>();
                queueRds.put("id", id);
                queueRds.put("deadline", queueItem.getDeadline());
                redisUtils.rightPush(queKey + RedisKeyItems.KEY_SPLIT.getKey() + queueItem.getQueueName(), queueRds);
            }
        } else {
            String id = queueItem.getId();
            Map<String, Object> queueRds = new HashMap<>();
            queueRds.put("id", id);
            // For a new list, the deadline key is left out only when the item was stored without a
            // deadline (deadline_null "-1" and no deadline value). The existing-list branch above
            // always sets the key.
            if (!"-1".equals(queueItem.getDeadlineNull())||ObjectUtils.isNotEmpty(queueItem.getDeadline()))
            queueRds.put("deadline", queueItem.getDeadline());
            redisUtils.rightPush(queKey + RedisKeyItems.KEY_SPLIT.getKey() + queueItem.getQueueName(), queueRds);
        }
    }
}
