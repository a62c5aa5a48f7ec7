/*
 * Service contract for process schedules. IService adds MyBatis-Plus generic CRUD to these
 * methods. It offers two paged listings with different result shapes, one filtered by a schedule
 * value object and one paged by OapiPage. It also has operations to configure a schedule's
 * parameters and to change its status.
 */
package com.calvizo.oapi.oapithree.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.calvizo.common.base.query.PageResult;
import com.calvizo.oapi.oapione.model.OapiRpaProcessSchedule;
import com.calvizo.oapi.oapione.model.vo.OapiPage;
import com.calvizo.oapi.oapione.model.vo.OapiProcessScheduleVo;
import com.calvizo.oapi.oapione.model.vo.OapiRpaProcessScheduleReturn;
import com.calvizo.oapi.oapione.model.vo.OapiRpaProcessScheduleVo;

import java.util.Map;

public interface OapiProcessScheduleThreeService extends IService<OapiRpaProcessSchedule> {
    /**
     * Results are column-name maps, the same shape the schedule mapper's getPageData returns.
     */
    PageResult<Map<String,Object>> processScheduleList(OapiRpaProcessScheduleVo oApiProcSchVo);

    /**
     * Paged by the OapiPage argument, with typed return objects instead of maps.
     */
    PageResult<OapiRpaProcessScheduleReturn> oApiProcessScheduleList(OapiPage oApiPage);
/**
 * 配置流程计划参数
 */
    void calibrationParameters(OapiProcessScheduleVo oapiProcessScheduleVo);
    /**
     * 修改流程计划状态
     */
    void updateSchedulerStatus(Long schedulerId, Integer status);
}
