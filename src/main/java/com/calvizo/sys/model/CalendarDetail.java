/*
 * Entity for table t_calendar_detail that stores one exception day of the calendar given by calId.
 * It holds the date and a type code that says whether that day counts as a working or a
 * non-working day.
 */
package com.calvizo.sys.model;

import com.baomidou.mybatisplus.annotation.TableName;
import com.fasterxml.jackson.annotation.JsonFormat;
import com.calvizo.common.base.model.ISearchEntity;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;

/**
 * 日历详情表
 */
@ApiModel("日历详情表")
@TableName("t_calendar_detail")
public class CalendarDetail extends ISearchEntity {

    private static final long serialVersionUID = 5184438304580818133L;
    @ApiModelProperty("日历ID")
    private Long calId;
    /**
     * Any Integer is accepted here, so nothing in this class rejects codes other than 2 and 3.
     */
    @ApiModelProperty("例外类型 2：工作日3：非工作")
    private Integer scriptType;
    /**
     * JSON output keeps only the date, computed in GMT+8. For example, an instant at 20:00 UTC is
     * written as the following calendar day, and its time of day is dropped.
     */
    @ApiModelProperty("例外日期")
    @JsonFormat(pattern = "yyyy-MM-dd", timezone = "GMT+8")
    private Date addedDay;

    public Long getCalId() {
        return calId;
    }

    public void setCalId(Long calId) {
        this.calId = calId;
    }

    public Integer getScriptType() {
        return scriptType;
    }

    public void setScriptType(Integer scriptType) {
        this.scriptType = scriptType;
    }

    public Date getAddedDay() {
        return addedDay;
    }

    public void setAddedDay(Date addedDay) {
        this.addedDay = addedDay;
    }
}
