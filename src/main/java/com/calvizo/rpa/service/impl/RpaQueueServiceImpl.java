/*
 * Searches, enriches and deletes RPA queues on top of a generic search service, with every method
 * run in a transaction. initQueryParams narrows the queue query by name text. initExtInfos fills
 * each loaded queue with its organization's name and id and with the robots bound to it.
 * deleteQueue first clears the queue's documents from two tenant-scoped Elastic indices and then
 * deletes the database row.
 */
package com.calvizo.rpa.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.calvizo.common.base.model.vo.ISearchEntityVo;
import com.calvizo.common.base.service.impl.ISearchServiceImpl;
import com.calvizo.common.elastic.Elastic;
import com.calvizo.common.elastic.ElasticException;
import com.calvizo.common.elastic.ElasticQuery;
import com.calvizo.common.elastic.ElasticService;
import com.calvizo.rpa.enums.RobotRange;
import com.calvizo.rpa.mapper.AgentInfoMapper;
import com.calvizo.rpa.mapper.RpaQueueMapper;
import com.calvizo.rpa.model.RpaQueue;
import com.calvizo.rpa.model.vo.AgentVo;
import com.calvizo.rpa.model.vo.RpaQueueVo;
import com.calvizo.rpa.service.RpaQueueService;
import com.calvizo.sauth.mapper.OrgDefMapper;
import com.calvizo.sauth.model.OrgDef;
import com.calvizo.sauth.model.vo.UserDetailsVo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 功能：队列服务接口标准实现
 **/
@Service
@Transactional
public class RpaQueueServiceImpl extends ISearchServiceImpl<RpaQueueMapper, RpaQueue> implements RpaQueueService {

    @Resource
    private RpaQueueMapper rpaQueueMapper;

    @Resource
    private OrgDefMapper orgDefMapper;

    @Autowired
    private AgentInfoMapper agentInfoMapper;

    @Autowired
    private ElasticService elasticService;

    @Override
    protected void initQueryParams(QueryWrapper<RpaQueue> queryWrapper, UserDetailsVo tokenUser, ISearchEntityVo entityVo) {
        if (null == entityVo) {
            return;
        }
        // The cast assumes the caller passes a RpaQueueVo; any other subtype throws
        // ClassCastException.
        RpaQueueVo rpaQueueVo = (RpaQueueVo) entityVo;
        String queueName = rpaQueueVo.getQueueName();
        // If both the condition and the queue name are set, two LIKE clauses on queue_name are
        // applied, so a row must match both.
        if (StringUtils.isNotBlank(rpaQueueVo.getCondition())) {
            queryWrapper.like("queue_name", rpaQueueVo.getCondition());
        }
        if (StringUtils.isNotBlank(queueName)) {
            queryWrapper.like("queue_name", rpaQueueVo.getQueueName());
        }
    }

    @Override
    protected void initExtInfos(List<RpaQueue> dataList, UserDetailsVo tokenUser) {
        if (null == dataList || dataList.isEmpty()) {
            return;
        }
        for (RpaQueue rpaQueue : dataList) {
            String orgCode = rpaQueue.getOrgCode();
            // This issues one organization query per queue, so a page of n queues costs n lookups
            // plus the agent lookups below.
            QueryWrapper<OrgDef> queryWrapper = new QueryWrapper<>();
            queryWrapper.eq("org_code", orgCode);
            // Appending LIMIT 1 keeps selectOne from receiving several rows when org_code is not
            // unique.
            queryWrapper.last("LIMIT 1");
            OrgDef orgDef = orgDefMapper.selectOne(queryWrapper);
            if (null != orgDef) {
                rpaQueue.setOrgName(orgDef.getCurName());
                rpaQueue.setOrgId(orgDef.getId());
            }
            String robotsNos = rpaQueue.getRobotsNo();
            // A fresh map is stored on every queue, so it stays empty for the whole-range codes
            // and for a blank robot list.
            Map<Long, AgentVo> map = new HashMap<>();
            // For the range codes, the code itself is stored as both the robot number and the
            // alias.
            if (RobotRange.ALL.getCode().equals(robotsNos)){//全部机器人
                rpaQueue.setRobotsNo(RobotRange.ALL.getCode());
                rpaQueue.setAgentAlias(RobotRange.ALL.getCode());
            } else if (RobotRange.DEPTALL.getCode().equals(robotsNos)){//本单位机器人
                rpaQueue.setRobotsNo(RobotRange.DEPTALL.getCode());
                rpaQueue.setAgentAlias(RobotRange.DEPTALL.getCode());
            }else if (StringUtils.isNotBlank(robotsNos)){
                //工作组级别的或者指定部分机器人
                String[] split = robotsNos.split(",");
                StringBuilder robNos = new StringBuilder(); //队列绑定的机器人
                StringBuilder robAlias = new StringBuilder();
                for (String no:split) {//遍历数组进行数据库查询
                    // Each entry loses its first and last character, so "xA1y" yields "A1". An
                    // entry shorter than two characters throws StringIndexOutOfBoundsException.
                    String agentNo = no.substring(1, no.length() - 1);
                    robNos.append(agentNo);
                    robNos.append(",");
                    // One number may return several agents. Each one is keyed by id, so a repeated
                    // id overwrites the earlier entry, but every returned agent's alias is
                    // appended.
                    List<AgentVo> agentVo = agentInfoMapper.selectAgentInfo(agentNo);
                    agentVo.stream().forEach(item->{
                        map.put(item.getId(), item);
                        robAlias.append(item.getAgentAlias()).append(",");
                    });
                }
                // This drops the trailing comma, so "A1,B2," becomes "A1,B2".
                String realRobotNo = robNos.substring(0,robNos.length() - 1);
                rpaQueue.setRobotsNo(realRobotNo);
                //处理机器人别名
                if (robAlias.length() == 0){
                    rpaQueue.setAgentAlias(realRobotNo);
                }else {
                    rpaQueue.setAgentAlias(robAlias.substring(0,robAlias.length() - 1));
                }
            }
            rpaQueue.setAgentInfo(map);
        }
    }

    @Transactional
    @Override
    public boolean deleteQueue(List<Long> idList) {
        // A null or empty list returns false and touches nothing.
        if (CollectionUtils.isEmpty(idList)){
            return false;
        }
        for (Long id: idList){
            RpaQueue queue = rpaQueueMapper.selectById(id);
            if (queue != null) {
                try {
                    // The query matches documents whose id equals the queue id in the tenant's
                    // queue-item index, 5000 per page.
                    ElasticQuery queryItem = ElasticQuery.ElasticQueryBuilder
                            .newBuilder()
                            .index(Elastic.ESKeyItems.QUEUE_ITEM_INDEX.getTenantKey())
                            .term(Elastic.Query.must,"id",id)
                            .page(new ElasticQuery.ElasticPage(1,5000))
                            .build();
                    // After each delete the query runs again, and the loop stops only when no hits
                    // remain, so matches beyond one page are also removed.
                    while (elasticService.query(queryItem).getTotal()>0L){
                        elasticService.delete(queryItem);
                    }
                    // The extra data_module term restricts deletion to access entries of queues,
                    // so other modules' entries that share the id are kept.
                    ElasticQuery queryAccess = ElasticQuery.ElasticQueryBuilder
                            .newBuilder()
                            .index(Elastic.ESKeyItems.DATA_ACCESS_INDEX.getTenantKey())
                            .term(Elastic.Query.must, "id", id)
                            .term(Elastic.Query.must, "data_module", "queue")
                            .page(new ElasticQuery.ElasticPage(1,5000))
                            .build();
                    while (elasticService.query(queryAccess).getTotal() > 0L) {
                        elasticService.delete(queryAccess);
                    }
                } catch (ElasticException e) {
                    // The Elastic error is only logged, so the database row is still deleted and
                    // the remaining ids are still processed.
                    log.warn(e);
                }
            }
            // This runs even when selectById found nothing.
            rpaQueueMapper.deleteById(id);
        }
        // It returns true whenever the list is non-empty, however many ids actually existed.
        return true;
    }
}
