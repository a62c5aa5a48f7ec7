/*
 * Holds five text attributes of a library entry (menu, project name, display name, description and
 * version) as a plain bean with one getter and setter per field. It sets no defaults and does no
 * validation, so each field stays null until set.
 */
package com.calvizo.rpa.model.vo;

public class RpaIlibVo {
    private String ilibMenu;
    private String ilibProName;
    private String ilibShowName;
    private String ilibDesc;
    /**
     * Version is a String, so any ordering of versions is textual unless a caller parses it.
     */
    private String ilibVer;

    public String getIlibVer() {
        return ilibVer;
    }

    public void setIlibVer(String ilibVer) {
        this.ilibVer = ilibVer;
    }

    public String getIlibDesc() {
        return ilibDesc;
    }

    public void setIlibDesc(String ilibDesc) {
        this.ilibDesc = ilibDesc;
    }

    public String getIlibMenu() {
        return ilibMenu;
    }

    public void setIlibMenu(String ilibMenu) {
        this.ilibMenu = ilibMenu;
    }

    public String getIlibProName() {
        return ilibProName;
    }

    public void setIlibProName(String ilibProName) {
        this.ilibProName = ilibProName;
    }

    public String getIlibShowName() {
        return ilibShowName;
    }

    public void setIlibShowName(String ilibShowName) {
        this.ilibShowName = ilibShowName;
    }
}
