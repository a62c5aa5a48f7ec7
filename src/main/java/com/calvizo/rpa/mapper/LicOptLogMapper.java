/*
 * Reads license operation logs and usage data: a log list filtered by a LicOptLogVo, user rows as
 * maps from a UsedConditionVo, a user's jobs for one process code within a time window, and the
 * users of an organization code.
 */
package com.calvizo.rpa.mapper;

import com.calvizo.common.base.mapper.ISearchMapper;
import com.calvizo.rpa.model.LicenseOptLog;
import com.calvizo.rpa.model.RpaJob;
import com.calvizo.rpa.model.vo.LicOptLogVo;
import com.calvizo.rpa.model.vo.UsedConditionVo;
import com.calvizo.sauth.model.User;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface LicOptLogMapper extends ISearchMapper<LicenseOptLog> {
    List<LicenseOptLog> getLicOpgLogList(LicOptLogVo licOptLogVo);

    List<Map<String, Object>> getUserList(UsedConditionVo usedConditionVo);

    /**
     * 根据用户，开始时间，结束时间 查询用户使用的流程列表
     *
     * @param userName
     * @param procCode
     * @param beginOperTime
     * @param endOperTime
     * @return
     */
    List<RpaJob> getRpaJobList(@Param("userName") String userName, @Param("procCode") String procCode, @Param("timeStart") String beginOperTime, @Param("timeEnd") String endOperTime);

    /**
     * 根据组织编码 查询用户
     *
     * @param orgCode
     * @return
     */
    List<User> selectUserList(@Param("orgCode") String orgCode);
}
