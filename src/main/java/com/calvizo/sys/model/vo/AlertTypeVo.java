/*
 * Describes one alert type as shown to a client: its name, level, which of four roles get
 * notified, its parameters and its selection state in the UI. The parameters are kept twice, as
 * raw JSON text in alertParams and as a map in paramMap. Nothing here derives one from the other,
 * so whoever fills this object must keep the two in step. hasCheckBox starts true, while every
 * other Boolean field starts null.
 */
package com.calvizo.sys.model.vo;

import com.calvizo.common.base.model.vo.ISearchEntityVo;

import io.swagger.annotations.ApiModelProperty;

import java.util.Map;

/**
 * <p>Title:通知配置视图</p>
 */
public class AlertTypeVo extends ISearchEntityVo {

    /**
     * 通知规则常量
     */

    public static final String ALERT_HAND_SUCC = "手工运行成功通知";
    /**
     * These three constants hold fixed alert names of the same kind stored in alertName, for the
     * manual-run and scheduling cases.
     */
    public static final String ALERT_HAND_FAIL = "手工运行失败通知";
    public static final String ALERT_SCHE = "调度失败通知";

    @ApiModelProperty(value = "通知名称")
    private String alertName;

    @ApiModelProperty(value = "通知级别")
    private String alertLevel;

    /**
     * There is one cont flag per role, in the same order as the four role flags of
     * AlertConfigAllVo.
     */
    @ApiModelProperty(value="是否通知管理者")
    private Boolean contManager;

    @ApiModelProperty(value="是否通知开发者")
    private Boolean contDeveloper;

    @ApiModelProperty(value="是否通知所有者")
    private Boolean contOwner;

    @ApiModelProperty(value="是否通知使用者")
    private Boolean contApply;

    /**
     * 对应的params map json字符串
     */
    @ApiModelProperty(value = "通知参数json")
    private String alertParams;

    /**
     * 是否选中
     */
    @ApiModelProperty(value = "是否选中")
    private Boolean isSelected;

    /**
     * Defaults to true, so the check box stays shown unless a caller turns it off.
     */
    private Boolean hasCheckBox = true;

    /**
     * This is filled separately from alertParams, and setting one field leaves the other
     * unchanged.
     */
    private Map<String, Object> paramMap;

    public String getAlertName() {
        return alertName;
    }

    public void setAlertName(String alertName) {
        this.alertName = alertName;
    }

    public String getAlertLevel() {
        return alertLevel;
    }

    public void setAlertLevel(String alertLevel) {
        this.alertLevel = alertLevel;
    }

    public Boolean getContManager() {
        return contManager;
    }

    public void setContManager(Boolean contManager) {
        this.contManager = contManager;
    }

    public Boolean getContDeveloper() {
        return contDeveloper;
    }

    public void setContDeveloper(Boolean contDeveloper) {
        this.contDeveloper = contDeveloper;
    }

    public Boolean getContOwner() {
        return contOwner;
    }

    public void setContOwner(Boolean contOwner) {
        this.contOwner = contOwner;
    }

    public Boolean getContApply() {
        return contApply;
    }

    public void setContApply(Boolean contApply) {
        this.contApply = contApply;
    }

    public String getAlertParams() {
        return alertParams;
    }

    public void setAlertParams(String alertParams) {
        this.alertParams = alertParams;
    }

    public Boolean getIsSelected() {
        return isSelected;
    }

    public void setIsSelected(Boolean isSelected) {
        this.isSelected = isSelected;
    }

    /**
     * Returns the stored map itself rather than a copy, so changes made by the caller show up in
     * this object.
     */
    public Map<String, Object> getParamMap() {
        return paramMap;
    }

    public void setParamMap(Map<String, Object> paramMap) {
        this.paramMap = paramMap;
    }

    public Boolean getHasCheckBox() {
        return hasCheckBox;
    }

    public void setHasCheckBox(Boolean hasCheckBox) {
        this.hasCheckBox = hasCheckBox;
    }

}
