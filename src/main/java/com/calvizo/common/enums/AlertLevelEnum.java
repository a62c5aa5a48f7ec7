/*
 * Two alert levels, each carrying the lower-case code returned by getCode.
 */
package com.calvizo.common.enums;

/**
 * 通知级别（ALERT_LEVEL）
 */
public enum AlertLevelEnum {

    LEVEL_WARN("warn"),
    LEVEL_FATAL("fatal");

    private final String code;

    AlertLevelEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
