/*
 * Ties a schedule id and a calendar id to an added day in t_sch_cal_script. addedDay is a
 * java.util.Date with no @JsonFormat, so its JSON form follows the serializer's default.
 */
package com.calvizo.rpa.model;

import com.baomidou.mybatisplus.annotation.TableName;
import com.calvizo.common.base.model.ISearchEntity;

import io.swagger.annotations.ApiModel;

import java.util.Date;

@TableName("t_sch_cal_script")
@ApiModel("流程调度例外时间关系表")
public class SchCalScript extends ISearchEntity {

    /**
     * MyBatis-Plus ignores static fields, so ONE, TWO and THREE are not columns; they are boxed
     * Integer values 1, 2 and 3.
     */
    public static final Integer ONE = 1;
    public static final Integer TWO = 2;
    public static final Integer THREE = 3;

    private Long schId;
    private Long calId;
    private Date addedDay;

    public Long getSchId() {
        return schId;
    }

    public void setSchId(Long schId) {
        this.schId = schId;
    }


    public Date getAddedDay() {
        return addedDay;
    }

    public void setAddedDay(Date addedDay) {
        this.addedDay = addedDay;
    }

    public Long getCalId() {
        return calId;
    }

    public void setCalId(Long calId) {
        this.calId = calId;
    }




}
