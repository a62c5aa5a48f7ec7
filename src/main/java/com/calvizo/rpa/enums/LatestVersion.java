/*
 * Its single code, "-last-", marks a schedule that always runs a process's newest version.
 */
package com.calvizo.rpa.enums;

/**
 * @description: 调度运行最新版本的标识
 */
public enum LatestVersion {
    LASTER("-last-");

    private String code;

    LatestVersion(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
