/*
 * Drains queue item status messages from a Redis list and applies each one as a state change to
 * the matching Elasticsearch queue item documents. For every hit it checks that the move from the
 * stored status to the requested one is allowed, then writes the changed fields. It then records a
 * read, edit or delete entry through QueueItemServiceImpl.addEsIndex. A failure that still has
 * retries left is stored as RETRY, and its id is pushed back onto the Redis queue list for its
 * priority. The loop ends after repeated empty polls, and call reports whether it ended without an
 * escaping exception.
 */
package com.calvizo.api.apione.queueitemstatus;

import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import com.calvizo.api.apione.constants.PriorityEnum;
import com.calvizo.api.apione.service.impl.QueueItemServiceImpl;
import com.calvizo.common.ResultStatus;
import com.calvizo.common.elastic.Elastic;
import com.calvizo.common.elastic.ElasticQuery;
import com.calvizo.common.elastic.ElasticResult;
import com.calvizo.common.elastic.ElasticService;
import com.calvizo.common.redis.RedisKeyItems;
import com.calvizo.common.redis.RedisUtils;
import com.calvizo.common.util.DateUtils;
import com.calvizo.common.util.SpringUtils;
import com.calvizo.rpa.enums.ItemQueueStatus;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

public class QueueItemStatusDo implements Callable<Boolean> {

	private Log log = LogFactory.get(getClass());
	/**
	 * These services are resolved once, at class initialization, and shared by all instances; log
	 * is per instance.
	 */
	private static RedisUtils redisUtils = SpringUtils.getBean(RedisUtils.class);
	private static ElasticService elasticService = SpringUtils.getBean(ElasticService.class);
	private static QueueItemServiceImpl queueItemService = SpringUtils.getBean(QueueItemServiceImpl.class);

	@Override
	public Boolean call() throws Exception {
		try {
			log.info("更新队列项线程已启动");
			modifyQueueStatus();
			return true;
		} catch (Exception e) {
			log.warn(e);
		}
		return false;
	}

	/**
	 * 更新队列项状态
	 */
	private void modifyQueueStatus() {
		// Counts empty pops over the whole run, because a popped message does not reset it. The
		// loop exits on the seventh empty pop, after six 50 ms sleeps, about 300 ms of waiting in
		// total.
		int sleepTime = 0;
		while (true) {
			try {
				// Each entry is cast to a map of message fields; a null return means the list is
				// currently empty.
				Map<String, Object> queueStatusRds = (Map<String, Object>) redisUtils
						.rightPop(RedisKeyItems.QUEUE_ITEM_STATUS.getKey());
				if (queueStatusRds == null) {
					if (sleepTime > 5) {
						log.info("队列项更新操作已处理完");
						break;
					}
					Thread.sleep(50);
					sleepTime++;
					continue;
				}
				String itemNo = MapUtils.getString(queueStatusRds, "itemNo");
				String status = MapUtils.getString(queueStatusRds, "status");
				// result, jobNo and procCode fall back to an empty string; the other fields may
				// stay null.
				final String result = queueStatusRds.get("result") != null
						? String.valueOf(queueStatusRds.get("result"))
						: "";
				String queueName = MapUtils.getString(queueStatusRds, "queueName");
				String agentNo = MapUtils.getString(queueStatusRds, "agentNo");
				String jobNo = queueStatusRds.get("jobNo") != null ? String.valueOf(queueStatusRds.get("jobNo")) : "";
				String procCode = queueStatusRds.get("procCode") != null
						? String.valueOf(queueStatusRds.get("procCode"))
						: "";
				String orgCode = MapUtils.getString(queueStatusRds, "orgCode");
				String agentType = MapUtils.getString(queueStatusRds, "agentType");
				ElasticQuery.ElasticQueryBuilder eBuilder = ElasticQuery.ElasticQueryBuilder.newBuilder()
						.index(Elastic.ESKeyItems.QUEUE_ITEM_INDEX.getTenantKey());
				// Exact match on item_no, and every hit is processed, so several documents sharing
				// one item number are each updated.
				eBuilder.term(Elastic.Query.must, "item_no", itemNo);
				ElasticResult elasticResult = elasticService.query(eBuilder.build());
				// This is only logged; processing continues with whatever hits were returned.
				if (elasticResult.getTotal() <= 0) { // es中对应的队列项找不到
					log.error(ResultStatus.QUEUE_DATA_NOT_EXIST.getMsg());
				}
				List<Map<String, Object>> dataList = (List<Map<String, Object>>) elasticResult.getHits();
				for (Map<String, Object> map : dataList) {
					String id = map.get("id").toString();
					String statusOriginal = map.get("status").toString(); // 原始状态
					// Both counters default to 0 when the document lacks the field.
					int failTryTimes = 0;
					if (map.get("fail_try_times") != null) {
						failTryTimes = convertInt(map.get("fail_try_times").toString());// 重试次数
					}
					int runTimes = 0;
					if (map.get("run_times") != null) {
						runTimes = Integer.parseInt(map.get("run_times").toString());// 已执行次数
					}
					Map<String, Object> source = new HashMap<>();
					// A blank status skips every transition check and leaves status unchanged, so
					// only agent_type can be written.
					if (StringUtils.isNotBlank(status)) {
						// Allowed moves: PENDING to RUNNING, WAITTIMEOUT or DELETED; RUNNING to
						// SUCC, FAILED or DELETED; RETRY to RUNNING or DELETED; SUCC and
						// WAITTIMEOUT to DELETED only; FAILED to DELETED or RETRY. Any other move
						// is logged and that hit is skipped.
						if (ItemQueueStatus.PENDING.getCode().equals(statusOriginal)) {// 从待处理
							if (!ItemQueueStatus.RUNNING.getCode().equals(status)
									&& !ItemQueueStatus.WAITTIMEOUT.getCode().equals(status)
									&& !ItemQueueStatus.DELETED.getCode().equals(status)) {
								log.error(ResultStatus.STATUS_ERROR.getMsg());
								continue;
							} else if (ItemQueueStatus.RUNNING.getCode().equals(status)) {// 到处理中
								// Entering RUNNING stamps start_time, increments run_times and
								// records the message's orgCode.
								source.put("start_time", DateUtils.full());
								runTimes++;
								source.put("run_times", runTimes);
								source.put("org_code", orgCode);
							}
						} else if (ItemQueueStatus.RUNNING.getCode().equals(statusOriginal)) {// 从处理中
							if (!ItemQueueStatus.SUCC.getCode().equals(status)
									&& !ItemQueueStatus.FAILED.getCode().equals(status)
									&& !ItemQueueStatus.DELETED.getCode().equals(status)) {
								log.error(ResultStatus.STATUS_ERROR.getMsg());
								continue;
							} else if (ItemQueueStatus.FAILED.getCode().equals(status)) {
								source.put("fail_desc", result);// 返回失败原因
							}
							// Every accepted move out of RUNNING sets end_time; FAILED also stores
							// the message result as fail_desc.
							source.put("end_time", DateUtils.full());
						} else if (ItemQueueStatus.RETRY.getCode().equals(statusOriginal)) {// 从待重处理
							if (!ItemQueueStatus.RUNNING.getCode().equals(status)
									&& !ItemQueueStatus.DELETED.getCode().equals(status)) {
								log.error(ResultStatus.STATUS_ERROR.getMsg());
								continue;
							} else if (ItemQueueStatus.RUNNING.getCode().equals(status)) {// 到处理中
								source.put("start_time", DateUtils.full());
								runTimes++;
								source.put("run_times", runTimes);
								source.put("org_code", orgCode);
							}
						} else if (ItemQueueStatus.SUCC.getCode().equals(statusOriginal)) { // 从成功
							if (!ItemQueueStatus.DELETED.getCode().equals(status)) {
								log.error(ResultStatus.STATUS_ERROR.getMsg());
								continue;
							}
						} else if (ItemQueueStatus.WAITTIMEOUT.getCode().equals(statusOriginal)) {// 从等待超时
							if (!ItemQueueStatus.DELETED.getCode().equals(status)) {
								log.error(ResultStatus.STATUS_ERROR.getMsg());
								continue;
							}
						} else if (ItemQueueStatus.FAILED.getCode().equals(statusOriginal)) { // 从失败
							if (!ItemQueueStatus.DELETED.getCode().equals(status)
									&& !ItemQueueStatus.RETRY.getCode().equals(status)) {
								log.error(ResultStatus.STATUS_ERROR.getMsg());
								continue;
							}
						} else if (ItemQueueStatus.DELETED.getCode().equals(statusOriginal)) { // 从删除
							// A document already DELETED is never changed, not even its
							// agent_type.
							continue;
						}
						// 重试判断
						if (failTryTimes > 0 && failTryTimes >= runTimes
								&& ItemQueueStatus.FAILED.getCode().equals(status)) { // 重试状况
							source.put("status", ItemQueueStatus.RETRY.getCode());
						} else {
							source.put("status", status);
						}
					}
					if (StringUtils.isNotBlank(agentType)) {
						source.put("agent_type", agentType);
					}
					// This is a partial update by document id that changes only the keys in
					// source. On failure, the follow-up records and the requeue for this hit are
					// skipped.
					if (!elasticService.update(Elastic.ESKeyItems.QUEUE_ITEM_INDEX.getTenantKey(), id, source)) { // es更新失败
						log.warn("队列项更新到es异常" + id);
						continue;
					} else {
						log.info("队列项更新到es成功" + id);
						// These checks use the requested status, not the stored one, so a FAILED
						// report turned into RETRY still takes the edit path below.
						if (ItemQueueStatus.RUNNING.getCode().equals(status)) {
							// The hit map itself is reused: create_time is set and id is replaced
							// by sourceId before it is passed on as the read record.
							map.put("create_time", DateUtils.full());
							map.put("id", map.get("sourceId"));
							queueItemService.addEsIndex(map, "read", agentNo, agentType, jobNo, procCode);
						}
						if (ItemQueueStatus.SUCC.getCode().equals(status)
								|| ItemQueueStatus.FAILED.getCode().equals(status)) {
							// source already holds the new status and end_time; the hit's fields
							// are copied in and id is set to sourceId for the edit record.
							source.put("queue_name", map.get("queue_name"));
							source.put("create_time", DateUtils.full());
							source.put("fail_try_times", map.get("fail_try_times"));
							source.put("queue_max_items", map.get("queue_max_items"));
							source.put("custom_keys", map.get("custom_keys"));
							source.put("priority", map.get("priority"));
							source.put("item_no", map.get("item_no"));
							source.put("run_times", map.get("run_times"));
							source.put("queue_desc", map.get("queue_desc"));
							source.put("deadline", map.get("deadline"));
							source.put("org_code", map.get("org_code"));
							source.put("id", map.get("sourceId"));
							queueItemService.addEsIndex(source, "edit", agentNo, agentType, jobNo, procCode);
						}
						if (ItemQueueStatus.DELETED.getCode().equals(status)) {
							// The delete record carries only item number, queue name and time.
							Map<String, Object> params = new HashMap<>();
							params.put("item_no", itemNo);
							params.put("queue_name", queueName);
							params.put("create_time", DateUtils.full());
							queueItemService.addEsIndex(params, ItemQueueStatus.DELETED.getCode(), agentNo, agentType,
									jobNo, procCode);
						}
					}
					// Tests the status actually written, so this covers both a FAILED report
					// converted to RETRY and an explicit FAILED to RETRY move.
					if (ItemQueueStatus.RETRY.getCode().equals(source.get("status"))) {
						Map<String, Object> queueRds = new HashMap<>();
						queueRds.put("id", id);
						if (ObjectUtils.isNotEmpty(map.get("deadline"))) {
							queueRds.put("deadline", map.get("deadline").toString());
						}
						// The id, plus deadline when present, goes to the list named by the
						// priority prefix, KEY_SPLIT and the message's queueName. Any priority
						// other than high, normal or low pushes nothing.
						if (PriorityEnum.high.name().equals(map.get("priority").toString())) {
							redisUtils.leftPush(
									RedisKeyItems.QUEUEH.getKey() + RedisKeyItems.KEY_SPLIT.getKey() + queueName,
									queueRds);
						} else if (PriorityEnum.normal.name().equals(map.get("priority").toString())) {
							redisUtils.leftPush(
									RedisKeyItems.QUEUEN.getKey() + RedisKeyItems.KEY_SPLIT.getKey() + queueName,
									queueRds);
						} else if (PriorityEnum.low.name().equals(map.get("priority").toString())) {
							redisUtils.leftPush(
									RedisKeyItems.QUEUEL.getKey() + RedisKeyItems.KEY_SPLIT.getKey() + queueName,
									queueRds);
						}
					}
				}

			} catch (Exception e) {
				// Catching per message keeps one bad entry from ending the loop; that entry was
				// already popped and is not processed again.
				log.error(e, "队列项更新异常");
			}
		}
	}

	/**
	 * Returns null for null input; a non-numeric value makes Integer.valueOf throw
	 * NumberFormatException.
	 */
	private Integer convertInt(Object obj) {
		if (obj == null)
			return null;
		return Integer.valueOf(convertStr(obj));
	}

	private String convertStr(Object obj) {
		if (obj == null)
			return null;
		return String.valueOf(obj);
	}
}
