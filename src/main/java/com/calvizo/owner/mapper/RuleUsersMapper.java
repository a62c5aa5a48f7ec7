/*
 * Gives MyBatis access to t_rule_users rows, which link a rule to a receiving user or process, and
 * adds two bulk deletes.
 */
package com.calvizo.owner.mapper;

import com.calvizo.common.base.mapper.ISearchMapper;
import com.calvizo.owner.model.RuleUsers;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Param;
import org.springframework.stereotype.Repository;

/**
 * 文件流转规则用户
 */
@Repository
public interface RuleUsersMapper extends ISearchMapper<RuleUsers> {

    /**
     * Removes every rule link of this user, across all rules.
     */
    @Delete("delete from  t_rule_users  where  USER_ID=#{userId}")
    void deleteByUserId(@Param("userId") Long userId);

    /**
     * Removes every link naming this process code, whichever rule it belongs to.
     */
    @Delete("delete from  t_rule_users  where  PROC_CODE=#{procCode}")
    void deleteByProcCode(@Param("procCode") String procCode);
}
