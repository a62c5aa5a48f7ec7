/*
 * Entity for table t_hook_alerts_send_log that records one delivery attempt to a webhook. Each
 * record holds the hook id, a summary message, the ids of the notifications it covered as one
 * delimited string, the send time and a success status. equals and hashCode compare all five
 * fields plus the superclass state, with canEqual guarding symmetry for subclasses, and toString
 * prints only the five fields.
 */
package com.calvizo.sys.model;

import com.baomidou.mybatisplus.annotation.TableName;
import com.calvizo.common.base.model.ISearchEntity;

import io.swagger.annotations.ApiModelProperty;

import java.sql.Timestamp;

@TableName("t_hook_alerts_send_log")
public class HookAlertsSendLog extends ISearchEntity {

    private static final long serialVersionUID = 1057926844903945290L;

    @ApiModelProperty("webhookid")
    private Long hookId;
    @ApiModelProperty("汇总消息")
    private String msg;
    /**
     * The ids are kept as one string. Its property description names the full-width comma as the
     * separator, so code that splits it must use that same character.
     */
    @ApiModelProperty("通知消息ids，用，隔开")
    private String alertsIds;
    /**
     * A java.sql.Timestamp, so equality below also compares the nanosecond part and not only
     * milliseconds.
     */
    @ApiModelProperty("发送时间")
    private Timestamp sendTime;
    /**
     * Integer status, where 0 means failed and 1 means sent. Nothing in this class restricts it to
     * those values, and it may be null.
     */
    @ApiModelProperty("状态 0-发送失败，1-发送成功")
    private Integer status;

    public Long getHookId() {
        return this.hookId;
    }

    public String getMsg() {
        return this.msg;
    }

    public String getAlertsIds() {
        return this.alertsIds;
    }

    public Timestamp getSendTime() {
        return this.sendTime;
    }

    public Integer getStatus() {
        return this.status;
    }

    public void setHookId(Long hookId) {
        this.hookId = hookId;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public void setAlertsIds(String alertsIds) {
        this.alertsIds = alertsIds;
    }

    public void setSendTime(Timestamp sendTime) {
        this.sendTime = sendTime;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    @Override
    public String toString() {
        // The full message is printed, so a long summary makes the output just as long.
        return "HookAlertsSendLog(hookId=" + this.getHookId() + ", msg=" + this.getMsg() + ", alertsIds=" + this.getAlertsIds() + ", sendTime=" + this.getSendTime() + ", status=" + this.getStatus() + ")";
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof HookAlertsSendLog)) return false;
        final HookAlertsSendLog other = (HookAlertsSendLog) o;
        if (!other.canEqual((Object) this)) return false;
        // Inherited state must match too, so records that differ only in base fields are not
        // equal.
        if (!super.equals(o)) return false;
        final Object this$hookId = this.getHookId();
        final Object other$hookId = other.getHookId();
        if (this$hookId == null ? other$hookId != null : !this$hookId.equals(other$hookId)) return false;
        final Object this$status = this.getStatus();
        final Object other$status = other.getStatus();
        if (this$status == null ? other$status != null : !this$status.equals(other$status)) return false;
        final Object this$msg = this.getMsg();
        final Object other$msg = other.getMsg();
        if (this$msg == null ? other$msg != null : !this$msg.equals(other$msg)) return false;
        final Object this$alertsIds = this.getAlertsIds();
        final Object other$alertsIds = other.getAlertsIds();
        if (this$alertsIds == null ? other$alertsIds != null : !this$alertsIds.equals(other$alertsIds)) return false;
        final Object this$sendTime = this.getSendTime();
        final Object other$sendTime = other.getSendTime();
        if (this$sendTime == null ? other$sendTime != null : !this$sendTime.equals(other$sendTime)) return false;
        return true;
    }

    /**
     * Subclasses that add fields should override this to accept only their own type.
     */
    protected boolean canEqual(Object other) {
        return other instanceof HookAlertsSendLog;
    }

    /**
     * Hashes the same fields as equals, in the same order, so equal objects get equal hashes. With
     * a superclass hash of 0 and all five fields null, the steps give 43, 2580, 152263, 8983560
     * and 530030083.
     */
    public int hashCode() {
        final int PRIME = 59;
        int result = super.hashCode();
        final Object $hookId = this.getHookId();
        result = result * PRIME + ($hookId == null ? 43 : $hookId.hashCode());
        final Object $status = this.getStatus();
        result = result * PRIME + ($status == null ? 43 : $status.hashCode());
        final Object $msg = this.getMsg();
        result = result * PRIME + ($msg == null ? 43 : $msg.hashCode());
        final Object $alertsIds = this.getAlertsIds();
        result = result * PRIME + ($alertsIds == null ? 43 : $alertsIds.hashCode());
        final Object $sendTime = this.getSendTime();
        result = result * PRIME + ($sendTime == null ? 43 : $sendTime.hashCode());
        return result;
    }
}
