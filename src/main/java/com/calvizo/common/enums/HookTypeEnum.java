/*
 * Maps each webhook type to the code string stored for it in the hook type column; getCode returns
 * that code.
 */
package com.calvizo.common.enums;

/**
 * webhook 类型（t_web_hooks.hook_type）
 */
public enum HookTypeEnum {

    /** 钉钉 */
    DING_TALK("dingTalk"),
    /** 企业微信 */
    WE_CHAT("weChat");

    private final String code;

    HookTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
