/*
 * code is the value stored in DATA_STATUS and name its Chinese label; UNBAND's code is "unbound",
 * so match by code, not enum name.
 */
package com.calvizo.rpa.enums;

/**
 * @description: 机器人状态枚举类（T_CDA_AGENT.DATA_STATUS）
 */
public enum RobotDataStatus {
    FREE("free", "空闲"),
    RUNNING("running", "运行中"),
    OFFLINE("offline", "离线"),
    UNBAND("unbound", "未绑定");

    private String code;
    private String name;

    RobotDataStatus(String code, String name) {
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
