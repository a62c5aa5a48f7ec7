/*
 * Lists the alert notification kinds. Each constant pairs an English phrase as its code with a
 * Chinese label as its name, both fixed at construction and exposed through getters.
 */
package com.calvizo.rpa.enums;

/**
 * @description: 告警枚举类
 */
public enum AlertStatus {
    ALERT_PROCESS_UP("Process status update notification","流程状态更新通知"),

    ALERT_VERSION_UP("Version status update notification","版本状态更新通知"),

    ALERT_RUN_FAILURE("Run failure notification","运行失败通知"),

    ALERT_SCHEDULING("Scheduling failure notification","调度失败通知"),

    ALERT_RUN_SUCCESS("Run success notification","运行成功通知"),

    ALERT_MANUAL_RUN_FAILURE("Manual run failure notification","手工运行失败通知"),

    ALERT_MANUAL_RUN_SUCCESS("Manual run success notification","手工运行成功通知"),

    ALERT_LICENSE_EXCEPTION("License exception notification","许可异常通知"),

    /**
     * The code says "succeeds" and does not end in "notification" like the other codes.
     */
    ALERT_AD_SYNC_SUCCESS("Domain synchronization succeeds","同步成功通知"),

    ALERT_AD_SYNC_FAILED("Domain synchronization failure notification","同步失败通知"),

    ALERT_DATA_CLEAR_SUCCESS("Clearing success notification","清理成功通知"),

    ALERT_DATA_CLEAR_FAILED("Clearing failure notification","清理失败通知"),

    ALERT_AGENT_OFF_LINE("Robot offline notification","机器人离线通知")
    ;
    /**
     * The code is a readable English sentence, not a short key, so matching on it depends on the
     * exact wording.
     */
    private String code;

    private String name;

    /**
     * The arguments are taken in declaration order: code first, then name.
     */
    AlertStatus(String code, String name) {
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
