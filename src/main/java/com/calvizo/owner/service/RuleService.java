package com.calvizo.owner.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.calvizo.common.base.query.PageResult;
import com.calvizo.owner.model.FileForwardHistory;
import com.calvizo.owner.model.Rule;
import com.calvizo.owner.model.vo.FileForwardHistoryVo;
import com.calvizo.owner.model.vo.RuleVo;
import com.calvizo.sauth.model.vo.UserDetailsVo;

import java.util.List;
import java.util.Map;

/**
 * 规则接口
 */

public interface RuleService extends IService<Rule> {

    /**
     * Returns one page of rules matching the conditions in ruleVo.
     */
    PageResult<Rule> getRuleList(RuleVo ruleVo);

    /**
     * Takes the query conditions as a raw map and returns one page of rows as column-to-value
     * maps.
     */
    PageResult<Map<String, Object>> getMyRuleList(Map<String, Object> map);

    /**
     * Returns one page of forwarding history records matching fileForwardHistoryVo.
     */
    PageResult<FileForwardHistory> getFileForwardHistoryList(FileForwardHistoryVo fileForwardHistoryVo);
    /**
     * 添加规则
     *
     * @param rule 规则
     */
    boolean addRule(Rule rule);

    /**
     * 启用禁用流程
     */
    boolean judgeProc(Long procId, String status);

    /**
     * 启用禁用人员
     * @param userId 人员ID
     */
    boolean judgeUser(Long userId);

    /**
     * 获取流程列表
     * @param ruleVo 查询条件
     */
    PageResult<Map<String, Object>> getProcessesList(RuleVo ruleVo);

    /**
     * 获取人员列表
     * @param ruleVo 查询条件
     */
    PageResult<Map<String, Object>> getUserList(RuleVo ruleVo);

    /**
     * 是否属于我的规则
     * @param userId        ID
     * @param userDetailsVo 当前用户
     */
    Rule isMyRule(long userId, UserDetailsVo userDetailsVo);

    /**
     * 删除
     * @param ruleId 规则ID
     */
    void deleteRule(long ruleId);

    /**
     * 编辑
     * @param rule 规则
     */
    void editRule(Rule rule);

    /**
     * 上传文件
     * @param fileId 文件ID
     * @param isThird 是否第三方上传
     */
    void putFile(Long fileId, boolean isThird);

    /**
     * 删除相关文件流转信息
     *
     * @param ids ID列表
     */
    void deleteRule(List<Long> ids, String  ... orgCode);
}
