/*
 * Entity of one screen-recording session row, which the live recorder fills at the start message
 * and writes back when the recording closes.
 */
package com.calvizo.rpa.session.model;

import com.baomidou.mybatisplus.annotation.TableName;
import com.calvizo.common.base.model.ISearchEntity;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * @Title: 录屏信息模型
 */
@ApiModel(value = "录屏会话信息")
@TableName("t_cda_session")
@Data
@EqualsAndHashCode(callSuper = true)
public class CdaSession extends ISearchEntity {
    private static final long serialVersionUID = 1L;

    /**
     * Set to 0 when the start message gives neither job_id nor a job_no that matches a job; the
     * job-link thread can set it later.
     */
    @ApiModelProperty(value = "任务ID")
    private Long jobId;

    @ApiModelProperty(value = "录屏编号")
    private String sessionNo;

    /**
     * Absolute path of the .fbs file, with every separator turned into '/'.
     */
    @ApiModelProperty(value = "录屏文件")
    private String sessionFile;

    /**
     * Byte length of the .fbs file: 0 while recording, and measured once the recording closes.
     */
    @ApiModelProperty(value = "录屏文件大小")
    private Double sessionFileSize;

    /**
     * First Ethernet address of the recording server, or the configured server IP when none is
     * found.
     */
    @ApiModelProperty(value = "录屏服务器IP")
    private String cdaIp;

    private String userName;

    private String userDomain;

    private String agentNo;

    private String agentName;

    /**
     * Falls back to the recorder's connection address when the start message has no agent_ip.
     */
    private String agentIp;

    private Integer agentPort;

    private String agentOs;

    @ApiModelProperty(value = "客户端开始时间")
    private String clientTimeStart;

    @ApiModelProperty(value = "客户端结束时间")
    private String clientTimeEnd;

    /**
     * Server time formatted yyyy-MM-dd HH:mm:ss; the client times default to these when the robot
     * sends none.
     */
    @ApiModelProperty(value = "开始时间")
    private String timeStart;

    @ApiModelProperty(value = "结束时间")
    private String timeEnd;

    /**
     * Wall-clock milliseconds from the start message to the close; 0 while recording.
     */
    @ApiModelProperty(value = "时长（毫秒）")
    private Long duration;

    private Integer frmWidth;

    private Integer frmHeight;

    private Integer bitsPerPixel;

    @ApiModelProperty(value = "状态 R 录制中 EJECTED 已结束 OVERDUE 过期 LACKFILE 缺文件")
    private String status;

    @ApiModelProperty(value = "是否已索引 0/1")
    private Integer isIndexed;

    @ApiModelProperty(value = "是否已生成缩略图 0/1")
    private Integer isThumbnail;
}
