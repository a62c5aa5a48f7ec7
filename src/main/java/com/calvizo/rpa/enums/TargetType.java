/*
 * Names the kind of object an operation log entry points at. Each constant carries the short
 * string code returned by getCode.
 */
package com.calvizo.rpa.enums;

/**
 * @description: 流程操作日志的对象类型（流程、版本）
 */
public enum TargetType {
    PROC("proc"),
    VER("ver");

    private String code;

    TargetType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
