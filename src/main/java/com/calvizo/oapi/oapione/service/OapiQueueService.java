/*
 * Declares queue operations for the open API. They cover paging through queues and their items,
 * popping the next item from a named queue, and adding, updating and deleting items. A further
 * method validates a queue request before a delete or empty. Status-bearing calls return ResultVo,
 * listings return PageResult, and search behavior comes from ISearchService.
 */
package com.calvizo.oapi.oapione.service;

import com.calvizo.api.apione.model.QueueItem;
import com.calvizo.api.apione.model.vo.DeleteQueueItemVo;
import com.calvizo.api.apione.model.vo.UpdateQueueVo;
import com.calvizo.common.ResultVo;
import com.calvizo.common.base.query.PageResult;
import com.calvizo.common.base.service.ISearchService;
import com.calvizo.oapi.oapione.model.OapiQueue;
import com.calvizo.oapi.oapione.model.QueueItemVo;
import com.calvizo.oapi.oapione.model.vo.OapiQueueItemQueryVo;
import com.calvizo.oapi.oapione.model.vo.OapiQueueVo;

import java.util.Map;

/**
 * Listed items use the shared api QueueItem type, but items are added through the oapi
 * QueueItemVo, so callers deal with two item models.
 */
public interface OapiQueueService extends ISearchService<OapiQueue>{


    /**
     * 查询队列列表
     * @param queueVo
     * @return
     */
    PageResult<OapiQueue> getQueueList(OapiQueueVo queueVo);

    /**
     * 获取队列项
     * @param queueName
     * @return
     */
    Map<String, Object> popQueueItem(String queueName);

    /**
     * 删除指定队列
     * @param deleteVo
     * @return
     */
    ResultVo<Object> deleteQueueItem(DeleteQueueItemVo deleteVo);

    /**
     * 修改队列项状态
     * @param updateVo
     * @return
     */
    ResultVo<String> updateQueueItem(UpdateQueueVo updateVo);

    /**
     * 查询队列项
     * @param queueVo
     * @return
     */
    PageResult<QueueItem> listQueueItem(OapiQueueItemQueryVo queueVo);

    /**
     * @Description: 删除校验
     */
    ResultVo<?> validationDeleteOrempty(OapiQueueVo queueVo);

    /**
     * @Description: 添加队列项
     * @param itemVo
     * @return
     */
    boolean addQueueItem(QueueItemVo itemVo);
}
