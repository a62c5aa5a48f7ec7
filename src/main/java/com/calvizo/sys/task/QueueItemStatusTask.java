/*
 * Scheduled XXL-JOB handler that finds queue items still PENDING after their deadline and queues a
 * WAITTIMEOUT status change for each one. For every RpaQueue row it searches the tenant's
 * queue-item Elasticsearch index for pending items whose id matches the queue id, newest
 * @timestamp first. Each hit whose deadline is earlier than the current time gets a status map
 * pushed onto the QUEUE_ITEM_STATUS Redis list. The task never writes to Elasticsearch itself.
 */
package com.calvizo.sys.task;

import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import com.calvizo.common.base.BaseSchedule;
import com.calvizo.common.elastic.Elastic;
import com.calvizo.common.elastic.ElasticQuery;
import com.calvizo.common.elastic.ElasticService;
import com.calvizo.common.redis.RedisKeyItems;
import com.calvizo.common.redis.RedisUtils;
import com.calvizo.common.util.DateUtils;
import com.calvizo.rpa.enums.ItemQueueStatus;
import com.calvizo.rpa.model.RpaQueue;
import com.calvizo.rpa.service.RpaQueueService;
import com.xxl.job.core.context.XxlJobHelper;
import com.xxl.job.core.handler.annotation.XxlJob;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * @desc 定时任务：队列等待超时，在接给Elasticsearch查询出来的所有PENDDING状态的计划时逐条对比，到时候的程序自动置WAITTIMEOUT(等待超时)
 */
@Component
public class QueueItemStatusTask extends BaseSchedule {

    private Log log = LogFactory.get(getClass());

    @Autowired
    private RpaQueueService rpaQueueService;

    @Autowired
    private ElasticService elasticService;

    @Autowired
    private RedisUtils redisUtils;

    @XxlJob(value = "QueueItemStatusTask", init = "init", destroy = "destroy")
    public void execute() {
        XxlJobHelper.log("QueueItemStatusTask start...");
        this.log.info("QueueItemStatusTask start...");
        //处理超出最大限制时间的队列项
        List<RpaQueue> queueList = rpaQueueService.list();
        if (!queueList.isEmpty()) {
            for (RpaQueue queue : queueList) {
                // Both terms are must clauses: status must equal PENDING's code and the id field
                // must equal this queue's id. ElasticPage(1, 10000) asks for one page, so at most
                // 10,000 items per queue are checked in one run.
                ElasticQuery.ElasticQueryBuilder builder = ElasticQuery.ElasticQueryBuilder.newBuilder()
                        .index(Elastic.ESKeyItems.QUEUE_ITEM_INDEX.getTenantKey())
                        .sort("@timestamp", Elastic.Order.desc)
                        .page(new ElasticQuery.ElasticPage(1,10000))
                        .term(Elastic.Query.must, "status", ItemQueueStatus.PENDING.getCode())
                        .term(Elastic.Query.must, "id",queue.getId());
                List<Map<String,Object>> dataList = elasticService.query(builder.build()).getHits();
                if (!dataList.isEmpty()) {
                    for (int i = 0;i<dataList.size();i++) {
                        dataList.get(i).get("id").toString();
                        // An item with a blank or missing deadline never times out here.
                        String deadline = MapUtils.getString(dataList.get(i),"deadline");
                        if (StringUtils.isNotBlank(deadline)) {
                            Date deadDate = DateUtils.parseDate(deadline);
                            // The current time is taken again for each item, not once per run.
                            Date now = new Date();
                            // The comparison is strict. Example: a deadline of 10:00:00 checked at
                            // 10:00:01 times out, while a check at exactly 10:00:00 does not.
                            if (now.getTime() > deadDate.getTime()) {
                                //处理队列项状态
                                Map<String, Object> queueStatusRds = new HashMap<>();
                                queueStatusRds.put("itemNo",dataList.get(i).get("item_no"));
                                queueStatusRds.put("status",ItemQueueStatus.WAITTIMEOUT.getCode());
                                queueStatusRds.put("result",null);
                                queueStatusRds.put("queueName",dataList.get(i).get("queue_name"));
                                queueStatusRds.put("agentNo", null);
                                queueStatusRds.put("jobNo",null);
                                queueStatusRds.put("procCode",null);
                                queueStatusRds.put("orgCode",null);
                                // leftPush puts the map at the head of the QUEUE_ITEM_STATUS list.
                                redisUtils.leftPush(RedisKeyItems.QUEUE_ITEM_STATUS.getKey(), queueStatusRds);
                            }
                        }
                    }
                }
            }
        }
        // Success is reported whether or not any item timed out.
        XxlJobHelper.handleSuccess("QueueItemStatusTask execute success .......");
    }

    /**
     * 初始化方法
     */
    @Override
    public void init() {
        super.init();
    }

    /**
     * 销毁方法
     */
    @Override
    public void destroy() {
        super.destroy();
    }
}
