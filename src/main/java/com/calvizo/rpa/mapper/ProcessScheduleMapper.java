/*
 * Schedule queries over RpaProcessSchedule. They inherit BaseMapper CRUD and add lookups by mode,
 * owner, developer, apply, process code and version, and by executing robot. Inputs are an
 * RpaProcessScheduleVo, a raw entity, a parameter map or @Param-named scalars, so each statement
 * reads bean properties, map keys or named arguments to match.
 */
package com.calvizo.rpa.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.calvizo.common.mybatisInterceptor.Permissions;
import com.calvizo.rpa.model.RpaProcessSchedule;
import com.calvizo.rpa.model.vo.RpaProcessScheduleVo;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface ProcessScheduleMapper extends BaseMapper<RpaProcessSchedule> {
    @Permissions
    List<RpaProcessSchedule> getPageData(RpaProcessScheduleVo rpaProcessScheduleVo);

    List<RpaProcessSchedule> selSchByModeOrg(RpaProcessSchedule rpaProcessSchedule);

    List<RpaProcessSchedule> getScheduleList(RpaProcessScheduleVo rpaProcessScheduleVo);

    List<RpaProcessSchedule> processScheduleOwnerList(RpaProcessScheduleVo rpaProcessScheduleVo);

    RpaProcessSchedule getSchOwnerName(RpaProcessScheduleVo rpaProcessScheduleVo);

    RpaProcessSchedule getSchOwnerOrgCodeUserName(RpaProcessScheduleVo rpaProcessScheduleVo);

    List<RpaProcessSchedule> scheduleprocCodeList(@Param("procCode") String procCode, @Param("procVer") String procVer);

    List<Map<String, Object>> getSchUsersOrUserDepts(@Param("schId") Long schId, @Param("type") String type);

    List<RpaProcessSchedule> selSchByModeAndDeveloper(Map<String, Object> paramMap);


    List<RpaProcessSchedule> selSchByModeOwner(RpaProcessSchedule  rpaProcessSchedule);

    List<RpaProcessSchedule> selSchByModeApply(Map<String, Object> paramMap);

    List<RpaProcessSchedule> oApiProcessScheduleList(RpaProcessScheduleVo rpaProcessScheduleVo);

    /**
     * The argument is bound as proCode, not procCode. The boxed Long result can be null when the
     * statement yields no row.
     */
    Long selectProcessWithScheduleNums(@Param("proCode") String proCode, @Param("procVer") String procVer);

    String schNamesByExecRobotsNo(String agentNo);

    /**
     * 根据id查询计划
     * @param id
     * @return
     */
    RpaProcessSchedule findProcessSchedule(Long id);
}
