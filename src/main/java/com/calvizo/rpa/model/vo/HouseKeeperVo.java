/*
 * Holds one housekeeper device's code, alias, login and Windows user names, IP, online status and
 * client time as plain Jackson-bound properties on top of ISearchEntityVo.
 */
package com.calvizo.rpa.model.vo;

import com.calvizo.common.base.model.vo.ISearchEntityVo;

import io.swagger.annotations.ApiModelProperty;

public class HouseKeeperVo extends ISearchEntityVo {
    private static final long serialVersionUID = 1L;

    @ApiModelProperty(value = "管家机器码")
    private String deviceCode;

    @ApiModelProperty(value = "管家别名")
    private String housekeeperAlias;

    @ApiModelProperty(value = "登录用户名")
    private String userName;
    @ApiModelProperty(value = "Win系统用户名")
    private String winUserName;
    @ApiModelProperty(value = "IP地址")
    private String deviceIp;
    /**
     * Holds the raw string; the documented values are ok and offline, and nothing here rejects
     * others.
     */
    @ApiModelProperty(value = "管家状态：在线ok；离线offline")
    private String hkStatus;
    /**
     * Primitive long, so a request without clientTime leaves 0 here instead of null, unlike the
     * boxed conClientTime in the agent view.
     */
    @ApiModelProperty(value = "客户端时间")
    private long clientTime;

    public long getClientTime() {
        return clientTime;
    }

    public void setClientTime(long clientTime) {
        this.clientTime = clientTime;
    }

    /**
     * Static, so Jackson skips it as a bean property and serialVersionUID never appears in the
     * JSON.
     */
    public static long getSerialVersionUID() {
        return serialVersionUID;
    }

    public String getDeviceCode() {
        return deviceCode;
    }

    public void setDeviceCode(String deviceCode) {
        this.deviceCode = deviceCode;
    }

    public String getHousekeeperAlias() {
        return housekeeperAlias;
    }

    public void setHousekeeperAlias(String housekeeperAlias) {
        this.housekeeperAlias = housekeeperAlias;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getWinUserName() {
        return winUserName;
    }

    public void setWinUserName(String winUserName) {
        this.winUserName = winUserName;
    }

    public String getDeviceIp() {
        return deviceIp;
    }

    public void setDeviceIp(String deviceIp) {
        this.deviceIp = deviceIp;
    }

    public String getHkStatus() {
        return hkStatus;
    }

    public void setHkStatus(String hkStatus) {
        this.hkStatus = hkStatus;
    }
}
