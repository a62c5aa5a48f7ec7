/*
 * Declares the MyBatis mapper for Rule rows. Besides the operations inherited from ISearchMapper,
 * it adds rule lookups by a RuleVo or by a map of criteria, and a query for file forwarding
 * history.
 */
package com.calvizo.owner.mapper;

import com.calvizo.common.base.mapper.ISearchMapper;
import com.calvizo.owner.model.FileForwardHistory;
import com.calvizo.owner.model.Rule;
import com.calvizo.owner.model.vo.FileForwardHistoryVo;
import com.calvizo.owner.model.vo.RuleVo;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

/**
 * 流程文件流转规则
 */
@Repository
public interface RuleMapper extends ISearchMapper<Rule> {


    /**
     * Returns whole Rule entities that match the filters carried in the RuleVo.
     */
    List<Rule> getRuleByUserId(RuleVo ruleVo);


    /**
     * Returns untyped rows, one map per result, for criteria passed as a map.
     */
    List<Map<String, Object>> getMyRuleList(Map<String, Object> map);

    /**
     * 我的流转文件
     * @param fileForwardHistoryVo 查询条件
     */
    List<FileForwardHistory> getFileForwardHistoryList(FileForwardHistoryVo fileForwardHistoryVo);

}
