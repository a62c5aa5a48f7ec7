/*
 * Holds a process code and version pair, with only getters and setters and no base class.
 */
package com.calvizo.rpa.model.vo;

public class ProcStatisVO {

    private String procCode;

    private String procVer;

    public String getProcCode() {
        return procCode;
    }

    public void setProcCode(String procCode) {
        this.procCode = procCode;
    }

    public String getProcVer() {
        return procVer;
    }

    public void setProcVer(String procVer) {
        this.procVer = procVer;
    }
}
