/*
 * Maps each job status to the lower-case string code that getCode returns. Each constant keeps its
 * code in a private field.
 */
package com.calvizo.rpa.enums;

/**
 * @description: 任务状态枚举类
 */
public enum RpaJobStatus {
    PENDING("pending"),
    RUNNING("running"),
    STOPPING("stopping"),
    STOPPED("stopped"),
    SUCCESS("success"),
    FAILED("failed"),
    CANCELLED("cancelled"),
    PEND_OUTTIME("pend_outtime"),
    RUN_OUTTIME("run_outtime");

    private String code;

    RpaJobStatus(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
