/*
 * Serializable carrier of a config change: a configuration key and its new string value.
 */
package com.calvizo.sys.sysconfig.model.vo;

import lombok.Data;

import java.io.Serializable;

/**
 * 系统配置修改参数
 */
@Data
public class SysConfigVo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String confKey;

    private String valStr;
}
