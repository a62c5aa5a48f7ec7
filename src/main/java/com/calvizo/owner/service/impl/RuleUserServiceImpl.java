/*
 * Updates only the STATUS column of one rule link row, matched by its ID.
 */
package com.calvizo.owner.service.impl;

import com.baomidou.mybatisplus.core.conditions.update.UpdateWrapper;
import com.calvizo.common.base.service.impl.ISearchServiceImpl;
import com.calvizo.owner.mapper.RuleUsersMapper;
import com.calvizo.owner.model.RuleUsers;
import com.calvizo.owner.service.RuleUsersService;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * @description: 规则处理通知 -- Service实现类
 */
@Service
@Transactional
public class RuleUserServiceImpl extends ISearchServiceImpl<RuleUsersMapper, RuleUsers> implements RuleUsersService {


    @Override
    public void editRuleUserStatus(RuleUsers ruleUsers) {
        UpdateWrapper<RuleUsers> update = new UpdateWrapper<>();
        update.set("STATUS", ruleUsers.getStatus());
        update.eq("ID", ruleUsers.getId());
        // Fields of ruleUsers other than id and status are ignored.
        update(update);
    }
}
