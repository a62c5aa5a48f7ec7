/*
 * Manages RPA work queues: queue definitions come from the database, queue items are stored as
 * Elasticsearch documents, and one Redis list per priority sets the dispatch order. addQueueItem
 * indexes a pending item, then pushes its document id and deadline onto the high, normal or low
 * list for its queue. popQueueItem drains those lists in that order and checks each id against
 * Elasticsearch before handing the item out. Status changes are not written to the index here:
 * running on pop, success or failure on update, and deleted on delete are each pushed as a map
 * onto one shared Redis status list.
 */
package com.calvizo.oapi.oapione.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.github.pagehelper.PageHelper;
import com.github.pagehelper.PageInfo;
import com.calvizo.api.apione.constants.PriorityEnum;
import com.calvizo.api.apione.mapper.QueueItemMapper;
import com.calvizo.api.apione.model.QueueItem;
import com.calvizo.api.apione.model.vo.DeleteQueueItemVo;
import com.calvizo.api.apione.model.vo.UpdateQueueVo;
import com.calvizo.common.ResultStatus;
import com.calvizo.common.ResultVo;
import com.calvizo.common.base.model.vo.ISearchEntityVo;
import com.calvizo.common.base.query.PageResult;
import com.calvizo.common.elastic.Elastic;
import com.calvizo.common.elastic.ElasticQuery.ElasticPage;
import com.calvizo.common.elastic.ElasticQuery.ElasticQueryBuilder;
import com.calvizo.common.elastic.ElasticResult;
import com.calvizo.common.elastic.ElasticException;
import com.calvizo.common.elastic.ElasticService;
import com.calvizo.common.exception.BizException;
import com.calvizo.common.exception.ISearchException;
import com.calvizo.common.redis.RedisKeyItems;
import com.calvizo.common.redis.RedisUtils;
import com.calvizo.common.util.DateUtils;
import com.calvizo.common.util.ISearchUtils;
import com.calvizo.oapi.oapione.mapper.OapiQueueMapper;
import com.calvizo.oapi.oapione.model.OapiQueue;
import com.calvizo.oapi.oapione.model.QueueItemVo;
import com.calvizo.oapi.oapione.model.vo.OapiQueueItemQueryVo;
import com.calvizo.oapi.oapione.model.vo.OapiQueueVo;
import com.calvizo.oapi.oapione.service.OapiQueueService;
import com.calvizo.rpa.enums.ItemQueueStatus;
import com.calvizo.rpa.model.Processes;
import com.calvizo.rpa.service.ProcessesService;
import com.calvizo.sauth.model.vo.UserDetailsVo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * RPA-队列控制接口相关<br/>
 *
 */
@Service
@Transactional
public class OapiQueueServiceImpl extends ServiceImpl<OapiQueueMapper, OapiQueue> implements OapiQueueService {
	
	/**
	 * Holds the queue item documents and the data-access audit documents; every item read, count
	 * and insert in this class goes through it.
	 */
	@Autowired
	private ElasticService elasticService;
	
	/**
	 * Reads queue definition rows by queue name; the row supplies limits and defaults that are
	 * copied into each new item.
	 */
	@Autowired
	private QueueItemMapper queueItemMapper;
	
	/**
	 * Holds the per-priority dispatch lists and the shared status-change list that this class
	 * feeds.
	 */
	@Autowired
	private RedisUtils redisUtils;
	
	/**
	 * Used only to look up a process name for the audit document when a process code is given.
	 */
	@Autowired
	private ProcessesService processesService;
	
	/**定义队列状态合法有效值*/
	private static final List<String> STATUS_LIST = Arrays.asList(ItemQueueStatus.FAILED.getCode(),
																  ItemQueueStatus.SUCC.getCode(),
																  ItemQueueStatus.RUNNING.getCode(),
																  ItemQueueStatus.RETRY.getCode(),
																  ItemQueueStatus.PENDING.getCode());
	
	/**
     * 查询队列管理列表
     * @param queueVo
     * @return
     */
	@Override
    public PageResult<OapiQueue> getQueueList(OapiQueueVo queueVo) {
        // PageHelper binds paging to the next mapper query on this thread, so startPage must run
        // directly before getPageData and nothing may query in between.
        PageHelper.startPage(queueVo.getPage(), queueVo.getSize());
        List<OapiQueue> list = baseMapper.getPageData(queueVo);
        // PageInfo reads the total row count that PageHelper attached to the returned list, so the
        // total covers all matches, not just this page.
        PageInfo<OapiQueue> pageInfo = new PageInfo<OapiQueue>(list);
        return new PageResult<OapiQueue>(list, pageInfo.getTotal());
    }

    @Override
    public PageResult<OapiQueue> pageQuery(UserDetailsVo tokenUser, ISearchEntityVo entityVo) {
        return null;
    }

	/**
	 * 删除队列与清空数据时参数验证
	 *   queueName, queueId只需一项即可
	 * @param queueVo
	 * @return
	 */
	@Override
	public ResultVo<?> validationDeleteOrempty(OapiQueueVo queueVo) {
		// Either identifier is enough, but at least one must be present; with both blank nothing
		// is looked up.
		if (queueVo.getQueueId()==null && StringUtils.isBlank(queueVo.getQueueName())) {
			return ResultVo.error(ResultStatus.NULL_PARAM);
		}
		QueryWrapper<OapiQueue> query = new QueryWrapper<>();
		OapiQueue queue = null;
		// The id is tried first; the name is only used when no id was given or the id matched no
		// row.
		if (queueVo.getQueueId()!=null) {
			query.eq("ID", queueVo.getQueueId());
			queue = getOne(query);
		}
		if (queue==null && StringUtils.isNotBlank(queueVo.getQueueName())) {
			// When the id lookup already added a condition, or() makes the second query match ID
			// or QUEUE_NAME, and LIMIT 1 keeps getOne to a single row if several match.
			query.or();
			query.eq("QUEUE_NAME", queueVo.getQueueName());
			query.last("Limit 1");
			queue = getOne(query);
		}
		if (queue == null) {
			return ResultVo.error(ResultStatus.QUEUE_NOT_EXIST);
		}
		return ResultVo.ok(queue);
	}
	

    /**
     * 弹出队列消息, 只取首个数据
     * @param queueName queueName
     * @return
     */
	@Override
	public Map<String, Object> popQueueItem(String queueName) {
		// The queue definition is only checked for existence here; its name is reused below to
		// filter the Elasticsearch lookup.
		QueueItem queue = getQueueByQueueName(queueName, null);
		if (queue == null) {
			throw new BizException(ResultStatus.QUEUES_NOT_EXIST);
		}

		// Loops until a Redis entry is confirmed still pending in Elasticsearch, or until all
		// three priority lists are empty.
		while (true) {
			String id = null;
			String deadline = null;
			// Lists are keyed as prefix + separator + queue name. addQueueItem leftPushes and this
			// rightPops, so each priority list is first in, first out.
			String popKey = RedisKeyItems.QUEUEH.getKey() + RedisKeyItems.KEY_SPLIT.getKey() + queueName;

			@SuppressWarnings("unchecked")
			Map<String, Object> redisqueue = (Map<String, Object>)redisUtils.rightPop(popKey);
			if (redisqueue != null ) {
				id = String.valueOf(redisqueue.get("id"));
				deadline = String.valueOf(redisqueue.get("deadline"));
			}else {
				popKey = RedisKeyItems.QUEUEN.getKey() + RedisKeyItems.KEY_SPLIT.getKey() + queueName;
				redisqueue = (Map<String, Object>)redisUtils.rightPop(popKey);
				if (redisqueue != null ) {
					id = String.valueOf(redisqueue.get("id"));
					deadline = String.valueOf(redisqueue.get("deadline"));
				}else {
					popKey = RedisKeyItems.QUEUEL.getKey() + RedisKeyItems.KEY_SPLIT.getKey() + queueName;
					redisqueue = (Map<String, Object>)redisUtils.rightPop(popKey);
					if (redisqueue != null ) {
						id = String.valueOf(redisqueue.get("id"));
						deadline = String.valueOf(redisqueue.get("deadline"));
					}
				}
			}
			// An empty pop on all three lists leaves id null, so the method returns null to mean
			// there is nothing to hand out.
			if (StringUtils.isBlank(id) || StringUtils.isBlank(deadline)) {
				return null;
			}

			//根据id查询待处理的队列数据
			ElasticQueryBuilder eBuilder = ElasticQueryBuilder.newBuilder().index(Elastic.ESKeyItems.QUEUE_ITEM_INDEX.getTenantKey());
			eBuilder.terms(Elastic.Query.must, "status", ItemQueueStatus.PENDING.getCode(), ItemQueueStatus.RETRY.getCode());
			eBuilder.term(Elastic.Query.must, "queue_name", queue.getQueueName());
			// Matching on _id plus status pending or retry confirms the entry still refers to a
			// dispatchable item; items already running, finished or deleted return no hit.
			eBuilder.term(Elastic.Query.must, "_id", id);
			eBuilder.page(new ElasticPage(1, 1));
			eBuilder.sort("@timestamp", Elastic.Order.asc);
			ElasticResult elasticResult;
			try {
				elasticResult = elasticService.query(eBuilder.build());
			} catch (ElasticException e) {
				// On a search failure the entry goes back on the popping end of the same list, so
				// the next pop retrieves it first before the error is raised.
				redisUtils.rightPush(popKey, redisqueue);
				throw new ISearchException(ResultStatus.ES_CONNECTION_FAILED);
			}
			if (elasticResult.getTotal() > 0) {
				// The deadline check runs only once the item is confirmed. A deadline earlier than
				// now raises DEADLINE_LESS_NOW instead of returning the item.
				if (DateUtils.dateBefore(deadline, DateUtils.getCurrentDate())) {
					throw new BizException(ResultStatus.DEADLINE_LESS_NOW);
				}
				Map<String, Object> queueMap = elasticResult.getHits().get(0);
				return updateEsAndConvertToBean(queueMap);
			}
			//当前队列没有查到符合条件的数据,则从下一条再去取数据
		}
	}
	
	@SuppressWarnings("unused")
	private Map<String, Object> convertToBeanPriorityTopHign(List<Map<String, Object>> hits){
		if (CollectionUtils.isEmpty(hits)) {
			return null;
		}
		Map<String, Object> highMap = null;
		Map<String, Object> normalMap = null;
		Map<String, Object> lowMap = null;
		for (Map<String, Object> item : hits) {
			if (item == null) {
				continue;
			}
			Map<String, Object> itemMap = item;
			String priority = convertStr(itemMap.get("priority"));
			if (PriorityEnum.high.name().equals(priority)) {
				highMap = itemMap;
				break;
			}else if (normalMap == null && PriorityEnum.normal.name().equals(priority)) {
				normalMap = itemMap;
			}else if (lowMap == null && PriorityEnum.low.name().equals(priority)) {
				lowMap = itemMap;
			}
		}
		if (highMap!=null) {
			return updateEsAndConvertToBean(highMap);
		}
		if (normalMap!=null) {
			return updateEsAndConvertToBean(normalMap);
		}
		if (lowMap!=null) {
			return updateEsAndConvertToBean(lowMap);
		}
		return null;
	}
	
	
	/**
	 * Returns the item as a flat map and queues a RUNNING status change for it keyed by item_no.
	 * The document itself is not changed here.
	 */
	private Map<String, Object> updateEsAndConvertToBean(Map<String, Object> resultMap){
		//更新队列数据状态为running
		Map<String, Object> queueStatusRds = new HashMap<String, Object>();
		queueStatusRds.put("itemNo", resultMap.get("item_no"));
		queueStatusRds.put("status", ItemQueueStatus.RUNNING.getCode());
		queueStatusRds.put("result", null);
		queueStatusRds.put("queueName", resultMap.get("queue_name"));
		queueStatusRds.put("agentNo", null);
		queueStatusRds.put("jobNo", null);
		queueStatusRds.put("procCode", null);
		queueStatusRds.put("orgCode", null);
		// Status changes are queued on the shared status list rather than written to
		// Elasticsearch. The agent, job, process and org fields are sent as null.
		redisUtils.leftPush(RedisKeyItems.QUEUE_ITEM_STATUS.getKey(), queueStatusRds); 
		return mapConverttQueueItem(resultMap);
	}
	
	/**
	 * map数据转换为map
	 * @param item
	 * @return
	 */
	@SuppressWarnings({ "unchecked" })
	private Map<String, Object> mapConverttQueueItem(Map item){
		// Copies the known snake_case document fields onto a QueueItem, then turns that bean back
		// into a map. The result uses the bean's property names, and fastjson's default
		// serialization leaves out fields that are null.
		Map map = item;
		QueueItem queueItem = new QueueItem();
		queueItem.setId(convertStr(map.get("id")));
		queueItem.setQueueName(convertStr(map.get("queue_name")));
		queueItem.setPriority(convertStr(map.get("priority")));
		queueItem.setDeadline(convertStr(map.get("deadline")));
		queueItem.setRobotNo(convertStr(map.get("robot_no")));
		// The numeric fields go through convertInt, so they must render as plain integer text; a
		// value such as 3.0 would throw NumberFormatException.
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
		
		// custom_keys holds the raw JSON array string saved by queueItemElasticAdd. When it is
		// absent no list is produced and no custom keys are added.
		List<Map<String, Object>> customKey = (List<Map<String, Object>>) JSON.parseObject(convertStr(map.get("custom_keys")), List.class);
		if (CollectionUtils.isNotEmpty(customKey)) {
			for (Map<String, Object> itemKey : customKey) {
				if (StringUtils.isNotBlank(convertStr(itemKey.get("key")))) {
					// Each custom key becomes a top-level entry and overwrites any standard field
					// of the same name. Entries with a blank key are skipped.
					returnMap.put(convertStr(itemKey.get("key")), itemKey.get("value"));
				}
			}
		}
		return returnMap;
	}
	
	/**
	 * Null stays null, so absent fields stay absent rather than becoming the text "null".
	 */
	private String convertStr(Object obj) {
		if (obj == null) {
			return null;
		}
		return String.valueOf(obj);
	}
	
	private Integer convertInt(Object obj) {
		if (obj == null) {
			return null;
		}
		return Integer.valueOf(convertStr(obj));
	}
	
	/**
     * 删除队列消息
     * 验证队列是否存在
     * @param deleteQueueItemVo
     * @return
     */
	@SuppressWarnings("unchecked")
	@Override
	public ResultVo<Object> deleteQueueItem(DeleteQueueItemVo deleteQueueItemVo){
		// items may be a single item number string, a single map with an itemNo entry, or a list
		// mixing strings and such maps. Any other type leaves paramItems empty.
		Object items = deleteQueueItemVo.getItems();
		QueueItem queue = getQueueByQueueName(deleteQueueItemVo.getQueueName());
		if (queue == null) {
			throw new BizException(ResultStatus.QUEUES_NOT_EXIST);
		}

		//将items转换为itemNO的Map集合
		List<Map<String,String>> paramItems  =  new ArrayList<Map<String,String>>();
		if (items instanceof List<?>) {
			List<?> list = (List<?>) items;
			list.forEach((Object one)->{
				// Plain strings in the list are taken as single item numbers with no splitting.
				if (one instanceof String) {
					//参数是String类型的id集合
					//转换为对应字段的结构
					Map<String, String> itemsMap1 = new HashMap<String, String>();
					itemsMap1.put("itemNo", (String)one);
					paramItems.add(itemsMap1);
				}else if (one instanceof Map<?, ?>) {
					List<Map<String,String>> itemsList = new ArrayList<Map<String,String>>();
					Map<String, String> mapOne = (Map<String, String>)one;
					//如果存在多个id,使用逗号分隔
					String itemno = mapOne.get("itemNo");
					if (StringUtils.isNotBlank(itemno)) {
						//去除[]
						if (itemno.startsWith("[")) {
							itemno = itemno.substring(1);
						}
						if (itemno.endsWith("]")) {
							itemno = itemno.substring(0, itemno.length()-1);
						}
						// No whitespace is trimmed, so in "'a', 'b'" the second piece keeps its
						// leading space and its opening quote.
						List<String> array = Arrays.asList(itemno.split(","));
						array.forEach((String item)-> {
							//去除单引号
							if (item.startsWith("'")) {
								item = item.substring(1);
							}
							if (item.endsWith("'")) {
								item = item.substring(0, item.length()-1);
							}
							Map<String, String> itemsMap2 = new HashMap<String, String>();
							itemsMap2.put("itemNo", item);
							itemsList.add(itemsMap2);
						});
					}
					paramItems.addAll(itemsList);
				}
			});
		}else if (items instanceof Map<?, ?>) {
			// A single map is used as is and must carry the number under itemNo for the query
			// below to match it.
			paramItems.add((Map<String, String>)items);
		}else if (items instanceof String) {
			//参数是String类型的id集合
			//转换为对应字段的结构
			Map<String, String> itemsMap1 = new HashMap<String, String>();
			itemsMap1.put("itemNo", (String)items);
			paramItems.add(itemsMap1);
		}
		//验证items
		if (paramItems.isEmpty()) {
			throw new ISearchException(ResultStatus.QUEUE_ITEMS_IS_NULL);
		}
		ElasticQueryBuilder eBuilder = ElasticQueryBuilder.newBuilder().index(Elastic.ESKeyItems.QUEUE_ITEM_INDEX.getTenantKey());
		// A single page of up to 10000 hits is fetched; matches beyond that are not marked
		// deleted.
		eBuilder.page(new ElasticPage(1, 10000));
		//按itemNo查询对应的队列数据
		ElasticQueryBuilder subBuilder = ElasticQueryBuilder.newBuilder();
		// Each number becomes a should term inside one must group, so a document matches if its
		// item_no equals any of the given numbers.
		paramItems.forEach(itemNo ->{
			subBuilder.term(Elastic.Query.should, "item_no", itemNo.get("itemNo"));
		});
		eBuilder.sub(Elastic.Query.must, subBuilder.build());
        ElasticResult result = elasticService.query(eBuilder.build());
        List<Map<String, Object>> hits = result.getHits();
        
		//所有数据queueName
		Map<String, String> queueNameMap = new HashMap<String, String>();
		// Every hit gets a DELETED status change queued on the shared status list; the document is
		// not removed here. Numbers with no matching document are ignored, and the call still
		// returns ok.
		for(Map<String,Object> map : hits) {
			queueNameMap.put(MapUtils.getString(map, "item_no"),  MapUtils.getString(map, "queue_name"));
			//队列状态包含 已删除
	        Map<String, Object> queueStatusRds = new HashMap<String, Object>();
	        queueStatusRds.put("itemNo", MapUtils.getString(map, "item_no"));
	        queueStatusRds.put("status", ItemQueueStatus.DELETED.getCode());
	        queueStatusRds.put("result", null);
	        queueStatusRds.put("queueName", MapUtils.getString(map, "queue_name"));
			queueStatusRds.put("agentNo", null);
			queueStatusRds.put("jobNo", null);
			queueStatusRds.put("procCode", null);
			queueStatusRds.put("orgCode", null);
	        redisUtils.leftPush(RedisKeyItems.QUEUE_ITEM_STATUS.getKey(), queueStatusRds);
		}
		return ResultVo.ok();
	}
	
	/**
     * 更新队列消息
     * 验证队列是否存在
     * @param updateQueueItemVo
     * @return
     */
	@Override
	public ResultVo<String> updateQueueItem(UpdateQueueVo updateQueueItemVo){
		String itemNo = updateQueueItemVo.getItemNo();
		String status = updateQueueItemVo.getStatus();
		String result = updateQueueItemVo.getResult();
		String queueName = updateQueueItemVo.getQueueName();
		// Checks run in this order: item number, status presence, queue existence, then the status
		// value. The first failure is returned as an error result rather than thrown.
		if (StringUtils.isBlank(itemNo)) {
			return new ResultVo<String>(ResultStatus.QUEUE_ITEM_NO_IS_NULL);
		}
		if (StringUtils.isBlank(status)) {
			return new ResultVo<String>(ResultStatus.QUEUE_STATUS_NOLL);
		}
		QueueItem queueItem = getQueueByQueueName(queueName);
		if (queueItem == null) {
			return new ResultVo<String>(ResultStatus.QUEUES_NOT_EXIST);
		}
		// Only success and failure are accepted, so running, retry, pending and deleted cannot be
		// set through this call.
		if (!ItemQueueStatus.SUCC.getCode().equals(status) && !ItemQueueStatus.FAILED.getCode().equals(status)) {
			return new ResultVo<String>(ResultStatus.STATUS_ERROR);
		}
        Map<String, Object> queueStatusRds = new HashMap<String, Object>();
        queueStatusRds.put("itemNo", itemNo);
        queueStatusRds.put("status", status);
        // The caller's result text travels with the status change; the item itself is not looked
        // up in Elasticsearch.
        queueStatusRds.put("result", result);
        queueStatusRds.put("queueName", queueName);
		queueStatusRds.put("agentNo", null);
		queueStatusRds.put("jobNo", null);
		queueStatusRds.put("procCode", null);
		queueStatusRds.put("orgCode", null);
		redisUtils.leftPush(RedisKeyItems.QUEUE_ITEM_STATUS.getKey(), queueStatusRds);
		return ResultVo.ok();
	}

	
	/**
     * 查询队列详细内容
     * 验证队列是否存在 分页TPO
     * @param query
     * @return
     */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public PageResult<QueueItem> listQueueItem(OapiQueueItemQueryVo query){
		String queueName = query.getQueueName();
		if (StringUtils.isBlank(queueName)) {
			throw new ISearchException(ResultStatus.NULL_PARAM);
		}
		QueueItem queue = getQueueByQueueName(queueName);
		if (queue == null) {
			throw new BizException(ResultStatus.QUEUES_NOT_EXIST);
		}
		//校验参数  
		//校验优先级常量
		String priority = query.getPriority();
		// An unknown priority is rejected when this enum's code lookup returns blank for it; a
		// blank priority means no priority filter.
		if (StringUtils.isNotBlank(priority) && StringUtils.isBlank(com.calvizo.common.enums.PriorityEnum.code(priority))) {
			throw new ISearchException(ResultStatus.PARAM_PRIORITY_ERROR);
		}
		//校验状态常量值
		String status = query.getStatus();
		// Status filters are limited to STATUS_LIST, which has no DELETED entry, so deleted items
		// can never be requested.
		if (StringUtils.isNotBlank(status) && !STATUS_LIST.contains(status)) {
			throw new ISearchException(ResultStatus.PARAM_STATUS_ERROR);
		}
		
		// Results are ordered newest first by @timestamp, and paging is passed straight to
		// Elasticsearch using the query's page and size.
		ElasticQueryBuilder builder = ElasticQueryBuilder.newBuilder()
                .index(Elastic.ESKeyItems.QUEUE_ITEM_INDEX.getTenantKey())
                .sort("@timestamp", Elastic.Order.desc)
                .page(new ElasticPage(query.getPage(), query.getSize()));
		if (StringUtils.isNotBlank(query.getQueueName())) {
			builder.term(Elastic.Query.must, "queue_name", query.getQueueName());
		}
		if (StringUtils.isNotBlank(query.getPriority())) {
			builder.term(Elastic.Query.must, "priority", query.getPriority());
		}
		if (StringUtils.isNotBlank(query.getStatus())) {
			builder.term(Elastic.Query.must, "status", query.getStatus());
		}
		//required不显示已删除的
		builder.term(Elastic.Query.mustnot, "status", ItemQueueStatus.DELETED.getCode());
		//过滤条件及时间戳范围查询
        if (StringUtils.isNotBlank(query.getFilter())) {
        	// The filter text is passed to Elasticsearch as a Lucene query string and combined
        	// with the other conditions as a further must clause.
        	builder.lucene(Elastic.Query.must, query.getFilter());
        }
        if (StringUtils.isNotEmpty(query.getFrom())) {
        	// from and to are converted with DateUtils.esDateStr and are both inclusive; either
        	// one may be given alone.
        	builder.from(Elastic.Query.must, "@timestamp", Elastic.Query.gte, DateUtils.esDateStr(query.getFrom()));
        }
        if (StringUtils.isNotEmpty(query.getTo())) {
        	builder.to(Elastic.Query.must, "@timestamp", Elastic.Query.lte, DateUtils.esDateStr(query.getTo()));
        }
        ElasticResult esResult = elasticService.query(builder.build());
        //数据转换
        PageResult result = new PageResult<>();
        result.setItems(convertToBean(esResult.getHits()));
        // The total is the full match count from Elasticsearch, not the size of the current page.
        result.setTotal(esResult.getTotal());
        return result;
	}
	
	/**
	 * Always returns a list, empty for null or empty hits. Null hits are skipped, so the list can
	 * be shorter than the page size.
	 */
	private List<Map<String, Object>> convertToBean(List<Map<String, Object>> hits){
		List<Map<String, Object>> list =new ArrayList<Map<String, Object>>();
		if (CollectionUtils.isEmpty(hits)) {
			return list;
		}
		for(Map<String, Object> item : hits) {
			if (item == null) {
				continue;
			}
			Map<String, Object> queueItem = mapConverttQueueItem(item);
			list.add(queueItem);
		}
		return list;
	}
	


    /**
     * 添加队列消息
     * @param queueItem
     * @return
     */
	@Override
	public boolean addQueueItem(QueueItemVo queueItem) {
		QueueItem queue = getQueueByQueueName(queueItem.getQueueName());
		if (queue == null) {
			throw new BizException(ResultStatus.QUEUES_NOT_EXIST);
		}
		// These values are set on the loaded queue row so that queueItemElasticAdd copies them
		// into the new item document.
		queue.setPriority(queueItem.getPriority());
		queue.setDeadline(queueItem.getDeadline());
		//添加数据对当前queue状态为【待完成】的数据进行条数统计
		ElasticQueryBuilder builder = ElasticQueryBuilder.newBuilder().index(Elastic.ESKeyItems.QUEUE_ITEM_INDEX.getTenantKey());
		// Capacity counts only pending and retry items in this queue. For example, with
		// queueMaxItems 100 and 100 such items, the hundred-and-first add is rejected.
		builder.terms(Elastic.Query.must, "status", ItemQueueStatus.PENDING.getCode(), ItemQueueStatus.RETRY.getCode());
		builder.term(Elastic.Query.must, "queue_name", queueItem.getQueueName());
        ElasticResult data = elasticService.query(builder.build());
        long total = data.getTotal();
		if (total >= queue.getQueueMaxItems()) {
			throw new BizException(ResultStatus.QUEUE_TIMES_MORE);
		}

		// Returns the Elasticsearch document id, which is what popQueueItem later matches against
		// _id.
		String id = queueItemElasticAdd(queue, queueItem.getKeys());
		
		Map<String, Object> queueRds = new HashMap<String, Object>();
		queueRds.put("id", id);
		queueRds.put("deadline", queue.getDeadline());
		// A priority other than high, normal or low is still indexed, but it is pushed onto no
		// list, so popQueueItem never hands it out.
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
	 * Returns the first queue definition with this exact name, or null when none exists.
	 */
	private QueueItem getQueueByQueueName(String queueName, String orgCode) {
		QueryWrapper<QueueItem> wrapper = new QueryWrapper<QueueItem>();
		wrapper.eq("QUEUE_NAME", queueName);
		wrapper.last("LIMIT 1");
		return queueItemMapper.selectOne(wrapper);
	}
	
	private QueueItem getQueueByQueueName(String queueName) {
		return getQueueByQueueName(queueName, null);
	}
	
	

	private String queueItemElasticAdd(QueueItem queue, String keys) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.remove("queueName");
		// Each item copies the queue's retry count, capacity, robot and description, so later
		// changes to the queue do not affect existing items.
		params.put("queue_name", queue.getQueueName());
		params.put("status", ItemQueueStatus.PENDING.getCode());
		params.put("fail_try_times", queue.getFailTryTimes());
		params.put("queue_max_items", queue.getQueueMaxItems());
		params.put("robot_no", queue.getRobotNo());
		params.put("queue_desc", queue.getQueueDesc());
		// The id field in the document is the queue definition's id; the item's own document id is
		// the value indexByMap returns.
		params.put("id", queue.getId());
		// A fresh UUID gives each item its item_no, which the update, delete and status-change
		// calls use to find it.
		params.put("item_no", UUID.randomUUID().toString());
		params.put("create_time", DateUtils.full());
		if (StringUtils.isBlank(queue.getDeadline())) {
			// With no deadline, only a deadline_null marker of -1 is written and there is no
			// deadline field.
			params.put("deadline_null", -1);
		} else {
			params.put("deadline", queue.getDeadline());
		}
		params.put("priority", queue.getPriority());
		params.put("run_times", 0);
		if (StringUtils.isNotBlank(keys)) {
			// keys must be a JSON array of key/value objects. For
			// [{"key":"orderNo","value":"A1"}], orderNo=A1 becomes its own field and the whole
			// string is also kept in custom_keys.
			JSONArray arry = JSONArray.parseArray(keys);
			for (int i = 0; i < arry.size(); i++) {
				JSONObject obj = arry.getJSONObject(i);
				// Custom keys are added after the standard fields, so a key such as status would
				// overwrite them.
				params.put(obj.getString("key"), obj.get("value"));
			}
			//多key一起保存
			params.put("custom_keys", keys);
		} 
		//写入ES队列数据索引
		String id = elasticService.indexByMap(Elastic.ESKeyItems.QUEUE_ITEM_INDEX.getTenantKey(), params);
		// Records the create action in the data-access index. The process code is null, so no
		// process name lookup happens for this call.
		addEsIndex(params, "create", queue.getRobotNo(), queue.getJobNo(), null);
		return id;
	}
		
	
	/**
	 * Builds an audit document from a copy of params. data_no is put first, so params may
	 * overwrite it, while the module, action, robot and job fields are put last and override
	 * params.
	 */
	private void addEsIndex(Map<String, Object> params, String action, String agentNo , String jobNo, String procCode) {
		Map<String, Object> document = new HashMap<>();
		document.put("data_no", ISearchUtils.uuid());
		document.putAll(params);
		document.put("data_module", "queue");
		document.put("action", action);
		document.put("robot_no", agentNo);
		document.put("job_no", jobNo);
		//添加进程名称
		if (StringUtils.isNotBlank(procCode)) {
			// The process name is added only when a code is given and it resolves to a process;
			// otherwise the document has no proc_name.
			Processes processes = processesService.queryByCode(procCode);
			if (processes !=null) {
				document.put("proc_name", processes.getProcName());
			}
		}
		elasticService.indexByMap(Elastic.ESKeyItems.DATA_ACCESS_INDEX.getTenantKey(), document);
	}

}
