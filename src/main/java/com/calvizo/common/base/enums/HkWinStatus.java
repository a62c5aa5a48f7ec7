/*
 * Each constant carries a fixed string code read through getCode; there is no lookup from a code
 * back to a constant.
 */
package com.calvizo.common.base.enums;

/**
 * 桌面（管家）连接状态，存于 WIN_STATUS：succ 已连接；unconn 未连接；unbind 未绑定管家
 */
public enum HkWinStatus {

    SUCC("succ"),
    UNCONN("unconn"),
    UNBIND("unbind");

    private final String code;

    HkWinStatus(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
