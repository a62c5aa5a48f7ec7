/*
 * Lists the last-operation types of a shared file by origin (web, forward, robot, third party) and
 * action; each constant pairs the stored value with an English description, both read through
 * getters.
 */
package com.calvizo.common.enums;

/**
 * 共享文件最后操作类型：value 存于 LAST_OPER_TYPE 与文件操作日志，desc 为操作类型描述
 */
public enum ShareFileLastOperType {

    WEB_CREATE("webCreate", "Web upload"),
    WEB_COVER("webCover", "Web overwrite"),
    WEB_MODDESC("webModDesc", "Web description change"),
    WEB_DEL("webDel", "Web delete"),
    WEB_COPY("webCopy", "Web copy"),
    WEB_DOWNLOAD("webDownload", "Web download"),
    /**
     * FORWARD is the only value without an origin prefix.
     */
    FORWARD("forward", "Forward"),
    ROB_CREATE("robCreate", "Robot upload"),
    ROB_COVER("robCover", "Robot overwrite"),
    ROB_DEL("robDel", "Robot delete"),
    ROB_DOWNLOAD("robDownload", "Robot download"),
    THIRD_CREATE("thirdCreate", "Third-party upload"),
    THIRD_COVER("thirdCover", "Third-party overwrite"),
    THIRD_DEL("thirdDel", "Third-party delete"),
    THIRD_DOWNLOAD("thirdDownload", "Third-party download");

    private final String value;
    private final String desc;

    ShareFileLastOperType(String value, String desc) {
        this.value = value;
        this.desc = desc;
    }

    public String getValue() {
        return value;
    }

    public String getDesc() {
        return desc;
    }
}
