/*
 * Links a schedule id to a calendar id in t_sch_cal_log, one pair per row, with both ids as
 * nullable Longs and no check that either exists.
 */
package com.calvizo.rpa.model;

import com.baomidou.mybatisplus.annotation.TableName;
import com.calvizo.common.base.model.ISearchEntity;

import io.swagger.annotations.ApiModel;

@TableName("t_sch_cal_log")
@ApiModel("调度选择的日历")
public class SchCalLog  extends ISearchEntity {

    private Long schId;
    private Long calId;

    public Long getSchId() {
        return schId;
    }

    public void setSchId(Long schId) {
        this.schId = schId;
    }

    public Long getCalId() {
        return calId;
    }

    public void setCalId(Long calId) {
        this.calId = calId;
    }
}
