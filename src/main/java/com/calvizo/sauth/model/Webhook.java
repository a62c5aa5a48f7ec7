/*
 * Maps t_web_hooks rows to webhook settings, with getters and setters generated by Lombok. The
 * generated equals and hashCode also call the ISearchEntity versions.
 */
package com.calvizo.sauth.model;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;
import com.calvizo.common.base.model.ISearchEntity;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@TableName("t_web_hooks")
@Data
@EqualsAndHashCode(callSuper = true)
@ToString
public class Webhook extends ISearchEntity {
    /**
     * Matches the column name MyBatis-Plus derives from hookUrl by its default camel-case to
     * underscore mapping.
     */
    public static final String HOOK_URL = "hook_url";

    private String hookName;

    private String hookType;

    private String hookUrl;

    private Boolean isEnable;

    private Long createUserId;

    private String secretKey;

    private String alertTab;

    @TableField(exist = false)
    private String hookAlerts;

    @TableField(exist = false)
    private String hookAlertsLf;
}
