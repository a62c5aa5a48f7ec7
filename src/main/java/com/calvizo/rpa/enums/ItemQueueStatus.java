/*
 * Lists the states of a step queue item. Each state has a lowercase code and a Chinese label.
 */
package com.calvizo.rpa.enums;

/**
 * @description: 步骤队列状态枚举类
 */
public enum ItemQueueStatus {
    PENDING("pending", "等待运行"),
    RUNNING("running", "正在运行"),
    WAITTIMEOUT("waittimeout", "等待超时"),
    /**
     * The code "success" does not match the constant name SUCC, so the code cannot be passed to
     * valueOf.
     */
    SUCC("success", "运行成功"),
    FAILED("failed", "运行失败"),
    DELETED("deleted", "已删除"),
    RETRY("retry", "重试运行");

    private String code;
    private String name;

    ItemQueueStatus(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }
}
