/*
 * Maps one sys_config row through MyBatis-Plus, with Lombok generating accessors and an equals and
 * hashCode that also call the ISearchEntity ones. Each row is one setting, and its value sits in
 * whichever typed column suits it. The five Long constants are fixed primary keys of the
 * alarm-switch rows.
 */
package com.calvizo.sys.sysconfig.model;

import com.baomidou.mybatisplus.annotation.TableName;
import com.calvizo.common.base.model.ISearchEntity;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 系统配置表 实体类：每行一个配置项（CONF_KEY），按 CONF_MODEL 分组，值在 VAL_STR/VAL_INT/VAL_BOOLEAN/VAL_JSON。
 */
@TableName("sys_config")
@Data
@EqualsAndHashCode(callSuper = true)
public class SysConfig extends ISearchEntity {
    private static final long serialVersionUID = 1L;

    /** 告警开关行（data.sql 中的固定ID） */
    public static final Long AD_SUCC_ID = 101L;
    public static final Long AD_FAIL_ID = 102L;
    public static final Long DATA_SUCC_ID = 103L;
    public static final Long DATA_FAIL_ID = 104L;
    public static final Long AGENT_OFF_LINE_ID = 105L;

    private String confKey;

    private String confName;

    private String confModel;

    private String confDesc;

    private String valStr;

    private Integer valInt;

    private Boolean valBoolean;

    private String valJson;
}
