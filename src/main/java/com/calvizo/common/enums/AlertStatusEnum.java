/*
 * Three alert send states, each carrying the string code returned by getCode, which keeps its
 * camel case.
 */
package com.calvizo.common.enums;

/**
 * 通知发送状态（ALERT_STATUS）：未发送、已扫描未发送（无可用 webhook）、已发送
 */
public enum AlertStatusEnum {

    UNSENT("unsent"),
    SCANNEDUNSENT("scannedUnsent"),
    SENT("sent");

    private final String code;

    AlertStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
