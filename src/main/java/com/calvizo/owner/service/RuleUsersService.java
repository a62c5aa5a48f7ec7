/*
 * Acts as a MyBatis-Plus service for RuleUsers receivers and adds editRuleUserStatus, which takes
 * a whole row.
 */
package com.calvizo.owner.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.calvizo.owner.model.RuleUsers;

/**
 * 规则接口
 */

public interface RuleUsersService extends IService<RuleUsers> {

    void editRuleUserStatus(RuleUsers ruleUser);
}
