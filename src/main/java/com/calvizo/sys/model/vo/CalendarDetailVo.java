/*
 * Carries one exception day of a calendar: the owning calendar's id, the kind of exception and the
 * date it applies to. It extends ISearchEntityVo, so it can be used wherever that base type is
 * expected.
 */
package com.calvizo.sys.model.vo;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.calvizo.common.base.model.vo.ISearchEntityVo;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(value = "日历详情表")
public class CalendarDetailVo extends ISearchEntityVo {

    /**
     * A fixed version id keeps serialized instances compatible across rebuilds of this class.
     */
    private static final long serialVersionUID = 1L;

    @ApiModelProperty(value = "日历ID")
    private Long calId;

    @ApiModelProperty(value="例外类型 2：工作日3：非工作")
    private Integer scriptType;

    /**
     * The date is stored as a String, so nothing in this class parses or checks it against the
     * annotated pattern.
     */
    @ApiModelProperty(value="例外日期")
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss",timezone = "GMT+8")
    private String addedDay;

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

    public String getAddedDay() {
        return addedDay;
    }

    public void setAddedDay(String addedDay) {
        this.addedDay = addedDay;
    }
}
