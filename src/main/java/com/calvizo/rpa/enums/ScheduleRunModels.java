/*
 * Lists the run modes a schedule can take. Only TIME is defined, and its code is "time".
 */
package com.calvizo.rpa.enums;

/**
 * @description: 调度的运行模式
 */
public enum ScheduleRunModels {
    TIME("time");

    private String code;

    ScheduleRunModels(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
