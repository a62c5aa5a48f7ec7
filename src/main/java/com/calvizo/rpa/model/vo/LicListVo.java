/*
 * Holds license allocation limits and the license number. @Data would generate accessors, but the
 * explicit getters and setters written here are the ones used, because Lombok skips any method
 * that already exists.
 */
package com.calvizo.rpa.model.vo;

import lombok.Data;

@Data
public class LicListVo {

    /**
     * These fields have no access modifier, so code in the same package can read them directly as
     * well as through the accessors.
     */
    Long selRobotNums;   //分配机器人最大数量
    Long selScenesNums;  //分配并发席位最大数量(人)
    Long selStudioNums;   //分配设计器（人）
    Long selAssistsNums;       //分配助手（人）
    String licSn;   //许可编号

    public Long getSelRobotNums() {
        return selRobotNums;
    }

    public Long getSelScenesNums() {
        return selScenesNums;
    }

    public Long getSelStudioNums() {
        return selStudioNums;
    }

    public Long getSelAssistsNums() {
        return selAssistsNums;
    }

    public String getLicSn() {
        return licSn;
    }

    public void setSelRobotNums(Long selRobotNums) {
        this.selRobotNums = selRobotNums;
    }

    public void setSelScenesNums(Long selScenesNums) {
        this.selScenesNums = selScenesNums;
    }

    public void setSelStudioNums(Long selStudioNums) {
        this.selStudioNums = selStudioNums;
    }

    public void setSelAssistsNums(Long selAssistsNums) {
        this.selAssistsNums = selAssistsNums;
    }

    public void setLicSn(String licSn) {
        this.licSn = licSn;
    }
}
