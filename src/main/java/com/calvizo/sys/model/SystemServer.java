/*
 * Entity for table t_server_info that describes one host: its IP, network interface name,
 * hostname, alias, machine code, status text and last heartbeat time. STATUS_ONLINE and
 * STATUS_OFFLINE are the status values this class defines. STATUS and SERVER_DCODE are string
 * names for the status and machine-code fields, spelled in different letter case.
 */
package com.calvizo.sys.model;

import com.baomidou.mybatisplus.annotation.TableName;
import com.fasterxml.jackson.annotation.JsonFormat;
import com.calvizo.common.base.model.ISearchEntity;

import io.swagger.annotations.ApiModelProperty;

import java.sql.Timestamp;

@TableName("t_server_info")
public class SystemServer extends ISearchEntity {

    private static final long serialVersionUID = -7043564912655441377L;

    /**
     * These values are mixed-case, so a case-sensitive comparison against "online" or "ONLINE"
     * does not match.
     */
    public static final String STATUS_ONLINE = "OnLine";
    public static final String STATUS_OFFLINE = "OffLine";

    public static final String STATUS = "STATUS";
    public static final String SERVER_DCODE = "server_dcode";

    @ApiModelProperty("主机IP")
    private String serverIp;
    @ApiModelProperty("网卡名称")
    private String networkName;
    @ApiModelProperty("主机名")
    private String serverName;
    @ApiModelProperty("服务器别名")
    private String serverAlias;
    @ApiModelProperty("机器码")
    private String serverDcode;
    /**
     * Stored as free text, so nothing here limits it to the two status constants.
     */
    @ApiModelProperty("状态")
    private String status;
    /**
     * JSON output keeps only second precision in GMT+8, so milliseconds of the heartbeat are
     * dropped there.
     */
    @ApiModelProperty("上次心跳时间")
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    private Timestamp lastHeart;

    public String getServerIp() {
        return serverIp;
    }

    public void setServerIp(String serverIp) {
        this.serverIp = serverIp;
    }

    public String getNetworkName() {
        return networkName;
    }

    public void setNetworkName(String networkName) {
        this.networkName = networkName;
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public String getServerAlias() {
        return serverAlias;
    }

    public void setServerAlias(String serverAlias) {
        this.serverAlias = serverAlias;
    }

    public String getServerDcode() {
        return serverDcode;
    }

    public void setServerDcode(String serverDcode) {
        this.serverDcode = serverDcode;
    }

    public String getStatus() {
        return status;
    }

    /**
     * Accepts any string, including null, without checking it against the status constants.
     */
    public void setStatus(String status) {
        this.status = status;
    }

    public Timestamp getLastHeart() {
        return lastHeart;
    }

    public void setLastHeart(Timestamp lastHeart) {
        this.lastHeart = lastHeart;
    }
}
