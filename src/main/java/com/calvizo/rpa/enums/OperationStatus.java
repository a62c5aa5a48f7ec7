/*
 * Lists the operation log types. Most constants pair a lowercase verb code with a Chinese label.
 */
package com.calvizo.rpa.enums;

/**
 * @description: 操作日志类型枚举类
 */
public enum OperationStatus {
    CREATE("create","新增"),
    MODIFY("modify","修改"),
    DELETE("delete","删除"),
    LOGIN("login","登录"),
    LOGOUT("logout","登出"),
    IMPORT("import","导入"),
    EXPORT("export","导出"),
    UPLOAD("upload","上传"),
    DOWNLOAD("download","下载"),
    /**
     * SUCCESS and FAIL carry English phrases as codes, not single words, so they record an outcome
     * rather than an action.
     */
    SUCCESS("Successful operation","操作成功"),
    FAIL("Failed operation","操作失败"),
    SEND("send","发送");
    private String code;
    private String name;
    OperationStatus(String code, String name) {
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
