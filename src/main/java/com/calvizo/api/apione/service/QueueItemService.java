package com.calvizo.api.apione.service;

import com.calvizo.api.apione.model.QueueItem;
import com.calvizo.api.apione.model.vo.AddQueueItem;
import com.calvizo.api.apione.model.vo.BaseApiVo;
import com.calvizo.api.apione.model.vo.DeleteQueueItemVo;
import com.calvizo.api.apione.model.vo.QueueItemQuery;
import com.calvizo.api.apione.model.vo.UpdateQueueItemVo;
import com.calvizo.common.ResultVo;
import com.calvizo.common.base.query.PageResult;
import com.calvizo.common.interceptor.security.ApiOAuthSecurityHandler;

import java.util.Map;

/**
 * 
 * <p>
 * API接口--客户端队列接口
 * 
 */
public interface QueueItemService {

	/**
	 * 分页查询队列数据
	 * 
	 * @param item
	 * @param orgCode
	 *            组织编码
	 * @param agentNo
	 *            机器人编号
	 * @return
	 */
	PageResult<QueueItem> listQueueItem(QueueItemQuery item, String orgCode, String agentNo);

	/**
	 * 按照规则返回下一个队列
	 * 
	 * @param agentNo
	 * @param queueNo
	 * @param client
	 * @param procCode
	 * @param userNo
	 * @return
	 */
	Map<String, Object> popQueueItem(String agentNo, String queueNo, BaseApiVo client, String procCode, String userNo);

	/**
	 * 队列入队
	 * 
	 * @param queueItemVo
	 * @param tokenVo
	 */
	boolean addQueueItem(AddQueueItem queueItemVo, ApiOAuthSecurityHandler.TokenAuthenticateVo tokenVo);

	/**
	 * 删除队列
	 * 
	 * @param deleteqqueue
	 * @param agentNo
	 * @param agentType
	 * @param orgCode
	 */
	ResultVo<Object> deleteQueueItem(DeleteQueueItemVo deleteqqueue, String agentNo, String agentType,
			String orgCode);

	/**
	 * 更新队列数据状态
	 * 
	 * @param updateQueue
	 * @param tokenVo
	 * @return
	 */
	ResultVo<Object> updateQueueItem(UpdateQueueItemVo updateQueue, ApiOAuthSecurityHandler.TokenAuthenticateVo tokenVo);

	/**
	 * 数据队列同步es
	 * 
	 * @return
	 */
	boolean queueEsSyncRedis();
}
