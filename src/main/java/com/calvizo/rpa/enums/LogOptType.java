/*
 * Lists the operation types for the release and approval log. Each type pairs a lowercase code
 * with a Chinese label.
 */
package com.calvizo.rpa.enums;

/**
 * @description: 日志操作类型枚举类
 */
public enum LogOptType {
    RELEASE("release","发布"),
    DEVBACK("devback","撤回"),
    DEL("del","删除"),
    APPR("appr","审核通过"),
    /**
     * REJECT and BACK have distinct codes and labels even though both denote a return.
     */
    REJECT("reject","审批退回"),
    BACK("back","退回");

    private String code;
    private String name;
    LogOptType(String code, String name) {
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
