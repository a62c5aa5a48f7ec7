/*
 * Declares schedule operations for RPA processes on top of MyBatis-Plus CRUD for
 * OapiRpaProcessSchedule. They include two paged listings (a map-based one and one returning the
 * v1-prefixed return type), calibration of schedule parameters, and status changes by id.
 */
package com.calvizo.oapi.oapione.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.calvizo.common.base.query.PageResult;
import com.calvizo.oapi.oapione.model.OapiRpaProcessSchedule;
import com.calvizo.oapi.oapione.model.vo.OapiPage;
import com.calvizo.oapi.oapione.model.vo.OapiProcessScheduleVo;
import com.calvizo.oapi.oapione.model.vo.OapiRpaProcessScheduleReturn;
import com.calvizo.oapi.oapione.model.vo.OapiRpaProcessScheduleVo;

import java.util.Map;

public interface OapiProcessScheduleService extends IService<OapiRpaProcessSchedule> {

    /**
     * Returns each row as a column-to-value map rather than a typed object.
     */
    PageResult<Map<String,Object>> processScheduleList(OapiRpaProcessScheduleVo scheduleVo);

    /**
     * 获取scheduler列表,返回v1前缀
     *
     * @param page
     * @return
     */
    PageResult<OapiRpaProcessScheduleReturn> oApiProcessScheduleList(OapiPage page);

    /**
     * 校准参数
     * @param scheduleVo
     */
    void calibrationParameters(OapiProcessScheduleVo scheduleVo);

    /**
     * @Description: 修改定时计划状态
     */
    void updateSchedulerStatus(Long id, Integer status);
}
