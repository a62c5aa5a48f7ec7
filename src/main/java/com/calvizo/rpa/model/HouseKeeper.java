/*
 * MyBatis-Plus entity for table t_rpa_housekeeper describing a registered desktop housekeeper:
 * device code and alias, login and Windows user names, IP, status, connected and unconnected robot
 * counts, and three timestamps. The three timestamp fields carry Jackson formatting, so they
 * serialize as readable text rather than epoch numbers. Beyond that the class has no logic, only
 * accessors.
 */
package com.calvizo.rpa.model;

import com.baomidou.mybatisplus.annotation.TableName;
import com.fasterxml.jackson.annotation.JsonFormat;
import com.calvizo.common.base.model.ISearchEntity;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.sql.Timestamp;

@ApiModel(value = "桌面管家实体")
@TableName("t_rpa_housekeeper")
public class HouseKeeper extends ISearchEntity {

    private static final long serialVersionUID = 1L;

    /**
     * Values documented for hkStatus, online and offline; setHkStatus does not restrict its input
     * to them.
     */
    public static final String DATA_STATUS_OK = "ok";
    public static final String DATA_STATUS_OFFLINE = "offline";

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

    @ApiModelProperty(value = "管家状态：在线ok；离线offline")
    private String hkStatus;

    /**
     * Boxed Long counts, so they can be null when unset, which is distinct from 0.
     */
    @ApiModelProperty(value = "连接机器人数")
    private Long conRobotNum;

    @ApiModelProperty(value = "未连接机器人数")
    private Long unConRobotNum;

    /**
     * Jackson writes this as text in the given pattern in GMT+8 and drops milliseconds; for
     * example an instant at 02:30:05.500 UTC serializes with the time part 10:30:05.
     */
    @ApiModelProperty(value = "注册时间")
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    private Timestamp registerTime;

    @ApiModelProperty(value = "注册客户端时间")
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    private Timestamp registerClientTime;

    /**
     * Documented as a time difference in milliseconds; the class only stores it and never derives
     * it from the timestamps.
     */
    @ApiModelProperty(value = "时间差（毫秒）")
    private Long dealTime;

    /**
     * Documented as server time of the last update, and formatted by Jackson in the same way as
     * the two timestamps above.
     */
    @ApiModelProperty(value = "更新时间:服务器时间")
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    private Timestamp lastHeartTime;

    /**
     * Static accessor returning the constant 1 declared above; being static, it is not an instance
     * property for Jackson.
     */
    public static long getSerialVersionUID() {
        return serialVersionUID;
    }

    public String getDeviceCode() {
        return deviceCode;
    }

    public void setDeviceCode( String deviceCode) {
        this.deviceCode = deviceCode;
    }

    public String getHousekeeperAlias() {
        return housekeeperAlias;
    }

    public void setHousekeeperAlias( String housekeeperAlias) {
        this.housekeeperAlias = housekeeperAlias;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName( String userName) {
        this.userName = userName;
    }

    public String getWinUserName() {
        return winUserName;
    }

    public void setWinUserName( String winUserName) {
        this.winUserName = winUserName;
    }

    public String getDeviceIp() {
        return deviceIp;
    }

    public void setDeviceIp( String deviceIp) {
        this.deviceIp = deviceIp;
    }

    public String getHkStatus() {
        return hkStatus;
    }

    public void setHkStatus( String hkStatus) {
        this.hkStatus = hkStatus;
    }

    public Long getConRobotNum() {
        return conRobotNum;
    }

    public void setConRobotNum( Long conRobotNum) {
        this.conRobotNum = conRobotNum;
    }

    public Long getUnConRobotNum() {
        return unConRobotNum;
    }

    public void setUnConRobotNum( Long unConRobotNum) {
        this.unConRobotNum = unConRobotNum;
    }

    public Timestamp getRegisterTime() {
        return registerTime;
    }

    public void setRegisterTime( Timestamp registerTime) {
        this.registerTime = registerTime;
    }

    public Timestamp getRegisterClientTime() {
        return registerClientTime;
    }

    public void setRegisterClientTime( Timestamp registerClientTime) {
        this.registerClientTime = registerClientTime;
    }

    public Long getDealTime() {
        return dealTime;
    }

    public void setDealTime( Long dealTime) {
        this.dealTime = dealTime;
    }

    public Timestamp getLastHeartTime() {
        return lastHeartTime;
    }

    public void setLastHeartTime( Timestamp lastHeartTime) {
        this.lastHeartTime = lastHeartTime;
    }
}
