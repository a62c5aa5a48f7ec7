/*
 * Search mapper for CalendarDetail rows: listing filtered by CalendarDetailVo, map-parameter
 * script counting and lookup, listing details by an id, and deleting every detail of one calendar
 * id.
 */
package com.calvizo.sys.mapper;

import com.calvizo.common.base.mapper.ISearchMapper;
import com.calvizo.sys.model.CalendarDetail;
import com.calvizo.sys.model.vo.CalendarDetailVo;

import java.util.List;
import java.util.Map;

/**
 * <p>
 *  Mapper 接口
 * </p>
 *
 */
public interface CalendarDetailMapper extends ISearchMapper<CalendarDetail> {
 List<CalendarDetail> getPageData(CalendarDetailVo calendarDetailVo);

 List<Map<String, Object>> countScript(Map<String, Object> map);

 List<CalendarDetail> getScript(Map<String, Object> map);

 List<CalendarDetail> listCalDetails(Long id);

 void deleteByCalId(Long calId);
}
