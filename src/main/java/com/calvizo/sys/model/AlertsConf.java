/*
 * Entity for table t_alerts_conf that links one user to one notification and records whether mail
 * goes out for it. USER_ID and ALERT_ID are string constants named after the two id fields.
 */
package com.calvizo.sys.model;

import com.baomidou.mybatisplus.annotation.TableName;
import com.calvizo.common.base.model.ISearchEntity;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * 用户通知配置表
 *
 */
@TableName("t_alerts_conf")
@ApiModel("用户通知配置")
public class AlertsConf extends ISearchEntity {

    private static final long serialVersionUID = 1L;

    public static final String USER_ID = "USER_ID";
    public static final String ALERT_ID = "ALERT_ID";

    @ApiModelProperty("通知id")
    private Long alertId;
    @ApiModelProperty("用户id")
    private Long userId;
    /**
     * A Boolean, so null is a third state next to true and false, and unboxing it to boolean
     * throws when it is unset.
     */
    @ApiModelProperty("是否发时邮件")
    private Boolean isSendMail;

    public Long getAlertId() {
        return alertId;
    }

    public void setAlertId(Long alertId) {
        this.alertId = alertId;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public Boolean getIsSendMail() {
        return isSendMail;
    }

    /**
     * The parameter name differs from the field, so the assignment needs no this prefix.
     */
    public void setIsSendMail(Boolean sendMail) {
        isSendMail = sendMail;
    }
}
