/*
 * Holds the inputs of a paged alarm query: description text, a single date and a start/end range,
 * tenant, status, module, level, user id, a free search string and an English module name. Paging
 * comes from the inherited search base. The class adds no logic, so each value reaches the query
 * exactly as it was set, and is null when omitted.
 */
package com.calvizo.rpa.model.vo;

import com.calvizo.common.base.model.vo.ISearchEntityVo;

import io.swagger.annotations.ApiModelProperty;

public class AlarmsVo extends ISearchEntityVo {
    @ApiModelProperty(value = "内容")
    private String alermDesc;


    @ApiModelProperty(value = "时间")
    private String date;

    //时间段开始
    private String queryStartDate;
    // 时间段结束
    private String queryEndDate;

    @ApiModelProperty(value = "租户号")
    private String tenantNo;

    @ApiModelProperty(value = "状态")
    private String alertStatus;

    @ApiModelProperty(value = "告警模块")
    private String alertModule ;

    @ApiModelProperty(value = "告警模块")
    private String alertLevel;

    @ApiModelProperty(value = "用户id")
    private Long alertUserid;


    //查询内容
    private String searchContent;

    @ApiModelProperty(value = "告警模块英文")
    private String alertEn;

    /**
     * The getter and setter keep the field's spelling alermDesc, so bean property binding uses
     * that exact name.
     */
    public String getAlermDesc() {
        return alermDesc;
    }

    public void setAlermDesc(String alermDesc) {
        this.alermDesc = alermDesc;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }


    /**
     * Dates are kept as strings and never parsed here, so their format, and whether start comes
     * before end, rest entirely with whoever fills and reads them.
     */
    public String getQueryStartDate() {
        return queryStartDate;
    }

    public void setQueryStartDate(String queryStartDate) {
        this.queryStartDate = queryStartDate;
    }

    public String getQueryEndDate() {
        return queryEndDate;
    }

    public void setQueryEndDate(String queryEndDate) {
        this.queryEndDate = queryEndDate;
    }

    public String getTenantNo() {
        return tenantNo;
    }

    public void setTenantNo(String tenantNo) {
        this.tenantNo = tenantNo;
    }

    public String getAlertStatus() {
        return alertStatus;
    }

    public void setAlertStatus(String alertStatus) {
        this.alertStatus = alertStatus;
    }

    public String getAlertModule() {
        return alertModule;
    }

    public void setAlertModule(String alertModule) {
        this.alertModule = alertModule;
    }

    /**
     * The search content is a separate free-text value from alermDesc, and nothing here links the
     * two or trims either one.
     */
    public String getSearchContent() {
        return searchContent;
    }

    public void setSearchContent(String searchContent) {
        this.searchContent = searchContent;
    }

    public String getAlertLevel() {
        return alertLevel;
    }

    public void setAlertLevel(String alertLevel) {
        this.alertLevel = alertLevel;
    }


    /**
     * The user id is a boxed Long, so null means no user was given, which is distinct from any
     * numeric id.
     */
    public Long getAlertUserid() {
        return alertUserid;
    }

    public void setAlertUserid(Long alertUserid) {
        this.alertUserid = alertUserid;
    }

    public String getAlertEn() {
        return alertEn;
    }

    public void setAlertEn(String alertEn) {
        this.alertEn = alertEn;
    }
}
