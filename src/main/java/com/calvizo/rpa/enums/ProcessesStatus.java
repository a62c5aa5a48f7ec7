/*
 * Lists the process states. Each state pairs a lowercase code with a Chinese label.
 */
package com.calvizo.rpa.enums;

/**
 * @description: 流程状态枚举类
 */
public enum ProcessesStatus {
    EDIT("edit","编辑中"),
    /**
     * Its code contains an underscore, "pre_release", unlike the single-word codes.
     */
    PRE_RELEASE("pre_release","待发布"),
    RELEASE("release","已发布"),
    DELETED("deleted","已删除");
    private String code;
    private String name;
    ProcessesStatus(String code, String name) {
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
