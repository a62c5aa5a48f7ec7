/*
 * Entity for table t_hook_alerts_conf that links a hook to a notification, with a selected flag
 * and a numeric configuration value. equals, hashCode and toString are written out field by field.
 * Equality and hashing also fold in the superclass state, and they use the canEqual pattern so
 * that subclasses can keep equality symmetric.
 */
package com.calvizo.sys.model;

import com.baomidou.mybatisplus.annotation.TableName;
import com.calvizo.common.base.model.ISearchEntity;

import io.swagger.annotations.ApiModelProperty;

/**
 * 用户配置的hook以及对应的通知
 *
 */

@TableName("t_hook_alerts_conf")
public class HookAlertsConf extends ISearchEntity {

    private static final long serialVersionUID = -6555637543411788792L;

    public static final String HOOK_ID = "HOOK_ID";
    public static final String ALERT_ID = "ALERT_ID";

    public static final Long LIC_EXPIRED_DAYS = 9L;

    @ApiModelProperty("通知id")
    private Long alertId;
    @ApiModelProperty("hookId")
    private Long hookId;
    /**
     * A Boolean, so apart from true (selected) and false (not selected) it can also be null when
     * unset.
     */
    @ApiModelProperty("是否选中（false-未选中，true-选中）")
    private Boolean isSelected;
    @ApiModelProperty("配置值")
    private Long confVal;

    public Long getAlertId() {
        return this.alertId;
    }

    public Long getHookId() {
        return this.hookId;
    }

    public Boolean getIsSelected() {
        return this.isSelected;
    }

    public Long getConfVal() {
        return this.confVal;
    }

    public void setAlertId(Long alertId) {
        this.alertId = alertId;
    }

    public void setHookId(Long hookId) {
        this.hookId = hookId;
    }

    public void setIsSelected(Boolean isSelected) {
        this.isSelected = isSelected;
    }

    public void setConfVal(Long confVal) {
        this.confVal = confVal;
    }

    @Override
    public String toString() {
        // Only the four fields of this class are printed; inherited state is left out.
        return "HookAlertsConf(alertId=" + this.getAlertId() + ", hookId=" + this.getHookId() + ", isSelected=" + this.getIsSelected() + ", confVal=" + this.getConfVal() + ")";
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof HookAlertsConf)) return false;
        final HookAlertsConf other = (HookAlertsConf) o;
        // Calls canEqual on the other object, so a subclass that overrides canEqual to reject
        // plain HookAlertsConf makes equality fail in both directions.
        if (!other.canEqual((Object) this)) return false;
        // Inherited fields must also match, so two rows with equal fields here but different base
        // state are not equal.
        if (!super.equals(o)) return false;
        final Object this$alertId = this.getAlertId();
        final Object other$alertId = other.getAlertId();
        // Null-safe comparison: two nulls count as equal, while one null and one value do not.
        if (this$alertId == null ? other$alertId != null : !this$alertId.equals(other$alertId)) return false;
        final Object this$hookId = this.getHookId();
        final Object other$hookId = other.getHookId();
        if (this$hookId == null ? other$hookId != null : !this$hookId.equals(other$hookId)) return false;
        final Object this$isSelected = this.getIsSelected();
        final Object other$isSelected = other.getIsSelected();
        if (this$isSelected == null ? other$isSelected != null : !this$isSelected.equals(other$isSelected))
            return false;
        final Object this$confVal = this.getConfVal();
        final Object other$confVal = other.getConfVal();
        if (this$confVal == null ? other$confVal != null : !this$confVal.equals(other$confVal)) return false;
        return true;
    }

    /**
     * A subclass that adds fields should override this so that it only equals instances of its own
     * type.
     */
    protected boolean canEqual(Object other) {
        return other instanceof HookAlertsConf;
    }

    /**
     * Starts from the superclass hash, then for each field multiplies by 59 and adds the field's
     * hash, or 43 for null. With a superclass hash of 0 and all fields null this gives 43, 2580,
     * 152263 and 8983560. Overflow wraps silently in int arithmetic.
     */
    public int hashCode() {
        final int PRIME = 59;
        int result = super.hashCode();
        final Object $alertId = this.getAlertId();
        result = result * PRIME + ($alertId == null ? 43 : $alertId.hashCode());
        final Object $hookId = this.getHookId();
        result = result * PRIME + ($hookId == null ? 43 : $hookId.hashCode());
        final Object $isSelected = this.getIsSelected();
        result = result * PRIME + ($isSelected == null ? 43 : $isSelected.hashCode());
        final Object $confVal = this.getConfVal();
        result = result * PRIME + ($confVal == null ? 43 : $confVal.hashCode());
        return result;
    }
}
