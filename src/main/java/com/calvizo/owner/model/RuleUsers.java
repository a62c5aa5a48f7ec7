/*
 * Maps one t_rule_users row: a single receiver of a rule, given by user ID or process code, and
 * whether it accepts forwarded files. New rows start as receivers.
 */
package com.calvizo.owner.model;

import com.baomidou.mybatisplus.annotation.TableName;
import com.calvizo.common.base.model.ISearchEntity;

import io.swagger.annotations.ApiModel;

/**
 * 文件流转规则记录文件收发方
 */
@ApiModel("规则信息表")
@TableName("t_rule_users")
public class RuleUsers extends ISearchEntity {

    private static final long serialVersionUID = 1L;

    /**
     * AsyncServiceImpl copies the file only when a receiver's status equals RECEIVE. Any other
     * value, REFUSE included, is recorded as a failed forward.
     */
    public static final String RECEIVE = "receive";
    public static final String REFUSE = "refuse";
    /**
     * 规则ID
     */
    private Long ruleId;

    /**
     * 人员ID
     */
    private Long userId;

    /**
     * 流程编码
     */
    private String procCode;

    /**
     * 接收/拒绝
     */
    private String status = RECEIVE;

    public Long getRuleId() {
        return ruleId;
    }

    public void setRuleId(Long ruleId) {
        this.ruleId = ruleId;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getProcCode() {
        return procCode;
    }

    public void setProcCode(String procCode) {
        this.procCode = procCode;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

}
