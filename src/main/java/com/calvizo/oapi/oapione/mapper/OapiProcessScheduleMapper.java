/*
 * MyBatis-Plus mapper for RPA process schedules, adding a page query, a single-schedule lookup by
 * criteria and a parameterless list projection.
 */
package com.calvizo.oapi.oapione.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.calvizo.oapi.oapione.model.OapiRpaProcessSchedule;
import com.calvizo.oapi.oapione.model.vo.OapiRpaProcessScheduleReturn;
import com.calvizo.oapi.oapione.model.vo.OapiRpaProcessScheduleVo;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

@Repository
public interface OapiProcessScheduleMapper extends BaseMapper<OapiRpaProcessSchedule> {

	/**
	 * Rows come back as column-keyed maps rather than entities, so callers read values by key.
	 */
	List<Map<String, Object>> getPageData(OapiRpaProcessScheduleVo params);

	OapiRpaProcessSchedule getSchOwnerOrgCodeUserName(OapiRpaProcessScheduleVo vo);

	List<OapiRpaProcessScheduleReturn> oApiProcessScheduleList();

}
