/*
 * MyBatis-Plus mapper for process schedule records. BaseMapper supplies the generic CRUD. The
 * extra methods carry no SQL annotations, so MyBatis binds each one by its method name to a
 * statement in its mapping.
 */
package com.calvizo.oapi.oapithree.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.calvizo.oapi.oapione.model.OapiRpaProcessSchedule;
import com.calvizo.oapi.oapione.model.vo.OapiRpaProcessScheduleReturn;
import com.calvizo.oapi.oapione.model.vo.OapiRpaProcessScheduleVo;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

@Repository
public interface OapiProcessScheduleThreeMapper extends BaseMapper<OapiRpaProcessSchedule> {
    /**
     * Returns each matching row as a column-name-to-value map, not as an entity, filtered by the
     * fields set on the value object.
     */
    List<Map<String,Object>> getPageData(OapiRpaProcessScheduleVo oApiProcSchVo);
    /**
     * Returns a single schedule, so its query may match at most one row, or MyBatis throws a
     * TooManyResultsException.
     */
    OapiRpaProcessSchedule getSchOwnerOrgCodeUserName(OapiRpaProcessScheduleVo oApiProcSchVo);
    List<OapiRpaProcessScheduleReturn> oApiProcessScheduleList3();
}
